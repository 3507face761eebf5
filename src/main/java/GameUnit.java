/**
 * Holds one unit's stats, tile and pixel position, facing and per-turn action points, and works
 * out its combat, movement, turning and support actions. place sets position and facing, then
 * setUnitType copies the per-type rows from the static tables and refills points through
 * readyForTurn. attack, heal and freezeAt set points to zero, and the can and has checks gate each
 * action on category, points, distance and world lookups. After moveTo or startTurn sets a goal,
 * updateMovement and updateTurn advance it by one step per call.
 */
public class GameUnit {

    /**
     * Each per-type table has thirteen entries, indexed by the type 0 to 12 that setUnitType
     * accepts.
     */
    public static final int[] DAMAGE = {15, 15, 60, 70, 55, 95, 130, 108, 121, 200, 180, 0, 0};
    public static final int[] SIGHT = {5, 5, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3};
    public static final int[] MAX_POINTS = {30, 30, 68, 68, 58, 54, 52, 62, 56, 24, 24, 68, 76};
    public static final int[] MAX_HEALTH = {100, 100, 250, 250, 200, 400, 400, 300, 350, 200, 200, 200, 200};
    public static final int[] RANGE = {3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1};
    public static final int[] ATTACK_COST = {10, 10, 18, 18, 18, 20, 20, 25, 20, 14, 14, 20, 30};
    /**
     * defenceAgainst reads each row as the defence against a frontal, side-on and rear attacker.
     */
    public static final int[][] DEFENCE = {{0, 0, 0}, {0, 0, 0}, {27, 18, 10}, {36, 31, 7}, {35, 15, 7}, {37, 27, 35}, {33, 26, 32}, {37, 16, 19}, {56, 25, 27}, {15, 0, 0}, {15, 0, 0}, {10, 5, 5}, {10, 5, 5}};
    public static final int[] MOBILITY = {80, 80, 5, 7, 8, 12, 13, 9, 11, 6, 6, -5, -5};
    /**
     * Unit steps for the eight direction indices in ring order, so neighbouring indices differ by
     * one eighth of a turn and setFacing's wrap joins 7 back to 0.
     */
    public static final int[][] DIRECTIONS = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    public boolean canAct;
    public GameCanvas world = GameCanvas.getInstance();
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public int sprite;
    public int targetX;
    public int targetY;
    public int turnTimer;
    /**
     * Mirrors direction, except that die sets it to 8.
     */
    public int facing;
    public boolean dead;
    public int targetDir;
    public int stepX;
    public int stepY;
    public int type;
    public int direction;
    public int points;
    public int uid;
    public int category;
    public int maxPoints;
    public int damage;
    public int sight;
    public int range;
    public int[] defence;
    public int mobility;
    public int maxHealth;
    public int attackCost;
    /**
     * One tenth of maxPoints, rounded down.
     */
    public int costUnit;
    public int health;
    public boolean moving;
    public boolean turning;
    public int turnStep;
    public byte playerId;

    /**
     * Works from the direction from this unit to other and this unit's own direction. For example,
     * facing 0 {1,0} with other in direction 4 {-1,0} gives dot -1 and a scaled value of 32, which
     * is above 16, and the negative dot selects defence[2]. With other in direction 1 {1,-1}, the
     * value is 32/2/1 = 16, so a diagonal attacker counts as side-on.
     */
    public int defenceAgainst(GameUnit other) {
        int dirToOther = directionTo(other);
        int dot = DIRECTIONS[dirToOther][0] * DIRECTIONS[direction][0] + DIRECTIONS[dirToOther][1] * DIRECTIONS[direction][1];
        int lenOther = DIRECTIONS[dirToOther][0] * DIRECTIONS[dirToOther][0] + DIRECTIONS[dirToOther][1] * DIRECTIONS[dirToOther][1];
        int lenFacing = DIRECTIONS[direction][0] * DIRECTIONS[direction][0] + DIRECTIONS[direction][1] * DIRECTIONS[direction][1];

        // Squared cosine scaled by 32: at most half means a side-on angle
        if (((dot * dot << 5) / lenOther / lenFacing) <= 16) {
            return defence[1];
        }

        if (dot < 0) {
            return defence[2];
        }

        return defence[0];
    }

