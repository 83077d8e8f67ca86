import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Base of the tests: the MIDlet started as the emulator starts it, then its loop ended so a test ticks by hand. */
abstract class Game {
    static final int CELL = 65536;
    static final String WALL = "###########", OPEN = "#.........#";

    @BeforeClass
    public static void start() throws InterruptedException {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppTHQwale"});
        while (!AppTHQwale.running) {
            Thread.sleep(10);
        }
        AppTHQwale.running = false;
        Thread.sleep(100);
    }

    /** Plays a map of 11-character rows, with level 0's legend, for one tick. */
    static void play(String... rows) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            text.append(rows[i]).append('\n');
        }
        String level = AppTHQwale.readText("/level0.txt");
        AppTHQwale.loadMap(text + level.substring(level.indexOf("\n\n") + 1));
        AppTHQwale.setGameState(1);
        tick(1);
    }

    static void press(int gameAction) {
        AppTHQwale.keyPressed(AppTHQwale.canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        AppTHQwale.keyReleased(AppTHQwale.canvas.getKeyCode(gameAction));
    }

    static void tick(int ticks) {
        while (ticks-- > 0) {
            AppTHQwale.tick();
        }
    }

    /** Holds a key for some ticks. */
    static void hold(int gameAction, int ticks) {
        press(gameAction);
        tick(ticks);
        release(gameAction);
    }
}
