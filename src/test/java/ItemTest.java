/*
 * Tests lifting, carrying and throwing on small maps set up by Game.play with level 0's legend,
 * then checks cells, the carried state, the score and the game state. FIRE acts only on the tick
 * it is pressed, since tick clears pressedKeys, so hold(FIRE, n) is one press followed by n - 1
 * ticks without a new one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemTest extends Game {
    /**
     * Off the map tileValueAt gives 0, the same value as an air cell.
     */
    static int tile(int col, int row) {
        return AppTHQwale.tileValueAt(col, row);
    }

    @Test
    public void everySecondCrateGivesABlockOfTheItemBitsGathered() {
        play(WALL, OPEN, OPEN, OPEN, "#P12......#", WALL);
        int score = AppTHQwale.score;
        hold(Canvas.FIRE, 13);
        assertEquals(0, tile(2, 4));
        assertEquals(-1, AppTHQwale.player.carried);
        // Eight ticks at WALK move 8 × 8192 = 65536, one cell, so the next lift works on column 3.
        hold(Canvas.RIGHT, 8);
        hold(Canvas.FIRE, 13);
        assertEquals(0, tile(3, 4));
        assertEquals(3, AppTHQwale.player.carried);
        assertEquals(score + 400, AppTHQwale.score);
    }

    @Test
    public void aLiftedBlockThrownIntoAPitStandsThereAsTheSameBlock() {
        play(WALL, OPEN, OPEN, OPEN, "#PB.......#", "#####.#####", WALL);
        hold(Canvas.FIRE, 6);
        assertEquals(0, tile(2, 4));
        assertEquals(0, AppTHQwale.player.carried);
        hold(Canvas.FIRE, 1);
        assertEquals(-1, AppTHQwale.player.carried);
        // Up to 40 ticks for the thrown block to land in the pit in column 5; the landing puts the
        // game in state 2.
        for (int i = 0; i < 40 && AppTHQwale.gameState == 1; i++) {
            tick(1);
        }
        assertEquals(2, AppTHQwale.gameState);
        assertEquals(3, AppTHQwale.getTileClass(tile(5, 5)));
        assertEquals(3, AppTHQwale.tileType(tile(5, 5)));
        // play counts holdTicks down once a tick: four ticks keep the hold, the fifth ends it.
        tick(4);
        assertEquals(2, AppTHQwale.gameState);
        tick(1);
        assertEquals(1, AppTHQwale.gameState);
    }

    @Test
    public void liftingTheRockScoresAndEndsTheLevel() {
        play(WALL, OPEN, OPEN, OPEN, "#PR.......#", WALL);
        int score = AppTHQwale.score;
        hold(Canvas.FIRE, 6);
        assertEquals(score + 1500, AppTHQwale.score);
        // The next play runs pendingAction 68 and loads a level: 143 = 11 × 13 cells, level 0's
        // size, where this map has 66.
        tick(1);
        assertEquals(143, AppTHQwale.tiles.length);
        assertEquals(0, AppTHQwale.currentLevel);
    }

    @Test
    public void aBlockOverACrateIsLiftedInsteadAndNothingUnderACeiling() {
        play(WALL, OPEN, OPEN, "#.B.......#", "#P0.......#", WALL);
        hold(Canvas.FIRE, 13);
        assertEquals(0, AppTHQwale.player.carried);
        assertEquals(0, tile(2, 3));
        assertEquals(4, AppTHQwale.tileType(tile(2, 4)));
        play(WALL, OPEN, "##........#", OPEN, "#PB.......#", WALL);
        hold(Canvas.FIRE, 6);
        assertEquals(-1, AppTHQwale.player.carried);
        assertEquals(3, AppTHQwale.tileType(tile(2, 4)));
    }

    /** Throws a block of that state from column 1 to the right over row 5, then lets it come to rest. */
    static void toss(int state, String row5) {
        play(WALL, OPEN, OPEN, OPEN, "#P........#", row5, OPEN, WALL);
        // The carried state is set directly, so the launch on the first tick throws a block of
        // that state; the other 39 ticks let it land and the hold run out.
        AppTHQwale.player.carried = (byte) state;
        hold(Canvas.FIRE, 40);
    }

    @Test
    public void bitZeroCatchesBetweenLedgesAndBitOneBreaksAWeakFloor() {
        toss(1, "###L.L#####");
        assertEquals(3, AppTHQwale.tileType(tile(4, 5)));
        // placeBlock stores the block's state in the item field, so 1 reads back here.
        assertEquals(1, AppTHQwale.itemKind(tile(4, 5)));
        toss(0, "###L.L#####");
        assertEquals(0, tile(4, 5));
        assertEquals(3, AppTHQwale.tileType(tile(4, 6)));
        toss(2, "####b######");
        assertEquals(0, AppTHQwale.getTileClass(tile(4, 5)));
        toss(0, "####b######");
        assertEquals(5, AppTHQwale.getTileCode(tile(4, 5)));
    }

    @Test
    public void nothingIsThrownWithTheWayAheadBlocked() {
        play(WALL, OPEN, OPEN, "#.#.......#", "#P#.......#", WALL);
        AppTHQwale.player.carried = 0;
        hold(Canvas.FIRE, 1);
        assertEquals(0, AppTHQwale.player.carried);
        assertNull(AppTHQwale.player.pushed);
    }
}
