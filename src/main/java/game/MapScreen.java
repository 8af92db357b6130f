/*
 * Runs the map play screen. onEnter loads the icons, builds a MapView for the current level,
 * spawns the hero and the units, and prepares a DialogScreen; the state starts at 5, so the dialog
 * runs first. In state 1, update is the per-frame game step: it ticks the turn timer, scrolls the
 * map, updates every entity, moves the hero from keys, handles lost lives, doors and locked tiles,
 * and ends the level once no enemy is alive. onKeyPressed stores the logical key in pendingKey,
 * which moveHero and the menus read, and onKeyReleased clears it. paint draws the map through
 * drawMap, then the overlay for the current state, then the timed message picked by messageId. A
 * level change walks through states 4, 10 and 12 and back to 5.
 */
package game;

import Engine.ImageCache;
import Engine.ImageUtil;
import Engine.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map play screen. 0 waits for FIRE, 1 is play, 2 follows the last life, 5 runs the dialog, 6
 * shows the level name, 7 a message with it, 8 the pause menu, 9 options. 4, 10, 11 and 12 step
 * through loading the next map.
 */
public class MapScreen extends Screen {
    /**
     * Only some of the numeric states have names; the rest of the class compares state against
     * plain numbers such as 1, 5 and 8.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_NEXT_LEVEL = 4;
    public static final int STATE_BATTLE_MESSAGE = 7;
    public static final int STATE_OPTIONS = 9;
    public static final int STATE_RELOAD_MAP_WAIT = 10;
    public static final int STATE_RELOAD_MAP = 11;
    public static final int STATE_LOADING_MAP = 12;

    /**
     * The width loop picks the longest inventory item by character count. The strict comparison
     * keeps the first item on a tie, so lengths 2, 4, 4 pick index 1.
     */
    public MapScreen() {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;

        this.messageId = 0;
        this.state = 5;

        int widthIndex = 0;
        Game.menuWidth = Game.inventoryItems[0].length();

        for (int i = 1; i < Game.inventoryItems.length; i++) {
            if (Game.menuWidth < Game.inventoryItems[i].length()) {
                widthIndex = i;
                Game.menuWidth = Game.inventoryItems[i].length();
            }
        }

        // The character count only chooses the item; the stored width is that item's measured
        // pixel width.
        Game.menuWidth = Game.measureText(Game.inventoryItems[widthIndex]);
    }

    /**
     * Does nothing while the map is scrolling, while the hero is moving or engaged, or while the
     * hero is in state 2 or 3. A press in a new direction only turns the hero. A press in the
     * direction already faced tries a step, which needs the target cell to be free in the map and
     * accepted by hero.canMove.
     */
    public void moveHero(int direction, Hero hero) {
        if (this.map.moving) {
            return;
        }

        boolean heroBusy = hero.isMoving || hero.engaged;

        if (heroBusy || hero.state == 3 || hero.state == 2) {
            return;
        }

        // The hero walks towards the centre of the view; beyond it the map scrolls instead, if it can.
        if (matchesKey(KEY_UP)) {
            if (hero.facing != 0) {
                hero.setMoveDirection(0);
                return;
            }
            hero.setMoveDirection(0);

            if (!this.map.isBlockedAt(hero.gridX, hero.gridY - 1)) {
                if (!hero.canMove(hero.gridX, hero.gridY - 1)) {
                    return;
                }

                // With viewRows 10 the half is 5, so a hero 7 rows below the view top walks. At 5
                // or fewer rows, map.moveTo(0) tries to scroll instead, and when it returns false
                // the hero walks after all.
                if (hero.gridY - this.map.getTileY() > this.map.viewRows / 2 || !this.map.moveTo(0)) {
                    hero.startMove();
                }
            }
        } else if (matchesKey(KEY_DOWN)) {
            if (hero.facing != 2) {
                hero.setMoveDirection(2);
                return;
            }
            hero.setMoveDirection(2);

            if (!this.map.isBlockedAt(hero.gridX, hero.gridY + 1)) {
                if (!hero.canMove(hero.gridX, hero.gridY + 1)) {
                    return;
                }

                // Mirror of the up case: the comparison is reversed, so the hero walks while it is
                // above the middle row and the map scrolls once it reaches it.
                if (hero.gridY - this.map.getTileY() < this.map.viewRows / 2 || !this.map.moveTo(2)) {
                    hero.startMove();
                }
            }
        } else if (matchesKey(KEY_LEFT)) {
            if (hero.facing != 3) {
                hero.setMoveDirection(3);
                return;
            }
            hero.setMoveDirection(3);

            if (!this.map.isBlockedAt(hero.gridX - 1, hero.gridY)) {
                if (!hero.canMove(hero.gridX - 1, hero.gridY)) {
                    return;
                }

                // Same rule on the horizontal axis, using the view's column count and the map's
                // tile X.
                if (hero.gridX - this.map.getTileX() > this.map.viewCols / 2 || !this.map.moveTo(3)) {
                    hero.startMove();
                }
            }
        } else if (matchesKey(KEY_RIGHT)) {
            if (hero.facing != 1) {
                hero.setMoveDirection(1);
                return;
            }
            hero.setMoveDirection(1);

            if (!this.map.isBlockedAt(hero.gridX + 1, hero.gridY)) {
                if (!hero.canMove(hero.gridX + 1, hero.gridY)) {
                    return;
                }

                if (hero.gridX - this.map.getTileX() < this.map.viewCols / 2 || !this.map.moveTo(1)) {
                    hero.startMove();
                }
            }
        } else if (this.pendingKey == KEY_FIRE || this.owner.getLastKey() == KEY_NUM_9) {
            hero.onKeyPressed(this.pendingKey, this.owner.getLastKey());
            this.pendingKey = 0;
        }
    }

