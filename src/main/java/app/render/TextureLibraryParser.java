/*
 * Reads and writes a texture library. While parsing, a texture_library tag creates the library
 * from its name attribute, and each texture tag hands its body to a new TextureParamRW sub-parser
 * whose result is added under the texture's name when the tag ends. writeTextureLibrary emits the
 * same tag layout and closes the writer whatever happens. The library tag must come before texture
 * tags, since parseTagEnd adds to the library it created.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Parses and writes texture library XML files.
 */
public final class TextureLibraryParser
		implements ITagParser
{
	enum TextureLibraryTag
	{
		texture_library,
		texture;

		/**
		 * An unknown name maps to null instead of throwing, so callers get null for tags outside
		 * this format.
		 */
		public static TextureLibraryTag fromString(String tagName)
		{
			TextureLibraryTag tag;
			try {
				tag = TextureLibraryTag.valueOf(tagName);
			} catch(Throwable th) {
				// unknown tag
				tag = null;
			}
			return tag;
		}
	}

	public TextureLibraryIO textureLibrary;

	/**
	 * Attribute names are resolved through Serializer.Attrib, the only attribute class this parser
	 * declares.
	 */
	@Override
	public final Class<?>[] getAttributeClasses()
	{
		return new Class<?>[]{Serializer.Attrib.class};
	}

	@Override
	public final Enum<?> getTag(String text)
	{
		return TextureLibraryTag.fromString(text);
	}

	/**
	 * Parses the specified texture library tag.
	 *
	 * @param tagEnum
	 * 		the parsed tag.
	 * @param tagAttributes
	 * 		the attributes of the parsed tag.
	 */
	@Override
	public final void parseTag(Enum<?> tagEnum,
	    TagAttributes tagAttributes)
	{
		final TextureLibraryTag tag =
				(TextureLibraryTag) tagEnum;
		TagAttributes tagAttribs = tagAttributes;
		final ITagParser tagParser;
		switch(tag) {
		case texture_library:
				this.textureLibrary = new TextureLibraryIO(
			    	tagAttribs.getAttribValue(Serializer.Attrib.name));
			break;
		case texture:
			// A new sub-parser per texture keeps each texture's parameters separate; parseTagEnd
			// reads it back.
			tagParser = new TextureParamRW();
			tagAttribs.setSubTagParser(tagParser);
			break;
		default:
			break;
		}
	}

	@Override
	public final void parseTagContains(Enum<?> tag,
			TagContains container) {}

	/**
	 * Parse the end of the specified tag.
	 *
	 * @param tagEnum
	 * 		the parsed tag.
	 * @param tagAttributes
	 * 		the attributes of the parsed tag.
	 */
	@Override
	public final void parseTagEnd(Enum<?> tagEnum,
	    TagAttributes tagAttributes)
	{
		final TextureLibraryTag tag =
				(TextureLibraryTag) tagEnum;
		TagAttributes tagAttribs = tagAttributes;
		TextureParamRW texParamRW;
		String texName;
		switch(tag) {
		case texture:
			// Name and parameters are taken at the end of the tag, after the sub-parser has read
			// the contents; this needs a texture_library tag parsed earlier.
			texName = tagAttribs.getAttribValue(
				Serializer.Attrib.name);
			texParamRW = (TextureParamRW)
					tagAttribs.getSubTagParser();
			this.textureLibrary.add(
    			new XmlEntry<String,TextureParam>(texName,
      				texParamRW.get()));
			break;
		default:
			break;
		}
	}

	@Override
	public final void parseEnd() {}

	public static final void writeTextureLibrary(
			OutputStream out, boolean indentMode,
			TextureLibraryIO textureLibrary, boolean binary,
			boolean compress) throws IOException
	{
		ITagWriter tagWriter = ModelLibrarySerializer
				.createWriter(out, indentMode);
		try {
			// Tag order mirrors the parser: the library with its name attribute, then one texture
			// tag per entry with its parameters nested inside.
			tagWriter.writeTag(TextureLibraryTag.texture_library);
			tagWriter.writeTagAttribute(Serializer.Attrib.name,
		    textureLibrary.getName());
			for(XmlEntry<String, TextureParam>
					texParamEntry : textureLibrary.getEntries()) {
				tagWriter.writeTag(TextureLibraryTag.texture);
				tagWriter.writeTagAttribute(Serializer.Attrib.name,
        			texParamEntry.name);
				// texture param
				TextureParamRW.writeTextureParam(tagWriter,
			    	texParamEntry.value, binary, compress);
				tagWriter.endTag();
			}
			tagWriter.endTag();
		} finally {
			// Closing in finally releases the writer even when writing fails.
			tagWriter.close();
		}
	}
}
