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

        for (int index = 0; index < pageCount; index++) {
            pageTable[index][0] = dataStream.readShort();
            pageTable[index][1] = dataStream.readShort();
            pages[index] = null;
        }

        streamPosition += (4 * pageCount);
    }

    public void loadPages(int first, int count) throws Exception {
        long seek = pageTable[first][0];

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

        int limit = first + count;

        for (int index = first; index < limit; index++) {
            pages[index] = new char[pageTable[index][1]];
            short length = pageTable[index][1];
            for (int i = 0; i < length; i++) {
                pages[index][i] = dataStream.readChar();
            }
            streamPosition += (length * 2);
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

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawChars(pages[pageIndex], 0, pageTable[pageIndex][1], x, y, anchor | Graphics.TOP);
    }

    public void wrapText(int pageIndex, int width, int height) {
        currentPage = pageIndex;
        maxWidth = width;
        char[] buffer = pages[currentPage];
        lineCount = 1;
        int position = 0;
        int lineStart = 0;
        int usedWidth = 0;
        short length = pageTable[currentPage][1];
        boolean lineEmpty = true;
        int wordEnd = 0;
        StringBuffer lengths = new StringBuffer(10);
        StringBuffer starts = new StringBuffer(10);
        lengths.append('\u0000');
        starts.append('\u0000');

        while (true) {
            while (position < length) {
                if (buffer[position] == '\r') {
                    lengths.setCharAt(lengths.length() - 1, (char) (position - lineStart));
                    position++;
                    lineCount++;
                    usedWidth = 0;
                    lineEmpty = true;
                    lengths.append('\u0000');
                    starts.append((char) position);
                    lineStart = position;
                } else {
                    wordEnd = position;

                    if (buffer[wordEnd] == ' ') {
                        wordEnd++;
                    } else {
                        while (wordEnd < length && buffer[wordEnd] != '\r' && buffer[wordEnd] != ' ') {
                            wordEnd++;
                        }
                    }

                    int wordLength = wordEnd - position;

                    if (usedWidth + (charWidth + charSpacing) * wordLength - charSpacing > maxWidth) {
                        // A word longer than a whole line is split at the line width
                        if (lineEmpty) {
                            position += (maxWidth - usedWidth + charSpacing) / (charWidth + charSpacing);
                            lineCount++;
                            usedWidth = 0;
                            lineEmpty = true;
                            lengths.setCharAt(lengths.length() - 1, (char) (position - lineStart));
                            lengths.append('\u0000');
                            starts.append((char) position);
                            lineStart = position;
                            continue;
                        }

                        if (buffer[position] == ' ') {
                            position++;
                        }

                        lineCount++;
                        usedWidth = 0;
                        lineEmpty = true;
                        lengths.setCharAt(lengths.length() - 1, (char) (position - lineStart));
                        lengths.append('\u0000');
                        starts.append((char) position);
                        lineStart = position;
                    } else {
                        position += wordLength;
                        lineEmpty = false;
                        usedWidth += wordLength * (charWidth + charSpacing);
                    }
                }
            }
            lengths.setCharAt(lengths.length() - 1, (char) (length - lineStart));
            lineRanges = new char[lengths.length()][2];
            int count = lengths.length();

            for (int index = 0; index < count; index++) {
                lineRanges[index][0] = starts.charAt(index);
                lineRanges[index][1] = lengths.charAt(index);
            }

            visibleLines = 1;
            int linesHeight = lineHeight;

            for (int line = 1; line < lineCount; line++) {
                if ((linesHeight += lineSpacing + lineHeight) <= height) {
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
        int count = lineCount - scrollOffset;
        if (count > visibleLines) {
            count = visibleLines;
        }

        drawLines(g, x, y, scrollOffset, count, anchor);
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

        char[] buffer = pages[currentPage];
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int end = start + count;

        for (int line = start; line < end; line++) {
            if (lineRanges[line][1] > 0) {
                g.drawChars(buffer, lineRanges[line][0], lineRanges[line][1], x, y, anchor | Graphics.TOP);
            }

            y += lineHeight + lineSpacing;
        }
    }

    public void drawInt(Graphics g, int number, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString("" + number, x, y, anchor | Graphics.TOP);
    }
}
