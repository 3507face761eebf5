import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedText {

    public final int getScrollOffset() {
        return scrollOffset;
    }
    private int pageCount;
    private int currentPage;
    private int maxWidth;
    private int lineCount;
    private int maxScroll;
    private int scrollOffset = 0;
    private int visibleLines;
    // Start offset and length of each wrapped line of the current page
    private char[][] lineRanges;
    private static String resourcePath;
    public char[][] pages;
    public int charWidth = 7;
    public int lineHeight = 10;
    public int charSpacing = 1;
    public int lineSpacing = 0;
    // Per page: byte offset in the resource and length in chars
    private short[][] pageTable;
    private InputStream resourceStream = null;
    private DataInputStream dataStream = null;
    private long streamPosition;

    public final int getMaxScroll() {
        return maxScroll;
    }

    public final int getLineCount() {
        return lineCount;
    }

    public PagedText(String path) throws Exception {
        resourcePath = path;
        resourceStream = getClass().getResourceAsStream(resourcePath);
        dataStream = new DataInputStream(resourceStream);
        pageCount = dataStream.readShort();
        streamPosition = 2L;
        pages = new char[pageCount][];
        pageTable = new short[pageCount][2];

        int page = 0;
        int i = 0;

        for (int index = 0; index < pageCount; index++) {
            pageTable[index][0] = dataStream.readShort();
            pageTable[index][1] = dataStream.readShort();
            pages[index] = null;
        }

        streamPosition += (4 * pageCount);
    }

    public void loadPages(int offset, int size) throws Exception {
        long seek = pageTable[offset][0];

        // Seeking backwards requires reopening the resource
        if (seek < streamPosition) {
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            Runtime.getRuntime().gc();
            resourceStream = getClass().getResourceAsStream(resourcePath);
            dataStream = new DataInputStream(resourceStream);
            streamPosition = seek;
            dataStream.skipBytes((int) seek);
        } else {
            dataStream.skipBytes((int) (seek - streamPosition));
            streamPosition = seek;
        }

        int limit = offset + size;

        for (int index = offset; index < limit; index++) {
            pages[index] = new char[pageTable[index][1]];
            short chunk = pageTable[index][1];
            for (int i = 0; i < chunk; i++) {
                pages[index][i] = dataStream.readChar();
            }
            streamPosition += (chunk * 2);
        }
    }

    public void unloadPages(int start, int count) throws Exception {
        int end = start + count;

        for (int index = start; index < end; index++) {
            pages[index] = null;
        }

        Runtime.getRuntime().gc();
    }

    public void drawPage(Graphics g, int pageIndex, int x, int y, int anchor) {
        g.setColor(0);
        if (pages[pageIndex] == null) {
            return;
        }

        int index = x;
        int loop = y;
        char[] src = pages[pageIndex];
        g.setFont(Font.getFont(32, 0, 8));
        g.drawChars(src, 0, pageTable[pageIndex][1], index, loop, anchor | 16);
    }

    public void wrapText(int pageIndex, int width, int height) {
        currentPage = pageIndex;
        int bottom = height;
        maxWidth = width;
        char[] buffer = pages[currentPage];
        lineCount = 1;
        int position = 0;
        int temp = 0;
        int start = 0;
        short length = pageTable[currentPage][1];
        boolean first = true;
        int loop = 0;
        StringBuffer lengths = new StringBuffer(10);
        StringBuffer starts = new StringBuffer(10);
        lengths.append('\u0000');
        starts.append('\u0000');

        while (true) {
            while (position < length) {
                if (buffer[position] == '\r') {
                    lengths.setCharAt(lengths.length() - 1, (char) (position - temp));
                    position++;
                    lineCount++;
                    start = 0;
                    first = true;
                    lengths.append('\u0000');
                    starts.append((char) position);
                    temp = position;
                } else {
                    loop = position;

                    if (buffer[loop] == ' ') {
                        loop++;
                    } else {
                        while (loop < length && buffer[loop] != '\r' && buffer[loop] != ' ') {
                            loop++;
                        }
                    }

                    int wordLength = loop - position;

                    if (start + (charWidth + charSpacing) * wordLength - charSpacing > maxWidth) {
                        // A word longer than a whole line is split at the line width
                        if (first) {
                            position += (maxWidth - start + charSpacing) / (charWidth + charSpacing);
                            lineCount++;
                            start = 0;
                            first = true;
                            lengths.setCharAt(lengths.length() - 1, (char) (position - temp));
                            lengths.append('\u0000');
                            starts.append((char) position);
                            temp = position;
                            continue;
                        }

                        if (buffer[position] == ' ') {
                            position++;
                        }

                        lineCount++;
                        start = 0;
                        first = true;
                        lengths.setCharAt(lengths.length() - 1, (char) (position - temp));
                        lengths.append('\u0000');
                        starts.append((char) position);
                        temp = position;
                    } else {
                        position += wordLength;
                        first = false;
                        start += wordLength * (charWidth + charSpacing);
                    }
                }
            }
            lengths.setCharAt(lengths.length() - 1, (char) (length - temp));
            lineRanges = (char[][]) null;
            lineRanges = new char[lengths.length()][2];
            int count = lengths.length();

            for (int index = 0; index < count; index++) {
                lineRanges[index][0] = starts.charAt(index);
                lineRanges[index][1] = lengths.charAt(index);
            }

            visibleLines = 1;
            int pos = lineHeight;

            for (int line = 1; line < lineCount; line++) {
                if ((pos += lineSpacing + lineHeight) <= bottom) {
                    visibleLines += 1;
                } else {
                    break;
                }
            }

            if (lineCount <= visibleLines) {
                maxScroll = 0;
            } else {
                maxScroll = lineCount - visibleLines;
            }

            return;
        }
    }

    public final int lineWidth(int pageIndex) {
        return pageTable[pageIndex][1] * (charWidth + charSpacing) - charSpacing;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    public final int getTotalHeight() {
        return lineCount * (lineHeight + lineSpacing) - lineSpacing;
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    public void drawText(Graphics g, int x, int y, int anchor) {
        int sub = lineCount - scrollOffset;
        if (sub > visibleLines) {
            sub = visibleLines;
        }

        drawLines(g, x, y, scrollOffset, sub, anchor);
    }

    public void scrollDown(int lines) {
        scrollOffset += lines;

        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    public void scrollUp(int lines) {
        scrollOffset -= lines;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;

        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        } else if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public void drawLines(Graphics g, int x, int y, int start, int count, int anchor) {
        g.setColor(0);
        if (pages[currentPage] == null) {
            return;
        }

        int index = x;
        int loop = y;
        char[] buffer = pages[currentPage];
        g.setFont(Font.getFont(32, 0, 8));
        int index3 = start + count;

        for (int index2 = start; index2 < index3; index2++) {
            if (lineRanges[index2][1] > 0) {
                g.drawChars(buffer, lineRanges[index2][0], lineRanges[index2][1], index, loop, anchor | 16);
            }

            loop += lineHeight + lineSpacing;
        }
    }

    public void drawInt(Graphics g, int number, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString("" + number, x, y, anchor | 16);
    }
}
