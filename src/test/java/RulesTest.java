import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, on the shipped levels. */
public class RulesTest {

   /** Level 2 with the river's lower part frozen by the sapper. */
   private static Phone levelTwoFrozen() throws Exception {
      Phone p = Phone.onLevel(2);
      p.choose(p.game.unitActionMenu, 35);
      p.order(5, 3);
      return p;
   }

   @Test
   public void moveRangeFollowsTerrainWeightAndOccupiedTiles() throws Exception {
      GameCanvas g = Phone.onLevel(1).game;
      // A rifleman (30 points, mobility 80) pays 10 a tile on plain, road and forest alike.
      assertEquals(20, g.costAt(2, 3));
      assertEquals(0, g.costAt(4, 3));
      assertEquals(-1, g.costAt(5, 3));
      assertEquals(20, g.costAt(1, 4));
      // Occupied tiles and water beyond its points stay out of reach.
      assertEquals(-1, g.costAt(1, 1));
      assertEquals(-1, g.costAt(4, 4));

      // A tank (54 points, mobility 12) pays 18 for forest: 34 left at (0,4), 16 at (1,4).
      g.resetCosts();
      g.computeMoves(g.unitAt(0, 2), false);
      g.computeMoves(g.unitAt(0, 2), true);
      assertEquals(34, g.costAt(0, 4));
      assertEquals(16, g.costAt(1, 4));
   }

   @Test
   public void pathRunsBackToTheUnitAndAWalkSpendsItsCost() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit rifleman = g.unitAt(1, 3);
      // Fire on a tile out of reach turns the unit toward it but does not move it.
      p.order(5, 3);
      assertEquals(1, rifleman.tileX);
      assertEquals(30, rifleman.points);

