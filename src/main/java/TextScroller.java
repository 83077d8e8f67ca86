import javax.microedition.lcdui.Graphics;

final class TextScroller {
    private int wrapMode = 0;
    private int lineWidth;
    private int lineHeight;
    private int originX;
    private int originY;
    private int lead;
    private long token;
    private boolean ready = false;
    private boolean busy = false;
    private static String text;
    private static int textLen;
    private static int scrollPos;
    private static int scrollStep;
    private static int scrollOffset;
    /**
     * Cached character count of each line, at most 195 lines. -1 means not yet measured.
     */
    private static short[] lineOffsets = new short[195];
    private static int lastTick;
    private static int topLine;
    private static int lineCursor;
    private static int pageCursor;
    private static int wordCursor;
    private static boolean visible;
    private static boolean wrapped;

    TextScroller(int mode) {
    }

    public final void render(Graphics graphics) {
        int startIndex = 0;
        int endIndex = 0;
        AppTHQwale.drawClipped(token, 0, 0);
        AppTHQwale.drawLines(graphics, 0, topLine + 1, text, scrollOffset, lineOffsets, -1, scrollPos, scrollStep, originY, originX, 20, wrapped);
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

    public final int getLead() {
        // Gives -128 while visible is false.
        return visible ? lead : -128;
    }

    final void setup(long token, int originX, int originY, int lead) {
        this.token = token;
        lineWidth = AppTHQwale.unpackWidth(token);
        lineHeight = AppTHQwale.unpackHeight(token);
        this.originX = originX;
        this.originY = originY;
        scrollPos = 0;
        scrollOffset = 0;
        visible = true;
        this.lead = lead;
        clearOffsets();
    }

    final void setText(String newText) {
        text = newText;
        textLen = newText.length();
        // Trailing '|' and spaces are not counted as text
        for (int i = newText.length() - 1; i >= 0; i--) {
            char charAt;
            if ((charAt = newText.charAt(i)) != '|' && charAt != ' ') {
                break;
            }
            textLen -= 1;
        }
        wrapped = AppTHQwale.hasUnderscore(newText);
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
        int delta;
        // Acts only on a code of 0 or more, which becomes the new lastTick.
        if ((delta = AppTHQwale.getKeyRepeatCode(lastTick, 800)) >= 0) {
            int key = AppTHQwale.getKeys();
            int oldPos = scrollPos;
            if (key == 1) {
                scrollPos = scrollPos - 1;
            } else if (key == 4) {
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
                lastTick = delta;
            }
        }
    }

    /**
     * Sums the cached lengths above scrollPos to find the first shown character. Then it measures
     * lines until the text ends, lineHeight is filled, or all 195 slots are used.
     */
    private void layoutLines() {
        int i = topLine + 1;
        scrollStep = 0;
        scrollOffset = 0;
        for (int i1 = 0; i1 < scrollPos; i1++) {
            scrollOffset = scrollOffset + lineOffsets[i1];
        }
        int pos = scrollOffset;
        int lineIdx = -1;
        while (pos < textLen && i < lineHeight && scrollPos + scrollStep < 195) {
            lineIdx = AppTHQwale.lineStyle(lineIdx, text, pos, originY, originX);
            // Each line is measured once, and later scrolls reuse the cached length.
            if (lineOffsets[scrollPos + scrollStep] < 0) {
                lineOffsets[scrollPos + scrollStep] = (short) AppTHQwale.measureLine(lineIdx, lineWidth, text, pos);
            }
            i = i + AppTHQwale.getFontHeight(lineIdx);
            // A line advances pos only if its font height still fits within lineHeight.
            if (wrapMode == 1 ? i < lineHeight : i <= lineHeight) {
                pos = pos + lineOffsets[scrollPos + scrollStep];
                if (wrapMode != 1) {
                    scrollStep++;
                }
            }
            int lineStart = scrollStep > 0 ? pos - lineOffsets[scrollPos + scrollStep - 1] : pos;
            AppTHQwale.indexOfTag(text, 'p', lineStart, pos);
        }
        // visible turns false when all text or all 195 slots have been laid out.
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
            lineOffsets[i] = -1;
        }
    }
}
