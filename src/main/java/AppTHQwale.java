import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the map, the bodies, the game loop, input and drawing. Positions are 16.16 fixed
 * point, 65536 = one 16 px cell; a body's yPos is its bottom edge.
 */
public final class AppTHQwale extends MIDlet implements Runnable {
    /** Held-key bits; UP and DOWN are the values TextScroller.handleKey compares with. */
    static final int UP = 1, LEFT = 2, DOWN = 4, RIGHT = 8, FIRE = 16;
    /** Walking speed: an eighth of a cell a tick. */
    static final int WALK = 8192;
    /** The help box: x, y, width and height packed 16 bits each. */
    static final long HELP_BOX = 12L << 48 | 36L << 32 | 152 << 16 | 120;

    // The map: cells row-major, mapWidth wide; the level's switch flags.
    static final int mapWidth = 11;
    static int[] tiles = new int[mapWidth * 13];
    static boolean[] flags = new boolean[16];

    // The bodies.
    static Player2 player;
    static Block[] blocks = new Block[7];
    static Rock[] rocks = { new Rock() };

    static int score;
    /** The level being played, and the one action 68 loads. */
    static int currentLevel, nextLevel;
    static int pendingAction = -1;
    /** 0 the text box, 1 play, 2 a hold after a thrown block lands. */
    static int gameState;
    /** thrown is 1 from launch() until the hold after its block lands; holdTicks: ticks of hold left. */
    static int thrown, holdTicks;

    static int heldKeys, pressedKeys;
    static Stopwatch clock = new Stopwatch(null);
    static boolean paused, running;
    static GameCanvas canvas;
    static TextScroller scroller = new TextScroller(0);
    /** The Graphics being painted, and its size. */
    static Graphics graphics;
    static int frameWidth, frameHeight;

