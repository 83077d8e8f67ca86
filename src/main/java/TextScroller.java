/*
 * Lays out and draws a scrolling text box, moving one line per key step or a page per scroll call.
 * Text, the line-length cache and the scroll position are static, so all instances share them.
 * setup fixes the box from a packed token and clears the cache, and setText loads text and lays
 * out from the top. layoutLines measures lines lazily into the cache, counts how many fit from
 * scrollPos and records whether text remains below.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller {
    private int wrapMode = 0;
    private int lineWidth;
    private int boxHeight;
    private int textColor;
    private int fontStyle;
    private int markerColor;
    private long token;
    private boolean ready = false;
    private boolean busy = false;
    private static String text;
    private static int textLen;
    private static int scrollPos;
    private static int scrollStep;
    private static int scrollOffset;
    /**
     * Character count of each line from the text start; -1 marks unmeasured, and 195 caps how far
     * the text can scroll.
     */
    private static short[] lineLengths = new short[195];
    private static int lastTick;
    private static int topLine;
    private static int lineCursor;
    private static int pageCursor;
    private static int wordCursor;
    /**
     * True while text remains past the last shown line; false once the end is on screen.
     */
    private static boolean visible;
    private static boolean underscores;

    TextScroller(int mode) {
    }

    public final void render(Graphics graphics) {
        AppTHQwale.drawClipped(token, 0, 0);
        AppTHQwale.drawLines(graphics, 0, topLine + 1, text, scrollOffset, lineLengths, -1, scrollPos, scrollStep, fontStyle, textColor, 20, underscores);
        AppTHQwale.endFrame();
    }

    public final void scroll() {
        scrollPos = scrollPos + scrollStep;
        layoutLines();
        lastTick = AppTHQwale.getTime();
        AppTHQwale.markDirty(true);
    }

    public static boolean isVisible() {
        return visible;
    }

    public static boolean hasMore() {
        return scrollPos > 0 || topLine < -1;
    }

    public final int getMarkerColor() {
        // -128 once the end of the text is shown.
        return visible ? markerColor : -128;
    }

    final void setup(long token, int textColor, int fontStyle, int markerColor) {
        this.token = token;
        lineWidth = AppTHQwale.unpackWidth(token);
        boxHeight = AppTHQwale.unpackHeight(token);
        this.textColor = textColor;
        this.fontStyle = fontStyle;
        scrollPos = 0;
        scrollOffset = 0;
        visible = true;
        this.markerColor = markerColor;
        clearOffsets();
    }

    final void setText(String newText) {
        text = newText;
        textLen = newText.length();
        // Trailing '|' and spaces are not counted as text
        for (int i = newText.length() - 1; i >= 0; i--) {
            char c;
            if ((c = newText.charAt(i)) != '|' && c != ' ') {
                break;
            }
            textLen -= 1;
        }
        underscores = AppTHQwale.hasUnderscore(newText);
        clearOffsets();
        scrollPos = 0;
        scrollOffset = 0;
        visible = true;
        topLine = -1;
        lineCursor = 0;
        pageCursor = 0;
        wordCursor = 0;
        lastTick = AppTHQwale.getTime();
        layoutLines();
    }

    static void clearText() {
        text = null;
        textLen = 0;
    }

    final void handleKey() {
        int now;
        // A step is taken only when getKeyRepeatCode, given lastTick and 800, returns 0 or more;
        // that value becomes lastTick after a move.
        if ((now = AppTHQwale.getKeyRepeatCode(lastTick, 800)) >= 0) {
            int key = AppTHQwale.getKeys();
            int oldPos = scrollPos;
            if (key == AppTHQwale.UP) {
                scrollPos = scrollPos - 1;
            } else if (key == AppTHQwale.DOWN) {
                scrollPos = scrollPos + 1;
            }
            if (scrollPos < 0) {
                scrollPos = 0;
            } else if (scrollPos > oldPos && !visible) {
                scrollPos = oldPos;
            }
            if (scrollPos != oldPos) {
                layoutLines();
                AppTHQwale.markDirty(true);
                lastTick = now;
            }
        }
    }

    /**
     * Sums the cached lengths above scrollPos to find the first shown character. Then it measures
     * lines until the text ends, boxHeight is filled, or all 195 slots are used.
     */
    private void layoutLines() {
        int y = topLine + 1;
        scrollStep = 0;
        scrollOffset = 0;
        // scrollPos 2 with cached lengths 30 and 25 starts drawing at character 55.
        for (int line = 0; line < scrollPos; line++) {
            scrollOffset = scrollOffset + lineLengths[line];
        }
        int pos = scrollOffset;
        int style = -1;
        while (pos < textLen && y < boxHeight && scrollPos + scrollStep < 195) {
            style = AppTHQwale.lineStyle(style, text, pos, fontStyle, textColor);
            // Only slots still at -1 are measured, so repeated layouts reuse cached lengths.
            if (lineLengths[scrollPos + scrollStep] < 0) {
                lineLengths[scrollPos + scrollStep] = (short) AppTHQwale.measureLine(style, lineWidth, text, pos);
            }
            y = y + AppTHQwale.getFontHeight(style);
            // A line advances pos only if its font height still fits within boxHeight.
            if (wrapMode == 1 ? y < boxHeight : y <= boxHeight) {
                pos = pos + lineLengths[scrollPos + scrollStep];
                if (wrapMode != 1) {
                    scrollStep++;
                }
            }
            int lineStart = scrollStep > 0 ? pos - lineLengths[scrollPos + scrollStep - 1] : pos;
            AppTHQwale.indexOfTag(text, 'p', lineStart, pos);
        }
        // End reached or cache full: handleKey then refuses further down steps and getMarkerColor
        // returns -128.
        if (pos >= textLen || scrollPos + scrollStep >= 195) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    private static void setVisible(boolean show) {
        // refreshScroller runs only on an actual change.
        if (show != visible) {
            visible = show;
            AppTHQwale.refreshScroller();
        }
    }

    private static void clearOffsets() {
        for (int i = 0; i < 195; i++) {
            lineLengths[i] = -1;
        }
    }
}
