import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {

    // 무기 업그레이드 비용
    public static final int[][] upgradeCosts = new int[][] {
            {150, 375, 938, 2344, 5859},
            {700, 1750, 4375, 10938, 27344},
            {1000, 2500, 6250, 15625, 39063},
            {2000, 5000, 12500, 31250, 78125} };

    public final int[] progress = new int[]{ 0, 0, 0, 0 }; //유저나 컴퓨터의 무기 업그레이드 진행도
    public byte[] levels = new byte[]{ 0, 0, 0, 0 }; // 유저나 컴퓨터의 무기 업그레이드 레벨

    public final void resetLevels(){
        for( int i = 0; i < 4; i++ ){
            this.levels[ i ] = 0;
            this.progress[ i ] = 0;
        }
    }

    public final void addProgress( final Soldier unit, final int progress ){//progress of levels

        // Progress and levels are always read from players[0], whichever player this is. update
        // only calls this for owner 0 units outside multiplayer.
        final int[] prog = this.game.players[ 0 ].progress;
        byte[] levels = this.game.players[ 0 ].levels;

        // The < 5 check keeps levels[kind] a valid column of upgradeCosts. At level 5 any gain is
        // dropped and progress stays 0.
        if( (levels[ unit.kind ]) < 5 ){
            prog[ unit.kind ] += progress;
            // A call raises at most one level and carries the surplus over. Example: kind 0 at
            // level 0 with 100 stored gains 80, giving 180, which is at least 150, so it ends at
            // level 1 with 30 stored.
            if( prog[ unit.kind ] >= Player2.upgradeCosts[ unit.kind ][ levels[ unit.kind ] ] ){
                prog[ unit.kind ] -= Player2.upgradeCosts[ unit.kind ][ levels[ unit.kind ] ];
                levels[ unit.kind ]++;
                // State 32 waits for cooldown (5000 ms by default), or a key press, before the
                // damage label of state 14 is drawn.
                this.state = 32;//level up
                nextActionTime = GameScreen.frameTime + cooldown;
                this.game.textRenderer.showText( 0x4C, 0x8C, 0 );
            }
        } else {
            prog[ unit.kind ] = 0;
        }
    }

    //각 슬롯의 x,y 좌표
    public int[][] targetPositions;
    //각 슬롯의 empty 여부체크
    public boolean[] slotEmpty;
    //각 슬롯의 targetable 여부 체크
    public boolean[] slotMarked;

    //target 각 좌표
    public int targetX, targetY;

    //이펙트 좌표
    public int effectX, effectY;


    //멤버변수
    //유저선택인덱스
    public int selectedIndex;

    //busy flag ( true: busy, false: not busy)
    public boolean busy;

    public int labelX, labelY, labelTimer;

    public int amount;

    //현재 side
    public short side;

    public int nextState;//다음 state 값을 state의 다음 값에 저장
    public Soldier activeUnit;//acting unit
    public Soldier targetUnit;//target unit
    public int state;
    /**
     * false means the cell has been cleared for this player. handleKey only lets opponent units on
     * false cells be picked, and markBlocked only marks targets on false cells.
     */
    public boolean[][] openCells;


    public int repeats;//반복 횟수
    public long nextTick;
    public int[] repeatCounts;
    public boolean[] enabled;

    //공격관련
    public int moveCount;//공격 이동 회수
    public int attackType;//현재 공격 타입(-1이면 (공격 이동중이지 않음) )
    public int originX, originY;
    public int projectileX, projectileY;
    public int fromCol, fromRow;

    public int reach, speed, direction;

    public int effectType;//effect type(-1이면 이펙트중이지 않음) )
    public int effectCol, effectRow;


    public int strikeDuration;
    public int strikeCount;
    public int pauseFrames;//delay frames
    public int rangeSquared, endRow;
    public int[][] strikeCells;
    public int[] strikeTimers;

    //unit 관련
    public int firstSlot; //1st unit index
    public int slotCount; //유닛개수

    //frameTime 관련
    public int frameTick;
    public int blinkTick;
    public long nextActionTime;
    public long cooldown;
    public boolean idle;//보류중이다

    public GameScreen game;

    public boolean fastMode;

    public Player2() {
        this.targetPositions = new int[15][2];
        this.slotEmpty = new boolean[15];
        this.slotMarked = new boolean[15];
        this.attackType = -1;
        this.reach = 8;
        this.speed = 6;
        this.strikeDuration = 12;
        this.strikeCount = 6;
        this.pauseFrames = 0;
        // Compared with squared pixel distances between projectiles, so they interact within 64
        // pixels.
        this.rangeSquared = 64*64;
        this.frameTick = 0;
        this.blinkTick = 0;
        this.cooldown = 5000L;
        this.game = GameScreen.getInstance();
        this.enabled = new boolean[]{true, true, true};
        this.repeatCounts = new int[]{1, 3, 0};
        // strikeCells and strikeTimers are sized from strikeCount, so strikeCount must not exceed
        // 6; setup restores it to 6.
        this.strikeCells = new int[this.strikeCount][2];
        this.strikeTimers = new int[this.strikeCount];
        // setup refills only mapCols by mapRows of this, so a map must fit within 20 columns and
        // 22 rows.
        this.openCells = new boolean[20][22];
    }

    /**
     * lvl also clears upgrade levels and progress. openCells is refilled only over mapCols by
     * mapRows.
     */
    public final void setup(int firstSlot, int slotCount, short side, boolean lvl){
        if( lvl ) { this.resetLevels(); }
        this.side = side;
        this.firstSlot = firstSlot;
        this.slotCount = slotCount;
        this.selectedIndex = this.firstSlot;
        this.state = 10;//상태초기화
        for (int i = 0; i < 15; i++) {
            this.slotEmpty[i] = true;
            this.slotMarked[i] = false;
        }
        for (int i = 0; i < this.game.mapCols; i++) {
            for (int j = 0; j < this.game.mapRows; j++) {
                this.openCells[i][j] = true;
            }
        }
        this.attackType = -1;
        this.effectType = -1;
        this.strikeCount = 6;
        this.pauseFrames = 0;
    }

    public final void addTarget(int x, int y) {
        int i;
        // Takes the first free slot of the 15. When all are taken, the target is dropped.
        for (i = 0; i < 15 && !this.slotEmpty[i]; ++i) { }
        if (i < 15) {
            this.slotEmpty[i] = false;
            this.targetPositions[i][0] = x;
            this.targetPositions[i][1] = y;
        }
    }

    /**
     * Looks through both players slot by slot and frees only the first match, which may belong to
     * either player.
     */
    public final void removeTarget(int x, int y) {
        Player2 opponent = this.opponent();
        for (int i = 0; i < 15; ++i) {
            if (!this.slotEmpty[i] && this.targetPositions[i][0] == x && this.targetPositions[i][1] == y) {
                this.slotEmpty[i] = true;
                this.slotMarked[i] = false;
                return;
            }
            if (!opponent.slotEmpty[i] && opponent.targetPositions[i][0] == x && opponent.targetPositions[i][1] == y) {
                opponent.slotEmpty[i] = true;
                opponent.slotMarked[i] = false;
                return;
            }
        }
    }

    public final boolean canTarget(final int targetX, final int targetY) {
        return this.isReachable(targetX, targetY, this.side);
    }

    /**
     * For this player's own side every occupied slot counts. For another side only slots marked by
     * markBlocked count.
     */
    public final boolean isReachable(final int targetX, final int targetY, final int targetSide) {
        for (int i = 0; i < 15; ++i) {
            if (!this.slotEmpty[i] && targetX == this.targetPositions[i][0] && targetY == this.targetPositions[i][1] && (targetSide == this.side || this.slotMarked[i])) {
                return true;
            }
        }
        return false;
    }


    public void update() {
        switch (this.state) {
            case 10: { //move
                if (this.busy) {
                    if (this.selectedIndex < 0) {
                        this.clearBusy();
                        break;
                    }
                    if (this.game.computeSteer(this.game.monsters[this.selectedIndex].tileX, this.game.monsters[this.selectedIndex].tileY) == 0) {
                        this.clearBusy();
                        this.game.selectUnit(this.selectedIndex, true);
                        this.game.refreshCursor();
                    }
                    break;
                }
                break;
            }
            case 11: { //moving along the route
                ++this.blinkTick;
                // Before a planned attack the camera is steered to the target, and movement waits
                // until computeSteer returns 0.
                if (this.busy && this.nextState == 12) {
                    if (this.game.computeSteer(this.targetUnit.tileX, this.targetUnit.tileY) != 0) {
                        break;
                    }
                    this.clearBusy();
                }
                if (this.activeUnit.moving) {
                    // In fast mode the unit jumps to the end of its current leg instead of
                    // animating.
                    if (fastMode) {
                        this.activeUnit.followPath(this.activeUnit.pathX, this.activeUnit.pathY);
                        this.activeUnit.moving = false;
                    } else {
                        this.activeUnit.advance();
                    }
                    this.game.centerView(this.activeUnit.pixelX, this.activeUnit.pixelY);
                    if (!this.activeUnit.moving) {
                        // movesUsed is read from reachMap at the waypoint just reached, before
                        // pathLen steps to the next one.
                        this.activeUnit.movesUsed = this.game.reachMap[this.game.pathBuf[this.game.pathLen][0]][this.game.pathBuf[this.game.pathLen][1]];
                        final boolean inAttackRange = this.tryAttack();
                        --this.game.pathLen;
                        // pathBuf is consumed from index pathLen down to 0. Landing on a target
                        // slot ends the walk early.
                        if (this.game.pathLen >= 0 && !inAttackRange) {
                            this.activeUnit.setPlan(this.activeUnit.planMove(this.activeUnit.tileX, this.activeUnit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                        } else {
                            this.state = this.nextState;
                            this.finishTurn(inAttackRange);
                        }
                    }
                }
                if (this.activeUnit.pendingJump) {
                    if (fastMode) {
                        this.activeUnit.jumpTo(this.activeUnit.pathIndex);
                        this.activeUnit.pendingJump = false;
                    } else {
                        this.activeUnit.walkStep();
                    }
                    return;
                }
                // The next waypoint is started only when no leg is running and the state is still
                // 11. A negative pathLen means the route is done.
                if (!this.activeUnit.moving && this.state == 11) {
                    if (this.game.pathLen >= 0) {
                        this.activeUnit.startWalk(this.game.tileToPixelX(this.game.pathBuf[this.game.pathLen][0]), this.game.tileToPixelY(this.game.pathBuf[this.game.pathLen][1]));
                    } else { // path finished
                        this.state = this.nextState;
                        this.deselect();
                        if (this.nextState == 21) { //heal
                            this.labelTimer = 15;
                            this.labelX = this.targetUnit.pixelX;
                            this.labelY = this.targetUnit.pixelY + 10;
                            if (this.labelY < 15) {
                                this.labelY = 15;
                            }
                            this.amount = this.activeUnit.heal(this.targetUnit);
                            this.game.playMusic(6);
                            this.game.resetMoveMap();
                            return;
                        }
                    }
                }
                break;
            }
            case 12: { //attack
                // A negative frameTick does not wait: it becomes 3 and the hit is applied in this
                // same call. Only a non-negative value is counted down first, one per call.
                if (this.frameTick < 0) {
                    this.frameTick = 3;
                } else {
                    --this.frameTick;
                    if (this.frameTick >= 0) {
                        return;
                    }
                }
                this.frameTick = -1;
                // The attacker's tile is cleared in the target owner's openCells, so the attacker
                // becomes pickable for that player.
                this.game.players[this.targetUnit.owner].openCells[this.activeUnit.tileX][this.activeUnit.tileY] = false;
                this.amount = this.activeUnit.damage(this.targetUnit);//amount of damage
                this.labelX = this.targetUnit.pixelX;
                this.labelY = this.targetUnit.pixelY + 10;
                if (this.labelY < 15) {
                    this.labelY = 15;
                }
                this.labelTimer = 15; //total 15 frames
                if (this.activeUnit.kind == 0) {
                    this.game.playMusic(5);
                } else {
                    this.game.playMusic(4);
                }
                // A surviving target strikes back through state 13 after the label. A dead one
                // gets a death effect (16) or a plain return to 10 from setPendingTarget.
                if (this.targetUnit.hp > 0) {
                    this.nextState = 13;
                } else {
                    this.setPendingTarget(this.targetUnit);
                }
                this.activeUnit.canAct = false;
                this.state = 14;
                if ( !game.multiplayer && this.activeUnit.owner == 0 ) {
                    this.addProgress( this.activeUnit, this.amount );
                }
                break;
            }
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
                // The counter-attack is dropped if the unit can no longer attack its target.
                // nextState is not changed here; only a kill replaces it.
                if (!this.activeUnit.canAttackUnit(this.targetUnit)) {
                    this.resetState();
                    break;
                }
                this.amount = this.activeUnit.damage(this.targetUnit);
                this.labelX = this.targetUnit.pixelX;
                this.labelY = this.targetUnit.pixelY + 10;
                if (this.labelY < 15) {
                    this.labelY = 15;
                }
                this.labelTimer = 15;
                if (this.activeUnit.kind == 0) {
                    this.game.playMusic(5);
                } else {
                    this.game.playMusic(4);
                }
                if (this.targetUnit.hp <= 0) {
                    this.setPendingTarget(this.targetUnit);
                }
                this.activeUnit.canAct = false;
                this.state = 14;
                if ( !this.game.multiplayer && this.activeUnit.owner == 0 ) {
                    this.addProgress( this.activeUnit, this.amount );
                }
                break;
            }
            case 14: {//damage label
                if (--this.labelTimer <= 0) {
                    this.state = 15;
                }
                break;
            }
            case 15:{ //after the damage label
                // Removal waits until the label has been shown, so the unit stays drawn while its
                // damage is displayed.
                if (this.targetUnit.hp <= 0) {
                    this.killUnit(this.targetUnit);
                }
                switch (this.nextState) {
                    case 10: {
                        this.resetState();
                        break;
                    }
                    case 16: {
                        this.targetUnit.hitFrames = 8;
                        this.state = this.nextState;
                        break;
                    }
                    case 13: {
                        // Roles swap: the defender becomes activeUnit, walks through state 11 and
                        // then hits in state 13.
                        final Soldier tmp = this.targetUnit;
                        this.targetUnit = this.activeUnit;
                        this.activeUnit = tmp;
                        this.activeUnit.setPlan(this.activeUnit.planMove(this.activeUnit.tileX, this.activeUnit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                        this.state = 11;
                        this.game.cursorMode = 0;
                        break;
                    }
                }
                break;
            }
            case 16: {
                // With repeats 10, eleven 150 ms steps run before the return to 10.
                if (GameScreen.frameTime > this.nextTick) {
                    this.nextTick = GameScreen.frameTime + 150L;
                    if (--this.repeats < 0) {
                        this.resetState();
                        break;
                    }
                }
                break;
            }
            case 21:{
                if (--this.labelTimer <= 0) {
                    this.activeUnit.canAct = false;
                    this.resetState();
                    return;
                }
                break;
            }
            // Runs once per 150 ms. Each tick, the first cell whose timer is still at
            // strikeDuration fires and the loop stops there. So cells fire one per tick in index
            // order, while cells that already fired keep counting down. total sums the timers seen
            // this tick, and the strike ends when it is 0 or less.
            case 22: {//airstrike
                if (GameScreen.frameTime < this.nextTick) {
                    return;
                }
                this.nextTick = GameScreen.frameTime + 150L;
                int total = 0;
                for (int idx = 0; idx < this.strikeCount; ++idx) {
                    if (this.strikeTimers[idx] >= 0) {
                        total += this.strikeTimers[idx];
                        if (this.strikeTimers[idx]-- == this.strikeDuration) {
                            this.game.markReachableUnits(this.strikeCells[idx][0], this.strikeCells[idx][1]);
                            for (int i = 0; i < this.game.monsterCount; ++i) {
                                if (this.game.monsters[i].tileX == this.strikeCells[idx][0] && this.game.monsters[i].tileY == this.strikeCells[idx][1]) {
                                    this.killUnit(this.game.monsters[i]);
                                }
                            }
                            break;
                        }
                    }
                }
                // If the selection was lost during the strike, the first unit of the block is
                // selected again, or none if it is dead.
                if (total <= 0) {
                    if (this.selectedIndex < 0) {
                        this.moveToFront(this.firstSlot);
                        this.selectedIndex = this.firstSlot;
                        if (this.selectedIndex >= 0 && this.game.monsters[this.selectedIndex].dead) {
                            this.selectedIndex = -1;
                        }
                    }
                    this.resetState();
                    break;
                }
                break;
            }
            case 23: {
                this.game.textRenderer.showText(73 + this.effectType, 118, 0);
                this.state = 33;
                break;
            }
            // projectileY moves speed pixels per update. The work below happens only when it
            // crosses into a new tile row.
            case 24: { //projectile moving
                this.projectileY += this.direction * this.speed;
                if (this.projectileY / this.game.tileHeight == this.originY) {
                    break;
                }
                final int startRow = this.game.pixelToTileY(this.fromRow);
                this.originY = this.game.pixelToTileY(this.projectileY);
                this.game.cursorMode = 0;
                if (this.tryHitUnit(this.originX, this.originY)) {
                    break;
                }
                final Player2 opponent = this.opponent();
                // An opposing type 1 attack may cancel this one when close enough. If both are
                // type 1, randomInt(2) must also be non-zero.
                if (opponent.attackType == 1 && (this.attackType != 1 || GameScreen.randomInt(2) != 0) && opponent.tryCounter(this.rangeSquared)) {
                    break;
                }
                if (this.attackType == 0) {
                    this.floodOpen(this.originX, this.originY, 4);
                } else if (this.attackType == 1 && this.tryCounter(this.rangeSquared)) {
                    break;
                }
                if (startRow == this.originY) {
                    this.game.centerView(this.projectileX, this.projectileY);
                    // Only a type 2 attack away from the top and bottom rows turns into an
                    // airstrike; anything else ends here.
                    if (this.attackType != 2 || this.originY <= 0 || this.originY >= this.game.mapRows - 1) {
                        this.resetState();
                        break;
                    }
                    this.game.playMusic(3);
                    this.state = 22;
                    this.floodOpen(this.originX, this.originY, 4);
                    for (int idx = 0; idx < this.strikeCount; ++idx) {
                        // Strike cells are scattered around the impact tile and clamped into the
                        // map. Any target slot on them is removed.
                        this.strikeCells[idx][0] = this.game.clampTileX(this.originX + GameScreen.randomInt(4) - 2);
                        this.strikeCells[idx][1] = this.game.clampTileY(this.originY + GameScreen.randomInt(4) - 2);
                        this.strikeTimers[idx] = this.strikeDuration;
                        this.removeTarget(this.strikeCells[idx][0], this.strikeCells[idx][1]);
                    }
                    break;
                } else {
                    if (this.originY == this.endRow) {
                        this.resetState();
                        break;
                    }
                    break;
                }
            }
            case 25:{
                if (this.busy && this.game.computeSteer(this.game.monsters[this.game.pathTarget].tileX, this.game.monsters[this.game.pathTarget].tileY) == 0) {
                    this.clearBusy();
                    this.state = 10;
                    return;
                }
                break;
            }
            case 26: {
                this.game.textRenderer.showText(69 + this.effectType, 119, 0);
                this.state = 33;
                break;
            }
            case 27:{
                this.addTarget(this.targetX, this.targetY);
                this.activeUnit.movesUsed = 0;
                this.state = 10;
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            case 28:  {
                this.removeTarget(this.targetX, this.targetY);
                this.activeUnit.movesUsed = 0;
                // Kind 4 units take no damage here and only return to state 10.
                if (this.activeUnit.kind != 4) {
                    this.game.markReachableUnits(this.targetX, this.targetY);
                    this.targetUnit = this.activeUnit;
                    this.labelX = this.targetUnit.pixelX;
                    this.labelY = this.targetUnit.pixelY + 10;
                    if (this.labelY < 15) {
                        this.labelY = 15;
                    }
                    this.labelTimer = 15;
                    this.amount = 90 + GameScreen.randomInt(90);
                    this.targetUnit.hp -= this.amount;
                    if (this.targetUnit.hp < 0) {
                        this.killUnit(this.targetUnit);
                    }
                    this.repeats = 3;
                    this.effectX = this.targetX;
                    this.effectY = this.targetY;
                    this.state = 30;
                } else {
                    this.state = 10;
                }
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            case 29: {
                this.activeUnit.strikeAt(this.targetX, this.targetY);
                this.activeUnit.movesUsed = 0;
                this.state = 10;
                this.deselect();
                this.activeUnit.canAct = false;
                break;
            }
            // Both the effect (repeats 3 down to 0, one step per 150 ms) and the 15-frame label
            // must finish before the return to 10.
            case 30:{
                if (this.repeats >= 0 && GameScreen.frameTime > this.nextTick) {
                    this.nextTick = GameScreen.frameTime + 150L;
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
            case 31:{
                this.game.textRenderer.showText(72, 108, 0);
                this.state = 33;
                break;
            }
            case 32:
                if (this.nextActionTime < GameScreen.frameTime) {
                    this.state = 14;
                    return;
                }
                break;
            // While busy, the camera is steered to the effect point; once it arrives, the cooldown
            // starts. When the cooldown ends, or at once after a key press, play returns to state
            // 10 and, unless idle, the pending attack advances.
            case 33: {
                if (this.busy) {
                    if (this.game.computeSteer(this.game.pixelToTileX(this.effectCol), this.game.pixelToTileY(this.effectRow)) == 0) {
                        this.clearBusy();
                        this.nextActionTime = GameScreen.frameTime + this.cooldown;
                    }
                    break;
                }
                if (this.nextActionTime < GameScreen.frameTime) {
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
     * Clears cells around the unit out to its range. If the unit stands on a target slot of either
     * player, it takes damage, both players lose that slot, and true stops further movement.
     * Otherwise nearby enemies are gathered.
     */
    public boolean tryAttack() {
        this.floodOpen(this.game.pixelToTileX(this.activeUnit.pixelX), this.game.pixelToTileY(this.activeUnit.pixelY), this.activeUnit.range);
        this.markBlocked(this.activeUnit);
        if (this.canTarget(this.activeUnit.tileX, this.activeUnit.tileY) || this.opponent().canTarget(this.activeUnit.tileX, this.activeUnit.tileY)) {
            this.game.markReachableUnits(this.activeUnit.tileX, this.activeUnit.tileY);
            this.targetUnit = this.activeUnit;
            this.labelX = this.targetUnit.pixelX;
            this.labelY = this.targetUnit.pixelY + 10;
            if (this.labelY < 15) {
                this.labelY = 15;
            }
            this.labelTimer = 15;
            // Damage is 90 plus randomInt(90). Only hp below 0 kills here.
            this.amount = 90 + GameScreen.randomInt(90);
            this.targetUnit.hp -= this.amount;
            if (this.targetUnit.hp < 0) {
                this.killUnit(this.targetUnit);
                this.deselect();
            }
            this.repeats = 3;
            this.effectX = this.targetUnit.tileX;
            this.effectY = this.targetUnit.tileY;
            this.nextState = 30;
            this.removeTarget(this.activeUnit.tileX, this.activeUnit.tileY);
            this.opponent().removeTarget(this.activeUnit.tileX, this.activeUnit.tileY);
            return true;
        }
        this.gatherNearby(this.activeUnit);
        return false;
    }

    /**
     * Enemy units from enemyStart onward that are within one tile on both axes switch owner and
     * are inserted at the end of this player's block. The units in between shift up one slot.
     */
    public void gatherNearby(final Soldier unit) {
        for (int i = this.game.enemyStart; i < this.game.monsterCount; ++i) {
            if (Math.abs(this.game.monsters[i].tileX - unit.tileX) <= 1 && Math.abs(this.game.monsters[i].tileY - unit.tileY) <= 1) {
                final Soldier tmp = this.game.monsters[i];
                for (int j = i - 1; j >= this.firstSlot + this.slotCount; --j) {
                    this.game.monsters[j + 1] = this.game.monsters[j];
                }
                tmp.owner = unit.owner;
                tmp.movesUsed = 0;
                this.game.monsters[this.firstSlot + this.slotCount] = tmp;
                final Player2 grp = this.opponent();
                // With this block at slot 0, the opponent's block lies directly after it and is
                // pushed back one slot. Its firstSlot follows, and its selection is dropped
                // because the index would now point elsewhere.
                if (this.firstSlot == 0) {
                    ++grp.firstSlot;
                    grp.deselect();
                }
                ++this.slotCount;
                ++this.game.enemyStart;
            }
        }
    }
    //prepares the units for a new turn
    public int endTurn() {
        this.fastMode = false;
        this.blinkTick = 0;
        this.idle = false;
        for (int i = this.firstSlot; i < this.firstSlot + this.slotCount; ++i) {
            this.game.monsters[i].resetTurn();
        }
        if (this.selectedIndex < 0) {
            this.moveToFront(this.firstSlot);
        } else {
            this.moveToFront(this.selectedIndex);
        }
        // selectedIndex is set to firstSlot even when moveToFront found no live unit; the dead
        // check below clears it then.
        this.selectedIndex = this.firstSlot;
        this.game.resetMoveMap();
        if (this.game.monsters[this.firstSlot].dead) {
            this.deselect();
        }
        this.markAllBlocked();
        this.finishAction(this.selectedIndex);
        // While a notice state (23, 26, 31) is showing, the player stays busy instead of advancing
        // the attack.
        if (this.state != 23 && this.state != 26 && this.state != 31) {
            this.stepProjectile();
            return this.selectedIndex;
        }
        this.busy = true;
        return this.selectedIndex;
    }

    /**
     * busy is raised again only when a unit is selected, so state 10 steers the camera to that
     * unit before selecting it.
     */
    public final void finishAction(final int index) {
        this.clearBusy();
        if (this.selectedIndex >= 0) {
            this.game.centerView(this.game.monsters[index].pixelX, this.game.monsters[index].pixelY);//focus on selected unit
            this.busy = true;
        }
        this.game.refreshCursor();
    }

    public final void pickNextUnit() {
        int best;
        if ((best = this.selectedIndex) < 0) {
            int distBest = Integer.MAX_VALUE;
            for (int i = this.firstSlot; i < this.firstSlot + this.slotCount; ++i) {
                if (!this.game.monsters[i].dead && this.game.monsters[i].canAct) {
                    final int distance = this.game.monsters[i].distanceSq(this.game.pixelToTileX(this.game.targetX), this.game.pixelToTileX(this.game.targetY));
                    if (distance < distBest) {
                        distBest = distance;
                        best = i;
                    }
                }
            }
            // nextIndex starts one past its argument, so stepping back makes it land on the
            // nearest unit found. If none was found, best stays negative, the walk restarts at
            // firstSlot and returns -1.
            --best;
        } else if (best >= 0 && this.game.monsters[best].movesUsed < this.game.monsters[best].moveLimit) {
            this.game.monsters[best].canAct = false;
        }
        this.game.resetMoveMap();
        this.busy = true;
        this.selectedIndex = this.nextIndex(best);
        this.game.refreshCursor();
        this.game.cursorMode = 1;
    }

    /**
     * Only live kind 4 units mark anything. An opponent target becomes usable by this player when
     * its cell has been cleared here and lies within range tiles (compared squared).
     */
    public final void markBlocked(final Soldier unit) {
        if (!unit.dead && unit.kind == 4) {
            final Player2 opponent = this.opponent();
            for (int i = 0; i < 15; ++i) {
                if (!opponent.slotEmpty[i]) {
                    final int x = opponent.targetPositions[i][0];
                    final int y = opponent.targetPositions[i][1];
                    if (!this.openCells[x][y] && unit.distanceSq(x, y) <= unit.range * unit.range) {
                        opponent.slotMarked[i] = true;
                    }
                }
            }
        }
    }

    public final void markAllBlocked() {
        for (int i = this.firstSlot; i < this.firstSlot + this.slotCount; ++i) {
            this.markBlocked(this.game.monsters[i]);
        }
    }

    public final boolean selectAt(final int tileX, final int tileY) {
        for (int i = this.firstSlot; i < this.firstSlot + this.slotCount; ++i) {
            if (!this.game.monsters[i].dead) {
                if (this.game.monsters[i].tileX == tileX && this.game.monsters[i].tileY == tileY) {
                    if (i == this.selectedIndex) {
                        this.game.monsters[i].canAct = false;
                        this.deselect();
                        this.game.refreshCursor();
                        return true;
                    }
                    if (this.selectedIndex >= 0) {
                        this.game.resetMoveMap();
                    }
                    this.moveToFront(i);
                    this.selectedIndex = this.firstSlot;
                    this.game.selectUnit(this.selectedIndex, true);
                    return true;
                }
            }
        }
        return false;
    }

    public final void beginAction(final int nextState, final int cursorX, final int cursorY) {
        this.state = 11;
        this.nextState = nextState;
        this.targetX = cursorX;
        this.targetY = cursorY;
        this.activeUnit.setPlan(this.activeUnit.planMove(this.activeUnit.tileX, this.activeUnit.tileY, cursorX, cursorY));
    }

    public final void handleTouch(final int cursorX, final int cursorY) {
        if (!this.selectAt(cursorX, cursorY)) {
            this.deselect();
        }
        this.resetState();
    }

    /**
     * Input is ignored while busy or while a unit is walking. In states 32 and 33 a key only ends
     * the wait. 0x10 is the action key bit.
     */
    public void handleKey(final short keys) {
        if (this.busy || this.state == 11) {
            return;
        }
        this.game.applyKeys(keys);
        final int cursorX = this.game.cursorTileX();
        final int cursorY = this.game.cursorTileY();
        if (this.state == 32) {
            this.nextActionTime = 0L;
            return;
        }
        if (this.state == 33) {
            this.nextActionTime = 0L;
            return;
        }
        if ((keys & 0x10) != 0x0 && !this.busy) {
            switch (this.state) {
                case 10: {
                    if (this.selectAt(cursorX, cursorY)) {
                        this.game.refreshCursor();
                        return;
                    }
                    if (this.selectedIndex >= 0) {
                        final Soldier activeUnit = this.game.monsters[this.selectedIndex];
                        final Soldier targetUnit;
                        if ((targetUnit = this.game.unitAt(cursorX, cursorY)) == null) {
                            byte spaceCost;
                            // When moveCostAt returns -1, the unit plans straight to the cursor.
                            // Otherwise a path is searched, and its top entry after the decrement
                            // is the first waypoint.
                            if ((spaceCost = this.game.moveCostAt(cursorX, cursorY)) == -1) {
                                activeUnit.setPlan(activeUnit.planMove(activeUnit.tileX, activeUnit.tileY, cursorX, cursorY));
                                this.game.resetMoveMap();
                                this.state = 11;
                                this.activeUnit = activeUnit;
                                this.nextState = 10;
                            } else {
                                this.game.startPathSearch(cursorX, cursorY);
                                --this.game.pathLen;
                                activeUnit.setPlan(activeUnit.planMove(activeUnit.tileX, activeUnit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                                this.state = 11;
                                this.activeUnit = activeUnit;
                                this.nextState = 10;
                                this.game.cursorMode = 0;
                            }
                            return;
                        }
                        final Player2 grp = this.opponent();
                        // Only opponent units on cells this player has cleared can be targeted.
                        // The loop does not stop at the first match.
                        for (int i = grp.firstSlot; i < grp.firstSlot + grp.slotCount; ++i) {
                            if (!this.openCells[this.game.monsters[i].tileX][this.game.monsters[i].tileY] && this.game.monsters[i].tileX == cursorX && this.game.monsters[i].tileY == cursorY && !this.game.monsters[i].dead) {
                                this.activeUnit = activeUnit;
                                this.game.resetMoveMap();
                                this.targetUnit = this.game.monsters[i];
                                activeUnit.setPlan(activeUnit.planMove(activeUnit.tileX, activeUnit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                                this.state = 11;
                                if (!this.game.monsters[i].dead && activeUnit.canAttackUnit(this.game.monsters[i])) {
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
                case 17: {
                    if (this.activeUnit.canAddTarget(cursorX, cursorY)) {
                        this.beginAction(27, cursorX, cursorY);
                        return;
                    }
                    handleTouch(cursorX, cursorY);
                    return;
                }
                case 18: {
                    if (this.activeUnit.canAttack(cursorX, cursorY)) {
                        this.beginAction(28, cursorX, cursorY);
                        return;
                    }
                    handleTouch(cursorX, cursorY);
                    return;
                }
                case 19: {
                    if (this.activeUnit.canStrike(cursorX, cursorY)) {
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
                    if (this.activeUnit.canHeal(this.targetUnit.tileX, this.targetUnit.tileY)) {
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

    public final void setActiveUnit(final Soldier activeUnit, final int state) {
        this.state = state;
        this.activeUnit = activeUnit;
    }

    public void setPendingLevel(final short pendingLevel) {
        this.game.pendingLevel = pendingLevel;
    }

    public void draw(final Graphics graphics, final Image[] images) {
        // All drawing below is limited to the 130 x 130 clip.
        graphics.setClip(0, 0, 130, 130);
        switch (this.state) {
            case 10: {
                if (this.game.turnSide == this.side) {
                    this.game.drawOverlay(graphics, this.game.overlayFrame);
                    this.game.drawCursor(graphics, this.game.cursorFrame);
                    return;
                }
                break;
            }
            case 11: {
                // A trail image is drawn one tile behind the moving unit, for all unit types
                // except 0, 1, 9 and 10.
                if (this.side == this.game.turnSide && this.activeUnit.moving && this.activeUnit.unitType != 1 && this.activeUnit.unitType != 0 && this.activeUnit.unitType != 10 && this.activeUnit.unitType != 9) {
                    graphics.drawImage(images[168 + this.blinkTick % 3], this.activeUnit.pixelX - this.game.viewX - Soldier.dirOffsets[this.activeUnit.facing][0] * this.game.tileWidth,
                            this.activeUnit.pixelY - this.game.viewY - Soldier.dirOffsets[this.activeUnit.facing][1] * this.game.tileHeight, 0);
                    return;
                }
                break;
            }
            case 13:
                // Falls through to the case 12 drawing only while the counter-attack is still
                // possible.
                if (!this.activeUnit.canAttackUnit(this.targetUnit)) {
                    return;
                }
                // falls through
            case 12: {
                graphics.drawImage(images[97 + (this.frameTick + 5) % 3], this.game.tileToScreenX(this.activeUnit.tileX + Soldier.dirOffsets[this.activeUnit.facing][0]),
                        this.game.tileToScreenY(this.activeUnit.tileY + Soldier.dirOffsets[this.activeUnit.facing][1]), 0);
                return;
            }
            case 14: {
                graphics.setColor(3158016);
                // The shadow is drawn first, 1 pixel right and down in the dark colour, then the
                // text on top. The label rises one pixel per frame as labelTimer counts down from
                // 15. Clamping labelY to 15 keeps its starting height, labelY - 15, at or above 0.
                graphics.drawString("" + this.amount, this.labelX - this.game.viewX + 1,
                        this.labelY - 30 + this.labelTimer - this.game.viewY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("" + this.amount, this.labelX - this.game.viewX, this.labelY - 30 + this.labelTimer - this.game.viewY, 0);
                return;
            }
            case 16: {
                graphics.drawImage(images[94 + this.repeats % 3], this.game.tileToScreenX(this.targetUnit.tileX), this.game.tileToScreenY(this.targetUnit.tileY), 0);
                return;
            }
            case 21: {
                graphics.setColor(3158016);
                graphics.drawString("+" + this.amount, this.labelX - this.game.viewX + 1,
                        this.labelY - 30 + this.labelTimer - this.game.viewY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("+" + this.amount, this.labelX - this.game.viewX,
                        this.labelY - 30 + this.labelTimer - this.game.viewY, 0);
                return;
            }
            case 22: {
                for (int i = 0; i < this.strikeCount; ++i) {
                    // Only cells that have fired and not yet run out are drawn.
                    if (this.strikeTimers[i] > 0 && this.strikeTimers[i] < this.strikeDuration) {
                        graphics.drawImage(images[94 + this.strikeTimers[i] % 3], this.game.tileToScreenX(this.strikeCells[i][0]), this.game.tileToScreenY(this.strikeCells[i][1]), 0);
                    }
                }
                return;
            }
            case 30: {
                if (this.labelTimer >= 0) {
                    graphics.setColor(3158016);
                    graphics.drawString("" + this.amount, this.labelX - this.game.viewX + 1,
                            this.labelY - 30 + this.labelTimer - this.game.viewY + 1, 0);
                    graphics.setColor(16777088);
                    graphics.drawString("" + this.amount, this.labelX - this.game.viewX,
                            this.labelY - 30 + this.labelTimer - this.game.viewY, 0);
                }
                if (this.repeats >= 0) {
                    graphics.drawImage(images[94 + this.repeats % 3], this.game.tileToScreenX(this.effectX), this.game.tileToScreenY(this.effectY), 0);
                    return;
                }
                break;
            }
            case 32: {
                this.game.drawIndicator(graphics, 65, 65);
                return;
            }
            case 33: {
                if (!this.busy && this.side == this.game.turnSide) {
                    this.game.drawIndicator(graphics, 65, 65);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Walks forward cyclically from idx + 1 through this player's block. Returns the first live
     * unit that can still act, or -1 after slotCount tries. An index outside the block starts the
     * walk at firstSlot. Example: firstSlot 5, slotCount 3, idx 6 tries 7, then 5, then 6.
     */
    public final int nextIndex(int idx) {
        if (idx < this.firstSlot || idx >= this.slotCount + this.firstSlot) {
            idx = this.firstSlot - 1;
        }
        int attempts = 0;
        do {
            if (attempts++ >= this.slotCount) {
                return -1;
            }
            ++idx;
            if (idx >= this.slotCount + this.firstSlot) {
                idx = this.firstSlot;
            }
        }
        while (this.game.monsters[idx].dead || !this.game.monsters[idx].canAct);
        return idx;
    }

    public void finishTurn(final boolean actionDone) {
        this.game.resetMoveMap();
        if (this.selectedIndex >= 0) {
            this.game.selectUnit(this.selectedIndex, true);
            // A unit with moves left but moveCostAt -1 on all four neighbours is marked done.
            if (this.activeUnit.moveLimit > this.activeUnit.movesUsed && this.game.moveCostAt(this.activeUnit.tileX - 1, this.activeUnit.tileY) == -1 && this.game.moveCostAt(this.activeUnit.tileX + 1, this.activeUnit.tileY) == -1 && this.game.moveCostAt(this.activeUnit.tileX, this.activeUnit.tileY - 1) == -1 && this.game.moveCostAt(this.activeUnit.tileX, this.activeUnit.tileY + 1) == -1) {
                this.activeUnit.canAct = false;
            }
        }
        // -1 tells case 11 that the route is used up.
        this.game.pathLen = -1;
        if (this.nextState == 21) {
            this.labelTimer = 15;
            this.activeUnit.heal(this.targetUnit);
            this.game.playMusic(6);
        }
        this.game.refreshCursor();
    }

    /**
     * Clears (sets false) every in-bounds cell within Manhattan distance depth of (x, y); depth 4
     * covers up to 41 cells. Cells are revisited without a check, so the number of calls grows
     * about fourfold per extra depth level.
     */
    public final void floodOpen(final int x, final int y, int depth) {
        if (depth >= 0 && this.game.inBounds(x, y)) {
            this.openCells[x][y] = false;
            --depth;
            this.floodOpen(x - 1, y, depth);
            this.floodOpen(x + 1, y, depth);
            this.floodOpen(x, y - 1, depth);
            this.floodOpen(x, y + 1, depth);
            return;
        }
    }

    /**
     * Assumes exactly two players: anything that is not players[0] gets players[0].
     */
    public final Player2 opponent() {
        if (this.game.players[0] != this) {
            return this.game.players[0];
        }
        return this.game.players[1];
    }

    public final void killUnit(final Soldier unit) {
        this.game.playMusic(3);
        // The selection is cleared before die runs, so it cannot keep pointing at the killed unit.
        if (this.selectedIndex >= 0 && unit == this.game.monsters[this.selectedIndex]) {
            this.deselect();
        }
        unit.die();
    }

    /**
     * fromCol and fromRow are pixels; originX and originY are tiles. Side 0 fires from the bottom
     * row upward, side 1 from the top row downward. The opponent is sent to state 31 to show a
     * notice and watch the launch point.
     */
    public final void beginStrike(final int fromCol, final int fromRow, final int attackType) {
        this.originX = this.game.pixelToTileX(fromCol);
        this.moveCount = 0;
        if (this.side == 0) {
            this.originY = this.game.mapRows - 1;
            this.direction = -1;
        } else {
            this.originY = 0;
            this.direction = 1;
        }
        this.fromCol = fromCol;
        this.fromRow = fromRow;
        this.attackType = attackType;
        if (this.attackType == 2) {
            // Cells are zeroed first so a type 2 attack never starts from the previous strike's
            // positions.
            for (int i = 0; i < this.strikeCount; ++i) {
                final int[] array = this.strikeCells[i];
                this.strikeCells[i][1] = 0;
                array[0] = 0;
            }
        }
        // A type 2 attack that already stands on its start row becomes an airstrike at once.
        if (this.game.pixelToTileY(this.fromRow) == this.originY && this.attackType == 2) {
            this.game.playMusic(3);
            this.state = 22;
            this.floodOpen(this.originX, this.originY, 4);
            for (int i = 0; i < this.strikeCount; ++i) {
                this.strikeCells[i][0] = this.game.clampTileX(this.originX + GameScreen.randomInt(4) - 2);
                this.strikeCells[i][1] = this.game.clampTileY(this.originY + GameScreen.randomInt(4) - 2);
                this.strikeTimers[i] = this.strikeDuration;
                this.removeTarget(this.strikeCells[i][0], this.strikeCells[i][1]);
            }
        }
        this.projectileX = this.fromCol;
        this.projectileY = this.game.tileToPixelY(this.originY);
        final Player2 opponent = this.opponent();
        opponent.effectCol = this.projectileX;
        opponent.effectRow = this.projectileY;
        opponent.state = 31;
    }

    /**
     * pauseFrames calls are skipped before anything else. endRow lies reach rows ahead: side 0 on
     * a 20-row map starts at row 19 with direction -1, giving endRow 11.
     */
    public final void stepProjectile() {
        this.idle = false;
        if (this.pauseFrames > 0) {
            --this.pauseFrames;
            return;
        }
        if (this.attackType < 0) {
            return;
        }
        final int startRow = this.game.pixelToTileY(this.fromRow);
        this.endRow = this.originY + this.reach * this.direction;
        this.game.centerView(this.projectileX, this.projectileY);
        // On the start row the attack first spends repeatCounts[attackType] calls there (1 for
        // type 0, 3 for type 1, 0 for type 2). It then turns around, unless it sits on the top or
        // bottom row, where it ends.
        if (startRow == this.originY) {
            ++this.moveCount;
            if (this.moveCount <= this.repeatCounts[this.attackType]) {
                if (this.attackType == 0) {
                    this.floodOpen(this.originX, this.originY, 4 + this.moveCount);
                } else if (this.attackType == 1) {
                    this.tryCounter(this.rangeSquared);
                }
                this.tryHitUnit(this.originX, this.originY);
                return;
            }
            if (this.originY <= 0 || this.originY >= this.game.mapRows - 1) {
                this.attackType = -1;
                return;
            }
            if (this.direction > 0) {
                this.fromRow = this.game.tileToPixelY(0);
            } else {
                this.fromRow = this.game.tileToPixelY(this.game.mapRows - 1);
            }
            this.direction = -this.direction;
            this.endRow = this.originY + this.reach * this.direction;
        }
        // Centers halfway along the run: with originY 19, reach 8 and direction -1 that is row 15.
        this.game.centerView(this.projectileX, this.game.tileToPixelY(this.originY + this.reach * this.direction / 2));
        this.game.cursorMode = 0;
        this.state = 24;
    }

    /**
     * If the opponent's projectile is closer than the given squared pixel distance, this side
     * shows the effect and the opponent's attack is called off.
     */
    public final boolean tryCounter(final int distSq) {
        final Player2 opponent = this.opponent();
        if (opponent.attackType >= 0) {
            final int diffX = this.projectileX - opponent.projectileX;
            final int diffY = this.projectileY - opponent.projectileY;
            if (diffX * diffX + diffY * diffY < distSq) {
                this.startEffect(opponent.attackType, opponent.projectileX, opponent.projectileY);
                opponent.startRetreat();
                this.game.textRenderer.showText(69 + this.effectType, 118, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first live opponent unit of type 9 or 10 whose attackRange covers the tile. That
     * unit fires back at the projectile's tile and becomes visible to this player, and this attack
     * ends.
     */
    public final boolean tryHitUnit(final int tileX, final int tileY) {
        int target = -1;
        final Player2 opponent = this.opponent();
        for (int i = opponent.firstSlot; i < opponent.firstSlot + opponent.slotCount; ++i) {
            if (!this.game.monsters[i].dead) {
                if (this.game.monsters[i].unitType == 10 || this.game.monsters[i].unitType == 9) {
                    if (this.game.monsters[i].distanceSq(tileX, tileY) <= this.game.monsters[i].attackRange * this.game.monsters[i].attackRange) {
                        target = i;
                        break;
                    }
                }
            }
        }
        if (target < 0) {
            return false;
        }
        this.game.monsters[target].setAttack(this.game.monsters[target].tileX, this.game.monsters[target].tileY, this.game.pixelToTileX(this.projectileX), this.game.pixelToTileY(this.projectileY));
        this.openCells[this.game.monsters[target].tileX][this.game.monsters[target].tileY] = false;
        this.game.centerView(this.game.monsters[target].pixelX, this.game.monsters[target].pixelY);
        opponent.startEffect(this.attackType, this.projectileX, this.projectileY);
        this.startRetreat();
        this.game.textRenderer.showText(73 + this.effectType, 118, 0);
        return true;
    }

    public final void startEffect(final int effectType, final int col, final int row) {
        this.state = 26;
        this.effectType = effectType;
        this.effectCol = col;
        this.effectRow = row;
        final Player2 opponent = this.opponent();
        // The opponent's stepProjectile skips its next 4 calls. busy holds input until state 33
        // finishes steering.
        opponent.pauseFrames = 4;
        this.busy = true;
    }

    public void startRetreat() {
        this.effectType = this.attackType;
        this.effectCol = this.projectileX;
        this.effectRow = this.projectileY;
        this.state = 23;
        // attackType -1 ends the attack; effectType, copied above, still selects the notice text.
        this.attackType = -1;
        this.pauseFrames = 4;
        this.busy = true;
    }

    /**
     * Swaps the unit at idx, or the next live unit that can act if idx is dead, into firstSlot.
     * The rest are then ordered greedily so each slot holds the live unit nearest to the one
     * before it. This stops early once only dead units remain behind. Callers then treat firstSlot
     * as the selected index.
     */
    public final void moveToFront(int idx) {
        if (this.game.monsters[idx].dead) {
            idx = this.nextIndex(idx);
        }
        if (idx < 0) {
            return;
        }
        if (idx != this.firstSlot) {
            final Soldier tmp = this.game.monsters[this.firstSlot];
            this.game.monsters[this.firstSlot] = this.game.monsters[idx];
            this.game.monsters[idx] = tmp;
        }
        // order the remaining units by distance to the previous one
        for (int i = this.firstSlot; i < this.firstSlot + this.slotCount - 1; ++i) {
            int nearestDist = Integer.MAX_VALUE;
            int nearestIdx = -1;
            for (int j = i + 1; j < this.firstSlot + this.slotCount; ++j) {
                if (!this.game.monsters[j].dead) {
                    final int distance = this.game.monsters[i].distanceSq(this.game.monsters[j].tileX, this.game.monsters[j].tileY);
                    if (distance < nearestDist) {
                        nearestDist = distance;
                        nearestIdx = j;
                    }
                }
            }
            if (nearestIdx < 0) {
                return;
            }

            final Soldier swapTmp = this.game.monsters[i + 1];
            this.game.monsters[i + 1] = this.game.monsters[nearestIdx];
            this.game.monsters[nearestIdx] = swapTmp;
        }
    }

    public final void deselect() {
        this.selectedIndex = -1;
        this.game.resetMoveMap();
        this.game.refreshCursor();
    }

    public final void resetState() {
        this.game.cursorMode = 1;
        // busy makes state 10 steer the camera back to the selection first.
        this.busy = true;
        this.state = 10;
    }

    public final void setPendingTarget(final Soldier targetUnit) {
        // Types 0 and 1 go straight back to 10. Other types get a death effect of 10 repeats at
        // their tile.
        if (targetUnit.unitType != 1 && targetUnit.unitType != 0) {
            this.repeats = 10;
            this.nextState = 16;
            this.effectX = targetUnit.tileX;
            this.effectY = targetUnit.tileY;
        } else {
            this.nextState = 10;
        }
        this.game.cursorMode = 0;
    }

    public final void clearBusy() {
        this.busy = false;
        // Also releases the input lock and clears pendingLevel.
        this.game.inputLocked = 0;

        this.game.pendingLevel = 0;
    }
}
