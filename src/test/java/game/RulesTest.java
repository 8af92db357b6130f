/*
 * Checks game rules on a MapScreen built by hand over the first map, which no timer updates, so
 * each call's effect can be asserted at once. world() reaches the shared title-menu canvas, loads
 * the map and ends with Game.newGame(). Tests then set any static Game fields their case needs,
 * such as levelIndex or shieldCount, and add units through unit().
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import Engine.GameCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The rules the jobs rest on, on a map screen of their own that no timer updates. */
public class RulesTest {
    /**
     * The screen is owned by the shared canvas but never switched to, so only the test's own calls
     * change it; map0 is loaded before Game.newGame() runs.
     */
    private static MapScreen world() {
        GameCanvas canvas = Session.titleMenu();
        MapScreen world = new MapScreen();
        world.owner = canvas;
        world.entities = new Vector();
        world.map = new MapView(world);
        world.map.loadMapData("/map0.map");
        Game.newGame();
        return world;
    }

    /**
     * Friendly units are made as Hero, others as plain Unit; each is appended to entities, where
     * occupancy checks find it.
     */
    private static Unit unit(MapScreen world, int type, boolean friendly, int x, int y) {
        Unit unit = friendly ? new Hero(world, world.map) : new Unit(world, world.map);
        unit.configure(type, friendly, true);
        unit.setPosition(x, y);
        world.entities.addElement(unit);
        return unit;
    }

    @Test
    public void occupancyCountsMovingUnitsAtTheirDestinationAndOnlyTheHeroCollectsPickups() {
        MapScreen world = world();
        Unit hero = unit(world, 0, true, 5, 5);
        Unit enemy = unit(world, 1, false, 6, 5);
        // The result depends on who asks: the hero sees the enemy's cell as 1, the enemy sees the
        // hero's as 2, and an empty cell is 0.
        assertEquals(1, hero.checkCellOccupancy(6, 5));
        assertEquals(2, enemy.checkCellOccupancy(5, 5));
        assertEquals(0, hero.checkCellOccupancy(7, 5));
        // A moving unit counts only at its destination, so from (6, 5) direction 2 leads to (6,
        // 6).
        enemy.setMoveDirection(2);
        enemy.startMove();
        assertEquals(1, hero.checkCellOccupancy(6, 6));
        assertEquals(0, hero.checkCellOccupancy(6, 5));

        // Type 129 answers 1 and stays in entities; type 135 reads as free to the enemy, while the
        // hero's check removes it and leaves Game.shieldCount at 5.
        Unit pot = unit(world, 129, false, 4, 5);
        assertEquals(1, hero.checkCellOccupancy(4, 5));
        Unit shield = unit(world, 135, false, 5, 6);
        assertEquals(0, enemy.checkCellOccupancy(5, 6));
        assertTrue(world.entities.contains(shield));
        assertEquals(0, hero.checkCellOccupancy(5, 6));
        assertFalse(world.entities.contains(shield));
        assertTrue(world.entities.contains(pot));
        assertEquals(5, Game.shieldCount);
    }

    @Test
    public void blowsHurtByWeaponAndShieldAndElitesGiveKeysOrTheChargeByLevel() {
        MapScreen world = world();
        Unit hero = unit(world, 0, true, 5, 5);
        Unit foe = unit(world, 1, false, 6, 5);
        // Facing direction 1 from (5, 5) aims at (6, 5); engaged, state 2 and attack frame 1 put
        // the hero mid-blow, so one update takes 15 from the foe.
        hero.setMoveDirection(1);
        hero.engaged = true;
        hero.state = 2;
        hero.attackAnims[1].setIndex(1);
        hero.update();
        assertEquals(Game.maxHp[1] - 15, foe.health);

        // With one shield held, the foe's first update uses it up and leaves the hero at 200; the
        // second update costs one point and the third nothing.
        foe.setMoveDirection(3);
        foe.engaged = true;
        foe.state = 2;
        foe.attackAnims[3].setIndex(1);
        foe.tickCounter = 50;
        Game.shieldCount = 1;
        foe.update();
        assertEquals(0, Game.shieldCount);
        assertEquals(200, hero.health);
        foe.update();
        assertEquals(199, hero.health);
        foe.update();
        assertEquals(199, hero.health);

        // Hitting a unit already at zero health twice rewards it once: one key, one type 2 kill
        // score and message 3.
        Unit elite = unit(world, 2, false, 1, 1);
        elite.setElite(true);
        elite.health = 0;
        hero.damageUnit(elite);
        hero.damageUnit(elite);
        assertEquals(1, Game.keyCount);
        assertEquals(Game.killScores[2], Game.score);
        assertEquals(3, world.messageId);
        // With these two gate entries zeroed, a type 3 elite raises attackCount instead of
        // keyCount and shows message 4.
        Game.gateTable[0][1][2] = 0;
        Game.gateTable[0][2][2] = 0;
        Unit last = unit(world, 3, false, 1, 2);
        last.setElite(true);
        last.health = 0;
        hero.damageUnit(last);
        assertEquals(1, Game.attackCount);
        assertEquals(1, Game.keyCount);
        assertEquals(4, world.messageId);

        // On level 1, elite kills of types 3, 2 and 1 made through the foe add one to attackCount
        // and one to keyCount.
        Game.levelIndex = 1;
        int[] types = {3, 2, 1};
        for (int i = 0; i < types.length; i++) {
            Unit next = unit(world, types[i], false, 2, i);
            next.setElite(true);
            next.health = 0;
            foe.damageUnit(next);
        }
        assertEquals(2, Game.attackCount);
        assertEquals(2, Game.keyCount);
        assertEquals(Game.killScores[2] + Game.killScores[3], Game.score);
    }