    /**
     * The result can be negative, since the subtractions are not floored here; attack raises it.
     */
    public int computeDamage(GameUnit other) {
        // Three quarters of damage, plus randomInt of the other quarter, minus a random part based
        // on attackCost minus points.
        int dmg = (damage >> 1) + (damage >> 2) + GameCanvas.randomInt(damage >> 2) - GameCanvas.randomInt(attackCost - points);

        if (category < 4) {
            // Adds level/8 of damage, so level 2 on damage 60 adds 120 >> 3 = 15.
            dmg += (damage * world.sides[playerId].levels[category] >> 3);
        }

        // Computed for every category but used only outside category 0.
        int angle = other.defenceAgainst(this);

        // Category 0 ignores defence, and at squared distance 2 or less, which means adjacent
        // including diagonals, its damage is quadrupled.
        if (category == 0) {
            if (distanceSq(other.tileX, other.tileY) <= 2) {
                dmg <<= 2;
            }
        } else {
            // Defence 36 removes 18 + 9 + randomInt(9).
            dmg -= (angle >> 1) + (angle >> 2) + GameCanvas.randomInt(angle >> 2);
        }

        // Category 3 gains a random bonus against category 2, is halved at squared distance 4 or
        // less, and is halved again against category 1.
        if (category == 3) {
            if (other.category == 2) {
                dmg += GameCanvas.randomInt(damage >> 1);
            }

            if (distanceSq(other.tileX, other.tileY) <= 4) {
                dmg >>= 1;
            }

            if (other.category == 1) {
                dmg >>= 1;
            }
        }

        // Categories 2 and 3 deal a quarter against category 0.
        if (other.category == 0) {
            switch (category) {
                case 2:
                case 3:
                    dmg >>= 2;
                    break;
                default:
                    break;
            }
        }

        // Category 2 deals a quarter against category 3.
        if (category == 2) {
            switch (other.category) {
                case 3:
                    dmg >>= 2;
                    break;
                default:
                    break;
            }
        }

        return dmg;
    }

    /**
     * Every attack removes at least 10 health, even when computeDamage returns a negative value.
     * Health is floored at 0 and dead is set, but canAct and facing are left as they were.
     */
    public int attack(GameUnit other) {
        int dealt = computeDamage(other);
        if (dealt < 10) {
            dealt = 10;
        }

        other.health -= dealt;

        if (other.health <= 0) {
            other.health = 0;
            other.dead = true;
        }

        // points must climb back to attackCost before isInRange is true again.
        points = 0;
        return dealt;
    }

    public boolean isInAttackRange(GameUnit other) {
        return isInRange(other.tileX, other.tileY);
    }

    public boolean isInRange(int tileX, int tileY) {
        // Both the distance and the points must be met.
        if (canShootAt(tileX, tileY) && points >= attackCost) {
            return true;
        }

        return false;
    }

    /**
     * Category 4 can never shoot. The range is compared squared, so range 3 reaches an offset of
     * (2,2) at 8 but not (3,1) at 10.
     */
    public boolean canShootAt(int tx, int ty) {
        if (category == 4) {
            return false;
        }

        return distanceSq(tx, ty) <= range * range;
    }

    public int sign(int value) {
        if (value < 0) {
            return -1;
        }

        if (value > 0) {
            return 1;
        }

        return 0;
    }

    /**
     * setUnitType comes last because it resets health and flags, and it refills points
     * through readyForTurn.
     */
    public void place(int tx, int ty, int unitType, int dir, byte playerId, byte uid) {
        tileX = tx;
        tileY = ty;
        this.uid = uid;
        this.playerId = playerId;
        setFacing(dir);
        pixelX = world.colToPx(tx);
        pixelY = world.rowToPx(ty);
        setUnitType(unitType);
    }

    public void faceToward(int x, int y, int targetX, int targetY) {
        setFacing(computeDirection(x, y, targetX, targetY));
    }

    /**
     * Each axis gets only a sign, so a diagonal goal moves both axes at the same rate. A goal
     * equal to the current pixel position leaves moving false.
     */
    public void moveTo(int targetX, int targetY) {
        stepX = sign(targetX - pixelX);
        stepY = sign(targetY - pixelY);

        if (stepX != 0 || stepY != 0) {
            this.targetX = targetX;
            this.targetY = targetY;
            moving = true;
        }
    }

    /**
     * Moves 6 pixels per axis each call. Targets need not be a multiple of 6 away, so a sign flip
     * catches the overshoot, and snapToTile then sets both axes exactly and recomputes the tile.
     * Whichever axis arrives first ends the move for both.
     */
    public void updateMovement() {
        if (moving) {
            int beforeX = sign(targetX - pixelX);
            int beforeY = sign(targetY - pixelY);
            pixelX += (stepX * 6);
            pixelY += (stepY * 6);

            // Stop once the target has been reached or passed
            if (sign(targetX - pixelX) != beforeX || sign(targetY - pixelY) != beforeY) {
                snapToTile(targetX, targetY);
                moving = false;
            }
        }
    }

    public void snapToTile(int x, int y) {
        pixelX = x;
        pixelY = y;
        tileX = world.pxToCol(pixelX);
        tileY = world.pxToRow(pixelY);
    }

