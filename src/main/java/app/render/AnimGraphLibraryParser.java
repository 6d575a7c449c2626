/*
 * Reads and writes a named library of animation graphs as tagged documents. writeLibrary writes an
 * animGraphs tag that carries the library name, with one animGraph tag inside it per entry whose
 * body AnimGraphRW writes. Parsing reverses this: animGraphs creates the library, each animGraph
 * tag hands its nested tags to a reused AnimGraphRW, and its end tag adds the built graph under
 * the tag's name attribute, so animGraphs must come first.
 */
package app.render;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.AnimGraphRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class AnimGraphLibraryParser implements ITagParser {

    enum AnimGraphTag {
        animGraphs, animGraph;

        /**
         * Any name that is not a constant, or null, makes valueOf throw, and the catch turns that
         * into a null result.
         */
        public static AnimGraphTag parse(final String name) {
            try {
                return valueOf(name);
            } catch (Throwable t) {
                return null;
            }
        }
    }
    
    public static final void writeLibrary(final OutputStream outputStream, final boolean outputText, final AnimGraphLibraryIO library) throws IOException {
        final ITagWriter writer = ModelLibrarySerializer.createWriter(outputStream, outputText);
        try {
            // One map serves every graph written in this call, so what AnimGraphRW stores in it
            // carries over between entries.
            final HashMap written = new HashMap<>();
            final AnimGraphRW animGraphRW = new AnimGraphRW();
            writer.writeTag(AnimGraphTag.animGraphs);
            writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
            for (final XmlEntry graph : library.getEntries()) {
                writer.writeTag(AnimGraphTag.animGraph);
                writer.writeTagAttribute(Serializer.Attrib.name, graph.name);
                // The cast runs after this entry's tag and name are already written, so a value
                // that is not an AnimGraph fails partway through the entry; the finally block
                // still closes the writer.
                animGraphRW.write(writer, (AnimGraph) graph.value, written, library.isWriteDefaultValues());
                writer.endTag();
            }
            writer.endTag();
        } finally {
            writer.close();
        }
    }
    
    private final AnimGraphRW graphRW = new AnimGraphRW();
    public AnimGraphLibraryIO library;
    
    @Override
    public final Class<?>[] getAttributeClasses() {
        return new Class<?>[]{Serializer.Attrib.class};
    }
    
    @Override
    public final void parseTag(final Enum<?> tag, final TagAttributes tagAttributes) {
        switch ((AnimGraphTag)tag) {
            case animGraphs: {
                library = new AnimGraphLibraryIO(tagAttributes.getAttribValue(Serializer.Attrib.name));
                break;
            }
            case animGraph: {
                // graphRW is shared by all entries, so each animGraph tag needs its own new graph
                // before the nested tags are parsed into it.
                graphRW.animGraph = new AnimGraph();
                tagAttributes.setSubTagParser(graphRW);
                break;
            }
        }
    }

    @Override
    public final void parseTagEnd(final Enum<?> tag, final TagAttributes tagAttributes) {
        switch ((AnimGraphTag)tag) {
            case animGraph: {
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
        return AnimGraphTag.parse(name);
    }
}
