/*
 * Reads and writes a named library of material graphs as tagged documents. writeLibrary puts a
 * materialGraphs tag with the library name around one materialGraph tag per entry, and
 * MaterialGraphRW writes the body of each. When parsing, materialGraphs creates the library, and
 * each materialGraph tag installs a fresh MaterialGraph in a reused MaterialGraphRW and hands it
 * the nested tags. The end tag then adds the result under the tag's name attribute. A
 * materialGraph tag that comes before materialGraphs leaves library null when its end is reached.
 */
package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class MaterialGraphLibraryParser implements ITagParser {

    enum MaterialGraphTag {
        materialGraphs, materialGraph;

        /**
         * Unknown names, and null, make valueOf throw; the catch turns that into a null tag.
         */
        public static MaterialGraphTag parse(final String name) {
            try {
                return valueOf(name);
            } catch (Throwable t) {
                return null;
            }
        }
    }
    
    public static final void writeLibrary(final OutputStream outputStream, final boolean outputText, final MaterialGraphLibraryIO library) throws IOException {
        final ITagWriter writer = ModelLibrarySerializer.createWriter(outputStream, outputText);
        try {
            // Shared by every entry in this call, so what MaterialGraphRW stores in it for one
            // graph is still present for the next.
            final HashMap written = new HashMap<>();
            final MaterialGraphRW materialGraphRW = new MaterialGraphRW();
            writer.writeTag(MaterialGraphTag.materialGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
            for (final XmlEntry graph : library.getEntries()) {
                // Casting before writeTag means an entry that is not a MaterialGraph throws before
                // any of its tags are written; the writer is closed in the finally block either
                // way.
                final MaterialGraph value = (MaterialGraph) graph.value;
                writer.writeTag(MaterialGraphTag.materialGraph);
                writer.writeTagAttribute(Serializer.Attrib.name, graph.name);
                materialGraphRW.write(writer, value, written, library.isWriteDefaultValues());
                writer.endTag();
            }
            writer.endTag();
        } finally {
            writer.close();
        }
    }
    
    private final MaterialGraphRW graphRW = new MaterialGraphRW();
    public MaterialGraphLibraryIO library;
    
    @Override
    public final Class<?>[] getAttributeClasses() {
        return new Class<?>[]{Serializer.Attrib.class};
    }
    
    @Override
    public final void parseTag(final Enum<?> tag, final TagAttributes tagAttributes) {
        switch ((MaterialGraphTag)tag) {
            case materialGraphs: {
                library = new MaterialGraphLibraryIO(tagAttributes.getAttribValue(Serializer.Attrib.name));
                break;
            }
            case materialGraph: {
                graphRW.materialGraph = new MaterialGraph();
                tagAttributes.setSubTagParser(graphRW);
                break;
            }
        }
    }
    
    @Override
    public final void parseTagEnd(final Enum<?> tag, final TagAttributes tagAttributes) {
        switch ((MaterialGraphTag)tag) {
            case materialGraph: {
                final String name = tagAttributes.getAttribValue(Serializer.Attrib.name);
                library.add(new XmlEntry<>(name, graphRW.get()));
                break;
            }
        }
    }

    @Override
    public final void parseEnd() {
    }

    @Override
    public final void parseTagContains(final Enum<?> tag, final TagContains tagContains) {
    }

    @Override
    public final Enum<?> getTag(final String name) {
        return MaterialGraphTag.parse(name);
    }
}
