/*
 * Drives the computer side's units through a per-slot state machine, making one decision for the
 * selected unit on each update call while action is 10. Each of up to 13 slots keeps a state code,
 * a destination in plans, a target uid, a counter in aims and a cached path. saveState and
 * restoreState push and pop one detour per slot, so a unit can break off to attack, heal or flee
 * and later resume. Destinations are reached through an A* search (findPath, then buildPath) over
 * four directions, whose open and closed lists are shared fields reused by every search. Targets
 * come from nearest squared distance or from attackScore, and planSupport points healers at the
 * most wounded ally whenever pickUnit returns a unit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ComputerArmy extends Army {

   /**
    * One target shared by all slots; moveTo and update overwrite it, so it only holds the enemy of
    * the most recent decision.
    */
   public GameUnit target;                    // Attack target

   public Vector openList;                   // A* open list
   public Vector closedList;                 // A* closed list

   /**
    * Per-slot state code read by the switch in update: 2 is the seek state that clearPlans and
    * restoreState fall back to, 3, 4 and 12 follow a cached path, 5 counts down, 6 checks a target
    * id, 8 takes one step to plans, 9 attacks, 10 heals and 11 retreats.
    */
   public int[] states;
   /**
    * State a slot resumes after a one-step move in state 8 (see finishTurn), after the countdown
    * of state 5 or after the id check of state 6.
    */
   public int[] returnStates;
   /**
    * Per-slot counter: update and actOn set it to 1 once a unit has committed to an action, and
    * releaseUnit clears it except in state 5, where update decrements it as a countdown.
    */
   public int[] aims;
   public int[][] plans;           // destination cell per unit
   public int[] targetIds;               // unit id of the plan's target
   /**
    * Paths as built by buildPath hold the goal first and the first step last, so update consumes
    * them from the end.
    */
   public Vector[] paths;                   // path steps per unit
   /**
    * Slot-ordered cache of this army's units from game.units; a unit's slot is its index into
    * every per-slot array.
    */
   public GameUnit[] ownUnits;

   /**
    * Index 0 holds the saved state and 0 means empty; only one detour is kept, since saveState
    * does nothing while it is set.
    */
   public int[][] savedStates;              // saved state, destination, flag and target id

   /**
    * Tile column and row of the strike that pickUnit launches, converted to pixels with colToPx
    * and rowToPx.
    */
   public int strikeCol;
   public int strikeRow;

   // Attack bonus by attacker category and defender category
   public static final byte[][] affinity = { {30, 0, 80, 100, 90}, {100, 50, 0, 80, 75}, {0, 100, 50, 70, 80}, {40, 0, 100, 60, 80} };

   /**
    * Sizes every per-slot array at 13 slots and gives each slot its own path vector, so clearing
    * one unit's path never touches another's.
    */
   public ComputerArmy() {
      this.openList = new Vector(10);
      this.closedList = new Vector(10);
      this.states = new int[13];
      this.returnStates = new int[13];
      this.aims = new int[13];
      this.plans = new int[13][2];
      this.targetIds = new int[13];
      this.paths = new Vector[13];
      this.ownUnits = new GameUnit[13];
      this.savedStates = new int[13][5];
      for (int i = 0; i < 13; i++) {
         this.paths[i] = new Vector(5);
      }
   }

   public final void setup(int firstUnit, int unitCount, short side) {
      super.setup(firstUnit, unitCount, side, true);
      // clearPlans nulls every entry in ownUnits, so refresh has to run after it.
      this.clearPlans();
      this.refresh();
      // On difficulty 2 and above, each of the four level entries is set to 1 after the base
      // setup.
      if(game.difficulty > 1) {
         for(int level = 0; level < 4; ++level) {
            this.levels[level] = 1;
         }
      }
   }

   /**
    * Resets every slot to state 2 with no path, no saved detour and no cached unit, and empties
    * both A* lists.
    */
   public final void clearPlans() {
      this.openList.removeAllElements();
      this.closedList.removeAllElements();

      for(int unit = 0; unit < 13; ++unit) {
         this.states[unit] = 2;
         this.returnStates[unit] = 2;
         this.paths[unit].removeAllElements();
         this.savedStates[unit][0] = 0;
         this.ownUnits[unit] = null;
      }
   }

   public final void refresh() {
      // Only the first unitCount entries are filled. The others stay null, so loops over units
      // must stop at unitCount, which cannot exceed 13.
      for(int slot = 0; slot < this.unitCount; ++slot) {
         this.ownUnits[slot] = game.units[this.firstUnit + slot];
      }
   }

   /**
    * Records the slot's current state once; a second call while a detour is saved keeps the first.
    * States 3, 4 and 8 save the destination, states 5, 6 and 7 also save aims and the target id,
    * and any other state is stored in index 0 without its destination.
    */
   public final void saveState(int unit) {
      if(this.savedStates[unit][0] <= 0) {
         this.savedStates[unit][0] = this.states[unit];
         switch(this.states[unit]) {
         case 3:
         case 4:
         case 8:
            break;
         case 5:
         case 6:
         case 7:
            this.savedStates[unit][3] = this.aims[unit];
            this.savedStates[unit][4] = this.targetIds[unit];
            break;
         default:
            return;
         }

         this.savedStates[unit][1] = this.plans[unit][0];
         this.savedStates[unit][2] = this.plans[unit][1];
      }
   }

   /**
    * Pops the saved detour: the saved state returns with the fields saveState stored for it, and
    * an empty slot falls back to state 2. Index 0 is cleared either way, so a second call without
    * a new save always yields state 2.
    */
   public final void restoreState(int unit) {
      int saved = this.savedStates[unit][0];
      if(saved > 0) {
         this.states[unit] = saved;
         switch (saved) {
         case 3:
         case 4:
         case 8:
            this.plans[unit][0] = this.savedStates[unit][1];
            this.plans[unit][1] = this.savedStates[unit][2];
            break;
         case 5:
         case 6:
         case 7:
            this.aims[unit] = this.savedStates[unit][3];
            this.targetIds[unit] = this.savedStates[unit][4];
            this.plans[unit][0] = this.savedStates[unit][1];
            this.plans[unit][1] = this.savedStates[unit][2];
            break;
         default:
            break;
         }
      } else {
         this.states[unit] = 2;
      }
      this.savedStates[unit][0] = 0;
   }

   // Keeps the open list sorted by estimated total cost
   public final void insertOpen(int[] node) {
      // Inserts before the first node whose estimate is equal or higher, so the newest of equal
      // estimates comes first; totals 10, 20, 20 plus a new 20 give 10, new 20, 20, 20.
      int cost = node[3];
      boolean inserted = false;

      for(int index = 0; index < this.openList.size(); ++index) {
         if(((int[])this.openList.elementAt(index))[3] >= cost) {
            this.openList.insertElementAt(node, index);
            inserted = true;
            break;
         }
      }

      if(!inserted) {
         this.openList.addElement(node);
      }
   }

   /**
    * Step cost of entering cell x, y for unit, used by findPath; alternate goes to stepCostOf, and
    * update asks for it only when planning a route in state 12.
    */
   public final int moveCost(int x, int y, GameUnit unit, boolean alternate) {
      int cost = game.stepCostOf(x, y, alternate);
      // A cost of 100 becomes 1000 for every category except 0, before moveCostWith is applied.
      // Unless moveCostWith lowers it, findPath's 250 cap then skips the cell.
      if(cost == 100 && unit.category != 0) {
         cost = 1000;
      }

      return game.moveCostWith(unit, cost, x, y);
   }

   /**
    * Scans from the back, so for duplicate coordinates the most recently added node is returned;
    * null if none match.
    */
   public final int[] findNode(Vector list, int x, int y) {
      for(int index = list.size() - 1; index >= 0; --index) {
         int[] node = (int[])list.elementAt(index);
         if(node[0] == x && node[1] == y) {
            return node;
         }
      }

      return null;
   }

   /**
    * True when the list already has a node for this cell reached at the same or lower cost so far,
    * which makes a new node at this cost redundant.
    */
   public final boolean hasNodeCheaper(Vector list, int x, int y, int cost) {
      int[] node = this.findNode(list, x, y);
      if(node == null) {
         return false;
      } else if(node[2] <= cost) {
         return true;
      } else {
         return false;
      }
   }

   // Node: x, y, cost so far, estimated total cost, parent index in the closed list
   public final boolean findPath(int startX, int startY, int endX, int endY, GameUnit unit, boolean alternate) {
      // The start has zero cost, zero estimate and parent -1, the marker at which buildPath stops.
      int[] start = new int[5];
      start[0] = startX;
      start[1] = startY;
      start[3] = 0;
      start[2] = 0;
      start[4] = -1;
      this.openList.removeAllElements();
      this.closedList.removeAllElements();
      this.insertOpen(start);
      int steps = 0;

      while (this.openList.size() > 0) {
         int[] node = (int[])this.openList.elementAt(0);
         this.openList.removeElement(node);
         // At most 200 nodes are expanded; a longer search counts as failed and leaves both lists
         // empty.
         if(++steps > 200) {
            this.closedList.removeAllElements();
            this.openList.removeAllElements();
            return false;
         }

         // The goal is appended last, which is where buildPath begins its walk.
         if(node[0] == endX && node[1] == endY) {
            this.closedList.addElement(node);
            return true;
         }

         // Only the even direction indices 6, 4, 2 and 0 are tried, giving four neighbours.
         for(int dir = 6; dir >= 0; dir -= 2) {
            int nextX = node[0] + GameUnit.DIRECTIONS[dir][0];
            int nextY = node[1] + GameUnit.DIRECTIONS[dir][1];
            int cost = node[2] + this.moveCost(nextX, nextY, unit, alternate);
            // A single step costing 250 or more is treated as impassable.
            if(cost - node[2] < 250 && !this.hasNodeCheaper(this.openList, nextX, nextY, cost) && !this.hasNodeCheaper(this.closedList, nextX, nextY, cost)) {
               int[] next = new int[5];
               next[0] = nextX;
               next[1] = nextY;
               next[2] = cost;
               // The estimate adds 10 per tile of Manhattan distance to the goal; cost 30 at 3
               // columns and 2 rows away gives 30 + 10 * 5 = 80.
               next[3] = cost + 10 * (Math.abs(nextX - endX) + Math.abs(nextY - endY));
               // The closed-list size now is exactly the index the current node gets when it is
               // appended after this loop; appending it earlier would shift every parent link by
               // one.
               next[4] = this.closedList.size();
               int[] existing = this.findNode(this.openList, nextX, nextY);
               if(existing != null) {
                  if(existing[2] > cost) {
                     this.openList.removeElement(existing);
                     this.insertOpen(next);
                  }
               } else {
                  this.insertOpen(next);
               }
            }
         }

         this.closedList.addElement(node);
      }

      // The open list ran out without reaching the goal.
      this.closedList.removeAllElements();
      this.openList.removeAllElements();
      return false;
   }

   // Walks parent links back from the goal; the start node is dropped
   public final void buildPath(Vector vec) {
      // Assumes a successful findPath just ran, with the goal as the last closed node; after a
      // failed search the closed list is empty and elementAt(-1) throws.
      int index = this.closedList.size() - 1;

      int[] node;
      do {
         node = (int[])this.closedList.elementAt(index);
         vec.addElement(node);
         index = node[4];
      } while(index != -1);

      // Drops the start node, so vec runs from goal to first step; a goal one step away leaves one
      // element and a start equal to the goal leaves none.
      vec.removeElementAt(vec.size() - 1);
   }

   /**
    * Idle units in state 2 are sent toward enemy from anywhere, while units in state 4 or 1 go
    * only within squared distance 16 of leader, because && binds tighter than ||.
    */
   public final void assignUnits(GameUnit leader, GameUnit enemy) {
      for(int slot = 0; slot < this.unitCount; ++slot) {
         GameUnit unit = this.ownUnits[slot];
         if(!unit.dead) {
            int state = this.states[slot];
            if(state == 2 || (state == 4 || state == 1) && leader.distanceSq(unit.tileX, unit.tileY) <= 16) {
               this.moveTo(unit, enemy, slot);
            }
         }
      }
   }

   /**
    * After the base selection this may fire the first unlocked strike, then replans healers before
    * returning the selected unit's index, or -1 when none is selected or it is dead.
    */
   public final int pickUnit() {
      game.cursorMode = 0;
      if(this.action == 31) {
         this.action = 10;
      }

      super.pickUnit();
      this.fastMode = false;
      if(this.strikeType < 0) {
         int strike = -1;

         for(int index = 0; index < 3; ++index) {
            if(this.unlocked[index]) {
               strike = index;
               break;
            }
         }

         // Only the first enabled strike of the three is used. A positive strikeDelay, as set by
         // cancelStrike, holds it back.
         if(strike >= 0 && this.strikeDelay <= 0) {
            this.setTarget(game.colToPx(this.strikeCol), game.rowToPx(this.strikeRow), strike);
         }
      }

      if(this.selectedUnit >= 0 && !game.units[this.selectedUnit].dead) {
         this.planSupport();
         game.overlay = 0;
         return this.selectedUnit;
      }

      return -1;
   }

   /**
    * Also reports success when the base attempt fails but the shared target is alive and in the
    * selected unit's attack range.
    */
   public final boolean tryAttack() {
      boolean result = super.tryAttack();
      if(!result) {
         GameUnit unit = game.units[this.selectedUnit];
         if(this.target != null && !this.target.dead && unit.isInAttackRange(this.target)) {
            return true;
         }
      }

      return result;
   }

   /**
    * Returns the living enemy with the smallest squared distance, keeping the earlier slot on
    * ties; enemies at squared distance 10000 or more are never chosen, so null means all are dead
    * or that far.
    */
   public final GameUnit findNearestEnemy(GameUnit unit) {
      int nearest = -1;
      int bestDistance = 10000;

      Army enemies = this.opponent();

      for(int slot = enemies.firstUnit; slot < enemies.firstUnit + enemies.unitCount; ++slot) {
         GameUnit enemy = game.units[slot];
         if(!enemy.dead) {
            int distance;
            if((distance = unit.distanceSq(enemy.tileX, enemy.tileY)) < bestDistance) {
               bestDistance = distance;
               nearest = slot;
            }
         }
      }

      if(nearest >= 0) {
         return game.units[nearest];
      } else {
         return null;
      }
   }

   /**
    * Two living units engage when either can shoot the other or their squared distance is below
    * 16; 3 tiles apart on one axis gives 9.
    */
   public final boolean canEngage(GameUnit first, GameUnit second) {
      if(!first.dead && !second.dead) {
         if(!first.canShootAt(second.tileX, second.tileY) && !second.canShootAt(first.tileX, first.tileY) && first.distanceSq(second.tileX, second.tileY) >= 16) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   // Healers pick the wounded ally missing the most health
   public final void planSupport() {
      // Healers in states 5, 6, 10 or 12 keep their current choice. Only allies missing more than
      // zero health count, and ties keep the earlier slot.
      for(int slot = 0; slot < this.unitCount; ++slot) {
         GameUnit healer = this.ownUnits[slot];
         if(!healer.dead && healer.category == 4) {
            int state = this.states[slot];
            if(state != 5 && state != 6 && state != 12 && state != 10) {
               int mostMissing = 0;
               int patientSlot = -1;

               for(int other = 0; other < this.unitCount; ++other) {
                  GameUnit ally = this.ownUnits[other];
                  int missing = ally.maxHealth - ally.health;
                  if(!ally.dead && healer != ally && missing > mostMissing) {
                     mostMissing = missing;
                     patientSlot = other;
                  }
               }

               // The healer's current plan is saved so restoreState can resume it after the heal,
               // and the path is cleared so update replans toward the patient.
               if(patientSlot >= 0) {
                  this.saveState(slot);
                  this.states[slot] = 12;
                  GameUnit patient = this.ownUnits[patientSlot];
                  this.plans[slot][0] = patient.tileX;
                  this.plans[slot][1] = patient.tileY;
                  this.targetIds[slot] = patient.uid;
                  this.paths[slot].removeAllElements();
               }
            }
         }
      }
   }

   /**
    * A unit in state 2 is not saved, so a later restoreState finds nothing stored and returns it
    * to state 2 anyway.
    */
   public final void moveTo(GameUnit unit, GameUnit enemy, int index) {
      if(this.states[index] != 2) {
         this.saveState(index);
      }
      this.states[index] = 4;
      this.plans[index][0] = enemy.tileX;
      this.plans[index][1] = enemy.tileY;
      this.target = enemy;
      this.paths[index].removeAllElements();
   }

   /**
    * Acts on the first enemy slot that canEngage accepts, not the nearest: fighters move toward
    * it, healers save their state and switch to retreat state 11. False when no enemy qualifies.
    */
   public final boolean attackInRange(GameUnit unit, int index) {
      Army enemies = this.opponent();

      for(int slot = enemies.firstUnit; slot < enemies.firstUnit + enemies.unitCount; ++slot) {
         GameUnit enemy = game.units[slot];
         if(this.canEngage(unit, enemy)) {
            if(unit.category != 4) {
               this.moveTo(unit, enemy, index);
            } else {
               this.saveState(index);
               this.states[index] = 11;
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Ends this unit's part of the turn: it can no longer act, nothing stays selected and the
    * game's move costs are reset; aims survives only in state 5, where it is the countdown.
    */
   public final void releaseUnit(int index) {
      this.ownUnits[index].canAct = false;
      this.selectedUnit = -1;
      game.resetCosts();
      if(this.states[index] != 5) {
         this.aims[index] = 0;
      }
   }

   public final int attackScore(GameUnit attacker, GameUnit enemy) {
      byte typeBonus = 0;
      // affinity has rows only for categories 0 to 3, so category 4 gets no bonus. For example, a
      // category 1 attacker against category 0 with damage 40 and enemy health 25 scores
      // 40 - 25 + 100 = 115.
      if (attacker.category < 4) {
         typeBonus = affinity[attacker.category][enemy.category];
      }

      return attacker.computeDamage(enemy) - enemy.health + typeBonus;
   }

   /**
    * Considers at most the first five living enemies in attack range and returns the one with the
    * highest attackScore, the earlier on ties; null if none is in range.
    */
   public final GameUnit pickTarget(GameUnit unit) {
      GameUnit[] candidates = new GameUnit[5];
      int count = 0;
      Army enemies = this.opponent();

      for(int slot = enemies.firstUnit; slot < enemies.firstUnit + enemies.unitCount; ++slot) {
         GameUnit enemy = game.units[slot];
         if(!enemy.dead && unit.isInAttackRange(enemy) && count < 5) {
            candidates[count++] = enemy;
         }
      }

      int best = -1;
      int bestScore = -10000;

      for(int index = 0; index < count; ++index) {
         int score;
         if((score = this.attackScore(unit, candidates[index])) > bestScore) {
            bestScore = score;
            best = index;
         }
      }

      if(best < 0) {
         return null;
      } else {
         return candidates[best];
      }
   }

   /**
    * An aims of 1 means the unit already committed, so it is released rather than acting twice;
    * otherwise it engages the first enemy that canEngage accepts and, above difficulty 0, pulls
    * allies toward the shared target.
    */
   public final void actOn(GameUnit unit, int index) {
      if(this.aims[index] == 1) {
         this.releaseUnit(index);
         return;
      }
      if(!this.attackInRange(unit, index)) {
         this.releaseUnit(index);
         return;
      }
      this.aims[index] = 1;
      if(game.difficulty > 0) {
         this.assignUnits(unit, this.target);
      }
   }

   /**
    * Many branches under action 10 only change the slot's state and return, so the next call
    * carries the new state out.
    */
   public final void update() {
      game.keyDirs = 0;
      switch(this.action) {
      case 10: {
         // With no unit selected the next ready one is taken; if none is left, the computer's turn
         // ends.
         if(this.selectedUnit < 0) {
            this.selectedUnit = this.nextReadyUnit(this.selectedUnit);
            GameCanvas.getInstance().cursorMode = 0;
            if(this.selectedUnit < 0) {
               game.endTurn();
               return;
            }
         }

         GameUnit unit = game.units[this.selectedUnit];
         int col = unit.tileX;
         int row = unit.tileY;
         if(this.fastMode) {
            game.clampScroll(unit.pixelX, unit.pixelY);
         }

         if(!this.fastMode && game.readDirKeys(col, row) != 0) {
            break;
         }

         // Slot of the selected unit in ownUnits, the last match winning; if it is not found, slot
         // 2 is used.
         int index = 2;
         for(int slot = 0; slot < this.unitCount; ++slot) {
            if(this.ownUnits[slot] == unit) {
               index = slot;
            }
         }
         // Fills the cost map read through costAt; the branches below treat a value of -1 there as
         // unreachable.
         game.computeMoves(this.selectedUnit, true);
         Army enemies = this.opponent();

         switch(this.states[index]) {
         case 1:
            this.actOn(unit, index);
            break;
         case 2:
            this.target = this.findNearestEnemy(unit);
            if(this.target != null) {
               // A unit that already committed from this state is reset and released rather than
               // re-evaluated.
               if(this.aims[index] > 0) {
                  this.aims[index] = 0;
                  this.releaseUnit(index);
                  break;
               }
               // A healer within engage range of the nearest enemy retreats instead of closing in.
               if(unit.category == 4 && this.canEngage(unit, this.target)) {
                  this.aims[index] = 1;
                  this.states[index] = 11;
                  if(game.difficulty > 0) {
                     this.assignUnits(unit, this.target);
                  }
                  break;
               }
               if(this.canEngage(unit, this.target)) {
                  this.aims[index] = 1;
                  this.moveTo(unit, this.target, index);
                  if(game.difficulty > 0) {
                     this.assignUnits(unit, this.target);
                  }
                  break;
               }

               // No enemy in reach: wander to a random passable neighbour
               int[][] options = new int[4][2];
               int count = 0;
               for(int dir = 6; dir >= 0; dir -= 2) {
                  int nextX = col + GameUnit.DIRECTIONS[dir][0];
                  int nextY = row + GameUnit.DIRECTIONS[dir][1];
                  if(game.costAt(nextX, nextY) != -1) {
                     options[count][0] = nextX;
                     options[count][1] = nextY;
                     count++;
                  }
               }

               if(count > 0) {
                  int pick = GameCanvas.randomInt(count);
                  // returnStates is 2, so finishTurn sends the unit back to state 2 after this
                  // one-step move.
                  this.returnStates[index] = 2;
                  this.plans[index][0] = options[pick][0];
                  this.plans[index][1] = options[pick][1];
                  this.aims[index] = 1;
                  this.states[index] = 8;
                  break;
               }
               this.releaseUnit(index);
               break;
            }
            this.releaseUnit(index);
            break;
         case 3:
         case 4:
         case 12: {
            this.target = this.findNearestEnemy(unit);
            // A unit in state 4 switches to attack state 9 once the nearest enemy is in attack
            // range; saveState keeps any earlier detour, so a later restoreState returns it to the
            // state it had before.
            if(this.states[index] == 4 && this.target != null && unit.isInAttackRange(this.target)) {
               this.saveState(index);
               this.targetIds[index] = this.target.uid;
               if(game.difficulty > 0) {
                  this.assignUnits(unit, this.target);
               }
               this.states[index] = 9;
               break;
            }

            // With no cached path one is planned on this call, and the move itself waits for the
            // next call.
            if(this.paths[index].size() <= 0) {
               boolean hidden = false;
               GameUnit patient = null;
               // The patient's own cell must not block the path
               if(this.states[index] == 12 && !(patient = game.units[game.unitIndexById(this.targetIds[index])]).dead) {
                  patient.dead = true;
                  hidden = true;
               }
               // A failed search pops the saved detour instead of moving.
               if(!this.findPath(col, row, this.plans[index][0], this.plans[index][1], unit, this.states[index] == 12)) {
                  this.restoreState(index);
               } else {
                  this.buildPath(this.paths[index]);
                  // A path of one step or none means the unit already stands next to or on its
                  // destination.
                  if(this.paths[index].size() <= 1) {
                     if(this.states[index] == 12) {
                        if(unit.points >= unit.attackCost) {
                           this.states[index] = 10;
                        } else {
                           this.releaseUnit(index);
                        }
                     } else {
                        this.restoreState(index);
                     }
                     this.closedList.removeAllElements();
                  }
               }
               if(hidden) {
                  patient.dead = false;
               }
               break;
            }

            // Take the farthest reachable step among the next six on the path
            boolean found = false;
            // Looks at the next six path steps, or at all of them when fewer remain; size 4 gives
            // stepIndex 3 and lookahead 4.
            int lookahead = 6;
            int stepIndex;
            if((stepIndex = this.paths[index].size() - 1) + 1 < 6) {
               lookahead = stepIndex + 1;
            }
            int[] step = null;
            int size = this.paths[index].size();
            // The loop does not stop at the first hit, so the farthest step with a cost other than
            // -1 wins even past an unreachable one; with size 10, elements 9 down to 4 are
            // checked.
            for(int offset = 0; offset < lookahead; ++offset) {
               int[] candidate = (int[])this.paths[index].elementAt(size - 1 - offset);
               if(game.costAt(candidate[0], candidate[1]) != -1) {
                  step = candidate;
                  stepIndex = size - 1 - offset;
                  found = true;
               }
            }
            if(!found) {
               if(this.states[index] == 12 && unit.points >= unit.attackCost) {
                  this.states[index] = 10;
               } else {
                  this.restoreState(index);
               }
            } else {
               game.startPath(step[0], step[1]);
               // A negative pathLen after the decrement means startPath buffered no cell;
               // otherwise that entry is the first cell the unit turns to face.
               if(--game.pathLen >= 0) {
                  unit.startTurn(unit.computeDirection(col, row, game.pathBuf[game.pathLen][0], game.pathBuf[game.pathLen][1]));
                  this.activeUnit = unit;
                  this.action = 11;
                  this.nextState = 10;
                  game.cursorMode = 0;
                  // Removes the chosen step and every step before it; size 10 with stepIndex 7
                  // removes elements 9, 8 and 7.
                  int remove = this.paths[index].size() - stepIndex;
                  for(int removed = 0; removed < remove; ++removed) {
                     this.paths[index].removeElementAt(this.paths[index].size() - 1);
                  }
               } else if(this.states[index] == 12 && unit.points >= unit.attackCost) {
                  this.states[index] = 10;
               } else {
                  this.releaseUnit(index);
               }
            }
            // A healer's path is dropped after each call, so the next call searches again from its
            // new position.
            if(this.states[index] == 12) {
               this.paths[index].removeAllElements();
            }
            break;
         }
         case 5:
            // Each call decrements aims; above zero the unit is released for this turn, and at
            // zero or below it switches to returnStates without being released, so the new state
            // runs on the next call.
            if(--this.aims[index] <= 0) {
               this.states[index] = this.returnStates[index];
               break;
            }
            this.releaseUnit(index);
            break;
         case 6:
            // If an enemy with the stored target id still exists, the slot returns to
            // returnStates; actOn runs in either case.
            for(int slot = enemies.firstUnit; slot < enemies.firstUnit + enemies.unitCount; ++slot) {
               if(game.units[slot].uid == this.targetIds[index]) {
                  this.states[index] = this.returnStates[index];
                  break;
               }
            }
            this.actOn(unit, index);
            break;
         case 8: {
            // One-step move to plans, set by the wander, retreat and state 9 approach branches;
            // finishTurn then switches the slot to returnStates.
            int destX = this.plans[index][0];
            int destY = this.plans[index][1];
            game.startPath(destX, destY);
            if(--game.pathLen >= 0) {
               unit.startTurn(unit.computeDirection(col, row, destX, destY));
               this.activeUnit = unit;
               this.action = 11;
               this.nextState = 10;
               game.cursorMode = 0;
            }
            break;
         }
         case 9:
            this.target = null;
            // Difficulty 0 attacks the remembered target id; higher difficulties rescore all
            // enemies in range with pickTarget.
            if(game.difficulty < 1) {
               int targetIndex;
               if((targetIndex = game.unitIndexById(this.targetIds[index])) >= 0) {
                  this.target = game.units[targetIndex];
               }
            } else {
               this.target = this.pickTarget(unit);
            }
            // Category 0 units on any difficulty, and all units above difficulty 0, first try to
            // close in when the target's squared distance exceeds 2.
            if(this.target != null && (unit.category == 0 || game.difficulty > 0) && unit.distanceSq(this.target.tileX, this.target.tileY) > 2) {
               boolean moved = false;
               int bestDistance = unit.distanceSq(this.target.tileX, this.target.tileY);
               // Every even direction index is tried; a neighbour qualifies when it is strictly
               // closer to the target and its costAt value is at least attackCost, and the closest
               // wins.
               for(int dir = GameUnit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                  int nextX = col + GameUnit.DIRECTIONS[dir][0];
                  int nextY = row + GameUnit.DIRECTIONS[dir][1];
                  int distance;
                  if((distance = this.target.distanceSq(nextX, nextY)) < bestDistance && game.costAt(nextX, nextY) >= unit.attackCost) {
                     bestDistance = distance;
                     this.plans[index][0] = nextX;
                     this.plans[index][1] = nextY;
                     moved = true;
                  }
               }
               // The approach goes through state 8 with return state 9, so the attack is weighed
               // again after the step.
               if(moved) {
                  this.returnStates[index] = 9;
                  this.states[index] = 8;
               }
            }
            if(this.states[index] == 9) {
               // Starts the attack with action 11, nextState 12 and cursorMode 2; a dead or
               // out-of-range target restores the saved state instead.
               if(this.target != null && unit.isInAttackRange(this.target) && !this.target.dead) {
                  this.activeUnit = unit;
                  this.paths[index].removeAllElements();
                  game.resetCosts();
                  this.targetUnit = this.target;
                  this.busy = true;
                  unit.startTurn(unit.computeDirection(col, row, this.targetUnit.tileX, this.targetUnit.tileY));
                  this.action = 11;
                  this.nextState = 12;
                  game.cursorMode = 2;
                  break;
               }
               this.restoreState(index);
            }
            break;
         case 10:
            // The stored patient uid is resolved on each call; if canHealAt fails, the saved state
            // is restored.
            this.targetUnit = game.units[game.unitIndexById(this.targetIds[index])];
            if(unit.canHealAt(this.targetUnit.tileX, this.targetUnit.tileY)) {
               this.activeUnit = unit;
               this.beginAction(21, this.targetUnit.tileX, this.targetUnit.tileY);
               break;
            }
            this.restoreState(index);
            break;
         case 11: {
            // Step away from the nearest enemy
            int bestDistance = 0;
            int bestDir = -1;
            this.target = this.findNearestEnemy(unit);
            if(this.target != null) {
               // A unit at squared distance 36 or more from the nearest enemy, such as 6 tiles on
               // one axis, stops retreating.
               if(this.target.distanceSq(col, row) >= 36) {
                  this.restoreState(index);
                  break;
               }
               // Picks the neighbour farthest from the enemy among cells whose cost is not -1;
               // bestDistance starts at 0, so a neighbour on the enemy's own tile never wins.
               for(int dir = 6; dir >= 0; dir -= 2) {
                  int nextX = col + GameUnit.DIRECTIONS[dir][0];
                  int nextY = row + GameUnit.DIRECTIONS[dir][1];
                  int distance;
                  if((distance = this.target.distanceSq(nextX, nextY)) > bestDistance && game.costAt(nextX, nextY) != -1) {
                     bestDistance = distance;
                     bestDir = dir;
                  }
               }
               if(bestDir < 0) {
                  this.restoreState(index);
                  break;
               }
               // Return state 11 keeps the unit retreating after this step until the enemy is far
               // enough or no cell is left.
               this.returnStates[index] = 11;
               this.plans[index][0] = col + GameUnit.DIRECTIONS[bestDir][0];
               this.plans[index][1] = row + GameUnit.DIRECTIONS[bestDir][1];
               this.states[index] = 8;
            }
            break;
         }
         default:
            break;
         }
         return;
      }
      // Actions 23 and 26 go straight back to unit selection, marked busy.
      case 23:
      case 26:
         this.action = 10;
         this.busy = true;
         return;
      default:
         super.update();
         break;
      }
   }

   public final void handleKeys(short keys) {
      // Bit 0x40 turns on fast mode. Fast mode skips the steering wait in update and the next
      // arrow drawn in draw.
      if(!this.fastMode && (keys & 0x40) != 0) {
         this.clearBusy();
         this.fastMode = true;
      }
   }

   public final void releaseKeys(short key) {}

   @Override
   public final void finishTurn(boolean keepSelection) {
      // Marks the selected unit spent, then finds its slot, slot 0 if not found, to advance its
      // state before the base class finishes the turn.
      if(this.selectedUnit >= 0) {
         GameUnit unit = game.units[this.selectedUnit];
         unit.canAct = false;
         int index = 0;

         for(int slot = 0; slot < this.unitCount; ++slot) {
            if(this.ownUnits[slot] == game.units[this.selectedUnit]) {
               index = slot;
            }
         }
         boolean release = true;
         // Finishing a one-step move resumes returnStates and keeps the unit selected, so the
         // resumed state runs on the next call.
         if(this.states[index] == 8) {
            this.states[index] = this.returnStates[index];
            release = false;
         }
         // A healer with enough points stays selected and moves on to state 10.
         if(this.states[index] == 12 && unit.points >= unit.attackCost) {
            this.states[index] = 10;
            release = false;
         }
         if(!keepSelection && release) {
            this.selectedUnit = -1;
         }
      }
      super.finishTurn(keepSelection);
   }

   /**
    * Drops the pending strike, keeps its type in effectType, holds back further strikes while
    * strikeDelay is positive and returns to unit selection.
    */
   public final void cancelStrike() {
      this.effectType = this.strikeType;
      this.strikeType = -1;
      this.strikeDelay = 4;
      this.action = 10;
   }

   public final void draw(Graphics graphics, Image[] images) {
      super.draw(graphics, images);
      if(!this.fastMode) {
         game.drawNextArrow(graphics, 1);
      }
   }

   public final void gatherNearby(GameUnit unit) {
   }

   /**
    * Restores every slot that holds a detour, so afterwards index 0 of savedStates is zero for
    * every slot below unitCount.
    */
   public final void prepareSave() {
      for(int slot = 0; slot < this.unitCount; ++slot) {
         if(this.savedStates[slot][0] != 0) {
            this.restoreState(slot);
         }
      }
   }
}
