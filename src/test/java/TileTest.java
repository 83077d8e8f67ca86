/*
 * Plays small levels built from character rows and checks how floor tiles act on the player and on
 * blocks. The cases are a plate over a conveyor, a slow floor under a thrown block, a pick-up that
 * loads a level, a plate flag set again after a trigger, and a weak floor giving way. Results are
 * read back through flags, tile fields, the player and the block array.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TileTest extends Game {
    @Test
    public void aPlateRunsItsConveyorUnderThePlayerUntilItIsLeft() {
        // The plate p is at column 2 of row 4, with the < tile right under it in row 5.
        play(WALL, OPEN, OPEN, OPEN, "#Pp.......#", "##<########", WALL);
        Player2 p = AppTHQwale.player;
        hold(Canvas.RIGHT, 5);
        assertTrue(AppTHQwale.checkFlag(1));
        int x = p.xPos;
        tick(1);
        // Flag 1 set, the player drifts left with no key held.
        assertTrue(p.xPos < x);
        // The drift carries the player off the plate, flag 1 clears and the position holds still.
        tick(20);
        assertFalse(AppTHQwale.checkFlag(1));
        x = p.xPos;
        tick(3);
        assertEquals(x, p.xPos);
    }

    @Test
    public void aSlowFloorStopsAThrownBlockNearItsMiddle() {
        play(WALL, OPEN, OPEN, OPEN, "#PB.......#", "#####~#####", WALL);
        hold(Canvas.FIRE, 6);
        hold(Canvas.FIRE, 30);
        // Column 5 is the middle of the nine open cells, over the ~.
        assertEquals(3, AppTHQwale.tileType(AppTHQwale.tileValueAt(5, 4)));
        assertFalse(AppTHQwale.blocks[0].started);
    }

    @Test
    public void aPickUpIsTakenAndLoadsTheLevelItNames() {
        play(WALL, OPEN, OPEN, OPEN, "#P*.......#", WALL);
        int score = AppTHQwale.score;
        hold(Canvas.RIGHT, 6);
        // Taking the pick-up sets its effect to 0.
        assertEquals(0, AppTHQwale.getTileEffect(AppTHQwale.tileValueAt(2, 4)));
        assertEquals(0, AppTHQwale.nextLevel);
        tick(1);
        // The loaded level has 143 tiles, and taking the pick-up adds no score.
        assertEquals(143, AppTHQwale.tiles.length);
        assertEquals(score, AppTHQwale.score);
    }

    @Test
    public void aPlateIsReleasedOnlyOnTheFirstTickOffIt() {
        play(WALL, OPEN, OPEN, OPEN, "#Pa.......#", WALL);
        hold(Canvas.RIGHT, 8);
        tick(3);
        assertTrue(AppTHQwale.checkFlag(0));
        hold(Canvas.RIGHT, 8);
        assertFalse(AppTHQwale.checkFlag(0));
        AppTHQwale.triggerTile(0);
        tick(2);
        assertTrue(AppTHQwale.checkFlag(0));
    }

    @Test
    public void aWeakFloorThatGivesWayKeepsItsVariant() {
        play(WALL, OPEN, OPEN, OPEN, "#P........#", "#####b#####", OPEN, WALL);
        int weak = AppTHQwale.cellIndex(5, 5);
        // Stores 3 in field 6, which getTileVariant must still return after the floor breaks.
        AppTHQwale.tiles[weak] = AppTHQwale.withField(AppTHQwale.tiles[weak], 6, 3);
        // Pixel position: half a cell past column 5's left edge, at the top of row 5, over the
        // weak tile.
        AppTHQwale.spawnBlock(5 * CELL + CELL / 2, 5 * CELL, 2);
        tick(1);
        // Class and code drop to 0, yet the variant stays 3.
        assertEquals(0, AppTHQwale.getTileClass(AppTHQwale.tiles[weak]));
        assertEquals(0, AppTHQwale.getTileCode(AppTHQwale.tiles[weak]));
        assertEquals(3, AppTHQwale.getTileVariant(AppTHQwale.tiles[weak]));
    }
}