    /**
     * Sets visibleRows to 5 for the pause menu. The map file name comes from the level index, so
     * levelIndex 1 gives "/map1.map". Any exception is printed, and the setup steps after it are
     * skipped.
     */
    public void onEnter() {
        try {
            Game.visibleRows = 5;

            this.pendingKey = 0;
            this.mapOffsetY = 0;
            this.mapOffsetX = 0;

            this.messageId = 0;
            this.state = 5;
            this.frameTicks = 0;
            this.keyIcon = Game.loadImage("/key.png");
            this.hpIcon = Game.loadImage("/hp.png");
            Game.monsterSheet = Game.loadImage("/ma.png");
            this.font = Game.digitSprite;
            this.bloodIcon = Game.createBloodIcon();
            this.entities = new Vector();
            this.visibleEntities = new Vector();
            // The map has to exist before spawnEntities runs, because that method reads the spawn
            // code, the map width and the unit table from it.
            this.map = new MapView(this);
            this.map.loadMap(new StringBuffer().append("/map").append(Game.levelIndex).append(".map").toString(), null, null);
            spawnEntities();
            this.dialog = new DialogScreen();
            this.dialog.owner = this.owner;
            this.dialog.init();
            this.dialog.loadLines();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("cmainui:").append(ex).toString());
        }
    }

    /**
     * Rebuilds the list on every call. An entity is kept when its draw position lies within the
     * 240x320 screen, allowing 16 pixels to the left and above so that partly visible sprites
     * still draw.
     */
    public void updateVisibleEntities() {
        this.visibleEntities.removeAllElements();

        int count = 0;

        for (int i = 0; i < this.entities.size(); i++) {
            Unit entity = (Unit) this.entities.elementAt(i);

            if (entity.drawX > -16 && entity.drawX < 240 && entity.drawY > -16 && entity.drawY < 320) {
                // keep the list sorted by row so lower entities are drawn on top
                int insertAt;
                // An insertion sort on gridY. Since the scan also steps past equal rows, ties keep
                // their order from entities: rows 3, 1, 3 give 1, the first 3, then the second 3.
                for (insertAt = 0; insertAt < this.visibleEntities.size() && ((Unit) this.visibleEntities.elementAt(insertAt)).gridY <= entity.gridY; insertAt++) {
                }

                this.visibleEntities.insertElementAt(entity, insertAt);
            }
        }
    }

    /**
     * While a help screen is open it owns the frame; it is released and dropped once it asks to
     * exit. A leave request set by a key handler is carried out here, at the start of a frame.
     */
    public void update() {
        if (this.owner.helpScreen != null) {
            if (this.owner.helpScreen.exitRequested) {
                this.owner.helpScreen.releaseResources();
                this.owner.helpScreen = null;
            }
            return;
        }

        Hero hero = null;

        try {
            if (this.leaveRequested) {
                this.leaveRequested = false;
                this.owner.switchTo(this.owner.menuScreen);
            }

            // A message stays up until frameTicks passes 10. frameTicks is also the state timer,
            // and in states 0, 2, 6 and 7 the end of this method adds a second tick, so a message
            // is shorter there.
            if (this.messageId != 0) {
                this.frameTicks++;

                if (this.frameTicks > 10) {
                    this.messageId = 0;
                }
            }

            switch (this.state) {
                case 0:
                case 2:
                case 7:
                    break;
                case 1:
                    // Every 10 frames the timer loses 1, with a floor of 0. Starting from 350, it
                    // runs out after 3500 updates in play.
                    this.tickCounter++;

                    if (this.tickCounter >= 10) {
                        this.turnTimer--;
                        this.tickCounter = 0;

                        if (this.turnTimer <= 0) {
                            this.turnTimer = 0;
                        }
                    }

                    this.map.updateScroll();

                    // The hero is recognised by its friendly flag. When the map reports that a
                    // scroll has arrived, the hero's move advances and the flag is cleared, so
                    // each arrival is used once. Only non-friendly units get updateAi, after their
                    // update.
                    for (int i = 0; i < this.entities.size(); i++) {
                        this.currentEntity = (Unit) this.entities.elementAt(i);

                        if (this.currentEntity.friendly) {
                            hero = (Hero) this.currentEntity;

                            if (this.map.arrived) {
                                hero.advanceMove();
                                this.map.arrived = false;
                            }
                        }

                        this.currentEntity.update();

                        if (!this.currentEntity.friendly) {
                            this.currentEntity.updateAi();
                        }
                    }

                    if (hero != null) {
                        moveHero(this.keyCode, hero);

                        // A life is lost when the hero has no health and its status has finished,
                        // or when the timer hits 0. Lives drop first, so 1 becomes 0 and play goes
                        // on, while 0 becomes -1 and leads to game-over state 2. The return skips
                        // the tile and level-clear checks for this frame.
                        if ((hero.health <= 0 && hero.isStatusDone()) || this.turnTimer == 0) {
                            Game.lives--;

                            if (Game.lives >= 0) {
                                hero.reset();

                                if (this.turnTimer == 0) {
                                    this.turnTimer = 350;
                                    this.tickCounter = 0;
                                }
                            } else {
                                this.state = 2;
                                this.owner.sound.play(2, 1);
                                this.frameTicks = 0;
                            }

                            return;
                        }

                        int tileType = -1;

                        // These checks run only while the hero has a move direction. A door on the
                        // hero's own cell is looked up with false, and findDoorAt is called again
                        // with true only after the dialog has been set up with scene -2 and the
                        // door's index.
                        if (hero.moveDir != -1) {
                            tileType = Game.findDoorAt(hero.gridX, hero.gridY, false);

                            if (tileType != -1) {
                                this.dialog.sceneId = -2;
                                this.dialog.choiceIndex = tileType;
                                this.dialog.loadLines();
                                this.state = 5;
                                this.frameTicks = 0;
                                tileType = Game.findDoorAt(hero.gridX, hero.gridY, true);
                                return;
                            }

                            // The cell ahead is found through the directions table for moveDir. A
                            // non-minus-one result from handleTile with false means something is
                            // there: a key opens a non-zero type, an attack item starts dialog
                            // scene 0 for type 0, and otherwise message 5 is shown.
                            tileType = Game.handleTile(hero.gridX + Game.directions[hero.moveDir][0], hero.gridY + Game.directions[hero.moveDir][1], this.map, false);

                            if (tileType != -1) {
                                // The key and attack counts fall by one only after handleTile has
                                // been called with true.
                                if (Game.keyCount > 0 && tileType != 0) {
                                    tileType = Game.handleTile(hero.gridX + Game.directions[hero.moveDir][0], hero.gridY + Game.directions[hero.moveDir][1], this.map, true);
                                    this.messageId = 1;
                                    this.frameTicks = 0;
                                    Game.keyCount--;

                                    if (Game.keyCount < 0) {
                                        Game.keyCount = 0;
                                    }
                                } else if (Game.attackCount > 0 && tileType == 0) {
                                    this.dialog.sceneId = 0;
                                    this.dialog.loadLines();
                                    this.state = 5;
                                    this.frameTicks = 0;
                                    Game.attackCount--;
                                    tileType = Game.handleTile(hero.gridX + Game.directions[hero.moveDir][0], hero.gridY + Game.directions[hero.moveDir][1], this.map, true);
                                } else {
                                    this.messageId = 5;
                                    this.frameTicks = 0;
                                }
                            }
                        }
                    }

                    // the level is cleared once no enemy is left
                    if (Game.findAliveEnemy(this.entities) != null && !this.pendingClear) {
                        return;
                    }

                    // Reached only when findAliveEnemy finds no living enemy, or when pendingClear
                    // is set. The item counts are reset before the level-clear dialog, scene 1,
                    // runs.
                    this.pendingClear = false;
                    this.owner.sound.play(1, 1);
                    this.dialog.sceneId = 1;
                    this.dialog.loadLines();
                    this.state = 5;
                    Game.keyCount = 0;
                    Game.attackCount = 0;
                    Game.herbCount = 0;
                    this.frameTicks = 0;
                    return;
                case 4:
                    // Moves to the next level index. From 3 up, the run is over: the story screen
                    // is told it cannot continue, the score goes to the high-score screen and the
                    // story screen takes over. So index 2 becomes 3 and ends the run, while 0
                    // becomes 1 and carries on to state 10.
                    System.gc();
                    Game.levelIndex++;

                    if (Game.levelIndex >= 3) {
                        this.owner.storyScreen.canContinue = false;
                        this.owner.highScoreScreen.setScore(Game.score);
                        this.owner.switchTo(this.owner.storyScreen);
                        return;
                    }

                    // State 10 only moves to 12 on the next update, and paint draws nothing but
                    // black in state 10, so the load happens one blank frame later.
                    this.state = STATE_RELOAD_MAP_WAIT;
                    return;
                case 5:
                    if (this.dialog != null) {
                        this.dialog.advance();
                    }
                    return;
                case 6:
                    // The sound plays only when frameTicks is 0, and it is 0 only on the first
                    // frame of this state, because the end of update then increments it.
                    if (this.frameTicks == 0) {
                        this.owner.sound.play(3, 1);
                    }
                    break;
                case 10:
                    this.state = STATE_LOADING_MAP;
                    return;
                case 11:
                    this.state = STATE_LOADING_MAP;
                    return;
                case 12:
                    // Loads the new level's data into the existing MapView instead of building a
                    // new one, then respawns and opens dialog scene -1.
                    this.map.loadMapData(new StringBuffer().append("/map").append(Game.levelIndex).append(".map").toString());
                    spawnEntities();
                    this.dialog.sceneId = -1;
                    this.dialog.loadLines();
                    this.state = 5;
                    return;
                default:
                    return;
            }

            this.frameTicks++;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("process:").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Drops the entity lists and the map and clears the shared image cache. After this, update and
     * paint need onEnter to run again, because map and entities are null.
     */
    public void onExit() {
        this.entities.removeAllElements();
        this.entities = null;
        this.visibleEntities.removeAllElements();
        this.visibleEntities = null;
        this.map.release();
        this.map = null;
        this.hpIcon = null;
        ImageCache.clear();
    }

    /**
     * Refills the timer to 350 and empties the entity list. The hero is added first, so entities
     * element 0 is always the hero, which executeMenuItem relies on.
     */
    public void spawnEntities() {
        this.turnTimer = 350;
        this.tickCounter = 0;
        ImageCache.clear();
        this.entities.removeAllElements();
        System.gc();

        Hero hero = new Hero(this, this.map);
        hero.configureForLevel();
        // The spawn code is a cell index read in row-major order: with mapWidth 20, code 45 gives
        // x 5 and y 2. The view offset puts that cell in the middle of the view, so with 15
        // columns the X offset is 5 - 7 = -2.
        int spawnX = this.map.getSpawnCode() % this.map.mapWidth;
        int spawnY = this.map.getSpawnCode() / this.map.mapWidth;
        this.mapOffsetX = spawnX - this.map.viewCols / 2;
        this.mapOffsetY = spawnY - this.map.viewRows / 2;
        this.map.centerOn(this.mapOffsetX, this.mapOffsetY);
        hero.setPosition(spawnX, spawnY);
        hero.health = 200;
        this.entities.addElement(hero);

        // high half: cell index (negated for elite units), low half: the unit's setup
        for (int i = 0; i < this.map.unitTable.length; i++) {
            // For the entry 0xFFD30007 the high half reads as short -45, so the unit is elite and
            // sits on cell 45, while 7 is passed to configure.
            short cell = (short) ((this.map.unitTable[i] & ~0xffff) >> 16);
            Unit unit = new Unit(this, this.map);
            if (cell < 0) {
                cell = (short) (-cell);
                unit.setElite(true);
            }

            // The low half is cast to short, so any setup value of 0x8000 or more reaches
            // configure as a negative number.
            unit.configure((short) (this.map.unitTable[i] & 0xffff), false, true);
            unit.setPosition(cell % this.map.mapWidth, cell / this.map.mapWidth);
            this.entities.addElement(unit);
        }

        this.map.dirty = true;
    }

    /**
     * Works like walking into a tile in update, but aims at the cell the hero faces and checks
     * keys against this level's gateTable rows. Each row's [0] and [1] are compared with the
     * target X and Y, and [2] with 1 or 0.
     */
    public void useItemAt(int itemType, Hero hero) {
        boolean opened = false;
        int targetX = hero.gridX + Game.directions[hero.facing][0];
        int targetY = hero.gridY + Game.directions[hero.facing][1];
        // A key opens the target only when it is this level's closed gate 1, then its closed gate
        // 2 once gate 1 is open, or anything once both are open. At most one key is spent per
        // call.
        if (Game.keyCount > 0 && itemType != 0) {
            if (Game.gateTable[Game.levelIndex][1][2] == 1 && targetX == Game.gateTable[Game.levelIndex][1][0] && targetY == Game.gateTable[Game.levelIndex][1][1]) {
                itemType = Game.handleTile(targetX, targetY, this.map, true);
                opened = true;
            }

            if (Game.gateTable[Game.levelIndex][1][2] == 0 && Game.gateTable[Game.levelIndex][2][2] == 1 && targetX == Game.gateTable[Game.levelIndex][2][0] && targetY == Game.gateTable[Game.levelIndex][2][1]) {
                itemType = Game.handleTile(targetX, targetY, this.map, true);
                opened = true;
            }

            if (Game.gateTable[Game.levelIndex][1][2] == 0 && Game.gateTable[Game.levelIndex][2][2] == 0) {
                itemType = Game.handleTile(targetX, targetY, this.map, true);
                opened = true;
            }

            if (opened) {
                this.messageId = 1;
                this.frameTicks = 0;
                Game.keyCount--;

                if (Game.keyCount < 0) {
                    Game.keyCount = 0;
                }
            }
        } else if (Game.attackCount > 0 && itemType == 0) {
            this.dialog.sceneId = 0;
            this.dialog.loadLines();
            this.state = 5;
            this.frameTicks = 0;
            Game.attackCount--;
            itemType = Game.handleTile(targetX, targetY, this.map, true);
        } else {
            this.messageId = 5;
            this.frameTicks = 0;
        }
    }

    /**
     * A map narrower than the 240-pixel screen is centred with 16-pixel tiles: a 10-column map is
     * 160 pixels wide, which gives offX 40. The same applies vertically against 320.
     */
    public void drawMap(Graphics g) {
        try {
            int offX = 0;
            int offY = 0;
            if (this.map.mapWidth * 16 < 240) {
                offX = (240 - this.map.mapWidth * 16) / 2;
            }

            if (this.map.mapHeight * 16 < 320) {
                offY = (320 - this.map.mapHeight * 16) / 2;
            }

            this.map.draw(g, offX, offY);
            updateVisibleEntities();

            Unit hero = null;
            for (int i = 0; i < this.visibleEntities.size(); i++) {
                Unit entity = (Unit) this.visibleEntities.elementAt(i);
                // Entities are drawn in row order from updateVisibleEntities, and the last
                // friendly one drawn supplies the HUD values.
                entity.render(g, offX, offY);

                if (entity.friendly) {
                    hero = entity;
                }
            }

            if (hero != null) {
                g.setColor(0x00ff0000);
                // With maxHp 200 and health 200, (40000 + 1) / 200 = 200, then / (200 / 50) = 50,
                // so a full bar is 50 pixels, and health 100 gives 25. maxHp must be at least 50,
                // or the last divisor is zero.
                int hpBarW = (hero.health * Game.maxHp[hero.type] + 1) / Game.maxHp[hero.type] / (Game.maxHp[hero.type] / 50);

                // With no magic type the HP icon is shown. Otherwise a 16x16 frame is cut from the
                // monster sheet at column magicType * 16 on row 16.
                if (hero.magicType == -1) {
                    g.drawImage(this.hpIcon, 1, 0, 20);
                } else {
                    ImageUtil.drawImageRegion(g, Game.monsterSheet, 1, 2, hero.magicType * 16, 16, 16, 16);
                }

                // Both bars start just right of the HP icon's width, so hpIcon must be loaded even
                // when a magic frame is drawn in its place.
                g.fillRect(this.hpIcon.getWidth() + 1, 8, hpBarW, 4);
                g.setColor(0x000000ff);
                // Half of energy in pixels, e.g. 60 gives 30.
                hpBarW = hero.energy / 2;
                g.fillRect(this.hpIcon.getWidth() + 1, 12, hpBarW, 4);

                // Draws the lives icon at the bottom left, with the lives count at x 24 beside it.
                g.drawImage(this.hpIcon, 0, 320 - this.hpIcon.getHeight() - 18 - 2, 20);
                Game.drawNumber(g, this.font, 24, 320 - this.hpIcon.getHeight() - 18 + 2, Game.lives, 0, true);

                Game.drawNumber(g, Game.digitSprite, this.hpIcon.getWidth() + 45, 18, Game.score, 0, false);
                g.setColor(0x00ffffff);
                // A fixed label at the bottom left, followed by the remaining turn timer at x 66.
                g.drawString("\u65f6\u95f4", 1, 300, 20);
                Game.drawNumber(g, Game.digitSprite, 66, 304, this.turnTimer, 0, false);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("drawLayer:").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Stops the sound. If play was running, it saves state 1 and opens the pause menu, so
     * returning to the screen does not resume play at once.
     */
    public void onHide() {
        this.owner.sound.stop();

        if (this.state != 8 && this.state == 1) {
            this.previousState = this.state;
            this.state = 8;
        }
    }

    /**
     * Every press is mapped to a logical key and stored, and an open help screen takes all of
     * them. In state 0, fire starts play only after more than 10 ticks. In states 2, 6 and 7 any
     * key is accepted only after the state's wait, 20, 10 and 20 ticks, so an early press is
     * ignored.
     */
    public void onKeyPressed(int keyCode) {
        this.pendingKey = getKeyCode(keyCode);

        if (this.owner.helpScreen != null) {
            this.owner.helpScreen.handleKey(this.pendingKey);
        } else if (this.pendingKey == SOFT_KEY_LEFT && this.state != 8 && this.state == 1) {
            this.previousState = this.state;
            this.state = 8;
        } else {
            switch (this.state) {
                case 0:
                    if (this.pendingKey == KEY_FIRE && this.frameTicks > 10) {
                        this.state = 1;
                        this.frameTicks = 0;
                    }
                    break;
                case 1:
                default:
                    break;
                case 2:
                    if (this.frameTicks > 20) {
                        this.frameTicks = 0;
                        // Leaving is only flagged here; update does the screen switch.
                        this.leaveRequested = true;
                    }
                    break;
                case 5:
                    this.dialog.handleKey(this.pendingKey, keyCode);
                    break;
                case 6:
                    if (this.frameTicks > 10) {
                        this.frameTicks = 0;
                        this.state = 1;
                    }
                    break;
                case 7:
                    if (this.frameTicks > 20) {
                        this.frameTicks = 0;
                        this.state = STATE_NEXT_LEVEL;
                    }
                    break;
                case 8:
                    handleMenuKey(this.pendingKey);
                    break;
                case 9:
                    // Right soft key cancels and restores the mode saved on entry. Left soft key
                    // or fire saves the settings. Left and right arrows choose mode 0, which
                    // unmutes, or mode 1, which mutes.
                    switch (this.pendingKey) {
                        case SOFT_KEY_RIGHT:
                            this.state = 8;
                            Game.soundMode = Game.savedSoundMode;

                            if (Game.soundMode == 0) {
                                this.owner.sound.setMuted(false);
                            } else {
                                this.owner.sound.setMuted(true);
                            }
                            break;
                        case SOFT_KEY_LEFT:
                        case KEY_FIRE:
                            this.state = 8;
                            Game.saveSettings();

                            if (Game.soundMode == 0) {
                                this.owner.sound.setMuted(false);
                            } else {
                                this.owner.sound.setMuted(true);
                            }
                            break;
                        case KEY_LEFT:
                            Game.soundMode = 0;
                            break;
                        case KEY_RIGHT:
                            Game.soundMode = 1;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Clearing pendingKey stops any fire press still waiting for moveHero. Only the dialog gets
     * the raw release.
     */
    public void onKeyReleased(int keyCode) {
        this.pendingKey = 0;

        switch (this.state) {
            case 5:
                this.dialog.onKeyReleased(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Moves Game.selected with wrap-around and keeps a window from topIndex to bottomIndex. With 7
     * items and 5 visible rows, up from 0 selects 6 and shows 2 to 6, and down from 6 selects 0
     * and shows 0 to 4. Otherwise the window shifts by one only when the selection leaves it.
     */
    public void handleMenuKey(int keyCode) {
        int menuSize = Game.inventoryItems.length;

        switch (keyCode) {
            // Right soft key closes the menu and returns to the state saved when it opened.
            case SOFT_KEY_RIGHT:
                this.state = this.previousState;
                break;
            case SOFT_KEY_LEFT:
            case KEY_FIRE:
                executeMenuItem(Game.selected);
                break;
            case KEY_UP:
                if (Game.selected - 1 < 0) {
                    Game.selected = menuSize - 1;
                    Game.topIndex = menuSize - (menuSize > Game.visibleRows ? Game.visibleRows : menuSize);
                    Game.bottomIndex = menuSize - 1;
                } else {
                    if (Game.selected > 0) {
                        Game.selected--;
                    }

                    if (Game.bottomIndex > 0 && Game.selected < Game.topIndex && Game.topIndex > 0) {
                        Game.topIndex--;
                        Game.bottomIndex--;
                    }
                }
                break;
            case KEY_DOWN:
                if (Game.selected + 1 > menuSize - 1) {
                    Game.selected = 0;
                    Game.topIndex = 0;
                    Game.bottomIndex = Game.visibleRows - 1;
                } else {
                    if (Game.selected < menuSize - 1) {
                        Game.selected++;
                    }

                    if (Game.bottomIndex > 0 && Game.selected > Game.bottomIndex && Game.bottomIndex < menuSize - 1) {
                        Game.topIndex++;
                        Game.bottomIndex++;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void executeMenuItem(int index) {
        switch (index) {
            case 0:
                // Item 0 only returns to the saved state; item 1 also uses an item, which may
                // start the boss's dialog.
                this.state = this.previousState;
                break;
            case 1:
                this.state = this.previousState;
                // Element 0 is the hero because spawnEntities adds it first. The item type passed
                // in is the faced cell, looked up with false.
                Hero hero = (Hero) this.entities.elementAt(0);
                useItemAt(Game.handleTile(hero.gridX + Game.directions[hero.facing][0], hero.gridY + Game.directions[hero.facing][1], this.map, false), hero);
                break;
            case 2:
                // Opening a help screen is enough: update and paint defer to it until it asks to
                // exit.
                this.owner.helpScreen = null;
                this.owner.helpScreen = new HelpScreen(this.owner, true);
                break;
            case 3:
                // The current sound mode is kept so that cancelling the options can restore it.
                Game.savedSoundMode = Game.soundMode;
                this.state = STATE_OPTIONS;
                break;
            case 4:
                // Leaving is deferred: update sees leaveRequested and switches to the title
                // menu. A save that could not be written keeps the pause menu on show.
                Game.selected = 0;
                this.leaveRequested = Game.saveGame();
                break;
        }
    }

    public void paint(Graphics g) {
        // The whole 240x320 screen is clipped and cleared to black first, so states that draw
        // nothing show a black frame.
        g.setClip(0, 0, 240, 320);

        g.setColor(0x00000000);
        g.fillRect(0, 0, 240, 320);

        if (this.owner.helpScreen != null) {
            this.owner.helpScreen.paint(g);
        } else {
            switch (this.state) {
                case 0:
                case 1:
                    drawMap(g);

                    // The key and attack icons share the 16x16 slot at x 208, so the attack frame
                    // covers the key frame when both are held. The herb icon sits at x 224.
                    if (Game.keyCount > 0) {
                        ImageUtil.drawImageRegion(g, this.keyIcon, 208, 0, 0, 0, 16, 16);
                    }

                    if (Game.attackCount > 0) {
                        ImageUtil.drawImageRegion(g, this.keyIcon, 208, 0, 16, 0, 16, 16);
                    }

                    if (Game.herbCount > 0) {
                        ImageUtil.drawImageRegion(g, this.bloodIcon, 224, 0, 112, 16, 16, 16);
                    }
                    break;
                case 2:
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0x00ffffff);
                    g.drawString("\u6e38\u620f\u7ed3\u675f", 120, 150, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 300, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                case 4:
                case 10:
                case 11:
                default:
                    break;
                case 5:
                    drawMap(g);
                    this.dialog.paint(g);
                    // Returns here, so the timed message is never drawn over the dialog.
                    return;
                case 6:
                    drawMap(g);
                    Game.drawMessage(g, Game.levelNames[Game.levelIndex]);
                    break;
                case 7:
                    drawMap(g);
                    // The level name followed by a fixed suffix.
                    Game.drawMessage(g, new StringBuffer().append(Game.levelNames[Game.levelIndex]).append("\u51fb\u7834").toString());
                    break;
                case 8:
                    drawMap(g);
                    Game.drawMenu(g, Game.inventoryItems, -1, -1, true, null);
                    break;
                case 9:
                    drawMap(g);
                    Game.drawOptions(g);
                    break;
            }

            // Ids 1 and 2 show the same text, and so do 3 and 4.
            switch (this.messageId) {
                case 1:
                    Game.drawMessage(g, "\u95e8\u6253\u5f00\u4e86");
                    break;
                case 2:
                    Game.drawMessage(g, "\u95e8\u6253\u5f00\u4e86");
                    break;
                case 3:
                    Game.drawMessage(g, "\u5f97\u5230\u94a5\u5319");
                    break;
                case 4:
                    Game.drawMessage(g, "\u5f97\u5230\u94a5\u5319");
                    break;
                case 5:
                    Game.drawMessage(g, "\u6ca1\u6709\u94a5\u5319");
                    break;
                case 6:
                    Game.drawMessage(g, "\u5f97\u5230\u836f\u8349\uff0c\u8840+40");
                    break;
            }
        }
    }

    /**
     * Turn time left, in units of 10 play frames; shown in the HUD, with a life lost at 0.
     */
    int turnTimer = 0;
    int tickCounter = 0;
    /**
     * Non-zero shows a timed message; cleared in update after more than 10 ticks.
     */
    int messageId;
    /**
     * State restored when the pause menu closes.
     */
    int previousState;
    /**
     * Last logical key pressed; 0 after a release or after the hero has used it.
     */
    int pendingKey;
    boolean pendingClear = false;
    MapView map = null;
    Vector entities;
    Image hpIcon;
    Unit currentEntity;
    Engine.AnimSprite font;
    Image keyIcon;
    int state;
    Vector visibleEntities;
    DialogScreen dialog;
    /**
     * Ticks since the current state or message began; reset by whoever sets a new one.
     */
    int frameTicks;
    Image bloodIcon;
    int mapOffsetY;
    int mapOffsetX;
    boolean leaveRequested = false;
}
