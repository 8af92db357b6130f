/*
 * Plays through the first level in the emulator, using Session helpers to start a game, clear its
 * way and place units. The tests cover walking and camera scrolling, melee, thrown and magic
 * attacks, pickups, keys, gates and doors, the boss gate, moving between levels, the ending and
 * score table, and losing lives. Each test checks the results through the hero, map.state and the
 * static Game tables.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Emulator;
import org.junit.Test;

public class PlayTest {
    @Test
    public void aNewGameGoesThroughTheStoryAndTheIntroIntoLevelOne() {
        MapScreen map = Session.newGame();
        assertEquals(0, Game.levelIndex);
        assertEquals(1, map.state);
        Hero hero = Session.hero(map);
        assertEquals(10, hero.gridX);
        assertEquals(4, hero.gridY);
    }

    @Test
    public void holdingADirectionTurnsThenWalksAndTheCameraScrollsInItsPlace() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        Emulator.hold(Emulator.RIGHT);
        // Holding RIGHT first scrolls the camera until its tile x reaches 7 and stops, and only
        // then does the hero walk on.
        Emulator.waitFor("the camera to reach its edge", () -> map.map.getTileX() == 7 && !map.map.moving);
        Emulator.waitFor("the hero to walk on", () -> hero.gridX >= 15);
        Emulator.release(Emulator.RIGHT);
        assertEquals(1, hero.facing);
        assertEquals(4, hero.gridY);
        Emulator.hold(Emulator.UP);
        Emulator.waitFor("the hero to stop at the wall", () -> hero.gridY == 1 && !hero.isMoving);
        Emulator.ticks(4);
        Emulator.release(Emulator.UP);
        assertEquals(1, hero.gridY);
        // The hero stops at gridY 1 because row 0 above it is blocked.
        assertTrue(map.map.isBlockedAt(hero.gridX, 0));
    }

    @Test
    public void fireAttacksTheUnitInFrontUntilItDiesAndScores() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        Unit enemy = Session.place(map, 1, 11, 4);
        while (enemy.state != 3) {
            Session.attack(hero);
        }
        // The game starts at score 0, so after the kill the score equals the type-1 reward, 100.
        assertEquals(Game.killScores[1], Game.score);
        Emulator.waitFor("the death animation to end", () -> !map.entities.contains(enemy));
        Session.walk(map, Emulator.RIGHT, 11, 4);
        Unit pot = Session.place(map, 129, 12, 4);
        Session.attack(hero);
        Emulator.waitFor("the pot to break", () -> !map.entities.contains(pot));
        Unit drop = (Unit) map.entities.lastElement();
        // Breaking the type-129 pot leaves a type-136 drop; stepping on it raises health from 100
        // to 160, a gain of 60.
        assertEquals(136, drop.type);
        hero.health = 100;
        Session.walk(map, Emulator.RIGHT, 12, 4);
        assertFalse(map.entities.contains(drop));
        assertEquals(160, hero.health);
    }

    @Test
    public void pickupsUnderTheHeroChangeItsWeaponShieldHealthAndMagic() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        // These four pickups sit on the cells the hero walks over between x 11 and 14; after the
        // walk only two entities remain.
        Session.place(map, 134, 11, 4);
        Session.place(map, 135, 12, 4);
        Session.place(map, 136, 13, 4);
        Session.place(map, 139, 14, 4);
        hero.health = 100;
        Session.walk(map, Emulator.RIGHT, 14, 4);
        assertEquals(2, hero.skinVariant);
        assertEquals(5, Game.shieldCount);
        assertEquals(160, hero.health);
        assertEquals(2, hero.magicType);
        assertEquals(2, map.entities.size());

        // The third weapon throws a knife that hits three cells away.
        Unit far = Session.place(map, 1, 17, 4);
        Session.attack(hero);
        Emulator.waitFor("the knife to hit", () -> far.health == Game.maxHp[1] - 20);

        // 9 casts the magic for 30 of the energy; its cells hurt the enemy in front.
        Unit near = Session.place(map, 1, 15, 4);
        Emulator.waitFor("the hero to be free", () -> !hero.engaged);
        // 57 is the code of the 9 key. Pattern 2 facing 1 maps offset (0, -1) to (14 + 1, 4 - 0) =
        // (15, 4), the enemy's cell.
        Emulator.hold(57);
        Emulator.waitFor("the cast", () -> hero.hasTargets);
        Emulator.release(57);
        // The range allows for the one point the hero regains every five updates between the cast
        // and this check.
        assertTrue(hero.energy >= 70 && hero.energy < 75);
        Emulator.waitFor("the magic to kill", () -> near.state == 3);
        Emulator.waitFor("the effect to end", () -> !hero.hasTargets);
        int energy = hero.energy;
        Emulator.waitFor("the energy to refill", () -> hero.energy > energy);
    }

    @Test
    public void anEliteGivesTheKeyThatOpensAGateAndADoorPlaysItsDialogOnce() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        Session.walk(map, Emulator.RIGHT, 16, 4);
        Session.walk(map, Emulator.DOWN, 16, 10);
        Emulator.hold(Emulator.DOWN);
        // Without a key, pressing into the gate shows message 5, and the gate stays closed.
        Emulator.waitFor("no key", () -> map.messageId == 5);
        Emulator.release(Emulator.DOWN);
        assertEquals(1, Game.gateTable[0][1][2]);

        Unit elite = Session.place(map, 2, 17, 10);
        elite.setElite(true);
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitFor("the hero to turn", () -> hero.facing == 1);
        Emulator.release(Emulator.RIGHT);
        while (elite.state != 3) {
            Session.attack(hero);
        }
        // An elite of type 2 gives a key, not an attack charge.
        assertEquals(1, Game.keyCount);
        assertEquals(0, Game.attackCount);

        Emulator.hold(Emulator.DOWN);
        Emulator.waitFor("the gate to open", () -> Game.gateTable[0][1][2] == 0);
        Emulator.release(Emulator.DOWN);
        // The gate takes the key, shows message 1 and clears its overlay cell.
        assertEquals(1, map.messageId);
        assertEquals(0, Game.keyCount);
        assertEquals(-1, map.map.getOverlayAt(16, 11));

        Session.walk(map, Emulator.DOWN, 16, 13);
        Emulator.hold(Emulator.DOWN);
        // Pressing DOWN from (16, 13), door 0 of level 0, opens its dialog.
        Emulator.waitFor("the door's dialog", () -> map.state == 5);
        Emulator.release(Emulator.DOWN);
        assertEquals(-2, map.dialog.sceneId);
        assertEquals(0, map.dialog.choiceIndex);
        Session.closeDialog(map);
        Session.walk(map, Emulator.DOWN, 16, 14);
        // The door is now marked used, so walking on past it leaves the map in play.
        assertEquals(1, map.state);
    }

    @Test
    public void theAttackChargeOpensTheBossGateAndStartsTheBossDialog() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        // As if both key gates of the first map were open and the hero stood before the boss gate.
        Game.gateTable[0][1][2] = 0;
        Game.gateTable[0][2][2] = 0;
        Emulator.waitFor("the hero to be free", () -> !hero.isMoving && !map.map.moving);
        map.map.centerOn(4, 24);
        hero.setPosition(11, 34);
        Unit elite = Session.place(map, 3, 12, 34);
        elite.setElite(true);
        while (elite.state != 3) {
            Session.attack(hero);
        }
        // An elite of type 3 gives an attack charge instead of a key, and the boss gate spends
        // that charge.
        assertEquals(1, Game.attackCount);
        assertEquals(0, Game.keyCount);
        Emulator.hold(Emulator.DOWN);
        Emulator.waitFor("the boss's dialog", () -> map.state == 5);
        Emulator.release(Emulator.DOWN);
        assertEquals(0, map.dialog.sceneId);
        assertEquals(0, Game.gateTable[0][0][2]);
        assertEquals(0, Game.attackCount);
        Session.closeDialog(map);
        Session.walk(map, Emulator.DOWN, 11, 36);
    }

    @Test
    public void clearingALevelShowsTheBossWordsAndItsNameThenLoadsTheNextMap() {
        MapScreen map = Session.newGame();
        Session.killAll(map);
        // With every enemy dead, the boss's last words play as scene 1. Closing them moves the map
        // to state 7, which shows the level name before FIRE loads the next map.
        Emulator.waitFor("the boss's last words", () -> map.state == 5 && map.dialog.sceneId == 1);
        Session.closeDialog(map);
        assertEquals(7, map.state);
        Emulator.waitFor("the level's name", () -> map.frameTicks > 20);
        Emulator.press(Emulator.FIRE);
        // The next level begins with its intro dialog, scene -1.
        Emulator.waitFor("the next map", () -> Game.levelIndex == 1 && map.state == 5 && map.dialog.sceneId == -1);
        Session.throughIntro(map);
        assertEquals(4, Session.hero(map).gridY);
        assertTrue(Game.findAliveEnemy(map.entities) != null);
    }

    @Test
    public void afterTheLastLevelTheEndingLeadsToTheScoreTableWhereTheNameIsSaved() {
        MapScreen map = Session.newGame();
        Engine.GameCanvas canvas = map.owner;
        // Starting from the last level, clearing it leads to the ending story, which has no way to
        // continue.
        Game.levelIndex = 2;
        Session.killAll(map);
        Emulator.waitFor("the boss's last words", () -> map.state == 5 && map.dialog.sceneId == 1);
        Session.closeDialog(map);
        Emulator.waitFor("the level's name", () -> map.frameTicks > 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(canvas.storyScreen);
        assertFalse(canvas.storyScreen.canContinue);
        Emulator.waitFor("the ending to scroll", () -> canvas.storyScreen.state == 2);
        Emulator.press(Emulator.FIRE);
        HighScoreScreen table = canvas.highScoreScreen;
        Emulator.waitForScreen(table);
        assertEquals(0, table.state);
        int row = table.editingRow;
        assertEquals(Game.score, table.scores[row]);
        // The first slot goes from blank to A with DOWN, the second from blank to Z with UP, and
        // the third from blank to A and then B with two DOWNs, giving "AZB".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // UP from the blank steps back to Z.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the name to be saved", () -> table.state == 1);
        assertEquals("AZB", table.names[row]);
        // Reading the table back from storage proves that the name was saved, not just shown.
        table.loadScores();
        assertEquals("AZB", table.names[row]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(canvas.menuScreen);
    }

    @Test
    public void losingAllHealthOrTheTimeCostsALifeAndThenTheGameIsOver() {
        MapScreen map = Session.newGame();
        Session.clearWay(map);
        Hero hero = Session.hero(map);
        Unit boss = (Unit) map.entities.lastElement();
        hero.health = 0;
        // At zero health, a hit from the boss costs a life, and the hero comes back with 200
        // health.
        boss.damageUnit(hero);
        Emulator.waitFor("a life to go", () -> Game.lives == 2 && hero.state == 0);
        assertEquals(200, hero.health);
        map.turnTimer = 1;
        Emulator.waitFor("the time to run out", () -> Game.lives == 1);
        // When the timer runs out, a life is also lost, and the timer restarts at 350.
        assertEquals(350, map.turnTimer);
        Game.lives = 0;
        hero.health = 0;
        boss.damageUnit(hero);
        // With no lives left, a death ends the game in state 2, and FIRE then returns to the title
        // menu.
        Emulator.waitFor("the game to end", () -> map.state == 2 && map.frameTicks > 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(map.owner.menuScreen);
    }
}
