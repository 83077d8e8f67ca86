/*
 * Full-screen LCDUI canvas that forwards painting, visibility and key events to static AppTHQwale
 * handlers. paint always asks for a 176 by 208 frame. sizeChanged records the new size under lock,
 * sets a dirty flag that the next paint clears, and forces a redraw. Hiding the canvas pauses the
 * game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
    private boolean dirty;
    private int width;
    private int height;
    private Object lock = new Object();

    GameCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        synchronized (lock) {
            if (dirty) {
                dirty = false;
            }
        }
        AppTHQwale.paintFrame(graphics, 176, 208);
    }

    protected final void showNotify() {
        AppTHQwale.repaintCanvas();
    }

    protected final void hideNotify() {
        AppTHQwale.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        AppTHQwale.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQwale.keyReleased(keyCode);
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        synchronized (lock) {
            dirty = true;
            width = newWidth;
            height = newHeight;
        }
        AppTHQwale.markDirty(true);
        repaint();
    }
}
