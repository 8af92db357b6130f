/*
 * Models one entity on the tile map: a friendly or hostile fighter (type below 128) or a pickup or
 * damageable object (type 128 and up), all kept together in game.entities. configure loads sprites
 * and stats and setPosition fixes the home cell. After that, on each tick updateAi picks a random
 * wander step for hostile units, and update advances movement, magic hits, thrown knives, combat
 * and death. render and drawSprite draw the current state and also advance sprite frames. The
 * state field drives both passes: 0 idle, 1 after a wander direction is picked, 2 attacking and 3
 * dying. Units interact only by scanning game.entities, through checkCellOccupancy for blocking
 * and pickup collection and through damageUnit for kills, score and the Game counters.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each Unit keeps its own grid cell, pixel step offsets and sprite sets; pickups reuse the class
 * with moveAnims holding one frame strip and visible set to false, so they neither wander nor
 * animate.
 */
public class Unit {
    
    int x;
    int health;
    int energy;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    /**
     * Holds each direction constant once, so updateAi's random pick over it always yields a valid
     * index into Game.directions.
     */
    public static final int[] DIRECTION_ORDER = {3, 1, 0, 2};
    public static final int RIGHT = 1;
    public static final int UP = 0;
    /**
     * Hostile idle limit: once waitTicks is used up, update counts idleCounter up and returns to
     * state 0 after more than this many ticks; configure picks 2 to 6.
     */
    int maxIdleTicks;
    /**
     * Hit passes made during the current attack animation; case 2 of update applies damage only at
     * values 0 and 1, and the count is cleared when an attack starts or ends.
     */
    int hitCount;
    int animFrame;
    boolean friendly;
    /**
     * Half-steps taken in the current one-cell move; each is 8 px, and the move commits to the
     * grid at 2.
     */
    int moveStep;
    /**
     * Set when an attack starts; it blocks startMove and the neighbour scan until the attack
     * animation finishes.
     */
    boolean engaged;
    public boolean isElite;
    /**
     * Gates both the magic damage pass in update and the effect drawing in render; update clears
     * it when the effect animation finishes.
     */
    boolean hasTargets;
    /**
     * False for pickups (initPickup), which keeps them out of updateAi and freezes their frame in
     * drawSprite.
     */
    boolean visible;
    /**
     * One-shot flag: the next drawSprite in state 0 or 1 advances the walk frame and clears it.
     */
    boolean animDirty;
    boolean isMoving;
    /**
     * Counts drawSprite calls up to 100; canAct reads it, so its window is the first 20 draws
     * while the counter starts from 0.
     */
    public int tickCounter;
    /**
     * Hit flash counter: a hit sets it to 0 and drawSprite skips every other draw until it reaches
     * 6; the initial 10 means no flash at spawn.
     */
    public int flashTimer;
    /**
     * Ticks left before a hostile unit starts counting idle time; update lowers it to -1 while the
     * unit is not moving.
     */
    int waitTicks;
    int idleCounter;
    Engine.AnimSprite[] attackAnims;
    public int skinVariant;
    /**
     * Indexed by facing; index 3 is the same sprite object as index 1.
     */
    Engine.AnimSprite[] moveAnims = null;
    Engine.AnimSprite statusAnim;
    /**
     * Origin cell of a thrown knife; throwOffsetX and throwOffsetY are pixel offsets from this
     * cell.
     */
    int tileCol;
    int tileRow;
    /**
     * Knife phase: drawSprite launches a knife when it is 0 and the attack animation is at frame 1
     * or later, 1 means in flight, -1 means none.
     */
    int phase;
    Image knifeImage;
    /**
     * Knife flight ticks; -1 means no knife, and update ends the flight at 9, after eight 8-px
     * steps.
     */
    int throwTimer;
    int throwOffsetX;
    int throwOffsetY;
    int throwDirection;            // 飞刀方向
    Engine.AnimSprite[] magicAnims;
    
    MapScreen game;
    MapView map;
    int moveRangeX;
    int moveRangeY;                // 移动范围 Y
    int state;                     // 状态
    int stepOffsetX;                // 移动像素偏移 X
    int stepOffsetY;                // 移动像素偏移 Y
    boolean alive;
    int castFacing;
    int magicType;
    /**
     * Up to eight magic target cells; only indices 0 and 1 of each entry are read, as column and
     * row, and entries with -1 are not drawn.
     */
    int[][] pathCells;
    int moveDir;
    int startX;                    // 初始 X
    int startY;                    // 初始 Y
    /**
     * Sprite row and direction 0..3, numbered like UP, RIGHT, DOWN and LEFT.
     */
    int facing;
    int drawX;
    int drawY;
    /**
     * Below 128 a fighter, used to index Game.maxHp and Game.killScores; 129 and 130 block cells
     * and take hits; 132 and above are pickups collected by checkCellOccupancy.
     */
    int type;
    /**
     * Index into magicAnims of the running effect, -1 when none.
     */
    int effectIndex;
    int gridX;                     // 格子坐标 X
    int gridY;                     // 格子坐标 Y

