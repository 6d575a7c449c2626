/*
 * Parses a binary MDL7 model from a ByteInputStream in one forward pass. The constructor reads the
 * header, then every bone, then every object, and each object reads its textures, texture
 * coordinates, faces, normals and meshes in that order. The nested classes are inner classes that
 * read from the enclosing stream and consult the shared header, so their constructors must run in
 * the file's order: each one consumes exactly the bytes that come before the next. Counts pass
 * through checkedSize before arrays are allocated, and record strides and formats are compared
 * with the layouts the readers assume, failing with IOException otherwise.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.texture.format.TextureByte;

import java.io.IOException;

public final class Mdl7File 
{
	/**
	 * The shared read cursor for every inner class. It is only advanced, never rewound.
	 */
	final ByteInputStream stream;
	/**
	 * Read before anything else. Its strides and formats are checked by the record readers.
	 */
	final Header header;
	
	public final Bone[] bones;
	public final Object[] objects;
	
	public int position = 0;
	
	/**
	 * @param stream the stream to read from
	 * @throws IOException
	 */
	public Mdl7File (ByteInputStream stream) throws IOException
	{
		// Must be assigned before the Header is built, because the Header constructor reads
		// through this field.
		this.stream = stream;
		this.header = new Header ();
		// A four-character magic other than "MDL7" stops parsing before any count is used.
		if (!header.magic.equals ("MDL7") )
			throw new IOException ("Not a MDL7");
		
		// Bones directly follow the header, so they are read before objects.
		bones = new Bone[checkedSize (header.boneCount)];
		for (int i = 0; i < bones.length; i++)
			bones[i] = new Bone ();
		
		objects = new Object[checkedSize (header.objectCount)];
		for (int i = 0; i < objects.length; i++)
			objects[i] = new Object ();
	}
	
	/**
	 * Takes a long so callers can multiply in 64 bits first. For example, 65536 by 65536 by 4 is
	 * 17179869184, which is rejected rather than wrapping to a small int.
	 */
	private static int checkedSize (long size) throws IOException
	{
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new IOException ("Invalid size " + size);
		return (int) size;
	}
	
	final class Header
	{
		public final String magic;
		public final int boneCount;
		public final int objectCount;
		public final int boneStride;
		public final int textureStride;
		public final int colorSize;
		public final int materialStride;
		public final int texCoordStride;
		public final int faceFormat;
		public final int normalFormat;
		public final int vertexFormat;
		public final int matrixStride;
		public final int meshStride;
		
		/**
		 * @throws IOException
		 */
		public Header () throws IOException
		{			
			// Fields are read in file order. The ints skipped below are read only to advance the
			// stream.
			magic = stream.readString (4);
			stream.readInt ();								// sizeof()
			boneCount = stream.readInt ();
			objectCount = stream.readInt ();
			stream.readInt ();								// nummatfiles
			stream.readInt ();								// frameCount
			stream.readInt ();								// flags
			// The readers compare these shorts with the numbers noted here and reject any other
			// value.
			boneStride = stream.readShort ();						// 36
			textureStride = stream.readShort ();					// 28
			colorSize = stream.readShort ();						// 16
			materialStride = stream.readShort ();					// 68
			texCoordStride = stream.readShort ();					// 8
			faceFormat = stream.readShort ();						// 12, 16 or 26
			normalFormat = stream.readShort ();					// 16 or 26
			vertexFormat = stream.readShort ();					// 16 or 26
			matrixStride = stream.readShort ();					// 68
			meshStride = stream.readShort ();						// 24
		}
	}
	
	public final class Bone											
	{
		public final int index;
		public final float offsetX;
		public final float offsetY;
		public final float offsetZ;
		public final String name;
		
		/**
		 * @throws IOException
		 */
		public Bone() throws IOException
		{
			
			// A 36-byte record: two shorts (4 bytes), three floats (12 bytes) and a 20-byte name.
			if (header.boneStride != 36)
				throw new IOException (header.boneStride + " != 36 #109");
			index = stream.readShort ();
			stream.readShort(); // parent;
			offsetX = stream.readFloat (); 
			offsetY = stream.readFloat (); 
			offsetZ = stream.readFloat (); 
			// trim strips leading and trailing characters up to space, NULs included, from the
			// fixed-width field.
			name = stream.readString (20).trim ();
		}
	}
	
	public final class Object
	{
		public final String name;
		public final int textureCount;
		private int vertexCount;
		private int faceCount;
		private int normalCount;
		private int meshCount;
		public final Texture[] textures;
		public final TexCoords texCoords;
		public final Faces faces;
		public final Normals normals;
		public final Mesh[] meshes;
		
		/**
		 * @throws IOException
		 */
		public Object() throws IOException
		{
			// Four flag bytes and a frame index are skipped. Only the name and the five counts are
			// kept.
			stream.readByte(); // type;
			stream.readByte(); // smooth;
			stream.readByte(); // uvcSeams;
			stream.readByte(); // skinned;
			stream.readInt (); // frameIndex;
			name = stream.readString(16).trim ();
			textureCount = stream.readInt ();
			vertexCount = stream.readInt ();
			faceCount = stream.readInt ();
			normalCount = stream.readInt ();
			meshCount = stream.readInt ();
			
			// Each texture may carry pixel data, mip data and a material, and all of it must be
			// consumed before the texture coordinates start.
			textures = new Texture[checkedSize (textureCount)];
			for (int i = 0; i < textures.length; i++)
				textures[i] = new Texture ();
			
			// vertexCount here counts texture-coordinate pairs. Each Mesh reads its own vertex
			// count for positions.
			texCoords = new TexCoords (vertexCount);
			faces = new Faces (this, checkedSize (faceCount));
			normals = new Normals (normalCount);
			meshes = new Mesh[checkedSize (meshCount)];
			for (int i = 0; i < meshes.length; i++)
				meshes[i] = new Mesh ();
		}
	}	
	
	public final class Texture
	{
		private int flags;
		private int width;
		private int height;
		public final String name;
		public String path;
		public final Material material;
		public final TextureByte texture;
		
		/**
		 * @throws IOException
		 */
		public Texture() throws IOException
		{
			// A 28-byte record: four flag bytes, two ints and a 16-byte name. Pixel data follows
			// the record.
			if (header.textureStride != 28)
				throw new IOException (header.textureStride + " != 28 #382");
			
			flags = stream.readByte ();
			stream.readByte (); // mipcount;	
			stream.readByte (); // texAnimation; 
			stream.readByte (); // unused;
			width =  stream.readInt ();
			height = stream.readInt ();
			name = stream.readString(16).trim ();
			checkedSize (width);
			checkedSize (height);
			
			// The low three flag bits select the pixel format, bit 0x08 adds mip data, and bit
			// 0x10 adds a Material after the pixels.
			boolean hasMipmaps = (flags & 0x08) != 0;
			boolean hasMaterial = (flags & 0x10) != 0;

			// numComps is bytes per texel. It stays 0 for formats 1, 6 and 7, so no pixel block is
			// read for them.
			int numComps = 0;
			switch (flags & 0x07)
			{
				case 0: numComps = 1; break; // 8 bpp palette data, not supported

				case 1: break; // no data

				case 2: numComps = 2; break; // R5G6B5 16-bit
				case 3: numComps = 2; break; // A4R4G4B4 16-bit
				case 4: numComps = 3; break; // 24-bit, stored as BGR
				case 5: numComps = 4; break; // A8R8G8B8 32-bit

				case 6: 					// image referenced by IPL
					// For format 6 the width is a byte length of reference data, which is read and
					// discarded.
					byte[] ipl = new byte[width];
					stream.readBytes (ipl, 0, ipl.length);
					if (height != 1)
						throw new IOException ();
					break;

				case 7:							// image referenced by file (path in name)
					// For format 7 the width is the length of the path. texture ends up null
					// through the default of the second switch.
					this.path = stream.readString (width).trim ();
					if (height != 1)
						throw new IOException ("unsupported #240");
					break;
				default:
					throw new IOException ("Invalid format #246");
			}
			
			int mdl7MipWidth = width, mdl7MipHeight = height;
			long mipMapSize = 0;
			// The loop halves four times and adds the size from the second pass on, which sums the
			// three levels below the base. For 64x32 these are 32x16, 16x8 and 8x4, giving 512 +
			// 128 + 32 = 672 texels.
			if (hasMipmaps)
			{		
				for (int i = 0; i < 4; i++)
				{
					if (i > 0)
						mipMapSize += (long) mdl7MipWidth * mdl7MipHeight;
					
					mdl7MipWidth  = MathFunc.max(mdl7MipWidth / 2, 1);
					mdl7MipHeight = MathFunc.max(mdl7MipHeight / 2, 1);
				}
			}
			// Computed in long and checked, so the byte counts cannot overflow. The mip bytes are
			// read only to skip past them.
			int imageSize = checkedSize ((long) width * height * numComps);
			int mipSize = checkedSize (mipMapSize  * numComps);
			byte[] data = new byte[imageSize];
			stream.readBytes (data, 0, data.length);
			if (mipSize > 0)
			{
				byte[] mips = new byte[mipSize];
				stream.readBytes (mips, 0, mips.length);
			}
			// Converts the bytes read above into a TextureByte. Unsupported formats leave texture
			// null.
			switch (flags & 0x07)
			{
				case 0: // palettized bitmap 
					Log.println ("MDL7 texture ignored, contact support");
					texture = null;
					break;

				case 2: // R5G6B5 16-bit
				{
					int index = 0;
					// Two little-endian bytes per texel expand to three bytes, written into row
					// height-1-j, which flips the image vertically.
					byte[] bgr = new byte[checkedSize ((long) width * height * 3)];
					for (int j = 0; j < height; j++)
						for (int i = 0; i < width; i++)
						{
							int value = (data[index++] & 0xff) | ((data[index++] & 0xff) << 8);
							int pixel = value & 0xffff;
							int offset = ((height - 1 - j) * width + i) * 3;
							// Each field is shifted into the top bits of its byte, so pixel 0xFFFF
							// gives 0xF8, 0xFC and 0xF8.
							bgr[offset + 0] = (byte) ((pixel & 0xf800) >> 8);
							bgr[offset + 1] = (byte) ((pixel & 0x07e0) >> 3);
							bgr[offset + 2] = (byte) ((pixel & 0x001f) << 3);
						}
					
					this.texture = new TextureByte (3, width, height, 1, bgr);
					break;
				}
				case 3: // A4R4G4B4 16-bit
				{
					int index = 0;
					byte[] bgr = new byte[checkedSize (((long) width * height) << 2)];
					for (int j = 0; j < height; j++)
						for (int i = 0; i < width; i++)
						{
							int value = (data[index++] & 0xff) | ((data[index++] & 0xff) << 8);
							int pixel = value & 0xffff;
							// Four bytes per texel, also written into the mirrored row.
							int offset = ((height - 1 - j) * width + i) << 2;
							// Each nibble becomes the high nibble of a byte. For example, pixel
							// 0xF8C4 gives 0x80, 0xC0 and 0x40, with alpha 0xF0 at offset 3.
							bgr[offset + 0] = (byte) ((pixel & 0x0f00) >> 4);
							bgr[offset + 1] = (byte)  (pixel & 0x00f0);
							bgr[offset + 2] = (byte) ((pixel & 0x000f) << 4);
							bgr[offset + 3] = (byte) ((pixel & 0xf000) >> 8);
						}
					this.texture = new TextureByte (4, width, height, 1, bgr);
					break;
				}
				case 4: // 24-bit BGR, flipped vertically and reordered to RGB
				{
					// Rows are swapped in pairs from both ends, so only the top half, rounded up,
					// is visited. For height 5, rows 0, 1 and 2 pair with rows 4, 3 and 2, so the
					// middle row pairs with itself.
					for (int j = 0; j < (height + 1)/2; j++)
						for (int i = 0; i < width; i++)
						{
							int offset1 = (j * width + i) * 3;
							int offset2 = ((height - 1 - j) * width + i) * 3;

							// All six bytes are copied out before any write. When both offsets
							// name the same texel in the middle row, the result is still just its
							// three bytes reversed.
							byte temp0 = data[offset1 + 0];
							byte temp1 = data[offset1 + 1];
							byte temp2 = data[offset1 + 2];
							
							byte temp3 = data[offset2 + 0];
							byte temp4 = data[offset2 + 1];
							byte temp5 = data[offset2 + 2];

							// Each texel moves to the mirrored row with its byte order reversed.
							data[offset1 + 0] = temp5;
							data[offset1 + 1] = temp4;
							data[offset1 + 2] = temp3;
							data[offset2 + 0] = temp2;
							data[offset2 + 1] = temp1;
							data[offset2 + 2] = temp0;
						}
					this.texture = new TextureByte (3, width, height, 1, data);
					break;
				}
				case 5: // A8R8G8B8 32-bit
				{
					// The same pairwise row swap, applied to 4-byte texels.
					for (int j = 0; j < (height + 1)/2; j++)
						for (int i = 0; i < width; i++)
						{
							int offset1 = ( j * width + i) << 2;
							int offset2 = ((height - 1 - j) * width + i) << 2;

							byte temp00 = data[offset1 + 0];
							byte temp01 = data[offset1 + 1];
							byte temp02 = data[offset1 + 2];
							byte temp03 = data[offset1 + 3];
							
							byte temp10 = data[offset2 + 0];
							byte temp11 = data[offset2 + 1];
							byte temp12 = data[offset2 + 2];
							byte temp13 = data[offset2 + 3];
							
							// The first three bytes are reversed while the fourth keeps its place.
							data[offset1 + 0] = temp12;
							data[offset1 + 1] = temp11;
							data[offset1 + 2] = temp10;
							data[offset1 + 3] = temp13;
							
							data[offset2 + 0] = temp02;
							data[offset2 + 1] = temp01;
							data[offset2 + 2] = temp00;
							data[offset2 + 3] = temp03;
						}
					this.texture = new TextureByte (4, width, height, 1, data);
					break;
				}
				case 6: 							// image referenced by IPL
				{
					Log.println ("MDL7 texture ignored, contact support");
					texture = null;
					break;
				}
				default:
					texture = null;	
			}
			// The material bytes follow the pixel and mip data, so the material is read last.
			this.material = hasMaterial ? new Material () : null;
		}
	}
	
	public final class Material
	{
		public final Color4 ambient;
		public final Color4 diffuse;
		public final Color4 specular;
		public final Color4 emissive;
		public final float shininess;
		
		/**
		 * @throws IOException
		 */
		Material() throws IOException
		{ 
			// A 68-byte record: four 16-byte RGBA colours and a shininess float.
			if (header.materialStride != 68)
				throw new IOException (header.materialStride + " != 68 #430");
			
			if (header.colorSize != 16)
				throw new IOException (header.colorSize + " != 16");
			
			// Ambient, diffuse, specular and emissive are read in this order, four floats each.
			ambient =  new Color4 (
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat());
			diffuse =  new Color4 (
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat());
			specular =  new Color4 (
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat());
			emissive =  new Color4 (
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat(),
					stream.readFloat());
			shininess = stream.readFloat();
		}
	}
	
	public final class Normals // normal
	{
		public final float[] normals;
		public final int[] normalIndices;
		
		/**
		 * @throws IOException
		 */
		Normals (int normalCount) throws IOException
		{
			// Both formats start with three floats and a short (14 bytes). Format 16 adds one more
			// short, and format 26 adds three floats, which are skipped.
			switch (header.normalFormat)
			{
				case 16:
				case 26:
					normals = new float[checkedSize (normalCount * 3L)];
					normalIndices = new int[normalCount];
					boolean normal = header.normalFormat == 16;
					for (int i = 0; i < normalCount; i++)
					{
						normals[3 * i + 0] = stream.readFloat ();
						normals[3 * i + 1] = stream.readFloat ();
						normals[3 * i + 2] = stream.readFloat ();
						// Keeps the short stored after each normal.
						normalIndices[i] = stream.readShort ();
						if (normal)
							stream.readShort ();
						else
						{
							stream.readFloat ();
							stream.readFloat ();
							stream.readFloat ();
						}
					}
					break;
				default:
					throw new IOException (header.normalFormat + " #552");
			}	
		}
	}
	
	public final class TexCoords // texCoord
	{
		public final float[] uvs;
		
		/**
		 * @throws IOException
		 */
		TexCoords (int vertexCount) throws IOException
		{	
			// Each pair is two floats, 8 bytes.
			if (header.texCoordStride != 8)
				throw  new IOException (header.texCoordStride + " != 8 #455");
			uvs = new float[checkedSize ((long) vertexCount << 1)];
			for (int i = 0; i < vertexCount; i++)
			{
				uvs[2 * i + 0] = stream.readFloat ();
				// V is flipped, so 0.25 in the file becomes 0.75.
				uvs[2 * i + 1] = 1 - stream.readFloat ();
			}
		}
	}
	
	public final class Mesh
	{
		public final String name;
		public final int vertexCount;
		public final int boneCount;
		public final Transforms transforms;
		
		/**
		 * @throws IOException
		 */
		Mesh () throws IOException
		{
			// A 24-byte record: a 16-byte name and two int counts. Positions and then transforms
			// follow it.
			if (header.meshStride != 24)
				throw new IOException (header.meshStride + " != 24 #581");
			name =  stream.readString (16).trim ();
			vertexCount = stream.readInt ();
			boneCount = stream.readInt ();
			// read to advance the stream; the positions are not kept
			new Positions (vertexCount);
			// Must come after Positions, which precede the transforms in the stream.
			transforms = new Transforms (boneCount);
		}
	}
	
	final class Positions // vertices
	{
		private float[] positions;
		private int[] boneIds;
		
		/**
		 * @throws IOException
		 */
		Positions (int vertexCount) throws IOException
		{
			// The same layouts as Normals: 16 or 26 bytes per entry.
			switch (header.vertexFormat)
			{
				case 16:
				case 26:
					positions = new float[checkedSize (vertexCount * 3L)];
					boneIds = new int[vertexCount];
					boolean vertices = header.vertexFormat == 16;
					for (int i = 0; i < vertexCount; i++)
					{
						positions[3 * i + 0] = stream.readFloat ();
						positions[3 * i + 1] = stream.readFloat ();
						positions[3 * i + 2] = stream.readFloat ();
						boneIds[i] = stream.readShort ();
						if (vertices)
							stream.readShort ();
						else
						{
							stream.readFloat ();
							stream.readFloat ();
							stream.readFloat ();
						}
					}
					break;
				default:
					throw new IOException (header.vertexFormat + " #626");
			}	
		}
	}
	
	public final class Transforms 
	{
		public final Mat4x4[] matrices;
		public final int[] boneIndices;
		
		/**
		 * @param count
		 * @throws IOException
		 */
		Transforms (int count) throws IOException
		{
			// A 68-byte record: sixteen floats (64 bytes) plus two shorts.
			if (header.matrixStride != 68)
				throw new IOException (header.matrixStride + " != 68 #652");
			
			matrices =  new Mat4x4[checkedSize (count)];
			boneIndices = new int[count];
			for (int i = 0; i < count; i++)
			{
				matrices[i] = new Mat4x4 ();
				stream.readFloats (matrices[i].m, 0, matrices[i].m.length);
				// The bone index short follows the matrix, and the second short is skipped.
				boneIndices[i] = stream.readShort ();
				stream.readShort (); // weight 
			}
		}
	}
	
	public final class Faces // triangles
	{
		public final GeometryIndexed.FaceDescription faceDescription;
		
		/**
		 * @throws IOException
		 */
		Faces (Object view, int faceCount) throws IOException
		{
			// Format 12 holds six shorts, format 16 adds an int texture index, and format 26 adds
			// 10 more bytes that are skipped.
			switch (header.faceFormat)
			{
				case 12: 
				case 16:
				case 26:
					this.faceDescription = new GeometryIndexed.FaceDescription (faceCount);
					boolean tris = header.faceFormat == 12;
					// strideAdj is 0 for format 16 and 10 for format 26. It is not used for format
					// 12.
					int strideAdj = header.faceFormat - 16;	
					// Format 12 has no per-face texture index, so its faces use texture 0 when the
					// object has any textures, else -1.
					int defTex = (view.textureCount> 0)? 0 : -1;
					for (int i = 0; i < faceCount; i++)
					{
						short a; 
						short b; 
						short c; 
						short u; 
						short v; 
						short w;
						int texIndex; 
						if (tris)
						{
							a = stream.readShort ();
							b = stream.readShort ();
							c = stream.readShort ();
							u = stream.readShort ();
							v = stream.readShort ();
							w = stream.readShort ();
							texIndex = defTex;
						} 
						else
						{
							a = stream.readShort ();
							b = stream.readShort ();
							c = stream.readShort ();
							u = stream.readShort ();
							v = stream.readShort ();
							w = stream.readShort ();
							texIndex =  stream.readInt ();
							stream.skip (strideAdj);
						}
						// The second and third vertex indices are passed swapped, which reverses
						// each triangle's vertex order. The texture-coordinate indices are swapped
						// the same way, so they stay paired with their vertices.
						faceDescription.setFace (i, a, c, b, 0L, texIndex);
						faceDescription.setFaceTexCoords (i, u, w, v);
					}
					break;
				default:
					throw new IOException (header.faceFormat + " #511");
			}	
		}
	}
}
