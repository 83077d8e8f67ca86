import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileTest {
    static final int CELL = Game.CELL;
    static final String WALL = "###########", OPEN = "#.........#";

    @BeforeClass
    public static void start() throws InterruptedException {
        Game.start();
        Game.stop();
    }

    @Test
    public void aPlateRunsItsConveyorUnderThePlayerUntilItIsLeft() {
        Game.play(WALL, OPEN, OPEN, OPEN, "#Pp.......#", "##<########", WALL);
        Player2 p = AppTHQwale.player;
        Game.hold(Canvas.RIGHT, 5);
        assertTrue(AppTHQwale.checkFlag(1));
        int x = p.xPos;
        Game.tick(1);
        assertTrue(p.xPos < x);
        Game.tick(20);
        assertFalse(AppTHQwale.checkFlag(1));
        x = p.xPos;
        Game.tick(3);
        assertEquals(x, p.xPos);
    }

    @Test
    public void aSlowFloorStopsAThrownBlockNearItsMiddle() {
        Game.play(WALL, OPEN, OPEN, OPEN, "#PB.......#", "#####~#####", WALL);
        Game.hold(Canvas.FIRE, 6);
        Game.hold(Canvas.FIRE, 30);
        assertEquals(3, AppTHQwale.tileType(AppTHQwale.tileValueAt(5, 4)));
        assertFalse(AppTHQwale.channels[0].started);
    }

    @Test
    public void aPickUpIsTakenAndLoadsTheLevelItNames() {
        Game.play(WALL, OPEN, OPEN, OPEN, "#P*.......#", WALL);
        int score = AppTHQwale.score;
        Game.hold(Canvas.RIGHT, 6);
        assertEquals(0, AppTHQwale.getTileEffect(AppTHQwale.tileValueAt(2, 4)));
        assertEquals(0, AppTHQwale.levelCount);
        Game.tick(1);
        assertEquals(143, AppTHQwale.colors.length);
        assertEquals(score, AppTHQwale.score);
    }

    @Test
    public void aPlateIsReleasedOnlyOnTheFirstTickOffIt() {
        Game.play(WALL, OPEN, OPEN, OPEN, "#Pa.......#", WALL);
        Game.hold(Canvas.RIGHT, 8);
        Game.tick(3);
        assertTrue(AppTHQwale.checkFlag(0));
        Game.hold(Canvas.RIGHT, 8);
        assertFalse(AppTHQwale.checkFlag(0));
        AppTHQwale.triggerTile(0);
        Game.tick(2);
        assertTrue(AppTHQwale.checkFlag(0));
    }

    @Test
    public void aWeakFloorThatGivesWayKeepsItsVariant() {
        Game.play(WALL, OPEN, OPEN, OPEN, "#P........#", "#####b#####", OPEN, WALL);
        int weak = AppTHQwale.cellIndex(5, 5);
        AppTHQwale.colors[weak] = AppTHQwale.withField(AppTHQwale.colors[weak], 6, 3);
        AppTHQwale.spawnBlock(5 * CELL + CELL / 2, 5 * CELL, 2);
        Game.tick(1);
        assertEquals(0, AppTHQwale.getTileClass(AppTHQwale.colors[weak]));
        assertEquals(0, AppTHQwale.getTileCode(AppTHQwale.colors[weak]));
        assertEquals(3, AppTHQwale.getTileVariant(AppTHQwale.colors[weak]));
    }
}
