/*
 * Runs a turn-based unit game on a 102 by 80 pixel canvas. A thread started by start calls tick,
 * handleInput and repaint every 62 ms, and the int screen decides what each of those does.
 * changeScreen is the one switch between screens: it runs exit work for the screen being left,
 * then entry work for the new one, and either may redirect to another screen. Startup streams pack
 * images, text pages, menus and MIDI tracks a slice per tick; a level is then read from a binary
 * map file into terrain, units, win and loss rules and a table of timed texts. Movement reach is a
 * flood fill of remaining points into moveCost, which drawMap outlines and startPath walks back,
 * while options and one save slot per mode live in record stores.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * Set by the constructor; getInstance returns the most recently constructed canvas.
    */
   public static GameCanvas instance;
   /**
    * Seeded once from the clock at class load; randomInt draws from it.
    */
   public static Random random = new Random(System.currentTimeMillis());
   /**
    * Clock time read at the start of each loop pass in run. tick, handleInput, updateScroll and
    * the loading loops compare their deadlines against it, and the loading loops also refresh it
    * after every entry they read.
    */
   public static long frameTime;
   /**
    * Top-left pixel of the minimap on screens 28 and 32, recomputed by updateViewport from the
    * scroll position.
    */
   public int minimapX;
   public int minimapY;
   /**
    * Screen width or height minus the minimap size at 8 pixels per tile. A positive value means
    * the minimap fits and is centred; otherwise it slides with the scroll. Set on entry to screens
    * 28 and 32.
    */
   public int fitX;
   public int fitY;
   /**
    * True while no level is in play: set during startup and on several ways out of a level,
    * cleared when screen 4 loads a level. It hides or shows main menu entries 26 and 28 and makes
    * screen 38 save only the options instead of the level.
    */
   public boolean finished;
   /**
    * Set on entry to screen 27; the exit step of screen 4 then restores the save slot instead of
    * starting the level fresh, and clears it.
    */
   public boolean resumeRequested = false;
   /**
    * Campaign level kept in the options record, -1 for none. saveGame stores 100 here after a
    * multiplayer save while it was -1, and the start menu treats 100 like -1 by resuming at level
    * 1.
    */
   public int savedLevel = -1;
   /**
    * Campaign level 1 to 10; the map resource is "/level" followed by this number, and nextLevel
    * ends the campaign after 10.
    */
   public int levelNumber = 1;
   /**
    * Text page of the briefing on screen 33: 101 for multiplayer, 102 plus level minus 1 for the
    * campaign, so level 3 uses page 104.
    */
   public int briefingPage = 0;
   /**
    * Total size of pack entries 1 to 6, the part streamed during startup; everything after them is
    * streamed on screen 11.
    */
   public int resourceBytes;
   /**
    * Denominator of the progress bars. At startup it is resourceBytes plus 3600, matching the
    * twelve steps of 300 that advanceInit adds (one for each of sections 0 to 3 and one per MIDI
    * track); before screen 11 it is totalSize minus resourceBytes.
    */
   public int loadTotal;
   public boolean spareFlag = false;
   public Thread thread = null;
   /**
    * Time of the next game tick. run moves it 62 ms past the current time before calling tick, and
    * the loading loops treat it as the deadline for their work in that tick.
    */
   public long nextTick;
   /**
    * Screen 3 leaves by itself once frameTime passes this, ten seconds after it was entered.
    */
   public long messageDeadline;
   public long pauseStart;
   /**
    * End of the current one-second window; when it passes, fps takes the number of ticks counted
    * in the window that just ended.
    */
   public long fpsWindowEnd;
   public int frameCount;
   public int fps;
   /**
    * Current screen id; paint, tick, handleInput and handleMenuKey each switch on it. Moving
    * between screens through changeScreen runs their exit and entry work; the few places that
    * assign it directly skip that work.
    */
   public int screen;
   /**
    * Screen that was current before the last changeScreen or pushScreen; restoreScreen returns to
    * it.
    */
   public int prevScreen;
   /**
    * One row per pack entry: [0] the byte offset of its data in the pack, [1] its size in bytes.
    * Filled by openResource and dropped by closeResources.
    */
   private long[][] resourceTable;
   public short resourceCount;
   /**
    * Decoded pack entries by index. Entries 0 to 6 are loaded during startup and the rest on
    * screen 11; entries 0 and 1 are released when screen 3 is left.
    */
   public Image[] images;
   private InputStream resourceStream;
   /**
    * Index of the pack entry at which resourceStream is positioned, one past the last entry read.
    * loadImages uses it to decide whether to skip forward or reopen the pack.
    */
   public int resourceIndex;
   public String resourcePath;
   public int totalSize;
   /**
    * Numerator of the progress bars on screens 2 and 11. It starts at 1 and grows by each entry's
    * size and by fixed steps of 300.
    */
   public int progress = 1;
   public boolean soundOn = true;
   public boolean sfxOn = true;
   /**
    * Bit mask of held keys kept by keyPressed and keyReleased: 1 left, 2 right, 4 up, 8 down, 16
    * fire, 32 key code -1, 64 key code -4, 128 pound, 256 star, 512 keypad 0. Keypad 1, 3, 7 and 9
    * set two direction bits at once.
    */
   public short keysDown;
   /**
    * keysDown as it was at the end of the previous handleInput, so the two differ only in a tick
    * in which a key went down or up.
    */
   public short keysPrev;
   /**
    * The two armies. Index 1 is replaced by multiArmy or cpuArmy on every level load, depending on
    * multiplayer.
    */
   public Army[] sides;
   public Army multiArmy;
   public ComputerArmy cpuArmy;
   /**
    * Side whose turn it is, toggled by endTurn. humanSide is the side whose view is drawn (fog,
    * markers, icons): set to 0 in the campaign and to the active side in multiplayer.
    */
   public int activeSide;
   public int humanSide;
   public SlotSelector mainMenu;
   public SlotSelector unitMenu;
   public SlotSelector unitActionMenu;
   public SlotSelector orderMenu;
   public SlotSelector startMenu;
   public SlotSelector optionsMenu;
   public SlotSelector difficultyMenu;
   /**
    * Order type picked in the order menu: entries 38, 39 and 40 give 0, 1 and 2. It is passed to
    * setTarget on screen 32.
    */
   public int strikeType = 0;
   /**
    * Counts single turns from 0 at level start, one per endTurn. turn >> 1 is the number of full
    * rounds, which levelTable triggers are compared with.
    */
   public int turn;
   /**
    * Tiles drawn across and down: the screen size divided by the tile size plus one, to cover a
    * partly scrolled tile. With 16-pixel tiles that is 7 by 6.
    */
   public int visibleCols;
   public int visibleRows;
   public int mapRows;
   public int mapCols;
   /**
    * Map size in pixels, mapCols or mapRows times the tile size; maxScrollX and maxScrollY are
    * these minus the 102 by 80 screen.
    */
   public int mapWidthPx;
   public int mapHeightPx;
   /**
    * Tile size in pixels. loadMap is called only with 16 by 16 here, and every pixel and tile
    * conversion multiplies or divides by these.
    */
   public byte tileW;
   public byte tileH;
   public int scrollX;
   public int scrollY;
   public int maxScrollX;
   public int maxScrollY;
   /**
    * Direction bits (the low four of the key mask) that updateScroll acts on in the current tick;
    * copied from keyDirs every tick and adjusted by mergeKeys.
    */
   public short scrollKeys = 0;
   /**
    * Last direction mask from key handling or readDirKeys; updateScroll reads it every tick to
    * step the cursor.
    */
   public short keyDirs = 0;
   /**
    * Last cursor step per axis in pixels; updateScroll sets them to the tile size.
    */
   public int stepX;
   public int stepY;
   /**
    * Cursor margins for clampScroll: the view scrolls so the cursor stays at least minScroll
    * pixels from the left or top edge of the view and at most scrollSpan pixels from it.
    */
   public int minScrollX;
   public int scrollSpanX;
   public int minScrollY;
   public int scrollSpanY;
   /**
    * Image index of each tile, indexed [col][row]. loadLevel adds firstSpriteIndex to the file
    * value, and tileType maps index ranges to movement types. Allocated for 20 columns by 22 rows.
    */
   public byte[][] terrain;
   /**
    * Movement points left after reaching each tile, [col][row]; -1 means unreachable or not
    * computed. Filled by computeMoves; the action menu also writes it as a marker layer.
    */
   public byte[][] moveCost;
   /**
    * True when moveCost does not hold a complete flood fill; startPath refuses to trace while it
    * is set.
    */
   public boolean costDirty;
   /**
    * Earliest time a held scroll key repeats. A fresh key press sets it to 0, so the first repeat
    * comes on the very next unchanged tick and later ones every 250 ms.
    */
   public long nextKeyTime = 0L;
   public int cursorX;
   public int cursorY;
   /**
    * Cursor look in drawMap: 0 none, 1 corner brackets, 2 target image, 3 rotating arcs.
    * updateCursorTarget chooses it from what lies under the cursor.
    */
   public byte cursorMode;
   public int halfTileW;
   public int halfTileH;
   public int gridStepX;
   public int gridStepY;
   public int markW;
   public int markH;
   /**
    * Toggles between 0 and 1 every 100 ms in updateScroll. It pulses the cursor brackets and the
    * selected unit's minimap dot by one pixel and blinks the selection icon.
    */
   public int blinkPhase;
   /**
    * Frame counter 0 to 11 for the rotating cursor, advanced once per paint in cursor mode 3.
    */
   public int animFrame;
   public long nextBlink = 0L;
   public long spareTime = 0L;
   public int spareCount = 0;
   public byte menuCursor = 0;
   /**
    * Eight unit stats copied on entry to screen 34, shown one at a time by menuCursor with label
    * page 53 plus the index.
    */
   public int[] statBuf = new int[8];
   /**
    * Stat shown on screen 37, 0 to 3, wrapping at both ends.
    */
   public byte statIndex = 0;
   /**
    * Fixed pool of 20 unit slots, allocated once on screen 2 and refilled by place on every level
    * load.
    */
   public GameUnit[] units = null;
   /**
    * Slots in use by the level. The first activeUnits slots belong to the two armies, players
    * first and then enemies; the rest up to unitCount are placed with player id 2.
    */
   public int unitCount;
   public int activeUnits;
   /**
    * Tiles of a path traced by startPath, [0] col and [1] row. Each of the seven rows gets a fresh
    * int[3] when a level loads. pathLen is the index of the last row filled, -1 for none.
    */
   public int[][] pathBuf = new int[7][];
   public int pathLen = -1;
   /**
    * Work list of the flood fill in computeMoves: int[3] nodes {col, row, flag}, where flag 1
    * marks a finished node that findFreeNode may reuse.
    */
   public Vector openList = new Vector(10);
   /**
    * Rows in levelTable for this level: the synthetic row 0 plus the count read from the file.
    */
   public int levelCount;
   /**
    * Timed level texts, one row each. [0] is the round (turn >> 1) that triggers the row; 0 chains
    * it to the row before, row 0 holds -1, and -2 marks where the rows shown on screen 40 begin.
    * [1] picks heading page 61 when 1, else 62. [2] is the text page minus 113.
    */
   public int[][] levelTable = new int[25][3];
   /**
    * Row of levelTable being shown, or waited for next.
    */
   private int levelPos;
   public PagedText text;
   /**
    * levelPos to return to after the recap opened from unit menu entry 19; -1 while no recap is
    * open.
    */
   private int savedLevelPos;
   /**
    * Icon selectors for drawPrevArrow (dialogState) and drawNextArrow (overlay). On screen 5
    * overlay also decides what key code -4 does: 2 cancels, 3 cycles targets, 4 ends the turn.
    */
   public int dialogState;
   public int overlay;
   /**
    * Next-arrow icon of screen 32, set to 11 on entry.
    */
   public int pendingOverlay;
   /**
    * Selects the "/levelm" map, multiArmy as side 1, the MultiPlLevel save slot and screen 35
    * between turns.
    */
   public boolean multiplayer;
   /**
    * Passed to the armies' setup when a level is read. Set before a new or replayed level and
    * cleared once the level has loaded.
    */
   public boolean freshLevel = true;
   /**
    * Walking animation state shared by every moving unit of category 0; drawMap advances it.
    */
   public int blinkSwap;
   public int spriteFrame;
   /**
    * Position reached in cheatWinKeys or cheatRevealKeys on screen 34.
    */
   public int comboIndex;
   /**
    * Each value is a whole key mask as built by keyPressed: 2 is right and 8 is down, while 10 and
    * 5 come from keypad 9 and keypad 1.
    */
   public int[] cheatWinKeys = {2, 6, 10, 8};
   public int[] cheatRevealKeys = {10, 5, 5};
   /**
    * Cursor of the difficulty menu when a campaign starts, 0 to 2. It is saved with the game and
    * selects text page 80 plus it on screen 45.
    */
   public int difficulty = 0;
   public Image buffer;
   /**
    * Ends the run loop when set; screen 38 sets it together with clearing thread.
    */
   public boolean quitRequested;
   /**
    * Startup section for advanceInit, 0 to 4.
    */
   public int loadStep;
   /**
    * Guards paint against re-entry while a frame is being drawn.
    */
   public boolean painting;
   /**
    * Text page of the multiplayer result on screen 43.
    */
   public int resultPage = 0;
   /**
    * Win rule read from the level and checked by checkObjective. winCount is the number of listed
    * units needed, and triggerCount how many are listed.
    */
   public byte winCondition;
   public byte winCount;
   public byte triggerCount;
   public GameUnit[] triggerUnits = new GameUnit[20];
   /**
    * Inclusive tile rectangle used by win conditions 2 and 3.
    */
   public byte winMinX;
   public byte winMinY;
   public byte winMaxX;
   public byte winMaxY;
   /**
    * Loss rule read from the level and checked by isLevelLost. Rule 1 needs surCount of the listed
    * units dead; rule 2 needs surCount of them inside the surMin/surMax rectangle.
    */
   public byte survivalCondition;
   public byte surCount;
   public byte surUnitCount;
   public GameUnit[] survivalUnits = new GameUnit[20];
   public byte surMinX;
   public byte surMinY;
   public byte surMaxX;
   public byte surMaxY;
   /**
    * Scratch list of unit ids read from the level. The win list is resolved into triggerUnits
    * before the loss list overwrites it.
    */
   public byte[] unitIds = new byte[20];
   /**
    * Unit for which computeMoves opened the action menu (screen 20).
    */
   public GameUnit selectedUnit;
   /**
    * Index of the living, visible unit under the cursor, or -1; found by updateCursorTarget.
    */
   public int targetUnit;
   /**
    * Attackable unit picked while cycling targets, -1 when there is none; targetCount is how many
    * such units exist.
    */
   public int hoverUnit = -1;
   public int targetCount = 0;
   /**
    * Pack entries below this index load during startup. Level files store tile images relative to
    * it, and screen 33 checks whether this entry is loaded to know if the rest of the pack is.
    */
   public static int firstSpriteIndex = 7;
   /**
    * Track last started by playMusic; during startup it also counts the tracks created so far.
    */
   public int musicIndex = 0;
   /**
    * Eight MIDI tracks, /0.mid to /7.mid, created one per tick by advanceInit.
    */
   public Player[] music = new Player[8];

   /**
    * Sets cursor and movement defaults and registers itself as the shared instance. Screen 0 has
    * no case in paint, so nothing is drawn until start switches to 19.
    */
   public GameCanvas() {
      this.cursorMode = 1;
      this.blinkPhase = 0;
      this.animFrame = 0;
      this.stepX = 6;
      this.stepY = 6;
      this.costDirty = true;
      this.loadStep = 0;
      this.painting = false;
      this.targetUnit = -1;
      GameCanvas.instance = this;
      this.prevScreen = 0;
      this.screen = 0;
      this.buffer = Image.createImage(102, 80);
   }

   public static GameCanvas getInstance() {
      return GameCanvas.instance;
   }

   /**
    * Returns 0 when max is not positive. Otherwise the division maps the full int range onto -max
    * to max and abs folds it, so 0 to max - 1 come out roughly evenly and max itself only for a
    * few extreme values. randomInt(10) divides by 214748364.
    */
   public static final int randomInt(int max) {
      return max > 0 ? Math.abs(GameCanvas.random.nextInt() / (Integer.MAX_VALUE / max)) : 0;
   }

   /**
    * Switches to screen 19 before the thread runs, so the pack is already open when the first tick
    * moves on to screen 2. The canvas is shown afterwards.
    */
   public void start() {
      try {
         this.changeScreen(19);
         this.thread = new Thread(this);
         this.thread.start();
         this.quitRequested = false;
         GameMIDlet.setDisplayable(this);
      } catch (Exception e) {
      }

   }

   /**
    * Returns to the screen saved by pushScreen, without changeScreen's exit and entry work.
    */
   public void restoreScreen() {
      this.screen = this.prevScreen;
   }

   /**
    * Parks the game on screen 15, which paint, tick and handleInput have no case for, so nothing
    * moves until restoreScreen. pauseStart records when this happened.
    */
   public void pushScreen() {
      this.prevScreen = this.screen;
      this.pauseStart = System.currentTimeMillis();
      this.screen = 15;
   }

   /**
    * Game loop. It runs until thread is replaced or cleared or quitRequested is set, polls every
    * 10 ms, and runs one tick of logic, input and painting each time 62 ms have passed, so at most
    * about 16 ticks a second.
    */
   public void run() {
      Thread current = Thread.currentThread();
      this.quitRequested = false;

      while(current == this.thread && !this.quitRequested) {
         GameCanvas.frameTime = System.currentTimeMillis();
         // Once a second fps takes the number of ticks in the past second.
         if (GameCanvas.frameTime >= this.fpsWindowEnd) {
            this.fpsWindowEnd = GameCanvas.frameTime + 1000L;
            this.fps = this.frameCount;
            this.frameCount = 0;
         }

         // nextTick is set before tick runs, so the loading loops can use the rest of these 62 ms
         // as their budget.
         if (GameCanvas.frameTime >= this.nextTick) {
            this.nextTick = GameCanvas.frameTime + 62L;
            ++this.frameCount;
            this.tick();
            this.handleInput();
            // serviceRepaints makes paint finish before the loop continues, so logic and drawing
            // do not overlap.
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Closes the pack stream and forgets its table. It needs an open pack, since it uses the stream
    * without a check.
    */
   public void closeResources() throws Exception {
      this.resourceStream.close();
      this.resourceStream = null;
      this.resourceTable = null;
      this.resourceCount = 0;
      this.resourceIndex = 0;
   }

   /**
    * Opens a pack and reads its header: a short entry count, then two longs per entry, offset and
    * size. The stream is left just past the header, and totalSize becomes the sum of all sizes.
    */
   public void openResource(String resourcePath) throws Exception {
      if (this.resourceStream != null) {
         this.closeResources();
      }

      this.resourcePath = resourcePath;
      this.resourceStream = this.getClass().getResourceAsStream(resourcePath);
      DataInputStream in = new DataInputStream(this.resourceStream);
      this.resourceCount = in.readShort();
      this.totalSize = 0;
      this.resourceTable = new long[this.resourceCount][2];

      for(int i = 0; i < this.resourceCount; ++i) {
         this.resourceTable[i][0] = in.readLong();
         this.resourceTable[i][1] = in.readLong();
         this.totalSize += this.resourceTable[i][1];
      }
   }

   /**
    * Decodes count entries from start into images and returns the index after the last one. The
    * stream must sit at the offset of entry resourceIndex: going backwards reopens the pack and
    * skips to the absolute offset, going forwards skips the gap. Example: positioned at entry 3,
    * start 5 skips offset[5] minus offset[3] bytes.
    */
   public int loadImages(int start, int count) throws Exception {
      if (this.resourceIndex != start) {
         if (this.resourceIndex > start) {
            if (this.resourceStream != null) {
               this.resourceStream.close();
            }

            this.resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
            new DataInputStream(this.resourceStream).skipBytes((int)this.resourceTable[start][0]);
         } else {
            new DataInputStream(this.resourceStream).skipBytes((int)(this.resourceTable[start][0] - this.resourceTable[this.resourceIndex][0]));
         }
      }

      // The buffer starts at the size of the first requested entry and only grows, to the largest
      // entry read.
      byte[] bytes = new byte[(int)this.resourceTable[start][1]];
      // count is cut to the entries left; start itself must be a valid index, since its row is
      // read for the buffer size first.
      if (start + count > this.resourceCount) {
         count = this.resourceCount - start;
      }

      this.resourceIndex = start + count;

      for(int i = start; i < this.resourceIndex; ++i) {
         if (bytes.length < (int)this.resourceTable[i][1]) {
            bytes = new byte[(int)this.resourceTable[i][1]];
         }

         // Each entry is read whole from the current position with no skip in between, so
         // consecutive entries must lie back to back in the pack.
         new DataInputStream(this.resourceStream).readFully(bytes, 0, (int)this.resourceTable[i][1]);
         this.images[i] = Image.createImage(bytes, 0, (int)this.resourceTable[i][1]);
      }

      return this.resourceIndex;
   }

   /**
    * Reads sound, effects and savedLevel from the first record. When the store is new and empty,
    * or any read fails, the fields keep their values and the store is closed quietly. Opening with
    * create set also makes the store exist for saveOptions, which opens without creating.
    */
   public void loadOptions() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("options", true);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
         DataInputStream dis = new DataInputStream(bais);
         this.soundOn = dis.readBoolean();
         this.sfxOn = dis.readBoolean();
         this.savedLevel = dis.readInt();
         rs.closeRecordStore();
      } catch (Exception e) {
         closeStore(rs);
      }

   }

   /**
    * Replaces every record with a single one holding the three values loadOptions reads, in the
    * same order.
    */
   public void saveOptions() {
      RecordStore rs = null;
      try {
         // Opens without creating, so it relies on the store that loadOptions created during
         // startup; without it nothing is saved.
         rs = RecordStore.openRecordStore("options", false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            rs.deleteRecord(re.nextRecordId());
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeBoolean(this.soundOn);
         dos.writeBoolean(this.sfxOn);
         dos.writeInt(this.savedLevel);
         rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         rs.closeRecordStore();
      } catch (Exception e) {
         closeStore(rs);
      }

   }

   /**
    * Sets the keysDown bits for a key: arrows through getGameAction, the other keys by key code.
    * Key codes -1 and -4 are tested before FIRE, so even if one of them maps to FIRE it sets only
    * its own bit.
    */
   public void keyPressed(int keyCode) {
      int key = this.getGameAction(keyCode);
      if (Canvas.LEFT == key) {
         this.keysDown = (short)(this.keysDown | 1);
      }

      if (Canvas.RIGHT == key) {
         this.keysDown = (short)(this.keysDown | 2);
      }

      if (Canvas.UP == key) {
         this.keysDown = (short)(this.keysDown | 4);
      }

      if (Canvas.DOWN == key) {
         this.keysDown = (short)(this.keysDown | 8);
      }

      // Keypad 1 sets left and up (1 and 4, mask 5); keypad 3, 7 and 9 likewise give right and up
      // 6, left and down 9, right and down 10.
      if (Canvas.KEY_NUM1 == keyCode) {
         this.keysDown = (short)(this.keysDown | 5);
      }

      if (Canvas.KEY_NUM3 == keyCode) {
         this.keysDown = (short)(this.keysDown | 6);
      }

      if (Canvas.KEY_NUM7 == keyCode) {
         this.keysDown = (short)(this.keysDown | 9);
      }

      if (Canvas.KEY_NUM9 == keyCode) {
         this.keysDown = (short)(this.keysDown | 10);
      }

      if (Canvas.KEY_POUND == keyCode) {
         this.keysDown = (short)(this.keysDown | 128);
      }

      if (Canvas.KEY_STAR == keyCode) {
         this.keysDown = (short)(this.keysDown | 256);
      }

      if (Canvas.KEY_NUM0 == keyCode) {
         this.keysDown = (short)(this.keysDown | 512);
      }

      if (-1 == keyCode) {
         this.keysDown = (short)(this.keysDown | 32);
      } else if (-4 == keyCode) {
         this.keysDown = (short)(this.keysDown | 64);
      } else if (Canvas.FIRE == key) {
         this.keysDown = (short)(this.keysDown | 16);
      }

   }

   /**
    * Clears the bits keyPressed set, using the complements of the same values.
    */
   public void keyReleased(int keyCode) {
      int key = this.getGameAction(keyCode);
      if (Canvas.LEFT == key) {
         this.keysDown = (short)(this.keysDown & -2);
      }

      if (Canvas.RIGHT == key) {
         this.keysDown = (short)(this.keysDown & -3);
      }

      if (Canvas.UP == key) {
         this.keysDown = (short)(this.keysDown & -5);
      }

      if (Canvas.DOWN == key) {
         this.keysDown = (short)(this.keysDown & -9);
      }

      // Releasing a diagonal clears both of its direction bits, even while the matching arrow key
      // is still held.
      if (Canvas.KEY_NUM1 == keyCode) {
         this.keysDown = (short)(this.keysDown & -6);
      }

      if (Canvas.KEY_NUM3 == keyCode) {
         this.keysDown = (short)(this.keysDown & -7);
      }

      if (Canvas.KEY_NUM7 == keyCode) {
         this.keysDown = (short)(this.keysDown & -10);
      }

      if (Canvas.KEY_NUM9 == keyCode) {
         this.keysDown = (short)(this.keysDown & -11);
      }

      if (Canvas.KEY_POUND == keyCode) {
         this.keysDown = (short)(this.keysDown & -129);
      }

      if (Canvas.KEY_STAR == keyCode) {
         this.keysDown = (short)(this.keysDown & -257);
      }

      if (Canvas.KEY_NUM0 == keyCode) {
         this.keysDown = (short)(this.keysDown & -513);
      }

      if (-1 == keyCode) {
         this.keysDown = (short)(this.keysDown & -33);
      } else if (-4 == keyCode) {
         this.keysDown = (short)(this.keysDown & -65);
      } else if (Canvas.FIRE == key) {
         this.keysDown = (short)(this.keysDown & -17);
      }

   }

   /**
    * Draws the current screen on the 102 by 80 canvas. Each case layers the map, panels, wrapped
    * text and arrow icons; screens without a case draw nothing.
    */
   public void paint(Graphics g) {
      if (this.painting) {
         return;
      }

      this.painting = true;
      switch(this.screen) {
      case 1:
         this.drawMenu(g, this.mainMenu, 0, 0, 102, 80);
         break;
      case 2:
      case 19:
         g.setColor(16777215);
         g.fillRect(0, 0, 102, 80);
         // Entry 0 is the only decoded image when screen 19 is painted; both screens centre it.
         g.drawImage(this.images[0], 51, 40, Graphics.HCENTER | Graphics.VCENTER);
         if (this.screen == 2) {
            g.setColor(0);
            g.drawRect(23, 68, 54, 7);
            g.setColor(187);
            // Bar width is 51 * progress / loadTotal. progress gains every early entry's size plus
            // twelve steps of 300 and starts at 1, so it ends at loadTotal plus 1 and the bar
            // reaches 51 pixels.
            g.fillRect(25, 70, 51 * this.progress / this.loadTotal, 4);
         }
         break;
      case 3:
         g.drawImage(this.images[1], 0, 0, 0);
         break;
      case 4:
         g.setColor(0);
         g.fillRect(0, 0, 102, 80);
         this.drawDialogTitle(g, 64, 51, 40);
         break;
      case 5:
         this.drawMap(g);
         // Map first, then the active army's own drawing on top.
         this.sides[this.activeSide].draw(g, this.images);
         break;
      case 6:
      case 7:
         // Text panel wider than the screen (x -10, width 122), with the text centred by tab 1.
         this.drawPanelWithPortrait(g, -10, 0, 122, 80, 1);
         this.drawNextArrow(g, this.overlay);
         break;
      case 11: {
         g.setColor(0);
         g.fillRect(0, 0, 102, 80);
         this.drawPanelWithPortrait(g, 0, 0, 102, 70, 4);
         // Loading bar of screen 11 under the briefing text, 82 pixels at full progress.
         int barWidth = 82;
         g.setColor(16777215);
         g.drawRect((102 - barWidth - 3) / 2, 72, barWidth + 3, 7);
         g.setColor(187);
         g.fillRect((102 - barWidth) / 2, 74, barWidth * this.progress / this.loadTotal, 4);
         break;
      }
      case 20:
         this.drawMap(g);
         this.drawMenuAt(g, this.unitActionMenu, -10, 0);
         this.drawNextArrow(g, 2);
         break;
      case 21:
         this.drawMenu(g, this.mainMenu, 0, 0, 102, 80);
         this.drawMenuAt(g, this.optionsMenu, 20, 10);
         break;
      case 22:
         this.drawMenu(g, this.unitMenu, 0, 0, 102, 80);
         this.drawPrevArrow(g, this.dialogState);
         break;
      case 23:
         g.setColor(10526880);
         this.drawMenu(g, this.orderMenu, 0, 0, 102, 80);
         break;
      case 24:
         this.drawMenu(g, this.mainMenu, 0, 0, 102, 80);
         this.drawMenuAt(g, this.startMenu, 10, 10);
         break;
      case 25:
         this.drawMenu(g, this.mainMenu, 0, 0, 102, 80);
         this.drawDialogBox(g, 51, 40);
         this.drawPrevArrow(g, this.dialogState);
         this.drawNextArrow(g, this.overlay);
         break;
      case 26:
         this.drawMap(g);
         this.drawDialogTitle(g, 63, 51, 40);
         break;
      case 28:
         this.drawMinimap(g, 8, this.minimapX, this.minimapY);
         g.setColor(16777215);
         // Frame of the visible area on the minimap: the scroll position and the 102 by 80 screen
         // scaled to 8 pixels per tile. With 16-pixel tiles it is 50 by 39 pixels and moves 1
         // pixel for every 2 scrolled.
         g.drawRect(this.minimapX + this.scrollX * 8 / this.tileW, this.minimapY + this.scrollY * 8 / this.tileH, 816 / this.tileW - 1, 640 / this.tileH - 1);
         this.drawPrevArrow(g, this.dialogState);
         break;
      case 29:
         this.drawMap(g);
         this.drawStatusPanel(g);
         this.drawPrevArrow(g, this.dialogState);
         this.drawNextArrow(g, this.overlay);
         break;
      case 31:
         this.drawMap(g);
         this.drawDialogTitle(g, 86, 51, 40);
         this.drawNextArrow(g, this.overlay);
         this.drawPrevArrow(g, this.dialogState);
         break;
      case 32:
         this.drawMinimap(g, 8, this.minimapX, this.minimapY);
         g.setColor(16777215);
         // Frame around the cursor's tile, one 8-pixel minimap cell.
         g.drawRect(this.minimapX + this.cursorX * 8 / this.tileW, this.minimapY + this.cursorY * 8 / this.tileH, 7, 7);
         this.drawPrevArrow(g, this.dialogState);
         this.drawNextArrow(g, this.pendingOverlay);
         break;
      case 33:
         this.drawPanelWithPortrait(g, 0, 0, 102, 80, 4);
         this.drawPrevArrow(g, 9);
         break;
      case 34: {
         GameUnit stats = this.units[this.targetUnit];
         this.drawPanel(g, 0, 0, 102, 80);
         this.text.drawText(g, 51, 7, 1);
         // Layout below the title: a rule at y, the stat label and value 14 lower, and an up and a
         // down arrow drawn from lines above and below them.
         int y = 7 + this.text.getLineHeight() + 2;
         g.setColor(0);
         g.fillRect(15, y, 72, 1);
         this.text.drawPage(g, 53 + this.menuCursor, 78, y + 14, 8);
         this.text.drawInt(g, this.statBuf[this.menuCursor], 78, y + 14, 4);
         g.drawLine(51, y + 12, 51, y + 5);
         g.drawLine(51, y + 3, 48, y + 8);
         g.drawLine(51, y + 3, 54, y + 8);
         g.drawLine(51, y + 14 + 12, 51, y + 21 + 12);
         g.drawLine(51, y + 23 + 12, 48, y + 18 + 12);
         g.drawLine(51, y + 23 + 12, 54, y + 18 + 12);
         this.drawPrevArrow(g, this.dialogState);
         break;
      }
      case 35:
         g.setColor(0);
         g.fillRect(0, 0, 102, 80);
         this.drawDialogBox(g, 51, 40);
         break;
      case 36:
         this.drawMenu(g, this.mainMenu, 0, 0, 102, 80);
         this.drawMenuAt(g, this.difficultyMenu, 10, 10);
         break;
      case 37: {
         this.drawPanel(g, 0, 0, 102, 80);
         g.setColor(0);
         this.text.drawPage(g, 9, 51, 10, 1);
         this.text.drawPage(g, 10 + this.statIndex, 10, 40, 4);
         this.text.lineWidth(10 + this.statIndex);
         // The progress bar shows only below level 5. ratio is progress toward the next level in
         // thousandths of its cost from Army.LEVEL_COSTS: progress 30 of cost 120 gives 250 and a
         // 20-pixel bar out of 80.
         if (this.sides[this.activeSide].levels[this.statIndex] < 5) {
            int ratio = this.sides[this.activeSide].progress[this.statIndex] * 1000 / Army.LEVEL_COSTS[this.statIndex][this.sides[this.activeSide].levels[this.statIndex]];
            g.setColor(0, 0, 0);
            g.fillRect(10, 53, 82, 6);
            g.setColor(233, 210, 169);
            g.fillRect(11, 54, 80, 4);
            g.setColor(0, 255, 0);
            g.fillRect(11, 54, 80 * ratio / 1000, 4);
         }

         g.setColor(0, 0, 0);
         g.drawLine(51, 35, 51, 28);
         g.drawLine(51, 26, 48, 31);
         g.drawLine(51, 26, 54, 31);
         g.drawLine(51, 61, 51, 68);
         g.drawLine(51, 70, 48, 65);
         g.drawLine(51, 70, 54, 65);
         this.drawPrevArrow(g, this.dialogState);
         break;
      }
      case 39:
      case 42:
         this.drawMap(g);
         this.drawDialogBox(g, 51, 40);
         this.drawNextArrow(g, this.overlay);
         this.drawPrevArrow(g, this.dialogState);
         break;
      case 40:
      case 41:
         this.drawMap(g);
         this.drawStatusPanel(g);
         this.drawNextArrow(g, this.overlay);
         break;
      case 43:
         this.drawMap(g);
         this.drawDialogBox(g, 51, 40);
         this.drawNextArrow(g, this.overlay);
         break;
      case 44:
         g.setColor(16776960);
         g.fillRect(0, 0, 102, 80);
         g.drawImage(this.images[169], 0, 0, 0);
         this.drawNextArrow(g, this.overlay);
         break;
      case 45:
         this.drawPanel(g, 0, 0, 102, 80);
         // Difficulty text centred: the lines of page 79 above the middle, the page for the chosen
         // difficulty below it.
         this.text.drawLines(g, 51, 40 - this.text.lineSpacing - this.text.getLineHeight() / 2, 0, this.text.getLineCount(), 1);
         this.text.drawPage(g, 80 + this.difficulty, 51, 40 + this.text.getLineHeight() / 2, 1);
         this.drawNextArrow(g, this.overlay);
         break;
      default:
         break;
      }

      this.painting = false;
   }

   /**
    * Per-tick work for screens that act without a key press: loading, timers, automatic
    * transitions and cursor movement on map screens.
    */
   public void tick() {
      switch(this.screen) {
      case 2:
         this.loadStep = this.advanceInit(this.loadStep);
         break;
      case 3:
         // Leaves the splash after the ten-second deadline set on entry; any key leaves earlier
         // through handleInput.
         if (this.messageDeadline < GameCanvas.frameTime) {
            this.changeScreen(1);
         }
         break;
      case 4:
         // Screen 4 lasts one painted frame. Its exit step in changeScreen loads the level, so the
         // title is on screen while the blocking load runs.
         if (this.multiplayer) {
            this.changeScreen(35);
         } else if (this.resumeRequested) {
            this.changeScreen(5);
         } else {
            this.changeScreen(29);
         }

         this.resumeRequested = false;
         break;
      case 5:
         // Moves the cursor along the held directions, then lets the active army update.
         if (this.sides[this.activeSide].busy) {
            this.updateScroll(8);
         } else {
            this.updateScroll(6);
         }

         this.sides[this.activeSide].update();
         break;
      case 11:
         // Streams the remaining pack entries one at a time until this tick's 62 ms are used up,
         // at least one per tick, then moves on to the briefing on screen 33. A read error is
         // ignored and the loop goes on with the next index.
         while(GameCanvas.frameTime < this.nextTick) {
            if (this.resourceIndex >= this.resourceCount) {
               this.changeScreen(33);
               break;
            }

            this.progress += this.resourceTable[this.resourceIndex][1];

            try {
               this.loadImages(this.resourceIndex, 1);
            } catch (Exception e) {
            }

            GameCanvas.frameTime = System.currentTimeMillis();
         }
         break;
      // Screen 19 is painted for one frame with the logo, then startup loading begins on screen 2.
      case 19:
         this.changeScreen(2);
         break;
      // Screen 26 also lasts one frame: its exit step saves the game, so the title is shown while
      // saving.
      case 26:
         this.changeScreen(5);
         break;
      case 28:
      case 32:
         // The minimap screens only move the cursor; the army's update is not called here.
         if (this.sides[this.activeSide].busy) {
            this.updateScroll(8);
         } else {
            this.updateScroll(6);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Runs once per tick after tick. When the key mask changed, the bits that went down are
    * dispatched by screen, then the bits that went up; when it did not, held keys repeat scrolling
    * and the minimap view moves.
    */
   public void handleInput() {
      if (this.keysPrev != this.keysDown) {
         // Bits set now but not in the last tick: with keysPrev 4 (up) and keysDown 20 (up and
         // fire), keyPressed is 16.
         short keyPressed = (short)((this.keysPrev ^ this.keysDown) & this.keysDown);
         if (keyPressed != 0) {
            switch(this.screen) {
            case 1:
            case 21:
            case 22:
            case 23:
            case 24:
            case 36:
               // Menu screens pass the pressed mask on unchanged; handleMenuKey needs it to equal
               // a single key value.
               this.handleMenuKey(keyPressed);
               break;
            case 3:
               this.changeScreen(1);
               break;
            case 5:
               // The army receives the whole held mask, not only the bits that just went down.
               this.sides[this.activeSide].handleKeys(this.keysDown);
               // On the human side's turn, with the army's action at 10, key code -1 opens the
               // unit menu and key code -4 acts according to overlay, which updateCursorTarget
               // keeps current.
               if ((keyPressed & 32) != 0 && this.activeSide == this.humanSide && this.sides[this.activeSide].action == 10) {
                  this.changeScreen(22);
                  break;
               }

               if ((keyPressed & 64) != 0 && this.activeSide == this.humanSide && this.sides[this.activeSide].action == 10) {
                  switch(this.overlay) {
                  case 2:
                     this.sides[this.activeSide].cancel();
                     break;
                  case 3:
                     // Passing hoverUnit - 1 makes nextTargetIndex start below the current target,
                     // so repeated presses step down through the attackable units and wrap around.
                     this.hoverUnit = this.nextTargetIndex(this.hoverUnit - 1);
                     this.cursorMode = 2;
                     this.sides[this.activeSide].busy = true;
                     this.sides[this.activeSide].action = 25;
                     break;
                  case 4:
                     this.endTurn();
                     break;
                  default:
                     break;
                  }
                  break;
               }

               // Star opens the minimap and keypad 0 the stats of the unit under the cursor, both
               // only on the human side's turn.
               if ((keyPressed & 256) != 0 && this.humanSide == this.activeSide) {
                  this.changeScreen(28);
                  break;
               }

               if ((keyPressed & 512) != 0 && this.humanSide == this.activeSide && this.targetUnit >= 0) {
                  this.changeScreen(34);
               }
               break;
            case 6:
            case 7:
               // Fire or key code -4 closes the text screen and unloads the page it loaded on
               // entry (84 or 85); up and down scroll by one step.
               if ((keyPressed & 16) == 0 && (keyPressed & 64) == 0) {
                  if ((keyPressed & 8) != 0) {
                     this.text.scrollDown(1);
                  } else if ((keyPressed & 4) != 0) {
                     this.text.scrollUp(1);
                  }

                  this.nextKeyTime = 0L;
               } else {
                  try {
                     if (this.screen == 6) {
                        this.text.unloadPages(84, 1);
                     } else {
                        this.text.unloadPages(85, 1);
                     }
                  } catch (Exception e) {
                  }

                  this.changeScreen(1);
               }
               break;
            case 11:
               // Screen 11 scrolls the briefing by two steps while loading; no key leaves it.
               if ((keyPressed & 8) != 0) {
                  this.text.scrollDown(2);
               } else if ((keyPressed & 4) != 0) {
                  this.text.scrollUp(2);
               }

               this.nextKeyTime = 0L;
               break;
            case 20:
               // Key code -4 closes the action menu: screen 5 first, then the army's cancel.
               if ((keyPressed & 64) != 0) {
                  this.changeScreen(5);
                  this.sides[this.activeSide].cancel();
               } else {
                  this.handleMenuKey(keyPressed);
               }
               break;
            case 25:
               if ((keyPressed & 64) != 0) {
                  this.changeScreen(1);
               } else if ((keyPressed & 32) != 0) {
                  // Confirming a new campaign over existing progress restarts at level 1 and asks
                  // for the difficulty.
                  this.levelNumber = 1;
                  this.changeScreen(36);
               }
               break;
            case 28:
               // Fire, star or key code -1 close the minimap.
               if ((keyPressed & 16) != 0 || (keyPressed & 256) != 0 || (keyPressed & 32) != 0) {
                  this.changeScreen(5);
               }
               break;
            case 41:
               // Screen 41 is reached when isLevelLost holds or a level is quit. Key code -4 ends
               // the level and goes to screen 39, and freshLevel makes a replay load the level
               // anew; only up and down continue into the scrolling below.
               if ((keyPressed & 64) != 0) {
                  this.finished = true;
                  this.freshLevel = true;
                  this.changeScreen(39);
                  break;
               }

               if ((keyPressed & 8) == 0 && (keyPressed & 4) == 0) {
                  break;
               }
               // scroll keys continue into the briefing handling
            case 29:
               // Up and down scroll the row text; other keys besides fire, -4 and -1 do nothing
               // more.
               if ((keyPressed & 8) != 0) {
                  this.text.scrollDown(1);
               } else if ((keyPressed & 4) != 0) {
                  this.text.scrollUp(1);
               }

               this.nextKeyTime = 0L;
               if ((keyPressed & 16) == 0 && (keyPressed & 64) == 0) {
                  if ((keyPressed & 32) != 0) {
                     // Key code -1 skips the rest of this sequence: past every chained row
                     // (trigger 0) and every row of the current round, or straight back to the
                     // saved position after a recap.
                     if (this.savedLevelPos < 0) {
                        while(this.levelTable[this.levelPos][0] == 0 || this.turn >> 1 == this.levelTable[this.levelPos][0]) {
                           ++this.levelPos;
                        }
                     } else {
                        this.levelPos = this.savedLevelPos;
                        this.savedLevelPos = -1;
                     }

                     this.changeScreen(5);
                  }
                  break;
               }

               // Fire or key code -4 steps to the next row. Example: on round 2 with rows
               // triggered 2, 0, 3, the 0 row is shown next; the row with 3 ends the sequence,
               // stays as the row waited for, and the map returns.
               ++this.levelPos;
               if (this.levelTable[this.levelPos][0] != 0 && (this.savedLevelPos >= 0 || this.turn >> 1 != this.levelTable[this.levelPos][0])) {
                  if (this.savedLevelPos >= 0) {
                     this.levelPos = this.savedLevelPos;
                     this.savedLevelPos = -1;
                  }

                  this.changeScreen(5);
                  break;
               }

               // Row texts are the pages loadLevel preloaded at [2] + 113.
               this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
               this.text.setScrollOffset(0);
               break;
            case 31:
               // On screen 31 key code -4 returns to the map and key code -1 goes to screen 38,
               // which saves and ends the application.
               if ((keyPressed & 64) != 0) {
                  this.changeScreen(5);
               } else if ((keyPressed & 32) != 0) {
                  this.changeScreen(38);
               }
               break;
            case 32:
               // Screen 32 places a strike: direction keys move the cursor through keyDirs, key
               // code -4 returns to the unit menu, and key code -1 sets the target at the cursor
               // only while the army's strikeType is negative.
               this.handleKeysShort(this.keysDown);
               if ((keyPressed & 64) != 0) {
                  this.changeScreen(22);
               } else if ((keyPressed & 32) != 0) {
                  if (this.sides[this.activeSide].strikeType < 0) {
                     this.sides[this.activeSide].setTarget(this.cursorX, this.cursorY, this.strikeType);
                  }

                  this.changeScreen(5);
               }
               break;
            case 33:
               // Fire, -1 or -4 start the level through screen 4; other keys scroll the briefing
               // by two steps.
               if ((keyPressed & 16) == 0 && (keyPressed & 32) == 0 && (keyPressed & 64) == 0) {
                  if ((keyPressed & 8) != 0) {
                     this.text.scrollDown(2);
                  } else if ((keyPressed & 4) != 0) {
                     this.text.scrollUp(2);
                  }

                  this.nextKeyTime = 0L;
               } else {
                  this.changeScreen(4);
               }
               break;
            case 34:
               // Keypad 0 closes the stats screen again on the human turn; key code -1 closes it
               // and drops any partial key sequence.
               if ((keyPressed & 512) != 0 && this.humanSide == this.activeSide) {
                  this.changeScreen(5);
                  break;
               }

               if ((keyPressed & 32) != 0) {
                  this.comboIndex = 0;
                  this.changeScreen(5);
                  break;
               }

               // Up and down cycle through the eight stats, wrapping at both ends.
               if ((keyPressed & 8) != 0) {
                  ++this.menuCursor;
                  if (this.menuCursor > 7) {
                     this.menuCursor = 0;
                  }
               } else if ((keyPressed & 4) != 0) {
                  --this.menuCursor;
                  if (this.menuCursor < 0) {
                     this.menuCursor = 7;
                  }
               }

               // Both sequences share comboIndex. A key that continues neither resets it, and that
               // key is not counted as the start of a new attempt. A prefix of one sequence can be
               // finished by the other: the masks 10, 6, 10, 8 reach screen 40, because 10 matches
               // cheatRevealKeys[0] and 6, 10, 8 then match cheatWinKeys[1..3]. Each entry must
               // equal the whole pressed mask of one tick, so 6 and 10 come from keypad 3 and 9.
               if (!this.multiplayer && this.comboIndex < this.cheatWinKeys.length && keyPressed == this.cheatWinKeys[this.comboIndex]) {
                  ++this.comboIndex;
                  if (this.comboIndex == this.cheatWinKeys.length) {
                     this.changeScreen(40);
                  }
               } else if (this.multiplayer || this.comboIndex >= this.cheatRevealKeys.length || keyPressed != this.cheatRevealKeys[this.comboIndex]) {
                  this.comboIndex = 0;
               } else {
                  ++this.comboIndex;
                  if (this.cheatRevealKeys.length == this.comboIndex) {
                     // Clears all fog of the active side and marks all 15 mines of its opponent.
                     for(int i = 0; i < this.mapCols; ++i) {
                        for(int j = 0; j < this.mapRows; ++j) {
                           this.sides[this.activeSide].fog[i][j] = false;
                        }
                     }

                     Army army = this.sides[this.activeSide].opponent();

                     for(int i = 0; i < 15; ++i) {
                        army.marked[i] = true;
                     }

                     this.changeScreen(5);
                  }
               }
               break;
            case 35:
               // Between multiplayer turns only fire continues.
               if ((keyPressed & 16) != 0) {
                  this.changeScreen(5);
               }
               break;
            case 37:
               // Up and down cycle through the four stats; fire, star or key code -1 close the
               // screen.
               if ((keyPressed & 8) != 0) {
                  ++this.statIndex;
                  if (this.statIndex > 3) {
                     this.statIndex = 0;
                  }
               } else if ((keyPressed & 4) != 0) {
                  --this.statIndex;
                  if (this.statIndex < 0) {
                     this.statIndex = 3;
                  }
               }

               if ((keyPressed & 16) != 0 || (keyPressed & 256) != 0 || (keyPressed & 32) != 0) {
                  this.changeScreen(5);
               }
               break;
            case 39:
               // Screen 39 follows screen 41. Key code -1 replays this level from its briefing on
               // screen 33, and key code -4 returns to the main menu.
               if ((keyPressed & 32) != 0) {
                  this.changeScreen(33);
               } else if ((keyPressed & 64) != 0) {
                  this.finished = true;
                  this.changeScreen(1);
               }
               break;
            case 40:
               // Up and down scroll the victory text. Key code -1 goes straight to the next level,
               // while fire or -4 step through the rows after the -2 row and then advance the
               // level.
               if ((keyPressed & 8) != 0) {
                  this.text.scrollDown(1);
               } else if ((keyPressed & 4) != 0) {
                  this.text.scrollUp(1);
               }

               this.nextKeyTime = 0L;
               if ((keyPressed & 16) == 0 && (keyPressed & 64) == 0) {
                  if ((keyPressed & 32) != 0) {
                     this.nextLevel();
                  }
                  break;
               }

               ++this.levelPos;
               if (this.levelPos < this.levelCount) {
                  this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
                  this.text.setScrollOffset(0);
                  break;
               }

               this.nextLevel();
               break;
            case 42:
               // Confirming a quit saves first, then shows screen 41, or the result screen 43 in
               // multiplayer. Key code -4 resumes the level and clears the finished flag that unit
               // menu entry 24 set.
               if ((keyPressed & 32) != 0) {
                  this.saveProgress();
                  if (this.multiplayer) {
                     this.changeScreen(43);
                  } else {
                     this.changeScreen(41);
                  }
               } else if ((keyPressed & 64) != 0) {
                  this.finished = false;
                  this.changeScreen(5);
               }
               break;
            case 43:
               if ((keyPressed & 64) != 0) {
                  this.changeScreen(1);
               }
               break;
            case 44:
               if ((keyPressed & 16) != 0) {
                  this.changeScreen(45);
               }
               break;
            case 45:
               if ((keyPressed & 16) != 0 || (keyPressed & 64) != 0) {
                  this.changeScreen(1);
               }
               break;
            default:
               break;
            }
         }

         // Bits that went up. The byte cast keeps only the low eight bits, so releasing star or
         // keypad 0 alone does not reach this switch, while pound (bit 128) does.
         keyPressed = (short)((byte)((this.keysPrev ^ this.keysDown) & this.keysPrev));
         if (keyPressed != 0) {
            switch(this.screen) {
            case 5:
               // After a release the army is told which keys are still held.
               this.sides[this.activeSide].releaseKeys(this.keysDown);
               break;
            case 32:
               // On screen 32 a release stores the remaining mask straight in keyDirs, so
               // updateScroll stops stepping in that direction.
               this.setKeys(this.keysDown);
               break;
            default:
               break;
            }
         }

         // Keeping the mask lets the next tick see only later changes.
         this.keysPrev = this.keysDown;
      } else {
         switch(this.screen) {
         case 6:
         case 7:
         case 29:
         case 40:
         case 41:
            // With the mask unchanged, a held up or down scrolls again once nextKeyTime is
            // reached, then every 250 ms.
            if (GameCanvas.frameTime >= this.nextKeyTime) {
               this.nextKeyTime = GameCanvas.frameTime + 250L;
               if ((this.keysDown & 8) != 0) {
                  this.text.scrollDown(1);
               } else if ((this.keysDown & 4) != 0) {
                  this.text.scrollUp(1);
               }
            }
            return;
         case 11:
         case 33:
            if (GameCanvas.frameTime >= this.nextKeyTime) {
               this.nextKeyTime = GameCanvas.frameTime + 250L;
               if ((this.keysDown & 8) != 0) {
                  this.text.scrollDown(2);
               } else if ((this.keysDown & 4) != 0) {
                  this.text.scrollUp(2);
               }
            }
            return;
         case 28:
            // Free view scrolling on the minimap: 10 pixels per tick for each held direction,
            // clamped and made even by snapX and snapY. The cursor moves to the tile at a fixed
            // point of the view, 40 pixels right of and 32 below the scroll position with 16-pixel
            // tiles.
            if ((this.keysDown & 1) != 0) {
               this.scrollX = this.scrollX - 10;
            } else if ((this.keysDown & 2) != 0) {
               this.scrollX = this.scrollX + 10;
            }

            if ((this.keysDown & 4) != 0) {
               this.scrollY = this.scrollY - 10;
            } else if ((this.keysDown & 8) != 0) {
               this.scrollY = this.scrollY + 10;
            }

            this.scrollX = this.snapX(this.scrollX);
            this.scrollY = this.snapY(this.scrollY);
            this.cursorX = this.colToPx(this.pxToCol(this.scrollX + (this.minScrollX + this.scrollSpanX >> 1)));
            this.cursorY = this.rowToPx(this.pxToRow(this.scrollY + (this.minScrollY + this.scrollSpanY >> 1)));
            break;
         case 32:
            break;
         default:
            return;
         }

         // Reached only for screens 28 and 32: the minimap follows the new scroll position.
         this.updateViewport();
      }

   }

   /**
    * Switches screens in three steps: exit work for the screen being left, entry work for the
    * requested one, then prevScreen and screen are set. Exit or entry work may replace nextScreen
    * (leaving 4 in multiplayer goes to 35, 27 becomes 24, 33 becomes 11 while sprites are
    * missing), and the screen actually entered is returned.
    */
   public int changeScreen(int nextScreen) {
      switch(this.screen) {
      case 3:
         // The splash images are released on leaving the splash.
         this.images[0] = null;
         this.images[1] = null;
         break;
      case 4:
         // Leaving screen 4 loads and starts the level; tick explains why this happens in the exit
         // step.
         this.finished = false;

         // Fresh path rows for startPath.
         for(int i = 0; i < this.pathBuf.length; ++i) {
            this.pathBuf[i] = new int[3];
         }

         if (this.multiplayer) {
            this.loadMap("/levelm", (byte)16, (byte)16);
         } else {
            // Campaign maps are "/level1" to "/level10".
            this.loadMap("/level" + this.levelNumber, (byte)16, (byte)16);
         }

         this.freshLevel = false;
         this.visibleCols = 102 / this.tileW + 1;
         this.visibleRows = 80 / this.tileH + 1;
         this.activeSide = 0;
         this.humanSide = 0;
         this.turn = 0;
         // A resumed level is restored from its save slot only after the map is read, because
         // loadGame matches units by uid against the units the map placed.
         if (this.resumeRequested) {
            if (!this.finished) {
               if (this.multiplayer) {
                  this.loadGame("MultiPlLevel");
               } else {
                  this.loadGame("CompanyLevel");
               }
            }

            // On a resumed campaign still at turn 0, levelPos is moved past rows whose trigger is
            // 0.
            if (!this.multiplayer && this.turn == 0) {
               while(this.levelTable[this.levelPos][0] == 0 || this.levelTable[this.levelPos][0] == 0) {
                  ++this.levelPos;
               }
            }

            this.sides[this.activeSide].setSpawn(this.sides[this.activeSide].firstUnit);
            this.resumeRequested = false;
         } else {
            // A new level picks its unit and is saved at once, so the save slot holds the level's
            // starting state.
            this.sides[this.activeSide].pickUnit();
            this.saveProgress();
         }

         if (!this.multiplayer) {
            // The campaign wraps the current row's text for screen 29; tick sends a resumed game
            // to screen 5 instead.
            this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
            this.text.setScrollOffset(0);
         } else {
            nextScreen = 35;
         }
         break;
      case 26:
         this.saveProgress();
         break;
      case 29:
         // Leaving the row text restores the map's prev icon and re-evaluates the tile under the
         // cursor.
         this.setDialogState(5);
         this.updateCursorTarget();
         break;
      case 33:
         try {
            // The page loaded for the briefing is released when it closes.
            this.text.unloadPages(this.briefingPage, 1);
         } catch (Exception e) {
         }
         break;
      case 39:
      case 40:
         // Leaving screen 39 or 40 stops the track started by screen 41 or 40.
         this.stopMusic(this.musicIndex);
         break;
      case 45:
         try {
            this.text.unloadPages(79, 1);
            this.text.unloadPages(80 + this.difficulty, 1);
         } catch (Exception e) {
         }
         break;
      default:
         break;
      }

      switch(nextScreen) {
      case 1:
         // Main menu: entry 26 (back to the map) shows only while a level is in play, entry 28
         // (resume) only when none is and savedLevel is at least 0.
         if (!this.finished) {
            this.mainMenu.setOccupied(26, false);
         } else {
            this.mainMenu.setOccupied(26, true);
         }

         if (this.finished && this.savedLevel >= 0) {
            this.mainMenu.setOccupied(28, false);
         } else {
            this.mainMenu.setOccupied(28, true);
         }

         // Four visible rows from here on; startup set six.
         this.mainMenu.window = 4;
         this.layoutMenu(this.mainMenu);
         this.mainMenu.resetTop();
         break;
      case 2:
         // Startup allocation of the map grids (20 columns by 22 rows), the 20 unit slots and the
         // armies; level loads reuse them.
         this.loadStep = 0;
         this.terrain = new byte[20][22];
         this.moveCost = new byte[20][22];
         this.units = new GameUnit[20];

         for(int i = 0; i < 20; ++i) {
            this.units[i] = new GameUnit();
         }

         this.sides = new Army[2];

         for(int i = 0; i < 2; ++i) {
            this.sides[0] = new Army();
         }

         this.multiArmy = new Army();
         this.cpuArmy = new ComputerArmy();
         break;
      case 3:
         // Splash deadline, ten seconds from now.
         this.messageDeadline = System.currentTimeMillis() + 10000L;
         break;
      case 5:
         this.visibleCols = 102 / this.tileW + 1;
         this.visibleRows = 80 / this.tileH + 1;
         if (this.activeSide == this.humanSide) {
            this.setDialogState(5);
         } else {
            this.setDialogState(0);
         }

         this.updateCursorTarget();
         break;
      case 6:
         try {
            // Each text screen loads its page on entry and unloads it on the key that leaves it.
            this.text.loadPages(84, 1);
         } catch (Exception e) {
         }

         this.text.wrapText(84, 117, 50);
         this.text.setScrollOffset(0);
         this.setOverlay(6);
         break;
      case 7:
         try {
            this.text.loadPages(85, 1);
         } catch (Exception e) {
         }

         this.text.wrapText(85, 142, 50);
         this.text.setScrollOffset(0);
         this.setOverlay(6);
         break;
      case 19:
         try {
            this.openResource("/resources.pak");
            // Sized from the pack header; only entry 0 is decoded now, for the logo on screens 19
            // and 2.
            this.images = new Image[this.resourceCount];
            this.loadImages(0, 1);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.resourceBytes = 0;

         for(int i = 1; i < firstSpriteIndex; ++i) {
            this.resourceBytes += this.resourceTable[i][1];
         }

         this.loadTotal = this.resourceBytes + 3600;
         break;
      case 22:
         // Every unit menu entry starts hidden; the ones below are shown when their condition
         // holds.
         for(int i = 0; i < this.unitMenu.size; ++i) {
            this.unitMenu.occupied[i] = true;
         }

         // On the other side's turn the menu keeps every entry hidden.
         if (this.humanSide != this.activeSide) {
            break;
         }

         // Without a unit under the cursor, the army's selected unit becomes the target, so entry
         // 20 (unit stats) has one to show.
         if (this.targetUnit < 0 && this.sides[this.humanSide].selectedUnit >= 0) {
            this.targetUnit = this.sides[this.humanSide].selectedUnit;
         }

         this.unitMenu.setOccupied(16, false);
         this.unitMenu.setOccupied(17, false);
         // Entries 19 (briefing recap) and 21 (army stats) are offered only in the campaign.
         if (!this.multiplayer) {
            this.unitMenu.setOccupied(19, false);
         }

         this.unitMenu.setOccupied(23, false);
         this.unitMenu.setOccupied(15, false);
         if (!this.multiplayer) {
            this.unitMenu.setOccupied(21, false);
         }

         this.unitMenu.setOccupied(24, false);
         if (this.targetUnit >= 0) {
            this.unitMenu.setOccupied(20, false);
         }

         this.unitMenu.setOccupied(25, false);
         // Orders are offered only without a strike, with strikeDelay run out, and with at least
         // one of the three order types unlocked. Entries 38 to 40 follow unlocked[0..2].
         if (this.sides[this.activeSide].strikeType < 0 && this.sides[this.activeSide].strikeDelay <= 0 && (this.sides[this.activeSide].unlocked[0] || this.sides[this.activeSide].unlocked[1] || this.sides[this.activeSide].unlocked[2])) {
            this.unitMenu.setOccupied(18, false);
            this.orderMenu.setOccupied(38, !this.sides[this.activeSide].unlocked[0]);
            this.orderMenu.setOccupied(39, !this.sides[this.activeSide].unlocked[1]);
            this.orderMenu.setOccupied(40, !this.sides[this.activeSide].unlocked[2]);
            this.layoutMenu(this.orderMenu);
            this.orderMenu.resetTop();
         }

         // resetTop and layoutMenu run after all visibility changes, so the window and width match
         // the shown entries.
         this.unitMenu.resetTop();
         this.layoutMenu(this.unitMenu);
         this.setDialogState(6);
         break;
      case 25:
         this.setDialogState(7);
         this.setOverlay(8);
         this.text.wrapText(87, 68, 0);
         break;
      case 27:
         // Screen 27 is never entered: it marks the resume and shows the start menu, whose
         // campaign entry then continues from savedLevel.
         this.resumeRequested = true;
         nextScreen = 24;
         break;
      case 28:
         // Minimap sizing: 20 columns give fitX 102 - 160 = -58, so the minimap scrolls; 12
         // columns give 6, and the minimap is centred 3 pixels in.
         this.fitX = 102 - 8 * this.mapCols;
         this.fitY = 80 - 8 * this.mapRows;
         this.updateViewport();
         this.setDialogState(6);
         break;
      case 29:
         this.setDialogState(1);
         this.setOverlay(9);
         break;
      case 42:
         // Screen 42 wraps its own page 65, then shares screen 31's icons.
         this.text.wrapText(65, 85, 0);
      case 31:
         this.setDialogState(7);
         this.setOverlay(8);
         break;
      case 32:
         this.fitX = 102 - 8 * this.mapCols;
         this.fitY = 80 - 8 * this.mapRows;
         this.updateViewport();
         // Arrow icons for placing a strike: prev 10, next 11.
         this.setDialogState(10);
         this.setOverlay(11);
         this.pendingOverlay = 11;
         break;
      case 33:
         // Coming back from screen 11, the page is already loaded.
         if (this.screen != 11) {
            try {
               this.text.loadPages(this.briefingPage, 1);
            } catch (Exception e) {
            }
         }

         this.text.wrapText(this.briefingPage, 107, 50);
         this.text.setScrollOffset(0);
         // A missing first sprite entry means the pack has been read only up to entry 6. Screen 11
         // streams the rest while showing this briefing, then enters 33 again.
         if (this.images[firstSpriteIndex] == null) {
            nextScreen = 11;
            this.loadTotal = this.totalSize - this.resourceBytes;
            this.progress = 1;
         }
         break;
      case 34: {
         GameUnit u = this.units[this.targetUnit];
         this.menuCursor = 0;
         // Snapshot of the target's stats; the screen shows statBuf, not the live unit.
         this.statBuf[0] = u.maxPoints;
         this.statBuf[1] = u.sight;
         this.statBuf[2] = u.damage;
         this.statBuf[3] = u.range;
         this.statBuf[4] = u.defence[0];
         this.statBuf[5] = u.defence[1];
         this.statBuf[6] = u.defence[2];
         this.statBuf[7] = u.mobility;
         // Description page per unit type, 88 plus the type.
         this.text.wrapText(88 + u.type, 107, 40);
         this.text.setScrollOffset(0);
         this.setDialogState(6);
         break;
      }
      case 35:
         // Hand-over text chosen by the active army's side value: page 67 for side 0, 68
         // otherwise.
         if (this.sides[this.activeSide].side == 0) {
            this.text.wrapText(67, 85, 1);
         } else {
            this.text.wrapText(68, 85, 1);
         }
         break;
      case 37:
         for(int i = 0; i < 4; ++i) {
            // Writes each of the four army levels as a digit into the second-to-last character of
            // pages 10 to 13, so level 3 appears as '3'.
            this.text.pages[10 + i][this.text.pages[10 + i].length - 2] = (char)(48 + this.sides[this.activeSide].levels[i]);
         }

         this.setDialogState(6);
         break;
      case 38:
         // Leaving the application saves the level when one is in play, otherwise only the
         // options, then stops the loop by clearing thread.
         if (!this.finished) {
            this.saveProgress();
         } else {
            this.saveOptions();
         }

         this.quitRequested = true;
         GameMIDlet.getInstance().destroyApp(true);
         GameMIDlet.getInstance().notifyDestroyed();
         this.thread = null;
         break;
      case 39:
         try {
            this.text.loadPages(66, 1);
         } catch (Exception e) {
         }

         this.text.wrapText(66, 85, 0);
         this.setDialogState(7);
         this.setOverlay(8);
         break;
      case 40:
         this.playMusic(1);

         // Finds the first row marked -2, where victory rows start; the level's table must contain
         // one.
         while(this.levelTable[this.levelPos][0] != -2) {
            ++this.levelPos;
         }

         this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
         this.text.setScrollOffset(0);
         this.setDialogState(1);
         this.setOverlay(9);
         break;
      case 41:
         this.playMusic(2);
         // Screen 41 shows page 112, which loadLevel loads for row 0; with levelPos 0 the heading
         // is page 61, since row 0 has [1] = 1.
         this.levelPos = 0;
         this.text.wrapText(112, 118, 20);
         this.text.setScrollOffset(0);
         this.setOverlay(9);
         break;
      case 43:
         // Result page by the side active when the game ended: 70 for side 0, 69 otherwise.
         if (this.activeSide == 0) {
            this.resultPage = 70;
         } else {
            this.resultPage = 69;
         }

         this.finished = true;
         this.setOverlay(9);

         try {
            this.text.loadPages(this.resultPage, 1);
            this.text.wrapText(this.resultPage, 68, 0);
            this.text.setScrollOffset(0);
         } catch (Exception e) {
         }
         break;
      case 44:
         this.setOverlay(9);
         break;
      case 45:
         try {
            // Closing text: page 79 plus the page of the chosen difficulty, 80 to 82.
            this.text.loadPages(79, 1);
            this.text.loadPages(80 + this.difficulty, 1);
            this.text.wrapText(79, 102, 1);
         } catch (Exception e) {
         }

         this.setOverlay(9);
         break;
      default:
         break;
      }

      // Set last, so the exit and entry work above still sees the old screen (entry to 33 checks
      // for 11).
      this.prevScreen = this.screen;
      this.screen = nextScreen;
      return nextScreen;
   }

   /**
    * Draws a popup menu at (x, y) inside a 10-pixel frame, using the size layoutMenu stored in
    * reserved and anchor.
    */
   public void drawMenuAt(Graphics g, SlotSelector menu, int x, int y) {
      this.drawMenu(g, menu, x + 10, y + 10, menu.reserved + 20, menu.anchor + 20);
   }

   /**
    * Sizes a menu from its visible entries: height rows * 15 + 5 with rows capped at window, width
    * the widest visible label plus 10. Three visible entries, window 4 and a widest label of 40
    * give 50 by 50.
    */
   public void layoutMenu(SlotSelector menu) {
      int rows = menu.countFreeRange(0, menu.size - 1);
      if (rows > menu.window) {
         rows = menu.window;
      }

      int maxWidth = 0;

      for(int i = 0; i < menu.size; ++i) {
         int width;
         if (!menu.occupied[i] && (width = this.text.lineWidth(menu.base + i)) > maxWidth) {
            maxWidth = width;
         }
      }

      menu.reserved = maxWidth + 10;
      menu.anchor = rows * 15 + 5;
   }

   /**
    * Draws the panel, then every visible entry from menu.top: the cursor entry gets a highlight
    * bar, and at most window labels are drawn, 15 pixels apart. Scroll icons appear on the right
    * when more entries lie beyond the window.
    */
   public void drawMenu(Graphics g, SlotSelector menu, int x, int y, int w, int h) {
      this.drawPanel(g, x, y, w, h);
      x = x + 10;
      y = y + 10;
      w = w - 20;
      h = h - 20;
      int y1 = y + 5;
      int offset = menu.top;
      int first = 0;

      do {
         if (!menu.occupied[offset]) {
            if (offset == menu.cursor) {
               g.setColor(16776960);
               g.fillRect(x + 5, y1 - 2, w - 10, 15);
            }

            if (first < menu.window) {
               this.text.drawPage(g, menu.base + offset, x + 5, y1, 4);
               y1 = y1 + 15;
            }

            ++first;
         }

         ++offset;
      } while(offset < menu.size);

      if (first + menu.top > menu.window) {
         g.drawImage(this.images[5], x + w, y, Graphics.RIGHT | Graphics.TOP);
         g.drawImage(this.images[2], x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   /**
    * True when the level's win condition holds for the human side. 0: every unit in the opponent
    * army's range is dead. 1: at least winCount trigger units are dead. 2: at least winCount
    * trigger units stand inside the inclusive rectangle. 3: some slot whose opponent entry is not
    * cleared has its human-side position inside that rectangle.
    */
   public boolean checkObjective() {
      // The opponent of the human side, so every win rule is judged from the human side.
      Army army = this.sides[this.humanSide].opponent();
      int destroyTally = 0;
      switch(this.winCondition) {
      case 0:
         // An opponent with no units in its range counts as beaten.
         for(int i = army.firstUnit; i < army.firstUnit + army.unitCount; ++i) {
            if (!this.units[i].dead) {
               return false;
            }
         }

         return true;
      case 1:
         // With winCount 0 this rule holds at once.
         for(int i = 0; i < this.triggerCount; ++i) {
            if (this.triggerUnits[i].dead) {
               ++destroyTally;
            }
         }

         if (destroyTally >= this.winCount) {
            return true;
         }
         break;
      case 2:
         for(int i = 0; i < this.triggerCount; ++i) {
            if (this.triggerUnits[i].tileX >= this.winMinX && this.triggerUnits[i].tileX <= this.winMaxX && this.triggerUnits[i].tileY >= this.winMinY && this.triggerUnits[i].tileY <= this.winMaxY) {
               ++destroyTally;
            }
         }

         if (destroyTally >= this.winCount) {
            return true;
         }
         break;
      case 3:
         for(int i = 0; i < 15; ++i) {
            if (!army.cleared[i] && this.sides[this.humanSide].positions[i][0] >= this.winMinX && this.sides[this.humanSide].positions[i][0] <= this.winMaxX && this.sides[this.humanSide].positions[i][1] >= this.winMinY && this.sides[this.humanSide].positions[i][1] <= this.winMaxY) {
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
    * True when the human side loses. In the campaign, survival rule 1 or 2 ends the level once at
    * least surCount listed units are dead or inside the rectangle. In every mode the level is lost
    * when no unit of the human side is alive, which includes a side with no units.
    */
   public boolean isLevelLost() {
      int count = 0;
      if (!this.multiplayer) {
         switch(this.survivalCondition) {
         case 1:
            for(int i = 0; i < this.surUnitCount; ++i) {
               if (this.survivalUnits[i].dead) {
                  ++count;
               }
            }

            if (count >= this.surCount) {
               return true;
            }
            break;
         case 2:
            for(int i = 0; i < this.surUnitCount; ++i) {
               if (this.survivalUnits[i].tileX >= this.surMinX && this.survivalUnits[i].tileX <= this.surMaxX && this.survivalUnits[i].tileY >= this.surMinY && this.survivalUnits[i].tileY <= this.surMaxY) {
                  ++count;
               }
            }

            if (count >= this.surCount) {
               return true;
            }
            break;
         default:
            break;
         }
      }

      for(int i = this.sides[this.humanSide].firstUnit; i < this.sides[this.humanSide].firstUnit + this.sides[this.humanSide].unitCount; ++i) {
         if (!this.units[i].dead) {
            return false;
         }
      }

      return true;
   }

   /**
    * Ends the current turn. Victory is checked first, so a turn that meets both the win and the
    * loss rule counts as won. Otherwise the other side becomes active, costs are reset, the turn
    * count rises and the unit pickUnit returns gets its reach computed before the map, a row text
    * or the hand-over screen is shown.
    */
   public void endTurn() {
      if (this.checkObjective()) {
         if (this.multiplayer) {
            this.changeScreen(43);
         } else {
            this.changeScreen(40);
         }
      } else if (this.isLevelLost()) {
         if (this.multiplayer) {
            this.changeScreen(43);
         } else {
            this.changeScreen(41);
         }
      } else {
         // Side 0 plays even turns, side 1 odd ones.
         this.activeSide = (this.activeSide + 1) % 2;
         this.resetCosts();
         if (this.multiplayer) {
            this.humanSide = this.sides[this.activeSide].side;
         } else {
            this.humanSide = 0;
         }

         ++this.turn;
         int unitIndex = this.sides[this.activeSide].pickUnit();
         if (unitIndex >= 0) {
            this.computeMoves(unitIndex, true);
         }

         if (!this.multiplayer) {
            // A row triggers at the start of a turn when turn >> 1 reaches its round: round 2
            // fires on turn 4, the human side's third turn. Rows with negative triggers never fire
            // here.
            if (this.turn >> 1 == this.levelTable[this.levelPos][0] && this.levelTable[this.levelPos][0] >= 0) {
               this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
               this.text.setScrollOffset(0);
               this.changeScreen(29);
            } else {
               this.changeScreen(5);
            }
         } else {
            this.changeScreen(35);
         }
      }

   }

   /**
    * Handles one pressed mask on a menu screen. Up and down move the cursor, fire acts on entry id
    * base + cursor, and key code -1 backs out of the unit and order menus. The mask must equal one
    * key value exactly, so a tick with two new keys does nothing.
    */
   public void handleMenuKey(short pressed) {
      SlotSelector menu = this.mainMenu;
      switch(this.screen) {
      case 1:
         break;
      case 20:
         menu = this.unitActionMenu;
         break;
      case 21:
         menu = this.optionsMenu;
         break;
      case 22:
         menu = this.unitMenu;
         break;
      case 23:
         menu = this.orderMenu;
         break;
      case 24:
         menu = this.startMenu;
         break;
      case 36:
         menu = this.difficultyMenu;
         break;
      default:
         return;
      }

      switch(pressed) {
      case 4:
         menu.move(true);
         break;
      case 8:
         menu.move(false);
         break;
      case 16:
         // Click on selection with track 7, skipped while musicIndex is still 0.
         if (this.musicIndex != 0) {
            this.playMusic(7);
         }

         switch(this.screen) {
         case 1:
            switch(this.mainMenu.base + this.mainMenu.cursor) {
            case 26:
               this.changeScreen(5);
               break;
            case 27:
               this.changeScreen(24);
               break;
            case 28:
               this.changeScreen(27);
               break;
            case 29:
               this.changeScreen(6);
               break;
            case 30:
               this.changeScreen(21);
               break;
            case 31:
               this.changeScreen(7);
               break;
            case 32:
               this.changeScreen(38);
               break;
            default:
               break;
            }
            break;
         case 20: {
            int hasTargets = 0;
            int orders = 0;
            // For every action except entry 33, computeMoves with openMenu false clears the costs
            // around the unit. Neighbour tiles that accept the action then get the unit's
            // attackCost as their cost, and drawMap outlines them.
            if (this.unitActionMenu.base + this.unitActionMenu.cursor != 33) {
               this.computeMoves(this.selectedUnit, false);
            }

            switch(this.unitActionMenu.base + this.unitActionMenu.cursor) {
            case 34:
               // Each even index of GameUnit.DIRECTIONS, from the last down, gives a {col, row}
               // offset tried from the unit's tile.
               for(int dir = GameUnit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                  int col = this.selectedUnit.tileX + GameUnit.DIRECTIONS[dir][0];
                  int row = this.selectedUnit.tileY + GameUnit.DIRECTIONS[dir][1];
                  if (this.selectedUnit.canHealAt(col, row)) {
                     hasTargets = 1;
                     this.setCost(col, row, (byte)this.selectedUnit.attackCost);
                  }
               }

               orders = 20;
               break;
            case 35:
               for(int dir = GameUnit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                  int col = this.selectedUnit.tileX + GameUnit.DIRECTIONS[dir][0];
                  int row = this.selectedUnit.tileY + GameUnit.DIRECTIONS[dir][1];
                  if (this.selectedUnit.canFreezeAt(col, row)) {
                     hasTargets = 1;
                     this.setCost(col, row, (byte)this.selectedUnit.attackCost);
                  }
               }

               orders = 19;
               break;
            case 36:
               for(int dir = GameUnit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                  int col = this.selectedUnit.tileX + GameUnit.DIRECTIONS[dir][0];
                  int row = this.selectedUnit.tileY + GameUnit.DIRECTIONS[dir][1];
                  if (this.selectedUnit.canPlaceAt(col, row)) {
                     hasTargets = 1;
                     this.setCost(col, row, (byte)this.selectedUnit.attackCost);
                  }
               }

               orders = 17;
               break;
            case 37:
               for(int dir = GameUnit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                  int col = this.selectedUnit.tileX + GameUnit.DIRECTIONS[dir][0];
                  int row = this.selectedUnit.tileY + GameUnit.DIRECTIONS[dir][1];
                  if (this.selectedUnit.canClearMineAt(col, row)) {
                     hasTargets = 1;
                     this.setCost(col, row, (byte)this.selectedUnit.attackCost);
                  }
               }

               orders = 18;
               break;
            default:
               break;
            }

            // With no tile accepting the action, the menu just closes without an order.
            if (hasTargets != 0) {
               this.sides[this.activeSide].giveOrder(this.selectedUnit, orders);
            }

            // screen is set directly, so no exit or entry work runs and prevScreen still names the
            // screen before 20.
            this.screen = 5;
            break;
         }
         case 21:
            switch(this.optionsMenu.base + this.optionsMenu.cursor) {
            case 48:
            case 49:
               // Entries 48 and 49 are the two states of the sound switch, one shown at a time.
               // With sound on 48 is shown; toggling hides it, shows 49 and moves the cursor one
               // slot on so it stays on the shown entry.
               this.optionsMenu.setOccupied(48, this.soundOn);
               this.soundOn = !this.soundOn;
               // The current track stops on either toggle; nothing restarts it here.
               this.stopMusic(this.musicIndex);
               this.optionsMenu.setOccupied(49, this.soundOn);
               if (this.soundOn) {
                  --this.optionsMenu.cursor;
               } else {
                  ++this.optionsMenu.cursor;
               }

               this.layoutMenu(this.optionsMenu);
               break;
            case 50:
            case 51:
               this.optionsMenu.setOccupied(50, this.sfxOn);
               this.sfxOn = !this.sfxOn;
               this.optionsMenu.setOccupied(51, this.sfxOn);
               if (this.sfxOn) {
                  --this.optionsMenu.cursor;
               } else {
                  ++this.optionsMenu.cursor;
               }

               this.layoutMenu(this.optionsMenu);
               break;
            case 52:
               this.changeScreen(1);
               break;
            default:
               break;
            }
            break;
         case 22:
            switch(this.unitMenu.base + this.unitMenu.cursor) {
            case 15:
               this.changeScreen(5);
               break;
            case 16:
               this.endTurn();
               break;
            case 17:
               this.changeScreen(28);
               break;
            case 18:
               this.changeScreen(23);
               break;
            case 19:
               // Recap: remembers the row being waited for and shows row 1 and its chained rows on
               // screen 29, which restores levelPos when done.
               this.savedLevelPos = this.levelPos;
               this.levelPos = 1;
               this.text.wrapText(this.levelTable[this.levelPos][2] + 113, 118, 20);
               this.text.setScrollOffset(0);
               this.changeScreen(29);
               break;
            case 20:
               this.changeScreen(34);
               break;
            case 21:
               this.changeScreen(37);
               break;
            case 22:
               this.changeScreen(26);
               break;
            case 23:
               this.changeScreen(1);
               break;
            case 24:
               this.finished = true;
               this.changeScreen(42);
               break;
            case 25:
               this.changeScreen(31);
               break;
            default:
               break;
            }
            break;
         case 23:
            switch(this.orderMenu.base + this.orderMenu.cursor) {
            case 38:
               this.strikeType = 0;
               this.changeScreen(32);
               break;
            case 39:
               this.strikeType = 1;
               this.changeScreen(32);
               break;
            case 40:
               this.strikeType = 2;
               this.changeScreen(32);
               break;
            case 41:
               this.changeScreen(22);
               break;
            default:
               break;
            }
            break;
         case 24:
            switch(this.startMenu.base + this.startMenu.cursor) {
            case 42:
               this.multiplayer = false;
               if (this.resumeRequested) {
                  // savedLevel -1 or 100 means no campaign level was saved, so the resume starts
                  // at level 1.
                  if (this.savedLevel < 0 || this.savedLevel == 100) {
                     this.savedLevel = 1;
                  }

                  this.levelNumber = this.savedLevel;
                  // Briefing pages start at 102 for level 1.
                  this.briefingPage = 102 + this.levelNumber - 1;
                  this.changeScreen(33);
                  break;
               }

               this.levelNumber = 1;
               this.freshLevel = true;
               // A new campaign over existing progress asks for confirmation first (screen 25).
               if (this.savedLevel >= 1) {
                  this.changeScreen(25);
               } else {
                  this.changeScreen(36);
               }
               break;
            case 43:
               this.multiplayer = true;
               this.briefingPage = 101;
               this.changeScreen(33);
               break;
            case 44:
               this.resumeRequested = false;
               this.changeScreen(1);
               break;
            default:
               break;
            }
            break;
         case 36:
            this.savedLevel = 1;
            this.briefingPage = 102;
            this.changeScreen(33);
            // difficulty is set after changeScreen(33), whose entry work does not read it.
            this.difficulty = this.difficultyMenu.cursor;
            break;
         default:
            break;
         }
         break;
      case 32:
         if (this.screen == 22) {
            this.changeScreen(5);
         } else if (this.screen == 23) {
            this.changeScreen(22);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Sets the tile size and the sizes derived from it. With 16-pixel tiles: half tile 8, grid step
    * 4, marker 4, scroll margins 16 and 64 across and 16 and 48 down, cursor on tile (2, 2).
    */
   public void loadMap(String resource, byte tileWidth, byte tileHeight) {
      this.tileW = tileWidth;
      this.tileH = tileHeight;
      // loadLevel must run before the sizes below, which use mapCols and mapRows.
      this.loadLevel(resource);
      this.halfTileW = tileWidth >> 1;
      this.halfTileH = tileHeight >> 1;
      this.gridStepX = tileWidth / 3 - 1;
      this.gridStepY = tileHeight / 3 - 1;
      this.markW = tileWidth / 4;
      this.markH = tileHeight / 4;
      this.mapWidthPx = this.mapCols * tileWidth;
      this.mapHeightPx = this.mapRows * tileHeight;
      this.maxScrollX = this.mapWidthPx - 102;
      this.maxScrollY = this.mapHeightPx - 80;
      this.minScrollX = this.minScrollY = 1 * tileWidth;
      this.scrollSpanX = 4 * tileWidth;
      this.scrollSpanY = 3 * tileWidth;
      this.cursorX = 2 * tileWidth;
      this.cursorY = 2 * tileHeight;
   }

   /**
    * Draws the map in layers: terrain with reach outlines, fog, dead units, markers, living units
    * with status icons, health bars, strikes, range display, target count and cursor. Each layer
    * scans the visible window from beginX and beginY, ww by hh tiles.
    */
   public void drawMap(Graphics g) {
      int beginX = this.scrollX / this.tileW;
      int beginY = this.scrollY / this.tileH;
      int ww = this.visibleCols;
      int hh = this.visibleRows;
      // Pixel offset inside the first tile: scrollX 40 with 16-pixel tiles gives beginX 2 and sX
      // 8, so drawing starts 8 pixels left of the screen.
      int sX = this.scrollX % this.tileW;
      int sY = this.scrollY % this.tileH;
      // Clips the window at the map edge: 8 columns, beginX 2 and 7 visible give 6.
      if (beginX + ww >= this.mapCols) {
         ww = this.mapCols - beginX;
      }

      if (beginY + hh >= this.mapRows) {
         hh = this.mapRows - beginY;
      }

      int py = 0;
      // Fog and markers come from the human side; the reach outline and the selection come from
      // the active side.
      Army defTbl = this.sides[this.humanSide];
      Army munTbl = this.sides[this.activeSide];
      int px = 0;

      for(int k = 0; k < ww; ++k) {
         for(int l = 0; l < hh; ++l) {
            g.drawImage(this.images[this.terrain[beginX + k][beginY + l]], px - sX, py - sY, 0);
            // With no selected unit the cost outlines are skipped.
            if (munTbl.selectedUnit < 0) {
               py += this.tileH;
            } else {
               // Only the active human side sees its reach. Tiles left with less than the unit's
               // attackCost are outlined in red wherever a neighbour is unreachable (below 0).
               // Tiles left with at least attackCost are outlined in green against neighbours
               // below it. Off-map neighbours count as -1, so the map edge gets a line too.
               if (this.moveCost[beginX + k][beginY + l] > -1 && this.activeSide == this.humanSide) {
                  int off;
                  if (this.moveCost[beginX + k][beginY + l] < this.units[this.sides[this.activeSide].selectedUnit].attackCost) {
                     g.setColor(16711680);
                     off = 0;
                  } else {
                     g.setColor(65280);
                     off = this.units[this.sides[this.activeSide].selectedUnit].attackCost;
                  }

                  if (this.costAt(beginX + k - 1, beginY + l) < off) {
                     g.drawLine(px - sX, py - sY, px - sX, py - sY + this.tileH - 1);
                  }

                  if (this.costAt(beginX + k + 1, beginY + l) < off) {
                     g.drawLine(px + this.tileW - sX - 1, py - sY, px + this.tileW - sX - 1, py - sY + this.tileH - 1);
                  }

                  if (this.costAt(beginX + k, beginY + l - 1) < off) {
                     g.drawLine(px - sX, py - sY, px + this.tileW - sX - 1, py - sY);
                  }

                  if (this.costAt(beginX + k, beginY + l + 1) < off) {
                     g.drawLine(px - sX, py - sY + this.tileH - 1, px - sX + this.tileW - 1, py - sY + this.tileH - 1);
                  }
               }

               py += this.tileH;
            }
         }

         py = 0;
         px += this.tileW;
      }

      px = 0;

      for(int k = 0; k < ww; ++k) {
         for(int l = 0; l < hh; ++l) {
            // Tiles in fog for the human side get image 165, drawn 4 pixels up and left of the
            // tile.
            if (defTbl.fog[beginX + k][beginY + l]) {
               g.drawImage(this.images[165], px - sX - 4, py - sY - 4, 0);
            }

            py += this.tileH;
         }

         py = 0;
         px += this.tileW;
      }

      // dead units are drawn below the living ones
      for(int k = this.unitCount - 1; k >= 0; --k) {
         if (k != munTbl.selectedUnit) {
            GameUnit cur = this.units[k];
            if (cur.dead && cur.tileX >= beginX && cur.tileX <= beginX + ww && cur.tileY >= beginY && cur.tileY <= beginY + hh && !defTbl.fog[cur.tileX][cur.tileY]) {
               g.drawImage(this.images[cur.sprite + cur.facing], cur.pixelX - this.scrollX, cur.pixelY - this.scrollY, 0);
            }
         }
      }

      // Markers of the human side are drawn for every slot; the opponent's only where marked.
      Army marks = defTbl.opponent();

      for(int k = 14; k >= 0; --k) {
         this.drawArmyMarker(g, defTbl, k, beginX, beginY, ww, hh);
         if (marks.marked[k]) {
            this.drawArmyMarker(g, marks, k, beginX, beginY, ww, hh);
         }
      }

      for(int k = this.unitCount - 1; k >= 0; --k) {
         GameUnit ui = this.units[k];
         if (!this.units[k].dead && ui.tileX >= beginX && ui.tileX <= beginX + ww && ui.tileY >= beginY && ui.tileY <= beginY + hh && !defTbl.fog[ui.tileX][ui.tileY]) {
            // Moving units of category 0 animate with one shared counter: the offsets added to the
            // sprite run 9, 10, 9, 0 and repeat, one step per such unit drawn.
            if (ui.moving && ui.category == 0) {
               if (this.spriteFrame != 0 && this.spriteFrame != 10) {
                  if (this.blinkSwap == 0) {
                     this.spriteFrame = 10;
                  } else {
                     this.spriteFrame = 0;
                  }
               } else {
                  this.blinkSwap = this.spriteFrame;
                  this.spriteFrame = 9;
               }

               g.drawImage(this.images[ui.sprite + ui.facing + this.spriteFrame], ui.pixelX - this.scrollX, ui.pixelY - this.scrollY, 0);
            } else {
               g.drawImage(this.images[ui.sprite + ui.facing], ui.pixelX - this.scrollX, ui.pixelY - this.scrollY, 0);
            }

            // On the human turn, own units that cannot act get image 80 at their top-right corner,
            // and the selected unit blinks image 79 there.
            if (this.activeSide == this.humanSide && ui.playerId == this.humanSide && !ui.moving) {
               if (!ui.canAct && k != defTbl.selectedUnit) {
                  g.drawImage(this.images[80], ui.pixelX - this.scrollX + this.tileW, ui.pixelY - this.scrollY, Graphics.RIGHT | Graphics.TOP);
               }

               if (k == defTbl.selectedUnit && this.blinkPhase % 2 == 0) {
                  g.drawImage(this.images[79], ui.pixelX - this.scrollX + this.tileW, ui.pixelY - this.scrollY, Graphics.RIGHT | Graphics.TOP);
               }
            }
         }
      }

      // Black backing bar of tileW - 1 pixels for every unit; the coloured bars drawn next cover
      // it in proportion to health, so the black part shows what is lost.
      g.setColor(0);

      for(int k = this.unitCount - 1; k >= 0; --k) {
         this.drawHealthBar(g, defTbl, k, this.tileW - 1, beginX, beginY, ww, hh);
      }

      g.setColor(172);

      // Side 0's units sit at indices 0 up to its unitCount, as loadLevel places players first.
      for(int k = this.sides[0].unitCount - 1; k >= 0; --k) {
         this.drawHealthBar(g, defTbl, k, -1, beginX, beginY, ww, hh);
      }

      g.setColor(11272192);

      for(int k = this.sides[1].firstUnit; k < this.sides[1].firstUnit + this.sides[1].unitCount; ++k) {
         this.drawHealthBar(g, defTbl, k, -1, beginX, beginY, ww, hh);
      }

      // Units from activeUnits on belong to neither army.
      g.setColor(11184810);

      for(int k = this.activeUnits; k < this.unitCount; ++k) {
         this.drawHealthBar(g, defTbl, k, -1, beginX, beginY, ww, hh);
      }

      for(int k = 0; k <= 1; ++k) {
         Army army = this.sides[k];
         // A strike is shown for the human side's own army whenever one is set, and for the other
         // side only when its tile is out of fog. strikeDir picks between two image pairs, and
         // type 1 is shifted one pixel right.
         if (army.strikeType >= 0 && (this.humanSide == k || !defTbl.fog[army.tileX][army.tileY])) {
            if (army.strikeDir > 0) {
               if (army.strikeType == 1) {
                  g.drawImage(this.images[108], army.strikeX + this.halfTileW + 1 - this.scrollX, army.strikeY + this.tileH / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  g.drawImage(this.images[107], army.strikeX + this.halfTileW - this.scrollX, army.strikeY + this.tileH / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
               }
            } else if (army.strikeType == 1) {
               g.drawImage(this.images[155], army.strikeX + this.halfTileW + 1 - this.scrollX, army.strikeY + this.tileH / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               g.drawImage(this.images[154], this.sides[k].strikeX + this.halfTileW - this.scrollX, this.sides[k].strikeY + this.tileH / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

      // Holding pound on the human turn shows the reach of the target, or else of the selected
      // unit: enemies in attack range get the target image, and a circle of range tiles is drawn.
      // Range 3 with 16-pixel tiles gives radius 48 around the tile centre.
      if ((this.keysDown & 128) != 0 && this.activeSide == this.humanSide) {
         int idx = this.targetUnit;
         if (idx < 0) {
            idx = this.sides[this.activeSide].selectedUnit;
         }

         if (idx >= 0) {
            GameUnit shooter = this.units[idx];
            if (!shooter.dead && !defTbl.fog[shooter.tileX][shooter.tileY]) {
               int limit = shooter.range;
               g.setColor(16711680);

               for(int k = 0; k < this.activeUnits; ++k) {
                  if (k != idx) {
                     GameUnit vl = this.units[k];
                     if (!vl.dead && shooter.playerId != vl.playerId && !defTbl.fog[vl.tileX][vl.tileY] && shooter.isInAttackRange(vl)) {
                        this.drawCursorAt(g, vl.pixelX, vl.pixelY);
                     }
                  }
               }

               int radius = limit * this.tileW;
               g.drawArc(shooter.pixelX - this.scrollX + (this.tileW >> 1) - radius, shooter.pixelY - this.scrollY + (this.tileH >> 1) - radius, radius + radius, radius + radius, 0, 360);
            }
         }
      }

      // Box at the right edge with the number of attackable units while a target can be cycled.
      if (this.hoverUnit >= 0 && this.activeSide == this.humanSide) {
         g.setColor(0);
         g.fillRect(87, 40, 15, 15);
         g.setColor(16711680);
         g.drawString("" + this.targetCount, 89, 42, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(16777215);
      // The cursor shows on the human turn, and in mode 2 on any turn.
      if (this.activeSide == this.humanSide || this.cursorMode == 2) {
         switch(this.cursorMode) {
         case 0:
            break;
         case 2:
            g.setColor(16711680);
            this.drawCursorAt(g, this.cursorX, this.cursorY);
            break;
         case 3: {
            // Mode 3 rotates four 25-degree arcs by 15 degrees every two paints; after 12 frames
            // the offset would reach 90, which looks the same as 0, so the loop is seamless. Each
            // arc has a black copy one pixel lower and to the right.
            this.animFrame = (this.animFrame + 1) % 12;
            int off = this.animFrame / 2 * 15;
            g.setColor(0);

            for(int k = 0; k < 360; k += 90) {
               g.drawArc(this.cursorX - this.scrollX + 1, this.cursorY - this.scrollY + 1, this.tileW, this.tileH, k + off, 25);
            }

            g.setColor(16777215);

            for(int k = 0; k < 360; k += 90) {
               g.drawArc(this.cursorX - this.scrollX, this.cursorY - this.scrollY, this.tileW, this.tileH, k + off, 25);
            }
            break;
         }
         default:
            // Default mode: eight lines form four corner brackets of markW by markH, pushed
            // outwards by blinkPhase so they pulse by one pixel.
            g.drawLine(this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase, this.cursorX - this.scrollX + this.markW - this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase);
            g.drawLine(this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase, this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase + this.markH);
            g.drawLine(this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY + this.blinkPhase + this.tileH, this.cursorX - this.scrollX + this.markW - this.blinkPhase, this.cursorY - this.scrollY + this.blinkPhase + this.tileH);
            g.drawLine(this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY + this.blinkPhase + this.tileH, this.cursorX - this.scrollX - this.blinkPhase, this.cursorY - this.scrollY + this.blinkPhase - this.markH + this.tileH);
            g.drawLine(this.cursorX - this.scrollX + this.blinkPhase + this.tileW, this.cursorY - this.scrollY - this.blinkPhase, this.cursorX - this.scrollX + this.tileW - this.markW + this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase);
            g.drawLine(this.cursorX - this.scrollX + this.blinkPhase + this.tileW, this.cursorY - this.scrollY - this.blinkPhase, this.cursorX - this.scrollX + this.tileW + this.blinkPhase, this.cursorY - this.scrollY - this.blinkPhase + this.markH);
            g.drawLine(this.cursorX - this.scrollX + this.blinkPhase + this.tileW, this.cursorY - this.scrollY + this.blinkPhase + this.tileH, this.cursorX - this.scrollX + this.tileW - this.markW + this.blinkPhase, this.cursorY - this.scrollY + this.tileH + this.blinkPhase);
            g.drawLine(this.cursorX - this.scrollX + this.blinkPhase + this.tileW, this.cursorY - this.scrollY + this.blinkPhase + this.tileH, this.cursorX - this.scrollX + this.tileW + this.blinkPhase, this.cursorY - this.scrollY + this.tileH + this.blinkPhase - this.markH);
            break;
         }
      }

   }

   /**
    * Draws one marker slot of an army with image 144 centred on its tile, unless it is cleared or
    * outside the visible window (upper bounds exclusive here).
    */
   public void drawArmyMarker(Graphics g, Army table, int slot, int firstCol, int firstRow, int cols, int rows) {
      if (!table.cleared[slot]) {
         int col = table.positions[slot][0];
         int row = table.positions[slot][1];
         if (col >= firstCol && col < firstCol + cols && row >= firstRow && row < firstRow + rows) {
            g.drawImage(this.images[144], this.colToPx(col) - this.scrollX + (this.tileW >> 1), this.rowToPx(row) - this.scrollY + (this.tileH >> 1), Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }

   /**
    * Fills a 3-pixel bar above a living unit outside fog: fixedW when given, else (tileW - 1) *
    * health / maxHealth, so with 16-pixel tiles 40 of 80 health gives 7 pixels. The caller sets
    * the colour.
    */
   public void drawHealthBar(Graphics g, Army table, int unitIdx, int fixedW, int firstCol, int firstRow, int cols, int rows) {
      GameUnit unit = this.units[unitIdx];
      if (!unit.dead && unit.tileX >= firstCol && unit.tileX <= firstCol + cols && !table.fog[unit.tileX][unit.tileY]) {
         if (fixedW < 0) {
            fixedW = (this.tileW - 1) * unit.health / unit.maxHealth;
         }

         g.fillRect(unit.pixelX - this.scrollX + 1, unit.pixelY - this.scrollY - 3, fixedW, 3);
      }

   }

   /**
    * Image 90 at a map pixel position, shifted by the scroll.
    */
   public void drawCursorAt(Graphics g, int x, int y) {
      g.drawImage(this.images[90], x - this.scrollX, y - this.scrollY, 0);
   }

   /**
    * On screen 32 turns key changes into cursor steps: when the army is not busy, the bits that
    * changed are merged into scrollKeys. The new mask is then kept in keyDirs for updateScroll.
    */
   public void handleKeysShort(short keyMask) {
      if (!this.sides[this.activeSide].busy) {
         this.mergeKeys((short)(this.keyDirs ^ keyMask));
      }

      // When the previous mask held only direction bits, the cursor goes back to bracket mode.
      if (this.keyDirs <= 15) {
         this.cursorMode = 1;
      }

      this.keyDirs = keyMask;
   }

   public void setKeys(short keys) {
      this.keyDirs = keys;
   }

   /**
    * Runs every tick on map screens: toggles blinkPhase every 100 ms and moves the cursor one tile
    * per tick in the held directions, left before right and up before down, then updates the
    * target and the scroll.
    */
   public void updateScroll(int targetUnitIndex) {
      if (GameCanvas.frameTime > this.nextBlink) {
         this.blinkPhase = (this.blinkPhase + 1) % 2;
         this.nextBlink = GameCanvas.frameTime + 100L;
      }

      this.scrollKeys = this.keyDirs;
      if ((this.scrollKeys & 15) != 0) {
         if ((this.scrollKeys & 1) != 0) {
            this.stepX = this.tileW;
            this.cursorX -= this.stepX;
         } else if ((this.scrollKeys & 2) != 0) {
            this.stepX = this.tileW;
            this.cursorX += this.stepX;
         }

         if ((this.scrollKeys & 4) != 0) {
            this.stepY = this.tileH;
            this.cursorY -= this.stepY;
         } else if ((this.scrollKeys & 8) != 0) {
            this.stepY = this.tileH;
            this.cursorY += this.stepY;
         }

         this.updateCursorTarget();
         this.clampScroll(this.cursorX, this.cursorY);
      }

   }

   /**
    * Puts the cursor at (px, py) clamped to the map, then scrolls just enough to keep it between
    * the margins and snaps the scroll. With 16-pixel tiles, cursor 80 and scrollX 0 exceed the
    * span of 64, so scrollX becomes 16.
    */
   public void clampScroll(int px, int py) {
      this.cursorX = px;
      this.cursorY = py;
      this.cursorX = this.clampX(this.cursorX);
      this.cursorY = this.clampY(this.cursorY);
      if (this.cursorX - this.scrollX < this.minScrollX) {
         this.scrollX = this.cursorX - this.minScrollX;
      }

      if (this.cursorX > this.scrollX + this.scrollSpanX) {
         this.scrollX = this.cursorX - this.scrollSpanX;
      }

      if (this.cursorY - this.scrollY < this.minScrollY) {
         this.scrollY = this.cursorY - this.minScrollY;
      }

      if (this.cursorY > this.scrollY + this.scrollSpanY) {
         this.scrollY = this.cursorY - this.scrollSpanY;
      }

      this.scrollX = this.snapX(this.scrollX);
      this.scrollY = this.snapY(this.scrollY);
   }

   /**
    * Adds the direction bits of raw to scrollKeys and drops the opposite of each: raw 1 (left)
    * clears right, raw 4 (up) clears down. Only the low four bits are used.
    */
   private void mergeKeys(short raw) {
      this.scrollKeys = (short)(this.scrollKeys | raw & 15);
      if ((raw & 1) != 0) {
         this.scrollKeys = (short)(this.scrollKeys & -3);
      }

      if ((raw & 2) != 0) {
         this.scrollKeys = (short)(this.scrollKeys & -2);
      }

      if ((raw & 4) != 0) {
         this.scrollKeys = (short)(this.scrollKeys & -9);
      }

      if ((raw & 8) != 0) {
         this.scrollKeys = (short)(this.scrollKeys & -5);
      }

   }

   /**
    * Steers the cursor toward a tile: sets the direction bits of keyDirs by the sign of the gap on
    * each axis and clears both bits of an axis already reached, then merges them and returns
    * scrollKeys. A target two columns right on the same row sets right and clears up and down.
    */
   public short readDirKeys(int targetCol, int targetRow) {
      int dx = targetCol - this.cursorCol();
      int dy = targetRow - this.cursorRow();
      if (dx > 0) {
         this.keyDirs = (short)(this.keyDirs | 2);
      } else if (dx < 0) {
         this.keyDirs = (short)(this.keyDirs | 1);
      } else {
         this.keyDirs = (short)(this.keyDirs & -4);
      }

      if (dy < 0) {
         this.keyDirs = (short)(this.keyDirs | 4);
      } else if (dy > 0) {
         this.keyDirs = (short)(this.keyDirs | 8);
      } else {
         this.keyDirs = (short)(this.keyDirs & -13);
      }

      this.mergeKeys(this.keyDirs);
      return this.scrollKeys;
   }

   /**
    * Keeps a cursor pixel position on the map, from 0 up to the last tile's left edge, mapWidthPx
    * - tileW.
    */
   public int clampX(int px) {
      if (px < 0) {
         return 0;
      } else {
         return px > this.mapWidthPx - this.tileW ? this.mapWidthPx - this.tileW : px;
      }
   }

   public int clampY(int py) {
      if (py < 0) {
         return 0;
      } else {
         return py > this.mapHeightPx - this.tileH ? this.mapHeightPx - this.tileH : py;
      }
   }

   /**
    * Clamps a scroll position to 0..maxScrollX and rounds odd values up to even, so 17 becomes 18.
    */
   public int snapX(int sx) {
      if (sx < 0) {
         return 0;
      } else if (sx > this.maxScrollX) {
         return this.maxScrollX;
      } else {
         sx += sx % 2;
         return sx;
      }
   }

   public int snapY(int sy) {
      if (sy < 0) {
         return 0;
      } else if (sy > this.maxScrollY) {
         return this.maxScrollY;
      } else {
         sy += sy % 2;
         return sy;
      }
   }

   public int clampCol(int c) {
      if (c < 0) {
         return 0;
      } else {
         return c >= this.mapCols ? this.mapCols - 1 : c;
      }
   }

   public int clampRow(int r) {
      if (r < 0) {
         return 0;
      } else {
         return r >= this.mapRows ? this.mapRows - 1 : r;
      }
   }

   public int colToPx(int col) {
      return col * this.tileW;
   }

   public int rowToPx(int row) {
      return row * this.tileH;
   }

   public int pxToCol(int px) {
      return px / this.tileW;
   }

   public int pxToRow(int py) {
      return py / this.tileH;
   }

   public int colToScreenX(int col) {
      return col * this.tileW - this.scrollX;
   }

   public int rowToScreenY(int row) {
      return row * this.tileH - this.scrollY;
   }

   public int snapColPx(int px) {
      return px / this.tileW * this.tileW;
   }

   public int snapRowPx(int py) {
      return py / this.tileH * this.tileH;
   }

   public int cursorCol() {
      return this.cursorX / this.tileW;
   }

   public int cursorRow() {
      return this.cursorY / this.tileH;
   }

   public boolean inMap(int col, int row) {
      return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows;
   }

   /**
    * Flood fill over the four neighbours: every type-5 tile connected to (col, row) turns from
    * image 7, 8 or 9 into 10, 11 or 12, which is type 4. Any other type stops it, so a start tile
    * not of type 5 changes nothing; the recursion grows as deep as the region is large.
    */
   public void freezeArea(int col, int row) {
      if (this.tileType(col, row) == 5) {
         switch(this.terrain[col][row]) {
         case 7:
            this.terrain[col][row] = 10;
            break;
         case 8:
            this.terrain[col][row] = 11;
            break;
         case 9:
            this.terrain[col][row] = 12;
            break;
         default:
            break;
         }

         this.freezeArea(col + 1, row);
         this.freezeArea(col - 1, row);
         this.freezeArea(col, row - 1);
         this.freezeArea(col, row + 1);
      }
   }

   /**
    * Undoes that fill from (col, row). Then every unit standing on a type-5 tile is passed to
    * killUnit, and every uncleared marker on a type-5 tile is cleared.
    */
   public void meltIce(int col, int row) {
      this.thawArea(col, row);

      for(int x = 0; x < this.unitCount; ++x) {
         if (this.tileType(this.units[x].tileX, this.units[x].tileY) == 5) {
            // Every unit on a type-5 tile goes through the active army's killUnit, whoever owns
            // it.
            this.sides[this.activeSide].killUnit(this.units[x]);
         }
      }

      for(int x = 0; x < this.sides.length; ++x) {
         for(int y = 0; y < 15; ++y) {
            if (!this.sides[x].cleared[y] && this.tileType(this.sides[x].positions[y][0], this.sides[x].positions[y][1]) == 5) {
               this.sides[x].cleared[y] = true;
            }
         }
      }

   }

   /**
    * Inverse of freezeArea: turns type 4 (10 to 12) back into 7 to 9 across the connected
    * region.
    */
   public void thawArea(int col, int row) {
      if (this.tileType(col, row) == 4) {
         switch(this.terrain[col][row]) {
         case 10:
            this.terrain[col][row] = 7;
            break;
         case 11:
            this.terrain[col][row] = 8;
            break;
         case 12:
            this.terrain[col][row] = 9;
            break;
         default:
            break;
         }

         this.thawArea(col - 1, row);
         this.thawArea(col + 1, row);
         this.thawArea(col, row - 1);
         this.thawArea(col, row + 1);
      }
   }

   /**
    * Movement type of a tile for the active army: 6 when off the map, occupied by its own army,
    * blocked by the opponent for this side, or, with checkUnit, holding a living unit; otherwise
    * tileType.
    */
   public byte tileAccess(int col, int row, boolean checkUnit) {
      if (!this.inMap(col, row)) {
         return 6;
      } else if (this.sides[this.activeSide].occupiedAt(col, row)) {
         return 6;
      } else if (this.sides[this.activeSide].opponent().blockedAt(col, row, this.sides[this.activeSide].side)) {
         return 6;
      } else {
         if (checkUnit) {
            for(int i = 0; i < this.unitCount; ++i) {
               GameUnit unit = this.units[i];
               if (!unit.dead && col == unit.tileX && row == unit.tileY) {
                  return 6;
               }
            }
         }

         return this.tileType(col, row);
      }
   }

   public byte tileAccessDefault(int col, int row) {
      return this.tileAccess(col, row, true);
   }

   /**
    * Maps an image index to a movement type: 7 to 9 give 5, 10 to 12 give 4, 13 to 25 give 0, 26
    * to 29 give 7, 30 to 40 give 1, 41 to 53 give 3, 54 to 64 give 2, 65 gives 9, 66 gives 8, and
    * anything else or off-map gives 6. File value 3 is stored as 10 and is type 4.
    */
   public byte tileType(int col, int row) {
      if (!this.inMap(col, row)) {
         return 6;
      } else if (this.terrain[col][row] >= 7 && this.terrain[col][row] <= 9) {
         return 5;
      } else if (this.terrain[col][row] >= 10 && this.terrain[col][row] <= 12) {
         return 4;
      } else if (this.terrain[col][row] >= 13 && this.terrain[col][row] <= 23) {
         return 0;
      } else if (this.terrain[col][row] >= 24 && this.terrain[col][row] <= 25) {
         return 0;
      } else if (this.terrain[col][row] >= 26 && this.terrain[col][row] <= 29) {
         return 7;
      } else if (this.terrain[col][row] >= 30 && this.terrain[col][row] <= 40) {
         return 1;
      } else if (this.terrain[col][row] >= 41 && this.terrain[col][row] <= 53) {
         return 3;
      } else if (this.terrain[col][row] >= 54 && this.terrain[col][row] <= 64) {
         return 2;
      } else if (this.terrain[col][row] >= 66 && this.terrain[col][row] <= 66) {
         return 8;
      } else {
         return (byte)(this.terrain[col][row] == 65 ? 9 : 6);
      }
   }

   /**
    * First living unit on the tile in slot order, or null.
    */
   public GameUnit unitAt(int col, int row) {
      for(int i = 0; i < this.unitCount; ++i) {
         GameUnit ui = this.units[i];
         if (!ui.dead && col == ui.tileX && row == ui.tileY) {
            return ui;
         }
      }

      return null;
   }

   /**
    * Invalidates all movement costs: every tile goes to -1, every flood node is freed for reuse,
    * and costDirty makes startPath refuse until the next fill.
    */
   public void resetCosts() {
      this.costDirty = true;

      for(int i = this.mapCols - 1; i >= 0; --i) {
         for(int j = this.mapRows - 1; j >= 0; --j) {
            this.moveCost[i][j] = -1;
         }
      }

      for(int i = this.openList.size() - 1; i >= 0; --i) {
         ((int[])this.openList.elementAt(i))[2] = 1;
      }

   }

   /**
    * Cost with off-map tiles read as -1, as drawMap's outlines need at the edges.
    */
   public byte costAt(int col, int row) {
      return this.inMap(col, row) ? this.moveCost[col][row] : -1;
   }

   /**
    * Reads a level file in this order: cols and rows; one byte per tile, row by row; unit count,
    * player and enemy counts and one ignored byte; players, enemies with AI data, remaining units;
    * side 1 markers; three unlock flags per side; the computer's strike tile; win rule; loss rule;
    * levelTable rows. Any read error ends the load quietly and keeps what was read so far.
    */
   public void loadLevel(String resource) {
      try {
         InputStream fis = this.getClass().getResourceAsStream(resource);
         DataInputStream dis = new DataInputStream(fis);
         this.mapCols = dis.readByte();
         this.mapRows = dis.readByte();

         for(int row = 0; row < this.mapRows; ++row) {
            for(int col = 0; col < this.mapCols; ++col) {
               // Stored as an image index: file value plus firstSpriteIndex, so value 0 becomes
               // image 7.
               this.terrain[col][row] = (byte)(dis.readByte() + firstSpriteIndex);
               this.moveCost[col][row] = -1;
            }
         }

         this.unitCount = dis.readByte();
         byte playerCount = dis.readByte();
         byte enemyCount = dis.readByte();
         dis.readByte();
         // setup receives the first slot and the count of each army: 0 and playerCount for side 0,
         // playerCount and enemyCount for side 1.
         this.sides[0].setup(0, playerCount, (short)0, this.freshLevel);
         if (this.multiplayer) {
            this.multiArmy.setup(playerCount, enemyCount, (short)1, this.freshLevel);
            this.sides[1] = this.multiArmy;
         } else {
            this.cpuArmy.setup(playerCount, enemyCount, (short)1);
            this.sides[1] = this.cpuArmy;
         }

         int index;
         for(index = 0; index < playerCount; ++index) {
            byte kind = dis.readByte();
            byte col = dis.readByte();
            byte row = dis.readByte();
            byte flags = dis.readByte();
            byte uid = dis.readByte();
            this.units[index].place(col, row, kind, flags, (byte)0, uid);
            this.sides[0].revealAround(this.units[index].tileX, this.units[index].tileY, this.units[index].sight);
         }

         ComputerArmy ai = null;
         if (!this.multiplayer) {
            ai = (ComputerArmy)this.sides[1];
         }

         // Enemy units follow the players. Extra bytes per behaviour are 3 or 4: planX, planY; 5:
         // aim, returnState, planX, planY; 6: targetId, returnState, planX, planY.
         for(; index < playerCount + enemyCount; ++index) {
            byte kind = dis.readByte();
            byte col = dis.readByte();
            byte row = dis.readByte();
            byte flags = dis.readByte();
            byte uid = dis.readByte();
            this.units[index].place(col, row, kind, flags, (byte)1, uid);
            // Index within the computer army, counted from its first unit.
            int slot = index - this.sides[1].firstUnit;
            if (!this.multiplayer) {
               ai.ownUnits[slot] = this.units[index];
            }

            byte behaviour = dis.readByte();
            if (!this.multiplayer) {
               ai.states[slot] = behaviour;
            }

            switch(behaviour) {
            case 3:
            case 4: {
               byte planX = dis.readByte();
               byte planY = dis.readByte();
               ai.plans[slot][0] = planX;
               ai.plans[slot][1] = planY;
               break;
            }
            case 5: {
               byte aim = dis.readByte();
               byte returnState = dis.readByte();
               ai.aims[slot] = aim;
               ai.returnStates[slot] = returnState;
               byte planX = dis.readByte();
               byte planY = dis.readByte();
               ai.plans[slot][0] = planX;
               ai.plans[slot][1] = planY;
               break;
            }
            case 6: {
               byte targetId = dis.readByte();
               ai.targetIds[slot] = targetId;
               byte returnState = dis.readByte();
               ai.returnStates[slot] = returnState;
               byte planX = dis.readByte();
               byte planY = dis.readByte();
               ai.plans[slot][0] = planX;
               ai.plans[slot][1] = planY;
               break;
            }
            default:
               break;
            }

            this.sides[1].revealAround(this.units[index].tileX, this.units[index].tileY, this.units[index].sight);
         }

         // Slots from here on are placed with player id 2.
         this.activeUnits = index;
         if (!this.multiplayer) {
            ai.refresh();
         }

         for(; index < this.unitCount; ++index) {
            byte kind = dis.readByte();
            byte col = dis.readByte();
            byte row = dis.readByte();
            byte flags = dis.readByte();
            byte uid = dis.readByte();
            this.units[index].place(col, row, kind, flags, (byte)2, uid);
         }

         // Marker positions of side 1, the army's 15 slots at most.
         byte markerCount = dis.readByte();

         for(int i = 0; i < markerCount; ++i) {
            this.sides[1].positions[i][0] = dis.readByte();
            this.sides[1].positions[i][1] = dis.readByte();
            this.sides[1].cleared[i] = false;
         }

         for(int i = 0; i < 3; ++i) {
            if (dis.readByte() != 0) {
               this.sides[0].unlocked[i] = true;
            } else {
               this.sides[0].unlocked[i] = false;
            }
         }

         for(int i = 0; i < 3; ++i) {
            if (dis.readByte() != 0) {
               this.sides[1].unlocked[i] = true;
            } else {
               this.sides[1].unlocked[i] = false;
            }
         }

         // The strike tile is present in the file only in the campaign, when the computer side has
         // order 1 or 2 unlocked.
         if (!this.multiplayer && (this.sides[1].unlocked[1] || this.sides[1].unlocked[2])) {
            ai.strikeCol = dis.readByte();
            ai.strikeRow = dis.readByte();
         }

         this.winCondition = dis.readByte();
         this.triggerCount = 0;
         this.winCount = 0;
         switch(this.winCondition) {
         case 1:
            this.winCount = dis.readByte();
            this.triggerCount = dis.readByte();

            for(int i = 0; i < this.triggerCount; ++i) {
               this.unitIds[i] = dis.readByte();
            }
            break;
         case 2:
            this.winCount = dis.readByte();
            this.triggerCount = dis.readByte();

            for(int i = 0; i < this.triggerCount; ++i) {
               this.unitIds[i] = dis.readByte();
            }

            this.winMinX = dis.readByte();
            this.winMinY = dis.readByte();
            this.winMaxX = dis.readByte();
            this.winMaxY = dis.readByte();
            break;
         case 3:
            this.winMinX = dis.readByte();
            this.winMinY = dis.readByte();
            this.winMaxX = dis.readByte();
            this.winMaxY = dis.readByte();
            break;
         default:
            break;
         }

         // The win list is resolved to units now, before the loss rule reuses unitIds.
         for(int i = 0; i < this.triggerCount; ++i) {
            this.triggerUnits[i] = this.units[this.unitIndexById(this.unitIds[i])];
         }

         this.survivalCondition = dis.readByte();
         this.surUnitCount = 0;
         this.surCount = 0;
         switch(this.survivalCondition) {
         case 1:
            this.surCount = dis.readByte();
            this.surUnitCount = dis.readByte();

            for(int i = 0; i < this.surUnitCount; ++i) {
               this.unitIds[i] = dis.readByte();
            }
            break;
         case 2:
            this.surCount = dis.readByte();
            this.surUnitCount = dis.readByte();

            for(int i = 0; i < this.surUnitCount; ++i) {
               this.unitIds[i] = dis.readByte();
            }

            this.surMinX = dis.readByte();
            this.surMinY = dis.readByte();
            this.surMaxX = dis.readByte();
            this.surMaxY = dis.readByte();
            break;
         default:
            break;
         }

         for(int i = 0; i < this.surUnitCount; ++i) {
            this.survivalUnits[i] = this.units[this.unitIndexById(this.unitIds[i])];
         }

         // Row 0 is synthetic: trigger -1, heading 61 and page 112, the text of screen 41. File
         // rows follow, their pages offset by 113.
         this.levelCount = dis.readByte() + 1;
         this.levelTable[0][0] = -1;
         this.levelTable[0][1] = 1;
         this.levelTable[0][2] = 112;
         this.text.loadPages(112, 1);

         for(int i = 1; i < this.levelCount; ++i) {
            this.levelTable[i][0] = dis.readByte();
            this.levelTable[i][1] = dis.readByte();
            this.levelTable[i][2] = dis.readByte();
            this.text.loadPages(this.levelTable[i][2] + 113, 1);
         }

         // Waiting starts at row 1, with no recap open.
         this.levelPos = 1;
         this.savedLevelPos = -1;
         fis.close();
      } catch (Exception e) {
      }

   }

   /**
    * Slot index of the unit with this uid, searching from the last slot, or -1.
    */
   public int unitIndexById(int id) {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         if (this.units[i].uid == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Traces a path ending at (col, row) through a finished flood fill: pathBuf[0] is that tile,
    * and each next entry is the neighbour with the most points left, so the trace climbs back to
    * the unit's tile. The tile must be inside the map; an unreachable tile or a stale fill leaves
    * pathLen at -1.
    */
   public boolean startPath(int col, int row) {
      this.pathLen = -1;
      if (!this.costDirty && this.moveCost[col][row] != -1) {
         ++this.pathLen;
         this.pathBuf[this.pathLen][0] = col;
         this.pathBuf[this.pathLen][1] = row;
         return this.continuePath(this.pathBuf[this.pathLen]);
      } else {
         return false;
      }
   }

   /**
    * Appends the neighbour whose cost is highest and above this tile's, then recurses; it stops
    * when no neighbour is higher. Ties keep the first found, scanning from the last even index of
    * DIRECTIONS down. Costs 0, 10, 20, 30 along a line trace from the 0 tile to the 30 tile in
    * four entries.
    */
   public boolean continuePath(int[] coords) {
      byte moveAux = -1;
      int dir = 0;
      byte mc = this.moveCost[coords[0]][coords[1]];

      for(int i = GameUnit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
         int nx = coords[0] + GameUnit.DIRECTIONS[i][0];
         int ny = coords[1] + GameUnit.DIRECTIONS[i][1];
         if (this.inMap(nx, ny) && this.moveCost[nx][ny] > moveAux && this.moveCost[nx][ny] > mc) {
            moveAux = this.moveCost[nx][ny];
            dir = i;
         }
      }

      if (moveAux != -1) {
         ++this.pathLen;
         this.pathBuf[this.pathLen][0] = coords[0] + GameUnit.DIRECTIONS[dir][0];
         this.pathBuf[this.pathLen][1] = coords[1] + GameUnit.DIRECTIONS[dir][1];
         return this.continuePath(this.pathBuf[this.pathLen]);
      } else {
         return false;
      }
   }

   public void computeMoves(int unitIndex, boolean openMenu) {
      this.computeMoves(this.units[unitIndex], openMenu);
   }

   /**
    * With openMenu set on the human turn, shows the action menu for each action possible from an
    * adjacent tile, and opens screen 20 if there is any. Then fills moveCost with the budget left
    * on each reachable tile. With openMenu false it only clears costs in a square of maxPoints / 10
    * tiles, so maxPoints 25 clears a 5 x 5 area.
    */
   public void computeMoves(GameUnit unit, boolean openMenu) {
      if (openMenu && this.activeSide == this.humanSide) {
         boolean found = false;
         if (unit.hasAdjacentMine()) {
            found = true;
            this.unitActionMenu.setOccupied(37, false);
         } else {
            this.unitActionMenu.setOccupied(37, true);
         }

         if (unit.hasAdjacentPlaceable()) {
            found = true;
            this.unitActionMenu.setOccupied(36, false);
         } else {
            this.unitActionMenu.setOccupied(36, true);
         }

         if (unit.hasAdjacentHealable()) {
            found = true;
            this.unitActionMenu.setOccupied(34, false);
         } else {
            this.unitActionMenu.setOccupied(34, true);
         }

         if (unit.hasAdjacentFreezable()) {
            found = true;
            this.unitActionMenu.setOccupied(35, false);
         } else {
            this.unitActionMenu.setOccupied(35, true);
         }

         if (found) {
            this.selectedUnit = unit;
            this.unitActionMenu.resetTop();
            this.layoutMenu(this.unitActionMenu);
            this.changeScreen(20);
         }
      }

      // The unit's tile, from its pixel position.
      int col = this.pxToCol(unit.pixelX);
      int row = this.pxToRow(unit.pixelY);
      int range = unit.maxPoints / 10;
      if (!openMenu) {
         this.costDirty = true;

         for(int x = col - range; x <= col + range; ++x) {
            for(int y = row - range; y <= row + range; ++y) {
               this.setCost(x, y, (byte)-1);
            }
         }
      } else {
         // Frees every node left from the previous fill before seeding the start node.
         for(int x = this.openList.size() - 1; x >= 0; --x) {
            ((int[])this.openList.elementAt(x))[2] = 1;
         }

         int[] coords = findFreeNode(this.openList, 3);
         coords[0] = col;
         coords[1] = row;
         this.costDirty = false;
         // The unit's points are the starting budget. For example, 30 with 10-point steps reaches
         // tiles left with 20, 10 and 0, that is three steps.
         this.moveCost[col][row] = (byte)unit.points;

         // flood fill of remaining movement points until nothing improves
         int changes;
         do {
            changes = 0;

            // Nodes added at the end of the list wait for the next pass; a node that improves no
            // neighbour is freed.
            for(int y = this.openList.size() - 1; y >= 0; --y) {
               int[] point = (int[])this.openList.elementAt(y);
               if (point[2] != 1) {
                  boolean expanded = false;

                  for(int i = GameUnit.DIRECTIONS.length - 2; i >= 0; i -= 2) {
                     int nx = point[0] + GameUnit.DIRECTIONS[i][0];
                     int ny = point[1] + GameUnit.DIRECTIONS[i][1];
                     if (this.inMap(nx, ny)) {
                        // The neighbour gets this tile's points minus its entry cost, kept only
                        // when not negative and better than what is there. Entering a 20-point
                        // tile with mobility 0 costs 30, so 30 points leave 0 there.
                        int newCost = this.moveCost[point[0]][point[1]] - this.moveCostTo(unit, nx, ny);
                        if ((this.moveCost[nx][ny] == -1 || this.moveCost[nx][ny] < newCost) && newCost >= 0) {
                           ++changes;
                           expanded = true;
                           this.moveCost[nx][ny] = (byte)newCost;
                           int[] node = findFreeNode(this.openList, 3);
                           node[0] = nx;
                           node[1] = ny;
                        }
                     }
                  }

                  if (!expanded) {
                     point[2] = 1;
                  }
               }
            }
         } while(changes != 0);
      }

   }

   /**
    * Returns a node with flag 0: the last node in the list whose flag is 1, or a new int[size]
    * appended when none is free.
    */
   public static int[] findFreeNode(Vector nodes, int size) {
      int[] node = null;

      for(int i = nodes.size() - 1; i >= 0; --i) {
         int[] aux = (int[])nodes.elementAt(i);
         if (aux[2] == 1) {
            node = aux;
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

   /**
    * Ignores tiles off the map, so callers may pass neighbours of edge tiles.
    */
   public void setCost(int col, int row, byte cost) {
      if (this.inMap(col, row)) {
         this.moveCost[col][row] = cost;
      }

   }

   public int stepCost(int col, int row) {
      return this.stepCostOf(col, row, true);
   }

   /**
    * Movement points per tile type. 1000 can never be paid from a budget held in a byte (127 at
    * most) unless mobility exceeds 883, so types 6 to 9 stay unreachable.
    */
   public int stepCostOf(int col, int row, boolean checkUnit) {
      int mp = 10;
      switch(this.tileAccess(col, row, checkUnit)) {
      case 0:
         mp = 10;
         break;
      case 1:
         mp = 0;
         break;
      case 2:
         mp = 20;
         break;
      case 3:
      case 5:
         mp = 100;
         break;
      case 4:
         mp = 5;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         mp = 1000;
         break;
      default:
         break;
      }

      return mp;
   }

   /**
    * Cost of moving the unit onto the tile, with living units counted as blocking.
    */
   public int moveCostTo(GameUnit unit, int col, int row) {
      return this.moveCostWith(unit, this.stepCost(col, row), col, row);
   }

   public int moveCostWith(GameUnit unit, int stepCost, int col, int row) {
      // Step cost adjusted by mobility, never below 10. Mobility 5 on a 20-point tile gives 25; on a
      // 0-point tile it gives 5, raised to 10.
      int total = 10 + stepCost - unit.mobility;
      if (total < 10) {
         return 10;
      }

      return total;
   }

   /**
    * Row text panel on the map: heading page 61 or 62 from the row's [1], the wrapped text, and
    * scroll icons when there is text above or below the shown part.
    */
   private void drawStatusPanel(Graphics g) {
      int w = 102;
      int h = 50;
      this.drawPanel(g, 0, 22 - this.text.lineSpacing, w, h + this.text.lineSpacing);
      if (this.levelTable[this.levelPos][1] == 1) {
         this.text.drawPage(g, 61, 51, 22, 1);
      } else {
         this.text.drawPage(g, 62, 51, 22, 1);
      }

      this.text.drawText(g, 10, 37, 4);
      if (this.text.getScrollOffset() > 0) {
         g.drawImage(this.images[5], 0 + w - 10, 28, Graphics.RIGHT | Graphics.TOP);
      }

      if (this.text.getScrollOffset() < this.text.getMaxScroll()) {
         g.drawImage(this.images[2], 0 + w - 10, 22 + h - 6, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   /**
    * Rounded panel: a black shadow 5 pixels down and right, a frame colour, and an inner field
    * inset by 4.
    */
   private void drawPanel(Graphics g, int x, int y, int w, int h) {
      g.setColor(0);
      g.fillRoundRect(x + 5, y + 5, w, h, 4, 4);
      g.setColor(4341034);
      g.fillRoundRect(x, y, w, h, 4, 4);
      g.setColor(233, 210, 169);
      g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 4, 4);
   }

   /**
    * Panel holding the wrapped text: tab 1 centres it, any other value left-aligns it 10 pixels
    * in; scroll icons appear as in drawStatusPanel.
    */
   public void drawPanelWithPortrait(Graphics g, int x, int y, int w, int h, int tab) {
      this.drawPanel(g, x, y, w, h);
      if (tab == 1) {
         this.text.drawText(g, x + w / 2, y + 15, 1);
      } else {
         this.text.drawText(g, x + 10, y + 15, 4);
      }

      if (this.text.getScrollOffset() > 0) {
         g.drawImage(this.images[5], x + w - 10, y + 6, Graphics.RIGHT | Graphics.TOP);
      }

      if (this.text.getScrollOffset() < this.text.getMaxScroll()) {
         g.drawImage(this.images[2], x + w - 10, y + h - 6, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   /**
    * Panel sized to one text page and centred on (cx, cy), with 7 pixels of margin at the sides
    * and 12 above and below.
    */
   public void drawDialogTitle(Graphics g, int titleIdx, int cx, int cy) {
      int w = this.text.lineWidth(titleIdx);
      int h = this.text.getLineHeight();
      this.drawPanel(g, cx - w / 2 - 7, cy - h / 2 - 12, w + 14, h + 24);
      this.text.drawPage(g, titleIdx, cx, cy - h / 2, 1);
   }

   /**
    * Like drawDialogTitle but sized to the wrapped text: five sixths of its widest line and its
    * full height.
    */
   public void drawDialogBox(Graphics g, int cx, int cy) {
      int w = this.text.getMaxWidth() * 5 / 6;
      int h = this.text.getTotalHeight();
      this.drawPanel(g, cx - w / 2 - 7, cy - h / 2 - 12, w + 14, h + 24);
      this.text.drawLines(g, cx, cy - h / 2, 0, this.text.getLineCount(), 1);
   }

   /**
    * Works out what lies under the cursor: targetUnit, cursorMode, overlay and the target cycle.
    * overlay ends as 3 when any unit is attackable, else 4 when nextReadyUnit finds no ready unit
    * after the selected one, else 2.
    */
   public void updateCursorTarget() {
      int tx = this.pxToCol(this.cursorX);
      int ty = this.pxToRow(this.cursorY);
      int select = this.sides[this.activeSide].selectedUnit;
      this.targetUnit = -1;
      this.overlay = 2;

      for(int i = 0; i < this.activeUnits; ++i) {
         // Only army units outside the human side's fog count as a target.
         if (this.targetUnit < 0 && !this.units[i].dead && this.units[i].tileX == tx && this.units[i].tileY == ty && !this.sides[this.humanSide].fog[tx][ty]) {
            this.targetUnit = i;
            break;
         }
      }

      if (select >= 0) {
         if (this.targetUnit >= 0) {
            if (this.units[this.targetUnit].playerId != this.activeSide) {
               if (this.units[select].isInAttackRange(this.units[this.targetUnit])) {
                  this.cursorMode = 2;
               } else {
                  this.cursorMode = 3;
               }
            } else {
               this.cursorMode = 1;
            }
         } else if (this.costAt(tx, ty) == -1) {
            this.cursorMode = 3;
         }
      } else {
         this.cursorMode = 1;
      }

      if (this.sides[this.activeSide].nextReadyUnit(select) < 0) {
         this.overlay = 4;
      }

      // Keeps the current hover target if it is still valid, else finds the next one down; then
      // counts all valid ones by cycling until the start comes round again.
      this.hoverUnit = this.nextTargetIndex(this.hoverUnit);
      this.targetCount = 0;
      int index = this.hoverUnit;
      if (this.hoverUnit >= 0) {
         do {
            ++this.targetCount;
            index = this.nextTargetIndex(index - 1);
         } while(this.hoverUnit != index);

         this.overlay = 3;
      }

   }

   /**
    * Finds a unit the selected one can attack, starting at start and going down with a wrap to
    * activeUnits - 1, trying each slot at most once. With activeUnits 8 and start 2 the order is
    * 2, 1, 0, 7, 6, 5, 4, 3. Returns -1 without a selection or a match.
    */
   public int nextTargetIndex(int start) {
      int selected = this.sides[this.activeSide].selectedUnit;
      if (selected < 0) {
         return -1;
      } else {
         int attempts = 0;

         do {
            if (start < 0) {
               start = this.activeUnits - 1;
            }

            if (this.units[selected].playerId != this.units[start].playerId && !this.units[start].dead && !this.sides[this.humanSide].fog[this.units[start].tileX][this.units[start].tileY] && this.units[selected].isInAttackRange(this.units[start])) {
               return start;
            }

            --start;
            ++attempts;
         } while(attempts < this.activeUnits);

         return -1;
      }
   }

   /**
    * Minimap at cellSize pixels per tile over a filled background: movement types 1 and 4, 2, 3
    * and 5, and 7 get their own colours, and the others show the background. Visible strikes
    * follow, with a cross on the human side's target, then living units outside fog coloured by
    * player id, the selected one pulsing with blinkPhase.
    */
   public void drawMinimap(Graphics g, int cellSize, int ox, int oy) {
      g.setColor(65280);
      g.fillRect(0, 0, 102, 80);

      for(int i = 0; i < this.mapCols; ++i) {
         for(int j = 0; j < this.mapRows; ++j) {
            switch(this.tileType(i, j)) {
            case 1:
            case 4:
               g.setColor(8343552);
               break;
            case 2:
               g.setColor(32512);
               break;
            case 3:
            case 5:
               g.setColor(192);
               break;
            case 7:
               g.setColor(15105024);
               break;
            default:
               continue;
            }

            // Cells lying wholly off the screen are skipped.
            if (ox + cellSize * i > -cellSize && oy + cellSize * j > -cellSize && ox + cellSize * i < 102 && oy + cellSize * j < 80) {
               g.fillRect(ox + cellSize * i, oy + cellSize * j, cellSize, cellSize);
            }
         }
      }

      for(int i = 0; i <= 1; ++i) {
         if (this.sides[i].strikeType >= 0 && (i == this.humanSide || !this.sides[this.humanSide].fog[this.sides[i].tileX][this.sides[i].tileY])) {
            if (i == 0) {
               g.setColor(255);
            } else {
               g.setColor(16711680);
            }

            g.fillRect(ox + cellSize * this.sides[i].tileX + 1, oy + cellSize * this.sides[i].tileY + 1, cellSize - 2, cellSize - 2);
            if (i == this.humanSide) {
               int x = ox + cellSize * this.pxToCol(this.sides[this.humanSide].targetX);
               int y = oy + cellSize * this.pxToRow(this.sides[this.humanSide].targetY);
               g.drawLine(x, y, x + cellSize, y + cellSize);
               g.drawLine(x + cellSize, y, x, y + cellSize);
            }
         }
      }

      for(int i = 0; i < this.unitCount; ++i) {
         if (!this.sides[this.humanSide].fog[this.units[i].tileX][this.units[i].tileY] && !this.units[i].dead) {
            if (this.units[i].playerId == 0) {
               g.setColor(255);
            } else if (this.units[i].playerId == 1) {
               g.setColor(16711680);
            } else {
               g.setColor(12303291);
            }

            if (ox + cellSize * this.units[i].tileX > -cellSize && oy + cellSize * this.units[i].tileY > -cellSize && ox + cellSize * this.units[i].tileX < 102 && oy + cellSize * this.units[i].tileY < 80) {
               if (i == this.sides[this.activeSide].selectedUnit) {
                  g.fillArc(ox + cellSize * this.units[i].tileX - this.blinkPhase, oy + cellSize * this.units[i].tileY - this.blinkPhase, cellSize - 1 + this.blinkPhase + this.blinkPhase, cellSize - 1 + this.blinkPhase + this.blinkPhase, 0, 360);
               } else {
                  g.fillArc(ox + cellSize * this.units[i].tileX, oy + cellSize * this.units[i].tileY, cellSize - 1, cellSize - 1, 0, 360);
               }
            }
         }
      }

   }

   /**
    * Places the minimap: centred when it fits, else moved in proportion to the scroll so the map's
    * right edge meets the screen's at maximum scroll. With 20 columns fitX is -58; at maxScrollX
    * 218 minimapX is -58, and the minimap's 160 pixels end at 102.
    */
   public void updateViewport() {
      if (this.fitX > 0) {
         this.minimapX = 102 - 8 * this.mapCols >> 1;
      } else {
         this.minimapX = this.scrollX * this.fitX / this.maxScrollX;
      }

      if (this.fitY > 0) {
         this.minimapY = 80 - 8 * this.mapRows >> 1;
      } else {
         this.minimapY = this.scrollY * this.fitY / this.maxScrollY;
      }

   }

   /**
    * Writes one record to the named store, replacing any others: turn, levelPos, active side,
    * difficulty; changed tiles ended by -666; eleven values per unit slot; per army its counts,
    * selection, fog, 15 markers and strike state; in the campaign the army progress and
    * computer-army plans; finally the cursor. loadGame reads the same order, and any failure sets
    * savedLevel to -1.
    */
   public void saveGame(String resource) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(resource, true);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            rs.deleteRecord(re.nextRecordId());
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeInt(this.turn);
         dos.writeInt(this.levelPos);
         dos.writeInt(this.activeSide);
         dos.writeInt(this.difficulty);

         for(int l = 0; l < this.mapRows; ++l) {
            for(int k = 0; k < this.mapCols; ++k) {
               // Only types 4 and 5 are written, the tiles freezeArea and thawArea
               // change. Each is written as col, row and image index.
               byte type = this.tileType(k, l);
               if (type == 4 || type == 5) {
                  dos.writeInt(k);
                  dos.writeInt(l);
                  dos.writeByte(this.terrain[k][l]);
               }
            }
         }

         // -666 can never be a column, so loadGame reads tiles until it meets this.
         dos.writeInt(-666);

         for(int l = 0; l < this.unitCount; ++l) {
            dos.writeInt(this.units[l].uid);
            dos.writeInt(this.units[l].tileX);
            dos.writeInt(this.units[l].tileY);
            dos.writeInt(this.units[l].type);
            dos.writeInt(this.units[l].facing);
            dos.writeInt(this.units[l].direction);
            dos.writeInt(this.units[l].health);
            dos.writeInt(this.units[l].points);
            dos.writeBoolean(this.units[l].dead);
            dos.writeByte(this.units[l].playerId);
            dos.writeBoolean(this.units[l].canAct);
         }

         for(int l = 0; l < 2; ++l) {
            dos.writeInt(this.sides[l].firstUnit);
            dos.writeInt(this.sides[l].unitCount);
            dos.writeInt(this.sides[l].selectedUnit);
            dos.writeBoolean(this.sides[l].busy);

            for(int k = 0; k < this.mapCols; ++k) {
               for(int s = 0; s < this.mapRows; ++s) {
                  dos.writeBoolean(this.sides[l].fog[k][s]);
               }
            }

            for(int k = 0; k < 15; ++k) {
               dos.writeInt(this.sides[l].positions[k][0]);
               dos.writeInt(this.sides[l].positions[k][1]);
               dos.writeBoolean(this.sides[l].cleared[k]);
               dos.writeBoolean(this.sides[l].marked[k]);
            }

            dos.writeInt(this.sides[l].hoverCount);
            dos.writeInt(this.sides[l].strikeType);
            dos.writeInt(this.sides[l].tileX);
            dos.writeInt(this.sides[l].tileY);
            dos.writeInt(this.sides[l].strikeX);
            dos.writeInt(this.sides[l].strikeY);
            dos.writeInt(this.sides[l].targetX);
            dos.writeInt(this.sides[l].targetY);
            dos.writeInt(this.sides[l].strikeDir);
            dos.writeInt(this.sides[l].strikeDelay);
            dos.writeInt(this.sides[l].action);
            dos.writeInt(this.sides[l].gold);
         }

         if (!this.multiplayer) {
            for(int l = 0; l < this.sides[0].progress.length; ++l) {
               dos.writeInt(this.sides[0].progress[l]);
               dos.writeByte(this.sides[0].levels[l]);
            }

            // The computer army runs prepareSave before its five values per unit are written.
            ComputerArmy ai = (ComputerArmy)this.sides[1];
            ai.prepareSave();

            for(int k = 0; k < ai.unitCount; ++k) {
               dos.writeInt(ai.states[k]);
               dos.writeInt(ai.aims[k]);
               dos.writeInt(ai.plans[k][0]);
               dos.writeInt(ai.plans[k][1]);
               dos.writeInt(ai.targetIds[k]);
            }
         } else if (this.savedLevel < 0) {
            this.savedLevel = 100;
         }

         dos.writeInt(this.cursorX);
         dos.writeInt(this.cursorY);
         rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
         rs.closeRecordStore();
      } catch (Exception e) {
         closeStore(rs);
         this.savedLevel = -1;
      }

   }

   /**
    * Restores a game written by saveGame. The level's map must already be loaded, since units are
    * matched by uid and the map size gives the number of fog values. Afterwards costs are rebuilt
    * for side 0's selected unit and the view scrolls to the cursor; a missing or short record
    * stops the restore quietly.
    */
   public void loadGame(String resource) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(resource, true);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
         DataInputStream dis = new DataInputStream(bais);
         this.turn = dis.readInt();
         this.levelPos = dis.readInt();
         this.activeSide = dis.readInt();
         this.difficulty = dis.readInt();
         // In multiplayer the view follows the side whose turn was saved.
         if (this.multiplayer) {
            this.humanSide = this.activeSide;
         } else {
            this.humanSide = 0;
         }

         // changed tiles until the -666 end marker
         int col;
         while((col = dis.readInt()) != -666) {
            int row = dis.readInt();
            this.terrain[col][row] = dis.readByte();
         }

         for(int j = 0; j < this.unitCount; ++j) {
            // Moves the saved unit into slot j by swapping, so slot order matches the save: uid 5
            // written first and now in slot 3 swaps slots 0 and 3.
            int ei = this.unitIndexById(dis.readInt());
            if (ei != j) {
               GameUnit ui = this.units[j];
               this.units[j] = this.units[ei];
               this.units[ei] = ui;
               ei = j;
            }

            this.units[ei].tileX = dis.readInt();
            this.units[ei].tileY = dis.readInt();
            // Pixel positions are rebuilt from the tile, so a unit saved mid-move is placed on its
            // tile.
            this.units[ei].pixelX = this.colToPx(this.units[ei].tileX);
            this.units[ei].pixelY = this.rowToPx(this.units[ei].tileY);
            this.units[ei].type = dis.readInt();
            this.units[ei].setUnitType(this.units[ei].type);
            this.units[ei].facing = dis.readInt();
            this.units[ei].direction = dis.readInt();
            this.units[ei].health = dis.readInt();
            this.units[ei].points = dis.readInt();
            this.units[ei].dead = dis.readBoolean();
            this.units[ei].playerId = dis.readByte();
            this.units[ei].canAct = dis.readBoolean();
         }

         this.activeUnits = 0;

         for(int j = 0; j < 2; ++j) {
            this.sides[j].firstUnit = dis.readInt();
            this.sides[j].unitCount = dis.readInt();
            // activeUnits is rebuilt as the sum of both armies' units.
            this.activeUnits += this.sides[j].unitCount;
            this.sides[j].selectedUnit = dis.readInt();
            this.sides[j].busy = dis.readBoolean();

            for(int i = 0; i < this.mapCols; ++i) {
               for(int s = 0; s < this.mapRows; ++s) {
                  this.sides[j].fog[i][s] = dis.readBoolean();
               }
            }

            for(int i = 0; i < 15; ++i) {
               this.sides[j].positions[i][0] = dis.readInt();
               this.sides[j].positions[i][1] = dis.readInt();
               this.sides[j].cleared[i] = dis.readBoolean();
               this.sides[j].marked[i] = dis.readBoolean();
            }

            this.sides[j].hoverCount = dis.readInt();
            this.sides[j].strikeType = dis.readInt();
            this.sides[j].tileX = dis.readInt();
            this.sides[j].tileY = dis.readInt();
            this.sides[j].strikeX = dis.readInt();
            this.sides[j].strikeY = dis.readInt();
            this.sides[j].targetX = dis.readInt();
            this.sides[j].targetY = dis.readInt();
            this.sides[j].strikeDir = dis.readInt();
            this.sides[j].strikeDelay = dis.readInt();
            this.sides[j].action = dis.readInt();
            this.sides[j].gold = dis.readInt();
         }

         if (!this.multiplayer) {
            for(int i = 0; i < this.sides[0].progress.length; ++i) {
               this.sides[0].progress[i] = dis.readInt();
               this.sides[0].levels[i] = dis.readByte();
            }

            ComputerArmy ai = (ComputerArmy)this.sides[1];

            for(int i = 0; i < ai.unitCount; ++i) {
               ai.states[i] = dis.readInt();
               ai.aims[i] = dis.readInt();
               ai.plans[i][0] = dis.readInt();
               ai.plans[i][1] = dis.readInt();
               ai.targetIds[i] = dis.readInt();
            }
         }

         this.cursorX = dis.readInt();
         this.cursorY = dis.readInt();
         this.resetCosts();
         if (this.sides[0].selectedUnit >= 0) {
            this.computeMoves(this.units[this.sides[0].selectedUnit], true);
         }

         this.clampScroll(this.cursorX, this.cursorY);
         rs.closeRecordStore();
      } catch (Exception e) {
         closeStore(rs);
      }

   }

   /**
    * Closes a store that a load or save left open when it failed; a store never opened is null.
    */
   public static void closeStore(RecordStore rs) {
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Bottom-right icon by type: 1, 4, 8 and 11 draw image 4; 2, 3 and 9 draw image 3; other values
    * draw nothing.
    */
   public void drawNextArrow(Graphics g, int arrowType) {
      switch(arrowType) {
      case 1:
      case 4:
      case 8:
      case 11:
         g.drawImage(this.images[4], 100, 78, Graphics.RIGHT | Graphics.BOTTOM);
         break;
      case 2:
      case 3:
      case 9:
         g.drawImage(this.images[3], 100, 78, Graphics.RIGHT | Graphics.BOTTOM);
         break;
      default:
         break;
      }

   }

   /**
    * Bottom-left icon by type: 1, 5 and 6 draw image 2; 2, 3 and 9 image 3; 7 and 10 image 6;
    * other values draw nothing.
    */
   public void drawPrevArrow(Graphics g, int arrowType) {
      switch(arrowType) {
      case 1:
      case 5:
      case 6:
         g.drawImage(this.images[2], 2, 78, Graphics.LEFT | Graphics.BOTTOM);
         break;
      case 2:
      case 3:
      case 9:
         g.drawImage(this.images[3], 2, 78, Graphics.LEFT | Graphics.BOTTOM);
         break;
      case 7:
      case 10:
         g.drawImage(this.images[6], 2, 78, Graphics.LEFT | Graphics.BOTTOM);
         break;
      default:
         break;
      }

   }

   /**
    * Advances to the next campaign level and its briefing page; after level 10 the campaign ends
    * on screen 44. savedLevel changes after the screen switch, so the next options save records
    * the new level.
    */
   public void nextLevel() {
      ++this.levelNumber;
      ++this.briefingPage;
      if (this.levelNumber <= 10) {
         this.changeScreen(33);
         this.savedLevel = this.levelNumber;
      } else {
         this.finished = true;
         this.changeScreen(44);
      }

   }

   public void setDialogState(int state) {
      this.dialogState = state;
   }

   public void setOverlay(int type) {
      this.overlay = type;
   }

   /**
    * Creates a MIDI player for a resource, realized, prefetched and set to play once; null when
    * any step fails.
    */
   public Player createMusic(String resource) {
      Player player = null;

      try {
         InputStream is = this.getClass().getResourceAsStream(resource);
         player = Manager.createPlayer(is, "audio/x-mid");
         player.realize();
         player.prefetch();
         player.setLoopCount(1);
         is.close();
      } catch (Exception e) {
      }

      return player;
   }

   /**
    * Stops the current track and starts track id, only while sound is on. The index changes before
    * start, so after a failed start musicIndex is still id.
    */
   public void playMusic(int id) {
      if (this.music[this.musicIndex] != null) {
         this.music[this.musicIndex].getState();
      }
      if (this.soundOn) {
         try {
            this.stopMusic(this.musicIndex);
            this.musicIndex = id;
            this.music[this.musicIndex].start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Stops a track, ignoring a missing player or a failed stop.
    */
   public void stopMusic(int id) {
      try {
         this.music[id].stop();
      } catch (Exception e) {
      }

   }

   /**
    * Saves the level to the slot of the current mode, then the options.
    */
   public void saveProgress() {
      if (this.multiplayer) {
         this.saveGame("MultiPlLevel");
      } else {
         this.saveGame("CompanyLevel");
      }

      this.saveOptions();
   }

   /**
    * Startup runs one section per tick; the returned section is kept in loadStep. Section 0
    * reads pack entries until the tick's time is used up. Sections 1 to 3 load options, text pages
    * and menus. Section 4 creates one MIDI track per tick.
    */
   public int advanceInit(int section) {
      switch(section) {
      case 0:
         // Section 0 streams entries until this tick's time runs out; entry 0 is already loaded,
         // so this covers 1 to 6, and reaching firstSpriteIndex ends the section.
         while(GameCanvas.frameTime < this.nextTick) {
            if (this.resourceIndex >= firstSpriteIndex) {
               section = 1;
               this.progress += 300;
               break;
            }

            this.progress += this.resourceTable[this.resourceIndex][1];

            try {
               this.loadImages(this.resourceIndex, 1);
            } catch (Exception e) {
            }

            GameCanvas.frameTime = System.currentTimeMillis();
         }
         break;
      case 1:
         this.loadOptions();
         // No level is in play after startup.
         this.finished = true;

         try {
            this.text = new PagedText("/text.res");
            // Pages 0 to 62.
            this.text.loadPages(0, 63);
         } catch (Exception e) {
         }

         section = 2;
         this.progress += 300;
         break;
      case 2:
         try {
            this.text.loadPages(87, 1);
            this.text.loadPages(65, 1);
            this.text.loadPages(63, 2);
            this.text.loadPages(88, 13);
            this.text.loadPages(86, 1);
            this.text.loadPages(67, 2);
            this.text.loadPages(71, 7);
            this.text.loadPages(78, 1);
         } catch (Exception e) {
         }

         // Main menu: seven entries with ids 26 to 32; 26 starts hidden, 28 stays hidden without a
         // saved level, and the cursor starts on 27.
         this.mainMenu = new SlotSelector(7, 26);
         this.mainMenu.setOccupied(26, true);
         if (this.savedLevel < 0) {
            this.mainMenu.setOccupied(28, true);
         }

         this.mainMenu.setCursor(27);
         this.mainMenu.window = 6;
         this.layoutMenu(this.mainMenu);
         section = 3;
         this.progress += 300;
         break;
      case 3:
         // Menu ids: actions 33 to 37, orders 38 to 41, start 42 to 44, options 48 to 52,
         // difficulty 45 to 47, unit menu 15 to 25.
         this.unitActionMenu = new SlotSelector(5, 33);
         this.orderMenu = new SlotSelector(4, 38);
         this.layoutMenu(this.orderMenu);
         this.startMenu = new SlotSelector(3, 42);
         this.layoutMenu(this.startMenu);
         this.optionsMenu = new SlotSelector(5, 48);
         // Both effects entries start hidden; of the sound pair, 48 shows while sound is on and 49
         // while it is off.
         this.optionsMenu.setOccupied(50, true);
         this.optionsMenu.setOccupied(51, true);
         this.optionsMenu.setOccupied(48, !this.soundOn);
         this.optionsMenu.setOccupied(49, this.soundOn);
         this.layoutMenu(this.optionsMenu);
         // The options cursor starts on the last entry, 52.
         this.optionsMenu.cursor = this.optionsMenu.size - 1;
         this.difficultyMenu = new SlotSelector(3, 45);
         this.layoutMenu(this.difficultyMenu);
         this.unitMenu = new SlotSelector(11, 15);
         this.unitMenu.window = 4;
         this.layoutMenu(this.unitMenu);
         section = 4;
         this.progress += 300;
         break;
      case 4:
         // Section 4 creates one MIDI track per tick, /0.mid to /7.mid; after the eighth, track 0
         // starts and the splash follows.
         if (this.musicIndex < 8) {
            this.music[this.musicIndex] = this.createMusic("/" + this.musicIndex + ".mid");
            ++this.musicIndex;
            this.progress += 300;
         } else {
            this.musicIndex = 0;
            this.playMusic(0);
            this.changeScreen(3);
         }
         break;
      default:
         break;
      }

      return section;
   }
}
