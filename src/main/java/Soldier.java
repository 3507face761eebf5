// grupa klas dla jednostek

public final class Soldier {

    /**
     * Every per-kind table has 13 entries indexed by kind, so setKind works only for kinds 0 to
     * 12.
     */
    public static final int[] baseStrength = {
        15, 15, 60, 70, 55, 95, 130, 108, 121, 200, 180, 0, 0
    }; //moc ataku
    public static final int[] frameDelay = {
        5, 5, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3
    }; //czas animacji
    public static final int[] cooldownTicks = {
        30, 30, 68, 68, 58, 54, 52, 62, 56, 24, 24, 68, 76
    }; //czas przeladowania
    public static final int[] baseEnergy = {
        100, 100, 250, 250, 200, 400, 400, 300, 350, 200, 200, 200, 200
    }; //energia
    public static final int[] senseRange = {
        3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1
    }; //zasieg skanowania lini wzroku
    public static final int[] restTicks = {
        10, 10, 18, 18, 18, 20, 20, 25, 20, 14, 14, 20, 30
    }; //stillstand
    /**
     * Each row holds three values read by chooseFacing: entry 0 when the other unit lies exactly
     * along this unit's direction, entry 2 when exactly opposite, entry 1 otherwise.
     */
    public static final int[][] directionCodeTable = {
        {0, 0, 0},
        {0, 0, 0},
        {27, 18, 10},
        {36, 31, 7},
        {35, 15, 7},
        {37, 27, 35},
        {33, 26, 32},
        {37, 16, 19},
        {56, 25, 27},
        {15, 0, 0},
        {15, 0, 0},
        {10, 5, 5},
        {10, 5, 5}
    };
    public static final int[] stealChance = {
        80, 80, 5, 7, 8, 12, 13, 9, 11, 6, 6, -5, -5
    };
    /**
     * Eight unit vectors indexed by direction code; computeDirection returns indexes into this
     * table.
     */
    public static final int[][] neighborOffsets = {
        {1, 0},
        {1, -1},
        {0, -1},
        {-1, -1},
        {-1, 0},
        {-1, 1},
        {0, 1},
        {1, 1}
    }; //kierunki (dx, dy)

    public GameScreen world = GameScreen.getInstance(); //poziom

    public int kind; //rodzaj jednostki
    public byte layer; //team
    public int category; //rodzaj (0-4)

    public int tileX;
    public int tileY;

    public int cooldown; //czas przeladowania npc
    public int animSpeed; //szybkosc animacji
    public int spriteFrame; //animacja (nr)

    public int pixelX; //przesuniecie obrazu na ekranie
    public int pixelY; //przesuniecie obrazu na ekranie
    public int targetPixelX; //miejsce ktore chcemy zajac
    public int targetPixelY; //miejsce ktore chcemy zajac
    /**
     * Compared with cooldown for moving and collecting, and with actionWait for attacking and
     * healing. Each action resets it to 0.
     */
    public int actionTimer; //licznik czasu przeladowania  

    public int facing; //kierunek spojrzenia
    public int direction; //kierunek
    public int turnTarget; //domyœlnie 0
    public int turnStep; //1 lub -1

    public int strength; //moc
    public int energy; //energia
    public int maxEnergy; //maksymalna energia

    public int range; //obszar wzroku npc
    public int[] directionTable;
    public int stealRate;
    public int actionWait; //stillstand

    public int team;
    public boolean moving; //czy npc porusza sie
    public boolean turning;
    public boolean dead;
    public boolean active;

    public int stepX; //krok ruchu (-1, 0, 1)
    public int stepY; //krok ruchu (-1, 0, 1)

    public int turnTimer; //licznik obrotu

    /**
     * Direction code from this unit's pixel position toward the target's.
     */
    public final int directionTo(Soldier target) {
        return computeDirection(pixelX, pixelY, target.pixelX, target.pixelY);
    }