    static {
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block();
        }
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            loadLevel(0);
            showHelp();
            running = true;
            new Thread(this).start();
        }
        resume();
    }

    protected final void pauseApp() {
        pauseGame();
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
    }

    /** The loop: one tick about every 50 ms of game time, none while paused. */
    public final void run() {
        int last = getTime();
        while (running) {
            if (!paused && getTime() - last >= 50) {
                last = getTime();
                tick();
                repaintCanvas();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    static final synchronized void tick() {
        if (gameState == 0) {
            if ((pressedKeys & FIRE) != 0) {
                if (TextScroller.isVisible()) {
                    scroller.scroll();
                } else {
                    TextScroller.clearText();
                    setGameState(1);
                }
            } else {
                scroller.handleKey();
            }
        } else {
            play();
        }
        pressedKeys = 0;
    }

    static final void play() {
        if (pendingAction == 68) {
            loadLevel(nextLevel);
        }
        Player2 p = player;
        int keys = getKeys();
        if (gameState == 2) {
            // The hold after a thrown block lands: bodies move on, keys are not read.
            if (--holdTicks <= 0) {
                thrown = 0;
                setGameState(1);
            }
        } else if (p.action == -1) {
            if ((pressedKeys & FIRE) != 0) {
                if (p.carried != -1) {
                    p.launch();
                } else {
                    p.grab();
                }
            } else if ((keys & DOWN) != 0 && !p.crouched) {
                p.startAction(3);
            } else if ((keys & UP) != 0 && p.crouched) {
                p.startAction(4);
            }
        }
        p.velocity = 0;
        if (gameState == 1 && p.action == -1) {
            if ((keys & LEFT) != 0) {
                p.velocity = -WALK;
                p.facing = 1;
            } else if ((keys & RIGHT) != 0) {
                p.velocity = WALK;
                p.facing = 2;
            }
        }
        p.update();
        if (p.pushTicks > 4) {
            p.scanForGap();
        }
        p.updateAnim();
        p.chooseTarget();
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].started) {
                blocks[i].fall();
            }
        }
        if (rocks[0].started) {
            rocks[0].update();
        }
    }

    /** The help text in its box, white on the box, a yellow marker for more. */
    static final void showHelp() {
        scroller.setup(HELP_BOX, 0xFFFFFF, Font.STYLE_PLAIN, 0xFFFF00);
        scroller.setText(readText("/help.txt"));
        setGameState(0);
    }

    static final void setGameState(int state) {
        gameState = state;
        repaintCanvas();
    }

    static final void setPendingAction(int action) {
        pendingAction = action;
    }

    /** The rock is lifted: the level is done. */
    static final void onCarryStart() {
        nextLevel = readText(levelName(currentLevel + 1)) != null ? currentLevel + 1 : 0;
        setPendingAction(68);
    }

    /** The digit at column col of line row of level's text: row 8 past the map names each pick-up's level. */
    static final int levelDigit(int row, int level, int col) {
        return line(readText(levelName(level)), row).charAt(col) - '0';
    }

    // ---- Levels ----

    static final String levelName(int level) {
        return "/level" + level + ".txt";
    }

    static final void loadLevel(int level) {
        loadMap(readText(levelName(level)));
        currentLevel = level;
    }

    /**
     * A level's text: a line a row and a character a cell, P the player's start and R the rock's;
     * after an empty line, the legend: a character, '=', and its tile value's eight fields as hex
     * digits (class, kind, code, effect, frame, item, variant, direction). Other characters are air.
     */
    static final void loadMap(String text) {
        int rows = 0;
        while (line(text, rows).length() > 0) {
            rows++;
        }
        tiles = new int[rows * mapWidth];
        int start = 0;
        Rock rock = rocks[0];
        rock.started = false;
        for (int i = 0; i < tiles.length; i++) {
            char ch = line(text, i / mapWidth).charAt(i % mapWidth);
            if (ch == 'P') {
                start = i;
            } else if (ch == 'R') {
                rock.place(i);
            }
            String entry;
            for (int l = rows + 1; (entry = line(text, l)).length() > 0; l++) {
                if (entry.charAt(0) == ch) {
                    tiles[i] = Integer.parseInt(entry.substring(2), 16);
                }
            }
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].started = false;
        }
        Player2 p = new Player2();
        p.mode = 0;
        p.carried = -1;
        p.action = -1;
        p.triggerId = -1;
        p.facing = 2;
        p.setSize(65536, 124519);
        p.xPos = (start % mapWidth << 16) + 32768;
        p.yPos = start / mapWidth + 1 << 16;
        p.started = true;
        player = p;
        pendingAction = -1;
        thrown = 0;
    }

    /** A resource as text, or null when it does not ship. */
    static final String readText(String name) {
        InputStream in = AppTHQwale.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            for (int c; (c = in.read()) != -1;) {
                text.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return text.toString();
    }

    /** Line n of text, "" past its end. */
    static final String line(String text, int n) {
        int start = 0;
        while (n-- > 0) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = text.indexOf('\n', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    // ---- The map ----

    static final int cellIndex(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= tiles.length / mapWidth) {
            return -1;
        }
        return row * mapWidth + col;
    }

    static final int cellX(int x) {
        return x >> 16;
    }

    static final int cellY(int y) {
        return y >> 16;
    }

    static final int cellIndexAt(int x, int y) {
        return cellIndex(cellX(x), cellY(y));
    }

    static final int tileValueAt(int col, int row) {
        int i = cellIndex(col, row);
        return i < 0 ? 0 : tiles[i];
    }

    static final int pixelTileValue(int x, int y) {
        return tileValueAt(cellX(x), cellY(y));
    }

    static final void clearTile(int i) {
        tiles[i] = 0;
    }

    /** The landed block becomes the tile of cell i: solid, liftable, its item the block's state. */
    static final void placeBlock(int i, Block block) {
        tiles[i] = withField(withField(withField(0, 0, 3), 1, 3), 5, block.state);
    }

    // ---- Tile values: eight 4-bit fields, class in the top nibble ----

    static final int field(int tile, int n) {
        return tile >> 28 - 4 * n & 15;
    }

    static final int withField(int tile, int n, int value) {
        int shift = 28 - 4 * n;
        return tile & ~(15 << shift) | (value & 15) << shift;
    }

    /** 0 air; 1 stops blocks and rocks, not the player; 2 a floor bodies rise through; 3 solid. */
    static final int getTileClass(int tile) {
        return field(tile, 0);
    }

    /** 1 a ledge, 3 a liftable block, 4 an item. */
    static final int tileType(int tile) {
        return field(tile, 1);
    }

    /** 2 a conveyor, 5 breakable. */
    static final int getTileCode(int tile) {
        return field(tile, 2);
    }

    /** 4 a pick-up, 7 a trigger plate, 8 a slow floor. */
    static final int getTileEffect(int tile) {
        return field(tile, 3);
    }

    /** A plate's id, a pick-up's number; 1 marks an item being taken. */
    static final int getTileFrame(int tile) {
        return field(tile, 4);
    }

    static final int itemKind(int tile) {
        return field(tile, 5);
    }

    /** The flag that runs a conveyor. */
    static final int getTileVariant(int tile) {
        return field(tile, 6);
    }

    /** 1 pushes left, anything else right. */
    static final int getTileDirection(int tile) {
        return field(tile, 7);
    }

    static final int setTileFrame(int tile, int frame) {
        return withField(tile, 4, frame);
    }

    static final int setTileClass(int tile, int tileClass) {
        return withField(tile, 0, tileClass);
    }

    static final int takeItem(int tile, int effect) {
        return withField(tile, 3, effect);
    }

    /** base with tile's variant. */
    static final int extractVariant(int tile, int base) {
        return withField(base, 6, getTileVariant(tile));
    }

    /** The tile with no code: it no longer gives way. */
    static final int clearTileCode(int tile) {
        return withField(tile, 2, 0);
    }

    // ---- Bodies and numbers ----

    /** A started Block at (x, y) with that state, or null when all seven are in use. */
    static final Block spawnBlock(int x, int y, int state) {
        for (int i = 0; i < blocks.length; i++) {
            Block b = blocks[i];
            if (!b.started) {
                b.xPos = x;
                b.yPos = y;
                b.state = (byte) state;
                b.velocity = b.velocityY = b.impulse = b.hangTime = 0;
                b.triggerId = -1;
                b.airborne = false;
                b.blocked = false;
                b.started = true;
                return b;
            }
        }
        return null;
    }

    /** a.yPos + dy lies within b's height, with tol of slack each side. */
    static final boolean isNear(ScrollPhysics a, ScrollPhysics b, int dy, int tol) {
        int y = a.yPos + dy;
        return y >= b.yPos - b.heightLimit - tol && y <= b.yPos + tol;
    }

    static final int abs(int n) {
        return n < 0 ? -n : n;
    }

    static final int randomIndex(int n) {
        return (Stopwatch.nextRandom() >>> 1) % n;
    }

    static final void addScore(int n) {
        score += n;
        repaintCanvas();
    }

    /** Integer square root of n << 12. */
    static final int sqrtFixed(int n) {
        long v = (long) n << 12, x = v, y = v + 1 >> 1;
        while (y < x) {
            x = y;
            y = x + v / x >> 1;
        }
        return (int) x;
    }

    /** A fixed-point height in pixels. */
    static final int toPixels(int height) {
        return height >> 12;
    }

    static final boolean checkFlag(int i) {
        return flags[i];
    }

    static final void triggerTile(int id) {
        flags[id] = true;
    }

    static final void releaseTile(int id) {
        flags[id] = false;
    }

    // ---- Input, time, pause ----

    static final int keyBit(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
        case Canvas.UP:
            return UP;
        case Canvas.LEFT:
            return LEFT;
        case Canvas.DOWN:
            return DOWN;
        case Canvas.RIGHT:
            return RIGHT;
        case Canvas.FIRE:
            return FIRE;
        }
        return 0;
    }

    static final synchronized void keyPressed(int keyCode) {
        if (paused) {
            resume();
            return;
        }
        heldKeys |= keyBit(keyCode);
        pressedKeys |= keyBit(keyCode);
    }

    static final synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /** The keys held, or pressed since the last tick. */
    static final int getKeys() {
        return heldKeys | pressedKeys;
    }

    /** The time when a key is newly pressed, or held delay ms since last; else -1. */
    static final int getKeyRepeatCode(int last, int delay) {
        int now = getTime();
        return pressedKeys != 0 || heldKeys != 0 && now - last >= delay ? now : -1;
    }

    static final int getTime() {
        clock.update();
        return clock.getElapsed();
    }

    /** Pauses the game and its clock; the next key resumes. */
    static final void pauseGame() {
        paused = true;
        clock.pause();
    }

    static final void resume() {
        paused = false;
        clock.start();
        repaintCanvas();
    }

    // ---- Drawing ----

    static final void repaintCanvas() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    static final void markDirty(boolean dirty) {
        if (dirty) {
            repaintCanvas();
        }
    }

    static final void refreshScroller() {
        repaintCanvas();
    }

    static final int tileColor(int tile) {
        int effect = getTileEffect(tile);
        if (effect == 7) {
            return flags[getTileFrame(tile)] ? 0xFF6060 : 0xA03030;
        } else if (effect == 4) {
            return 0x40FFFF;
        } else if (effect == 8) {
            return 0x6B4A2A;
        } else if (getTileCode(tile) == 2) {
            return flags[getTileVariant(tile)] ? 0x40E040 : 0x206020;
        } else if (getTileCode(tile) == 5) {
            return 0xB09070;
        } else if (tileType(tile) == 4) {
            return itemKind(tile) == 0 ? 0xFFFF00 : itemKind(tile) == 1 ? 0xFF80FF : 0x80FF80;
        } else if (tileType(tile) == 3) {
            return 0xE08020;
        } else if (tileType(tile) == 1) {
            return 0x8080C0;
        } else if (getTileClass(tile) == 2) {
            return 0xC0A060;
        }
        return 0x808080;
    }

    static final void fillBody(Graphics g, ScrollPhysics b, int dx, int dy) {
        g.fillRect((b.xPos - b.span / 2 >> 12) + dx, (b.yPos - b.heightLimit >> 12) + dy, b.span >> 12, b.heightLimit >> 12);
    }

    static final synchronized void paintFrame(Graphics g, int width, int height) {
        graphics = g;
        frameWidth = width;
        frameHeight = height;
        g.setColor(0x101020);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < tiles.length; i++) {
            int t = tiles[i];
            if (t != 0) {
                int x = i % mapWidth * 16, y = i / mapWidth * 16;
                g.setColor(tileColor(t));
                if (getTileEffect(t) == 7) {
                    g.fillRect(x, y + 12, 16, 4);
                } else if (getTileClass(t) == 2) {
                    g.fillRect(x, y, 16, 5);
                } else {
                    g.fillRect(x + 1, y + 1, 14, 14);
                }
            }
        }
        g.setColor(0xE08020);
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].started) {
                fillBody(g, blocks[i], 0, 0);
            }
        }
        g.setColor(0xA0A0FF);
        if (rocks[0].started) {
            fillBody(g, rocks[0], 0, 0);
        }
        Player2 p = player;
        g.setColor(p.crouched ? 0x2080FF : 0x40A0FF);
        fillBody(g, p, p.stepX, p.stepY);
        if (p.carried != -1 || p.carry != null) {
            g.setColor(p.carry != null ? 0xA0A0FF : 0xE08020);
            g.fillRect((p.xPos >> 12) + p.stepX + p.carryX - 8, (p.yPos >> 12) + p.stepY + p.carryY - 16, 16, 16);
        }
        if (p.targetX != -1) {
            g.setColor(0xFFFFFF);
            g.drawRect((p.targetX >> 12) - 9, (p.targetY >> 12) - 9, 17, 17);
        }
        g.setColor(0xFFFFFF);
        g.setFont(font(Font.STYLE_PLAIN));
        g.drawString(Integer.toString(score), 2, 2, Graphics.TOP | Graphics.LEFT);
        if (gameState == 0) {
            int x = (int) (HELP_BOX >> 48), y = (int) (HELP_BOX >> 32) & 0xFFFF;
            int w = unpackWidth(HELP_BOX), h = unpackHeight(HELP_BOX);
            g.setColor(0x000060);
            g.fillRect(x - 4, y - 4, w + 8, h + 8);
            g.setColor(0xFFFFFF);
            g.drawRect(x - 4, y - 4, w + 7, h + 7);
            scroller.render(g);
            g.setColor(0xFFFF00);
            if (scroller.getMarkerColor() != -128) {
                g.setColor(scroller.getMarkerColor());
                g.fillTriangle(x + w - 8, y + h, x + w, y + h, x + w - 4, y + h + 4);
            }
            if (TextScroller.hasMore()) {
                g.fillTriangle(x + w - 8, y - 1, x + w, y - 1, x + w - 4, y - 5);
            }
        }
    }

    // ---- The text box ----

    static final int unpackWidth(long token) {
        return (int) (token >> 16) & 0xFFFF;
    }

    static final int unpackHeight(long token) {
        return (int) token & 0xFFFF;
    }

    /** Clips the Graphics being painted to the box and moves the origin to its corner. */
    static final void drawClipped(long token, int dx, int dy) {
        int x = (int) (token >> 48) & 0xFFFF, y = (int) (token >> 32) & 0xFFFF;
        graphics.setClip(x, y, unpackWidth(token), unpackHeight(token));
        graphics.translate(x + dx, y + dy);
    }

    static final void endFrame() {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, frameWidth, frameHeight);
    }

    static final Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    /** The font style the line at pos is drawn in: setup's fontStyle, the box's one style. */
    static final int lineStyle(int style, String text, int pos, int fontStyle, int textColor) {
        return fontStyle;
    }

    static final int getFontHeight(int style) {
        return font(style).getHeight();
    }

    /** How many characters make the line at pos: through a '|', else the whole words that fit. */
    static final int measureLine(int style, int width, String text, int pos) {
        Font f = font(style);
        int fit = 0;
        for (int i = pos; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c == ' ' || c == '|') {
                if (f.substringWidth(text, pos, i - pos) > width) {
                    break;
                }
                fit = Math.min(i + 1, text.length()) - pos;
                if (c == '|') {
                    return fit;
                }
            }
        }
        if (fit == 0) {
            // A word wider than the line: as much of it as fits, at least one character.
            fit = 1;
            while (pos + fit < text.length() && f.substringWidth(text, pos, fit + 1) <= width) {
                fit++;
            }
        }
        return fit;
    }

    /** Draws count lines from character start, lengths[first + k] characters each. */
    static final void drawLines(Graphics g, int x, int y, String text, int start, short[] lengths, int style,
            int first, int count, int fontStyle, int textColor, int anchor, boolean underscores) {
        g.setColor(textColor);
        for (int k = 0; k < count; k++) {
            style = lineStyle(style, text, start, fontStyle, textColor);
            g.setFont(font(style));
            StringBuffer s = new StringBuffer();
            for (int i = start; i < start + lengths[first + k]; i++) {
                char c = text.charAt(i);
                if (c != '|') {
                    s.append(underscores && c == '_' ? ' ' : c);
                }
            }
            g.drawString(s.toString(), x, y, anchor);
            y += getFontHeight(style);
            start += lengths[first + k];
        }
    }

    static final boolean hasUnderscore(String text) {
        return text.indexOf('_') >= 0;
    }

    static final int indexOfTag(String text, char c, int from, int to) {
        int i = text.indexOf(c, from);
        return i >= 0 && i < to ? i : -1;
    }
}
