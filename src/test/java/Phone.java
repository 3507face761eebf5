import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: runs the game inside MicroEmulator as the phone would, but steps the game loop by
 * hand (the same tick, handleInput and paint that GameCanvas.run does every 62 ms), so that a test
 * is repeatable. Key codes are those of the device profile in stubs/device.
 */
public class Phone {
   public static final int FIRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
   public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, STAR = 42, ZERO = 48;

   private static boolean booted;

   public GameMIDlet midlet;
   public GameCanvas game;
   private long now;
   private final Graphics screen = Image.createImage(102, 80).getGraphics();

   private Phone() {
   }

   /** A new MIDlet started by the phone; the record stores are emptied first unless kept. */
   public static Phone start(boolean keepStores) throws Exception {
      if (!booted) {
         org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", "GameMIDlet"});
         stopLoop(GameCanvas.getInstance());
         booted = true;
      }

      if (!keepStores) {
         String[] stores = RecordStore.listRecordStores();
         for (int i = 0; stores != null && i < stores.length; i++) {
            // The game may still hold a store open, so its records are deleted instead.
            RecordStore store = RecordStore.openRecordStore(stores[i], false);
            javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
               store.deleteRecord(records.nextRecordId());
            }
            store.closeRecordStore();
         }
      }

      Phone phone = new Phone();
      GameCanvas.random = new Random(7);
      phone.midlet = new GameMIDlet();
      phone.game = phone.midlet.gameManager;
      phone.midlet.startApp();
      stopLoop(phone.game);
      phone.now = System.currentTimeMillis();
      return phone;
   }

   private static void stopLoop(GameCanvas game) throws InterruptedException {
      Thread loop = game.thread;
      game.thread = null;
      if (loop != null) {
         loop.join();
      }
   }

   /** One pass of the game loop, 62 ms of game time later. */
   public void step() {
      this.now += 62;
      GameCanvas.frameTime = this.now;
      this.game.nextTick = this.now + 62;
      this.game.tick();
      this.game.handleInput();
      this.game.paint(this.screen);
   }

   public void steps(int count) {
      for (int i = 0; i < count; i++) {
         step();
      }
   }

   /** Steps until the condition holds; fails after the given number of steps. */
   public void stepUntil(java.util.function.BooleanSupplier condition, int maxSteps) {
      for (int i = 0; i < maxSteps; i++) {
         if (condition.getAsBoolean()) {
            return;
         }
         step();
      }
      if (!condition.getAsBoolean()) {
         throw new AssertionError("not reached in " + maxSteps + " steps, screen " + this.game.screen);
      }
   }

   /** Presses and releases a key, each seen by one pass of the loop. */
   public void press(int keyCode) {
      this.game.keyPressed(keyCode);
      step();
      this.game.keyReleased(keyCode);
      step();
   }

   public void press(int... keyCodes) {
      for (int i = 0; i < keyCodes.length; i++) {
         press(keyCodes[i]);
      }
   }

   /** Moves a menu's cursor down to the entry with that text page id and chooses it. */
   public void choose(SlotSelector menu, int id) {
      for (int i = 0; i < menu.size && menu.base + menu.cursor != id; i++) {
         press(DOWN);
      }
      if (menu.base + menu.cursor != id) {
         throw new AssertionError("entry " + id + " not shown");
      }
      press(FIRE);
   }

   /** From launch to the main menu. */
   public void toMainMenu() {
      stepUntil(() -> this.game.screen == 3, 400);
      press(FIRE);
   }

   /** Writes the options record as a game saved on that campaign level leaves it. */
   public static void saveOptions(boolean soundOn, int level) throws Exception {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeBoolean(soundOn);
      out.writeBoolean(true);
      out.writeInt(level);
      RecordStore store = RecordStore.openRecordStore("options", true);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
   }

   /** From launch through New game, Campaign and the difficulty to level 1's map. */
   public void newCampaign(int difficulty) {
      toMainMenu();
      choose(this.game.mainMenu, 27);
      choose(this.game.startMenu, 42);
      choose(this.game.difficultyMenu, 45 + difficulty);
      toMap();
   }

   /** A new phone on the map of a campaign level: level 1 as a new campaign, others by Continue. */
   public static Phone onLevel(int level) throws Exception {
      Phone phone = start(false);
      if (level == 1) {
         phone.newCampaign(0);
      } else {
         phone.continueLevel(level);
      }
      return phone;
   }

   /** Opens a campaign level through the main menu's Continue, with no saved game in memory. */
   public void continueLevel(int level) throws Exception {
      saveOptions(true, level);
      continueSaved();
   }

   /** From launch through Continue and Campaign to the saved level's map. */
   public void continueSaved() {
      toMainMenu();
      choose(this.game.mainMenu, 28);
      choose(this.game.startMenu, 42);
      toMap();
   }

   /** Quits from the game menu, which saves the game. */
   public void quitGame() {
      press(SOFT_LEFT);
      choose(this.game.unitMenu, 25);
      press(SOFT_LEFT);
   }

   /** From a briefing, past the loading and the opening messages, to the map. */
   public void toMap() {
      stepUntil(() -> this.game.screen == 33, 200);
      press(FIRE);
      step();
      while (this.game.screen == 29) {
         press(FIRE);
      }
      stepUntil(() -> !this.game.sides[0].busy, 100);
   }

   /** Ends the turn from the game menu and lets the computer play until the turn comes back. */
   public void endTurn() {
      press(SOFT_LEFT, DOWN, FIRE);
      stepUntil(() -> this.game.activeSide == this.game.humanSide || this.game.screen != 5, 3000);
      while (this.game.screen == 29) {
         press(FIRE);
      }
      stepUntil(() -> !this.game.sides[this.game.activeSide].busy || this.game.screen != 5, 200);
   }

   /** Leaves the unit-action menu that opens when the selected unit has a special action. */
   public void closeActionMenu() {
      if (this.game.screen == 20) {
         press(SOFT_RIGHT);
         stepUntil(() -> !this.game.sides[this.game.activeSide].busy, 100);
      }
   }

   /** Moves the cursor onto a tile and presses fire. */
   public void tap(int col, int row) {
      cursorTo(col, row);
      press(FIRE);
   }

   /** Fire on a tile as an order (move, attack or special action), played out until done. */
   public void order(int col, int row) {
      tap(col, row);
      settle();
   }

   /** Steps until the side to move waits for orders again. */
   public void settle() {
      Army army = this.game.sides[this.game.activeSide];
      stepUntil(() -> army.action == 10 && !army.busy, 300);
   }

   /** Moves the map cursor onto a tile, one key press per tile. */
   public void cursorTo(int col, int row) {
      while (this.game.cursorCol() != col) {
         press(this.game.cursorCol() < col ? RIGHT : LEFT);
      }
      while (this.game.cursorRow() != row) {
         press(this.game.cursorRow() < row ? DOWN : UP);
      }
   }
}