      p.tap(1, 3);
      g.startPath(4, 3);
      assertEquals(3, g.pathLen);
      assertArrayEquals(new int[] {4, 3}, new int[] {g.pathBuf[0][0], g.pathBuf[0][1]});
      assertArrayEquals(new int[] {1, 3}, new int[] {g.pathBuf[3][0], g.pathBuf[3][1]});
      p.order(4, 3);
      assertEquals(4, rifleman.tileX);
      assertEquals(0, rifleman.points);
   }

   @Test
   public void damageQuadruplesForAdjacentInfantryAndCounterFireNeedsPoints() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      GameUnit rifleman = g.unitAt(1, 3);
      GameUnit grenadier = g.unitAt(1, 1);
      GameUnit enemy = g.unitAt(6, 3);
      // At range a rifleman deals 3/4 of 15 plus up to 1/4, but never less than 10.
      int dealt = grenadier.attack(enemy);
      assertTrue(dealt >= 10 && dealt <= 13);
      rifleman.tileX = 5;
      rifleman.points = 30;
      dealt = rifleman.attack(enemy);
      assertTrue(dealt >= 40 && dealt <= 52);
      assertEquals(0, rifleman.points);

      // The tank's shot at the enemy is answered only while the enemy has points left.
      Army army = g.sides[0];
      GameUnit tank = g.unitAt(0, 2);
      p.tap(0, 2);
      p.order(3, 2);
      GameUnit other = g.unitAt(6, 1);
      other.points = 0;
      p.order(6, 1);
      assertTrue(other.health < 100);
      assertEquals(400, tank.health);
   }

   @Test
   public void fogHidesUnitsFromTargetingUntilAUnitComesNear() throws Exception {
      Phone p = Phone.onLevel(7);
      GameCanvas g = p.game;
      Army army = g.sides[0];
      GameUnit commander = g.unitAt(9, 3);
      assertTrue(army.fog[9][3]);
      p.tap(9, 3);
      assertEquals(10, army.action);
      p.order(5, 3);
      assertFalse(army.fog[9][3]);
      assertEquals(commander, g.unitAt(9, 3));
   }

   @Test
   public void hiddenMineExplodesAndADetectedOneBlocksTheWay() throws Exception {
      Phone p = Phone.onLevel(2);
      GameCanvas g = p.game;
      Army enemy = g.sides[1];
      p.closeActionMenu();
      GameUnit rifleman = g.unitAt(3, 2);
      p.order(6, 2);
      assertTrue(rifleman.health <= 10);
      assertTrue(enemy.cleared[0]);

      p.tap(4, 3);
      p.choose(g.unitActionMenu, 33);
      p.tap(5, 2);
      assertFalse(enemy.marked[1]);
      p.settle();
      assertTrue(enemy.marked[1]);
      assertEquals(6, g.tileAccess(7, 2, false));
   }

   @Test
   public void frozenWaterCarriesUnitsAndThawingDrownsThem() throws Exception {
      Phone p = levelTwoFrozen();
      GameCanvas g = p.game;
      GameUnit rifleman = g.unitAt(3, 2);
      p.tap(3, 2);
      p.order(5, 3);
      assertEquals(5, rifleman.tileX);
      g.meltIce(5, 5);
      assertEquals(5, g.tileType(5, 3));
      assertTrue(rifleman.dead);
   }

   @Test
   public void winAndLossConditionsOfTheLevels() throws Exception {
      Phone p = Phone.onLevel(1);
      GameCanvas g = p.game;
      assertFalse(g.checkObjective());
      g.unitAt(6, 1).die();
      assertFalse(g.checkObjective());
      g.unitAt(6, 3).die();
      assertTrue(g.checkObjective());
      assertFalse(g.isLevelLost());
      for (int i = 0; i < 3; i++) {
         g.units[i].die();
      }
      assertTrue(g.isLevelLost());
      p.press(Phone.SOFT_LEFT);
      p.choose(g.unitMenu, 16);
      assertEquals(40, g.screen);

      // Level 5: the half-track (id 2) must reach columns 8 and 9, and its loss loses the level.
      Phone q = Phone.onLevel(5);
      GameCanvas h = q.game;
      GameUnit halfTrack = h.units[h.unitIndexById(2)];
      assertFalse(h.checkObjective());
      halfTrack.tileX = 8;
      assertTrue(h.checkObjective());
      assertFalse(h.isLevelLost());
      halfTrack.die();
      assertTrue(h.isLevelLost());
      q.press(Phone.SOFT_LEFT);
      q.choose(h.unitMenu, 16);
      assertEquals(40, h.screen);

      // Level 7 is won by the commander's death alone; level 10 is lost if an enemy reaches the base.
      Phone r = Phone.onLevel(7);
      r.game.units[r.game.unitIndexById(20)].die();
      assertTrue(r.game.checkObjective());
      Phone s = Phone.onLevel(10);
      assertFalse(s.game.isLevelLost());
      s.game.units[s.game.unitIndexById(11)].tileX = 2;
      assertTrue(s.game.isLevelLost());
   }

   @Test
   public void saveAndLoadKeepMapSidesAndPlans() throws Exception {
      Phone p = levelTwoFrozen();
      GameCanvas g = p.game;
      p.endTurn();
      p.closeActionMenu();
      byte[][] terrain = new byte[9][];
      for (int i = 0; i < 9; i++) {
         terrain[i] = g.terrain[i].clone();
      }
      boolean[][] fog = g.sides[0].fog;
      p.quitGame();
      // Saving first puts back the plans the computer put aside.
      int[] kinds = g.cpuArmy.states.clone();
      int[][] plans = {g.cpuArmy.plans[0].clone(), g.cpuArmy.plans[1].clone()};

      Phone q = Phone.start(true);
      GameCanvas h = q.game;
      q.continueSaved();
      assertEquals(g.turn, h.turn);
      for (int i = 0; i < 9; i++) {
         assertArrayEquals(terrain[i], java.util.Arrays.copyOf(h.terrain[i], terrain[i].length));
         assertArrayEquals(java.util.Arrays.copyOf(fog[i], 6), java.util.Arrays.copyOf(h.sides[0].fog[i], 6));
      }
      assertArrayEquals(kinds, h.cpuArmy.states);
      assertArrayEquals(plans[1], h.cpuArmy.plans[1]);
      for (int i = 0; i < g.unitCount; i++) {
         GameUnit before = g.units[i];
         GameUnit after = h.units[i];
         assertEquals(before.uid, after.uid);
         assertEquals(before.tileX * 100 + before.tileY, after.tileX * 100 + after.tileY);
         assertEquals(before.health, after.health);
      }
   }
}
