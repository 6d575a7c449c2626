package com.ixledex.serialize;

import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.texture.TextureParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Writes the parameters of a texture library entry and reads them back as the sub-parser of the
 * entry's tag. As text, each value other than a new TextureParam's is a field tag. In binary, one
 * data tag holds all values in field order (ints as 4 bytes, booleans as 1, big-endian) in base64,
 * deflated when compressed, which its type attribute "deflate" tells.
 */
public final class TextureParamRW extends FieldRW {
	private static final String DEFLATE = "deflate";
	private final TextureParam param = new TextureParam();

	public TextureParamRW() {
		super(null);
	}

	public static void writeTextureParam(final ITagWriter out, final TextureParam param, final boolean binary,
			final boolean compress) throws IOException {
		final TextureParamRW rw = new TextureParamRW();
		if (!binary) {
			rw.writeFields(out, param, false, null);
			return;
		}
		final Fields<TextureParam> fields = rw.fields(TextureParam.class);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream data = new DataOutputStream(compress ? new DeflaterOutputStream(bytes) : bytes)) {
			for (int i = 0; i < fields.getNumFields(); i++) {
				final Object value = fields.value(param, fields.getFieldName(i));
				if (value instanceof Boolean b) {
					data.writeBoolean(b);
				} else {
					data.writeInt((Integer) value);
				}
			}
		}
		out.writeTag(Tag.data);
		out.writeTagAttribute(Attrib.type, compress ? DEFLATE : null);
		out.writeTagAttribute(Attrib.value, Base64.getEncoder().encodeToString(bytes.toByteArray()));
		out.endTag();
	}

	@Override
	Object root() {
		return this.param;
	}

	public TextureParam get() {
		return this.param;
	}

	@Override
	public Enum<?> getTag(final String name) {
		return Tag.data.name().equals(name) ? Tag.data : super.getTag(name);
	}

	@Override
	public void parseTag(final Enum<?> tag, final TagAttributes attributes) {
		if (tag != Tag.data) {
			super.parseTag(tag, attributes);
			return;
		}
		final Fields<TextureParam> fields = fields(TextureParam.class);
		final InputStream bytes = new ByteArrayInputStream(Base64.getDecoder().decode(attributes.getAttribValue(Attrib.value)));
		try (DataInputStream data = new DataInputStream(DEFLATE.equals(attributes.getAttribValue(Attrib.type))
				? new InflaterInputStream(bytes) : bytes)) {
			for (int i = 0; i < fields.getNumFields(); i++) {
				fields.setField(this.param, fields.getFieldName(i),
						fields.getFieldType(i) == boolean.class ? (Object) data.readBoolean() : (Object) data.readInt());
			}
		} catch (final IOException e) {
			throw new UncheckedIOException("texture parameter data: " + e.getMessage(), e);
		}
	}

	@Override
	public void parseTagEnd(final Enum<?> tag, final TagAttributes attributes) {
		if (tag != Tag.data) {
			super.parseTagEnd(tag, attributes);
		}
	}
}
