/*
 * Runs one player's side of a turn-based tile battle: the block of game.units it owns, up to 15
 * mine slots, a fog grid, weapon upgrade progress, and a projectile that crosses the map in legs
 * of reach rows. The action field is a state code that handleKeys sets from input, update advances
 * once per call, and draw reads to choose an overlay; nextState says where movement state 11
 * leads. Both players are Army objects in game.sides. Many methods reach the other one through
 * opponent(), clearing its mines, shifting its block or switching it into notice states 23, 26 and
 * 31.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Army {

    // 무기 업그레이드 비용
    public static final int[][] LEVEL_COSTS = new int[][] {
            {150, 375, 938, 2344, 5859},
            {700, 1750, 4375, 10938, 27344},
            {1000, 2500, 6250, 15625, 39063},
            {2000, 5000, 12500, 31250, 78125} };

    /**
     * Indexed by unit category, one entry per row of LEVEL_COSTS. It holds points gathered toward
     * that category's next level, and addProgress zeroes it once the category sits at level 5.
     */
    public final int[] progress = new int[]{ 0, 0, 0, 0 }; //유저나 컴퓨터의 무기 업그레이드 진행도
    /**
     * addProgress raises an entry one step at a time and never past 5. A value below 5 also serves
     * as the column into LEVEL_COSTS for the next level's cost.
     */
    public byte[] levels = new byte[]{ 0, 0, 0, 0 }; // 유저나 컴퓨터의 무기 업그레이드 레벨

    /**
     * Zeroes both upgrade arrays for all four categories; setup calls it only when resetUpgrades
     * is true.
     */
    public final void resetLevels(){
        for( int i = 0; i < 4; i++ ){
            this.levels[ i ] = 0;
            this.progress[ i ] = 0;
        }
    }

    /**
     * Both callers pass the damage amount just dealt in states 12 and 13, so one point of damage
     * is one point of progress. unit.category must index one of the four rows of LEVEL_COSTS.
     */
    public final void addProgress( final GameUnit unit, final int progress ){//progress of levels

        // Progress and levels are always read from sides[0], whichever player this is. update
        // only calls this for owner 0 units outside multiplayer.
        final int[] prog = this.game.sides[ 0 ].progress;
        byte[] levels = this.game.sides[ 0 ].levels;

        // The < 5 check keeps levels[category] a valid column of LEVEL_COSTS. At level 5 any gain is
        // dropped and progress stays 0.
        if( (levels[ unit.category ]) < 5 ){
            prog[ unit.category ] += progress;
            // A call raises at most one level and carries the surplus over. Example: category 0 at
            // level 0 with 100 stored gains 80, giving 180, which is at least 150, so it ends at
            // level 1 with 30 stored.
            if( prog[ unit.category ] >= Army.LEVEL_COSTS[ unit.category ][ levels[ unit.category ] ] ){
                prog[ unit.category ] -= Army.LEVEL_COSTS[ unit.category ][ levels[ unit.category ] ];
                levels[ unit.category ]++;
                // Both callers have just set action to 14. Switching to 32 holds the damage label
                // back behind the level-up dialog, and state 32 returns to 14 once frameTime
                // passes nextActionTime. Example: with cooldown 5000 the dialog stays for 5000
                // frameTime units, unless a key makes handleKeys zero nextActionTime.
                this.action = 32;//level up
                nextActionTime = GameCanvas.frameTime + cooldown;
                this.game.text.wrapText( 78, 104, 0 );
            }
        } else {
            prog[ unit.category ] = 0;
        }
    }

    //각 슬롯의 x,y 좌표
    public int[][] positions;
    //각 슬롯의 empty 여부체크
    public boolean[] cleared;
    //각 슬롯의 targetable 여부 체크
    public boolean[] marked;

    //target 각 좌표
    public int targetCol, targetRow;

    //이펙트 좌표
    public int effectCol, effectRow;


    //멤버변수
    //유저선택인덱스
    public int selectedUnit;

    //busy flag ( true: busy, false: not busy)
    public boolean busy;

    /**
     * Pixel anchor and frame countdown for the floating number. Each place that sets labelY lifts
     * it to at least 15. draw places the text at labelY - 30 + labelTimer, so it rises one pixel
     * per update as labelTimer falls from 15.
     */
    public int labelX, labelY, labelTimer;

    /**
     * Last damage, heal or blast value; draw prints it, and states 12 and 13 feed it to
     * addProgress.
     */
    public int amount;

    //현재 side
    public short side;

    /**
     * Values set here are 10, 12, 13, 16, 21, 27, 28, 29 and 30; state 15 also branches on it
     * after an attack.
     */
    public int nextState;//다음 state 값을 state의 다음 값에 저장
    public GameUnit activeUnit;//acting unit
    public GameUnit targetUnit;//target unit
    /**
     * State code read by update, draw and handleKeys: 10 selection, 11 turning and moving, 12 and
     * 13 attack exchanges, 14 damage label, 15 resolving the result, 16 and 30 effect animations,
     * 17 to 20 choosing a target for the orders run in 27, 28, 29 and 21, 22 strike bursts, 24
     * projectile flight, 23, 26 and 31 notices that lead to the wait in 33, 25 camera wait, and 32
     * the level-up dialog.
     */
    public int action;
    /**
     * false means the cell has been cleared for this player. handleKeys only lets opponent units on
     * false cells be picked, and detectMines only marks mines on false cells.
     */
    public boolean[][] fog;


    /**
     * Countdown for effect frames: 3 for a blast in state 30 and 10 for a destroyed unit in state
     * 16. It falls once per 150 frameTime units, and draw picks the sprite with repeats % 3.
     */
    public int repeats;//반복 횟수
    /**
     * frameTime value at which the 150-unit steps of states 16, 22 and 30 next advance.
     */
    public long nextTick;
    /**
     * Indexed by strikeType: how many stepProjectile calls a projectile spends on its target row
     * before turning back.
     */
    public int[] repeatCounts;
    public boolean[] unlocked;

    //공격관련
    public int hoverCount;//공격 이동 회수
    /**
     * Type 0 uncovers fog along its flight. Type 1 can shoot down the opponent's projectile
     * through tryCounter. Type 2 bursts into strikeCells on its target row.
     */
    public int strikeType;//현재 공격 타입(-1이면 (공격 이동중이지 않음) )
    /**
     * Projectile's tile. tileX stays on the column of targetX; tileY starts on this side's edge
     * row and follows strikeY during flight.
     */
    public int tileX, tileY;
    /**
     * Projectile's pixel position. strikeX equals targetX, and strikeY moves by strikeDir * speed
     * on each update in state 24.
     */
    public int strikeX, strikeY;
    /**
     * Target pixel. targetY is moved to the launching edge row when stepProjectile turns the
     * projectile around.
     */
    public int targetX, targetY;

    /**
     * reach is the number of rows per flight leg and speed is the number of pixels per update.
     * strikeDir is -1 for side 0, which moves toward row 0, and 1 for the other side.
     */
    public int reach, speed, strikeDir;

    /**
     * Also picks the notice text: 71 + effectType in state 26 and tryCounter, and 75 + effectType
     * in state 23 and tryHitUnit.
     */
    public int effectType;//effect type(-1이면 이펙트중이지 않음) )
    /**
     * Pixel point the notice states watch; state 33 waits until readDirKeys reports 0 for its
     * tile.
     */
    public int effectX, effectY;


    /**
     * Starting value of each strikeTimers entry. A cell bursts on the tick where its timer still
     * equals this value. draw shows the cell while its timer lies strictly between 0 and this
     * value.
     */
    public int strikeDuration;
    /**
     * Number of strike cells in use. strikeCells and strikeTimers are sized from it once, in the
     * constructor, so it must not grow past that size; setup sets it back to 6.
     */
    public int strikeCount;
    /**
     * Counts stepProjectile calls to skip. It is set to 4 on the side whose projectile was just
     * stopped, by tryHitUnit or tryCounter.
     */
    public int strikeDelay;//delay frames
    public int gold;
    /**
     * rangeSquared is a squared pixel distance for tryCounter: 64*64 = 4096 lets a type 1
     * projectile catch another one less than 64 pixels away. endRow is the row where the current
     * flight leg stops.
     */
    public int rangeSquared, endRow;
    /**
     * Per-cell tile column and row of a type 2 burst, chosen around the landing tile.
     */
    public int[][] strikeCells;
    /**
     * Per-cell countdown, started at strikeDuration and lowered in state 22; once it drops below 0
     * the cell is finished and skipped.
     */
    public int[] strikeTimers;

    //unit 관련
    public int firstUnit; //1st unit index
    /**
     * This side owns game.units[firstUnit] through game.units[firstUnit + unitCount - 1], dead
     * units included; gatherNearby grows the block.
     */
    public int unitCount; //유닛개수

    //frameTime 관련
    public int frameTick;
    /**
     * Counts updates in state 11. draw cycles the movement trail sprite with blinkTick % 3, and
     * pickUnit resets it.
     */
    public int blinkTick;
    /**
     * frameTime deadline for the waits of states 32 and 33; handleKeys sets it to 0 so that a key
     * press ends the wait.
     */
    public long nextActionTime;
    /**
     * Length of those waits, in frameTime units.
     */
    public long cooldown;
    /**
     * While true, state 33 ends without resuming this side's projectile.
     */
    public boolean idle;//보류중이다

    /**
     * Shared GameCanvas instance, fetched once at construction.
     */
    public GameCanvas game;

    /**
     * When true, state 11 jumps straight to each waypoint and facing instead of animating;
     * pickUnit clears it at the start of each turn.
     */
    public boolean fastMode;

    /**
     * fog is 20 by 22 and indexed [column][row], so the refill in setup relies on mapCols being at
     * most 20 and mapRows at most 22. A new boolean array holds false, which in cleared marks a
     * slot as occupied, so every mine slot reads as a mine at (0, 0) until setup runs.
     */
    public Army() {
        this.positions = new int[15][2];
        this.cleared = new boolean[15];
        this.marked = new boolean[15];
        this.strikeType = -1;
        this.reach = 8;
        this.speed = 6;
        this.strikeDuration = 12;
        this.strikeCount = 6;
        this.strikeDelay = 0;
        this.rangeSquared = 64*64;
        this.frameTick = 0;
        this.blinkTick = 0;
        this.cooldown = 5000L;
        this.game = GameCanvas.getInstance();
        this.unlocked = new boolean[]{true, true, true};
        this.repeatCounts = new int[]{1, 3, 0};
        this.strikeCells = new int[this.strikeCount][2];
        this.strikeTimers = new int[this.strikeCount];
        this.fog = new boolean[20][22];
    }

    /**
     * resetUpgrades also clears upgrade levels and progress. fog is refilled only over mapCols by
     * mapRows.
     */
    public final void setup(int firstUnit, int unitCount, short side, boolean resetUpgrades){
        if( resetUpgrades ) { this.resetLevels(); }
        this.side = side;
        this.firstUnit = firstUnit;
        this.unitCount = unitCount;
        // The index is set without checking that firstUnit is alive; pickUnit checks
        // units[firstUnit].dead later.
        this.selectedUnit = this.firstUnit;
        this.action = 10;//상태초기화
        // All 15 mine slots are emptied and unmarked, for this side only.
        for (int i = 0; i < 15; i++) {
            this.cleared[i] = true;
            this.marked[i] = false;
        }
        for (int i = 0; i < this.game.mapCols; i++) {
            for (int j = 0; j < this.game.mapRows; j++) {
                this.fog[i][j] = true;
            }
        }
        // No projectile or effect is in flight, and strikeCount goes back to the array size of 6.
        this.strikeType = -1;
        this.effectType = -1;
        this.strikeCount = 6;
        this.strikeDelay = 0;
    }

    /**
     * Stores a mine in the first empty slot. With all 15 slots full the call does nothing. A
     * second mine on the same cell takes another slot, so removeMine must be called once per mine.
     * Example: slots 0 and 1 are full and slot 2 is empty, so the loop stops at i = 2 and fills
     * that slot.
     */
    public final void addMine(int x, int y) {
        int i;
        for (i = 0; i < 15 && !this.cleared[i]; ++i) { }
        if (i < 15) {
            this.cleared[i] = false;
            this.positions[i][0] = x;
            this.positions[i][1] = y;
        }
    }

    /**
     * Frees one mine at the cell, either this side's or the opponent's. Slots are scanned in
     * order, and this side's slot i is tested before the opponent's slot i; the first match is
     * removed and the call returns. Example: an opponent mine in slot 0 and an own mine in slot 3
     * on the same cell means the opponent's goes first.
     */
    public final void removeMine(int x, int y) {
        Army opponent = this.opponent();
        for (int i = 0; i < 15; ++i) {
            if (!this.cleared[i] && this.positions[i][0] == x && this.positions[i][1] == y) {
                this.cleared[i] = true;
                this.marked[i] = false;
                return;
            }
            if (!opponent.cleared[i] && opponent.positions[i][0] == x && opponent.positions[i][1] == y) {
                opponent.cleared[i] = true;
                opponent.marked[i] = false;
                return;
            }
        }
    }

    /**
     * Passes this side's own number, so every mine of this Army counts, marked or not. tryAttack
     * calls it on both sides, so a unit steps on any mine, whoever laid it and whether or not it
     * was detected.
     */
    public final boolean occupiedAt(final int targetX, final int targetY) {
        return this.blockedAt(targetX, targetY, this.side);
    }

    /**
     * For this player's own side every occupied slot counts. For another side only slots marked by
     * detectMines count.
     */
    public final boolean blockedAt(final int targetX, final int targetY, final int targetSide) {
        for (int i = 0; i < 15; ++i) {
            if (!this.cleared[i] && targetX == this.positions[i][0] && targetY == this.positions[i][1] && (targetSide == this.side || this.marked[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Advances the state in action by one step per call. Each case either waits (on frameTick,
     * labelTimer, nextTick or readDirKeys) or moves action on. break and return both leave the
     * method, since nothing follows the switch.
     */
    public void update() {
        switch (this.action) {
            case 10: { //move
                // busy comes from setSpawn or resetState. Here the camera is steered to the
                // selected unit, and its moves are computed once readDirKeys reports 0.
                if (this.busy) {
                    // With no selection there is nothing to steer to, so the lock is dropped at
                    // once.
                    if (this.selectedUnit < 0) {
                        this.clearBusy();
                        break;
                    }
                    if (this.game.readDirKeys(this.game.units[this.selectedUnit].tileX, this.game.units[this.selectedUnit].tileY) == 0) {
                        this.clearBusy();
                        this.game.computeMoves(this.selectedUnit, true);
                        this.game.updateCursorTarget();
                    }
                    break;
                }
                break;
            }
            case 11: { //moving along the route
                ++this.blinkTick;
                // Before a planned attack the camera is steered to the target, and movement waits
                // until readDirKeys returns 0.
                if (this.busy && this.nextState == 12) {
                    if (this.game.readDirKeys(this.targetUnit.tileX, this.targetUnit.tileY) != 0) {
                        break;
                    }
                    this.clearBusy();
                }
                // Each update either steps the unit toward its current waypoint or, in fastMode,
                // snaps it there in one go.
                if (this.activeUnit.moving) {
                    if (fastMode) {
                        this.activeUnit.snapToTile(this.activeUnit.targetX, this.activeUnit.targetY);
                        this.activeUnit.moving = false;
                    } else {
                        this.activeUnit.updateMovement();
                    }
                    this.game.clampScroll(this.activeUnit.pixelX, this.activeUnit.pixelY);
                    if (!this.activeUnit.moving) {
                        // points are read from moveCost at the waypoint just reached, before
                        // pathLen steps to the next one.
                        this.activeUnit.points = this.game.moveCost[this.game.pathBuf[this.game.pathLen][0]][this.game.pathBuf[this.game.pathLen][1]];
                        // tryAttack returns true only when the waypoint holds a mine. It has then
                        // set nextState to 30, so the rest of the path is dropped and the blast
                        // animation runs.
                        final boolean inAttackRange = this.tryAttack();
                        // With waypoints left, the unit first turns toward the next one, and the
                        // turning block below holds movement until that turn ends.
                        --this.game.pathLen;
                        if (this.game.pathLen >= 0 && !inAttackRange) {
                            this.activeUnit.startTurn(this.activeUnit.computeDirection(this.activeUnit.tileX, this.activeUnit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                        } else {
                            this.action = this.nextState;
                            this.finishTurn(inAttackRange);
                        }
                    }
                }
                // Returning here keeps moveTo from starting while the unit is still turning.
                if (this.activeUnit.turning) {
                    if (fastMode) {
                        this.activeUnit.setFacing(this.activeUnit.targetDir);
                        this.activeUnit.turning = false;
                    } else {
                        this.activeUnit.updateTurn();
                    }
                    return;
                }
                // Once pathLen is below 0 no waypoint is left, and control passes to nextState,
                // for instance 12 to attack or 27 to lay a mine.
                if (!this.activeUnit.moving && this.action == 11) {
                    if (this.game.pathLen >= 0) {
                        this.activeUnit.moveTo(this.game.colToPx(this.game.pathBuf[this.game.pathLen][0]), this.game.rowToPx(this.game.pathBuf[this.game.pathLen][1]));
                    } else { // path finished
                        this.action = this.nextState;
                        this.deselect();
                        // A heal reached this way starts its label for state 21 and returns before
                        // anything else runs.
                        if (this.nextState == 21) { //heal
                            this.labelTimer = 15;
                            this.labelX = this.targetUnit.pixelX;
                            this.labelY = this.targetUnit.pixelY + 10;
                            if (this.labelY < 15) {
                                this.labelY = 15;
                            }
                            this.amount = this.activeUnit.heal(this.targetUnit);
                            this.game.playMusic(6);
                            this.game.resetCosts();
                            return;
                        }
                    }
                }
                break;
            }
            case 12: { //attack
                if (this.frameTick < 0) {
                    this.frameTick = 3;
                } else {
                    --this.frameTick;
                    if (this.frameTick >= 0) {
                        return;
                    }
                }
                this.frameTick = -1;
                // The attacker's tile is cleared in the target owner's fog, so the attacker
                // becomes pickable for that player.
                this.game.sides[this.targetUnit.playerId].fog[this.activeUnit.tileX][this.activeUnit.tileY] = false;
                // attack applies the damage and returns the amount, which the label then shows.
                this.amount = this.activeUnit.attack(this.targetUnit);//amount of damage
                this.labelX = this.targetUnit.pixelX;
                this.labelY = this.targetUnit.pixelY + 10;
                if (this.labelY < 15) {
                    this.labelY = 15;
                }
                this.labelTimer = 15; //total 15 frames
                if (this.activeUnit.category == 0) {
                    this.game.playMusic(5);
                } else {
                    this.game.playMusic(4);
                }
                // A survivor answers back: nextState 13 makes state 15 swap the two units. For a
                // destroyed target, setPendingTarget chooses the follow-up.
                if (this.targetUnit.health > 0) {
                    this.nextState = 13;
                } else {
                    this.setPendingTarget(this.targetUnit);
                }
                // The attacker's turn is spent. Action 14 shows the label, unless addProgress
                // below switches to the level-up dialog 32.
                this.activeUnit.canAct = false;
                this.action = 14;
                if ( !game.multiplayer && this.activeUnit.playerId == 0 ) {
                    this.addProgress( this.activeUnit, this.amount );
                }
                break;
            }
            // Same strike as state 12, but with the roles already swapped by state 15. Out of
            // range, it ends the exchange. While the target lives, nextState stays 13, so state 15
            // swaps the roles once more.
            case 13: {  //attack
                if (this.frameTick < 0) {
                    this.frameTick = 3;
                } else {
                    --this.frameTick;
                    if (this.frameTick >= 0) {
                        return;
                    }
                }
                this.frameTick = -1;
                if (!this.activeUnit.isInAttackRange(this.targetUnit)) {
                    this.resetState();
                    break;
                }
                this.amount = this.activeUnit.attack(this.targetUnit);
                this.labelX = this.targetUnit.pixelX;
                this.labelY = this.targetUnit.pixelY + 10;
                if (this.labelY < 15) {
                    this.labelY = 15;
                }
                this.labelTimer = 15;
                if (this.activeUnit.category == 0) {
                    this.game.playMusic(5);
                } else {
                    this.game.playMusic(4);
                }
                if (this.targetUnit.health <= 0) {
                    this.setPendingTarget(this.targetUnit);
                }
                this.activeUnit.canAct = false;
                this.action = 14;
                if ( !this.game.multiplayer && this.activeUnit.playerId == 0 ) {
                    this.addProgress( this.activeUnit, this.amount );
                }
                break;
            }
            // labelTimer starts at 15, so the number shows for 15 updates before state 15 resolves
            // the attack.
            case 14: {//damage label
                if (--this.labelTimer <= 0) {
                    this.action = 15;
                }
                break;
            }
            // The target is killed only after its label has shown; nextState then picks the
            // follow-up.
            case 15:{ //after the damage label
                if (this.targetUnit.health <= 0) {
                    this.killUnit(this.targetUnit);
                }
                switch (this.nextState) {
                    case 10: {
                        this.resetState();
                        break;
                    }
                    case 16: {
                        this.targetUnit.facing = 8;
                        this.action = this.nextState;
                        break;
                    }
                    // Counterattack: the defender becomes activeUnit and turns toward the attacker
                    // through state 11, which then leads into state 13.
                    case 13: {
                        final GameUnit tmp = this.targetUnit;
                        this.targetUnit = this.activeUnit;
                        this.activeUnit = tmp;
                        this.activeUnit.startTurn(this.activeUnit.computeDirection(this.activeUnit.tileX, this.activeUnit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                        this.action = 11;
                        this.game.cursorMode = 0;
                        break;
                    }
                }
                break;
            }
            // Death effect: with repeats at 10 from setPendingTarget, it runs 11 steps of 150
            // frameTime units (10 down to -1) before returning to state 10.
            case 16: {
                if (GameCanvas.frameTime > this.nextTick) {
                    this.nextTick = GameCanvas.frameTime + 150L;
                    if (--this.repeats < 0) {
                        this.resetState();
                        break;
                    }
                }
                break;
            }
            // Heal label: 15 updates, then the healer's turn is spent.
            case 21:{
                if (--this.labelTimer <= 0) {
                    this.activeUnit.canAct = false;
                    this.resetState();
                    return;
                }
                break;
            }
            // Each tick lowers the timers in order, up to the first cell still at strikeDuration;
            // that cell bursts and the break ends the scan, so cells burst one tick apart. Example
            // with 6 cells and duration 12: tick 1 bursts cell 0; tick 2 lowers cell 0 to 10 and
            // bursts cell 1.
            case 22: {//airstrike
                if (GameCanvas.frameTime < this.nextTick) {
                    return;
                }
                this.nextTick = GameCanvas.frameTime + 150L;
                // total sums the timers before they drop, so the strike ends on the tick when
                // every timer is 0 or below.
                int total = 0;
                for (int idx = 0; idx < this.strikeCount; ++idx) {
                    if (this.strikeTimers[idx] >= 0) {
                        total += this.strikeTimers[idx];
                        if (this.strikeTimers[idx]-- == this.strikeDuration) {
                            this.game.meltIce(this.strikeCells[idx][0], this.strikeCells[idx][1]);
                            for (int i = 0; i < this.game.unitCount; ++i) {
                                if (this.game.units[i].tileX == this.strikeCells[idx][0] && this.game.units[i].tileY == this.strikeCells[idx][1]) {
                                    this.killUnit(this.game.units[i]);
                                }
                            }
                            break;
                        }
                    }
                }
                if (total <= 0) {
                    // If the selection was lost, for example because killUnit hit the selected
                    // unit, it restarts from the front of the block, or stays -1 when the front
                    // unit is dead.
                    if (this.selectedUnit < 0) {
                        this.moveToFront(this.firstUnit);
                        this.selectedUnit = this.firstUnit;
                        if (this.selectedUnit >= 0 && this.game.units[this.selectedUnit].dead) {
                            this.selectedUnit = -1;
                        }
                    }
                    this.resetState();
                    break;
                }
                break;
            }
            // Notice for this side's projectile after cancelStrike stopped it; the wait continues
            // in state 33.
            case 23: {
                this.game.text.wrapText(75 + this.effectType, 93, 0);
                this.action = 33;
                break;
            }
            // strikeY moves speed pixels per update. The work below happens only when it
            // crosses into a new tile row.
            case 24: { //projectile moving
                this.strikeY += this.strikeDir * this.speed;
                if (this.strikeY / this.game.tileH == this.tileY) {
                    break;
                }
                // startRow is the target row, and tileY now follows strikeY.
                final int startRow = this.game.pxToRow(this.targetY);
                this.tileY = this.game.pxToRow(this.strikeY);
                this.game.cursorMode = 0;
                // A live opponent unit of type 9 or 10 with the tile in range shoots the
                // projectile down first.
                if (this.tryHitUnit(this.tileX, this.tileY)) {
                    break;
                }
                final Army opponent = this.opponent();
                // A type 1 projectile of the opponent may intercept this one. When both are type
                // 1, randomInt(2) decides whether the opponent tries first. If it does not try, or
                // fails, this side's own interception is tried below.
                if (opponent.strikeType == 1 && (this.strikeType != 1 || GameCanvas.randomInt(2) != 0) && opponent.tryCounter(this.rangeSquared)) {
                    break;
                }
                // Type 0 uncovers fog within 4 steps of each new row it enters.
                if (this.strikeType == 0) {
                    this.revealAround(this.tileX, this.tileY, 4);
                } else if (this.strikeType == 1 && this.tryCounter(this.rangeSquared)) {
                    break;
                }
                // On the target row only a type 2 projectile away from the top and bottom rows
                // bursts. The other cases hand control back with strikeType still set, so a later
                // stepProjectile continues from this point.
                if (startRow == this.tileY) {
                    this.game.clampScroll(this.strikeX, this.strikeY);
                    if (this.strikeType != 2 || this.tileY <= 0 || this.tileY >= this.game.mapRows - 1) {
                        this.resetState();
                        break;
                    }
                    this.game.playMusic(3);
                    this.action = 22;
                    this.revealAround(this.tileX, this.tileY, 4);
                    for (int idx = 0; idx < this.strikeCount; ++idx) {
                        // Each cell is offset from the landing tile by randomInt(4) - 2 on each
                        // axis and clamped into the map, so cells can coincide. Each cell also
                        // clears one mine.
                        this.strikeCells[idx][0] = this.game.clampCol(this.tileX + GameCanvas.randomInt(4) - 2);
                        this.strikeCells[idx][1] = this.game.clampRow(this.tileY + GameCanvas.randomInt(4) - 2);
                        this.strikeTimers[idx] = this.strikeDuration;
                        this.removeMine(this.strikeCells[idx][0], this.strikeCells[idx][1]);
                    }
                    break;
                } else {
                    // Not yet at the target: a leg stops after reach rows and resumes on the next
                    // stepProjectile, which computes a new endRow. Example: side 0 on 20 rows
                    // stops at row 11, then flies on from 11 toward row 3.
                    if (this.tileY == this.endRow) {
                        this.resetState();
                        break;
                    }
                    break;
                }
            }
            // Waits for the camera on hoverUnit, then returns to selection without the lock.
            case 25:{
                if (this.busy && this.game.readDirKeys(this.game.units[this.game.hoverUnit].tileX, this.game.units[this.game.hoverUnit].tileY) == 0) {
                    this.clearBusy();
                    this.action = 10;
                    return;
                }
                break;
            }
            case 26: {
                this.game.text.wrapText(71 + this.effectType, 93, 0);
                this.action = 33;
                break;
            }
            // Lays the mine on the tile chosen in state 17, sets the unit's points to 0 and ends
            // its turn.
            case 27:{
                this.addMine(this.targetCol, this.targetRow);
                this.activeUnit.points = 0;
                this.action = 10;
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            // For a category 4 unit, clearing a mine simply removes it. Any other unit removes the
            // mine and takes the same 90 + randomInt(90) blast as stepping on one, which state 30
            // then shows.
            case 28:  {
                this.removeMine(this.targetCol, this.targetRow);
                this.activeUnit.points = 0;
                if (this.activeUnit.category != 4) {
                    this.game.meltIce(this.targetCol, this.targetRow);
                    this.targetUnit = this.activeUnit;
                    this.labelX = this.targetUnit.pixelX;
                    this.labelY = this.targetUnit.pixelY + 10;
                    if (this.labelY < 15) {
                        this.labelY = 15;
                    }
                    this.labelTimer = 15;
                    this.amount = 90 + GameCanvas.randomInt(90);
                    this.targetUnit.health -= this.amount;
                    if (this.targetUnit.health < 0) {
                        this.killUnit(this.targetUnit);
                    }
                    this.repeats = 3;
                    this.effectCol = this.targetCol;
                    this.effectRow = this.targetRow;
                    this.action = 30;
                } else {
                    this.action = 10;
                }
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            // Freezes the chosen tile, sets the unit's points to 0 and ends its turn.
            case 29: {
                this.activeUnit.freezeAt(this.targetCol, this.targetRow);
                this.activeUnit.points = 0;
                this.action = 10;
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            // Blast animation: repeats at 3 gives 4 frames of 150 frameTime units, while
            // labelTimer counts down 15 updates. The state ends only when both have run out.
            case 30:{
                if (this.repeats >= 0 && GameCanvas.frameTime > this.nextTick) {
                    this.nextTick = GameCanvas.frameTime + 150L;
                    --this.repeats;
                }
                if (this.labelTimer >= 0) {
                    --this.labelTimer;
                }
                if (this.repeats < 0 && this.labelTimer < 0) {
                    this.resetState();
                    break;
                }
                break;
            }
            // Notice for the side being fired at; the other side's setTarget puts it here, and the
            // wait follows in state 33.
            case 31:{
                this.game.text.wrapText(74, 85, 0);
                this.action = 33;
                break;
            }
            // Level-up dialog from addProgress; afterwards the damage label of state 14 runs.
            case 32:
                if (this.nextActionTime < GameCanvas.frameTime) {
                    this.action = 14;
                    return;
                }
                break;
            // First waits for the camera on effectX and effectY, then for the cooldown. Afterwards
            // it returns to selection and, unless idle is set, resumes this side's own projectile.
            case 33: {
                if (this.busy) {
                    if (this.game.readDirKeys(this.game.pxToCol(this.effectX), this.game.pxToRow(this.effectY)) == 0) {
                        this.clearBusy();
                        this.nextActionTime = GameCanvas.frameTime + this.cooldown;
                    }
                    break;
                }
                if (this.nextActionTime < GameCanvas.frameTime) {
                    this.resetState();
                    if (!this.idle) {
                        this.stepProjectile();
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs at each waypoint: it uncovers fog within sight steps, looks for opponent mines, then
     * checks the tile for a mine of either side. A mine there hurts the unit, starts the blast
     * through nextState 30, removes the mine and returns true. Otherwise neutral units next to the
     * unit are captured and false is returned.
     */
    public boolean tryAttack() {
        this.revealAround(this.game.pxToCol(this.activeUnit.pixelX), this.game.pxToRow(this.activeUnit.pixelY), this.activeUnit.sight);
        this.detectMines(this.activeUnit);
        if (this.occupiedAt(this.activeUnit.tileX, this.activeUnit.tileY) || this.opponent().occupiedAt(this.activeUnit.tileX, this.activeUnit.tileY)) {
            this.game.meltIce(this.activeUnit.tileX, this.activeUnit.tileY);
            this.targetUnit = this.activeUnit;
            this.labelX = this.targetUnit.pixelX;
            this.labelY = this.targetUnit.pixelY + 10;
            if (this.labelY < 15) {
                this.labelY = 15;
            }
            this.labelTimer = 15;
            // Damage is 90 plus randomInt(90). Only health below 0 kills here.
            this.amount = 90 + GameCanvas.randomInt(90);
            this.targetUnit.health -= this.amount;
            if (this.targetUnit.health < 0) {
                this.killUnit(this.targetUnit);
                // Only a killed unit loses the selection; a survivor keeps it.
                this.deselect();
            }
            this.repeats = 3;
            this.effectCol = this.targetUnit.tileX;
            this.effectRow = this.targetUnit.tileY;
            this.nextState = 30;
            // Each removeMine frees one slot, so together the two calls can clear up to two mines
            // on the tile.
            this.removeMine(this.activeUnit.tileX, this.activeUnit.tileY);
            this.opponent().removeMine(this.activeUnit.tileX, this.activeUnit.tileY);
            return true;
        }
        this.gatherNearby(this.activeUnit);
        return false;
    }

    /**
     * Neutral units from activeUnits onward that are within one tile on both axes switch owner and
     * are inserted at the end of this player's block. The units in between shift up one slot.
     */
    public void gatherNearby(final GameUnit unit) {
        for (int i = this.game.activeUnits; i < this.game.unitCount; ++i) {
            if (Math.abs(this.game.units[i].tileX - unit.tileX) <= 1 && Math.abs(this.game.units[i].tileY - unit.tileY) <= 1) {
                final GameUnit tmp = this.game.units[i];
                // Moves the units between the end of this block and i up by one, opening the slot
                // at firstUnit + unitCount. Example: firstUnit 0, unitCount 3 and a neutral at 5
                // means units 3 and 4 move to 4 and 5, and the captured unit takes 3. Only indices
                // below i move, so the outer loop can go on at i + 1.
                for (int j = i - 1; j >= this.firstUnit + this.unitCount; --j) {
                    this.game.units[j + 1] = this.game.units[j];
                }
                tmp.playerId = unit.playerId;
                tmp.points = 0;
                this.game.units[this.firstUnit + this.unitCount] = tmp;
                final Army grp = this.opponent();
                // With this block at slot 0, the opponent's block lies directly after it and is
                // pushed back one slot. Its firstUnit follows, and its selection is dropped
                // because the index would now point elsewhere.
                if (this.firstUnit == 0) {
                    ++grp.firstUnit;
                    grp.deselect();
                }
                ++this.unitCount;
                // activeUnits marks where neutral units begin; raising it keeps the captured unit
                // out of later scans.
                ++this.game.activeUnits;
            }
        }
    }
    //prepares the units for a new turn
    public int pickUnit() {
        // Starts this side's turn. Every unit of the block is readied, the selected or first unit
        // is brought to the front, mines are looked for, and the camera is sent to the selection.
        // Returns the selected index, or -1 when the front unit is dead.
        this.fastMode = false;
        this.blinkTick = 0;
        this.idle = false;
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; ++i) {
            this.game.units[i].readyForTurn();
        }
        if (this.selectedUnit < 0) {
            this.moveToFront(this.firstUnit);
        } else {
            this.moveToFront(this.selectedUnit);
        }
        // selectedUnit is set to firstUnit even when moveToFront found no live unit; the dead
        // check below clears it then.
        this.selectedUnit = this.firstUnit;
        this.game.resetCosts();
        if (this.game.units[this.firstUnit].dead) {
            this.deselect();
        }
        // Mines within sight are detected at the start of the turn, before any move.
        this.detectAllMines();
        this.setSpawn(this.selectedUnit);
        // While a notice is pending, the projectile waits and state 33 resumes it later; otherwise
        // it takes its next step now.
        if (this.action != 23 && this.action != 26 && this.action != 31) {
            this.stepProjectile();
            return this.selectedUnit;
        }
        this.busy = true;
        return this.selectedUnit;
    }

    /**
     * Sends the camera to units[index] and sets busy so that state 10 waits for it; with no
     * selection, busy stays cleared.
     */
    public final void setSpawn(final int index) {
        this.clearBusy();
        if (this.selectedUnit >= 0) {
            this.game.clampScroll(this.game.units[index].pixelX, this.game.units[index].pixelY);//focus on selected unit
            this.busy = true;
        }
        this.game.updateCursorTarget();
    }

    /**
     * With no selection, this jumps to the live unit that can act and is nearest the cursor. With
     * a selection, a unit whose points are below maxPoints is marked unable to act. In both cases
     * selection then passes to the next ready unit.
     */
    public final void cancel() {
        int best;
        if ((best = this.selectedUnit) < 0) {
            int distBest = Integer.MAX_VALUE;
            for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; ++i) {
                if (!this.game.units[i].dead && this.game.units[i].canAct) {
                    final int distance = this.game.units[i].distanceSq(this.game.pxToCol(this.game.cursorX), this.game.pxToRow(this.game.cursorY));
                    if (distance < distBest) {
                        distBest = distance;
                        best = i;
                    }
                }
            }
            // nextReadyUnit starts one past its argument, so stepping back makes it land on the
            // nearest unit found. If none was found, best stays negative, the walk restarts at
            // firstUnit and returns -1.
            --best;
        } else if (best >= 0 && this.game.units[best].points < this.game.units[best].maxPoints) {
            this.game.units[best].canAct = false;
        }
        this.game.resetCosts();
        this.busy = true;
        this.selectedUnit = this.nextReadyUnit(best);
        this.game.updateCursorTarget();
        this.game.cursorMode = 1;
    }

    /**
     * Only live category 4 units mark anything. An opponent mine becomes known by this player when
     * its cell has been cleared here and lies within sight tiles (compared squared).
     */
    public final void detectMines(final GameUnit unit) {
        if (!unit.dead && unit.category == 4) {
            final Army opponent = this.opponent();
            for (int i = 0; i < 15; ++i) {
                if (!opponent.cleared[i]) {
                    final int x = opponent.positions[i][0];
                    final int y = opponent.positions[i][1];
                    if (!this.fog[x][y] && unit.distanceSq(x, y) <= unit.sight * unit.sight) {
                        opponent.marked[i] = true;
                    }
                }
            }
        }
    }

    public final void detectAllMines() {
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; ++i) {
            this.detectMines(this.game.units[i]);
        }
    }

    /**
     * Returns true when a live unit of this block stands on the tile. Picking the selected unit
     * again ends its turn. Picking another unit brings it to the front and computes its moves.
     */
    public final boolean selectAt(final int tileX, final int tileY) {
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; ++i) {
            if (!this.game.units[i].dead) {
                if (this.game.units[i].tileX == tileX && this.game.units[i].tileY == tileY) {
                    if (i == this.selectedUnit) {
                        this.game.units[i].canAct = false;
                        this.deselect();
                        this.game.updateCursorTarget();
                        return true;
                    }
                    if (this.selectedUnit >= 0) {
                        this.game.resetCosts();
                    }
                    this.moveToFront(i);
                    this.selectedUnit = this.firstUnit;
                    this.game.computeMoves(this.selectedUnit, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by the order states 17 to 20. The unit only turns toward the cursor tile in state 11,
     * then enters nextState with targetCol and targetRow holding that tile.
     */
    public final void beginAction(final int nextState, final int cursorX, final int cursorY) {
        this.action = 11;
        this.nextState = nextState;
        this.targetCol = cursorX;
        this.targetRow = cursorY;
        this.activeUnit.startTurn(this.activeUnit.computeDirection(this.activeUnit.tileX, this.activeUnit.tileY, cursorX, cursorY));
    }

    /**
     * Fallback when the cursor tile is not a valid target for the pending order: it selects a unit
     * there if there is one, otherwise drops the selection, and returns to state 10.
     */
    public final void handleTouch(final int cursorX, final int cursorY) {
        if (!this.selectAt(cursorX, cursorY)) {
            this.deselect();
        }
        this.resetState();
    }

    /**
     * Ignored while the lock is held or a unit moves. Any key ends the dialog waits of states 32
     * and 33. Otherwise only key bit 0x10 acts, and what it does depends on action.
     */
    public void handleKeys(final short keys) {
        if (this.busy || this.action == 11) {
            return;
        }
        this.game.handleKeysShort(keys);
        final int cursorX = this.game.cursorCol();
        final int cursorY = this.game.cursorRow();
        if (this.action == 32) {
            this.nextActionTime = 0L;
            return;
        }
        if (this.action == 33) {
            this.nextActionTime = 0L;
            return;
        }
        if ((keys & 0x10) != 0x0 && !this.busy) {
            switch (this.action) {
                case 10: {
                    if (this.selectAt(cursorX, cursorY)) {
                        this.game.updateCursorTarget();
                        return;
                    }
                    if (this.selectedUnit >= 0) {
                        final GameUnit activeUnit = this.game.units[this.selectedUnit];
                        // An empty cursor tile is a move order.
                        if (this.game.unitAt(cursorX, cursorY) == null) {
                            // When costAt returns -1, the unit plans straight to the cursor.
                            // Otherwise a path is searched, and its top entry after the decrement
                            // is the first waypoint.
                            if (this.game.costAt(cursorX, cursorY) == -1) {
                                activeUnit.startTurn(activeUnit.computeDirection(activeUnit.tileX, activeUnit.tileY, cursorX, cursorY));
                                this.game.resetCosts();
                                this.action = 11;
                                this.activeUnit = activeUnit;
                                this.nextState = 10;
                            } else {
                                this.game.startPath(cursorX, cursorY);
                                --this.game.pathLen;
                                activeUnit.startTurn(activeUnit.computeDirection(activeUnit.tileX, activeUnit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                                this.action = 11;
                                this.activeUnit = activeUnit;
                                this.nextState = 10;
                                this.game.cursorMode = 0;
                            }
                            return;
                        }
                        final Army grp = this.opponent();
                        // An opponent unit under the cursor counts only where this side's fog is
                        // cleared. In range, it is attacked through nextState 12; out of range,
                        // the unit only turns toward it.
                        for (int i = grp.firstUnit; i < grp.firstUnit + grp.unitCount; ++i) {
                            if (!this.fog[this.game.units[i].tileX][this.game.units[i].tileY] && this.game.units[i].tileX == cursorX && this.game.units[i].tileY == cursorY && !this.game.units[i].dead) {
                                this.activeUnit = activeUnit;
                                this.game.resetCosts();
                                this.targetUnit = this.game.units[i];
                                activeUnit.startTurn(activeUnit.computeDirection(activeUnit.tileX, activeUnit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                                this.action = 11;
                                if (!this.game.units[i].dead && activeUnit.isInAttackRange(this.game.units[i])) {
                                    this.nextState = 12;
                                    this.game.cursorMode = 2;
                                } else {
                                    this.nextState = 10;
                                    this.game.cursorMode = 0;
                                }
                            }
                        }
                    }
                    break;
                }
                // Cases 17 to 20 test whether the acting unit can use the cursor tile for the
                // pending order; a tile it cannot use falls back to handleTouch.
                case 17: {
                    if (this.activeUnit.canPlaceAt(cursorX, cursorY)) {
                        this.beginAction(27, cursorX, cursorY);
                        return;
                    }
                    handleTouch(cursorX, cursorY);
                    return;
                }
                case 18: {
                    if (this.activeUnit.canClearMineAt(cursorX, cursorY)) {
                        this.beginAction(28, cursorX, cursorY);
                        return;
                    }
                    handleTouch(cursorX, cursorY);
                    return;
                }
                case 19: {
                    if (this.activeUnit.canFreezeAt(cursorX, cursorY)) {
                        this.beginAction(29, cursorX, cursorY);
                        return;
                    }
                    this.handleTouch(cursorX, cursorY);
                    return;
                }
                case 20: {
                    this.targetUnit = this.game.unitAt(cursorX, cursorY);
                    if (this.targetUnit == null) {
                        handleTouch(cursorX, cursorY);
                        return;
                    }
                    if (this.activeUnit.canHealAt(this.targetUnit.tileX, this.targetUnit.tileY)) {
                        // The heal label time is set ahead, because state 21 counts it down once
                        // the heal is done.
                        this.labelTimer = 15;
                        this.beginAction(21, cursorX, cursorY);
                        return;
                    }
                    handleTouch(cursorX, cursorY);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the state and the acting unit directly, with no other checks or resets.
     */
    public final void giveOrder(final GameUnit activeUnit, final int action) {
        this.action = action;
        this.activeUnit = activeUnit;
    }

    public void releaseKeys(final short keys) {
        this.game.keyDirs = keys;
    }

    /**
     * Draws this side's overlay for the current state on top of the map, in screen coordinates
     * (pixel positions minus scrollX and scrollY). States with nothing to show draw nothing.
     */
    public void draw(final Graphics graphics, final Image[] images) {
        // All drawing below is limited to the 102 x 80 clip.
        graphics.setClip(0, 0, 102, 80);
        switch (this.action) {
            case 10: {
                if (this.game.humanSide == this.side) {
                    this.game.drawNextArrow(graphics, this.game.overlay);
                    this.game.drawPrevArrow(graphics, this.game.dialogState);
                    return;
                }
                break;
            }
            case 11: {
                // Trail sprite one tile behind a moving unit of the human side, except for unit
                // types 0, 1, 9 and 10. GameUnit.DIRECTIONS[facing] times the tile size is
                // subtracted from the unit's pixel position.
                if (this.side == this.game.humanSide && this.activeUnit.moving && this.activeUnit.type != 1 && this.activeUnit.type != 0 && this.activeUnit.type != 10 && this.activeUnit.type != 9) {
                    graphics.drawImage(images[166 + this.blinkTick % 3], this.activeUnit.pixelX - this.game.scrollX - GameUnit.DIRECTIONS[this.activeUnit.facing][0] * this.game.tileW,
                            this.activeUnit.pixelY - this.game.scrollY - GameUnit.DIRECTIONS[this.activeUnit.facing][1] * this.game.tileH, 0);
                    return;
                }
                break;
            }
            // State 13 draws only while the target is in range, matching update, which ends the
            // exchange otherwise.
            case 13:
                if (!this.activeUnit.isInAttackRange(this.targetUnit)) {
                    return;
                }
                // falls through
            case 12: {
                graphics.drawImage(images[95 + (this.frameTick + 5) % 3], this.game.colToScreenX(this.activeUnit.tileX + GameUnit.DIRECTIONS[this.activeUnit.facing][0]),
                        this.game.rowToScreenY(this.activeUnit.tileY + GameUnit.DIRECTIONS[this.activeUnit.facing][1]), 0);
                return;
            }
            // The damage number is drawn twice: first in one color, one pixel right and down, as a
            // shadow, then in the second color on top.
            case 14: {
                graphics.setColor(3158016);
                graphics.drawString("" + this.amount, this.labelX - this.game.scrollX + 1,
                        this.labelY - 30 + this.labelTimer - this.game.scrollY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("" + this.amount, this.labelX - this.game.scrollX, this.labelY - 30 + this.labelTimer - this.game.scrollY, 0);
                return;
            }
            // Death effect frame, chosen by repeats % 3, at the dead unit's tile.
            case 16: {
                graphics.drawImage(images[92 + this.repeats % 3], this.game.colToScreenX(this.targetUnit.tileX), this.game.rowToScreenY(this.targetUnit.tileY), 0);
                return;
            }
            case 21: {
                graphics.setColor(3158016);
                graphics.drawString("+" + this.amount, this.labelX - this.game.scrollX + 1,
                        this.labelY - 30 + this.labelTimer - this.game.scrollY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("+" + this.amount, this.labelX - this.game.scrollX,
                        this.labelY - 30 + this.labelTimer - this.game.scrollY, 0);
                return;
            }
            case 22: {
                // Burst sprites for cells whose timer lies strictly between 0 and strikeDuration,
                // that is after their burst tick and before they finish.
                for (int i = 0; i < this.strikeCount; ++i) {
                    if (this.strikeTimers[i] > 0 && this.strikeTimers[i] < this.strikeDuration) {
                        graphics.drawImage(images[92 + this.strikeTimers[i] % 3], this.game.colToScreenX(this.strikeCells[i][0]), this.game.rowToScreenY(this.strikeCells[i][1]), 0);
                    }
                }
                return;
            }
            // Blast state: the label shows until labelTimer drops below 0, and the effect until
            // repeats does.
            case 30: {
                if (this.labelTimer >= 0) {
                    graphics.setColor(3158016);
                    graphics.drawString("" + this.amount, this.labelX - this.game.scrollX + 1,
                            this.labelY - 30 + this.labelTimer - this.game.scrollY + 1, 0);
                    graphics.setColor(16777088);
                    graphics.drawString("" + this.amount, this.labelX - this.game.scrollX,
                            this.labelY - 30 + this.labelTimer - this.game.scrollY, 0);
                }
                if (this.repeats >= 0) {
                    graphics.drawImage(images[92 + this.repeats % 3], this.game.colToScreenX(this.effectCol), this.game.rowToScreenY(this.effectRow), 0);
                    return;
                }
                break;
            }
            case 32: {
                this.game.drawDialogBox(graphics, 51, 40);
                return;
            }
            // The notice box shows only for the human side, and only after the camera wait has
            // released busy.
            case 33: {
                if (!this.busy && this.side == this.game.humanSide) {
                    this.game.drawDialogBox(graphics, 51, 40);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Walks forward cyclically from idx + 1 through this player's block. Returns the first live
     * unit that can still act, or -1 after unitCount tries. An index outside the block starts the
     * walk at firstUnit. Example: firstUnit 5, unitCount 3, idx 6 tries 7, then 5, then 6.
     */
    public final int nextReadyUnit(int idx) {
        if (idx < this.firstUnit || idx >= this.unitCount + this.firstUnit) {
            idx = this.firstUnit - 1;
        }
        int attempts = 0;
        do {
            // The attempt limit ends the walk after unitCount tries, even when every unit is dead
            // or spent.
            if (attempts++ >= this.unitCount) {
                return -1;
            }
            ++idx;
            if (idx >= this.unitCount + this.firstUnit) {
                idx = this.firstUnit;
            }
        }
        while (this.game.units[idx].dead || !this.game.units[idx].canAct);
        return idx;
    }

    /**
     * Runs when a unit stops for good, at the last waypoint or on a mine. It recomputes the
     * selection's moves, clears the path with pathLen -1 and, for a heal order, heals the target.
     */
    public void finishTurn(final boolean actionDone) {
        this.game.resetCosts();
        if (this.selectedUnit >= 0) {
            this.game.computeMoves(this.selectedUnit, true);
            // A unit with moves left but costAt -1 on all four neighbours is marked done.
            if (this.activeUnit.maxPoints > this.activeUnit.points && this.game.costAt(this.activeUnit.tileX - 1, this.activeUnit.tileY) == -1 && this.game.costAt(this.activeUnit.tileX + 1, this.activeUnit.tileY) == -1 && this.game.costAt(this.activeUnit.tileX, this.activeUnit.tileY - 1) == -1 && this.game.costAt(this.activeUnit.tileX, this.activeUnit.tileY + 1) == -1) {
                this.activeUnit.canAct = false;
            }
        }
        this.game.pathLen = -1;
        if (this.nextState == 21) {
            this.labelTimer = 15;
            this.activeUnit.heal(this.targetUnit);
            this.game.playMusic(6);
        }
        this.game.updateCursorTarget();
    }

    /**
     * Clears fog at every map cell within depth steps of (x, y), a diamond by Manhattan distance.
     * Example: depth 1 clears the cell and its four neighbours; depth 4 clears 41 cells when none
     * of them lies off the map. inMap stops the recursion at the map edge before fog is indexed.
     */
    public final void revealAround(final int x, final int y, int depth) {
        if (depth >= 0 && this.game.inMap(x, y)) {
            this.fog[x][y] = false;
            --depth;
            this.revealAround(x - 1, y, depth);
            this.revealAround(x + 1, y, depth);
            this.revealAround(x, y - 1, depth);
            this.revealAround(x, y + 1, depth);
            return;
        }
    }

    /**
     * Assumes exactly two players: anything that is not sides[0] gets sides[0].
     */
    public final Army opponent() {
        if (this.game.sides[0] != this) {
            return this.game.sides[0];
        }
        return this.game.sides[1];
    }

    /**
     * Drops the selection first if it points at the dying unit, then lets the unit die.
     */
    public final void killUnit(final GameUnit unit) {
        this.game.playMusic(3);
        if (this.selectedUnit >= 0 && unit == this.game.units[this.selectedUnit]) {
            this.deselect();
        }
        unit.die();
    }

    /**
     * targetX and targetY are pixels; tileX and tileY are tiles. Side 0 fires from the bottom
     * row upward, side 1 from the top row downward. The opponent is sent to state 31 to show a
     * notice and watch the launch point.
     */
    public final void setTarget(final int targetX, final int targetY, final int strikeType) {
        this.tileX = this.game.pxToCol(targetX);
        this.hoverCount = 0;
        if (this.side == 0) {
            this.tileY = this.game.mapRows - 1;
            this.strikeDir = -1;
        } else {
            this.tileY = 0;
            this.strikeDir = 1;
        }
        this.targetX = targetX;
        this.targetY = targetY;
        this.strikeType = strikeType;
        if (this.strikeType == 2) {
            for (int i = 0; i < this.strikeCount; ++i) {
                this.strikeCells[i][0] = 0;
                this.strikeCells[i][1] = 0;
            }
        }
        // A target on the launch row bursts at once, with the same setup state 24 uses on arrival.
        if (this.game.pxToRow(this.targetY) == this.tileY && this.strikeType == 2) {
            this.game.playMusic(3);
            this.action = 22;
            this.revealAround(this.tileX, this.tileY, 4);
            for (int i = 0; i < this.strikeCount; ++i) {
                this.strikeCells[i][0] = this.game.clampCol(this.tileX + GameCanvas.randomInt(4) - 2);
                this.strikeCells[i][1] = this.game.clampRow(this.tileY + GameCanvas.randomInt(4) - 2);
                this.strikeTimers[i] = this.strikeDuration;
                this.removeMine(this.strikeCells[i][0], this.strikeCells[i][1]);
            }
        }
        // The projectile starts at targetX on the edge row, and the opponent's notice watches that
        // point.
        this.strikeX = this.targetX;
        this.strikeY = this.game.rowToPx(this.tileY);
        final Army opponent = this.opponent();
        opponent.effectX = this.strikeX;
        opponent.effectY = this.strikeY;
        opponent.action = 31;
    }

    /**
     * strikeDelay calls are skipped before anything else. endRow lies reach rows ahead: side 0 on
     * a 20-row map starts at row 19 with direction -1, giving endRow 11.
     */
    public final void stepProjectile() {
        this.idle = false;
        if (this.strikeDelay > 0) {
            --this.strikeDelay;
            return;
        }
        // A strikeType below 0 means nothing is in flight.
        if (this.strikeType < 0) {
            return;
        }
        final int startRow = this.game.pxToRow(this.targetY);
        this.endRow = this.tileY + this.reach * this.strikeDir;
        this.game.clampScroll(this.strikeX, this.strikeY);
        // On the start row the attack first spends repeatCounts[strikeType] calls there (1 for
        // type 0, 3 for type 1, 0 for type 2). It then turns around, unless it sits on the top or
        // bottom row, where it ends.
        if (startRow == this.tileY) {
            ++this.hoverCount;
            if (this.hoverCount <= this.repeatCounts[this.strikeType]) {
                if (this.strikeType == 0) {
                    this.revealAround(this.tileX, this.tileY, 4 + this.hoverCount);
                } else if (this.strikeType == 1) {
                    this.tryCounter(this.rangeSquared);
                }
                this.tryHitUnit(this.tileX, this.tileY);
                return;
            }
            // On the top or bottom row there is no row to turn back through, so the projectile is
            // retired.
            if (this.tileY <= 0 || this.tileY >= this.game.mapRows - 1) {
                this.strikeType = -1;
                return;
            }
            // The launching edge becomes the new target row, so the next legs fly back across the
            // map.
            if (this.strikeDir > 0) {
                this.targetY = this.game.rowToPx(0);
            } else {
                this.targetY = this.game.rowToPx(this.game.mapRows - 1);
            }
            this.strikeDir = -this.strikeDir;
            this.endRow = this.tileY + this.reach * this.strikeDir;
        }
        // Centers halfway along the run: with tileY 19, reach 8 and direction -1 that is row 15.
        this.game.clampScroll(this.strikeX, this.game.rowToPx(this.tileY + this.reach * this.strikeDir / 2));
        this.game.cursorMode = 0;
        // The flight itself runs in state 24 of update.
        this.action = 24;
    }

    /**
     * Intercepts the opponent's projectile when the two are closer than the square root of distSq,
     * in pixels. Example with 4096: offsets of 40 and 50 give 1600 + 2500 = 4100, which is not
     * below 4096, so there is no hit. On a hit, this side shows notice 26 and the opponent's
     * projectile is cancelled into notice 23.
     */
    public final boolean tryCounter(final int distSq) {
        final Army opponent = this.opponent();
        if (opponent.strikeType >= 0) {
            final int diffX = this.strikeX - opponent.strikeX;
            final int diffY = this.strikeY - opponent.strikeY;
            if (diffX * diffX + diffY * diffY < distSq) {
                this.startEffect(opponent.strikeType, opponent.strikeX, opponent.strikeY);
                opponent.cancelStrike();
                this.game.text.wrapText(71 + this.effectType, 93, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first live opponent unit of type 9 or 10 whose range covers the tile. That
     * unit fires back at the projectile's tile and becomes visible to this player, and this attack
     * ends.
     */
    public final boolean tryHitUnit(final int tileX, final int tileY) {
        int target = -1;
        final Army opponent = this.opponent();
        for (int i = opponent.firstUnit; i < opponent.firstUnit + opponent.unitCount; ++i) {
            if (!this.game.units[i].dead) {
                if (this.game.units[i].type == 10 || this.game.units[i].type == 9) {
                    // Distance is in tiles, compared squared with the unit's range.
                    if (this.game.units[i].distanceSq(tileX, tileY) <= this.game.units[i].range * this.game.units[i].range) {
                        target = i;
                        break;
                    }
                }
            }
        }
        if (target < 0) {
            return false;
        }
        this.game.units[target].faceToward(this.game.units[target].tileX, this.game.units[target].tileY, this.game.pxToCol(this.strikeX), this.game.pxToRow(this.strikeY));
        this.fog[this.game.units[target].tileX][this.game.units[target].tileY] = false;
        this.game.clampScroll(this.game.units[target].pixelX, this.game.units[target].pixelY);
        // The defender's side shows the interception notice, and this projectile is cancelled.
        opponent.startEffect(this.strikeType, this.strikeX, this.strikeY);
        this.cancelStrike();
        this.game.text.wrapText(75 + this.effectType, 93, 0);
        return true;
    }

    /**
     * Puts this side in notice state 26 at (x, y), with busy set for the camera wait, and delays
     * the opponent's next projectile step by 4 calls.
     */
    public final void startEffect(final int effectType, final int x, final int y) {
        this.action = 26;
        this.effectType = effectType;
        this.effectX = x;
        this.effectY = y;
        final Army opponent = this.opponent();
        opponent.strikeDelay = 4;
        this.busy = true;
    }

    /**
     * Ends this side's projectile and shows its notice in state 23; strikeDelay at 4 skips the
     * next four stepProjectile calls.
     */
    public void cancelStrike() {
        this.effectType = this.strikeType;
        this.effectX = this.strikeX;
        this.effectY = this.strikeY;
        this.action = 23;
        // strikeType -1 ends the attack; effectType, copied above, still selects the notice text.
        this.strikeType = -1;
        this.strikeDelay = 4;
        this.busy = true;
    }

    /**
     * Swaps the unit at idx, or the next live unit that can act if idx is dead, into firstUnit.
     * The rest are then ordered greedily so each slot holds the live unit nearest to the one
     * before it. This stops early once only dead units remain behind. Callers then treat firstUnit
     * as the selected index.
     */
    public final void moveToFront(int idx) {
        if (this.game.units[idx].dead) {
            idx = this.nextReadyUnit(idx);
        }
        if (idx < 0) {
            return;
        }
        if (idx != this.firstUnit) {
            final GameUnit tmp = this.game.units[this.firstUnit];
            this.game.units[this.firstUnit] = this.game.units[idx];
            this.game.units[idx] = tmp;
        }
        // order the remaining units by distance to the previous one
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount - 1; ++i) {
            // Each pass gives slot i + 1 the live unit nearest to slot i among the rest. Example:
            // with the front unit at (0,0) and others at (5,0) and (1,0), (1,0) moves to the
            // second slot and (5,0) to the third.
            int nearestDist = Integer.MAX_VALUE;
            int nearestIdx = -1;
            for (int j = i + 1; j < this.firstUnit + this.unitCount; ++j) {
                if (!this.game.units[j].dead) {
                    final int distance = this.game.units[i].distanceSq(this.game.units[j].tileX, this.game.units[j].tileY);
                    if (distance < nearestDist) {
                        nearestDist = distance;
                        nearestIdx = j;
                    }
                }
            }
            if (nearestIdx < 0) {
                return;
            }

            final GameUnit swapTmp = this.game.units[i + 1];
            this.game.units[i + 1] = this.game.units[nearestIdx];
            this.game.units[nearestIdx] = swapTmp;
        }
    }

    /**
     * Also clears move costs and updates the cursor target, so no move range is left shown for the
     * old selection.
     */
    public final void deselect() {
        this.selectedUnit = -1;
        this.game.resetCosts();
        this.game.updateCursorTarget();
    }

    /**
     * Back to selection with busy set, so state 10 steers the camera to the selected unit, or
     * releases the lock at once if there is none.
     */
    public final void resetState() {
        this.game.cursorMode = 1;
        this.busy = true;
        this.action = 10;
    }

    /**
     * Called when a target dies. Unit types other than 0 and 1 get the 10-step death effect of
     * state 16 at their tile; types 0 and 1 go straight back to state 10.
     */
    public final void setPendingTarget(final GameUnit targetUnit) {
        if (targetUnit.type != 1 && targetUnit.type != 0) {
            this.repeats = 10;
            this.nextState = 16;
            this.effectCol = targetUnit.tileX;
            this.effectRow = targetUnit.tileY;
        } else {
            this.nextState = 10;
        }
        this.game.cursorMode = 0;
    }

    public final void clearBusy() {
        this.busy = false;
        // Also releases the input lock and clears scrollKeys and keyDirs.
        this.game.scrollKeys = 0;

        this.game.keyDirs = 0;
    }
}
