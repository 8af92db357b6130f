package game;

import Engine.Emulator;
import Engine.GameCanvas;

import static org.junit.Assert.assertEquals;

/** Brings the shared MIDlet to the title menu, as a player would reach it. */
final class Session {
    private Session() {
    }

    static GameCanvas titleMenu() {
        GameCanvas canvas = Emulator.start();
        if (Emulator.current() == canvas.logoScreen) {
            Emulator.waitForScreen(canvas.menuScreen);
        } else if (Emulator.current() != canvas.menuScreen) {
            canvas.switchTo(canvas.menuScreen);
            Emulator.waitForScreen(canvas.menuScreen);
        }
        if (canvas.helpScreen != null) {
            Emulator.press(Emulator.SOFT_RIGHT);
            Emulator.waitFor("the popup to close", () -> canvas.helpScreen == null);
        }
        if (canvas.menuScreen.state == 1) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        if (canvas.menuScreen.state == 2) {
            Emulator.press(Emulator.RIGHT);
            Emulator.waitFor("the title menu", () -> canvas.menuScreen.state == 0);
        }
        while (Game.selected != 0) {
            Emulator.press(Emulator.UP);
        }
        return canvas;
    }

    /** Starts a new game from the title menu and plays through the story and the intro. */
    static MapScreen newGame() {
        GameCanvas canvas = titleMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(canvas.storyScreen);
        Emulator.waitFor("the story to scroll", () -> canvas.storyScreen.state == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(canvas.mapScreen);
        return throughIntro(canvas.mapScreen);
    }

    /** Pages through the level's intro dialog and its name, into play. */
    static MapScreen throughIntro(MapScreen map) {
        Emulator.waitFor("the intro", () -> map.state == 5);
        closeDialog(map);
        Emulator.waitFor("the level name", () -> map.state == 6 && map.frameTicks > 10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> map.state == 1);
        return map;
    }

    static Hero hero(MapScreen map) {
        return (Hero) map.entities.elementAt(0);
    }

    /** Leaves only the hero and the boss (the map's last unit), so nothing wanders into the way. */
    static void clearWay(MapScreen map) {
        Unit boss = (Unit) map.entities.lastElement();
        for (int i = map.entities.size() - 2; i > 0; i--) {
            map.entities.removeElementAt(i);
        }
        assertEquals(4, boss.type);
    }

    /** A unit of the given type made and placed as the map makes its units. */
    static Unit place(MapScreen map, int type, int x, int y) {
        Unit unit = new Unit(map, map.map);
        unit.configure(type, false, true);
        unit.setPosition(x, y);
        // A wander box of zero keeps it on its cell.
        unit.moveRangeX = 0;
        unit.moveRangeY = 0;
        map.entities.addElement(unit);
        return unit;
    }

    /** Holds FIRE until the hero's attack starts, as a player holds the key through an update. */
    static void attack(Hero hero) {
        Emulator.waitFor("the hero to be free", () -> !hero.engaged && !hero.isMoving);
        Emulator.hold(Emulator.FIRE);
        Emulator.waitFor("the attack", () -> hero.engaged);
        Emulator.release(Emulator.FIRE);
    }

    /** Steps the hero cell by cell, turning first where it faces elsewhere, until it stands on (x, y). */
    static void walk(MapScreen map, int key, int x, int y) {
        Hero hero = hero(map);
        while (hero.gridX != x || hero.gridY != y) {
            Emulator.hold(key);
            Emulator.waitFor("a step", () -> hero.isMoving || map.map.moving);
            Emulator.release(key);
            Emulator.waitFor("the step to end", () -> !hero.isMoving && !map.map.moving && !map.map.arrived);
        }
    }

    /** Pages through the dialog on show until play or the next state takes over. */
    static void closeDialog(MapScreen map) {
        while (map.state == 5) {
            Emulator.press(Emulator.FIRE);
            Emulator.ticks(2);
        }
    }

    /** Every enemy on the map takes a fatal blow from the hero. */
    static void killAll(MapScreen map) {
        Hero hero = hero(map);
        for (int i = map.entities.size() - 1; i > 0; i--) {
            Unit unit = (Unit) map.entities.elementAt(i);
            if (unit.type < 128) {
                unit.health = 0;
                hero.damageUnit(unit);
            }
        }
    }
}