    @Test
    public void aWalkingUnitAlternatesItsWalkFrames() {
        MapScreen world = world();
        Unit enemy = unit(world, 1, false, 6, 5);
        javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
        int[] shown = new int[2];
        // Each requestAnimUpdate and draw steps the walk animation of the facing direction, so two
        // draws in a row show different frames, neither of them frame 0.
        for (int i = 0; i < shown.length; i++) {
            enemy.requestAnimUpdate();
            enemy.drawSprite(g, 0, 0);
            shown[i] = enemy.moveAnims[enemy.facing].getIndex();
        }
        assertTrue(shown[0] != shown[1] && shown[0] > 0 && shown[1] > 0);
    }

    @Test
    public void gatesOpenOnlyWhenCommittedAndDoorsPlayOnceUntilANewGame() {
        MapScreen world = world();
        MapView map = world.map;
        // Uncommitted, a gate reports 1 and stays blocked; a committed call opens it, a second one
        // finds nothing (-1), as does (16, 10), and (11, 35) gives 0.
        assertEquals(1, Game.handleTile(16, 11, map, false));
        assertTrue(map.isBlockedAt(16, 11));
        assertEquals(-1, Game.handleTile(16, 10, map, true));
        assertEquals(1, Game.handleTile(16, 11, map, true));
        assertFalse(map.isBlockedAt(16, 11));
        assertEquals(-1, Game.handleTile(16, 11, map, true));
        assertEquals(0, Game.handleTile(11, 35, map, false));

        // Uncommitted lookups keep finding door 1; the first committed one takes it, and later
        // ones get -1.
        assertEquals(1, Game.findDoorAt(5, 25, false));
        assertEquals(1, Game.findDoorAt(5, 25, true));
        assertEquals(-1, Game.findDoorAt(5, 25, true));
        // levelIndex picks which tables are searched, so level 2's door and gate are found though
        // map0 stays loaded.
        Game.levelIndex = 2;
        assertEquals(2, Game.findDoorAt(11, 37, false));
        assertEquals(1, Game.handleTile(10, 11, map, false));

        Game.newGame();
        assertEquals(0, Game.levelIndex);
        assertEquals(1, Game.handleTile(16, 11, map, false));
        assertEquals(1, Game.findDoorAt(5, 25, false));
    }

    @Test
    public void everyMapHasItsGatesAndDoorsWhereTheTablesSayAndAnEliteBeforeEachGate() {
        MapView map = world().map;
        for (int level = 0; level < 3; level++) {
            // Each map exceeds the 15 by 20 cell view, keeps its gates blocked and doors on
            // overlay 0, has one alternate script per door and no overlay on its spawn cell, coded
            // as y times width plus x.
            map.loadMapData("/map" + level + ".map");
            assertTrue(map.mapWidth > 15 && map.mapHeight > 20);
            for (int gate = 0; gate < 3; gate++) {
                assertTrue(map.isBlockedAt(Game.gateTable[level][gate][0], Game.gateTable[level][gate][1]));
            }
            for (int door = 0; door < Game.doorTable[level].length; door++) {
                assertEquals(0, map.getOverlayAt(Game.doorTable[level][door][0], Game.doorTable[level][door][1]));
            }
            assertEquals(DialogScreen.SCRIPTS_ALT[level].length, Game.doorTable[level].length);
            assertEquals(-1, map.getOverlayAt(map.getSpawnCode() % map.mapWidth, map.getSpawnCode() / map.mapWidth));
            // Gate rows are taken in the order 1, 2, 0: the first elite stands in a row before
            // gate 1's, each later one between the previous gate row and the next.
            int[] gateRows = {Game.gateTable[level][1][1], Game.gateTable[level][2][1], Game.gateTable[level][0][1]};
            int elites = 0;
            for (int i = 0; i < map.unitTable.length; i++) {
                // Entries pack a cell in the high 16 bits and a type in the low 16; the short cast
                // keeps the sign, so with width 20 a cell of -64 lies in row 3.
                short cell = (short) (map.unitTable[i] >> 16);
                int type = map.unitTable[i] & 0xffff;
                if (cell < 0) {
                    int row = -cell / map.mapWidth;
                    assertTrue(row < gateRows[elites] && (elites == 0 || row > gateRows[elites - 1]));
                    // On the first map a type 2 or 3 gives what the gates need; later type 3 gives the charge.
                    assertTrue(type == 2 || type == 3);
                    if (level > 0) {
                        assertEquals(elites == 2 ? 3 : 2, type);
                    }
                    elites++;
                }
            }
            assertEquals(3, elites);
        }
    }

