/*
 * Runs a two-sided tile-map strategy game on one full-screen Canvas, driven by the integer state
 * field. A thread ticks about every 62 ms, calling update() for timed work, handleInput() for key
 * edges and held-key repeats, then repainting; paint, update and handleInput each switch on state.
 * setState() runs exit work for the old state, then entry work for the new one, and the entry work
 * may redirect to a different state. Key callbacks only set bits in keysDown. loadLevelData fills
 * the shared tiles, soldiers and players arrays that drawing, the move-range flood fill, the win
 * and loss checks and the RecordStore save and load all read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Set by the constructor and returned by getInstance, so it refers to the most recently built
     * screen.
     */
    public static GameScreen instance;
    /**
     * Shared generator seeded from the clock at class load; randomInt draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Frame clock. run stores the time at the top of each loop pass, and the loading loops in
     * update and runLoadStep refresh it while they work so they can stop at nextFrameTime.
     */
    public static long now;
    /**
     * Top-left screen position of the minimap image; updateMinimapPosition recomputes both values
     * from the scroll offsets.
     */
    public int minimapX;
    public int minimapY;
    /**
     * 130 minus the minimap size at 10 px per tile. It is positive when the minimap fits the
     * screen and is centred, and negative when it must be panned with the scroll position; for
     * example, a 20-column map gives 130 - 200 = -70.
     */
    public int minimapSpaceX;
    public int minimapSpaceY;
    /**
     * True while no level is in play. It hides main-menu item 26, allows item 28 when a level is
     * saved, and makes state 38 save only the options instead of the whole game.
     */
    public boolean noGameInProgress;
    /**
     * Set on entering state 27. When the level is next built (on leaving state 4), the saved
     * record is read and the turn resumed instead of started fresh.
     */
    public boolean continueSaved = false;
    /**
     * Level to continue from; -1 means none. It is stored in the options record and reset to -1
     * when a game save fails.
     */
    public int savedLevel = -1;
    public int level = 1;
    /**
     * Text id of the briefing shown in state 33: 99 for a two-player game, otherwise 100 + level -
     * 1, which nextLevel keeps in step with level.
     */
    public int briefingTextId = 0;
    /**
     * Summed byte lengths of images 1 to firstTileImage - 1, the part of the pack decoded before
     * the menus appear; loadTotal is derived from it.
     */
    public int baseResourceSize;
    /**
     * Divisor for both loading bars in paint; set in states 19 and 33 together with loadProgress.
     */
    public int loadTotal;
    public Thread thread = null;
    /**
     * Earliest time of the next tick. run advances it by 62 ms, and the loaders in update and
     * runLoadStep keep working until now reaches it, so each loader uses one tick's budget.
     */
    public long nextFrameTime;
    /**
     * Time at which the splash (state 3) gives way to the main menu, 10 s after entering it.
     */
    public long splashEndTime;
    /**
     * Time of the next one-second mark, at which frameCounter restarts.
     */
    public long nextSecondTime;
    /**
     * Ticks run since the last one-second mark.
     */
    public int frameCounter;
    /**
     * Current mode of the screen. Changes go through setState, which also records previousState,
     * except for the direct assignment after an ability choice.
     */
    public int state;
    public int previousState;
    /**
     * One row per pack entry: [0] the byte offset used for seeking and [1] the entry's byte
     * length, both read from the pack header.
     */
    private long[][] resourceIndex;
    public short resourceCount;
    public Image[] images;
    private InputStream resourceStream;
    /**
     * Index of the pack entry the open stream is positioned at. loadImages compares it with the
     * requested entry to decide between skipping forward and reopening the pack.
     */
    public int nextResource;
    public String resourceFile;
    public int resourceTotalSize;
    /**
     * Bytes counted so far for the loading bars, plus a fixed 300 per finished loading phase; it
     * starts at 1.
     */
    public int loadProgress = 1;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    /**
     * Bits of keys currently down: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20 and 0x40 the two
     * special key codes, 0x80 '#', 0x100 '*', 0x200 '0'. The keys 1, 3, 7 and 9 set two direction
     * bits at once.
     */
    public short keysDown;
    /**
     * keysDown as it stood at the end of the last handleInput pass that saw a change; XOR with
     * keysDown yields the pressed and released bits.
     */
    public short keysPrevious;
    /**
     * Index 0 holds the first army. Index 1 is set by loadLevelData to humanOpponent in a
     * two-player game or to aiController otherwise.
     */
    public Player2[] players;
    public Player2 humanOpponent;
    public AiController aiController;
    /**
     * Index into players of the side whose turn it is; endTurn alternates it between 0 and 1.
     */
    public int currentPlayer;
    /**
     * Side whose view (fog, own-unit markers, cursor) is drawn: 0 in single player, and in a
     * two-player game the side value of the player whose turn it is.
     */
    public int viewingPlayer;
    public Menu menuMain;
    public Menu menuUnit;
    public Menu menuAbility;
    public Menu menuSpecial;
    public Menu menuGameMode;
    public Menu menuOptions;
    public Menu menuDifficulty;
    /**
     * 0, 1 or 2 for special items 38, 39 and 40; passed to startSpecial from state 32.
     */
    public int specialChoice = 0;
    /**
     * Counts ended turns of either side. turnCount >> 1 is the round number compared with tutorial
     * triggers; for example, turnCount 5 gives round 2.
     */
    public int turnCount;
    /**
     * Tiles drawn across (and down) per frame: 130 / tile size + 1, so a partly scrolled edge tile
     * is still covered. With 16 px tiles this is 130 / 16 + 1 = 9.
     */
    public int visibleColumns;
    public int visibleRows;
    /**
     * Map overview at 10 px per tile. It is painted once in loadLevelData and is 200 x 220 px,
     * which fits the largest 20 x 22 tile arrays.
     */
    public Image minimapImage;
    public int mapHeight;
    public int mapWidth;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte tileWidth;
    public byte tileHeight;
    public int scrollX;
    public int scrollY;
    /**
     * Map pixel size minus the 130 px screen, giving the highest allowed scroll offset.
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * Direction bits, in the same 1/2/4/8 layout as keysDown, that the cursor is currently gliding
     * in. moveCursor clears an axis only once the cursor lands on a tile boundary.
     */
    public short cursorMoving = 0;
    /**
     * Direction bits treated as held. They are set from keys in state 32 or by steerCursorTo, and
     * compared with cursorMoving to detect a release.
     */
    public short cursorHeld = 0;
    /**
     * Pixels moved on the next frame on each axis. moveCursor grows the value by one per frame up
     * to its maxSpeed argument and lowers it to brake.
     */
    public int cursorSpeedX = 6;
    public int cursorSpeedY = 6;
    /**
     * Screen band the cursor is kept in. setCursor scrolls so the cursor stays at least the
     * left/top margin from the view edge, and no further than the right/bottom margin from the
     * view origin.
     */
    public int scrollMarginLeft;
    public int scrollMarginRight;
    public int scrollMarginTop;
    public int scrollMarginBottom;
    /**
     * [column][row] image index of each map tile: the level's raw byte plus firstTileImage, so
     * tileType's ranges are image indices.
     */
    public byte[][] tiles;
    /**
     * [column][row] move points the selected soldier has left after reaching that tile by the
     * cheapest route; -1 where it cannot reach.
     */
    public byte[][] moveRange;
    /**
     * True when moveRange holds no live flood fill; findPath gives up while it is set.
     */
    public boolean rangeCleared = true;
    public long nextRepeatTime = 0L;
    public int cursorX;
    public int cursorY;
    /**
     * Cursor look: 0 hidden, 1 corner brackets, 2 crosshair, 3 spinning arcs, as drawn at the end
     * of drawMap.
     */
    public byte cursorStyle = 1;
    public int halfTileWidth;
    public int cornerWidth;
    public int cornerHeight;
    /**
     * Toggles between 0 and 1 every 100 ms in moveCursor. It drives the pulsing cursor brackets,
     * the selected-soldier marker and the enlarged minimap dot.
     */
    public int blinkPhase = 0;
    /**
     * Runs from 0 to 11, advancing on each frame the spinning cursor is drawn; every two frames
     * add a 15° turn.
     */
    public int spinPhase = 0;
    public long nextBlinkTime = 0L;
    /**
     * First of the eight statsValues rows shown in state 34; kept between 0 and 5 by handleInput.
     */
    public byte statsScroll = 0;
    public int[] statsValues = new int[8];
    public Soldier[] soldiers = null;
    public int soldierCount;
    public int armySoldierCount;
    /**
     * Tile path written by findPath. Entry 0 is the target, and each later entry is a neighbouring
     * tile with more move points left. The int[3] entries are allocated each time a level is
     * built.
     */
    public int[][] pathSteps = new int[7][];
    /**
     * Index of the last filled pathSteps entry; -1 when there is no path.
     */
    public int pathLength = -1;
    /**
     * Pool of int[3] flood-fill nodes {column, row, flag}. obtainNode reuses freed nodes and never
     * removes any, so the vector only grows.
     */
    public Vector floodQueue = new Vector(10);
    /**
     * Entries in tutorialSteps: the count read from the level file plus the built-in step 0.
     */
    public int tutorialStepCount;
    /**
     * Per step: [0] is the round that triggers it (0 continues the previous panel, -1 is used by
     * step 0, and -2 marks the step shown on a win). [1] is 1 to draw the portrait on the left.
     * [2] is a text offset added to 111.
     */
    public int[][] tutorialSteps = new int[25][3];
    /**
     * Index of the step whose text the tutorial panel shows.
     */
    private int tutorialStep;
    public TextRenderer textRenderer;
    /**
     * Step to return to after the help item (19) jumped to step 1; -1 when no return is pending.
     */
    private int savedTutorialStep;
    /**
     * Icon codes for drawLeftSoftkey and drawRightSoftkey. rightSoftkey also selects what the 0x40
     * key does in state 5: 2 confirm, 3 target, 4 end turn.
     */
    public int leftSoftkey;
    public int rightSoftkey;
    /**
     * Right icon code drawn in state 32.
     */
    public int targetSoftkey;
    public boolean multiplayer;
    public boolean freshStart = true;
    /**
     * State of the shared flash animation in drawMap. flashOffset is added to a flashing soldier's
     * frame and cycles 9, 10, 9, 0; flashPrevious decides whether 10 or 0 follows a 9.
     */
    public int flashPrevious;
    public int flashOffset;
    /**
     * Number of keys of a secret sequence matched so far in state 34; both sequences share this
     * counter.
     */
    public int cheatProgress;
    /**
     * These are whole pressed masks, not key codes: 2 right, 6 right+up (key 3), 10 right+down
     * (key 9), 8 down. cheatRevealKeys uses 5 for left+up (key 1).
     */
    public int[] cheatWinKeys = {2, 6, 10, 8};
    public int[] cheatRevealKeys = {10, 5, 5};
    public int difficulty = 0;
    public boolean stopped;
    /**
     * Phase of runLoadStep (0 to 4) while in state 2.
     */
    public int loadStep = 0;
    /**
     * Stops paint from being entered again while a frame is being drawn.
     */
    public boolean painting = false;
    public int resultTextId = 0;
    /**
     * Read by isLevelWon: 0 every opposing unit dead, 1 enough listed units dead, 2 enough listed
     * units inside the win area, 3 a marker inside the win area.
     */
    public byte winCondition;
    public byte winRequired;
    public byte winUnitCount;
    public Soldier[] winUnits = new Soldier[20];
    public byte winAreaLeft;
    public byte winAreaTop;
    public byte winAreaRight;
    public byte winAreaBottom;
    /**
     * Read by isLevelLost in single player: 1 enough listed units dead, 2 enough listed units
     * inside the lose area. Other values add nothing beyond the loss of every unit.
     */
    public byte loseCondition;
    public byte loseRequired;
    public byte loseUnitCount;
    public Soldier[] loseUnits = new Soldier[20];
    public byte loseAreaLeft;
    public byte loseAreaTop;
    public byte loseAreaRight;
    public byte loseAreaBottom;
    /**
     * Scratch ids read from the level file. They are filled for the win list and then again for
     * the lose list, and each list is resolved to soldiers right after it is read.
     */
    public byte[] unitIds = new byte[20];
    /**
     * Soldier whose skill menu (state 20) is open.
     */
    public Soldier abilitySoldier;
    /**
     * Index of the live, unfogged army soldier under the cursor, or -1; set by updateCursorTarget.
     */
    public int focusedSoldier = -1;
    /**
     * Last enemy index returned by findTarget, or -1; the right-key target action steps it
     * downward through the targets.
     */
    public int targetIndex = -1;
    /**
     * Number of attackable targets, drawn in the box at the bottom right of the map.
     */
    public int targetCount = 0;
    /**
     * Index in images of the first tile image. Entries before it are decoded before the menus
     * appear, and the rest are decoded in state 11.
     */
    public static int firstTileImage = 9;
    /**
     * Slot of the music player most recently started by playTrack.
     */
    public int currentTrack = 0;
    /**
     * Music players indexed by track number; playTrack closes the current one before creating the
     * next.
     */
    public Player[] tracks = new Player[8];

    /**
     * Registers the new screen as the shared instance and starts in state 0, which has no case in
     * paint, update or handleInput.
     */
    public GameScreen() {
        instance = this;
        previousState = 0;
        state = 0;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    /**
     * Maps one raw 32-bit draw onto 0..bound by dividing by 0x7fffffff / bound and dropping the
     * sign, and the top value is reachable. For example, bound 10 gives divisor 214748364, and
     * 2147483647 / 214748364 = 10. A bound of 0 or less yields 0.
     */
    public static final int randomInt(int bound) {
        if (bound > 0) {
            return Math.abs(random.nextInt() / (0x7fffffff / bound));
        }
        return 0;
    }

    /**
     * Enters state 19 first, so the pack header and splash image are read before the loop thread's
     * first tick moves on to loading. Any failure is swallowed.
     */
    public final void start() {
        try {
            setState(19);
            thread = new Thread(this);
            thread.start();
            stopped = false;
            this.setFullScreenMode(true);
            GameMIDlet.getInstance();
            GameMIDlet.setDisplayable(this);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void restoreState() {
        state = previousState;
    }

    /**
     * Remembers the running state and parks the game in state 15. That state has no case in paint,
     * update or handleInput, so nothing happens until restoreState puts the remembered state back.
     */
    public final void pause() {
        previousState = state;
        System.currentTimeMillis();
        state = 15;
    }

    /**
     * Keeps ticking while this thread is still the registered one and stop was not requested;
     * clearing thread or setting stopped ends the loop. Each tick runs update, then handleInput,
     * then a synchronous repaint, so a state set by input is painted in the same tick. The 10 ms
     * sleep keeps the loop from spinning between 62 ms ticks.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        stopped = false;
        while (current == thread && !stopped) {
            now = System.currentTimeMillis();
            // frameCounter restarts once a second, so it holds the ticks run in the current
            // second.
            if (now >= nextSecondTime) {
                nextSecondTime = now + 1000L;
                frameCounter = 0;
            }
            if (now >= nextFrameTime) {
                nextFrameTime = now + 62L;
                frameCounter++;
                update();
                handleInput();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Drops the pack stream and its index, so a later openResourceFile starts from scratch. It
     * throws if no pack is open.
     */
    public final void closeResources() throws Exception {
        resourceStream.close();
        resourceStream = null;
        resourceIndex = null;
        resourceCount = 0;
        nextResource = 0;
    }

    /**
     * Pack header layout: a short entry count, then two longs per entry, offset and length. The
     * stream stays open just past the header, positioned for entry 0, and resourceTotalSize sums
     * the lengths for the loading bar.
     */
    public final void openResourceFile(String file) throws Exception {
        if (resourceStream != null) {
            closeResources();
        }
        resourceFile = file;
        resourceStream = getClass().getResourceAsStream(file);
        DataInputStream stream = new DataInputStream(resourceStream);
        resourceCount = stream.readShort();
        resourceTotalSize = 0;
        resourceIndex = new long[resourceCount][2];
        for (int i = 0; i < resourceCount; i++) {
            resourceIndex[i][0] = stream.readLong();
            resourceIndex[i][1] = stream.readLong();
            resourceTotalSize = (int) (resourceTotalSize + resourceIndex[i][1]);
        }
    }

    /**
     * Decodes count consecutive pack entries, starting at first, into images and returns the index
     * after the last one. Going backwards reopens the pack and skips first's stored offset. Going
     * forwards skips only the gap between the two stored offsets, so back-to-back calls read
     * without seeking.
     */
    public final int loadImages(int first, int count) throws Exception {
        if (nextResource != first) {
            if (nextResource > first) {
                if (resourceStream != null) {
                    resourceStream.close();
                }
                resourceStream = getClass().getResourceAsStream(resourceFile);
                new DataInputStream(resourceStream).skipBytes((int) resourceIndex[first][0]);
            } else {
                new DataInputStream(resourceStream).skipBytes((int) (resourceIndex[first][0] - resourceIndex[nextResource][0]));
            }
        }
        // One buffer is reused for the whole run and replaced only when a later entry is larger.
        byte[] buffer = new byte[(int) resourceIndex[first][1]];
        // Clips the run at the end of the pack: first 5 and count 10 with 12 entries reads entries
        // 5 to 11 and returns 12.
        if (first + count > resourceCount) {
            count = resourceCount - first;
        }
        nextResource = first + count;
        for (int i = first; i < nextResource; i++) {
            if (buffer.length < (int) resourceIndex[i][1]) {
                buffer = new byte[(int) resourceIndex[i][1]];
            }
            new DataInputStream(resourceStream).readFully(buffer, 0, (int) resourceIndex[i][1]);
            images[i] = Image.createImage(buffer, 0, (int) resourceIndex[i][1]);
        }
        return nextResource;
    }

    /**
     * Options record layout: sound flag, vibration flag, then savedLevel as an int. The store is
     * created if absent. With no record, nextRecord throws, the defaults stay, and closeStore
     * releases the store.
     */
    public final void loadOptions() {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("options", true))
                    .enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream stream = new DataInputStream(bytes);
            soundEnabled = stream.readBoolean();
            vibrationEnabled = stream.readBoolean();
            savedLevel = stream.readInt();
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            closeStore(store);
            return;
        }
    }

    /**
     * Replaces every record with one holding the fields in loadOptions' order. It opens without
     * create, so it does nothing unless loadOptions has already created the store.
     */
    public final void saveOptions() {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("options", false))
                    .enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(vibrationEnabled);
            stream.writeInt(savedLevel);
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            closeStore(store);
            return;
        }
    }

    /**
     * Maps a key to keysDown bits. The Canvas game actions LEFT, RIGHT, UP, DOWN and FIRE give 1,
     * 2, 4, 8 and 0x10; number keys and the two special codes give the rest.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (2 == gameAction) {
            keysDown |= 1;
        }
        if (5 == gameAction) {
            keysDown |= 2;
        }
        if (1 == gameAction) {
            keysDown |= 4;
        }
        if (6 == gameAction) {
            keysDown |= 8;
        }
        // Keys 1, 3, 7 and 9 set two directions: 1 is left+up (5), 3 right+up (6), 7 left+down
        // (9), 9 right+down (10).
        if (49 == keyCode) {
            keysDown |= 5;
        }
        if (51 == keyCode) {
            keysDown |= 6;
        }
        if (55 == keyCode) {
            keysDown |= 9;
        }
        if (57 == keyCode) {
            keysDown |= 0xa;
        }
        if (35 == keyCode) {
            keysDown |= 0x80;
        }
        if (42 == keyCode) {
            keysDown |= 0x100;
        }
        if (48 == keyCode) {
            keysDown |= 0x200;
        }
        // The codes -1 and -4 return before the FIRE test, so they never also set 0x10.
        if (-1 == keyCode) {
            keysDown |= 0x20;
            return;
        }
        if (-4 == keyCode) {
            keysDown |= 0x40;
            return;
        }
        if (8 == gameAction) {
            keysDown |= 0x10;
        }
    }

    /**
     * Clears the same bits keyPressed sets. Releasing a diagonal key clears both of its
     * directions, even if an arrow for one of them is still down.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (2 == gameAction) {
            keysDown &= ~1;
        }
        if (5 == gameAction) {
            keysDown &= ~2;
        }
        if (1 == gameAction) {
            keysDown &= ~4;
        }
        if (6 == gameAction) {
            keysDown &= ~8;
        }
        if (49 == keyCode) {
            keysDown &= ~5;
        }
        if (51 == keyCode) {
            keysDown &= ~6;
        }
        if (55 == keyCode) {
            keysDown &= ~9;
        }
        if (57 == keyCode) {
            keysDown &= ~0xa;
        }
        if (35 == keyCode) {
            keysDown &= ~0x80;
        }
        if (42 == keyCode) {
            keysDown &= ~0x100;
        }
        if (48 == keyCode) {
            keysDown &= ~0x200;
        }
        if (-1 == keyCode) {
            keysDown &= ~0x20;
            return;
        }
        if (-4 == keyCode) {
            keysDown &= ~0x40;
            return;
        }
        if (8 == gameAction) {
            keysDown &= ~0x10;
        }
    }

    /**
     * Draws the screen for the current state on a fixed 130 x 130 area; states without a case draw
     * nothing. Map states start with drawMap and layer panels, menus and softkeys after it, so
     * later calls cover earlier ones.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        switch (state) {
            case 1:
                drawMenu(graphics, menuMain, 0, 0, 130, 130);
                break;
            case 2:
            // State 19 shows only the splash image on a cleared screen; state 2 adds the
            // percentage and the bar.
            case 19:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 130, 130);
                graphics.drawImage(images[0], 65, 65, 3);
                if (state != 2) {
                    break;
                }
                graphics.setColor(0);
                // The percentage and the bar both scale loadProgress by loadTotal. For example,
                // progress 600 of 1200 prints 50% and fills 65 * 600 / 1200 = 32 px.
                graphics.drawString(new StringBuffer().append("").append(loadProgress * 100 / loadTotal).append("%").toString(),
                        52, 108, 0);
                graphics.drawRect(30, 97, 68, 7);
                graphics.setColor(187);
                graphics.fillRect(32, 99, 65 * loadProgress / loadTotal, 4);
                break;
            case 3:
                graphics.drawImage(images[1], 0, 0, 0);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
                drawTextBox(graphics, 62, 65, 65);
                break;
            case 5:
                drawMap(graphics);
                // The current side draws its own overlay on top of the map.
                players[currentPlayer].draw(graphics, images);
                break;
            case 6:
            case 7:
                drawTextPanel(graphics, 0, 0, 130, 130, 1);
                drawRightSoftkey(graphics, rightSoftkey);
                break;
            case 11:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
                // Shows the briefing above the bar for the tile-image load that update runs in
                // this state.
                drawTextPanel(graphics, 0, 0, 130, 120, 4);
                graphics.setColor(16777215);
                graphics.drawRect(8, 122, 113, 7);
                graphics.setColor(187);
                graphics.fillRect(10, 124, 110 * loadProgress / loadTotal, 4);
                break;
            case 20:
                drawMap(graphics);
                drawMenu(graphics, menuAbility, 10, 10);
                drawRightSoftkey(graphics, 2);
                break;
            case 21:
                drawMenu(graphics, menuMain, 0, 0, 130, 130);
                drawMenu(graphics, menuOptions, 10, 32);
                break;
            case 22:
                drawMap(graphics);
                drawLeftSoftkey(graphics, leftSoftkey);
                drawMenu(graphics, menuUnit, 0, 0);
                break;
            case 23:
                drawMap(graphics);
                graphics.setColor(10526880);
                drawMenu(graphics, menuUnit, 0, 0);
                drawMenu(graphics, menuSpecial, -7, 20);
                break;
            case 24:
                drawMenu(graphics, menuMain, 0, 0, 130, 130);
                drawMenu(graphics, menuGameMode, 10, 32);
                break;
            case 25:
                drawMenu(graphics, menuMain, 0, 0, 130, 130);
                graphics.setClip(0, 0, 130, 130);
                drawScrollTextBox(graphics, 65, 65);
                graphics.setClip(0, 0, 130, 130);
                drawLeftSoftkey(graphics, leftSoftkey);
                drawRightSoftkey(graphics, rightSoftkey);
                break;
            case 26:
                drawMap(graphics);
                drawTextBox(graphics, 61, 65, 65);
                break;
            case 28:
                // Viewport outline: the scroll offsets are scaled to 10 px per tile, and the 130
                // px screen is shrunk the same way. With 16 px tiles, scrollX 32 places it 20 px
                // in, and it is 1300 / 16 - 1 = 80 px wide.
                drawMinimap(graphics, 10, minimapX, minimapY);
                graphics.setColor(16777215);
                graphics.drawRect(minimapX + scrollX * 10 / tileWidth, minimapY + scrollY * 10 / tileHeight,
                        1300 / tileWidth - 1, 1300 / tileHeight - 1);
                drawLeftSoftkey(graphics, leftSoftkey);
                break;
            case 29:
                drawMap(graphics);
                drawTutorialPanel(graphics);
                drawLeftSoftkey(graphics, leftSoftkey);
                drawRightSoftkey(graphics, rightSoftkey);
                break;
            case 31:
                drawMap(graphics);
                drawTextBox(graphics, 84, 65, 65);
                graphics.setClip(0, 0, 130, 130);
                drawRightSoftkey(graphics, rightSoftkey);
                drawLeftSoftkey(graphics, leftSoftkey);
                break;
            case 32:
                drawMinimap(graphics, 10, minimapX, minimapY);
                graphics.setColor(16777215);
                // In state 32 the box marks the cursor tile as one 10 px minimap cell.
                graphics.drawRect(minimapX + cursorX * 10 / tileWidth, minimapY + cursorY * 10 / tileHeight, 9, 9);
                drawLeftSoftkey(graphics, leftSoftkey);
                drawRightSoftkey(graphics, targetSoftkey);
                break;
            case 33:
                drawTextPanel(graphics, 0, 0, 130, 130, 4);
                drawLeftSoftkey(graphics, 2);
                break;
            case 34:
                {
                    drawPanel(graphics, 0, 0, 130, 130);
                    textRenderer.drawLaidOut(graphics, 65, 7, 1);
                    int top = 7 + textRenderer.getHeight() + 2;
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 130, 130);
                    graphics.fillRect(15, top, 100, 1);
                    // Shows four of the eight stat rows starting at statsScroll, cut off at row 8,
                    // so scroll 5 shows rows 5 to 7.
                    int row = statsScroll;
                    int end;
                    if ((end = statsScroll + 4) > 8) {
                        end = 8;
                    }
                    for (; row < end; row++) {
                        textRenderer.drawText(graphics, 53 + row, 103, top + 14 + (row - statsScroll) * 12, 8);
                        textRenderer.drawNumber(graphics, statsValues[row], 102, top + 14 + (row - statsScroll) * 12, 4);
                    }
                    graphics.setClip(0, 0, 130, 130);
                    // Arrows above and below the rows show whether scrolling up or down is
                    // possible.
                    if (statsScroll > 0) {
                        graphics.drawLine(65, top + 12, 65, top + 5);
                        graphics.drawLine(65, top + 3, 62, top + 8);
                        graphics.drawLine(65, top + 3, 68, top + 8);
                    }
                    if (statsScroll < 5) {
                        graphics.drawLine(65, top + 14 + 48, 65, top + 21 + 48);
                        graphics.drawLine(65, top + 23 + 48, 62, top + 18 + 48);
                        graphics.drawLine(65, top + 23 + 48, 68, top + 18 + 48);
                    }
                    drawLeftSoftkey(graphics, leftSoftkey);
                    break;
                }
            case 35:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
                drawScrollTextBox(graphics, 65, 65);
                break;
            case 36:
                drawMenu(graphics, menuMain, 0, 0, 130, 130);
                drawMenu(graphics, menuDifficulty, 10, 32);
                break;
            case 37:
                drawPanel(graphics, 0, 0, 130, 130);
                graphics.setColor(0);
                textRenderer.drawText(graphics, 9, 65, 10, 1);
                for (int i = 0; i < 4; i++) {
                    textRenderer.drawText(graphics, 10 + i, 10, 30 + i * 21, 4);
                    // Skills already at level 5 draw no bar.
                    if (players[currentPlayer].levels[i] < 5) {
                        // Fill fraction in thousandths of the next level's cost. For example,
                        // progress 30 of cost 120 gives 250 and a 27 px fill out of 108.
                        int permille = players[currentPlayer].progress[i] * 1000
                                / Player2.upgradeCosts[i][players[currentPlayer].levels[i]];
                        graphics.setClip(0, 0, 130, 130);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(10, 43 + i * 21, 110, 6);
                        graphics.setColor(233, 210, 169);
                        graphics.fillRect(11, 44 + i * 21, 108, 4);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(11, 44 + i * 21, 108 * permille / 1000, 4);
                    }
                }
                drawLeftSoftkey(graphics, leftSoftkey);
                break;
            case 39:
            case 42:
                drawMap(graphics);
                drawScrollTextBox(graphics, 65, 65);
                graphics.setClip(0, 0, 130, 130);
                drawRightSoftkey(graphics, rightSoftkey);
                drawLeftSoftkey(graphics, leftSoftkey);
                break;
            case 40:
            case 41:
                drawMap(graphics);
                drawTutorialPanel(graphics);
                drawRightSoftkey(graphics, rightSoftkey);
                break;
            case 43:
                drawMap(graphics);
                drawScrollTextBox(graphics, 65, 65);
                drawRightSoftkey(graphics, rightSoftkey);
                break;
            case 44:
                graphics.setColor(16776960);
                graphics.fillRect(0, 0, 130, 130);
                // End screen after the last level: an image, text 77, and the text for the chosen
                // difficulty.
                graphics.drawImage(images[171], 1, 0, 0);
                textRenderer.drawText(graphics, 77, 65, 111, 1);
                textRenderer.drawText(graphics, 78 + difficulty, 65, 120, 1);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Timed per-state work, run once per tick before input. Most cases are state changes that must
     * wait one painted frame, plus the two loaders.
     */
    public final void update() {
        switch (state) {
            case 2:
                // runLoadStep returns the next phase, so loading advances by phases across ticks.
                loadStep = runLoadStep(loadStep);
                return;
            case 3:
                if (splashEndTime < now) {
                    setState(1);
                    return;
                }
                break;
            // State 4 lasts one tick so its text box gets painted, and leaving it through setState
            // builds the level. Two-player games go to the turn hand-over (35), a resumed game
            // goes straight to play, and a new game goes to the tutorial panel.
            case 4:
                if (multiplayer) {
                    setState(35);
                } else if (continueSaved) {
                    setState(5);
                } else {
                    setState(29);
                }
                continueSaved = false;
                return;
            case 5:
                // The cursor glides at up to 12 px per frame while the side's action is running,
                // otherwise at up to 6.
                if (players[currentPlayer].actionRunning) {
                    moveCursor(12);
                } else {
                    moveCursor(6);
                }
                players[currentPlayer].update();
                // A second side update runs in the same tick unless the first one changed the
                // state.
                if (state == 5) {
                    players[currentPlayer].update();
                    return;
                }
                break;
            case 11:
                // Decodes one tile image at a time until this tick's 62 ms budget is used,
                // counting each entry's bytes before loading it. When the pack is exhausted, the
                // briefing (33) is entered again, this time with the tiles present.
                while (now < nextFrameTime) {
                    if (nextResource >= resourceCount) {
                        setState(33);
                        return;
                    }
                    loadProgress = (int) (loadProgress + resourceIndex[nextResource][1]);
                    try {
                        loadImages(nextResource, 1);
                    } catch (Exception ex) {
                    }
                    now = System.currentTimeMillis();
                }
                break;
            // State 19 only has to open the pack, so the first tick moves on to the loader in
            // state 2.
            case 19:
                setState(2);
                return;
            // State 26 shows its box for one frame; leaving it through setState saves the game.
            case 26:
                setState(5);
                return;
            case 28:
            case 32:
                if (players[currentPlayer].actionRunning) {
                    moveCursor(12);
                    return;
                }
                moveCursor(6);
                break;
            default:
                break;
        }
    }

    /**
     * When keysDown changed since the last pass, newly pressed bits are handled per state, then
     * newly released bits, and keysPrevious is updated. Otherwise held keys repeat scrolling or
     * pan the minimap. Menu states pass pressed bits to handleMenuKey, and states that leave the
     * switch with a plain break scroll text by two lines.
     */
    public final void handleInput() {
        if (keysPrevious != keysDown) {
            handled: {
                short pressed;
                // Bits that are down now but were not before: previous 0x01 and now 0x09 give
                // 0x08, a fresh down press.
                if ((pressed = (short) ((keysPrevious ^ keysDown) & keysDown)) != 0) {
                    menuInput: {
                        switch (state) {
                            case 1:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 36:
                                // These menu states leave through menuInput to handleMenuKey.
                                break menuInput;
                            case 3:
                                setState(1);
                                break handled;
                            case 5:
                                // The side receives the full held mask, not just the new bits.
                                players[currentPlayer].onKeyPressed(keysDown);
                                // The left special key opens the unit menu only on the viewing
                                // side's own turn and only in phase 10.
                                if ((pressed & 0x20) != 0 && currentPlayer == viewingPlayer
                                        && players[currentPlayer].phase == 10) {
                                    setState(22);
                                    break handled;
                                }
                                if ((pressed & 0x40) != 0 && currentPlayer == viewingPlayer
                                        && players[currentPlayer].phase == 10) {
                                    switch (rightSoftkey) {
                                        case 2:
                                            players[currentPlayer].confirmAction();
                                            break;
                                        case 3:
                                            // Target action: finds the next enemy below the
                                            // current target index, shows the crosshair, and puts
                                            // the side into phase 25.
                                            targetIndex = findTarget(targetIndex - 1);
                                            cursorStyle = 2;
                                            players[currentPlayer].actionRunning = true;
                                            players[currentPlayer].phase = 25;
                                            break;
                                        case 4:
                                            endTurn();
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                }
                                // '*' opens the minimap; '0' opens the stats of the soldier under
                                // the cursor.
                                if ((pressed & 0x100) != 0 && viewingPlayer == currentPlayer) {
                                    setState(28);
                                    break handled;
                                }
                                if ((pressed & 0x200) != 0 && viewingPlayer == currentPlayer && focusedSoldier >= 0) {
                                    setState(34);
                                }
                                break handled;
                            case 6:
                            case 7:
                                {
                                    // Up and down scroll one line. Fire or the right special key
                                    // unloads the text and returns to the main menu.
                                    if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                        if ((pressed & 8) != 0) {
                                            textRenderer.scrollDown(1);
                                        } else if ((pressed & 4) != 0) {
                                            textRenderer.scrollUp(1);
                                        }
                                        nextRepeatTime = 0L;
                                        break handled;
                                    }
                                    try {
                                        if (state == 6) {
                                            textRenderer.unloadTexts(82, 1);
                                        } else {
                                            textRenderer.unloadTexts(83, 1);
                                        }
                                    } catch (Exception ex) {
                                    }
                                    setState(1);
                                    break handled;
                                }
                            case 11:
                                break;
                            case 20:
                                if ((pressed & 0x40) != 0) {
                                    setState(5);
                                    players[currentPlayer].confirmAction();
                                    break handled;
                                }
                                break menuInput;
                            case 25:
                                if ((pressed & 0x40) != 0) {
                                    setState(1);
                                    break handled;
                                }
                                if ((pressed & 0x20) != 0) {
                                    level = 1;
                                    setState(36);
                                }
                                break handled;
                            case 28:
                            case 37:
                                {
                                    // Fire, '*' or the left special key close the minimap or the
                                    // skill screen.
                                    if ((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x20) == 0) {
                                        break handled;
                                    }
                                    setState(5);
                                    break handled;
                                }
                            // In the panel endTurn opens on a loss, the right special key marks no
                            // game in progress and moves to state 39. Only up and down fall
                            // through to the tutorial-panel scrolling below.
                            case 41:
                                if ((pressed & 0x40) != 0) {
                                    noGameInProgress = true;
                                    freshStart = true;
                                    setState(39);
                                    break handled;
                                }
                                if ((pressed & 8) == 0 && (pressed & 4) == 0) {
                                    break handled;
                                }
                                // fall through
                            case 29:
                                // Tutorial panel: up and down scroll, fire or the right special
                                // key advance, and the left special key returns to play.
                                if ((pressed & 8) != 0) {
                                    textRenderer.scrollDown(1);
                                } else if ((pressed & 4) != 0) {
                                    textRenderer.scrollUp(1);
                                }
                                nextRepeatTime = 0L;
                                if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        // With no saved step, returning to play skips steps whose
                                        // trigger is 0 or the current round, so those panels are
                                        // not shown again this round. After a help visit, the
                                        // saved step is restored instead.
                                        if (savedTutorialStep < 0) {
                                            while (tutorialSteps[tutorialStep][0] == 0
                                                    || turnCount >> 1 == tutorialSteps[tutorialStep][0]) {
                                                tutorialStep++;
                                            }
                                        } else {
                                            tutorialStep = savedTutorialStep;
                                            savedTutorialStep = -1;
                                        }
                                        setState(5);
                                    }
                                    break handled;
                                }
                                // Advancing stays in the panel only when the next step continues
                                // (trigger 0), or when no help return is pending and the step
                                // triggers on this round. Otherwise play resumes, restoring a
                                // saved step if there is one.
                                tutorialStep++;
                                if (tutorialSteps[tutorialStep][0] != 0
                                        && (savedTutorialStep >= 0 || turnCount >> 1 != tutorialSteps[tutorialStep][0])) {
                                    if (savedTutorialStep >= 0) {
                                        tutorialStep = savedTutorialStep;
                                        savedTutorialStep = -1;
                                    }
                                    setState(5);
                                    break handled;
                                }
                                // Tutorial texts sit at id 111 plus the step's text offset.
                                textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                                textRenderer.scrollTo(0);
                                break handled;
                            case 31:
                                if ((pressed & 0x40) != 0) {
                                    setState(5);
                                    break handled;
                                }
                                if ((pressed & 0x20) != 0) {
                                    setState(38);
                                }
                                break handled;
                            case 32:
                                // In special targeting the keys steer the gliding cursor directly.
                                setCursorKeys(keysDown);
                                if ((pressed & 0x40) != 0) {
                                    setState(22);
                                    break handled;
                                }
                                if ((pressed & 0x20) != 0) {
                                    // A special is started at the cursor only if none is active;
                                    // the state returns to play either way.
                                    if (players[currentPlayer].activeSpecial < 0) {
                                        players[currentPlayer].startSpecial(cursorX, cursorY, specialChoice);
                                    }
                                    setState(5);
                                }
                                break handled;
                            case 33:
                                {
                                    // Fire or either special key leaves the briefing to build the
                                    // level (state 4). Other keys break out to the two-line
                                    // scrolling below.
                                    if ((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                                        break;
                                    }
                                    setState(4);
                                    break handled;
                                }
                            case 34:
                                if ((pressed & 0x200) != 0 && viewingPlayer == currentPlayer) {
                                    setState(5);
                                    break handled;
                                }
                                if ((pressed & 0x20) != 0) {
                                    cheatProgress = 0;
                                    setState(5);
                                    break handled;
                                }
                                // Stats rows scroll between 0 and 5.
                                if ((pressed & 8) != 0) {
                                    if (++statsScroll > 5) {
                                        statsScroll = 5;
                                    }
                                } else if ((pressed & 4) != 0 && --statsScroll < 0) {
                                    statsScroll = 0;
                                }
                                // Secret key sequences: one wins the level, the other reveals the map.
                                if (!multiplayer && cheatProgress < cheatWinKeys.length
                                        && pressed == cheatWinKeys[cheatProgress]) {
                                    // A key that continues either sequence advances the shared
                                    // counter, and any other key resets it, so a mix of the two
                                    // sequences can also advance it.
                                    cheatProgress++;
                                    if (cheatProgress == cheatWinKeys.length) {
                                        setState(40);
                                    }
                                    break handled;
                                }
                                if (!multiplayer && cheatProgress < cheatRevealKeys.length
                                        && pressed == cheatRevealKeys[cheatProgress]) {
                                    cheatProgress++;
                                    if (cheatRevealKeys.length == cheatProgress) {
                                        // Reveal: clears the current side's fog over the whole map
                                        // and reveals all 15 opposing markers.
                                        for (int column = 0; column < mapWidth; column++) {
                                            for (int row = 0; row < mapHeight; row++) {
                                                players[currentPlayer].fog[column][row] = false;
                                            }
                                        }
                                        Player2 opponent = players[currentPlayer].getOpponent();
                                        for (int i = 0; i < 15; i++) {
                                            opponent.markerRevealed[i] = true;
                                        }
                                        setState(5);
                                    }
                                    break handled;
                                }
                                cheatProgress = 0;
                                break handled;
                            case 35:
                                if ((pressed & 0x10) != 0) {
                                    setState(5);
                                }
                                break handled;
                            case 39:
                                // In state 39, the left special key returns to the briefing for
                                // the same level, and the right one goes to the main menu.
                                if ((pressed & 0x20) != 0) {
                                    setState(33);
                                    break handled;
                                }
                                if ((pressed & 0x40) != 0) {
                                    noGameInProgress = true;
                                    setState(1);
                                }
                                break handled;
                            case 40:
                                // Win panel: fire or the right special key page through the steps
                                // up to tutorialStepCount and then move on; the left special key
                                // moves on at once.
                                if ((pressed & 8) != 0) {
                                    textRenderer.scrollDown(1);
                                } else if ((pressed & 4) != 0) {
                                    textRenderer.scrollUp(1);
                                }
                                nextRepeatTime = 0L;
                                if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        nextLevel();
                                    }
                                    break handled;
                                }
                                tutorialStep++;
                                if (tutorialStep < tutorialStepCount) {
                                    textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                                    textRenderer.scrollTo(0);
                                    break handled;
                                }
                                nextLevel();
                                break handled;
                            case 42:
                                // The left special key saves and ends the game, showing the
                                // two-player result (43) or the loss panel (41); the right special
                                // key returns to play.
                                if ((pressed & 0x20) != 0) {
                                    saveAll();
                                    if (multiplayer) {
                                        setState(43);
                                        break handled;
                                    }
                                    setState(41);
                                    break handled;
                                }
                                if ((pressed & 0x40) != 0) {
                                    setState(5);
                                }
                                break handled;
                            case 43:
                                if ((pressed & 0x40) != 0) {
                                    setState(1);
                                }
                                break handled;
                            case 44:
                                if ((pressed & 0x10) != 0) {
                                    setState(1);
                                }
                                break handled;
                            default:
                                break handled;
                        }
                        // Text scrolling for the loading and briefing screens.
                        if ((pressed & 8) != 0) {
                            textRenderer.scrollDown(2);
                        } else if ((pressed & 4) != 0) {
                            textRenderer.scrollUp(2);
                        }
                        // Zeroing nextRepeatTime lets the held-key repeat fire on the next
                        // unchanged tick.
                        nextRepeatTime = 0L;
                        break handled;
                    }
                    // Reached only through break menuInput, with the whole pressed mask.
                    handleMenuKey(pressed);
                }
            }
            short released;
            // Released bits, cast through byte so only the low eight bits count; releasing '*' or
            // '0' alone therefore yields 0 here.
            if ((released = (short) (byte) ((keysPrevious ^ keysDown) & keysPrevious)) != 0) {
                switch (state) {
                    case 5:
                        players[currentPlayer].onKeyReleased(keysDown);
                        break;
                    case 32:
                        // Releasing a direction in special targeting updates the held mask, so
                        // moveCursor brakes onto a tile.
                        cursorHeld = keysDown;
                        break;
                    default:
                        break;
                }
            }
            keysPrevious = keysDown;
            return;
        }
        // Keys held down repeat.
        switch (state) {
            case 6:
            case 7:
            case 29:
            case 40:
            case 41:
                // Held scroll keys repeat every 150 ms. After a fresh press, the first repeat
                // comes on the next unchanged tick, because the press zeroed nextRepeatTime.
                if (now >= nextRepeatTime) {
                    nextRepeatTime = now + 150L;
                    if ((keysDown & 8) != 0) {
                        textRenderer.scrollDown(1);
                        return;
                    }
                    if ((keysDown & 4) != 0) {
                        textRenderer.scrollUp(1);
                    }
                }
                break;
            case 11:
            case 33:
                if (now >= nextRepeatTime) {
                    nextRepeatTime = now + 150L;
                    if ((keysDown & 8) != 0) {
                        textRenderer.scrollDown(2);
                        return;
                    }
                    if ((keysDown & 4) != 0) {
                        textRenderer.scrollUp(2);
                        return;
                    }
                }
                break;
            case 28:
                // The minimap pans the map view 10 px per tick and drags the cursor along.
                if ((keysDown & 1) != 0) {
                    scrollX -= 10;
                } else if ((keysDown & 2) != 0) {
                    scrollX += 10;
                }
                if ((keysDown & 4) != 0) {
                    scrollY -= 10;
                } else if ((keysDown & 8) != 0) {
                    scrollY += 10;
                }
                scrollX = clampScrollX(scrollX);
                scrollY = clampScrollY(scrollY);
                // The cursor snaps to the tile under the middle of the margin band. With 16 px
                // tiles that is (32 + 80) >> 1 = 56 px, so scrollX 40 puts it at 96 / 16 = column
                // 6, x 96.
                cursorX = columnToX(xToColumn(scrollX + (scrollMarginLeft + scrollMarginRight >> 1)));
                cursorY = rowToY(yToRow(scrollY + (scrollMarginTop + scrollMarginBottom >> 1)));
                // fall through
            case 32:
                // Both minimap states keep the minimap position in line with the scroll offsets.
                updateMinimapPosition();
                return;
            default:
                break;
        }
    }

    /**
     * Runs the exit step for the current state, then the entry step for newState, then records the
     * old state in previousState. Entry may replace newState (27 becomes 24, 33 can become 11, and
     * leaving 4 in a two-player game forces 35), and the value returned is the state actually set.
     */
    public final int setState(int newState) {
        switch (state) {
            case 3:
                // Leaving the splash frees images 0 and 1.
                images[0] = null;
                images[1] = null;
                break;
            case 4:
                // Leaving state 4 builds the level: path buffers, map and units, then either the
                // saved turn or a fresh turn that is saved at once.
                noGameInProgress = false;
                // Seven int[3] entries for findPath.
                for (int i = 0; i < pathSteps.length; i++) {
                    pathSteps[i] = new int[3];
                }
                if (multiplayer) {
                    loadLevel("/levelm", (byte) 16, (byte) 16);
                } else {
                    loadLevel(new StringBuffer().append("/level").append(level).toString(), (byte) 16, (byte) 16);
                }
                freshStart = false;
                // Uses the tile size that loadLevel has just set.
                visibleColumns = 130 / tileWidth + 1;
                visibleRows = 130 / tileHeight + 1;
                currentPlayer = 0;
                viewingPlayer = 0;
                turnCount = 0;
                // A continued game loads the record for its mode over the freshly built level, and
                // relies on that level's soldier ids and counts.
                if (continueSaved) {
                    if (!noGameInProgress) {
                        if (multiplayer) {
                            loadGame("MultiPlLevel");
                        } else {
                            loadGame("CompanyLevel");
                        }
                    }
                    // A resumed single-player game with no turns played moves tutorialStep past
                    // steps whose trigger is 0.
                    if (!multiplayer && turnCount == 0) {
                        while (tutorialSteps[tutorialStep][0] == 0 || tutorialSteps[tutorialStep][0] == 0) {
                            tutorialStep++;
                        }
                    }
                    // resumeTurn receives the first unit index of the current side.
                    players[currentPlayer].resumeTurn(players[currentPlayer].firstUnit);
                } else {
                    players[currentPlayer].startTurn();
                    saveAll();
                }
                // Single player starts with the current step's tutorial text laid out; two-player
                // games are redirected to the turn hand-over state 35.
                if (!multiplayer) {
                    textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                    textRenderer.scrollTo(0);
                    break;
                }
                newState = 35;
                break;
            case 6:
                try {
                    textRenderer.unloadTexts(82, 1);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 7:
                try {
                    textRenderer.unloadTexts(82, 1);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 26:
                // Leaving state 26 saves the game and the options.
                saveAll();
                break;
            case 29:
                // Leaving the tutorial panel restores the left icon and re-evaluates the cursor
                // tile.
                leftSoftkey = 5;
                updateCursorTarget();
                break;
            case 33:
                try {
                    // The briefing text is unloaded when the briefing ends.
                    textRenderer.unloadTexts(briefingTextId, 1);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 39:
            case 40:
                // Music started for the result panels stops when they close.
                stopTrack(currentTrack);
                break;
            default:
                break;
        }
        switch (newState) {
            case 1:
                // Main menu: item 26 shows only while a game is in progress, and item 28 only when
                // none is and a level is saved.
                if (!noGameInProgress) {
                    menuMain.setHidden(26, false);
                } else {
                    menuMain.setHidden(26, true);
                }
                if (noGameInProgress && savedLevel >= 0) {
                    menuMain.setHidden(28, false);
                } else {
                    menuMain.setHidden(28, true);
                }
                layoutMenu(menuMain);
                menuMain.reset();
                break;
            case 2:
                loadStep = 0;
                // Fixed capacities: a 20 x 22 tile map and 20 soldiers; the minimap image is 20 x
                // 22 tiles at 10 px.
                minimapImage = Image.createImage(200, 220);
                tiles = new byte[20][22];
                moveRange = new byte[20][22];
                soldiers = new Soldier[20];
                for (int i = 0; i < 20; i++) {
                    soldiers[i] = new Soldier();
                }
                // Builds players[0], the two-player opponent and the AI controller; loadLevelData
                // places one of the latter two in players[1].
                players = new Player2[2];
                for (int i = 0; i < 2; i++) {
                    players[0] = new Player2();
                }
                humanOpponent = new Player2();
                aiController = new AiController();
                break;
            case 3:
                // The splash lasts 10 s unless a key is pressed.
                splashEndTime = System.currentTimeMillis() + 10000L;
                break;
            case 5:
                // Entering play recomputes the visible tile counts and the cursor target. The left
                // icon shows only on the viewing side's turn.
                visibleColumns = 130 / tileWidth + 1;
                visibleRows = 130 / tileHeight + 1;
                if (currentPlayer == viewingPlayer) {
                    leftSoftkey = 5;
                } else {
                    leftSoftkey = 0;
                }
                updateCursorTarget();
                break;
            case 6:
                try {
                    textRenderer.loadTexts(82, 1);
                } catch (Exception ex) {
                }
                textRenderer.layoutText(82, 130, 98);
                textRenderer.scrollTo(0);
                rightSoftkey = 6;
                break;
            case 7:
                try {
                    textRenderer.loadTexts(83, 1);
                } catch (Exception ex) {
                }
                textRenderer.layoutText(83, 150, 98);
                textRenderer.scrollTo(0);
                rightSoftkey = 6;
                break;
            case 19:
                try {
                    // Opens the pack and decodes image 0 for the splash. The lengths of images 1
                    // to firstTileImage - 1, plus 3600, make up loadTotal for the first bar.
                    openResourceFile("/resources.pak");
                    images = new Image[resourceCount];
                    loadImages(0, 1);
                } catch (Exception ex) {
                }
                baseResourceSize = 0;
                for (int i = 1; i < firstTileImage; i++) {
                    baseResourceSize = (int) (baseResourceSize + resourceIndex[i][1]);
                }
                loadTotal = baseResourceSize + 3600;
                break;
            case 22:
                // Unit menu: every item is hidden first, so on the other side's turn the menu
                // stays empty. Items are then shown one by one according to their rules.
                for (int i = 0; i < menuUnit.itemCount; i++) {
                    menuUnit.hidden[i] = true;
                }
                if (viewingPlayer != currentPlayer) {
                    break;
                }
                // With nothing under the cursor, the selected soldier becomes the subject of the
                // stats item.
                if (focusedSoldier < 0 && players[viewingPlayer].selectedSoldier >= 0) {
                    focusedSoldier = players[viewingPlayer].selectedSoldier;
                }
                menuUnit.setHidden(16, false);
                menuUnit.setHidden(17, false);
                if (!multiplayer) {
                    menuUnit.setHidden(19, false);
                }
                menuUnit.setHidden(23, false);
                menuUnit.setHidden(15, false);
                if (!multiplayer) {
                    menuUnit.setHidden(21, false);
                }
                menuUnit.setHidden(24, false);
                if (focusedSoldier >= 0) {
                    menuUnit.setHidden(20, false);
                }
                menuUnit.setHidden(25, false);
                // The specials item appears only when no special is active, the cooldown has run
                // out, and at least one of the three specials is available; only the available
                // ones are listed.
                if (players[currentPlayer].activeSpecial < 0 && players[currentPlayer].specialCooldown <= 0
                        && (players[currentPlayer].specialsAvailable[0] || players[currentPlayer].specialsAvailable[1]
                                || players[currentPlayer].specialsAvailable[2])) {
                    menuUnit.setHidden(18, false);
                    menuSpecial.setHidden(38, !players[currentPlayer].specialsAvailable[0]);
                    menuSpecial.setHidden(39, !players[currentPlayer].specialsAvailable[1]);
                    menuSpecial.setHidden(40, !players[currentPlayer].specialsAvailable[2]);
                    layoutMenu(menuSpecial);
                    menuSpecial.reset();
                }
                menuUnit.reset();
                layoutMenu(menuUnit);
                leftSoftkey = 6;
                break;
            case 25:
                leftSoftkey = 7;
                rightSoftkey = 8;
                textRenderer.layoutText(85, 86, 0);
                break;
            case 27:
                // Continue marks the next level build to load the saved game, then shows the
                // game-mode menu.
                continueSaved = true;
                newState = 24;
                break;
            case 28:
                // For example, a 10-column map leaves 30 px, so the minimap is centred 15 px in.
                minimapSpaceX = 130 - 10 * mapWidth;
                minimapSpaceY = 130 - 10 * mapHeight;
                updateMinimapPosition();
                leftSoftkey = 6;
                break;
            case 29:
                leftSoftkey = 1;
                rightSoftkey = 9;
                break;
            case 42:
                textRenderer.layoutText(63, 108, 0);
                // fall through
            case 31:
                leftSoftkey = 7;
                rightSoftkey = 8;
                break;
            case 32:
                minimapSpaceX = 130 - 10 * mapWidth;
                minimapSpaceY = 130 - 10 * mapHeight;
                updateMinimapPosition();
                leftSoftkey = 10;
                rightSoftkey = 11;
                targetSoftkey = 11;
                break;
            case 33:
                // When coming back from the tile loader (11), the text is already loaded.
                if (state != 11) {
                    try {
                        textRenderer.loadTexts(briefingTextId, 1);
                    } catch (Exception ex) {
                    }
                }
                // While tile images are missing, the briefing is shown in state 11 with a bar over
                // the rest of the pack. update calls back here once every entry is decoded.
                if (images[firstTileImage] == null) {
                    textRenderer.layoutText(briefingTextId, 130, 90);
                    textRenderer.scrollTo(0);
                    newState = 11;
                    loadTotal = resourceTotalSize - baseResourceSize;
                    loadProgress = 1;
                    break;
                }
                textRenderer.layoutText(briefingTextId, 130, 94);
                textRenderer.scrollTo(0);
                break;
            case 34:
                {
                    // Copies the focused soldier's eight stats for the stats screen. It needs
                    // focusedSoldier >= 0, which both callers check.
                    Soldier soldier = soldiers[focusedSoldier];
                    statsScroll = 0;
                    statsValues[0] = soldier.movePoints;
                    statsValues[1] = soldier.sightRange;
                    statsValues[2] = soldier.attack;
                    statsValues[3] = soldier.attackRange;
                    statsValues[4] = soldier.bonuses[0];
                    statsValues[5] = soldier.bonuses[1];
                    statsValues[6] = soldier.bonuses[2];
                    statsValues[7] = soldier.terrainSkill;
                    textRenderer.layoutText(86 + soldier.unitType, 110, 40);
                    textRenderer.scrollTo(0);
                    leftSoftkey = 6;
                    break;
                }
            case 35:
                // The hand-over text depends on which side is about to move: 65 for side 0, 66
                // otherwise.
                if (players[currentPlayer].side == 0) {
                    textRenderer.layoutText(65, 108, 1);
                    break;
                }
                textRenderer.layoutText(66, 108, 1);
                break;
            case 37:
                for (int i = 0; i < 4; i++) {
                    // Writes each skill level as a digit into the second-to-last character of
                    // texts 10 to 13; for example, level 3 becomes '3'.
                    textRenderer.texts[10 + i][textRenderer.texts[10 + i].length - 2] =
                            (char) (48 + players[currentPlayer].levels[i]);
                }
                leftSoftkey = 6;
                break;
            case 38:
                // Quitting saves the whole game if one is in progress, otherwise only the options,
                // then stops the loop and ends the MIDlet.
                if (!noGameInProgress) {
                    saveAll();
                } else {
                    saveOptions();
                }
                stopped = true;
                GameMIDlet.getInstance().destroyApp(true);
                GameMIDlet.getInstance().notifyDestroyed();
                thread = null;
                break;
            case 39:
                try {
                    textRenderer.loadTexts(64, 1);
                } catch (Exception ex) {
                }
                textRenderer.layoutText(64, 108, 0);
                leftSoftkey = 7;
                rightSoftkey = 8;
                break;
            case 40:
                playTrack(1);
                // Moves to the step marked -2, the text shown after a win; the level data must
                // contain such a step.
                while (tutorialSteps[tutorialStep][0] != -2) {
                    tutorialStep++;
                }
                textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                textRenderer.scrollTo(0);
                leftSoftkey = 1;
                rightSoftkey = 9;
                break;
            case 41:
                playTrack(2);
                // A loss shows text 110, the same text step 0 holds.
                tutorialStep = 0;
                textRenderer.layoutText(110, 120, 30);
                textRenderer.scrollTo(0);
                leftSoftkey = 1;
                rightSoftkey = 9;
                break;
            case 43:
                // The result text depends on currentPlayer: 68 for side 0, 67 otherwise.
                if (currentPlayer == 0) {
                    resultTextId = 68;
                } else {
                    resultTextId = 67;
                }
                try {
                    textRenderer.loadTexts(resultTextId, 1);
                    textRenderer.layoutText(resultTextId, 86, 0);
                    textRenderer.scrollTo(0);
                } catch (Exception ex) {
                }
                noGameInProgress = true;
                rightSoftkey = 9;
                break;
            case 44:
                try {
                    textRenderer.loadTexts(77, 1);
                    textRenderer.loadTexts(78 + difficulty, 1);
                    break;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
        // previousState is written last, after entry code that still tests the old state, such as
        // the entry to 33.
        previousState = state;
        state = newState;
        return newState;
    }

    public final void drawMenu(Graphics graphics, Menu menu, int x, int y) {
        // Draws the menu at its laid-out size with a 10 px frame on every side, so the content
        // width and height each grow by 20.
        drawMenu(graphics, menu, x + 10, y + 10, menu.width + 20, menu.height + 20);
    }

    /**
     * Width is the widest visible item text plus 10. Height is 15 px per row plus 5, with rows
     * capped at maxVisible, so 4 rows give 65 px.
     */
    public final void layoutMenu(Menu menu) {
        int rows;
        if ((rows = menu.countVisible(0, menu.itemCount - 1)) > menu.maxVisible) {
            rows = menu.maxVisible;
        }
        int widest = 0;
        for (int i = 0; i < menu.itemCount; i++) {
            int width;
            if (!menu.hidden[i] && (width = textRenderer.getTextWidth(menu.firstTextId + i)) > widest) {
                widest = width;
            }
        }
        menu.width = widest + 10;
        menu.height = rows * 15 + 5;
    }

    /**
     * Draws the panel, then walks the items from scrollOffset, highlighting the selected one and
     * writing at most maxVisible visible items 15 px apart. Arrows appear when more items exist
     * than fit.
     */
    public final void drawMenu(Graphics graphics, Menu menu, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 130, 130);
        drawPanel(graphics, x, y, width, height);
        x += 10;
        y += 10;
        width -= 20;
        height -= 20;
        int lineY = y + 5;
        int item = menu.scrollOffset;
        int shown = 0;
        do {
            if (!menu.hidden[item]) {
                if (item == menu.selectedIndex) {
                    graphics.setColor(16776960);
                    graphics.setClip(0, 0, 130, 130);
                    graphics.fillRect(x + 5, lineY - 2, width - 10, 15);
                }
                if (shown < menu.maxVisible) {
                    textRenderer.drawText(graphics, menu.firstTextId + item, x + 5, lineY, 4);
                    lineY += 15;
                }
                shown++;
            }
            item++;
        } while (item < menu.itemCount);
        if (shown + menu.scrollOffset > menu.maxVisible) {
            graphics.setClip(0, 0, 130, 130);
            graphics.drawImage(images[7], x + width, y, 24);
            graphics.drawImage(images[4], x + width, y + height, 40);
        }
    }

    /**
     * Tests the level file's winCondition for the viewing side, against that side's opponent.
     */
    public final boolean isLevelWon() {
        Player2 opponent = players[viewingPlayer].getOpponent();
        int count = 0;
        switch (winCondition) {
            case 0:
                // Condition 0: the win waits until every opposing unit is dead.
                for (int n = opponent.firstUnit; n < opponent.firstUnit + opponent.unitCount; n++) {
                    if (!soldiers[n].dead) {
                        return false;
                    }
                }
                return true;
            case 1:
                // Condition 1: at least winRequired of the listed units are dead, for example 2 of
                // 3.
                for (int n = 0; n < winUnitCount; n++) {
                    if (winUnits[n].dead) {
                        count++;
                    }
                }
                if (count >= winRequired) {
                    return true;
                }
                break;
            case 2:
                for (int n = 0; n < winUnitCount; n++) {
                    // Condition 2: the area bounds are inclusive on all four sides.
                    if (winUnits[n].column >= winAreaLeft && winUnits[n].column <= winAreaRight
                            && winUnits[n].row >= winAreaTop && winUnits[n].row <= winAreaBottom) {
                        count++;
                    }
                }
                if (count >= winRequired) {
                    return true;
                }
                break;
            case 3:
                // Condition 3: any of the viewing side's 15 marker positions lies inside the area
                // while the opponent's entry for that index is not taken.
                for (int n = 0; n < 15; n++) {
                    if (!opponent.markerTaken[n] && players[viewingPlayer].markerPositions[n][0] >= winAreaLeft
                            && players[viewingPlayer].markerPositions[n][0] <= winAreaRight
                            && players[viewingPlayer].markerPositions[n][1] >= winAreaTop
                            && players[viewingPlayer].markerPositions[n][1] <= winAreaBottom) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * In single player the lose condition is tested first. In every mode, a side has lost once all
     * of its units are dead, and a side with no units counts as lost.
     */
    public final boolean isLevelLost() {
        int count = 0;
        if (!multiplayer) {
            switch (loseCondition) {
                case 1:
                    for (int n = 0; n < loseUnitCount; n++) {
                        if (loseUnits[n].dead) {
                            count++;
                        }
                    }
                    if (count >= loseRequired) {
                        return true;
                    }
                    break;
                case 2:
                    for (int n = 0; n < loseUnitCount; n++) {
                        if (loseUnits[n].column >= loseAreaLeft && loseUnits[n].column <= loseAreaRight
                                && loseUnits[n].row >= loseAreaTop && loseUnits[n].row <= loseAreaBottom) {
                            count++;
                        }
                    }
                    if (count >= loseRequired) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        for (int n = players[viewingPlayer].firstUnit; n < players[viewingPlayer].firstUnit
                + players[viewingPlayer].unitCount; n++) {
            if (!soldiers[n].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * A win is tested before a loss, so a turn that meets both counts as a win. Otherwise the turn
     * passes: the range is cleared, the viewer chosen and turnCount raised, and the new side's
     * startTurn may return a soldier to select.
     */
    public final void endTurn() {
        if (isLevelWon()) {
            if (multiplayer) {
                setState(43);
                return;
            }
            setState(40);
            return;
        }
        if (isLevelLost()) {
            if (multiplayer) {
                setState(43);
                return;
            }
            setState(41);
            return;
        }
        // Sides alternate 0, 1, 0, and so on.
        currentPlayer = (currentPlayer + 1) % 2;
        clearMoveRange();
        if (multiplayer) {
            viewingPlayer = players[currentPlayer].side;
        } else {
            viewingPlayer = 0;
        }
        turnCount++;
        int selected;
        if ((selected = players[currentPlayer].startTurn()) >= 0) {
            selectSoldier(selected, true);
        }
        if (!multiplayer) {
            // A tutorial step whose trigger equals the new round interrupts play. For example,
            // turnCount going from 3 to 4 gives round 2, so a step with trigger 2 opens the panel.
            if (turnCount >> 1 == tutorialSteps[tutorialStep][0] && tutorialSteps[tutorialStep][0] >= 0) {
                textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                textRenderer.scrollTo(0);
                setState(29);
                return;
            }
            setState(5);
            return;
        }
        setState(35);
    }

    /**
     * Whole pressed masks are compared, so a press combined with another key in the same tick
     * matches nothing. Up and down move the selection, fire activates the item in the current
     * state's menu, and the 0x20 key backs out of the unit and special menus.
     */
    public final void handleMenuKey(short key) {
        Menu menu = menuMain;
        switch (state) {
            case 1:
                break;
            case 20:
                menu = menuAbility;
                break;
            case 21:
                menu = menuOptions;
                break;
            case 22:
                menu = menuUnit;
                break;
            case 23:
                menu = menuSpecial;
                break;
            case 24:
                menu = menuGameMode;
                break;
            case 36:
                menu = menuDifficulty;
                break;
            default:
                return;
        }
        switch (key) {
            case 4:
                menu.moveSelection(true);
                return;
            case 8:
                menu.moveSelection(false);
                return;
            case 16:
                // Fire plays track 7 unless track 0 is the current one.
                if (currentTrack != 0) {
                    playTrack(7);
                }
                switch (state) {
                    case 1:
                        // Items are identified by text id, firstTextId + selectedIndex, so hiding
                        // other items does not change which id a choice means.
                        switch (menuMain.firstTextId + menuMain.selectedIndex) {
                            case 26:
                                setState(5);
                                break;
                            case 27:
                                setState(24);
                                break;
                            case 28:
                                setState(27);
                                break;
                            case 29:
                                setState(6);
                                break;
                            case 30:
                                setState(21);
                                break;
                            case 31:
                                setState(7);
                                break;
                            case 32:
                                setState(38);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 20:
                        {
                            boolean used = false;
                            int action = 0;
                            // Any choice other than 33 first clears the soldier's move range
                            // around it. The chosen skill then marks each neighbour where it
                            // applies with attackMoveCost and, if any neighbour qualified, hands
                            // the matching action code to the side.
                            if (menuAbility.firstTextId + menuAbility.selectedIndex != 33) {
                                selectSoldier(abilitySoldier, false);
                            }
                            switch (menuAbility.firstTextId + menuAbility.selectedIndex) {
                                case 34:
                                    // Only the even-indexed entries of Soldier.neighborOffsets are
                                    // visited, from the end downward.
                                    for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
                                        int column = abilitySoldier.column + Soldier.neighborOffsets[dir][0];
                                        int row = abilitySoldier.row + Soldier.neighborOffsets[dir][1];
                                        if (abilitySoldier.canUseFirstSkillAt(column, row)) {
                                            used = true;
                                            setRange(column, row, (byte) abilitySoldier.attackMoveCost);
                                        }
                                    }
                                    action = 20;
                                    break;
                                case 35:
                                    for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
                                        int column = abilitySoldier.column + Soldier.neighborOffsets[dir][0];
                                        int row = abilitySoldier.row + Soldier.neighborOffsets[dir][1];
                                        if (abilitySoldier.canUseSecondSkillAt(column, row)) {
                                            used = true;
                                            setRange(column, row, (byte) abilitySoldier.attackMoveCost);
                                        }
                                    }
                                    action = 19;
                                    break;
                                case 36:
                                    for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
                                        int column = abilitySoldier.column + Soldier.neighborOffsets[dir][0];
                                        int row = abilitySoldier.row + Soldier.neighborOffsets[dir][1];
                                        if (abilitySoldier.canUseThirdSkillAt(column, row)) {
                                            used = true;
                                            setRange(column, row, (byte) abilitySoldier.attackMoveCost);
                                        }
                                    }
                                    action = 17;
                                    break;
                                case 37:
                                    for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
                                        int column = abilitySoldier.column + Soldier.neighborOffsets[dir][0];
                                        int row = abilitySoldier.row + Soldier.neighborOffsets[dir][1];
                                        if (abilitySoldier.canUseFourthSkillAt(column, row)) {
                                            used = true;
                                            setRange(column, row, (byte) abilitySoldier.attackMoveCost);
                                        }
                                    }
                                    action = 18;
                                    break;
                                default:
                                    break;
                            }
                            if (used) {
                                players[currentPlayer].useAbility(abilitySoldier, action);
                            }
                            // Assigned directly, so setState's exit and entry steps do not run for
                            // this change.
                            state = 5;
                            return;
                        }
                    case 21:
                        switch (menuOptions.firstTextId + menuOptions.selectedIndex) {
                            // Sound and vibration are each a pair of adjacent items with one of
                            // the two hidden. Toggling swaps which one is shown and moves the
                            // selection onto it; for example, turning sound off selects 49.
                            case 48:
                            case 49:
                                menuOptions.setHidden(48, soundEnabled);
                                soundEnabled = !soundEnabled;
                                stopTrack(currentTrack);
                                menuOptions.setHidden(49, soundEnabled);
                                if (soundEnabled) {
                                    menuOptions.selectedIndex--;
                                } else {
                                    menuOptions.selectedIndex++;
                                }
                                layoutMenu(menuOptions);
                                break;
                            case 50:
                            case 51:
                                menuOptions.setHidden(50, vibrationEnabled);
                                vibrationEnabled = !vibrationEnabled;
                                menuOptions.setHidden(51, vibrationEnabled);
                                if (vibrationEnabled) {
                                    vibrate();
                                    menuOptions.selectedIndex--;
                                } else {
                                    menuOptions.selectedIndex++;
                                }
                                layoutMenu(menuOptions);
                                break;
                            case 52:
                                setState(1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 22:
                        switch (menuUnit.firstTextId + menuUnit.selectedIndex) {
                            case 15:
                                setState(5);
                                break;
                            case 16:
                                endTurn();
                                break;
                            case 17:
                                setState(28);
                                break;
                            case 18:
                                setState(23);
                                break;
                            case 19:
                                // Help jumps to step 1 and remembers the current step, which the
                                // tutorial panel restores.
                                savedTutorialStep = tutorialStep;
                                tutorialStep = 1;
                                textRenderer.layoutText(tutorialSteps[tutorialStep][2] + 111, 120, 30);
                                textRenderer.scrollTo(0);
                                setState(29);
                                break;
                            case 20:
                                setState(34);
                                break;
                            case 21:
                                setState(37);
                                break;
                            case 22:
                                setState(26);
                                break;
                            case 23:
                                setState(1);
                                break;
                            case 24:
                                // Marks no game in progress before showing state 42.
                                noGameInProgress = true;
                                setState(42);
                                break;
                            case 25:
                                setState(31);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 23:
                        switch (menuSpecial.firstTextId + menuSpecial.selectedIndex) {
                            case 38:
                                specialChoice = 0;
                                setState(32);
                                break;
                            case 39:
                                specialChoice = 1;
                                setState(32);
                                break;
                            case 40:
                                specialChoice = 2;
                                setState(32);
                                break;
                            case 41:
                                setState(22);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 24:
                        switch (menuGameMode.firstTextId + menuGameMode.selectedIndex) {
                            case 42:
                                multiplayer = false;
                                // Continue uses savedLevel, treating -1 and 100 as level 1, and
                                // goes to that level's briefing; level 3 gives briefing 102.
                                if (continueSaved) {
                                    if (savedLevel < 0 || savedLevel == 100) {
                                        savedLevel = 1;
                                    }
                                    level = savedLevel;
                                    briefingTextId = 100 + level - 1;
                                    setState(33);
                                    break;
                                }
                                level = 1;
                                freshStart = true;
                                // A new game over an existing save asks first (25); otherwise the
                                // difficulty menu follows.
                                if (savedLevel >= 1) {
                                    setState(25);
                                    break;
                                }
                                setState(36);
                                break;
                            case 43:
                                multiplayer = true;
                                briefingTextId = 99;
                                setState(33);
                                break;
                            case 44:
                                continueSaved = false;
                                setState(1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 36:
                        savedLevel = 1;
                        briefingTextId = 100;
                        setState(33);
                        // Difficulty is the selected index, 0 to 2, of the three items.
                        difficulty = menuDifficulty.selectedIndex;
                        return;
                    default:
                        return;
                }
            // The 0x20 key backs out: from the unit menu to play, and from the special menu to the
            // unit menu.
            case 32:
                if (state == 22) {
                    setState(5);
                    return;
                }
                if (state == 23) {
                    setState(22);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the tile size before loadLevelData, then derives the pixel sizes, scroll limits and
     * margins. A 20 x 22 map of 16 px tiles is 320 x 352 px, with maximum scroll offsets of 190
     * and 222.
     */
    public final void loadLevel(String file, byte width, byte height) {
        tileWidth = width;
        tileHeight = height;
        loadLevelData(file);
        halfTileWidth = width >> 1;
        cornerWidth = width / 4;
        cornerHeight = height / 4;
        mapPixelWidth = mapWidth * width;
        mapPixelHeight = mapHeight * height;
        maxScrollX = mapPixelWidth - 130;
        maxScrollY = mapPixelHeight - 130;
        // Both margins are computed from the tile width (2 and 5 tiles), and the cursor starts on
        // tile (5, 5).
        scrollMarginLeft = scrollMarginTop = 2 * width;
        scrollMarginRight = 5 * width;
        scrollMarginBottom = 5 * width;
        cursorX = 5 * width;
        cursorY = 5 * height;
    }

    /**
     * Draws the visible part of the map in layers: tiles and move-range outlines, fog, dead
     * soldiers, markers, live soldiers with their turn markers, health bars, special effects, the
     * '#' range view, the target counter and the cursor.
     */
    public final void drawMap(Graphics graphics) {
        int firstColumn = scrollX / tileWidth;
        int firstRow = scrollY / tileHeight;
        int columns = visibleColumns;
        int rows = visibleRows;
        // For example, scrollX 40 with 16 px tiles starts at column 2, shifted 8 px left.
        int offsetX = scrollX % tileWidth;
        int offsetY = scrollY % tileHeight;
        // Columns and rows are cut at the map edge.
        if (firstColumn + columns >= mapWidth) {
            columns = mapWidth - firstColumn;
        }
        if (firstRow + rows >= mapHeight) {
            rows = mapHeight - firstRow;
        }
        int drawY = 0;
        Player2 viewer = players[viewingPlayer];
        Player2 active = players[currentPlayer];
        int drawX = 0;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                graphics.drawImage(images[tiles[firstColumn + col][firstRow + row]], drawX - offsetX, drawY - offsetY, 0);
                // Range outlines are drawn only while the current side has a soldier selected and
                // is also the viewing side.
                if (active.selectedSoldier < 0) {
                    drawY += tileHeight;
                } else {
                    if (moveRange[firstColumn + col][firstRow + row] > -1 && currentPlayer == viewingPlayer) {
                        int limit;
                        // Tiles with fewer than attackMoveCost points left use the first colour
                        // and outline edges facing unreachable tiles (-1 < 0). The rest use the
                        // second colour and outline edges facing tiles with fewer than
                        // attackMoveCost points, giving two nested outlines.
                        if (moveRange[firstColumn + col][firstRow + row] < soldiers[players[currentPlayer].selectedSoldier].attackMoveCost) {
                            graphics.setColor(16711680);
                            limit = 0;
                        } else {
                            graphics.setColor(65280);
                            limit = soldiers[players[currentPlayer].selectedSoldier].attackMoveCost;
                        }
                        // Outline the border of the reachable area.
                        if (rangeAt(firstColumn + col - 1, firstRow + row) < limit) {
                            graphics.drawLine(drawX - offsetX, drawY - offsetY, drawX - offsetX, drawY - offsetY + tileHeight - 1);
                        }
                        if (rangeAt(firstColumn + col + 1, firstRow + row) < limit) {
                            graphics.drawLine(drawX + tileWidth - offsetX - 1, drawY - offsetY, drawX + tileWidth - offsetX - 1,
                                    drawY - offsetY + tileHeight - 1);
                        }
                        if (rangeAt(firstColumn + col, firstRow + row - 1) < limit) {
                            graphics.drawLine(drawX - offsetX, drawY - offsetY, drawX + tileWidth - offsetX - 1, drawY - offsetY);
                        }
                        if (rangeAt(firstColumn + col, firstRow + row + 1) < limit) {
                            graphics.drawLine(drawX - offsetX, drawY - offsetY + tileHeight - 1, drawX - offsetX + tileWidth - 1,
                                    drawY - offsetY + tileHeight - 1);
                        }
                    }
                    drawY += tileHeight;
                }
            }
            drawY = 0;
            drawX += tileWidth;
        }
        int fogX = 0;
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                if (viewer.fog[firstColumn + col][firstRow + row]) {
                    // The fog image is drawn 4 px up and left of each fogged tile.
                    graphics.drawImage(images[167], fogX - offsetX - 4, drawY - offsetY - 4, 0);
                }
                drawY += tileHeight;
            }
            drawY = 0;
            fogX += tileWidth;
        }
        // Dead soldiers are drawn first, under markers and living units, unless hidden by fog.
        for (int n = soldierCount - 1; n >= 0; n--) {
            Soldier soldier;
            if (n != active.selectedSoldier && (soldier = soldiers[n]).dead && !viewer.fog[soldier.column][soldier.row]) {
                graphics.drawImage(images[soldier.imageBase + soldier.frame], soldier.x - scrollX, soldier.y - scrollY, 0);
            }
        }
        Player2 opponent = viewer.getOpponent();
        // The viewer's own markers are always drawn; opposing ones only once revealed.
        for (int n = 14; n >= 0; n--) {
            drawMarker(graphics, viewer, n, firstColumn, firstRow, columns, rows);
            if (opponent.markerRevealed[n]) {
                drawMarker(graphics, opponent, n, firstColumn, firstRow, columns, rows);
            }
        }
        for (int n = soldierCount - 1; n >= 0; n--) {
            Soldier soldier = soldiers[n];
            if (!soldiers[n].dead && !viewer.fog[soldier.column][soldier.row]) {
                // flashOffset is shared, so it advances once per flashing soldier drawn. The cycle
                // 9, 10, 9, 0 repeats, with flashPrevious telling whether 10 or 0 follows a 9.
                if (soldier.flashing && soldier.flashDelay == 0) {
                    if (flashOffset != 0 && flashOffset != 10) {
                        if (flashPrevious == 0) {
                            flashOffset = 10;
                        } else {
                            flashOffset = 0;
                        }
                    } else {
                        flashPrevious = flashOffset;
                        flashOffset = 9;
                    }
                    graphics.drawImage(images[soldier.imageBase + soldier.frame + flashOffset], soldier.x - scrollX,
                            soldier.y - scrollY, 0);
                } else {
                    graphics.drawImage(images[soldier.imageBase + soldier.frame], soldier.x - scrollX, soldier.y - scrollY, 0);
                }
                // On the viewing side's own turn, unselected soldiers that have not acted get
                // images[82], and the selected soldier gets a marker that blinks with blinkPhase.
                if (currentPlayer == viewingPlayer && soldier.owner == viewingPlayer && !soldier.flashing) {
                    if (!soldier.acted && n != viewer.selectedSoldier) {
                        graphics.drawImage(images[82], soldier.x - scrollX + tileWidth, soldier.y - scrollY, 24);
                    }
                    if (n == viewer.selectedSoldier && blinkPhase % 2 == 0) {
                        graphics.drawImage(images[81], soldier.x - scrollX + tileWidth, soldier.y - scrollY, 24);
                    }
                }
            }
        }
        graphics.setColor(0);
        // Health bars: first a full-width backing for every unit, then a bar scaled to health,
        // coloured per side and for the units past armySoldierCount.
        for (int n = soldierCount - 1; n >= 0; n--) {
            drawHealthBar(graphics, viewer, n, tileWidth - 1);
        }
        graphics.setColor(172);
        // Side 0's units occupy indices 0 to unitCount - 1, as loadLevelData places them.
        for (int n = players[0].unitCount - 1; n >= 0; n--) {
            drawHealthBar(graphics, viewer, n, -1);
        }
        graphics.setColor(11272192);
        for (int n = players[1].firstUnit; n < players[1].firstUnit + players[1].unitCount; n++) {
            drawHealthBar(graphics, viewer, n, -1);
        }
        graphics.setColor(11184810);
        for (int n = armySoldierCount; n < soldierCount; n++) {
            drawHealthBar(graphics, viewer, n, -1);
        }
        for (int side = 0; side <= 1; side++) {
            Player2 owner;
            // A side's active special is shown to its own side, and to the other side only when
            // its tile is not fogged. The image depends on whether activeSpecial is 1 and whether
            // charge remains.
            if ((owner = players[side]).activeSpecial >= 0
                    && (viewingPlayer == side || !viewer.fog[owner.specialColumn][owner.specialRow])) {
                if (owner.specialCharge > 0) {
                    if (owner.activeSpecial == 1) {
                        graphics.drawImage(images[110], owner.specialX + halfTileWidth + 1 - scrollX,
                                owner.specialY + tileHeight / 2 - scrollY, 3);
                    } else {
                        graphics.drawImage(images[109], owner.specialX + halfTileWidth - scrollX,
                                owner.specialY + tileHeight / 2 - scrollY, 3);
                    }
                } else if (owner.activeSpecial == 1) {
                    graphics.drawImage(images[157], owner.specialX + halfTileWidth + 1 - scrollX,
                            owner.specialY + tileHeight / 2 - scrollY, 3);
                } else {
                    graphics.drawImage(images[156], players[side].specialX + halfTileWidth - scrollX,
                            players[side].specialY + tileHeight / 2 - scrollY, 3);
                }
            }
        }
        // While '#' is held on the viewing side's turn, the focused soldier (or else the selected
        // one) has crosshairs drawn on the enemies it can attack, and a circle of attackRange
        // tiles around its tile centre. Range 3 with 16 px tiles gives a 96 px circle.
        if ((keysDown & 0x80) != 0 && currentPlayer == viewingPlayer) {
            int shown;
            if ((shown = focusedSoldier) < 0) {
                shown = players[currentPlayer].selectedSoldier;
            }
            Soldier soldier;
            if (shown >= 0 && !(soldier = soldiers[shown]).dead && !viewer.fog[soldier.column][soldier.row]) {
                int range = soldier.attackRange;
                graphics.setColor(16711680);
                for (int n = 0; n < armySoldierCount; n++) {
                    Soldier other;
                    if (n != shown && !(other = soldiers[n]).dead && soldier.owner != other.owner
                            && !viewer.fog[other.column][other.row] && soldier.canAttack(other)) {
                        drawCrosshair(graphics, other.x, other.y);
                    }
                }
                int radius = range * tileWidth;
                graphics.drawArc(soldier.x - scrollX + (tileWidth >> 1) - radius, soldier.y - scrollY + (tileHeight >> 1) - radius,
                        radius + radius, radius + radius, 0, 360);
            }
        }
        // Counter box showing the number of attackable targets.
        if (targetIndex >= 0 && currentPlayer == viewingPlayer) {
            graphics.setColor(0);
            graphics.fillRect(115, 90, 15, 15);
            graphics.setColor(16711680);
            graphics.drawString(new StringBuffer().append("").append(targetCount).toString(), 117, 92, 0);
        }
        graphics.setColor(16777215);
        // The cursor shows on the viewing side's turn, and the crosshair style also shows on the
        // other side's turn.
        if (currentPlayer == viewingPlayer || cursorStyle == 2) {
            switch (cursorStyle) {
                case 0:
                    return;
                case 2:
                    graphics.setColor(16711680);
                    drawCrosshair(graphics, cursorX, cursorY);
                    return;
                case 3:
                    {
                        // spinPhase / 2 * 15 turns the four 25° arcs by 0 to 75° in 15° steps.
                        // Each arc is drawn first offset by 1 px in the first colour, then in
                        // place.
                        spinPhase = (spinPhase + 1) % 12;
                        int angle = spinPhase / 2 * 15;
                        graphics.setColor(0);
                        for (int arc = 0; arc < 360; arc += 90) {
                            graphics.drawArc(cursorX - scrollX + 1, cursorY - scrollY + 1, tileWidth, tileHeight, arc + angle, 25);
                        }
                        graphics.setColor(16777215);
                        for (int arc = 0; arc < 360; arc += 90) {
                            graphics.drawArc(cursorX - scrollX, cursorY - scrollY, tileWidth, tileHeight, arc + angle, 25);
                        }
                        return;
                    }
                default:
                    // Eight lines form corner brackets of cornerWidth x cornerHeight at the four
                    // tile corners, pushed outward by blinkPhase so they pulse.
                    graphics.drawLine(cursorX - scrollX - blinkPhase, cursorY - scrollY - blinkPhase,
                            cursorX - scrollX + cornerWidth - blinkPhase, cursorY - scrollY - blinkPhase);
                    graphics.drawLine(cursorX - scrollX - blinkPhase, cursorY - scrollY - blinkPhase,
                            cursorX - scrollX - blinkPhase, cursorY - scrollY - blinkPhase + cornerHeight);
                    graphics.drawLine(cursorX - scrollX - blinkPhase, cursorY - scrollY + blinkPhase + tileHeight,
                            cursorX - scrollX + cornerWidth - blinkPhase, cursorY - scrollY + blinkPhase + tileHeight);
                    graphics.drawLine(cursorX - scrollX - blinkPhase, cursorY - scrollY + blinkPhase + tileHeight,
                            cursorX - scrollX - blinkPhase, cursorY - scrollY + blinkPhase - cornerHeight + tileHeight);
                    graphics.drawLine(cursorX - scrollX + blinkPhase + tileWidth, cursorY - scrollY - blinkPhase,
                            cursorX - scrollX + tileWidth - cornerWidth + blinkPhase, cursorY - scrollY - blinkPhase);
                    graphics.drawLine(cursorX - scrollX + blinkPhase + tileWidth, cursorY - scrollY - blinkPhase,
                            cursorX - scrollX + tileWidth + blinkPhase, cursorY - scrollY - blinkPhase + cornerHeight);
                    graphics.drawLine(cursorX - scrollX + blinkPhase + tileWidth, cursorY - scrollY + blinkPhase + tileHeight,
                            cursorX - scrollX + tileWidth - cornerWidth + blinkPhase, cursorY - scrollY + tileHeight + blinkPhase);
                    graphics.drawLine(cursorX - scrollX + blinkPhase + tileWidth, cursorY - scrollY + blinkPhase + tileHeight,
                            cursorX - scrollX + tileWidth + blinkPhase, cursorY - scrollY + blinkPhase + tileHeight - cornerHeight);
                    break;
            }
        }
    }

    /**
     * Skips taken markers and markers outside the drawn window, and draws the rest centred on
     * their tile.
     */
    public final void drawMarker(Graphics graphics, Player2 owner, int index, int firstColumn, int firstRow, int columns,
            int rows) {
        if (!owner.markerTaken[index]) {
            int column = owner.markerPositions[index][0];
            int row = owner.markerPositions[index][1];
            if (column >= firstColumn && column < firstColumn + columns && row >= firstRow && row < firstRow + rows) {
                graphics.drawImage(images[146], columnToX(column) - scrollX + (tileWidth >> 1),
                        rowToY(row) - scrollY + (tileHeight >> 1), 3);
            }
        }
    }

    /**
     * A negative width means scale to health; for example, 15 * 7 / 10 = 10 px for 7 of 10 health
     * with 16 px tiles.
     */
    public final void drawHealthBar(Graphics graphics, Player2 viewer, int index, int width) {
        Soldier soldier;
        if (!(soldier = soldiers[index]).dead && !viewer.fog[soldier.column][soldier.row]) {
            if (width < 0) {
                width = (tileWidth - 1) * soldier.health / soldier.maxHealth;
            }
            graphics.fillRect(soldier.x - scrollX + 1, soldier.y - scrollY - 3, width, 3);
        }
    }

    public final void drawCrosshair(Graphics graphics, int x, int y) {
        graphics.drawImage(images[92], x - scrollX, y - scrollY, 0);
    }

    /**
     * Directions that changed since the last call start gliding. A mask holding only direction
     * bits (at most 15) switches the cursor back to brackets.
     */
    public final void setCursorKeys(short held) {
        addCursorDirections((short) (cursorHeld ^ held));
        if (held <= 15) {
            cursorStyle = 1;
        }
        cursorHeld = held;
    }

    /**
     * Moves the cursor by its current speeds in the gliding directions, then keeps the view around
     * it. While a key is held, the speed grows by one per frame up to maxSpeed. Once the key is
     * released, the speed is recomputed to brake onto the next boundary; reaching the boundary
     * clears that axis, and the cursor target is refreshed once both axes have stopped.
     */
    public final void moveCursor(int maxSpeed) {
        if (now > nextBlinkTime) {
            blinkPhase = (blinkPhase + 1) % 2;
            nextBlinkTime = now + 100L;
        }
        if ((cursorMoving & 0xf) != 0) {
            if ((cursorMoving & 1) != 0) {
                cursorX -= cursorSpeedX++;
            } else if ((cursorMoving & 2) != 0) {
                cursorX += cursorSpeedX++;
            }
            if ((cursorMoving & 4) != 0) {
                cursorY -= cursorSpeedY++;
            } else if ((cursorMoving & 8) != 0) {
                cursorY += cursorSpeedY++;
            }
            setCursor(cursorX, cursorY);
            if (cursorMoving != cursorHeld) {
                // Keys released: stop on the next tile boundary, slowing down on the way.
                if (cursorX % tileWidth == 0 && cursorMoving != 0) {
                    cursorMoving &= ~1;
                    cursorMoving &= ~2;
                    if (cursorMoving == 0) {
                        updateCursorTarget();
                    }
                } else if ((cursorHeld & 1) == 0 && (cursorHeld & 2) == 0) {
                    if ((cursorMoving & 2) != 0) {
                        // Braking speed is a third of the distance to the boundary, plus one.
                        // Moving right at x 37 with 16 px tiles leaves 11 px, so the speed becomes
                        // 4.
                        cursorSpeedX = (tileWidth - cursorX % tileWidth) / 3 + 1;
                    } else if ((cursorMoving & 1) != 0) {
                        cursorSpeedX = cursorX % tileWidth / 3 + 1;
                    }
                }
                if (cursorY % tileHeight == 0 && cursorMoving != 0) {
                    cursorMoving &= ~4;
                    cursorMoving &= ~8;
                    if (cursorMoving == 0) {
                        updateCursorTarget();
                    }
                } else if ((cursorHeld & 4) == 0 && (cursorHeld & 8) == 0) {
                    if ((cursorMoving & 8) != 0) {
                        cursorSpeedY = (tileHeight - cursorY % tileHeight) / 3 + 1;
                    } else if ((cursorMoving & 4) != 0) {
                        cursorSpeedY = cursorY % tileHeight / 3 + 1;
                    }
                }
            }
            // The cap applies to both axes after any braking change.
            if (cursorSpeedX > maxSpeed) {
                cursorSpeedX = maxSpeed;
            }
            if (cursorSpeedY > maxSpeed) {
                cursorSpeedY = maxSpeed;
            }
        }
    }

    /**
     * Clamps the cursor into the map, then scrolls just enough to keep it inside the margins, and
     * clamps the scroll. With 16 px tiles and scrollX 0, cursorX 96 exceeds 0 + 80, so scrollX
     * becomes 16.
     */
    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        cursorX = clampCursorX(cursorX);
        cursorY = clampCursorY(cursorY);
        if (cursorX - scrollX < scrollMarginLeft) {
            scrollX = cursorX - scrollMarginLeft;
        }
        if (cursorX > scrollX + scrollMarginRight) {
            scrollX = cursorX - scrollMarginRight;
        }
        if (cursorY - scrollY < scrollMarginTop) {
            scrollY = cursorY - scrollMarginTop;
        }
        if (cursorY > scrollY + scrollMarginBottom) {
            scrollY = cursorY - scrollMarginBottom;
        }
        scrollX = clampScrollX(scrollX);
        scrollY = clampScrollY(scrollY);
    }

    /**
     * Adds direction bits; a new direction cancels its opposite, so the cursor never glides both
     * ways on one axis.
     */
    private void addCursorDirections(short directions) {
        cursorMoving |= (short) (directions & 0xf);
        if ((directions & 1) != 0) {
            cursorMoving &= ~2;
        }
        if ((directions & 2) != 0) {
            cursorMoving &= ~1;
        }
        if ((directions & 4) != 0) {
            cursorMoving &= ~8;
        }
        if ((directions & 8) != 0) {
            cursorMoving &= ~4;
        }
    }

    /**
     * Steers the gliding cursor toward a tile as if keys were held. It returns the movement bits,
     * which clear only after moveCursor has settled the cursor on a boundary.
     */
    public final short steerCursorTo(int column, int row) {
        int dx = column - cursorColumn();
        int dy = row - cursorRow();
        // A cursor gliding right or down will settle on the next boundary, one tile past the
        // column or row it currently floors to, so the distance is reduced by one.
        if ((cursorMoving & 2) != 0) {
            dx--;
        }
        if ((cursorMoving & 8) != 0) {
            dy--;
        }
        // Within one tile of the target, the speed is capped at 3.
        if (Math.abs(dx) < 2 && cursorSpeedX > 3) {
            cursorSpeedX = 3;
        }
        if (Math.abs(dy) < 2 && cursorSpeedY > 3) {
            cursorSpeedY = 3;
        }
        if (dx > 0) {
            cursorHeld |= 2;
        } else if (dx < 0) {
            cursorHeld |= 1;
        } else {
            // On the target column the held bits for that axis clear, which lets moveCursor brake
            // to a stop.
            cursorHeld &= ~3;
        }
        if (dy < 0) {
            cursorHeld |= 4;
        } else if (dy > 0) {
            cursorHeld |= 8;
        } else {
            cursorHeld &= ~0xc;
        }
        addCursorDirections(cursorHeld);
        return cursorMoving;
    }

    /**
     * Keeps the whole cursor tile on the map.
     */
    public final int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > mapPixelWidth - tileWidth) {
            return mapPixelWidth - tileWidth;
        }
        return x;
    }

    public final int clampCursorY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > mapPixelHeight - tileHeight) {
            return mapPixelHeight - tileHeight;
        }
        return y;
    }

    /**
     * Out-of-range values clamp to 0 or the maximum; other values are rounded up to even, so 17
     * becomes 18.
     */
    public final int clampScrollX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxScrollX) {
            return maxScrollX;
        }
        return x + x % 2;
    }

    public final int clampScrollY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxScrollY) {
            return maxScrollY;
        }
        return y + y % 2;
    }

    public final int clampColumn(int column) {
        if (column < 0) {
            return 0;
        }
        if (column >= mapWidth) {
            return mapWidth - 1;
        }
        return column;
    }

    public final int clampRow(int row) {
        if (row < 0) {
            return 0;
        }
        if (row >= mapHeight) {
            return mapHeight - 1;
        }
        return row;
    }

    public final int columnToX(int column) {
        return column * tileWidth;
    }

    public final int rowToY(int row) {
        return row * tileHeight;
    }

    public final int xToColumn(int x) {
        return x / tileWidth;
    }

    public final int yToRow(int y) {
        return y / tileHeight;
    }

    /**
     * Tile position on screen under the current scroll.
     */
    public final int columnToScreenX(int column) {
        return column * tileWidth - scrollX;
    }

    public final int rowToScreenY(int row) {
        return row * tileHeight - scrollY;
    }

    public final int cursorColumn() {
        return cursorX / tileWidth;
    }

    public final int cursorRow() {
        return cursorY / tileHeight;
    }

    public final boolean isInsideMap(int column, int row) {
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Recursively converts the connected region of type 5 tiles (images 9 to 11) around a tile to
     * their type 4 counterparts (12 to 14). Converted tiles and off-map tiles fail the type test,
     * which ends the recursion.
     */
    public final void freezeArea(int column, int row) {
        if (tileType(column, row) != 5) {
            return;
        }
        switch (tiles[column][row]) {
            case 9:
                tiles[column][row] = 12;
                break;
            case 10:
                tiles[column][row] = 13;
                break;
            case 11:
                tiles[column][row] = 14;
                break;
            default:
                break;
        }
        freezeArea(column + 1, row);
        freezeArea(column - 1, row);
        freezeArea(column, row - 1);
        freezeArea(column, row + 1);
    }

    /**
     * Thaws the region, then removes every soldier left on a type 5 tile through the current side,
     * and marks both sides' untaken markers on such tiles as taken.
     */
    public final void meltIce(int column, int row) {
        thawArea(column, row);
        for (int n = 0; n < soldierCount; n++) {
            if (tileType(soldiers[n].column, soldiers[n].row) == 5) {
                players[currentPlayer].removeSoldier(soldiers[n]);
            }
        }
        for (int side = 0; side < players.length; side++) {
            for (int n = 0; n < 15; n++) {
                if (!players[side].markerTaken[n]
                        && tileType(players[side].markerPositions[n][0], players[side].markerPositions[n][1]) == 5) {
                    players[side].markerTaken[n] = true;
                }
            }
        }
    }

    /**
     * Reverse of freezeArea: turns type 4 tiles 12 to 14 back into 9 to 11 over the connected
     * region.
     */
    public final void thawArea(int column, int row) {
        if (tileType(column, row) != 4) {
            return;
        }
        switch (tiles[column][row]) {
            case 12:
                tiles[column][row] = 9;
                break;
            case 13:
                tiles[column][row] = 10;
                break;
            case 14:
                tiles[column][row] = 11;
                break;
            default:
                break;
        }
        thawArea(column - 1, row);
        thawArea(column + 1, row);
        thawArea(column, row - 1);
        thawArea(column, row + 1);
    }

    /**
     * Terrain type for movement: 6 off the map, on a tile the current side occupies, on a tile the
     * opponent blocks for it, and (when checkSoldiers is set) under any live soldier. Otherwise it
     * is the tile's own type.
     */
    public final byte terrainAt(int column, int row, boolean checkSoldiers) {
        if (isInsideMap(column, row)) {
            if (players[currentPlayer].occupies(column, row)) {
                return 6;
            }
            Player2 opponent;
            if ((opponent = players[currentPlayer].getOpponent()).blocksTile(column, row, players[currentPlayer].side)) {
                return 6;
            }
            if (checkSoldiers) {
                for (int n = 0; n < soldierCount; n++) {
                    Soldier soldier;
                    if (!(soldier = soldiers[n]).dead && column == soldier.column && row == soldier.row) {
                        return 6;
                    }
                }
            }
            return tileType(column, row);
        }
        return 6;
    }

    public final byte terrainAtBlocking(int column, int row) {
        return terrainAt(column, row, true);
    }

    /**
     * Classifies a tile by its image index; anything outside the listed ranges, and any off-map
     * tile, is type 6.
     */
    public final byte tileType(int column, int row) {
        if (!isInsideMap(column, row)) {
            return 6;
        }
        if (tiles[column][row] >= 9 && tiles[column][row] <= 11) {
            return 5;
        }
        if (tiles[column][row] >= 12 && tiles[column][row] <= 14) {
            return 4;
        }
        if (tiles[column][row] >= 15 && tiles[column][row] <= 25) {
            return 0;
        }
        if (tiles[column][row] >= 26 && tiles[column][row] <= 27) {
            return 0;
        }
        if (tiles[column][row] >= 28 && tiles[column][row] <= 31) {
            return 7;
        }
        if (tiles[column][row] >= 32 && tiles[column][row] <= 42) {
            return 1;
        }
        if (tiles[column][row] >= 43 && tiles[column][row] <= 55) {
            return 3;
        }
        if (tiles[column][row] >= 56 && tiles[column][row] <= 66) {
            return 2;
        }
        if (tiles[column][row] >= 68 && tiles[column][row] <= 68) {
            return 8;
        }
        if (tiles[column][row] == 67) {
            return 9;
        }
        return 6;
    }

    /**
     * Returns the first live soldier on the tile in index order, or null.
     */
    public final Soldier soldierAt(int column, int row) {
        for (int n = 0; n < soldierCount; n++) {
            Soldier soldier;
            if (!(soldier = soldiers[n]).dead && column == soldier.column && row == soldier.row) {
                return soldier;
            }
        }
        return null;
    }

    /**
     * Resets the whole range to -1 and frees every flood node for reuse.
     */
    public final void clearMoveRange() {
        rangeCleared = true;
        for (int column = mapWidth - 1; column >= 0; column--) {
            for (int row = mapHeight - 1; row >= 0; row--) {
                moveRange[column][row] = -1;
            }
        }
        for (int n = floodQueue.size() - 1; n >= 0; n--) {
            ((int[]) floodQueue.elementAt(n))[2] = 1;
        }
    }

    public final byte rangeAt(int column, int row) {
        if (isInsideMap(column, row)) {
            return moveRange[column][row];
        }
        return -1;
    }

    /**
     * Reads a level resource in this order: map size, tiles, unit counts, the two armies (the
     * second with AI orders), neutral units, markers, specials, win and lose conditions, and
     * tutorial steps. Any read error stops loading silently, keeping whatever was already read.
     */
    public final void loadLevelData(String file) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(file);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            Graphics graphics = minimapImage.getGraphics();
            graphics.setColor(6973010);
            graphics.fillRect(0, 0, 200, 220);
            // Tiles are stored row by row in the file, while tiles is indexed [column][row].
            for (int row = 0; row < mapHeight; row++) {
                for (int column = 0; column < mapWidth; column++) {
                    // Raw values are offset by firstTileImage, and each tile is also painted into
                    // the minimap as a 10 px image chosen by its type.
                    tiles[column][row] = (byte) (stream.readByte() + firstTileImage);
                    moveRange[column][row] = -1;
                    int image;
                    switch (tileType(column, row)) {
                        case 0:
                            image = 72;
                            break;
                        case 1:
                            image = 78;
                            break;
                        case 2:
                            image = 71;
                            break;
                        case 3:
                            image = 79;
                            break;
                        case 4:
                            image = 70;
                            break;
                        case 5:
                            image = 80;
                            break;
                        case 7:
                            image = 73;
                            break;
                        default:
                            image = 72;
                            break;
                    }
                    graphics.drawImage(images[image], column * 10, row * 10, 0);
                }
            }
            // soldierCount covers both armies and the neutral units after them; the header byte
            // after the two army counts is skipped.
            soldierCount = stream.readByte();
            byte firstArmy = stream.readByte();
            byte secondArmy = stream.readByte();
            stream.readByte();
            // Side 0 owns indices 0 to firstArmy - 1, and side 1 follows with secondArmy units.
            players[0].init(0, firstArmy, (short) 0, freshStart);
            if (multiplayer) {
                humanOpponent.init(firstArmy, secondArmy, (short) 1, freshStart);
                players[1] = humanOpponent;
            } else {
                aiController.init(firstArmy, secondArmy, (short) 1);
                players[1] = aiController;
            }
            int n;
            // Each unit is five bytes: id, column, row, type, variant. Side 0's units clear fog
            // around themselves for side 0.
            for (n = 0; n < firstArmy; n++) {
                byte id = stream.readByte();
                byte column = stream.readByte();
                byte row = stream.readByte();
                byte type = stream.readByte();
                byte variant = stream.readByte();
                soldiers[n].init(column, row, id, type, (byte) 0, variant);
                players[0].revealAround(soldiers[n].column, soldiers[n].row, soldiers[n].sightRange);
            }
            AiController ai = null;
            if (!multiplayer) {
                ai = (AiController) players[1];
            }
            for (; n < firstArmy + secondArmy; n++) {
                byte id = stream.readByte();
                byte column = stream.readByte();
                byte row = stream.readByte();
                byte type = stream.readByte();
                byte variant = stream.readByte();
                soldiers[n].init(column, row, id, type, (byte) 1, variant);
                // Slot is the unit's position within side 1 and indexes the AI's per-unit tables.
                int slot = n - players[1].firstUnit;
                if (!multiplayer) {
                    ai.units[slot] = soldiers[n];
                }
                byte order = stream.readByte();
                if (!multiplayer) {
                    ai.orders[slot] = order;
                }
                // Orders 3 and 4 carry a target tile; 5 a parameter, range and target; 6 a delay,
                // range and target. Other orders carry nothing more.
                switch (order) {
                    case 3:
                    case 4:
                        {
                            byte targetColumn = stream.readByte();
                            byte targetRow = stream.readByte();
                            ai.orderTargets[slot][0] = targetColumn;
                            ai.orderTargets[slot][1] = targetRow;
                            break;
                        }
                    case 5:
                        {
                            byte param = stream.readByte();
                            byte range = stream.readByte();
                            ai.orderParams[slot] = param;
                            ai.orderRanges[slot] = range;
                            byte targetColumn = stream.readByte();
                            byte targetRow = stream.readByte();
                            ai.orderTargets[slot][0] = targetColumn;
                            ai.orderTargets[slot][1] = targetRow;
                            break;
                        }
                    case 6:
                        {
                            byte delay = stream.readByte();
                            ai.orderDelays[slot] = delay;
                            byte range = stream.readByte();
                            ai.orderRanges[slot] = range;
                            byte targetColumn = stream.readByte();
                            byte targetRow = stream.readByte();
                            ai.orderTargets[slot][0] = targetColumn;
                            ai.orderTargets[slot][1] = targetRow;
                            break;
                        }
                    default:
                        break;
                }
                players[1].revealAround(soldiers[n].column, soldiers[n].row, soldiers[n].sightRange);
            }
            // Indices below armySoldierCount belong to the two armies; the rest get owner 2.
            armySoldierCount = n;
            if (!multiplayer) {
                ai.prepare();
            }
            for (; n < soldierCount; n++) {
                byte id = stream.readByte();
                byte column = stream.readByte();
                byte row = stream.readByte();
                byte type = stream.readByte();
                byte variant = stream.readByte();
                soldiers[n].init(column, row, id, type, (byte) 2, variant);
            }
            // The markers listed in the file belong to side 1.
            byte markerCount = stream.readByte();
            for (int m = 0; m < markerCount; m++) {
                players[1].markerPositions[m][0] = stream.readByte();
                players[1].markerPositions[m][1] = stream.readByte();
                players[1].markerTaken[m] = false;
            }
            // Three availability flags for side 0, then three for side 1.
            for (int m = 0; m < 3; m++) {
                if (stream.readByte() != 0) {
                    players[0].specialsAvailable[m] = true;
                } else {
                    players[0].specialsAvailable[m] = false;
                }
            }
            for (int m = 0; m < 3; m++) {
                if (stream.readByte() != 0) {
                    players[1].specialsAvailable[m] = true;
                } else {
                    players[1].specialsAvailable[m] = false;
                }
            }
            // The AI's special target is read only in single player and only when side 1 has
            // special 1 or 2, so the stream layout differs by mode.
            if (!multiplayer && (players[1].specialsAvailable[1] || players[1].specialsAvailable[2])) {
                ai.specialTargetX = stream.readByte();
                ai.specialTargetY = stream.readByte();
            }
            // Each condition reads only the fields it uses, and ids are resolved to soldiers after
            // the block.
            winCondition = stream.readByte();
            winUnitCount = 0;
            winRequired = 0;
            switch (winCondition) {
                case 1:
                    winRequired = stream.readByte();
                    winUnitCount = stream.readByte();
                    for (int m = 0; m < winUnitCount; m++) {
                        unitIds[m] = stream.readByte();
                    }
                    break;
                case 2:
                    winRequired = stream.readByte();
                    winUnitCount = stream.readByte();
                    for (int m = 0; m < winUnitCount; m++) {
                        unitIds[m] = stream.readByte();
                    }
                    winAreaLeft = stream.readByte();
                    winAreaTop = stream.readByte();
                    winAreaRight = stream.readByte();
                    winAreaBottom = stream.readByte();
                    break;
                case 3:
                    winAreaLeft = stream.readByte();
                    winAreaTop = stream.readByte();
                    winAreaRight = stream.readByte();
                    winAreaBottom = stream.readByte();
                    break;
                default:
                    break;
            }
            for (int m = 0; m < winUnitCount; m++) {
                winUnits[m] = soldiers[findSoldierById(unitIds[m])];
            }
            loseCondition = stream.readByte();
            loseUnitCount = 0;
            loseRequired = 0;
            switch (loseCondition) {
                case 1:
                    loseRequired = stream.readByte();
                    loseUnitCount = stream.readByte();
                    for (int m = 0; m < loseUnitCount; m++) {
                        unitIds[m] = stream.readByte();
                    }
                    break;
                case 2:
                    loseRequired = stream.readByte();
                    loseUnitCount = stream.readByte();
                    for (int m = 0; m < loseUnitCount; m++) {
                        unitIds[m] = stream.readByte();
                    }
                    loseAreaLeft = stream.readByte();
                    loseAreaTop = stream.readByte();
                    loseAreaRight = stream.readByte();
                    loseAreaBottom = stream.readByte();
                    break;
                default:
                    break;
            }
            for (int m = 0; m < loseUnitCount; m++) {
                loseUnits[m] = soldiers[findSoldierById(unitIds[m])];
            }
            // The file's count excludes step 0, which is fixed: trigger -1, left portrait, text
            // 110. Every step's text is loaded now.
            tutorialStepCount = stream.readByte() + 1;
            tutorialSteps[0][0] = -1;
            tutorialSteps[0][1] = 1;
            tutorialSteps[0][2] = 110;
            textRenderer.loadTexts(110, 1);
            for (int m = 1; m < tutorialStepCount; m++) {
                tutorialSteps[m][0] = stream.readByte();
                tutorialSteps[m][1] = stream.readByte();
                tutorialSteps[m][2] = stream.readByte();
                textRenderer.loadTexts(tutorialSteps[m][2] + 111, 1);
            }
            // Play starts from step 1 with no help return pending.
            tutorialStep = 1;
            savedTutorialStep = -1;
            resourceAsStream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Searches from the highest index; returns -1 when no soldier has the id.
     */
    public final int findSoldierById(int id) {
        for (int n = soldierCount - 1; n >= 0; n--) {
            if (soldiers[n].id == id) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Fills pathSteps from the target tile back toward the soldier. pathLength stays -1 when no
     * range is live or the tile is unreached.
     */
    public final boolean findPath(int column, int row) {
        pathLength = -1;
        if (!rangeCleared && moveRange[column][row] != -1) {
            pathLength++;
            pathSteps[pathLength][0] = column;
            pathSteps[pathLength][1] = row;
            return tracePath(pathSteps[pathLength]);
        }
        return false;
    }

    /**
     * Steps to the neighbour with the most points left, provided it beats the current tile, and
     * recurses. The chain ends at a tile with no higher neighbour, which is the soldier's own tile
     * since it holds the most points.
     */
    public final boolean tracePath(int[] step) {
        byte best = -1;
        int bestDir = 0;
        byte here = moveRange[step[0]][step[1]];
        for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
            int column = step[0] + Soldier.neighborOffsets[dir][0];
            int row = step[1] + Soldier.neighborOffsets[dir][1];
            if (isInsideMap(column, row) && moveRange[column][row] > best && moveRange[column][row] > here) {
                best = moveRange[column][row];
                bestDir = dir;
            }
        }
        if (best != -1) {
            pathLength++;
            pathSteps[pathLength][0] = step[0] + Soldier.neighborOffsets[bestDir][0];
            pathSteps[pathLength][1] = step[1] + Soldier.neighborOffsets[bestDir][1];
            return tracePath(pathSteps[pathLength]);
        }
        return false;
    }

    public final void selectSoldier(int index, boolean select) {
        selectSoldier(soldiers[index], select);
    }

    /**
     * Selecting on the viewing side's turn first opens the skill menu (20) if the soldier has any
     * of the four skills, listing only those it has. It then either flood-fills the move range or,
     * when deselecting, clears a square of movePoints / 10 tiles around the soldier.
     */
    public final void selectSoldier(Soldier soldier, boolean select) {
        if (select && currentPlayer == viewingPlayer) {
            boolean hasSkill = false;
            if (soldier.hasFourthSkill()) {
                hasSkill = true;
                menuAbility.setHidden(37, false);
            } else {
                menuAbility.setHidden(37, true);
            }
            if (soldier.hasThirdSkill()) {
                hasSkill = true;
                menuAbility.setHidden(36, false);
            } else {
                menuAbility.setHidden(36, true);
            }
            if (soldier.hasFirstSkill()) {
                hasSkill = true;
                menuAbility.setHidden(34, false);
            } else {
                menuAbility.setHidden(34, true);
            }
            if (soldier.hasSecondSkill()) {
                hasSkill = true;
                menuAbility.setHidden(35, false);
            } else {
                menuAbility.setHidden(35, true);
            }
            if (hasSkill) {
                abilitySoldier = soldier;
                menuAbility.reset();
                layoutMenu(menuAbility);
                setState(20);
            }
        }
        int column = xToColumn(soldier.x);
        int row = yToRow(soldier.y);
        int radius = soldier.movePoints / 10;
        if (!select) {
            rangeCleared = true;
            // Deselecting resets a square rather than the whole map; movePoints 30 gives 3 tiles
            // each way, a 7 x 7 block.
            for (int c = column - radius; c <= column + radius; c++) {
                for (int r = row - radius; r <= row + radius; r++) {
                    setRange(c, r, (byte) -1);
                }
            }
            return;
        }
        // Flood fill of the remaining move points; node element [2] == 1 marks a free node.
        for (int n = floodQueue.size() - 1; n >= 0; n--) {
            ((int[]) floodQueue.elementAt(n))[2] = 1;
        }
        int[] node;
        (node = obtainNode(floodQueue, 3))[0] = column;
        node[1] = row;
        rangeCleared = false;
        // The start tile holds all the points left this turn.
        moveRange[column][row] = (byte) soldier.moveLeft;
        int changes;
        // Passes repeat until none improves a tile. Each active node relaxes its neighbours, and a
        // node that improves none is freed.
        do {
            changes = 0;
            for (int n = floodQueue.size() - 1; n >= 0; n--) {
                int[] current;
                if ((current = (int[]) floodQueue.elementAt(n))[2] != 1) {
                    boolean expanded = false;
                    for (int dir = Soldier.neighborOffsets.length - 2; dir >= 0; dir -= 2) {
                        int nextColumn = current[0] + Soldier.neighborOffsets[dir][0];
                        int nextRow = current[1] + Soldier.neighborOffsets[dir][1];
                        if (isInsideMap(nextColumn, nextRow)) {
                            // Points left after stepping in. For example, 30 with plain tiles
                            // costing 10 gives 20, then 10, then 0; the next step would go
                            // negative and is refused.
                            int remaining = moveRange[current[0]][current[1]] - stepCost(soldier, nextColumn, nextRow);
                            if ((moveRange[nextColumn][nextRow] == -1 || moveRange[nextColumn][nextRow] < remaining)
                                    && remaining >= 0) {
                                changes++;
                                expanded = true;
                                moveRange[nextColumn][nextRow] = (byte) remaining;
                                int[] next;
                                (next = obtainNode(floodQueue, 3))[0] = nextColumn;
                                next[1] = nextRow;
                            }
                        }
                    }
                    if (!expanded) {
                        current[2] = 1;
                    }
                }
            }
        } while (changes != 0);
    }

    /**
     * Reuses the last free node in the vector, or else appends a new one, and marks the node as in
     * use.
     */
    public static final int[] obtainNode(Vector nodes, int size) {
        int[] node = null;
        for (int n = nodes.size() - 1; n >= 0; n--) {
            int[] candidate;
            if ((candidate = (int[]) nodes.elementAt(n))[2] == 1) {
                node = candidate;
                break;
            }
        }
        if (node == null) {
            node = new int[size];
            nodes.addElement(node);
        }
        node[2] = 0;
        return node;
    }

    public final void setRange(int column, int row, byte value) {
        if (isInsideMap(column, row)) {
            moveRange[column][row] = value;
        }
    }

    public final int moveCostAt(int column, int row) {
        return moveCost(column, row, true);
    }

    /**
     * Terrain cost by type: 0 costs 10, 1 costs 0, 2 costs 20, 3 and 5 cost 100, 4 costs 5, and 6
     * to 9 cost 1000.
     */
    public final int moveCost(int column, int row, boolean checkSoldiers) {
        int cost = 10;
        switch (terrainAt(column, row, checkSoldiers)) {
            case 0:
                cost = 10;
                break;
            case 1:
                cost = 0;
                break;
            case 2:
                cost = 20;
                break;
            case 3:
            case 5:
                cost = 100;
                break;
            case 4:
                cost = 5;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                cost = 1000;
                break;
            default:
                break;
        }
        return cost;
    }

    public final int stepCost(Soldier soldier, int column, int row) {
        return stepCost(soldier, moveCostAt(column, row), column, row);
    }

    /**
     * Adds 10 to the terrain cost and subtracts the soldier's terrain skill, never going below 10.
     * Cost 20 with skill 15 gives 15; cost 0 gives 10.
     */
    public final int stepCost(Soldier soldier, int terrainCost, int column, int row) {
        int cost;
        if ((cost = 10 + terrainCost - soldier.terrainSkill) < 10) {
            return 10;
        }
        return cost;
    }

    /**
     * Panel in the lower half, with the portrait on the left when the step's [1] is 1 and on the
     * right otherwise.
     */
    private void drawTutorialPanel(Graphics graphics) {
        drawTextPanel(graphics, -5, 50, 140, 70, 4);
        if (tutorialSteps[tutorialStep][1] == 1) {
            graphics.drawImage(images[2], 5, 50, 36);
            return;
        }
        graphics.drawImage(images[3], 125, 50, 40);
    }

    /**
     * Rounded panel: a backing offset by 5 px, then the frame, then a face inset by 4 px.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRoundRect(x + 5, y + 5, width, height, 4, 4);
        graphics.setColor(4341034);
        graphics.fillRoundRect(x, y, width, height, 4, 4);
        graphics.setColor(233, 210, 169);
        graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 4, 4);
    }

    /**
     * Align 1 centres the laid-out text; any other value left-aligns it 10 px in. The arrows show
     * when the text can scroll further.
     */
    public final void drawTextPanel(Graphics graphics, int x, int y, int width, int height, int align) {
        drawPanel(graphics, x, y, width, height);
        if (align == 1) {
            textRenderer.drawLaidOut(graphics, x + width / 2, y + 20, 1);
        } else {
            textRenderer.drawLaidOut(graphics, x + 10, y + 20, 4);
        }
        graphics.setClip(0, 0, 130, 130);
        if (textRenderer.scrollLine > 0) {
            graphics.drawImage(images[7], x + width - 10, y + 10, 24);
        }
        if (textRenderer.scrollLine < textRenderer.maxScroll) {
            graphics.drawImage(images[4], x + width - 10, y + height - 10, 40);
        }
    }

    /**
     * Panel sized to one text's width plus 14 and one line plus 24, centred on x, y.
     */
    public final void drawTextBox(Graphics graphics, int textId, int x, int y) {
        int width = textRenderer.getTextWidth(textId);
        int height = textRenderer.lineHeight;
        drawPanel(graphics, x - width / 2 - 7, y - height / 2 - 12, width + 14, height + 24);
        textRenderer.drawText(graphics, textId, x - width / 2, y - height / 2, 4);
    }

    /**
     * Panel sized to the laid-out text block, centred on x, y, with all lines drawn.
     */
    public final void drawScrollTextBox(Graphics graphics, int x, int y) {
        int width = textRenderer.layoutWidth;
        int height = textRenderer.getHeight();
        drawPanel(graphics, x - width / 2 - 7, y - height / 2 - 12, width + 14, height + 24);
        textRenderer.drawLines(graphics, x, y - height / 2, 0, textRenderer.lineCount, 1);
    }

    /**
     * Re-evaluates the tile under the cursor: which live, unfogged army soldier is there, which
     * cursor style fits the current selection, and what the right key will do. rightSoftkey falls
     * to 4 when the side has no further ready soldier, and to 3 when something can be attacked.
     */
    public final void updateCursorTarget() {
        int column = xToColumn(cursorX);
        int row = yToRow(cursorY);
        int selected = players[currentPlayer].selectedSoldier;
        focusedSoldier = -1;
        rightSoftkey = 2;
        for (int n = 0; n < armySoldierCount; n++) {
            if (focusedSoldier < 0 && !soldiers[n].dead && soldiers[n].column == column && soldiers[n].row == row
                    && !players[viewingPlayer].fog[column][row]) {
                focusedSoldier = n;
                break;
            }
        }
        // With a selection, an enemy under the cursor shows the crosshair if attackable and
        // spinning arcs if not. An empty tile outside the range shows arcs, and an empty tile
        // inside it keeps the current style.
        if (selected >= 0) {
            if (focusedSoldier >= 0) {
                if (soldiers[focusedSoldier].owner != currentPlayer) {
                    if (soldiers[selected].canAttack(soldiers[focusedSoldier])) {
                        cursorStyle = 2;
                    } else {
                        cursorStyle = 3;
                    }
                } else {
                    cursorStyle = 1;
                }
            } else if (rangeAt(column, row) == -1) {
                cursorStyle = 3;
            }
        } else {
            cursorStyle = 1;
        }
        if (players[currentPlayer].nextReadySoldier(selected) < 0) {
            rightSoftkey = 4;
        }
        // Counts targets by cycling findTarget downward until it returns the first one again. For
        // example, targets 4 and 2 give 4, then 2, then 4 again, so the count is 2.
        targetIndex = findTarget(targetIndex);
        targetCount = 0;
        int index = targetIndex;
        if (targetIndex >= 0) {
            do {
                targetCount++;
                index = findTarget(index - 1);
            } while (targetIndex != index);
            rightSoftkey = 3;
        }
    }

    /**
     * Walks army indices downward from start, wrapping below 0 to the top, for at most
     * armySoldierCount checks; with 6 army units, start 1 checks 1, 0, 5, 4, 3, 2. Returns the
     * first living, unfogged enemy the selected soldier can attack, or -1.
     */
    public final int findTarget(int start) {
        int selected;
        if ((selected = players[currentPlayer].selectedSoldier) < 0) {
            return -1;
        }
        int checked = 0;
        do {
            if (start < 0) {
                start = armySoldierCount - 1;
            }
            if (soldiers[selected].owner != soldiers[start].owner && !soldiers[start].dead
                    && !players[viewingPlayer].fog[soldiers[start].column][soldiers[start].row]
                    && soldiers[selected].canAttack(soldiers[start])) {
                return start;
            }
            start--;
            checked++;
        } while (checked < armySoldierCount);
        return -1;
    }

    /**
     * Draws the pre-painted minimap at the given origin, then cell-sized marks: active specials
     * visible to the viewer, an X over the viewer's special target tile, and a dot for each
     * unfogged live soldier coloured by owner, with the selected one blinking larger.
     */
    public final void drawMinimap(Graphics graphics, int cell, int originX, int originY) {
        graphics.setColor(6973010);
        graphics.fillRect(0, 0, 130, 130);
        graphics.drawImage(minimapImage, originX, originY, 0);
        for (int side = 0; side <= 1; side++) {
            if (players[side].activeSpecial >= 0 && (side == viewingPlayer
                    || !players[viewingPlayer].fog[players[side].specialColumn][players[side].specialRow])) {
                graphics.drawImage(images[75 + players[side].specialCharge + side], originX + cell * players[side].specialColumn,
                        originY + cell * players[side].specialRow, 0);
                if (side == viewingPlayer) {
                    if (side == 0) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(16711680);
                    }
                    int markX = originX + cell * xToColumn(players[viewingPlayer].targetX);
                    int markY = originY + cell * yToRow(players[viewingPlayer].targetY);
                    graphics.drawLine(markX, markY, markX + cell, markY + cell);
                    graphics.drawLine(markX + cell, markY, markX, markY + cell);
                }
            }
        }
        for (int n = 0; n < soldierCount; n++) {
            if (!players[viewingPlayer].fog[soldiers[n].column][soldiers[n].row] && !soldiers[n].dead) {
                if (soldiers[n].owner == 0) {
                    graphics.setColor(255);
                } else if (soldiers[n].owner == 1) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(12303291);
                }
                if (n == players[currentPlayer].selectedSoldier) {
                    graphics.fillArc(originX + cell * soldiers[n].column - blinkPhase, originY + cell * soldiers[n].row - blinkPhase,
                            cell - 1 + blinkPhase + blinkPhase, cell - 1 + blinkPhase + blinkPhase, 0, 360);
                } else {
                    graphics.fillArc(originX + cell * soldiers[n].column, originY + cell * soldiers[n].row, cell - 1, cell - 1, 0,
                            360);
                }
            }
        }
    }

    /**
     * On each axis, centres the minimap where it fits, or else slides it in proportion to the
     * scroll. A 20-column map (space -70, maxScrollX 190) at scrollX 95 puts it at x -35.
     */
    public final void updateMinimapPosition() {
        if (minimapSpaceX > 0) {
            // The shift binds after the subtraction, so an 8-column map gives (130 - 80) >> 1 =
            // 25.
            minimapX = 130 - 10 * mapWidth >> 1;
        } else {
            minimapX = scrollX * minimapSpaceX / maxScrollX;
        }
        if (minimapSpaceY > 0) {
            minimapY = 130 - 10 * mapHeight >> 1;
            return;
        }
        minimapY = scrollY * minimapSpaceY / maxScrollY;
    }

    /**
     * Save layout: turn, tutorial step, side and difficulty; every type 4 and 5 tile as column,
     * row and image; each soldier; each side's state and fog; in single player, skill progress and
     * the AI's orders; and the cursor. loadGame reads the same order, so the two must change
     * together.
     */
    public final void saveGame(String name) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(turnCount);
            stream.writeInt(tutorialStep);
            stream.writeInt(currentPlayer);
            stream.writeInt(difficulty);
            for (int row = 0; row < mapHeight; row++) {
                for (int column = 0; column < mapWidth; column++) {
                    byte type;
                    // freezeArea and thawArea, the only code here that changes tiles after
                    // loading, switch tiles between exactly these two types.
                    if ((type = tileType(column, row)) == 4 || type == 5) {
                        stream.writeInt(column);
                        stream.writeInt(row);
                        stream.writeByte(tiles[column][row]);
                    }
                }
            }
            // End marker of the changed tiles.
            stream.writeInt(-666);
            for (int n = 0; n < soldierCount; n++) {
                stream.writeInt(soldiers[n].id);
                stream.writeInt(soldiers[n].column);
                stream.writeInt(soldiers[n].row);
                stream.writeInt(soldiers[n].unitType);
                stream.writeInt(soldiers[n].frame);
                stream.writeInt(soldiers[n].experience);
                stream.writeInt(soldiers[n].health);
                stream.writeInt(soldiers[n].moveLeft);
                stream.writeBoolean(soldiers[n].dead);
                stream.writeByte(soldiers[n].owner);
                stream.writeBoolean(soldiers[n].acted);
            }
            for (int side = 0; side < 2; side++) {
                stream.writeInt(players[side].firstUnit);
                stream.writeInt(players[side].unitCount);
                stream.writeInt(players[side].selectedSoldier);
                stream.writeBoolean(players[side].actionRunning);
                for (int column = 0; column < mapWidth; column++) {
                    for (int row = 0; row < mapHeight; row++) {
                        stream.writeBoolean(players[side].fog[column][row]);
                    }
                }
                for (int m = 0; m < 15; m++) {
                    stream.writeInt(players[side].markerPositions[m][0]);
                    stream.writeInt(players[side].markerPositions[m][1]);
                    stream.writeBoolean(players[side].markerTaken[m]);
                    stream.writeBoolean(players[side].markerRevealed[m]);
                }
                stream.writeInt(players[side].specialTimer);
                stream.writeInt(players[side].activeSpecial);
                stream.writeInt(players[side].specialColumn);
                stream.writeInt(players[side].specialRow);
                stream.writeInt(players[side].specialX);
                stream.writeInt(players[side].specialY);
                stream.writeInt(players[side].targetX);
                stream.writeInt(players[side].targetY);
                stream.writeInt(players[side].specialCharge);
                stream.writeInt(players[side].specialCooldown);
                stream.writeInt(players[side].phase);
                stream.writeInt(players[side].actionCounter);
            }
            if (!multiplayer) {
                for (int m = 0; m < players[0].progress.length; m++) {
                    stream.writeInt(players[0].progress[m]);
                    stream.writeByte(players[0].levels[m]);
                }
                // The AI's syncOrders runs before its order arrays are written.
                AiController ai;
                (ai = (AiController) players[1]).syncOrders();
                for (int m = 0; m < ai.unitCount; m++) {
                    stream.writeInt(ai.orders[m]);
                    stream.writeInt(ai.orderParams[m]);
                    stream.writeInt(ai.orderTargets[m][0]);
                    stream.writeInt(ai.orderTargets[m][1]);
                    stream.writeInt(ai.orderDelays[m]);
                }
            }
            stream.writeInt(cursorX);
            stream.writeInt(cursorY);
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            // A failed save clears savedLevel, which hides the continue item.
            closeStore(store);
            savedLevel = -1;
            return;
        }
    }

    /**
     * Applies a saved record on top of a level already built by loadLevelData, matching soldiers
     * by id and recomputing their pixel positions from their tiles. Afterwards the move range is
     * rebuilt for side 0's selected soldier, and setCursor brings the view to the saved cursor.
     */
    public final void loadGame(String name) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream stream = new DataInputStream(bytes);
            turnCount = stream.readInt();
            tutorialStep = stream.readInt();
            currentPlayer = stream.readInt();
            difficulty = stream.readInt();
            if (multiplayer) {
                viewingPlayer = currentPlayer;
            } else {
                viewingPlayer = 0;
            }
            int column;
            // Tile entries are read until the end marker.
            while ((column = stream.readInt()) != -666) {
                int row = stream.readInt();
                tiles[column][row] = stream.readByte();
            }
            for (int n = 0; n < soldierCount; n++) {
                int index = findSoldierById(stream.readInt());
                soldiers[index].column = stream.readInt();
                soldiers[index].row = stream.readInt();
                soldiers[index].x = columnToX(soldiers[index].column);
                soldiers[index].y = rowToY(soldiers[index].row);
                soldiers[index].unitType = stream.readInt();
                // setType runs before the saved frame, health and other values are applied.
                soldiers[index].setType(soldiers[index].unitType);
                soldiers[index].frame = stream.readInt();
                soldiers[index].experience = stream.readInt();
                soldiers[index].health = stream.readInt();
                soldiers[index].moveLeft = stream.readInt();
                soldiers[index].dead = stream.readBoolean();
                soldiers[index].owner = stream.readByte();
                soldiers[index].acted = stream.readBoolean();
            }
            for (int side = 0; side < 2; side++) {
                players[side].firstUnit = stream.readInt();
                players[side].unitCount = stream.readInt();
                players[side].selectedSoldier = stream.readInt();
                players[side].actionRunning = stream.readBoolean();
                for (int c = 0; c < mapWidth; c++) {
                    for (int r = 0; r < mapHeight; r++) {
                        players[side].fog[c][r] = stream.readBoolean();
                    }
                }
                for (int m = 0; m < 15; m++) {
                    players[side].markerPositions[m][0] = stream.readInt();
                    players[side].markerPositions[m][1] = stream.readInt();
                    players[side].markerTaken[m] = stream.readBoolean();
                    players[side].markerRevealed[m] = stream.readBoolean();
                }
                players[side].specialTimer = stream.readInt();
                players[side].activeSpecial = stream.readInt();
                players[side].specialColumn = stream.readInt();
                players[side].specialRow = stream.readInt();
                players[side].specialX = stream.readInt();
                players[side].specialY = stream.readInt();
                players[side].targetX = stream.readInt();
                players[side].targetY = stream.readInt();
                players[side].specialCharge = stream.readInt();
                players[side].specialCooldown = stream.readInt();
                players[side].phase = stream.readInt();
                players[side].actionCounter = stream.readInt();
            }
            if (!multiplayer) {
                for (int m = 0; m < players[0].progress.length; m++) {
                    players[0].progress[m] = stream.readInt();
                    players[0].levels[m] = stream.readByte();
                }
                AiController ai = (AiController) players[1];
                for (int m = 0; m < ai.unitCount; m++) {
                    ai.orders[m] = stream.readInt();
                    ai.orderParams[m] = stream.readInt();
                    ai.orderTargets[m][0] = stream.readInt();
                    ai.orderTargets[m][1] = stream.readInt();
                    ai.orderDelays[m] = stream.readInt();
                }
            }
            cursorX = stream.readInt();
            cursorY = stream.readInt();
            // The move range is not saved; it is rebuilt by reselecting.
            clearMoveRange();
            if (players[0].selectedSoldier >= 0) {
                selectSoldier(soldiers[players[0].selectedSoldier], true);
            }
            setCursor(cursorX, cursorY);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            closeStore(store);
            return;
        }
    }

    /**
     * Closes a store that a load or save left open when it failed; a store never opened is null.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the right icon at the bottom-right corner. Codes fall into groups that share one
     * image, and 0 or unknown codes draw nothing.
     */
    public final void drawRightSoftkey(Graphics graphics, int icon) {
        graphics.setClip(0, 0, 130, 130);
        switch (icon) {
            case 0:
                return;
            case 1:
            case 4:
            case 8:
            case 11:
                graphics.drawImage(images[6], 128, 128, 40);
                return;
            case 2:
            case 3:
            case 9:
                graphics.drawImage(images[5], 128, 128, 40);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the left icon at the bottom-left corner, with the same grouping of codes.
     */
    public final void drawLeftSoftkey(Graphics graphics, int icon) {
        graphics.setClip(0, 0, 130, 130);
        switch (icon) {
            case 0:
                return;
            case 1:
            case 5:
            case 6:
                graphics.drawImage(images[4], 2, 128, 36);
                return;
            case 2:
            case 3:
            case 9:
                graphics.drawImage(images[5], 2, 128, 36);
                return;
            case 7:
            case 10:
                graphics.drawImage(images[8], 2, 128, 36);
                break;
            default:
                break;
        }
    }

    /**
     * Advances level and briefing together and records the level for continuing. After level 10,
     * the end screen (44) follows with no game in progress.
     */
    public final void nextLevel() {
        level++;
        briefingTextId++;
        savedLevel = level;
        if (level <= 10) {
            setState(33);
            return;
        }
        noGameInProgress = true;
        setState(44);
    }

    /**
     * Creates a prefetched MIDI player set to play once; returns null if any step fails.
     */
    public final Player createPlayer(String file) {
        Player player = null;
        try {
            InputStream inputstream = getClass().getResourceAsStream(file);
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return player;
    }

    /**
     * Track 3 also vibrates when vibration is on. With sound on, the current player is stopped,
     * closed and replaced by one for /<track>.mid; with sound off nothing changes, including
     * currentTrack.
     */
    public final void playTrack(int track) {
        if (vibrationEnabled && track == 3) {
            vibrate();
        }
        try {
            if (soundEnabled) {
                if (tracks[currentTrack] != null) {
                    tracks[currentTrack].stop();
                    tracks[currentTrack].close();
                    tracks[currentTrack] = null;
                }
                currentTrack = track;
                tracks[currentTrack] = createPlayer(new StringBuffer().append("/").append(currentTrack).append(".mid").toString());
                tracks[currentTrack].start();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void vibrate() {
        try {
            GameMIDlet.display.vibrate(300);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Missing players and stop failures are ignored.
     */
    public final void stopTrack(int track) {
        try {
            tracks[track].stop();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Saves the game record named by mode, then the options record.
     */
    public final void saveAll() {
        if (multiplayer) {
            saveGame("MultiPlLevel");
        } else {
            saveGame("CompanyLevel");
        }
        saveOptions();
    }

    /**
     * Loading phases, one per tick except phase 0: phase 0 decodes images up to firstTileImage - 1
     * within the tick's budget, 1 loads the options and the text renderer, 2 further texts and the
     * main menu, 3 the other menus, and 4 starts the music and the splash state. Phases 0 to 3
     * each add 300 to loadProgress when they finish.
     */
    public final int runLoadStep(int step) {
        switch (step) {
            case 0:
                while (now < nextFrameTime) {
                    if (nextResource >= firstTileImage) {
                        step = 1;
                        loadProgress += 300;
                        break;
                    }
                    loadProgress = (int) (loadProgress + resourceIndex[nextResource][1]);
                    try {
                        loadImages(nextResource, 1);
                    } catch (Exception ex) {
                    }
                    now = System.currentTimeMillis();
                }
                break;
            case 1:
                loadOptions();
                noGameInProgress = true;
                try {
                    textRenderer = new TextRenderer("/text.res");
                    textRenderer.loadTexts(0, 62);
                } catch (Exception ex) {
                }
                step = 2;
                loadProgress += 300;
                break;
            case 2:
                try {
                    textRenderer.loadTexts(85, 1);
                    textRenderer.loadTexts(63, 1);
                    textRenderer.loadTexts(61, 2);
                    textRenderer.loadTexts(86, 13);
                    textRenderer.loadTexts(84, 1);
                    textRenderer.loadTexts(65, 2);
                    textRenderer.loadTexts(69, 7);
                    textRenderer.loadTexts(76, 1);
                } catch (Exception ex) {
                }
                menuMain = new Menu(7, 26);
                // No game is running yet, so resume is hidden, continue is hidden when there is no
                // saved level, and the selection starts on item 27.
                menuMain.setHidden(26, true);
                if (savedLevel < 0) {
                    menuMain.setHidden(28, true);
                }
                menuMain.selectItem(27);
                menuMain.maxVisible = 6;
                layoutMenu(menuMain);
                step = 3;
                loadProgress += 300;
                break;
            case 3:
                menuAbility = new Menu(5, 33);
                menuSpecial = new Menu(4, 38);
                layoutMenu(menuSpecial);
                menuGameMode = new Menu(3, 42);
                layoutMenu(menuGameMode);
                menuOptions = new Menu(5, 48);
                // Only one item of each options pair is shown, matching the loaded flags; the
                // selection starts on the last item.
                menuOptions.setHidden(50, !vibrationEnabled);
                menuOptions.setHidden(51, vibrationEnabled);
                menuOptions.setHidden(48, !soundEnabled);
                menuOptions.setHidden(49, soundEnabled);
                layoutMenu(menuOptions);
                menuOptions.selectedIndex = menuOptions.itemCount - 1;
                menuDifficulty = new Menu(3, 45);
                layoutMenu(menuDifficulty);
                menuUnit = new Menu(11, 15);
                menuUnit.maxVisible = 6;
                layoutMenu(menuUnit);
                step = 4;
                loadProgress += 300;
                break;
            case 4:
                playTrack(0);
                setState(3);
                break;
            default:
                break;
        }
        return step;
    }
}
