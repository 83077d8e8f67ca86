/*
 * Measures elapsed milliseconds with pause support, and can run off another stopwatch instead of
 * the wall clock. state 0 is reset, 1 running and 2 paused; start resumes from either, and elapsed
 * is refreshed only when update runs. A child reads its parent's elapsed field, so it advances
 * only as far as the parent's last update.
 */
import java.util.Random;

final class Stopwatch {
    private int elapsed;
    private long totalPaused;
    private long markTime;
    private long startTime;
    private int state = 0;
    private Stopwatch parent;
    private static Random rng = new Random();

    Stopwatch(Stopwatch parent) {
        this.parent = parent;
    }

    final int getElapsed() {
        return elapsed;
    }

    static final long now() {
        return System.currentTimeMillis();
    }

    static final int nextRandom() {
        return rng.nextInt();
    }

    final void start() {
        long time = clock();
        switch (state) {
        case 0:
            startTime = time;
            break;
        case 2:
            // Resuming adds the paused span to totalPaused, so elapsed leaves it out.
            totalPaused = totalPaused + (time - markTime);
            break;
        case 1:
        }
        state = 1;
        update();
    }

    final void pause() {
        update();
        long time = clock();
        markTime = time;
        state = 2;
    }

    final void reset() {
        startTime = markTime = totalPaused = 0L;
        elapsed = 0;
        state = 0;
    }

    final void update() {
        if (state == 1) {
            long time = clock() - startTime - totalPaused;
            elapsed = (int) time;
        }
    }

    // Uses the parent stopwatch's elapsed time as the clock when one is set
    private final long clock() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        
        return parent.elapsed;
    }
}