    @Test
    public void theCameraIsClampedToTheMapAndScrollsOneTileInTwoSteps() {
        MapView map = world().map;
        // Clamping returns false; x of -2 becomes 0, and a far corner becomes width minus 15 and
        // height minus 20, the last origin that keeps the view on the map.
        assertFalse(map.clampCamera(-2, 3));
        assertEquals(0, map.cameraCell.x);
        assertEquals(3, map.cameraCell.y);
        assertFalse(map.clampCamera(9, 30));
        assertEquals(map.mapWidth - 15, map.cameraCell.x);
        assertEquals(map.mapHeight - 20, map.cameraCell.y);
        // From (7, 26), moves 1 and 2 start nothing, move 3 does, and two updateScroll calls
        // finish the tile with arrived set and scrollX at 6 tiles of 16.
        map.centerOn(7, 26);
        assertFalse(map.moveTo(1));
        assertFalse(map.moveTo(2));
        assertFalse(map.moving);
        assertTrue(map.moveTo(3));
        map.updateScroll();
        assertTrue(map.moving);
        map.updateScroll();
        assertFalse(map.moving);
        assertTrue(map.arrived);
        assertEquals(6 * 16, map.scrollX);
    }

    @Test
    public void aDialogTooLongForItsPanelPagesAndItsLastLineEndsTheScene() {
        GameCanvas canvas = world().owner;
        String saved = DialogScreen.SCRIPTS_MAIN[0][0];
        // About four rows of text, whatever width the machine's font gives the character.
        StringBuffer text = new StringBuffer("$p1");
        while (Game.measureText(text.toString()) < 4 * 240) {
            text.append('字');
        }
        // The three-character $p1 prefix is not counted in textLength.
        int length = text.length() - 3;
        // The script table is shared static data, so finally puts the text back whatever fails.
        DialogScreen.SCRIPTS_MAIN[0][0] = text.toString();
        try {
            DialogScreen dialog = new DialogScreen();
            dialog.owner = canvas;
            dialog.sceneId = 0;
            dialog.loadLines();
            javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
            // After the first press the whole text is counted; after the second, textLength lies
            // between 0 and that length, so the text was split across pages.
            dialog.advance();
            dialog.handleKey(8, 0);
            dialog.advance();
            assertEquals(length, dialog.textLength);
            dialog.paint(g);
            dialog.handleKey(8, 0);
            dialog.advance();
            assertTrue(dialog.textLength > 0 && dialog.textLength < length);
            dialog.handleKey(8, 0);
            dialog.advance();
            dialog.paint(g);
            dialog.advance();
            // With the map screen in dialog state 5, the press past the last line returns it to
            // play, state 1.
            canvas.mapScreen.state = 5;
            dialog.handleKey(8, 0);
            assertEquals(1, canvas.mapScreen.state);
        } finally {
            DialogScreen.SCRIPTS_MAIN[0][0] = saved;
        }
    }

    @Test
    public void aNewScoreGoesAboveItsTieAndOneBelowTheTableIsNotEntered() {
        // 300 goes above the existing 300 at row 2, shifting C and D down one row and dropping E.
        HighScoreScreen table = new HighScoreScreen();
        table.scores = new int[] {500, 400, 300, 200, 100};
        table.names = new String[] {"A", "B", "C", "D", "E"};
        table.score = 300;
        table.insertScore();
        assertEquals(2, table.editingRow);
        assertEquals(300, table.scores[3]);
        assertEquals("C", table.names[3]);
        assertEquals("D", table.names[4]);
        // A score under the last row is not entered: editingRow stays -1 and state moves from 0 to
        // 1.
        table.editingRow = -1;
        table.score = 50;
        table.state = 0;
        table.insertScore();
        assertEquals(-1, table.editingRow);
        assertEquals(1, table.state);
    }

    @Test
    public void aStoreReadsBackWhatWasWrittenLastAndAMissingOneFailsToOpen() throws Exception {
        // Deleting first makes open(false) on the missing store return -1.
        Emulator.start();
        new SaveStore("rules").delete();
        SaveStore store = new SaveStore("rules");
        assertEquals(-1, store.open(false));
        store.open(true);
        store.writeInt(7);
        store.writeByte((byte) 3);
        store.close();
        // Each open(true) replaces what was stored, so only 9 and 4 read back, and a read past the
        // end gives 0.
        store.open(true);
        store.writeInt(9);
        store.writeByte((byte) 4);
        store.close();
        assertEquals(4, store.open(false));
        assertEquals(9, store.readInt());
        assertEquals(4, store.readByte());
        assertEquals(0, store.readInt());
        store.close();

        // A record that cannot be written on close is reported.
        store.open(true);
        store.writeInt(5);
        store.store.closeRecordStore();
        assertFalse(store.close());
    }
}