    public final int chooseFacing(Soldier p) {
        int dir = directionTo(p);
        // dp is the dot product of the two direction vectors, and m1 and m2 are their squared
        // lengths (1 straight, 2 diagonal), so the test compares 32 times the squared cosine with
        // 16. Any non-parallel pair gives 16 or less, for example (1,0) with (1,-1) gives 32/1/2 =
        // 16.
        int dp = neighborOffsets[dir][0] * neighborOffsets[direction][0] + neighborOffsets[dir][1] * neighborOffsets[direction][1];
        int m1 = neighborOffsets[dir][0] * neighborOffsets[dir][0] + neighborOffsets[dir][1] * neighborOffsets[dir][1];
        int m2 = neighborOffsets[direction][0] * neighborOffsets[direction][0] + neighborOffsets[direction][1] * neighborOffsets[direction][1];
        if (((dp * dp) << 5) / m1 / m2 <= 16) {
            return directionTable[1];
        }
        if (dp < 0) {
            return directionTable[2];
        }
        return directionTable[0];
    }//chooseFacing()

    public final int evaluateScore(Soldier p) {
        // Base damage is three quarters of strength plus a random part up to a quarter, minus a
        // random amount based on actionWait - actionTimer. For example, strength 60 gives 30 + 15
        // plus the random terms.
        int score = (strength >> 1) + (strength >> 2) + GameScreen.randomInt(strength >> 2) - GameScreen.randomInt(actionWait - actionTimer);                  
        if (category < 4) {
            // Adds strength times the owner's level for this category, divided by 8. Category 4
            // units get no bonus.
            score += (strength * world.players[layer].levels[category]) >> 3;
        }
        // The target rates the attacker against its own direction, so the value depends on the
        // side the hit comes from.
        int targetDir = p.chooseFacing(this);
        if (category == 0) {
            // Category 0 quadruples damage on any of the eight surrounding tiles (squared distance
            // 1 or 2) and never pays the facing penalty. All other categories lose about three
            // quarters of the facing value.
            if (distanceSquared(p.tileX, p.tileY) <= 2) {
                score <<= 2;}
        } else {
            score -= (targetDir >> 1) + (targetDir >> 2) + GameScreen.randomInt(targetDir >> 2);}
        // Both halvings can stack, so a category 3 attacker hitting a category 1 unit within
        // squared distance 4 deals a quarter.
        if (category == 3) {//jesli my jestesmay artyleria
            if (p.category == 2) {
                score += GameScreen.randomInt(strength >> 1);
            }
            if (distanceSquared(p.tileX, p.tileY) <= 4) {
                score >>= 1;
            }
            if (p.category == 1) {
                score >>= 1;
            }
        }
        if (p.category == 0) {
            switch (category) {
                case 2:
                case 3:
                        score >>= 2;
                    break;
                default:
                    break;}
        }
        if (category == 2) {
            switch (p.category) {
                case 3:
                    score >>= 2;
                    break;
                default:
                    break;}}
        return score;
    }//evaluateScore()

    public final int attack(Soldier target) {
        int score = evaluateScore(target);
        // Floor of 10 so a hit always removes energy, even when penalties push the score lower.
        if (score < 10) {
            score = 10;
        }
        target.energy -= score;

        if (target.energy <= 0) {
            target.energy = 0;
            target.dead = true;
        }//if    
        // Makes canAttackAt false until actionTimer reaches actionWait again. The return value is
        // the computed damage, even if the target had less energy left.
        actionTimer = 0;
        return score;
    }//attack()

    public final boolean canAttackAdjacent() {
        return canCollectAt(tileX - 1, tileY) || canCollectAt(tileX + 1, tileY) || canCollectAt(tileX, tileY - 1) || canCollectAt(tileX, tileY + 1);
    }//canAttackAdjacent()

