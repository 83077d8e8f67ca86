/*
 * Drives the help text scroller through the Game test harness. The tests cover paging the help
 * with FIRE until it closes and play begins, and where measureLine wraps text. They also cover UP
 * and DOWN scrolling up to the -128 end marker, and the timing of a held key's repeat.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class TextTest extends Game {
    /**
     * Runs before every test, so each one starts with the help text laid into the scroller.
     */
    @Before
    public void help() {
        AppTHQwale.showHelp();
    }

    @Test
    public void firePagesTheHelpTextToItsEndAndThenPlays() {
        // hasMore stays false while the help shows and turns true only once FIRE has paged past
        // its end, the same press that hides the scroller.
        assertTrue(TextScroller.isVisible());
        assertFalse(TextScroller.hasMore());
        hold(Canvas.FIRE, 1);
        assertTrue(TextScroller.hasMore());
        assertFalse(TextScroller.isVisible());
        // Closing the help leaves gameState at 0; only the second FIRE moves it to 1.
        assertEquals(0, AppTHQwale.gameState);
        hold(Canvas.FIRE, 1);
        assertEquals(1, AppTHQwale.gameState);
    }

    @Test
    public void linesBreakAtSpacesAndBarsAndUnderscoresJoinWords() {
        Font font = AppTHQwale.font(Font.STYLE_PLAIN);
        // With exactly the width of "one two", the line takes eight characters, the space after
        // "two" included, so the next line starts at "three".
        int width = font.stringWidth("one two");
        assertEquals(8, AppTHQwale.measureLine(Font.STYLE_PLAIN, width, "one two three", 0));
        assertEquals(4, AppTHQwale.measureLine(Font.STYLE_PLAIN, width - 1, "one two three", 0));
        // A bar ends the line even with room to spare.
        assertEquals(4, AppTHQwale.measureLine(Font.STYLE_PLAIN, 1000, "one|two", 0));
        // The underscore is no break point, so "one_two" is cut at the width, after six
        // characters.
        assertEquals(6, AppTHQwale.measureLine(Font.STYLE_PLAIN, font.stringWidth("one_tw"), "one_two three", 0));
        // A width narrower than one letter still returns 1, so layout always moves forward.
        assertEquals(1, AppTHQwale.measureLine(Font.STYLE_PLAIN, 1, "one", 0));
        // A box one line high: trailing bars and spaces are no more text.
        AppTHQwale.scroller.setup(152L << 16 | font.getHeight(), 0xFFFFFF, Font.STYLE_PLAIN, 0xFFFF00);
        AppTHQwale.scroller.setText("one| |");
        assertFalse(TextScroller.isVisible());
        AppTHQwale.scroller.setText("one|two");
        assertTrue(TextScroller.isVisible());
        // A box lower than a line lays out none and leaves the text to come.
        AppTHQwale.scroller.setup(152L << 16 | font.getHeight() - 1, 0xFFFFFF, Font.STYLE_PLAIN, 0xFFFF00);
        AppTHQwale.scroller.setText("one");
        assertTrue(TextScroller.isVisible());
    }

    @Test
    public void upAndDownScrollALineWithinTheText() {
        hold(Canvas.UP, 1);
        assertFalse(TextScroller.hasMore());
        hold(Canvas.DOWN, 1);
        assertTrue(TextScroller.hasMore());
        hold(Canvas.UP, 1);
        assertFalse(TextScroller.hasMore());
        // The 50-step cap ends the loop if the marker never reaches -128.
        for (int i = 0; i < 50 && AppTHQwale.scroller.getMarkerColor() != -128; i++) {
            hold(Canvas.DOWN, 1);
        }
        assertEquals(-128, AppTHQwale.scroller.getMarkerColor());
        // A DOWN at the end followed by one UP must leave the -128 marker.
        hold(Canvas.DOWN, 1);
        hold(Canvas.UP, 1);
        assertTrue(AppTHQwale.scroller.getMarkerColor() != -128);
    }

    @Test
    public void aHeldKeyRepeatsAfterTheDelay() {
        press(Canvas.DOWN);
        assertTrue(AppTHQwale.getKeyRepeatCode(AppTHQwale.getTime(), 800) >= 0);
        AppTHQwale.setGameState(1);
        tick(1);
        int now = AppTHQwale.getTime();
        // At now the 800 delay has not run out, so -1 comes back.
        assertEquals(-1, AppTHQwale.getKeyRepeatCode(now, 800));
        assertTrue(AppTHQwale.getKeyRepeatCode(now - 800, 800) >= now);
        release(Canvas.DOWN);
        // Once the key is released, even the earlier time gives -1.
        assertEquals(-1, AppTHQwale.getKeyRepeatCode(now - 800, 800));
    }
}
