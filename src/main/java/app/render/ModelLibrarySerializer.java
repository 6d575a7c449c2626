/*
 * Writes a model library as nested tags, in XML or JSON depending on a flag, and reads one back by
 * acting as a tag parser. Writing emits one library tag carrying the library name, then one model
 * tag per entry whose body is written by ModelRW. Reading builds the library when its tag opens,
 * hands each model tag to a fresh ModelRW sub-parser, and adds that parser's result to the library
 * when the tag ends. The library tag must therefore be parsed before any model tag ends, or
 * `library` is still null.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonWriter;
import com.ixledex.io.XmlWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.ModelRW;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;

public final class ModelLibrarySerializer implements ITagParser {
    public static final void writeLibrary(OutputStream outputStream, boolean writeXml, ModelLibraryIO modelLibraryIO) throws IOException {
        ITagWriter tagWriter = createWriter(outputStream, writeXml);
        try {
            // This tag is closed by the endTag after the loop, while each endTag inside the loop
            // closes only that entry's model tag.
            tagWriter.writeTag(ModelLibraryTag.model_library);
            tagWriter.writeTagAttribute(Serializer.Attrib.name, modelLibraryIO.getName());
            for (ModelReaderSettings modelReaderSettings : modelLibraryIO.getEntries()) {
                tagWriter.writeTag(ModelLibraryTag.model);
                tagWriter.writeTagAttribute(Serializer.Attrib.name, modelReaderSettings.getId());
                // The id was already written as the name attribute and is restored from it on
                // reading.
                ModelRW.writeModel(tagWriter, modelReaderSettings, modelLibraryIO.isWriteDefaultValues());
                tagWriter.endTag();
            }
            tagWriter.endTag();
        } finally {
            // Runs even if a write throws, so the writer is closed on every path.
            tagWriter.close();
        }
    }

    public static final ITagWriter createWriter(OutputStream outputStream, boolean writeXml) throws IOException {
        ITagWriter writer;

        if (writeXml) {
            writer = new XmlWriter(outputStream);
        } else {
            writer = new JsonWriter(outputStream);
        }
        return writer;
    }

    /**
     * The constant names are the literal tag names found in the stream.
     */
    enum ModelLibraryTag {
        model_library, model;

        public static ModelLibraryTag parse(String tagName) {
            ModelLibraryTag retVal = null;

            // An unknown name or a null name makes valueOf throw, and that becomes a null result,
            // so getTag never throws.
            try {
                retVal = ModelLibraryTag.valueOf(tagName);
            } catch (Throwable e) {
                retVal = null;
            }
            return retVal;
        }
    }

    /**
     * Null until a model_library tag has been parsed.
     */
    public ModelLibraryIO library;


    @Override
    public final void parseTag(Enum tag, ITagParser.TagAttributes attribs) {
        switch ((ModelLibraryTag) tag) {
            case model:
                // each model entry is read by its own sub-parser
                attribs.setSubTagParser(new ModelRW());
                break;
            case model_library:
                library = new ModelLibraryIO(attribs.getAttribValue(Serializer.Attrib.name));
                break;
        }

    }

    @Override
    public final void parseTagContains(Enum tag, ITagParser.TagContains contains) {
    }

    @Override
    public final Class[] getAttributeClasses() {
        return new Class[]{Serializer.Attrib.class};
    }

    @Override
    public final void parseEnd() {

    }

    @Override
    public final Enum getTag(String tagName) {
        return ModelLibraryTag.parse(tagName);
    }

    @Override
    public final void parseTagEnd(Enum tag, ITagParser.TagAttributes attribs) {
        switch ((ModelLibraryTag) tag) {
            case model:
                ModelReaderSettings modelReaderSettings = ((ModelRW) attribs.getSubTagParser()).get();
                // The sub-parser's result gets its id from the model tag's own name attribute.
                modelReaderSettings.id = attribs.getAttribValue(Serializer.Attrib.name);
                library.add(modelReaderSettings);
                break;
        }

    }


}