    /**
     * Leaves the unit without sprites or stats, so configure and setPosition must follow before it
     * is updated or drawn; pathCells starts as eight zeroed entries, not -1.
     */
    public Unit(MapScreen game, MapView map) {
        this.attackAnims = null;
        this.statusAnim = null;
        this.magicAnims = null;
        this.knifeImage = null;
        this.phase = -1;
        this.tickCounter = 0;
        this.flashTimer = 10;
        this.isMoving = false;
        this.animDirty = false;
        this.pathCells = new int[8][8];
        this.castFacing = -1;
        this.game = game;
        this.map = map;
        this.friendly = false;
        this.state = 0;
        this.idleCounter = 0;
        this.waitTicks = 0;
        this.stepOffsetY = 0;
        this.stepOffsetX = 0;
        this.moveDir = -1;
        this.moveStep = 0;
        this.isElite = false;
        this.visible = true;
        this.engaged = false;
        this.animFrame = 0;
        this.hitCount = 0;
        this.magicType = -1;
        this.effectIndex = -1;
        this.skinVariant = 0;
        this.alive = true;
    }
    
    /**
     * Called per tick for hostile wanderers; the guards below skip friendly units, hidden ones
     * (pickups), attackers and dying units.
     */
    public void updateAi() {
        // 更新 AI
        if (!this.alive) return;    // 不更新死亡单位
        
        // 友方单位不动
        if (this.friendly) return;

        if (!this.visible) return;
        if (2 == this.state) return;
        if (3 == this.state) return;

        // 待机计时
        if (0 == this.state && this.waitTicks <= 0) {
            // 随机选方向
            this.moveDir = DIRECTION_ORDER[Math.abs(Game.nextRandom() % DIRECTION_ORDER.length)];
            
            // 下次移动等待
            this.waitTicks = Math.abs(Game.nextRandom() % 5) + 1;
            // The wait drawn above only delays idle counting after this move; idleCounter restarts
            // so the new cycle gets its full maxIdleTicks.
            this.idleCounter = 0;
            this.state = 1;

        }

        // The candidate cell is one step along moveDir; with moveDir -1 it is the current cell and
        // no move is tried.
        int nextGridX = this.gridX;
        int nextGridY = this.gridY;

        // 计算移动后位置
        if (this.moveDir != -1) {
            nextGridX += Game.directions[this.moveDir][0];
            nextGridY += Game.directions[this.moveDir][1];
        }

        // 超出移动范围则停止
        // Wandering stays within moveRangeX columns and moveRangeY rows of the home cell set by
        // setPosition. Stepping outside drops back to state 0 with no wait, so a new direction is
        // drawn on the next call.
        if (Math.abs(nextGridX - this.startX) > this.moveRangeX || Math.abs(nextGridY - this.startY) > this.moveRangeY) {
            this.waitTicks = 0;
            this.state = 0;

        }  else if (this.moveDir != -1 && !this.map.isBlocked(nextGridX, nextGridY, false) && this.checkCellOccupancy(nextGridX, nextGridY) == 0) {
            // 可以移动 - 无阻挡且无单位占位

            // 设置方向
            setMoveDirection(this.moveDir);

            // 开始移动
            startMove();
        }
    }

    /**
     * Resets drawX and drawY to the cell's screen position with no step offset; the 16 px lift
     * matches walk frames that are 32 px tall, twice the 16 px that one cell spans in the movement
     * code. Callers that are mid-move add stepOffsetX and stepOffsetY afterwards.
     */
    public void updateScreenPos() {
        // 更新屏幕位置
        this.drawX = this.map.tileToScreenX(this.gridX);
        this.drawY = this.map.tileToScreenY(this.gridY) - 16;

    }

    /**
     * Starts a one-cell move along moveDir, which must already be set; a call while already moving
     * or engaged does nothing, so updateAi can call it every tick.
     */
    public void startMove() {
        if (!this.alive) return;
        
        if (!this.isMoving && !this.engaged) {
            this.isMoving = true;
            this.moveStep = 0;
        }

    }
    
