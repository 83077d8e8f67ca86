final class Rock extends ScrollPhysics {
    byte variant;
    int spin;
    int bounce;
    int hold;

    Rock() {
        setSize(65536, 65536);
        mode  = 3;
    }

    // Places the rock on the given map cell and resets its motion state
    final void place(int tileIndex) {
        // Cells are row-major, mapWidth wide. x lands on the cell's centre and y on its bottom
        // edge, in 16.16 fixed point: column 3 gives x = 3*65536 + 32768.
        int tileX = tileIndex % AppTHQwale.mapWidth;
        int tileY = tileIndex / AppTHQwale.mapWidth;
        xPos = (tileX << 16) + 32768;
        yPos = (tileY << 16) + 65536;
        velocity = 0;
        velocityY = 0;
        started = true;
        airborne = false;
        facing = 2;
        blocked  = false;
        grace = 0;
        impulse = 0;
        triggerId = -1;
        variant = (byte) Stopwatch.nextRandom();
        spin  = 0;
        bounce = 0;
        hold = 0;
    }
}
