/*
 * Turns a text scene stream into blocks of trimmed lines. A line that begins with { opens a nested
 * block, and a line that ends with } closes the current one. Each line is split into a key and a
 * value and classified by SceneKeyword.fromToken. Callers pull one top-level block at a time with
 * readNext until it returns null at end of input.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class LwsReader implements Closeable
{

    Stream stream;

    private BufferedReader reader;

    public LwsReader(final Stream stream)
    {
        this.stream = stream;

        setStream(stream.getStream());
    }

    @Override public final void close()
    {
        stream.close();
        setStream((InputStream) null);
    }

    final void setStream(final InputStream stream)
    {
        if (stream != null)
        {
            // The reader decodes with the platform's default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
        }
        else
        {
            reader = null;
        }
    }

    /**
     * A line that does not start with { becomes a block holding just that line, so keyword lines
     * and bracketed sections both come back as LwsBlock.
     */
    public final LwsBlock readNext()
    {
        String str = readLine();
        if (str == null) return null;

        if (str.startsWith("{")) {
            return readBlock(str);
        }
        else {
            final LwsBlock block = new LwsBlock();
            block.lines.add(new LwsLine(str));
            return block;
        }
    }

    /**
     * The opening line's text after { becomes the block's first line; if that text is empty, the
     * line's keyword is EMPTY. Each nested opening recurses and consumes input through its own
     * closing line, so this loop resumes after the child. A line ending with } adds any text
     * before the brace and ends the block. For "{ Envelope", "1", "}" the block holds the lines
     * "Envelope" and "1". Reaching end of input first throws.
     */
    private LwsBlock readBlock(final String line)
    {
        final LwsBlock block = new LwsBlock();

        String str;

        str = line.substring(1).trim();
        block.lines.add(new LwsLine(str));

        LwsBlock aBlock = block;

        while ((str = readLine()) != null) // Assign and Test.
        {
            if (str.startsWith("{")) {
                final LwsBlock child = readBlock(str);
                aBlock.children.add(child);
            } else if (str.endsWith("}")) {
                str = str.substring(0, str.length() - 1).trim();
                if (str.length() > 0) {
                    aBlock.lines.add(new LwsLine(str));
                }
                return block;
            } else {
                aBlock.lines.add(new LwsLine(str));
            }

        }
        throw new RuntimeException("Closing bracket not found.");
    }

    /**
     * An IOException is rethrown as a RuntimeException.
     */
    private String readLine()
    {
        try
        {
            final String str = reader.readLine();
            return str == null ? null : str.trim();
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    static final class LwsLine
    {
        final String key;
        final String value;
        final LwoAnimation.SceneKeyword keyword;

        /**
         * Splits at the first space: "Key 0 1.5 2" gives key "Key" and value "0 1.5 2". A line
         * without a space keeps the whole line as key with a null value. The keyword comes from
         * the key.
         */
        LwsLine(final String str)
        {
            int index;

            if (str == null)
            {
                key = null; value = null;
            }
            else
            {
                index = str.indexOf(" ");
                if (index > 0)
                {
                    key = str.substring(0, index).trim();
                    value = str.substring(index + 1).trim();
                }
                else
                {
                    key = str;
                    value = null;
                }
            }
            keyword = LwoAnimation.SceneKeyword.fromToken(key);
        }

    }

    static final class LwsBlock
    {
        Array<LwsLine> lines = new Array<>(1);
        Array<LwsBlock> children = new Array<>(1);
        public final LwsLine getLine(final int index) { return lines.get(index); }
    }
}