    public final boolean canAttack(Soldier army) {//sprawdz czy mozemy atakowac jednk
        return canAttackAt(army.tileX, army.tileY);

    }//canAttack()

    public final boolean canAttackAt(int tx, int ty) {
            return (inSight(tx, ty) && (actionTimer >= actionWait));
    }//canAttackAt()

    /**
     * Squared tile distance against range squared: range 3 admits offset (2,2) at 8 but not (3,1)
     * at 10.
     */
    public final boolean inSight(int tx, int ty) {
        if (category == 4) //nom
        {
            return false;
        }
        if (distanceSquared(tx, ty) <= (range * range)) {
            return true;
        } else {
            return false;
        }
    }//inSight()

    /**
     * Diagonal tiles give squared distance 2 and are rejected. Terrain must return a cost other
     * than the two values tested below.
     */
    public final boolean canCollectAt(int tx, int ty) {
        if (category != 4) {
            return false;
        }
        if (actionTimer < cooldown) {
            return false;
        }
        if (distanceSquared(tx, ty) != 1) {
            return false;
        }
        int mode = world.terrainCost(tx, ty);
        if ((mode == 1000) || (mode == 100)) {
            return false;
        }
        return true;
    }//canCollectAt()

    public final boolean hasCollectableNeighbor() {
            return isCollectableAt(tileX - 1, tileY) || isCollectableAt(tileX + 1, tileY) || isCollectableAt(tileX, tileY - 1) || isCollectableAt(tileX, tileY + 1);    
    }//hasCollectableNeighbor()

    /**
     * The timer is reset only when the cell passes the same access test that isCollectableAt uses.
     */
    public final void collectAt(int tx, int ty) {
            if (world.cellAccessFor(tx, ty) == 5) {
            actionTimer = 0;//dzia³aj
            world.highlightArea(tx, ty);//zaznacz kontener lutu            
        }
    }//collectAt()

    public final boolean isCollectableAt(int tx, int ty) {
        if (category != 4) //jesli npc nie jest nom 
        {
            return false;
        }
        if (distanceSquared(tx, ty) != 1) //jesli pole nie jest obok
        {
            return false;
        }
        if (actionTimer < cooldown) //jesli nie jest zaladowany
        {
            return false;
        }
        if (world.cellAccessFor(tx, ty) == 5) {
            return true;
        } else {
            return false;
        }
    }//isCollectableAt()

    public final boolean canMoveAdjacent() {
            return canMoveTo(tileX - 1, tileY) || canMoveTo(tileX + 1, tileY) || canMoveTo(tileX, tileY - 1) || canMoveTo(tileX, tileY + 1);    
    }//canMoveAdjacent()

    /**
     * Needs the cooldown to have passed and an orthogonal neighbour tile. After that, the owning
     * player's canTarget or its opponent's isReachable for this layer decides.
     */
    public final boolean canMoveTo(int x, int y) {
            if (actionTimer < cooldown) return false;
            if (distanceSquared(x, y) != 1) return false;
            Player2 player = world.players[layer];

            if (player.canTarget(x, y)) return true;
            if (player.opponent().isReachable(x, y, layer)) return true;

        return false;
    }//canMoveTo()

    /**
     * Readiness here uses actionWait, not cooldown. Only units with the same layer and less than
     * full energy qualify.
     */
    public final boolean canMateAt(int tx, int ty) {
        if (category != 4) {
            return false;
        }
        if (actionTimer < actionWait) {
            return false; //przenieœ kiedy wykonasz czynnoœæ
        }
        if (distanceSquared(tx, ty) != 1) {
            return false;
        }
        Soldier target = world.unitAt(tx, ty);
        if (target != null) {
            if ((target.energy != target.maxEnergy) && (target.layer == layer)) {
                return true; //jesli energia cel nie jest max i cel to ten sam team
            }
        }
        return false;
    }//canMateAt()

