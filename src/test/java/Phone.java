import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (record store in memory,
 * the game's classes loaded by the system class loader), and presses its keys as the phone does.
 */
class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameScreen game;

    static synchronized GameScreen start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cMIDlet", "--propertiesjad", "target/shadow-agent.jad"});
            assertTrue("the MIDlet reaches the main menu", waitFor(() -> GameScreen.instance != null && GameScreen.screen == 4, 60000));
            game = GameScreen.instance;
        }
        return game;
    }

    interface Check {
        boolean ok();
    }

    static boolean waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for n frames of the game loop (75 ms each). */
    static void frames(int n) {
        sleep(n * 80L);
    }

    /** Presses the key and waits until a frame has read it. */
    static void hold(int key) {
        game.keyPressed(key);
        assertTrue("a frame reads the key press", waitFor(() -> GameScreen.keysPrevious != 0, 10000));
    }

    /** Releases the key and waits until a frame has read that too. */
    static void release(int key) {
        game.keyReleased(key);
        assertTrue("a frame reads the key release", waitFor(() -> GameScreen.keysPrevious == 0, 10000));
    }

    /** A key pressed and released, each seen by the frame loop, then a frame to act on it. */
    static void press(int key) {
        hold(key);
        release(key);
        frames(1);
    }

    /** Presses the key until the check holds, at most ten times. */
    static boolean pressUntil(int key, Check check) {
        for (int i = 0; i < 10 && !check.ok(); i++) {
            press(key);
        }
        return check.ok();
    }

    /** Loads a mission the way the mission wheel does (screen 3), and starts play from its briefing. */
    static Player2 play(int mission) {
        game.nextMission = mission;
        GameScreen.timer = 0;
        GameScreen.screen = 3;
        assertTrue("mission " + mission + " loads", waitFor(() -> GameScreen.screen == 8 && game.currLevel == mission, 60000));
        assertTrue("play starts", pressUntil(SELECT, () -> GameScreen.screen == 0));
        return game.sam;
    }

    static int x() {
        return game.sam.posX >> 8;
    }

    static int y() {
        return game.sam.posY >> 8;
    }

    /** Walks Sam to the tile centre x, closing any objective page on the way. */
    static void walkTo(int x) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Math.abs(x() - x) > 4) {
            if (GameScreen.screen == 8) {
                pressUntil(SELECT, () -> GameScreen.screen != 8);
            }
            if (GameScreen.screen != 0 && GameScreen.screen != 2) {
                break;
            }
            int key = x() < x ? RIGHT : LEFT;
            if (Math.abs(x() - x) > 24) {
                hold(key);
                sleep(160);
                release(key);
            } else {
                // A press seen by one frame only walks one tile without breaking into a run.
                press(key);
            }
            frames(4);
        }
        frames(3);
    }

    /** Walks Sam to the tile centre x, arriving from the left so that he faces right. */
    static void walkRightTo(int x) {
        walkTo(x - 8);
        press(RIGHT);
        frames(4);
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        hold(key);
        frames(n - 1);
        release(key);
        frames(1);
    }

    /** Opens the main menu the way the pause menu does: its title image, screen 4, a fresh timer. */
    static void toMenu() {
        game.imgTitle = GameScreen.loadImage(24);
        GameScreen.scrYOffset = 0;
        GameScreen.isPause = false;
        GameScreen.timer = -1;
        GameScreen.screen = 4;
        frames(3);
    }
}