    /**
     * diff lies between -7 and 7. For example, turning from 1 to 6 gives diff 5 and sign +1, and
     * since 5 >= 4 turnStep becomes -1, so the unit passes 0, 7 and 6: three steps rather than
     * five.
     */
    public void startTurn(int dir) {
        int diff = dir - direction;

        if (diff != 0) {
            turnTimer = 1;
            turnStep = sign(diff);

            // Turn the shorter way round
            if (Math.abs(diff) >= 4) {
                turnStep = -turnStep;
            }

            targetDir = dir;
            turning = true;
        }
    }

    /**
     * Relies on setFacing wrapping by one step so that direction reaches targetDir.
     */
    public void updateTurn() {
        if (turning) {
            // Since turnTimer restarts at 1, the unit turns one eighth on every second call.
            if (--turnTimer < 0) {
                setFacing(direction + turnStep);
                turnTimer = 1;

                if (direction == targetDir) {
                    turning = false;
                }
            }
        }
    }

    /**
     * Any value of 8 or more becomes 0 and any negative value becomes 7, so a step of one past
     * either end wraps round the ring.
     */
    public void setFacing(int f) {
        direction = f;

        if (direction >= 8) {
            direction = 0;
        }

        if (direction < 0) {
            direction = 7;
        }

        facing = direction;
    }

    /**
     * Types 0-1 map to category 0, 2-4 to 1, 5-8 to 2, 9-10 to 3 and 11-12 to 4. Any other type
     * keeps the old sprite and category, and its table lookups throw
     * ArrayIndexOutOfBoundsException, since every table has thirteen entries.
     */
    public void setUnitType(int t) {
        type = t;
        switch (type) {
            case 0:
            case 1:
                sprite = 127;
                category = 0;
                break;
            case 2:
            case 3:
                sprite = 156;
                category = 1;
                break;
            case 4:
                sprite = 109;
                category = 1;
                break;
            case 5:
            case 6:
                sprite = 145;
                category = 2;
                break;
            case 7:
            case 8:
                sprite = 98;
                category = 2;
                break;
            case 9:
            case 10:
                sprite = 81;
                category = 3;
                break;
            case 11:
                sprite = 118;
                category = 4;
                break;
            case 12:
                sprite = 118;
                category = 4;
                break;
            default:
                break;
        }

        maxPoints = MAX_POINTS[t];
        // For example, maxPoints 68 gives a costUnit of 6.
        costUnit = maxPoints / 10;
        sight = SIGHT[t];
        damage = DAMAGE[t];
        range = RANGE[t];
        // defence refers to the shared DEFENCE row itself, so writing into it changes every unit
        // of this type.
        defence = DEFENCE[t];
        mobility = MOBILITY[t];
        maxHealth = MAX_HEALTH[t];
        health = maxHealth;
        attackCost = ATTACK_COST[t];
        // dead is cleared first, since readyForTurn only refills points for a living unit.
        dead = false;
        moving = false;
        turning = false;
        readyForTurn();
    }

    /**
     * Uses pixel positions, not tiles.
     */
    public int directionTo(GameUnit other) {
        return computeDirection(pixelX, pixelY, other.pixelX, other.pixelY);
    }

    // Maps the vector's slope to one of the eight DIRECTIONS indices
    public int computeDirection(int x1, int y1, int x2, int y2) {
        // For example, dx 10 and dy -10 give ratio 100 / -10 = -10, so dir 1, which matches the
        // vector {1,-1}.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int scaledDx = dx * 10;
        int ratio = 0;

        // ratio is dx/dy times ten, so the bands at 4 and 23 split at dx/dy of 0.4 and 2.3.
        if (dy != 0) {
            ratio = scaledDx / dy;
        } else {
            // With dy zero, ratio is dx times 100, which lands past ±23 unless dx is also zero;
            // then ratio is 0 and the result is 6.
            ratio = scaledDx * 10;
        }

        int dir;

        if (ratio < -23) {
            dir = 0;
        } else if (ratio < -4) {
            dir = 1;
        } else if (ratio < 4) {
            dir = 2;
        } else if (ratio < 23) {
            dir = 3;
        } else {
            dir = 4;
        }

        // A non-negative dy moves the result into the other half of the ring. A right-pointing
        // vector on the dy >= 0 side yields 8, which wraps to 0.
        if (dy >= 0) {
            dir += 4;
        }

        if (dir > 7) {
            dir = 0;
        }

        return dir;
    }

    /**
     * Only category 4 with full points may place, and only on an orthogonal neighbour, since a
     * diagonal gives a squared distance of 2. The tile's step cost must be neither 1000 nor 100.
     */
    public boolean canPlaceAt(int tx, int ty) {
        if (category != 4) {
            return false;
        }

        if (points < maxPoints) {
            return false;
        }

        if (distanceSq(tx, ty) != 1) {
            return false;
        }

        int tileCost = world.stepCost(tx, ty);
        if (tileCost == 1000 || tileCost == 100) {
            return false;
        }

        return true;
    }

