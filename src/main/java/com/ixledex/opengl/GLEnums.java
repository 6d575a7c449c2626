/*
 * Maps each constant to its raw GL value, and the pixel enums also carry sizes: DataType.bytes
 * times Format.components gives the bytes of one pixel.
 */
package com.ixledex.opengl;

/** GL enum values by name, for framebuffer attachments and texture formats; gl is the GL constant. */
public final class GLEnums {
	private GLEnums() {
	}
	
	public enum Attachment {
		Color0(0x8CE0), Color1(0x8CE1), Color2(0x8CE2), Depth(0x8D00);
		
		public final int gl;
		
		Attachment(final int gl) { this.gl = gl; }
	}
	
	public enum DataType {
		UByte(0x1401, 1), Float(0x1406, 4);
		
		/**
		 * bytes is the size of one component, so UByte with RG gives 1 × 2 = 2 bytes per pixel.
		 */
		public final int gl, bytes;
		
		DataType(final int gl, final int bytes) {
			this.gl = gl;
			this.bytes = bytes;
		}
	}
	
	public enum Format {
		Red(0x1903, 1), RG(0x8227, 2), RGBA(0x1908, 4), Depth(0x1902, 1);
		
		/**
		 * Depth counts as one component per pixel.
		 */
		public final int gl, components;
		
		Format(final int gl, final int components) {
			this.gl = gl;
			this.components = components;
		}
	}
	
	public enum InternalFormat {
		R32f(0x822E), RG32f(0x8230), RGBA32f(0x8814);
		
		public final int gl;
		
		InternalFormat(final int gl) { this.gl = gl; }
	}
}
