/*
 * Tests walking, falling, climbing and crouching: each builds a small walled map with Game.play,
 * holds direction keys for some ticks and checks the player's fixed-point position, facing,
 * airborne state and height. With a cell of 65536, xPos is the body's centre and yPos its feet, so
 * a start in column c of row r sits at c × CELL + CELL / 2 and (r + 1) × CELL.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MoveTest extends Game {
    @Test
    public void walksTurnsAndStopsAtAWall() {
        play("###########",
             "#.....#...#",
             "#.....#...#",
             "#P....#...#",
             "###########");
        Player2 p = AppTHQwale.player;
        hold(Canvas.RIGHT, 60);
        // Sixty ticks of 8192 would cover 7.5 cells; the wall in column 6 stops the one-cell-wide
        // body with its centre at 5.5 cells.
        assertEquals(5 * CELL + CELL / 2, p.xPos);
        assertEquals(2, p.facing);
        hold(Canvas.LEFT, 1);
        assertEquals(5 * CELL + CELL / 2 - AppTHQwale.WALK, p.xPos);
        assertEquals(1, p.facing);
        // Both key sets are clear now, so velocity stays 0 and xPos holds.
        tick(3);
        assertEquals(5 * CELL + CELL / 2 - AppTHQwale.WALK, p.xPos);
    }

    @Test
    public void walkingOffALedgeKeepsTheGroundForThreeTicksThenFallsOntoAClassTwoFloor() {
        play("###########",
             "#.........#",
             "#.........#",
             "#P........#",
             "###.......#",
             "#.........#",
             "#..=====..#",
             "###########");
        Player2 p = AppTHQwale.player;
        press(Canvas.RIGHT);
        // Walks until the left edge plus 6553 reaches column 3, past the end of the ground in row
        // 4.
        while (p.xPos - CELL / 2 + 6553 < 3 * CELL) {
            tick(1);
        }
        tick(2);
        assertFalse(p.airborne);
        assertEquals(4 * CELL, p.yPos);
        tick(1);
        assertTrue(p.airborne);
        release(Canvas.RIGHT);
        tick(30);
        assertFalse(p.airborne);
        // The feet rest on the top of row 6, the row of = cells.
        assertEquals(6 * CELL, p.yPos);
    }

    /** The highest the player's feet came in the last climb. */
    static int peak;

    /** Pushes right into the wall in column 4 of rows 1 to 5 and tells whether the player got over it. */
    static boolean climbs(int carried, String row2, String row4, String row5) {
        play("###########", OPEN, row2, OPEN, row4, row5, "###########");
        AppTHQwale.player.carried = (byte) carried;
        peak = AppTHQwale.player.yPos;
        press(Canvas.RIGHT);
        for (int i = 0; i < 40; i++) {
            tick(1);
            // A smaller yPos is higher, so the minimum is the peak.
            peak = Math.min(peak, AppTHQwale.player.yPos);
        }
        release(Canvas.RIGHT);
        // Counted as over when the centre is past column 4's left edge.
        return AppTHQwale.player.xPos > 4 * CELL;
    }

    @Test
    public void climbsAOneCellStepAndATwoCellStepOnlyOnPlateZero() {
        assertTrue(climbs(-1, OPEN, OPEN, "#.P.#.....#"));
        // The feet started at 6 × CELL; a peak within row 4 means they rose above the step's top
        // at 5 × CELL by less than a cell.
        assertTrue(peak > 4 * CELL && peak < 5 * CELL);
        assertFalse(climbs(-1, OPEN, "#...#.....#", "#.P.#.....#"));
        assertTrue(climbs(-1, OPEN, "#...#.....#", "#.Pa#.....#"));
        assertTrue(peak > 3 * CELL && peak < 4 * CELL);
    }

    @Test
    public void carryingNeedsOneMoreFreeCellAboveAStep() {
        assertTrue(climbs(-1, "#...#.....#", OPEN, "#.P.#.....#"));
        // With row 2 blocked in column 4, only the empty-handed player gets over this one-cell
        // step.
        assertFalse(climbs(0, "#...#.....#", OPEN, "#.P.#.....#"));
        assertTrue(climbs(0, OPEN, OPEN, "#.P.#.....#"));
    }

    @Test
    public void classOneDoesNotStopThePlayerAndClassTwoIsRisenThrough() {
        play("###########",
             "#....a....#",
             "#....a....#",
             "#P...a....#",
             "###########");
        hold(Canvas.RIGHT, 80);
        assertEquals(9 * CELL + CELL / 2, AppTHQwale.player.xPos);
        // The climb's rise passes through the class-2 floor over the player.
        play("###########",
             "#.........#",
             "#.........#",
             "#.===.....#",
             "#.........#",
             "#P.#......#",
             "###########");
        hold(Canvas.RIGHT, 40);
        assertTrue(AppTHQwale.player.xPos > 3 * CELL);
    }

    @Test
    public void downCrouchesToOneCellAndUpStandsAgain() {
        play("###########",
             "#.........#",
             "#.........#",
             "#P........#",
             "###########");
        Player2 p = AppTHQwale.player;
        hold(Canvas.DOWN, 10);
        assertTrue(p.crouched);
        // Crouched height is one cell; standing is 124519, the size loadMap gives.
        assertEquals(CELL, p.heightLimit);
        hold(Canvas.UP, 10);
        assertFalse(p.crouched);
        assertEquals(124519, p.heightLimit);
    }
}
