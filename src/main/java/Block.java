/**
 * Moves a one-cell block (mode 1) and settles it into the tile map. fall runs the shared update.
 * When state bit 1 is set and the bottom edge is less than a quarter cell above the next row, or
 * past it, fall checks the row below. If that row is open and the left or right neighbour is type
 * 1, the block stops. land then hands its cell to placeBlock and, for the block the player threw,
 * switches the game state.
 */
final class Block extends ScrollPhysics {
    byte state;

    Block() {
        setSize(65536, 65536);
        mode  = 1;
    }

    final void fall() {
        update();
        if ((state & 1) != 0) {
            int cellX = (xPos - velocity) / 65536;
            int cellY = (yPos - velocityY - 1) / 65536;
            int y0 = cellY + 1 << 16;
            if (y0 - yPos < 16384) {
                int belowVal = AppTHQwale.tileValueAt(cellX, cellY + 1);
                int below = AppTHQwale.getTileClass(belowVal);
                if (below < 1) {
                    int leftVal = AppTHQwale.tileValueAt(cellX - 1, cellY);
                    int left = AppTHQwale.tileType(leftVal);
                    if (left == 1) {
                        // Undoing the last vertical step keeps the block inside its current cell
                        // before land reads it.
                        yPos -= velocityY;
                        land();
                    } else {
                        int rightVal = AppTHQwale.tileValueAt(cellX + 1, cellY);
                        int right = AppTHQwale.tileType(rightVal);
                        if (right == 1) {
                            yPos -= velocityY;
                            land();
                        }
                    }
                }
            }
        }
    }

    protected final void land() {
        if (!started) {
            return;
        }
        int cellIdx = AppTHQwale.cellIndexAt(xPos, yPos - 1);
        int tile = AppTHQwale.tiles[cellIdx];
        int tileClass = AppTHQwale.getTileClass(tile);
        if (tileClass >= 1) {
            return;
        }
        if (AppTHQwale.player.pushed == this) {
            AppTHQwale.player.pushed = null;
            if (AppTHQwale.thrown == 1) {
                AppTHQwale.holdTicks = 5;
                AppTHQwale.setGameState(2);
            }
        }
        started = false;
        AppTHQwale.placeBlock(cellIdx, this);
    }
}
