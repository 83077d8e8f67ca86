/*
 * Checks the state the emulator start leaves, level 0 under the help box, and that pausing freezes
 * game time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Game {
    @Test
    public void startShowsTheHelpBoxOverLevelZero() {
        assertEquals(0, AppTHQwale.gameState);
        assertEquals(0, AppTHQwale.currentLevel);
        assertTrue(TextScroller.isVisible());
        assertEquals(CELL + CELL / 2, AppTHQwale.player.xPos);
        assertEquals(5 * CELL, AppTHQwale.player.yPos);
        Image frame = Image.createImage(176, 208);
        AppTHQwale.paintFrame(frame.getGraphics(), 176, 208);
        int[] pixel = new int[1];
        // The box fill spans x 8 to 167 and y 32 to 163; x 166 is inside the border and right of
        // the text clip, which ends at 164.
        frame.getRGB(pixel, 0, 1, 166, 100, 1, 1);
        assertEquals(0x000060, pixel[0] & 0xFFFFFF);
        frame.getRGB(pixel, 0, 1, 8, 200, 1, 1);
        // This pixel lies in the cell at column 0, row 12, expected in the default grey.
        assertEquals(0x808080, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aHiddenCanvasStopsTheGameTimeAndAKeyResumesIt() throws InterruptedException {
        AppTHQwale.canvas.hideNotify();
        int time = AppTHQwale.getTime();
        Thread.sleep(200);
        assertEquals(time, AppTHQwale.getTime());
        // keyPressed while paused only resumes; the key is not recorded.
        press(Canvas.LEFT);
        Thread.sleep(200);
        assertTrue(AppTHQwale.getTime() >= time + 150);
    }
}