    public final boolean hasMateNeighbor() {
        return canMateAt(tileX + 1, tileY) || canMateAt(tileX - 1, tileY) || canMateAt(tileX, tileY + 1) || canMateAt(tileX, tileY - 1);
    }//hasMateNeighbor()

    public final int transferEnergy(Soldier target) {
        // The amount is half of 40 plus a random part from actionTimer - actionWait, for example
        // 20 when the random part is 0. It is returned even if the clamp below lowers what was
        // actually added.
        int score = (40 + GameScreen.randomInt(actionTimer - actionWait)) >> 1;
        target.energy += score; //nastepnie dodaje do celu
        actionTimer = 0;
        if (target.energy > target.maxEnergy) {
            target.energy = target.maxEnergy;
        }
        return score; //zwroc punkty
    }//transferEnergy()

    public final int distanceSquared(int tx, int ty) {
        return ((tileX - tx) * (tileX - tx) + ((tileY - ty) * (tileY - ty)));
    }//distanceSquared()

    /**
     * Pixel position is derived from the tile. setKind runs last and resets stats, energy and
     * readiness.
     */
    public final void place(int tx, int ty, int type, int dir, byte _layer, byte _team) {
        tileX = tx;
        tileY = ty;
        team = _team;
        layer = _layer;
        setDirection(dir);
        pixelX = world.tileToPixelX(tileX);
        pixelY = world.tileToPixelY(tileY);
        setKind(type);
    }//place()

    /**
     * Kinds map to categories: 0-1 to 0, 2-4 to 1, 5-8 to 2, 9-10 to 3, 11-12 to 4. Any other kind
     * leaves sprite and category unchanged, and the table lookups below throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void setKind(int _kind) {
        kind = _kind;
        switch (kind) {
            case 0:
            case 1:
                spriteFrame = 129;
                category = 0;
                break;
            case 2:
            case 3:
                spriteFrame = 158;
                category = 1;
                break;
            case 4:
                spriteFrame = 111;
                category = 1;
                break;
            case 5:
            case 6:
                spriteFrame = 147;
                category = 2;
                break;
            case 7:
            case 8:
                spriteFrame = 100;
                category = 2;
                break;
            case 9:
            case 10:
                spriteFrame = 83;
                category = 3;
                break;
            case 11:
                spriteFrame = 120;
                category = 4;
                break;
            case 12:
                spriteFrame = 120;
                category = 4;
                break;
        }//switch
        cooldown = cooldownTicks[kind];
        animSpeed = frameDelay[kind];
        strength = baseStrength[kind];
        range = senseRange[kind];
        directionTable = directionCodeTable[kind];
        stealRate = stealChance[kind];
        maxEnergy = baseEnergy[kind];
        energy = maxEnergy;
        actionWait = restTicks[kind];
        dead = false;
        moving = false;
        turning = false;
        // activate sets actionTimer to cooldown, so the new unit can act at once.
        activate();
    }//setKind()

    public final int sign(int value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        }
        return 0;
    }//sign()

    /**
     * With both codes in 0..7, the delta lies between -7 and 7, and a magnitude of 4 or more means
     * the other way round is shorter or equal. For example, turning from 1 to 6 gives delta 5, the
     * step becomes -1, and the turn runs 1, 0, 7, 6. dir must be 0..7, since turning stops only
     * when direction equals it.
     */
    public final void turnTo(int dir) {//obrot krotsza droga
        int deltaDir = dir - direction;
        if (deltaDir != 0) {
            turnTimer = 1;
            turnStep = sign(deltaDir);

            if (Math.abs(deltaDir) >= 4) turnStep = -turnStep;

            turnTarget = dir;
            turning = true;
        }
    }//turnTo()

    public final void updateTurn() {
        if (turning) {
            // The timer goes 1, 0, then below zero, so direction changes one step every second
            // call.
            if (--turnTimer < 0) {
                setDirection(direction + turnStep);
                turnTimer = 1;
                if (direction == turnTarget) {
                    turning = false;
                }
            }
        }
    }//updateTurn()

