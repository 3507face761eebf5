/*
 * Drives the game end to end through a simulated phone. Each test starts a Phone fresh, from
 * stores written earlier, or already placed on a level. It then presses keys or chooses menu
 * entries by id, steps the game loop, and checks GameCanvas fields such as the screen number, unit
 * state and record-store contents. Where a second Phone is started with true, it is expected to
 * see what the first one wrote, so those tests check persistence across two game instances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the game, played through the phone's keys. */
public class JobsTest {

   /**
    * An entry id is turned into a slot by subtracting the menu's base, so with a base of 26, id 28
    * reads occupied[2]. An entry counts as shown when its slot is not occupied, and an id outside
    * the menu's range throws.
    */
   static boolean shown(SlotSelector menu, int id) {
      return !menu.occupied[id - menu.base];
   }

   /**
    * Opens an existing store without creating it, so a store the game never wrote makes the test
    * fail here. The store is closed before returning, because the stream reads a copied byte array
    * rather than the store. With no filter or comparator, the record returned is the first the
    * enumeration yields.
    */
   static DataInputStream record(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   @Test
   public void startGoesFromSplashAndLoadingToTitleAndMenu() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.stepUntil(() -> g.screen == 2, 5);
      assertNotNull(g.images[0]);
      // A track that could not be created is skipped when the title music starts.
      p.stepUntil(() -> g.music[0] != null, 400);
      // Clearing the slot once the title track exists makes the rest of loading run with one track
      // missing, and screen 3 must still be reached.
      g.music[0] = null;
      p.stepUntil(() -> g.screen == 3, 400);
      // When loading completes, progress ends one past loadTotal.
      assertEquals(g.loadTotal + 1, g.progress);
      assertNotNull(g.images[1]);
      assertNotNull(g.music[7]);
      assertNotNull(g.text.pages[100]);
      p.press(Phone.FIRE);
      assertEquals(1, g.screen);
      // Leaving with FIRE frees images[1], and base plus cursor gives the id under the cursor,
      // here 27.
      assertNull(g.images[1]);
      assertEquals(27, g.mainMenu.base + g.mainMenu.cursor);
   }