    public boolean hasAdjacentPlaceable() {
        if (canPlaceAt(tileX - 1, tileY) || canPlaceAt(tileX + 1, tileY) || canPlaceAt(tileX, tileY - 1) || canPlaceAt(tileX, tileY + 1)) {
            return true;
        }

        return false;
    }

    /**
     * Only the tile is checked here, so category, distance and points are left to canFreezeAt.
     */
    public void freezeAt(int tx, int ty) {
        // Uses the same tile check as canFreezeAt, and spends the points only when it succeeds.
        if (world.tileAccessDefault(tx, ty) == 5) {
            points = 0;
            world.freezeArea(tx, ty);
        }
    }

    public boolean canFreezeAt(int tx, int ty) {
        if (category != 4) {
            return false;
        }

        if (distanceSq(tx, ty) != 1) {
            return false;
        }

        if (points < maxPoints) {
            return false;
        }

        if (world.tileAccessDefault(tx, ty) == 5) {
            return true;
        }

        return false;
    }

    public boolean hasAdjacentFreezable() {
        if (canFreezeAt(tileX - 1, tileY) || canFreezeAt(tileX + 1, tileY) || canFreezeAt(tileX, tileY - 1) || canFreezeAt(tileX, tileY + 1)) {
            return true;
        }

        return false;
    }

    public boolean canClearMineAt(int tx, int ty) {
        // Unlike placing, freezing and healing, any unit category may clear a mine.
        if (points < maxPoints) {
            return false;
        }

        if (distanceSq(tx, ty) != 1) {
            return false;
        }

        // True when this unit's own army reports the tile occupied, or when the opposing army
        // reports it blocked for this player.
        Army army = world.sides[playerId];
        if (army.occupiedAt(tx, ty)) {
            return true;
        }

        if (army.opponent().blockedAt(tx, ty, playerId)) {
            return true;
        }

        return false;
    }

    public boolean hasAdjacentMine() {
        if (canClearMineAt(tileX - 1, tileY) || canClearMineAt(tileX + 1, tileY) || canClearMineAt(tileX, tileY - 1) || canClearMineAt(tileX, tileY + 1)) {
            return true;
        }

        return false;
    }

    /**
     * Only category 4 may heal, and only a damaged unit of the same player on an orthogonal
     * neighbour.
     */
    public boolean canHealAt(int tx, int ty) {
        if (category != 4) {
            return false;
        }

        // Healing waits for attackCost, not for maxPoints.
        if (points < attackCost) {
            return false;
        }

        if (distanceSq(tx, ty) != 1) {
            return false;
        }

        GameUnit other = world.unitAt(tx, ty);

        if (other == null) {
            return false;
        }

        if (other.health == other.maxHealth) {
            return false;
        }

        if (other.playerId != playerId) {
            return false;
        }

        return true;
    }

    public boolean hasAdjacentHealable() {
        if (canHealAt(tileX + 1, tileY) || canHealAt(tileX - 1, tileY) || canHealAt(tileX, tileY + 1) || canHealAt(tileX, tileY - 1)) {
            return true;
        }

        return false;
    }

    /**
     * With points 58 and attackCost 18, the heal is (40 + randomInt(40)) >> 1, which equals 20 +
     * (randomInt(40) >> 1).
     */
    public int heal(GameUnit other) {
        // Saving points beyond attackCost raises the random part, and the total is halved before it
        // is applied.
        int healAmount = (40 + GameCanvas.randomInt(points - attackCost)) >> 1;
        other.health += healAmount;
        points = 0;

        // Healing never raises health above maxHealth.
        if (other.health > other.maxHealth) {
            other.health = other.maxHealth;
        }

        return healAmount;
    }

    /**
     * Squared Euclidean tile distance, so 1 means an orthogonal neighbour and 2 a diagonal one.
     */
    public int distanceSq(int tx, int ty) {
        return (tileX - tx) * (tileX - tx) + (tileY - ty) * (tileY - ty);
    }

    public void readyForTurn() {
        if (!dead) {
            // A freshly placed unit can act at once, because maxPoints is at least attackCost for
            // every type.
            points = maxPoints;
        }

        // canAct is set even for a dead unit, whose points stay as they were.
        canAct = true;
    }

    /**
     * Facing 8 lies outside the 0 to 7 range that setFacing keeps, while direction keeps its last
     * value.
     */
    public void die() {
        health = 0;
        facing = 8;
        dead = true;
        canAct = false;
    }
}
