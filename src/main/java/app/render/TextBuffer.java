/*
 * Editable text held as one StringBuilder per line, starting with a single empty line, with line
 * breaks implied between builders rather than stored. A position is a (line, column) pair, and a
 * column may equal the line length to mean the end of the line. insert splits a line at the column
 * and appends the tail after the new text; in multiline mode the text becomes new lines, otherwise
 * newlines become spaces. textBetween, length2 and toString rebuild the text with '\n' between
 * lines.
 */
package app.render;

import com.ixledex.font.BmfFont;
import com.ixledex.util.Array;

public final class TextBuffer {
    public boolean isMultiline;
    public boolean lowercase;
    public final Array<StringBuilder> lines;

    public TextBuffer() {
        lines = new Array<StringBuilder>();
        isMultiline = false;
        lowercase = false;

        lines.add(new StringBuilder());
    }

    /**
     * Returns the number of characters inserted, counting one per added line break. Example in
     * single-line mode: inserting "x\ny" at column 1 of "ab" gives "ax yb" and returns 3.
     */
    public final int insert(int line, int column, String text) {
        if (lowercase) {
            text = text.toLowerCase();
        }
        
        int length = 0;
        

        StringBuilder buffer = lines.get(line);
        String end = null;
        
        int totalLength = buffer.length();

        // A column at or past the end appends the text without a tail.
        if (column < totalLength) {
            end = buffer.substring(column);
            buffer.delete(column, totalLength);
        }

        if (isMultiline) {
            Array<String> strings = new Array<String>();
            BmfFont.splitLines(strings, text, true);

            // Each piece after the first starts a new line right after the current one, so the
            // saved tail ends up after the last piece.
            for (int i = 0, n = strings.size(); i < n; ++i) {
                if (i != 0) {
                    line += 1;
                    buffer = new StringBuilder();
                    lines.add(line, buffer);
                    ++length;
                }

                String str = strings.get(i);

                buffer.append(str);
                length += str.length();
            }
        } else {
            if (text.contains("\n")) {
                text = text.replace('\n', ' ');
            }
            
            buffer.append(text);
            length += text.length();
        }

        if (end != null) {
            buffer.append(end);
        }
        
        return length;
    }

    public final char charAt2(int line, int column) {
        return lines.get(line).charAt(column);
    }

    /**
     * Returns '\0' outside the text; strict column checking excludes the end position, which has
     * no character.
     */
    public final char safeCharAt(int line, int column) {
        if (isValidLine(line)) {
            if (isValidColumn(line, column, true)) {
                return charAt2(line, column);
            }
        }

        return '\0';
    }

    /**
     * Returns null unless both positions are valid and the second is not before the first; a range
     * across lines is joined with '\n'.
     */
    public final String textBetween(int l0, int c0, int l1, int c1) {
        if (!isOrdered(l0, c0, l1, c1)) {
            return null;
        }

        StringBuilder buffer = lines.get(l0);
        if (l0 == l1) {
            return buffer.substring(c0, c1);
        }

        StringBuilder result = new StringBuilder();
        result.append(buffer.substring(c0, buffer.length()));

        for (int i = l0 + 1; i < l1; ++i) {
            result.append('\n');
            result.append(lines.get(i));
        }

        buffer = lines.get(l1);
        result.append('\n');
        result.append(buffer.substring(0, c1));
        return result.toString();
    }

    public final boolean isOrdered(int l0, int c0, int l1, int c1) {
        return isValidPosition(l0, c0) && isValidPosition(l1, c1)
                & (l1 > l0 || l1 == l0 && c1 >= c0);
    }

    // 0 -> lines.size() - 1; 0 -> lines.get(i).length()
    private final boolean isValidPosition(int line, int column) {
        return isValidLine(line) && isValidColumn(line, column, false);
    }

    public final boolean isValidLine(int line) {
        return line >= 0 && line < lines.size();
    }

    private final boolean isValidColumn(int line, int column, boolean strict) {
        int length = lineLength(line);
        return column >= 0 && (strict ? column < length : column <= length);
    }

    // true if (l1, c1) is not before (line, column)
    public static boolean isNotBefore(int line, int column, int l1, int c1) {
        return !(l1 < line || l1 == line && c1 < column);
    }

    /**
     * Returns -1 for a line that does not exist, which makes isValidColumn reject every column.
     */
    public final int lineLength(int line) {
        if (!isValidLine(line)) {
            return -1;
        }

        return lines.get(line).length();
    }

    /**
     * Counts characters plus one per break between lines, so the lines "ab" and "c" give 4.
     */
    public final int length2() {
        int length = 0;

        for (int i = 0; i < lines.size(); ++i) {
            length += lines.get(i).length();

            if (i < lines.size() - 1) {
                ++length;
            }
        }

        return length;
    }

    @Override
    public final String toString() {
        StringBuilder text = new StringBuilder(length2() + lines.size() - 1);

        for (int i = 0; i < lines.size(); ++i) {
            text.append(lines.get(i));

            if (i < lines.size() - 1) {
                text.append('\n');
            }
        }

        return text.toString();
    }
}