   @Test
   public void mainMenuShowsResumeAndContinueByState() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.toMainMenu();
      // On a fresh start, neither entry 26 nor entry 28 is visible.
      assertFalse(shown(g.mainMenu, 26));
      assertFalse(shown(g.mainMenu, 28));
      p.choose(g.mainMenu, 27);
      p.choose(g.startMenu, 42);
      p.choose(g.difficultyMenu, 45);
      p.toMap();
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 23);
      // Choosing 23 from the unit menu returns to the main menu with a game in memory, which makes
      // 26 visible while 28 stays hidden.
      assertEquals(1, g.screen);
      assertTrue(shown(g.mainMenu, 26));
      assertFalse(shown(g.mainMenu, 28));

      // An options record is written before the second Phone starts, so it has no game in memory
      // (26 hidden) but does show 28.
      Phone.saveOptions(true, 3);
      Phone q = Phone.start(true);
      q.toMainMenu();
      assertFalse(shown(q.game.mainMenu, 26));
      assertTrue(shown(q.game.mainMenu, 28));
   }

   @Test
   public void newCampaignGoesFromDifficultyAndBriefingToLevelOne() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.toMainMenu();
      p.choose(g.mainMenu, 27);
      p.choose(g.startMenu, 42);
      assertEquals(36, g.screen);
      p.choose(g.difficultyMenu, 47);
      p.stepUntil(() -> g.screen == 33, 200);
      assertEquals(102, g.briefingPage);
      assertNotNull(g.images[169]);
      p.press(Phone.FIRE);
      p.step();
      assertEquals(29, g.screen);
      p.press(Phone.FIRE);
      assertEquals(5, g.screen);
      assertEquals(2, g.difficulty);
      assertEquals(8, g.mapCols);
      assertEquals(5, g.unitCount);
      assertEquals(g.cpuArmy, g.sides[1]);
      assertEquals(1, g.cpuArmy.levels[0]);
      // The options record is read past its first two bytes, and the next int must be 1; the same
      // record's first byte holds the sound switch, as soundSwitchIsKeptInTheOptionsRecord reads
      // it.
      DataInputStream options = record("options");
      options.skipBytes(2);
      assertEquals(1, options.readInt());
      assertEquals(0, record("CompanyLevel").readInt());
   }

   @Test
   public void continueResumesTheGameSavedOnQuit() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit mover = g.units[g.sides[0].selectedUnit];
      p.order(3, 3);
      p.quitGame();
      assertTrue(g.quitRequested);

      Phone q = Phone.start(true);
      GameCanvas h = q.game;
      q.continueSaved();
      assertEquals(5, h.screen);
      // The unit is looked up by uid rather than by the old index, so the check holds whatever
      // order the reloaded game stores its units in.
      GameUnit moved = h.units[h.unitIndexById(mover.uid)];
      assertEquals(3, moved.tileX);
      // The first instance's unit still holds its values from the moment of quitting, so equality
      // means points and health were saved and restored.
      assertEquals(mover.points, moved.points);
      assertEquals(mover.health, moved.health);
   }

   @Test
   public void twoPlayersTakeTurnsOnTheSamePhone() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.toMainMenu();
      p.choose(g.mainMenu, 27);
      p.choose(g.startMenu, 43);
      p.stepUntil(() -> g.screen == 33, 200);
      assertEquals(101, g.briefingPage);
      p.press(Phone.FIRE);
      p.step();
      assertEquals(35, g.screen);
      p.press(Phone.FIRE);
      assertEquals(5, g.screen);
      assertEquals(g.multiArmy, g.sides[1]);
      p.press(Phone.SOFT_LEFT);
      // In this mode, unit menu entry 21 is hidden.
      assertFalse(shown(g.unitMenu, 21));
      p.choose(g.unitMenu, 16);
      assertEquals(35, g.screen);
      // Passing the turn makes side 1 both the active side and the human side, so the second
      // player acts through the same keys.
      assertEquals(1, g.activeSide);
      assertEquals(1, g.humanSide);
      p.press(Phone.FIRE);
      p.stepUntil(() -> !g.sides[1].busy, 100);
      assertTrue(g.units[g.sides[1].selectedUnit].playerId == 1);
   }

   @Test
   public void soundSwitchIsKeptInTheOptionsRecord() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.toMainMenu();
      p.choose(g.mainMenu, 30);
      // UP then FIRE switches sound off and swaps which of entries 48 and 49 is shown; the next
      // two FIREs turn it on and off again.
      p.press(Phone.UP, Phone.FIRE);
      assertFalse(g.soundOn);
      assertTrue(shown(g.optionsMenu, 49));
      assertFalse(shown(g.optionsMenu, 48));
      p.press(Phone.FIRE);
      assertTrue(g.soundOn);
      p.press(Phone.FIRE);
      p.choose(g.optionsMenu, 52);
      p.choose(g.mainMenu, 32);
      // After an odd number of toggles, the first byte of the options record, read as a boolean,
      // is false, and a restarted game loads that value.
      assertFalse(record("options").readBoolean());

      Phone q = Phone.start(true);
      q.toMainMenu();
      assertFalse(q.game.soundOn);
   }

   @Test
   public void helpAndAboutScrollAndReturn() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.toMainMenu();
      p.choose(g.mainMenu, 29);
      assertEquals(6, g.screen);
      assertTrue(g.text.getMaxScroll() > 0);
      p.press(Phone.DOWN);
      // Each DOWN scrolls the help text by one.
      assertEquals(1, g.text.getScrollOffset());
      p.press(Phone.FIRE);
      assertEquals(1, g.screen);
      // Leaving help frees page 84, while about loads page 85.
      assertNull(g.text.pages[84]);
      p.choose(g.mainMenu, 31);
      assertEquals(7, g.screen);
      assertNotNull(g.text.pages[85]);
      p.press(Phone.SOFT_RIGHT);
      assertEquals(1, g.screen);
   }

   @Test
   public void humanTurnSelectsMovesAndAttacks() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit rifleman = g.units[g.sides[0].selectedUnit];
      assertEquals(1, rifleman.tileX);
      p.order(3, 3);
      assertEquals(3, rifleman.tileX);
      // Moving from column 1 to column 3 leaves the rifleman 10 points.
      assertEquals(10, rifleman.points);
      GameUnit enemy = g.unitAt(6, 3);
      // Ordering onto an occupied enemy tile attacks it, and the rifleman's own health dropping as
      // well shows that damage went both ways.
      p.order(6, 3);
      assertTrue(enemy.health < 100);
      assertTrue(rifleman.health < 100);
      assertFalse(rifleman.canAct);
   }

   @Test
   public void sapperFreezesWaterLaysAndClearsAMine() throws Exception {
      Phone p = Phone.onLevel(2);
      GameCanvas g = p.game;
      assertEquals(20, g.screen);
      p.choose(g.unitActionMenu, 35);
      p.order(5, 3);
      // Freezing at (5,3) also changes tiles in the same column: (5,3) and (5,5) become type 4,
      // and (5,1) becomes type 5.
      assertEquals(4, g.tileType(5, 3));
      assertEquals(4, g.tileType(5, 5));
      assertEquals(5, g.tileType(5, 1));

      p.endTurn();
      p.choose(g.unitActionMenu, 36);
      p.order(4, 2);
      assertFalse(g.sides[0].cleared[0]);
      // Laying a mine stores its column in positions[0][0] and leaves cleared[0] false until the
      // next turn's clearing order on the same tile.
      assertEquals(4, g.sides[0].positions[0][0]);

      p.endTurn();
      p.choose(g.unitActionMenu, 37);
      p.order(4, 2);
      assertTrue(g.sides[0].cleared[0]);
   }

   @Test
   public void medicHealsAWoundedNeighbour() throws Exception {
      Phone p = Phone.onLevel(3);
      GameCanvas g = p.game;
      GameUnit patient = g.unitAt(2, 2);
      // Health is lowered directly so that the heal has room to raise it.
      patient.health = 40;
      p.closeActionMenu();
      p.tap(1, 2);
      assertTrue(shown(g.unitActionMenu, 34));
      p.choose(g.unitActionMenu, 34);
      p.order(2, 2);
      assertTrue(patient.health > 40);
      // Healing spends all of the medic's points.
      assertEquals(0, g.unitAt(1, 2).points);
   }

   @Test
   public void airStrikeFliesToItsTargetAndBombs() throws Exception {
      Phone p = Phone.onLevel(4);
      GameCanvas g = p.game;
      GameUnit tank = g.unitAt(4, 1);
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 18);
      p.choose(g.orderMenu, 40);
      assertEquals(32, g.screen);
      p.cursorTo(4, 1);
      p.press(Phone.SOFT_LEFT);
      Army army = g.sides[0];
      assertEquals(2, army.strikeType);
      // After targeting, the strike sits at row 7; ending the turn moves it to the tank's row 1,
      // where the bomb kills the tank.
      assertEquals(7, army.tileY);
      p.endTurn();
      assertEquals(1, army.tileY);
      assertTrue(tank.dead);
   }

   @Test
   public void unitInfoShowsTheUnitsValues() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      p.cursorTo(0, 2);
      p.press(Phone.ZERO);
      assertEquals(34, g.screen);
      GameUnit tank = g.unitAt(0, 2);
      // statBuf holds eight values, with three fixed numbers at positions 4 to 6. Comparing
      // through Arrays.toString prints both arrays when they differ.
      int[] expected = {tank.maxPoints, tank.sight, tank.damage, tank.range, 37, 27, 35, tank.mobility};
      assertEquals(54, tank.maxPoints);
      assertEquals(95, tank.damage);
      assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(g.statBuf));
      p.press(Phone.UP);
      // UP leaves the cursor on index 7, the last of the eight values.
      assertEquals(7, g.menuCursor);
      p.press(Phone.SOFT_LEFT);
      assertEquals(5, g.screen);
   }

   @Test
   public void attacksEarnUpgradesShownOnTheUpgradesScreen() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      Army army = g.sides[0];
      // Progress is set one short of the first level cost, so a single attack crosses it. With a
      // cost of 10 and a gain of 4, progress goes 9, then 13, then 3, which is amount - 1.
      army.progress[0] = Army.LEVEL_COSTS[0][0] - 1;
      p.order(3, 3);
      p.tap(6, 3);
      p.stepUntil(() -> army.action == 32, 100);
      assertEquals(1, army.levels[0]);
      assertEquals(army.amount - 1, army.progress[0]);
      p.press(Phone.FIRE);
      p.settle();
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 21);
      assertEquals(37, g.screen);
      char[] line = g.text.pages[10];
      // The second-to-last character of page 10 shows the new level, 1.
      assertEquals('1', line[line.length - 2]);
   }

   @Test
   public void minimapPansAndReturns() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      p.press(Phone.STAR);
      assertEquals(28, g.screen);
      // Holding RIGHT across four steps pans the minimap all the way to maxScrollX.
      g.keyPressed(Phone.RIGHT);
      p.steps(4);
      g.keyReleased(Phone.RIGHT);
      p.step();
      assertEquals(g.maxScrollX, g.scrollX);
      p.press(Phone.STAR);
      assertEquals(5, g.screen);
   }

   @Test
   public void endTurnHandsOverToTheComputerAndBack() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit rifleman = g.units[g.sides[0].selectedUnit];
      GameUnit enemy = g.unitAt(6, 1);
      p.order(2, 3);
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 16);
      assertEquals(1, g.activeSide);
      // The computer's turn may take many steps, and side 0 active again marks its end.
      p.stepUntil(() -> g.activeSide == 0, 2000);
      assertEquals(2, g.turn);
      assertFalse(enemy.canAct);
      assertTrue(rifleman.canAct);
      // The turn change restores the rifleman's points to 30 and lets it act again, while the
      // enemy unit can no longer act.
      assertEquals(30, rifleman.points);
      assertEquals(29, g.screen);
      p.press(Phone.FIRE);
      assertEquals(5, g.screen);
   }

   @Test
   public void wonLevelLeadsToTheNextAndLostLevelOffersRetry() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      // This key sequence, which includes two raw key codes, leads directly to screen 40.
      p.press(Phone.ZERO, Phone.RIGHT, 51, 57, Phone.DOWN);
      assertEquals(40, g.screen);
      p.press(Phone.FIRE);
      assertEquals(33, g.screen);
      assertEquals(2, g.levelNumber);
      // Winning level 1 moves both the current and the saved level to 2, and the next map is 9
      // columns wide.
      assertEquals(2, g.savedLevel);
      p.toMap();
      assertEquals(9, g.mapCols);

      p.closeActionMenu();
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 24);
      p.press(Phone.SOFT_RIGHT);
      assertEquals(5, g.screen);
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 23);
      assertTrue(shown(g.mainMenu, 26));
      p.press(Phone.UP);
      p.choose(g.mainMenu, 26);
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 24);
      p.press(Phone.SOFT_LEFT);
      // Asking for a retry opens screen 41. SOFT_RIGHT leads to 39, and SOFT_LEFT then reopens
      // briefing page 103 for the same level.
      assertEquals(41, g.screen);
      p.press(Phone.SOFT_RIGHT);
      assertEquals(39, g.screen);
      p.press(Phone.SOFT_LEFT);
      assertEquals(33, g.screen);
      assertEquals(103, g.briefingPage);
      p.toMap();
      assertEquals(2, g.levelNumber);
      // The retried level restarts at turn 0.
      assertEquals(0, g.turn);
   }

   @Test
   public void lastLevelWonShowsTheEndScreens() throws Exception {
      Phone p = Phone.onLevel(10);
      GameCanvas g = p.game;
      p.closeActionMenu();
      p.press(Phone.ZERO, Phone.RIGHT, 51, 57, Phone.DOWN);
      p.press(Phone.FIRE);
      // The same sequence on level 10 sets finished and shows screens 44 and 45 instead of a next
      // briefing.
      assertEquals(44, g.screen);
      assertTrue(g.finished);
      p.press(Phone.FIRE);
      assertEquals(45, g.screen);
      assertNotNull(g.text.pages[80]);
      p.press(Phone.FIRE);
      assertEquals(1, g.screen);
      // After the end screens, the main menu shows 28.
      assertTrue(shown(g.mainMenu, 28));
   }

   @Test
   public void mainMenuResumesTheGameInMemory() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit rifleman = g.units[g.sides[0].selectedUnit];
      p.order(3, 3);
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 23);
      p.press(Phone.UP);
      p.choose(g.mainMenu, 26);
      // Choosing 26 returns to the map with the in-memory game untouched, so the earlier move is
      // still there.
      assertEquals(5, g.screen);
      assertEquals(3, rifleman.tileX);
      assertEquals(10, rifleman.points);
   }

   @Test
   public void pauseStopsTheGameAndResumeGoesOn() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      p.midlet.pauseApp();
      // While paused, the game stays on screen 15 and ignores STAR; startApp returns to screen 5,
      // where STAR works again.
      assertEquals(15, g.screen);
      p.press(Phone.STAR);
      assertEquals(15, g.screen);
      p.midlet.startApp();
      assertEquals(5, g.screen);
      p.press(Phone.STAR);
      assertEquals(28, g.screen);
   }
}
