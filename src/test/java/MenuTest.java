/*
 * Drives the game's menus through the headless phone, from the splash screen to the end of the
 * MIDlet. It presses keys with Phone and asserts on GameScreen's static screen, timer and
 * selection fields. All tests share the one running game from Phone.start and run in name order,
 * so each test inherits what the earlier ones left: g_ relies on the progress reset done in e_,
 * and z_ must run last because it ends the MIDlet. Two helpers look at the game from outside:
 * savedRecord reads the "SCell" save record, and loopRunning looks for a thread inside
 * GameScreen.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, from the start to Exit; the last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The same GameScreen instance that Phone holds; every test here and in the other test classes
     * acts on it.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        // Phone.start launches the MIDlet only once per JVM and waits until the game reaches
        // screen 4, so a second test class gets the game that is already running.
        game = Phone.start();
    }

    static byte[] savedRecord() throws Exception {
        // Passing false means the store is not created, so this throws if the game has never
        // saved; the tests call it only after an action that saves.
        RecordStore rms = RecordStore.openRecordStore("SCell", false);
        try {
            // The enumeration has no filter or comparator and the first record is taken; the game
            // keeps one record, and the tests index its bytes (0 for sound, 1 to 3 for
            // unlockedMissions, 4 for difficultiesUnlocked).
            return rms.enumerateRecords(null, null, false).nextRecord();
        } finally {
            // Each open is matched by a close, even when reading the record throws.
            rms.closeRecordStore();
        }
    }

    static boolean loopRunning() {
        // Scans the stack of every live thread for a frame in GameScreen.run; z_ uses this to see
        // that the frame loop has returned, not just that screen became -1.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_startRunsTheSplashAndAKeyOpensTheMenu() {
        // The splash loaded the sounds and the menu title on its way to the menu.
        assertNotNull(GameScreen.soundPlayers[1]);
        assertNotNull(game.imgTitle);
        // Forcing screen 1 with timer 0 replays the controls page; after two frames (about 160 ms)
        // it must still be showing, because it waits for a key rather than moving on by itself.
        GameScreen.screen = 1;
        GameScreen.timer = 0;
        Phone.frames(2);
        assertEquals("the controls page waits", 1, GameScreen.screen);
        Phone.press(Phone.DOWN);
        // waitFor polls every 10 ms and gives up after 2 s.
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 4, 2000));
        // A pause while the splash scrolls, then the scroll runs on to the menu.
        GameScreen.screen = 1;
        GameScreen.timer = 0;
        // A pause and resume in the middle of the splash scroll; the assertion below checks that
        // the scroll still reaches the menu within 3 s.
        cMIDlet.instance.pauseApp();
        cMIDlet.instance.startApp();
        assertTrue("the splash goes on after a pause", Phone.waitFor(() -> GameScreen.screen == 4, 3000));
    }

    @Test
    public void b_languageFollowsTheLocale() {
        // Assumes the test JVM's locale selects English.
        assertEquals(GameScreen.LNG_EN, GameScreen.currentLang);
        assertEquals("Start Game", GameScreen.getText(GameScreen.mainMenuTextBase));
        // The locale is saved so the finally block can restore it and reload the English texts
        // that later tests compare against.
        String locale = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "zh-CN");
            GameScreen.detectLanguage();
            GameScreen.loadTexts();
            assertEquals(GameScreen.LNG_ZH, GameScreen.currentLang);
            // In Chinese the main menu texts start at slice 53, and the first item is two
            // characters long.
            assertEquals(53, GameScreen.mainMenuTextBase);
            assertEquals(2, GameScreen.getTextLength(GameScreen.mainMenuTextBase));
            assertEquals(5, GameScreen.helpPages[3][1]);
            // iTextPos holds slice boundaries; the boundary after the last option equals the
            // length of allText, so the options are the final slices.
            assertEquals("the slices end with the text", GameScreen.allText.length(),
                    GameScreen.iTextPos[GameScreen.optionsTextBase + GameScreen.optionsCount]);
        } finally {
            System.setProperty("microedition.locale", locale);
            GameScreen.detectLanguage();
            GameScreen.loadTexts();
        }
        assertEquals("Start Game", GameScreen.getText(GameScreen.mainMenuTextBase));
    }

    @Test
    public void c_mainMenuWrapsAndOpensItsItems() {
        // toMenu puts the game on screen 4 with a fresh timer and waits three frames; selection
        // starts at 0.
        Phone.toMenu();
        assertEquals(0, game.selection);
        Phone.press(Phone.UP);
        // Four items, indices 0 to 3, so UP from 0 gives 3 and DOWN from 3 gives 0.
        assertEquals("up from the first item wraps to the last", 3, game.selection);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.selection);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("item 1 opens help", 13, GameScreen.screen);
    }

    @Test
    public void d_helpHasFourPages() {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(13, GameScreen.screen);
        // On the help screen, timer holds the page index, from 0 to 3.
        assertEquals(0, GameScreen.timer);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("next twice", 2, GameScreen.timer);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("previous", 1, GameScreen.timer);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals(3, GameScreen.timer);
        Phone.press(Phone.SELECT);
        // SELECT steps forward through 0, 1, 2, 3, and on page 3 it leaves help for the menu
        // instead.
        assertEquals("OK on the last page returns", 4, GameScreen.screen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Reopens help at page 0, where SOFT_LEFT has no page to go back to and returns to the
        // menu.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Back on the first page returns", 4, GameScreen.screen);
    }

    @Test
    public void e_optionsSwitchSoundAndResetProgress() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(6, GameScreen.screen);
        // Starts sound 1 so that a player is running when sound is switched off.
        GameScreen.playSound(1);
        Player playing = GameScreen.soundPlayers[1];
        Phone.press(Phone.SELECT);
        assertFalse(GameScreen.soundStatus);
        assertEquals("the playing sound is stopped", -1, GameScreen.currentPlay);
        assertEquals(Player.CLOSED, playing.getState());
        // Save byte 0 holds the sound setting: 0 for off, 1 for on.
        assertEquals("saved", 0, savedRecord()[0]);
        GameScreen.playSound(7);
        assertEquals("no sound while off", -1, GameScreen.currentPlay);

        Phone.press(Phone.SELECT);
        assertTrue(GameScreen.soundStatus);
        assertEquals(1, savedRecord()[0]);
        assertEquals("switching on plays the click", 7, GameScreen.currentPlay);
        Player click = GameScreen.soundPlayers[7];
        assertEquals(Player.STARTED, click.getState());
        // Off and on again after the click has ended and its player is closed.
        assertTrue("the click ends", Phone.waitFor(() -> click.getState() == Player.CLOSED, 20000));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertTrue("the click plays again", GameScreen.soundPlayers[7] != null && GameScreen.soundPlayers[7].getState() == Player.STARTED);

        // Non-default progress, so the reset has something visible to clear.
        game.unlockedMissions[0] = 3;
        game.difficultiesUnlocked = 2;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The reset option must leave the game on the menu and still responsive to keys.
        assertEquals("the game still answers a key", 4, GameScreen.screen);
        assertEquals(0, game.unlockedMissions[0]);
        byte[] record = savedRecord();
        assertEquals(0, record[1]);
        // After a reset, byte 1 (unlockedMissions[0]) is 0 and byte 4 (difficultiesUnlocked) is 1.
        assertEquals(1, record[4]);
    }

    @Test
    public void f_aboutShowsTheVersion() {
        // The version comes from the JAD that Phone passes to the emulator.
        assertEquals("1.0.0", cMIDlet.instance.getAppProperty("MIDlet-Version"));
        Phone.toMenu();
        // UP from item 0 wraps to item 3, which opens screen 7.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(7, GameScreen.screen);
        Phone.frames(2);
        // timer stays 0 after two frames because the page is drawn once, not animated.
        assertEquals("drawn once", 0, GameScreen.timer);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameScreen.screen);
    }

    @Test
    public void g_onlyUnlockedDifficultiesAreSelectable() {
        game.difficultiesUnlocked = 2;
        // The assertion at the end checks that choosing a difficulty leaves this value unchanged.
        game.missionProgress[10] = 1;
        Phone.toMenu();
        Phone.press(Phone.SELECT);
        assertEquals(12, GameScreen.screen);
        assertEquals("after the reset in e_ the first one is preselected", 0, game.selection);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SELECT);
        assertEquals("then the last choice", 1, game.selection);
        Phone.press(Phone.DOWN);
        // With two difficulties unlocked, DOWN from item 1 skips the locked item 2 and wraps to 0.
        assertEquals("hard is locked, so down wraps", 0, game.selection);
        Phone.press(Phone.UP);
        // UP from 0 wraps to 1, so the chosen difficulty is 1 and the mission wheel (screen 5)
        // opens.
        Phone.press(Phone.SELECT);
        assertEquals(5, GameScreen.screen);
        assertEquals(1, game.difficulty);
        assertEquals(1, game.missionProgress[10]);
    }

    @Test
    public void h_missionWheelRefusesLockedMissions() {
        game.unlockedMissions[1] = 1;
        // timer -1 on screen 5 reopens the wheel from the start; three frames let it settle on a
        // mission.
        GameScreen.timer = -1;
        GameScreen.screen = 5;
        Phone.frames(3);
        assertEquals("opens on the highest unlocked mission", 1, game.selection);
        Phone.press(Phone.DOWN);
        // Six frames give the wheel time to turn one step.
        Phone.frames(6);
        assertEquals(2, game.selection);
        Phone.press(Phone.SELECT);
        assertEquals("mission 3 is locked", 5, GameScreen.screen);
        Phone.press(Phone.UP);
        Phone.frames(6);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 8, 3000));
        assertEquals(2, game.currLevel);
    }

    @Test
    public void z_backOnTheMainMenuEndsTheMidlet() {
        Phone.toMenu();
        // The key is held and never released, because Phone.release waits for a frame to read the
        // release and a frame loop that has ended would never read it.
        Phone.hold(Phone.SOFT_LEFT);
        assertTrue("Back ends the MIDlet", Phone.waitFor(() -> GameScreen.screen == -1, 2000));
        assertTrue("the frame loop ends", Phone.waitFor(() -> !loopRunning(), 2000));
    }
}
