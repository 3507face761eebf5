import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, on the shipped levels. */
public class RulesTest {

   /** Level 1 at the start of the first turn, with the rifleman at (1,3) selected. */
   private static Phone levelOne() throws Exception {
      Phone p = Phone.start(false);
      p.newCampaign(0);
      return p;
   }

   @Test
   public void moveRangeFollowsTerrainWeightAndOccupiedTiles() throws Exception {
      GameCanvas g = levelOne().game;
      // A rifleman (30 points, weight 80) pays 10 a tile on plain, road and forest alike.
      assertEquals(20, g.costAt(2, 3));
      assertEquals(0, g.costAt(4, 3));
      assertEquals(-1, g.costAt(5, 3));
      assertEquals(20, g.costAt(1, 4));
      // Occupied tiles and water beyond its points stay out of reach.
      assertEquals(-1, g.costAt(1, 1));
      assertEquals(-1, g.costAt(4, 4));

      // A tank (54 points, weight 12) pays 18 for forest: 34 left at (0,4), 16 at (1,4).
      g.resetCosts();
      g.computeMoves(g.unitAt(0, 2), false);
      g.computeMoves(g.unitAt(0, 2), true);
      assertEquals(34, g.costAt(0, 4));
      assertEquals(16, g.costAt(1, 4));
   }

   @Test
   public void pathRunsBackToTheUnitAndAWalkSpendsItsCost() throws Exception {
      Phone p = levelOne();
      GameCanvas g = p.game;
      GameUnit rifleman = g.unitAt(1, 3);
      g.startPath(4, 3);
      assertEquals(3, g.pathLen);
      assertArrayEquals(new int[] {4, 3}, new int[] {g.pathBuf[0][0], g.pathBuf[0][1]});
      assertArrayEquals(new int[] {1, 3}, new int[] {g.pathBuf[3][0], g.pathBuf[3][1]});

      // Fire on a tile out of reach turns the unit toward it but does not move it.
      p.cursorTo(5, 3);
      p.press(Phone.FIRE);
      p.steps(20);
      assertEquals(1, rifleman.tileX);
      assertEquals(30, rifleman.attackTimer);
   }

   @Test
   public void damageQuadruplesForAdjacentInfantryAndCounterFireNeedsPoints() throws Exception {
      Phone p = levelOne();
      GameCanvas g = p.game;
      GameUnit rifleman = g.unitAt(1, 3);
      GameUnit grenadier = g.unitAt(1, 1);
      GameUnit enemy = g.unitAt(6, 3);
      // At range a rifleman deals 3/4 of 15 plus up to 1/4, but never less than 10.
      int dealt = grenadier.attack(enemy);
      assertTrue(dealt >= 10 && dealt <= 13);
      rifleman.tileX = 5;
      rifleman.attackTimer = 30;
      dealt = rifleman.attack(enemy);
      assertTrue(dealt >= 40 && dealt <= 52);
      assertEquals(0, rifleman.attackTimer);

      // The tank's shot at the enemy is answered only while the enemy has points left.
      Army army = g.sides[0];
      GameUnit tank = g.unitAt(0, 2);
      p.cursorTo(0, 2);
      p.press(Phone.FIRE);
      p.cursorTo(3, 2);
      p.press(Phone.FIRE);
      p.stepUntil(() -> army.action == 10 && !army.orderGiven, 200);
      GameUnit other = g.unitAt(6, 1);
      other.attackTimer = 0;
      p.cursorTo(6, 1);
      p.press(Phone.FIRE);
      p.stepUntil(() -> army.action == 10 && !army.orderGiven, 200);
      assertTrue(other.health < 100);
      assertEquals(400, tank.health);
   }