    public final void moveTowards(int nextX, int nextY) {//poruszenie sie
        stepX = sign(nextX - pixelX);//1 prawo, -1 lewo
        stepY = sign(nextY - pixelY);

        if ((stepX != 0) || (stepY != 0)) {
            targetPixelX = nextX;
            targetPixelY = nextY;
            moving = true;
        }
    }//moveTowards()

    /**
     * Moves 6 pixels per call on each axis. Once the remaining distance on either axis changes
     * sign (reached or passed), the unit snaps to the full target, so the other axis jumps to its
     * target at that moment. For example, x moving from 0 toward 10 goes to 6, then 12 passes the
     * target and snaps to 10.
     */
    public final void updateMove() {
        if (moving) {
            int oldStepX = sign(targetPixelX - pixelX);
            int oldStepY = sign(targetPixelY - pixelY);
            pixelX += stepX * 6;
            pixelY += stepY * 6;
            if (sign(targetPixelX - pixelX) != oldStepX || sign(targetPixelY - pixelY) != oldStepY) {
                setPosition(targetPixelX, targetPixelY);
                moving = false;
            }
        }
    } //updateMove()

    /**
     * Tile coordinates are recomputed from pixels, so the tile follows the drawn position.
     */
    public final void setPosition(int x, int y) {//ustawienie pozycji
        pixelX = x;
        pixelY = y;
        tileX = world.pixelToTileX(pixelX);
        tileY = world.pixelToTileY(pixelY);
    }//setPosition()

    /**
     * Any value of 8 or more becomes 0 and any negative value becomes 7, which covers the single
     * steps made by updateTurn.
     */
    public final void setDirection(int _direction) {
        direction = _direction;
        if (direction >= 8) {
            direction = 0;
        }
        if (direction < 0) {
            direction = 7;
        }
        facing = direction;
    }//setDirection()

    public final void faceTowards(int targetX, int targetY, int sourceX, int sourceY) {
        setDirection(computeDirection(targetX, targetY, sourceX, sourceY));
    }//faceTowards()

    /**
     * Returns the direction from the first point toward the second as a neighborOffsets index. The
     * slope dx/dy is scaled by 10, or dx*100 when dy is 0, and thresholds 4 and 23 split it into
     * 45-degree sectors.
     */
    public final int computeDirection(int targetX, int targetY, int sourceX, int sourceY) {
        int code;
        int dx = sourceX - targetX;
        int dy = sourceY - targetY;
        int curDir = 0;
        int dir = 0; 
        if (dy != 0) {
            dir = (dx * 10) / (dy);
        } else {
            dir = (dx * 10) * 10;
        }
        if (dir < -23) {//kierunek z nachylenia dx/dy
            code = 0;
        } else if (dir < -4) {
            code = 1;
        } else if (dir < 4) {
            code = 2;
        } else if (dir < 23) {
            code = 3;
        } else {
            code = 4;
        }
        // For dy of 0 or more, codes shift up by 4, and 8 wraps to 0. For example, dx 10, dy 0
        // gives ratio 1000, then 4+4=8, then 0, which is (1,0). dx 0, dy 5 gives 6, which is
        // (0,1). dx 10, dy -10 gives ratio -10 and code 1, which is (1,-1).
        if (dy >= 0) {
            code = 4 + code;
        }
        if (code > 7) {
            code = 0;
        }
        return code;
    }//computeDirection()

    /**
     * A dead unit is not made ready but is still marked active.
     */
    public final void activate() {
        if (!dead) {
            actionTimer = cooldown;
        }
        active = true;
    }

    public final void kill() {
        energy = 0;
        // 8 lies outside the direction codes 0 to 7.
        facing = 8;
        dead = true;
        active = false;
    }
}//Soldier