    /**
     * Per-tick logic in a fixed order: death removal, move interpolation, wait countdown, magic
     * and knife hits, attack end, then the per-state combat logic, which can return early.
     */
    public void update() {
        if (!this.alive) return;
        
        // A dying unit stays until statusAnim finishes. Drops: a hostile fighter of type up to 128
        // drops unless the roll is 0 or 1 (98 of 100 values); types 129 and 130 always drop;
        // elites never drop. this.type is overwritten only to configure the new unit, because this
        // unit is removed just below.
        if (3 == this.state && isStatusDone()) {
            if (!this.friendly) {
                if ((Math.abs(Game.nextRandom() % 100) > 1 && this.type <= 128) || 129 == this.type || 130 == this.type) {
                    if (this.isElite) {
                        // 精英单位死亡不掉落道具
                    } else {
                        // 随机生成道具
                        if (this.type <= 128) {
                            // The resulting types match checkCellOccupancy's pickup switch:
                            // 132..134 give weapon skins 0..2, 136 restores 60 health, and
                            // 137..140 (from type 130) set magicType 0..3.
                            this.type = Math.abs(Game.nextRandom() % 3) + 128 + 4;
                        } else if (130 == this.type) {
                            this.type = Math.abs(Game.nextRandom() % 4) + 1 + 8 + 128;
                        } else {
                            this.type = 136;
                        }

                        // The drop takes this unit's cell; setPosition also gives it a screen
                        // position and a home cell.
                        Unit item = new Unit(this.game, this.map);
                        item.configure(this.type, false, false);

                        item.setPosition(this.gridX, this.gridY);
                        this.game.entities.addElement(item);
                    }
                }

                // Only hostile units are removed; a friendly unit in state 3 stays in the list,
                // and update returns here on every tick.
                this.game.entities.removeElement(this);
                System.gc();
            }
            
            return;
        }
        
        // Hostile units recompute their draw position every tick from the grid plus the current
        // step offset; friendly units keep the last drawX and drawY set.
        if (!this.friendly) {
            updateScreenPos();
            this.drawX += this.stepOffsetX;
            this.drawY += this.stepOffsetY;
        }
        
        // Each tick moves 8 px along Game.directions[moveDir]. After two ticks advanceMove folds
        // the 16 px into the grid; it must run before moveDir is cleared, because it reads
        // moveDir.
        if (this.isMoving) {
            this.stepOffsetX += Game.directions[this.moveDir][0] << 3;
            this.stepOffsetY += Game.directions[this.moveDir][1] << 3;
            this.moveStep++;
            updateScreenPos();
            this.drawX += this.stepOffsetX;
            this.drawY += this.stepOffsetY;
            
            if (this.moveStep >= 2) {
                this.isMoving = false;
                advanceMove();
                this.stepOffsetX = 0;
                this.stepOffsetY = 0;
                this.moveStep = 0;
                this.moveDir = -1;
            }
        }
        
        // waitTicks counts down to -1 and then stops, and idleCounter is held at 0 until then, so
        // idle counting in case 0/1 starts only after the wait.
        if (!this.friendly && !this.isMoving && this.waitTicks >= 0) {
            this.waitTicks--;
            this.idleCounter = 0;
        }

        // 处理特殊技能
        if (this.magicAnims != null && this.hasTargets) {
            for (int i = 0; i < this.game.entities.size(); i++) {
                Unit item = (Unit) this.game.entities.elementAt(i);
                if (item == this) continue;
                
                // 只检查越界或覆盖层为负的格子，遇到第一个有效格子即停止
                for (int j = 0; j < this.pathCells.length && (this.pathCells[j][1] < 0 || this.pathCells[j][0] < 0 || this.pathCells[j][0] >= this.map.mapWidth || this.pathCells[j][1] >= this.map.mapHeight || this.map.overlayGrid[this.pathCells[j][1]][this.pathCells[j][0]] < 0); j++) {
                    if (item.gridX == this.pathCells[j][0] && item.gridY == this.pathCells[j][1]) {
                        if (item.type < 128) {
                            item.health -= 10;
                            damageUnit(item);
                        }
                        break;
                    }
                }
            }
            
            // When the effect animation finishes, resetting it, clearing hasTargets and castFacing
            // and setting effectIndex to -1 stops both this damage and render's drawing.
            if (this.magicAnims[this.effectIndex].isFinished() && this.effectIndex != -1) {
                this.magicAnims[this.effectIndex].reset();
                this.hasTargets = false;
                this.castFacing = -1;
                this.effectIndex = -1;
            }
        }

        // 处理飞刀
        if (2 == this.skinVariant && this.throwTimer >= 0) {
            if (this.friendly && this.phase == 1) {
                this.throwTimer++;
                if (this.throwTimer < 9) {
                    if (this.throwDirection == 3) {
                        this.throwOffsetX -= 8;
                    }
                    if (this.throwDirection == 1) {
                        this.throwOffsetX += 8;
                    }
                    
                    if (this.throwDirection == 0) {
                        this.throwOffsetY -= 8;
                    }
                    if (this.throwDirection == 2) {
                        this.throwOffsetY += 8;
                    }
                    
                    // The cell is the origin plus offset/16 with Java's truncating division, so a
                    // leftward offset of -8 still tests the origin column and -16 tests the column
                    // to its left.
                    if (this.throwOffsetX % 16 == 0 || this.throwOffsetY % 16 == 0) {
                        int targetCol = this.tileCol + this.throwOffsetX / 16;
                        int targetRow = this.tileRow + this.throwOffsetY / 16;
                        
                        // A positive overlay value in the target cell stops the knife before any
                        // unit in that cell is checked.
                        if (targetCol >= 0 && targetRow >= 0 && targetCol < this.map.mapWidth && targetRow < this.map.mapHeight && this.map.overlayGrid[targetRow][targetCol] > 0) {
                            this.throwTimer = -1;
                            this.phase = -1;
                        }

                        if (this.throwTimer != -1 && this.phase != -1) {
                            int i = 0;
                            while (true) {
                                if (i >= this.game.entities.size()) break;
                                Unit item = (Unit) this.game.entities.elementAt(i);
                                if (item != this && item.gridX == targetCol && item.gridY == targetRow) {
                                    // Pickups (type 128 and up, except 129 and 130) take no damage
                                    // and do not stop the knife; the scan ends and the knife flies
                                    // on.
                                    if (item.type >= 128 && item.type != 129 && item.type != 130) break;

                                    // A hit costs 20 health and ends the throw.
                                    item.health -= 20;
                                    damageUnit(item);
                                    this.throwTimer = -1;
                                    this.phase = -1;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }
                } else {
                    this.throwTimer = -1;
                    this.phase = -1;
                }
            }
        }
        
        // 攻击动画完成
        if (this.attackAnims != null && this.attackAnims[this.facing].isFinished() && this.engaged) {
            this.attackAnims[this.facing].reset();
            this.state = 0;
            this.engaged = false;
            this.hitCount = 0;
            return;
        }
        
        switch (this.state) {
            case 0:
            case 1:
                boolean inCombat = false;

                // 敌方单位检查相邻格是否有友方单位
                if (!this.friendly && !this.isMoving && !this.engaged && this.type < 128) {
                    if (checkCellOccupancy(this.gridX, this.gridY + 1) == 2) {
                        inCombat = true;
                        setMoveDirection(2);
                    } else if (checkCellOccupancy(this.gridX, this.gridY - 1) == 2) {
                        inCombat = true;
                        setMoveDirection(0);
                    } else if (checkCellOccupancy(this.gridX - 1, this.gridY) == 2) {
                        inCombat = true;
                        setMoveDirection(3);
                    } else if (checkCellOccupancy(this.gridX + 1, this.gridY) == 2) {
                        inCombat = true;
                        setMoveDirection(1);
                    }

                    // Starting an attack clears the wander timers; the break skips case 2, so
                    // damage can start on a later tick at the earliest.
                    if (inCombat) {
                        this.engaged = true;
                        this.waitTicks = 0;
                        this.idleCounter = 0;
                        this.state = 2;
                        // 开始攻击动画
                        this.hitCount = 0;
                        break;
                    } else {
                        // With no neighbour, idleCounter climbs once the wait is used up, and
                        // passing maxIdleTicks returns to state 0, where updateAi draws a new
                        // direction; with maxIdleTicks 3 that happens on the fourth idle tick.
                        if (this.waitTicks <= 0) {
                            this.idleCounter++;
                            if (this.idleCounter > this.maxIdleTicks) {
                                this.state = 0;
                            }
                        }
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                // Damage lands only while the attack animation shows frame index 1, which limits
                // one attack to two hits (hitCount 0 and 1).
                if (!this.engaged || this.attackAnims[this.facing].getIndex() != 1 || this.hitCount > 1) {
                    break;
                }
                // The sound plays for a friendly attacker only on its second hit pass.
                if (this.friendly && this.hitCount == 1) {
                    this.game.owner.sound.play(4, 1);
                }

                this.hitCount++;
                Unit target = Game.findTarget(this.game.entities, this);
                // No damage when no target is found, the target is dying, or it is on the same
                // side.
                if (target == null || target.state == 3 || target.friendly == this.friendly) {
                    break;
                }
                
                if (!target.friendly) {
                    // Against a hostile target, an elite attacker deals 5 plus the weapon bonus of
                    // its own skin variant and any other attacker 15 plus that bonus; for example,
                    // a non-elite with skin 0 deals 15 + Game.weaponBonus[0].
                    if (this.isElite) {
                        target.health -= 5 + Game.weaponBonus[this.skinVariant];
                    } else {
                        target.health -= 15 + Game.weaponBonus[this.skinVariant];
                    }
                } else {
                    // Against a friendly target, damage applies only while this attacker's
                    // canAct() is false; a shield charge then absorbs the whole hit, otherwise the
                    // loss is 2 (elite) or 1 plus the bonus of the target's skin variant.
                    if (!canAct()) {
                        if (Game.shieldCount > 0) {
                            Game.shieldCount--;
                        } else if (this.isElite) {
                            target.health -= 2 + Game.weaponBonus[target.skinVariant];
                        } else {
                            target.health -= 1 + Game.weaponBonus[target.skinVariant];
                        }
                    }
                }
                
                // flashTimer 0 starts the blink in drawSprite; damageUnit then checks whether the
                // hit killed.
                target.flashTimer = 0;
                damageUnit(target);
                break;
        }


    }

    /**
     * Moves a unit whose health is 0 or below into the dying state once; the state 3 guard keeps
     * repeated hits from scoring or counting a kill twice, and only friendly killers of fighters
     * gain score.
     */
    public void damageUnit(Unit unit) {

        if (unit.health > 0 || unit.state == 3) return;
        
        unit.state = 3;

        if (this.friendly && unit.type < 128) {
            Game.score += Game.killScores[unit.type];
        }

        // Elite kills of type 2 raise Game.keyCount (message 3) and of type 3 raise
        // Game.attackCount (message 4), zeroing frameTicks. On level 0, either type picks its
        // counter from Game.gateTable instead: attackCount when gateTable[0][1][2] and
        // gateTable[0][2][2] are both 0, otherwise keyCount.
        if (unit.isElite) {
            // 精英单位被击杀时更新计数
            if (Game.levelIndex == 0) {
                if (unit.type == 2 || unit.type == 3) {
                    if (Game.gateTable[0][1][2] == 0 && Game.gateTable[0][2][2] == 0) {
                        Game.attackCount++;
                        this.game.messageId = 4;
                    } else {
                        Game.keyCount++;
                        this.game.messageId = 3;
                    }

                    this.game.frameTicks = 0;
                    return;
                }
            }
            
            if (unit.type == 2) {
                Game.keyCount++;
                this.game.messageId = 3;
                this.game.frameTicks = 0;
            }
            
            if (unit.type == 3) {
                Game.attackCount++;
                this.game.messageId = 4;
                this.game.frameTicks = 0;
            }
        }

    }

    /**
     * drawSprite raises tickCounter before it tests it, so a friendly unit is not drawn on draws
     * 2, 4, ... 18 counted from a zero counter, and canAct stays false from draw 20 on.
     */
    public boolean canAct() {
        // tickCounter 为偶数且小于 20 时返回 true
        if (this.tickCounter % 2 == 0 && this.tickCounter < 20 && this.type <= 128) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets up sprites and stats for the type and must run before updating or drawing. Any
     * exception on the way is printed and swallowed, which leaves the unit partly set up.
     */
    public void configure(int type, boolean friendly, boolean randomSkin) {
        try {
            Image image;
            
            this.friendly = friendly;
            this.type = type;
            
            if (type >= 128) {
                initPickup(type);
            } else {
                int fileType = type;
                // Type 4 shares type 3's image files but keeps its own Game.maxHp entry.
                if (fileType == 4) fileType = 3;
                
                image = Game.loadImage("/" + fileType + ".png");
                // Without randomSkin no attack sprites are loaded; friendly units get skin 0 and
                // hostile ones a random skin from 0 to 2.
                if (randomSkin) {
                    if (friendly) {
                        loadSkin(fileType, 0);
                    } else {
                        loadSkin(fileType, Math.abs(Game.nextRandom() % 3));
                    }
                }

                this.health = Game.maxHp[type];
                this.energy = 100;
                this.moveAnims = new Engine.AnimSprite[4];

                // Sheet rows 0..2 become facings UP, RIGHT and DOWN; LEFT shares the RIGHT sprite
                // and differs only by the transform drawSprite sets.
                loadAnimations(this.moveAnims, image, 3, 0, true);
                this.moveAnims[3] = this.moveAnims[1];
                image = null;
                this.facing = Math.abs(Game.nextRandom() % 3);
            }
            
            this.statusAnim = Game.createStatusAnim();
            if (this.friendly) {
                this.magicAnims = Game.createMagicAnims();
                this.knifeImage = Game.loadImage("/knife.png");
            }

            // Wander box of 1..4 columns and 1..3 rows around the home cell, with 2..6 idle ticks;
            // these are also drawn for friendly units and pickups, which updateAi skips.
            this.moveRangeX = Math.abs(Game.nextRandom() % 4) + 1;
            this.moveRangeY = Math.abs(Game.nextRandom() % 3) + 1;
            this.maxIdleTicks = Math.abs(Game.nextRandom() % 5) + 2;
            
        } catch (Exception e) {
            System.out.println("spr:" + e);
        }
    }

    /**
     * Loads attack sprites for weapon skin `skin` from "/<type>c<skin>.png": 32x38 frames in three
     * non-looping rows, with LEFT again sharing RIGHT. A call with the current skin does nothing
     * once sprites exist, and types above 128 drop the 128 offset first.
     */
    public void loadSkin(int type, int skin) {
        Image image;
        
        int fileType = type;
        if (fileType > 128) fileType -= 128;

        if (this.skinVariant == skin && this.attackAnims != null) return;
        
        this.skinVariant = skin;
        image = Game.loadImage("/" + fileType + "c" + skin + ".png");

        this.attackAnims = null;
        this.attackAnims = new Engine.AnimSprite[4];
        loadAnimations(this.attackAnims, image, 3, 1, false);
        this.attackAnims[3] = this.attackAnims[1];

        image = null;
    }

    /**
     * Cuts `count` rows from one sheet: row i becomes sprites[i], sliced left to right into frames
     * of the kind's size (kind 0: 16x32, kind 1: 32x38). For example, a 48-px-wide kind-0 sheet
     * gives three frames per row. Only kinds 0 and 1 set a frame size.
     */
    public void loadAnimations(Engine.AnimSprite[] sprites, Image image, int count, int type, boolean loop) {
        // 加载动画精灵
        int frameWidth = 0;
        int frameHeight = 0;
        
        switch (type) {
            case 0:
                frameWidth = 16;
                frameHeight = 32;
                break;
            case 1:
                frameWidth = 32;
                frameHeight = 38;
                break;
        }
        
        for (int i = 0; i < count; i++) {
            sprites[i] = new Engine.AnimSprite();
            sprites[i].setLoop(loop);
            sprites[i].setFrameDelay(1);

            int numFrames = image.getWidth() / frameWidth;
            for (int j = 0; j < numFrames; j++) {
                sprites[i].addFrame(Engine.ImageUtil.createFrame(image, j * frameWidth, i * frameHeight, frameWidth, frameHeight));
            }
        }
    }

    /**
     * Builds one non-looping strip of 16-px-wide frames and selects this pickup's frame: above 136
     * from Game.magicItemsImage at type-137 (137 gives 0), otherwise from the items sheet at
     * type-128 (136 gives 8). It reads this.type, which configure sets first, and health 1 lets a
     * single hit finish types 129 and 130.
     */
    public void initPickup(int type) {
        Image image;
        
        if (this.type > 136) {
            image = Game.magicItemsImage;
        } else {
            image = Game.loadItemsImage();
        }
        
        this.visible = false;
        this.health = 1;
        this.energy = 0;
        this.facing = 0;
        this.moveAnims = new Engine.AnimSprite[1];
        this.moveAnims[0] = new Engine.AnimSprite(0);
        this.moveAnims[0].setLoop(false);
        
        int numFrames = image.getWidth() / 16;
        this.moveAnims[0].addFrames(image, numFrames);
        
        if (this.type > 136) {
            setFrame(this.type - 128 - 8 - 1);
        } else {
            setFrame(this.type - 128);
        }
        
        image = null;
    }

    /**
     * Draws the unit, then the active magic effect on each set path cell, advancing the effect one
     * frame per call, then a red health bar over hostile fighters.
     */
    public void render(Graphics graphics, int offsetX, int offsetY) {
        drawSprite(graphics, offsetX, offsetY);
        
        if (this.hasTargets) {
            for (int i = 0; i < this.pathCells.length; i++) {
                if (this.pathCells[i][0] != -1 && this.pathCells[i][1] != -1) {
                    // For an effect of width w and height h, x shifts by (16-w)/2 and y by h-16; a
                    // 24x24 effect gets x -4 and y +8.
                    int targetX = this.map.tileToScreenX(this.pathCells[i][0]) + (16 - this.magicAnims[this.effectIndex].getWidth()) / 2;
                    int targetY = this.map.tileToScreenY(this.pathCells[i][1]) - (16 - this.magicAnims[this.effectIndex].getHeight());
                    
                    // Cells above the unit in its own column are skipped except for effect 1, and
                    // effect 1 skips cell 0 when castFacing is 0.
                    if ((this.pathCells[i][1] >= this.gridY || this.pathCells[i][0] != this.gridX || this.effectIndex == 1) && (this.effectIndex != 1 || (i != 0 || this.castFacing != 0))) {
                        if (this.effectIndex == 3 || this.effectIndex == 1) {
                            targetY -= 16;
                        }
                        
                        this.magicAnims[this.effectIndex].draw(graphics, targetX + offsetX, targetY + offsetY);
                    }
                }
            }
            this.magicAnims[this.effectIndex].tick();
        }

        // Bar width works out to health / (maxHp / 20), because (health*maxHp + 1) / maxHp reduces
        // back to health for non-negative health; with maxHp 100, health 37 gives 7 px and full
        // health gives 20 px.
        if (!this.friendly && this.type < 128) {
            graphics.setColor(255, 0, 0);
            int barWidth = (this.health * Game.maxHp[this.type] + 1) / Game.maxHp[this.type] / (Game.maxHp[this.type] / 20);
            graphics.fillRect(offsetX + this.drawX - 2 , offsetY + this.drawY - 4, barWidth, 2);
        }
    }

    /**
     * update holds a dying unit in the list until this turns true.
     */
    public boolean isStatusDone() {
        // 检查状态动画是否完成
        return this.statusAnim.isFinished();
    }

    /**
     * Returns 2 for a friendly unit in the cell, 1 for any other unit below type 132, and 0
     * otherwise; a dead or dying caller, or any exception, also gets 0. A unit with a moveDir that
     * is moving, or any such unit when the caller is friendly and map.moving is set, counts at the
     * cell it is heading into, and its current cell then reads as free.
     */
    public int checkCellOccupancy(int cellX, int cellY) {
        if (!this.alive) return 0;
        if (3 == this.state) return 0;
        
        try {
            for (int i = 0; i < this.game.entities.size(); i++) {
                Unit other = (Unit) this.game.entities.elementAt(i);
                int checkX = other.gridX;
                int checkY = other.gridY;
                
                if (other != this) {
                    if (other.moveDir != -1 && (other.isMoving || this.map.moving && this.friendly)) {
                        checkX += Game.directions[other.moveDir][0];
                        checkY += Game.directions[other.moveDir][1];
                    }

                    if (cellX == checkX && cellY == checkY && this.alive && other.type < 132) {
                        if (other.friendly) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }

                    // A friendly caller that queries a cell holding a type 132+ pickup collects it
                    // here and removes it from game.entities, so this query is also the pickup
                    // trigger.
                    if (cellX == checkX && cellY == checkY && other.type >= 132 && this.friendly) {
                        int powerupType = other.type - 132;
                        System.out.println("tt=" + powerupType);
                        
                        // Pickup effects: 132..134 switch the weapon skin through loadSkin for
                        // type 0 and cancel a knife in flight, 135 adds five shield charges, 136
                        // heals 60 up to Game.maxHp, and 137..140 set magicType 0..3. The scan
                        // continues afterwards.
                        switch (powerupType) {
                            case 0:
                            case 1:
                            case 2:
                                this.throwTimer = -1;
                                this.phase = -1;
                                this.loadSkin(0, powerupType);
                                break;
                            case 3:
                                Game.shieldCount += 5;
                                break;
                            case 4:
                                this.health += 60;
                                if (this.health > Game.maxHp[this.type]) {
                                    this.health = Game.maxHp[this.type];
                                }
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                this.magicType = powerupType - 5;
                                System.out.println("magic_type " + this.magicType);
                                break;
                        }

                        this.game.entities.removeElement(other);
                        // Removing from the Vector shifts later elements down, so stepping i back
                        // keeps the next unit from being skipped.
                        i--;
                    }
                }
            }
            
            return 0;
        } catch (Exception e) {
            System.out.println("canpass" + e);
            return 0;
        }
    }
    
    /**
     * Makes the next drawSprite in state 0 or 1 advance one walk frame.
     */
    public void requestAnimUpdate() {
        // 请求动画更新
        this.animDirty = true;
    }
    
    /**
     * Drawing has side effects: it advances tickCounter, flashTimer, the walk frame, the attack
     * and death animations, and can launch a knife, so it is part of the game's progress as well
     * as its display.
     */
    public void drawSprite(Graphics graphics, int offsetX, int offsetY) {
        int drawPosX;
        int drawPosY;
        
        if (!this.alive) return;
        
        if (this.tickCounter < 100) {
            this.tickCounter++;
        }
        
        // After a hit sets flashTimer to 0, the next six calls take it to 1..6 and skip drawing at
        // 2, 4 and 6.
        if (this.flashTimer < 6) {
            this.flashTimer++;
            if (this.flashTimer % 2 == 0) return;
        }
        
        if (canAct() && this.friendly) return;
        
        if (!this.isMoving && !this.friendly) {
            updateScreenPos();
        }
        
        drawPosX = this.drawX + offsetX;
        drawPosY = this.drawY + offsetY;
        
        // moveAnims[3] and moveAnims[1] are one object, so the transform is rewritten on every
        // draw to match whichever of the two facings is current.
        if (this.type < 128) {
            if (this.facing == 3) {
                if (this.moveAnims != null) {
                    this.moveAnims[this.facing].setTransform(2);
                }
                if (this.attackAnims != null) {
                    this.attackAnims[this.facing].setTransform(2);
                }
            } else {
                if (this.moveAnims != null) {
                    this.moveAnims[this.facing].setTransform(0);
                }
                if (this.attackAnims != null) {
                    this.attackAnims[this.facing].setTransform(2);
                }
            }
        }

        // 绘制飞刀
        if (this.throwTimer != -1) {
            if (this.throwDirection == 0) {
                Engine.ImageUtil.drawImageRegion(
                    graphics,
                    this.knifeImage,
                    8 + this.throwOffsetX + this.map.tileToScreenX(this.tileCol) + offsetX,
                    this.throwOffsetY + this.map.tileToScreenY(this.tileRow) + offsetY,
                    this.throwDirection * 13,
                    0,
                    13,
                    9
                );
            } else {
                Engine.ImageUtil.drawImageRegion(
                    graphics,
                    this.knifeImage,
                    this.throwOffsetX + this.map.tileToScreenX(this.tileCol) + offsetX,
                    this.throwOffsetY + this.map.tileToScreenY(this.tileRow) + offsetY,
                    this.throwDirection * 13,
                    0,
                    13,
                    9
                );
            }
        }

        switch (this.state) {
            case 0:
            case 1:
                // The frame is drawn before the index changes, so a new index shows on the next
                // call; walking cycles indexes 1..n-1 and standing shows 0, for example with 3
                // frames animFrame 1, 2, 3 gives 2, 1, 2.
                this.moveAnims[this.facing].draw(graphics, drawPosX, drawPosY);
                // Pickups return here, keeping the frame chosen by setFrame.
                if (!this.visible) return;
                if (this.animDirty) {
                    this.moveAnims[this.facing].setIndex(1 + (++this.animFrame % (this.moveAnims[this.facing].getFrameCount() - 1)));
                    this.animDirty = false;
                } else {
                    this.moveAnims[this.facing].setIndex(0);
                }
                break;
            case 2:
                // Attack frames are 32x38 and are placed 8 px left of and 22 px above the cell
                // corner; frame 0 moves 16 px further right for facing 3 and left for facing 1.
                int attackX = this.map.tileToScreenX(this.gridX) - 8;
                int attackY = this.map.tileToScreenY(this.gridY) - 22;
                drawPosX = attackX + offsetX;
                drawPosY = attackY + offsetY;
                
                if (this.facing == 3) {
                    if (this.attackAnims[this.facing].getIndex() == 0) {
                        drawPosX += 16;
                    }
                }
                
                if (this.facing == 1) {
                    if (this.attackAnims[this.facing].getIndex() == 0) {
                        drawPosX -= 16;
                    }
                }
                
                if (this.facing == 3) {
                    this.attackAnims[this.facing].setTransform(2);
                } else {
                    this.attackAnims[this.facing].setTransform(0);
                }
                
                this.attackAnims[this.facing].draw(graphics, drawPosX, drawPosY);
                this.attackAnims[this.facing].tick();
                
                // Reaching attack frame 1 or later with phase 0 launches the knife; update then
                // moves it while phase is 1.
                if (this.attackAnims[this.facing].getIndex() >= 1 && this.phase == 0 && this.friendly) {
                    this.throwTimer = 0;
                    this.phase = 1;
                }
                break;
            // A dying unit shows statusAnim at its cell; update removes a hostile one once it
            // finishes.
            case 3:
                this.statusAnim.draw(graphics, this.map.tileToScreenX(this.gridX) + offsetX, this.map.tileToScreenY(this.gridY) + offsetY);
                this.statusAnim.tick();
                break;
        }
    }
    
    /**
     * After this the unit has no sprites, and drawing it would dereference a null moveAnims.
     */
    public void release() {
        // 释放资源
        this.moveAnims = null;
        this.attackAnims = null;
    }

    public void setElite(boolean elite) {
        this.isElite = elite;
    }

    /**
     * initPickup uses this to show the pickup's icon frame.
     */
    public void setFrame(int frame) {
        // 设置帧索引
        if (this.moveAnims != null) {
            this.moveAnims[0].setIndex(frame);
        }
    }
    
    /**
     * Also makes this cell the home of the wander box checked in updateAi.
     */
    public void setPosition(int gridX, int gridY) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.startX = gridX;
        this.startY = gridY;
        updateScreenPos();
    }

    /**
     * Ignored above type 128, so pickups and types 129 and 130 never turn; animDirty makes the
     * next draw step the walk frame.
     */
    public void setMoveDirection(int dir) {
        if (this.type <= 128) {
            if (!this.alive) return;
            
            this.moveDir = dir;
            this.facing = dir;
            this.animDirty = true;
        }
    }

    /**
     * Commits one cell along moveDir, so moveDir must still be set; update calls it after the two
     * 8-px half-steps.
     */
    public void advanceMove() {
        // 下一个格坐标
        this.gridX += Game.directions[this.moveDir][0];
        this.gridY += Game.directions[this.moveDir][1];
        updateScreenPos();
    }

}