   @Test
   public void fogHidesUnitsFromTargetingUntilAUnitComesNear() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.continueLevel(7);
      Army army = g.sides[0];
      GameUnit commander = g.unitAt(9, 3);
      assertTrue(army.blocked[9][3]);
      p.cursorTo(9, 3);
      p.press(Phone.FIRE);
      assertEquals(10, army.action);
      p.cursorTo(5, 3);
      p.press(Phone.FIRE);
      p.stepUntil(() -> army.action == 10 && !army.orderGiven, 200);
      assertFalse(army.blocked[9][3]);
      assertEquals(commander, g.unitAt(9, 3));
   }

   @Test
   public void hiddenMineExplodesAndADetectedOneBlocksTheWay() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.continueLevel(2);
      Army enemy = g.sides[1];
      p.press(Phone.SOFT_RIGHT);
      p.stepUntil(() -> !g.sides[0].orderGiven, 100);
      GameUnit rifleman = g.unitAt(3, 2);
      p.cursorTo(6, 2);
      p.press(Phone.FIRE);
      p.stepUntil(() -> g.sides[0].action == 10 && !g.sides[0].orderGiven, 300);
      assertTrue(rifleman.health <= 10);
      assertTrue(enemy.cleared[0]);

      p.cursorTo(4, 3);
      p.press(Phone.FIRE);
      p.choose(g.unitActionMenu, 33);
      p.cursorTo(5, 2);
      p.press(Phone.FIRE);
      assertFalse(enemy.marked[1]);
      p.stepUntil(() -> g.sides[0].action == 10 && !g.sides[0].orderGiven, 300);
      assertTrue(enemy.marked[1]);
      assertEquals(6, g.tileAccess(7, 2, false));
   }

   @Test
   public void frozenWaterCarriesUnitsAndThawingDrownsThem() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.continueLevel(2);
      p.choose(g.unitActionMenu, 35);
      p.cursorTo(5, 3);
      p.press(Phone.FIRE);
      p.steps(20);
      GameUnit rifleman = g.unitAt(3, 2);
      p.cursorTo(3, 2);
      p.press(Phone.FIRE);
      p.cursorTo(5, 3);
      p.press(Phone.FIRE);
      p.stepUntil(() -> g.sides[0].action == 10 && !g.sides[0].orderGiven, 300);
      assertEquals(5, rifleman.tileX);
      g.markThreats(5, 5);
      assertEquals(5, g.tileType(5, 3));
      assertTrue(rifleman.dead);
   }

   @Test
   public void winAndLossConditionsOfTheLevels() throws Exception {
      Phone p = levelOne();
      GameCanvas g = p.game;
      assertFalse(g.checkObjective());
      g.unitAt(6, 1).die();
      assertFalse(g.checkObjective());
      g.unitAt(6, 3).die();
      assertTrue(g.checkObjective());
      assertFalse(g.isLevelWon());
      for (int i = 0; i < 3; i++) {
         g.units[i].die();
      }
      assertTrue(g.isLevelWon());
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 16);
      assertEquals(40, g.screen);

      // Level 5: the half-track (id 2) must reach columns 8 and 9, and its loss loses the level.
      Phone q = Phone.start(false);
      GameCanvas h = q.game;
      q.continueLevel(5);
      GameUnit halfTrack = h.units[h.unitIndexById(2)];
      assertFalse(h.checkObjective());
      halfTrack.tileX = 8;
      assertTrue(h.checkObjective());
      assertFalse(h.isLevelWon());
      halfTrack.die();
      assertTrue(h.isLevelWon());
      q.press(Phone.SOFT_LEFT);
      q.choose(h.unitMenu, 16);
      assertEquals(40, h.screen);

      // Level 7 is won by the commander's death alone; level 10 is lost if an enemy reaches the base.
      Phone r = Phone.start(false);
      r.continueLevel(7);
      r.game.units[r.game.unitIndexById(20)].die();
      assertTrue(r.game.checkObjective());
      Phone s = Phone.start(false);
      s.continueLevel(10);
      assertFalse(s.game.isLevelWon());
      s.game.units[s.game.unitIndexById(11)].tileX = 2;
      assertTrue(s.game.isLevelWon());
   }

   @Test
   public void saveAndLoadKeepMapSidesAndPlans() throws Exception {
      Phone p = Phone.start(false);
      GameCanvas g = p.game;
      p.continueLevel(2);
      p.choose(g.unitActionMenu, 35);
      p.cursorTo(5, 3);
      p.press(Phone.FIRE);
      p.steps(20);
      p.endTurn();
      p.closeActionMenu();
      byte[][] terrain = new byte[9][];
      for (int i = 0; i < 9; i++) {
         terrain[i] = g.terrain[i].clone();
      }
      boolean[][] fog = g.sides[0].blocked;
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 25);
      p.press(Phone.SOFT_LEFT);
      // Saving first puts back the plans the computer put aside.
      int[] kinds = g.cpuArmy.unitKinds.clone();
      int[][] plans = {g.cpuArmy.plans[0].clone(), g.cpuArmy.plans[1].clone()};

      Phone q = Phone.start(true);
      GameCanvas h = q.game;
      q.toMainMenu();
      q.choose(h.mainMenu, 28);
      q.choose(h.startMenu, 42);
      q.toMap();
      assertEquals(g.turn, h.turn);
      for (int i = 0; i < 9; i++) {
         assertArrayEquals(terrain[i], java.util.Arrays.copyOf(h.terrain[i], terrain[i].length));
         assertArrayEquals(java.util.Arrays.copyOf(fog[i], 6), java.util.Arrays.copyOf(h.sides[0].blocked[i], 6));
      }
      assertArrayEquals(kinds, h.cpuArmy.unitKinds);
      assertArrayEquals(plans[1], h.cpuArmy.plans[1]);
      for (int i = 0; i < g.unitCount; i++) {
         GameUnit before = g.units[i];
         GameUnit after = h.units[i];
         assertEquals(before.side, after.side);
         assertEquals(before.tileX * 100 + before.tileY, after.tileX * 100 + after.tileY);
         assertEquals(before.health, after.health);
      }
   }
}
