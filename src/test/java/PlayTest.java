/*
 * Plays missions as a player would, through Phone's key presses. Sam is walked to pixel columns,
 * and the tests assert on his state, position, hp and flags and on the game's screen, objectives
 * and stats counters. All tests share one running game and run in name order; normal() resets
 * difficulty and sound before each one, and each mission is reloaded through Phone.play. count and
 * first search game.actors by kind, skipping null slots. Positions are pixel values taken from the
 * fixed-point posX and posY by shifting off 8 bits, so 292 << 8 places Sam at pixel 292.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The missions as a player plays them, with the phone's keys; the last test quits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The single game that MenuTest and RulesTest also drive.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    @Before
    public void normal() {
        // Restores difficulty 1 and sound on, which i_, k_ and the menu tests change.
        game.difficulty = 1;
        GameScreen.soundStatus = true;
    }

    /**
     * Counts the actors of one kind, skipping empty slots; e_ uses it to see the spawner add a
     * guard.
     */
    static int count(int kind) {
        int n = 0;
        for (Actor a : game.actors) {
            if (a != null && a.kind == kind) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the first actor of the kind in array order, or null if none exists.
     */
    static Actor first(int kind) {
        for (Actor a : game.actors) {
            if (a != null && a.kind == kind) {
                return a;
            }
        }
        return null;
    }

    /** Fires until the guard is down. */
    static void shootUntilDead(Actor guard) {
        // Up to six bursts; each holds SELECT for two frames and then waits six frames for the
        // shot to land. A guard counts as down once hp is below 0.
        for (int i = 0; i < 6 && guard.hp >= 0; i++) {
            Phone.hold(Phone.SELECT, 2);
            Phone.frames(6);
        }
        assertTrue("the guard is down", guard.hp < 0);
    }

    @Test
    public void a_briefingTypesItsLinesThenShowsThePageThenStartsPlay() {
        // The same start as Phone.play: nextMission chosen, timer 0 and screen 3 to load it.
        game.nextMission = 1;
        GameScreen.timer = 0;
        GameScreen.screen = 3;
        // While the briefing types its lines on screen 8, timer climbs past 1000.
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 8 && GameScreen.timer > 1000, 5000));
        // The first key skips the typing and shows the whole page (timer negative); the second key
        // starts play.
        Phone.press(Phone.RIGHT);
        assertEquals("a key shows the whole page", 8, GameScreen.screen);
        assertTrue(GameScreen.timer < 0);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 0, 1000));
    }

    @Test
    public void b_samWalksRunsClimbsHidesCrouchesShootsAndJumps() {
        Player2 sam = Phone.play(1);
        assertEquals(20, Phone.x());
        // Mission 1 starts at pixel x 20 with the view scrolled 12 pixels down.
        assertEquals("the view is scrolled down to Sam", -12, GameScreen.scrYOffset);
        // Holding RIGHT for three frames walks Sam forward but keeps him short of x 60, so he is
        // walking, not running.
        Phone.hold(Phone.RIGHT, 3);
        assertTrue("walks", Phone.waitFor(() -> Phone.x() > 20, 1000) && Phone.x() < 60);
        // walkRightTo walks to x 44 and then presses RIGHT once, so Sam faces the low wall.
        Phone.walkRightTo(52);
        // UP while facing the low wall climbs it, leaving Sam's feet at y 87.
        Phone.hold(Phone.UP, 1);
        Phone.frames(8);
        assertEquals("climbs the low wall", 87, Phone.y());
        // Held without release until Sam's state is 2, the run.
        Phone.hold(Phone.RIGHT);
        assertTrue("runs", Phone.waitFor(() -> sam.state == 2, 2000));
        Phone.release(Phone.RIGHT);
        Phone.walkTo(116);
        assertTrue("the first objective", game.objectives[0]);
        // UP at x 116 puts Sam in the niche (state 12), where lightLevel drops to 0.
        Phone.hold(Phone.UP, 1);
        assertEquals("hides in the niche", 12, sam.state);
        Phone.frames(2);
        assertEquals("unseen there", 0, sam.lightLevel);
        Phone.hold(Phone.RIGHT, 1);
        Phone.walkTo(132);
        // DOWN sets the crouch bit (1) in moveFlags; the UP that follows stands him up again.
        Phone.hold(Phone.DOWN, 1);
        assertTrue("crouches", (sam.moveFlags & 1) != 0);
        Phone.hold(Phone.UP, 1);
        Phone.walkRightTo(148);
        assertEquals("the shadow hides Sam", 0, sam.lightLevel);
        assertEquals("the second page", -32768, game.levelActor.posX);
        // Shooting counts shots in stats[0] and kills in stats[1].
        shootUntilDead(first(2));
        assertTrue(GameScreen.stats[0] > 0);
        assertEquals("a kill", 1, GameScreen.stats[1]);
        Phone.walkRightTo(292);
        // UP while facing the pit jumps it; after twelve frames Sam has landed past x 320 on the
        // floor at y 103.
        Phone.hold(Phone.UP, 1);
        Phone.frames(12);
        assertTrue("jumps the pit", Phone.x() > 320);
        assertEquals(103, Phone.y());
    }

    @Test
    public void c_samClimbsAWallByHangingAndShimmiesAlongBars() {
        Player2 sam = Phone.play(5);
        Phone.walkRightTo(60);
        // Up to four attempts: hold UP for three frames, then wait ten frames for the climb, until
        // Sam is on top at y 63.
        for (int i = 0; i < 4 && Phone.y() != 63; i++) {
            Phone.hold(Phone.UP, 3);
            Phone.frames(10);
        }
        assertEquals("on top of the high wall", 63, Phone.y());
        Phone.walkTo(100);
        // Stepping right off the top for two frames leaves Sam hanging from the bars, which sets
        // bit 4 of moveFlags.
        Phone.hold(Phone.RIGHT, 2);
        Phone.frames(10);
        assertTrue("hangs from the bars", (sam.moveFlags & 4) != 0);
        // Each pass holds RIGHT for 20 frames, shimmying along the bars until the second objective
        // is reached.
        for (int i = 0; i < 4 && !game.objectives[1]; i++) {
            Phone.hold(Phone.RIGHT, 20);
        }
        assertTrue("shimmied to the second objective", game.objectives[1]);
        Phone.pressUntil(Phone.SELECT, () -> GameScreen.screen == 0);
        // DOWN lets go; Sam falls from the bars to the floor at y 103, and hp stays 3, unlike the
        // longer drop in d_.
        Phone.hold(Phone.DOWN, 2);
        Phone.frames(10);
        assertEquals("let go onto the floor", 103, Phone.y());
        assertEquals(3, sam.hp);
    }

    @Test
    public void d_samClimbsAPoleTheHudMovesAndALongDropHurts() {
        Player2 sam = Phone.play(3);
        Phone.walkTo(284);
        // UP at the pole's foot grips it (state 13); forty frames of UP climb to the ledge at y
        // 23.
        Phone.hold(Phone.UP, 2);
        assertEquals("on the pole", 13, sam.state);
        Phone.hold(Phone.UP, 40);
        assertEquals("on the ledge at the top", 23, Phone.y());
        Phone.frames(4);
        // With Sam that high, the HUD moves to the bottom and the view is not scrolled.
        assertFalse("the HUD moves to the bottom", GameScreen.hudOnTop);
        assertEquals(0, GameScreen.scrYOffset);
        Phone.walkTo(236);
        // Closes any page the walk opened before Sam walks on.
        Phone.pressUntil(Phone.SELECT, () -> GameScreen.screen == 0);
        // Walking past the ledge drops Sam from y 23 to the floor at y 103, which costs one hp.
        Phone.walkTo(300);
        Phone.frames(10);
        assertEquals(103, Phone.y());
        assertEquals("the drop hurts", 2, sam.hp);
    }

    @Test
    public void e_aSwitchOpensTheDoorCamerasSeeAndTheAlarmCallsGuards() {
        Player2 sam = Phone.play(2);
        // Doors are kind 5.
        Actor door = first(5);
        Phone.walkTo(44);
        // SELECT at x 44 uses the switch, starting the camera cut (screen 14) that shows the door
        // opening; params[1] becomes 1.
        Phone.hold(Phone.SELECT, 1);
        assertEquals("the camera cut", 14, GameScreen.screen);
        assertEquals(door, game.openedDoor);
        assertEquals(1, door.params[1]);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 0, 4000));
        assertEquals("control is back", 0, sam.state);
        Phone.walkTo(100);
        assertEquals("through the open door", 100, Phone.x());
        Actor camera = first(3);
        // Crouching before walking under the camera keeps the alert count (stats[3]) at 0.
        Phone.hold(Phone.DOWN, 1);
        Phone.walkTo(164);
        assertEquals("crouched under the camera's line", 0, GameScreen.stats[3]);
        // A crouched shot brings the camera's hp to 0, and the hit raises stats[3] to 1.
        Phone.hold(Phone.SELECT, 2);
        Phone.frames(6);
        assertEquals("the camera is shot", 0, camera.hp);
        assertEquals("and raised the alert", 1, GameScreen.stats[3]);
        Phone.walkTo(252);
        assertTrue("picked up", game.objectives[1]);
        // The pickup at x 252 sets objectives[1], and no actor of kind 20 remains.
        assertEquals(0, count(20));
        // The guard count before the alarm zone, so the assertion can see exactly one guard added.
        int guards = count(2);
        Phone.walkTo(276);
        assertEquals("the alarm zone", 2, GameScreen.stats[3]);
        assertTrue("the spawner sends a guard", Phone.waitFor(() -> count(2) == guards + 1, 3000));
    }

    @Test
    public void f_theSwitchCallsTheLiftAndItCarriesSam() {
        Player2 sam = Phone.play(3);
        // Lifts are kind 13; the switch at x 52 makes it game.switchedActor.
        Actor lift = first(13);
        Phone.walkTo(52);
        Phone.hold(Phone.SELECT, 1);
        assertEquals(14, GameScreen.screen);
        assertEquals(lift, game.switchedActor);
        assertTrue("the cut ends with the lift down", Phone.waitFor(() -> GameScreen.screen == 0, 4000));
        // The lift's pixel y after the cut is 103, level with the floor.
        assertEquals(103, lift.posY >> 8);
        Phone.walkTo(108);
        // Standing on the lift at x 108 carries Sam up, and he and the lift end at y 47 with Sam
        // back in state 0.
        assertTrue("rides it up", Phone.waitFor(() -> Phone.y() == 47 && lift.posY >> 8 == 47 && sam.state == 0, 4000));
        Phone.walkTo(180);
        assertTrue("on the upper deck", game.objectives[0]);
    }

    @Test
    public void g_slidersSensorsAndTraps() {
        Player2 sam = Phone.play(4);
        // Sam faces right at x 44; UP jumps the trap, landing past x 76 with full hp.
        Phone.walkRightTo(44);
        Phone.hold(Phone.UP, 1);
        Phone.frames(12);
        assertTrue("jumped over the trap", Phone.x() > 76 && sam.hp == 3);
        Phone.walkTo(180);
        assertTrue("the searchlight raised the alert", Phone.waitFor(() -> GameScreen.stats[3] > 0, 8000));
        // Up to eight walks, alternating between x 300 and 268, until Sam is hurt or dies (screen
        // 11).
        for (int i = 0; i < 8 && sam.hp == 3 && GameScreen.screen == 0; i++) {
            Phone.walkTo(i % 2 == 0 ? 300 : 268);
        }
        assertTrue("the sensor fired", sam.hp < 3 || GameScreen.screen == 11);
    }

    @Test
    public void h_aTrapKillsAndPlayRestartsFromTheCheckpoint() {
        Player2 sam = Phone.play(4);
        // Walking into the trap at x 68 without jumping kills Sam: screen 11, and stats[4] counts
        // one death.
        Phone.walkTo(68);
        assertTrue("caught", Phone.waitFor(() -> GameScreen.screen == 11, 4000));
        assertEquals(1, GameScreen.stats[4]);
        // Twelve frames on the death screen before SELECT restarts play.
        Phone.frames(12);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 0, 2000));
        // No checkpoint was reached, so the restart puts Sam back at x 20 with hp 3.
        assertEquals("back at the start", 20, Phone.x());
        assertEquals(3, sam.hp);

        // Mission 1 again: climb the low wall, then pass the checkpoint at x 164, which stores its
        // position in spawnX.
        Phone.play(1);
        Phone.walkRightTo(52);
        Phone.hold(Phone.UP, 1);
        Phone.frames(8);
        Phone.walkTo(164);
        assertEquals("the checkpoint", 164 << 8, game.spawnX);
        Phone.walkTo(236);
        // Walking to x 300 drops Sam into the pit.
        Phone.walkTo(300);
        assertTrue("falls into the pit", Phone.waitFor(() -> GameScreen.screen == 11, 4000));
        Phone.frames(12);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 0, 2000));
        assertEquals("back at the checkpoint", 164, Phone.x());
        // After the retry, Sam is back at the checkpoint and objectives[0], earned before it, is
        // still set.
        assertTrue("with its objective", game.objectives[0]);
    }

    @Test
    public void i_onHardThreeDeathsEndInTheMenu() {
        Phone.play(1);
        // Hard is set after loading; normal() restores difficulty 1 for the next test.
        game.difficulty = 2;
        for (int death = 1; death <= 3; death++) {
            // Each round places Sam at x 292 and walks him into the pit at 300; stats[4] counts 1,
            // 2, 3, and the third death ends in the menu.
            game.sam.posX = 292 << 8;
            Phone.walkTo(300);
            assertTrue(Phone.waitFor(() -> GameScreen.screen == 11, 4000));
            assertEquals(death, GameScreen.stats[4]);
            Phone.frames(12);
            Phone.press(Phone.SELECT);
        }
        assertTrue("the menu", Phone.waitFor(() -> GameScreen.screen == 4, 2000));
    }

    @Test
    public void j_keyZeroShowsTheObjectivesWithTicks() {
        Phone.play(1);
        Phone.walkRightTo(52);
        Phone.hold(Phone.UP, 1);
        Phone.frames(8);
        Phone.walkTo(100);
        assertTrue(game.objectives[0]);
        Phone.pressUntil(Phone.SELECT, () -> GameScreen.screen == 0);
        // Key '0' maps to mask 1 (see RulesTest) and opens the objectives page, screen 8, with
        // timer negative.
        Phone.press('0');
        assertEquals(8, GameScreen.screen);
        // The whole page with the ticks is drawn every frame: timer steps -1, -2, -1, ...
        assertTrue("the whole page", GameScreen.timer < 0);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 0, 1000));
    }

    @Test
    public void k_pauseMenuResumesSwitchesSoundAndReturnsToTheMenu() throws Exception {
        Phone.play(1);
        // SOFT_RIGHT opens the pause menu (screen 16); SELECT on its first item resumes play.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(16, GameScreen.screen);
        Phone.press(Phone.SELECT);
        assertTrue("resume", Phone.waitFor(() -> GameScreen.screen == 0, 1000));

        // pauseApp sets isPause and keeps the pause menu on screen; startApp clears isPause.
        cMIDlet.instance.pauseApp();
        assertTrue(GameScreen.isPause);
        assertEquals(16, GameScreen.screen);
        cMIDlet.instance.startApp();
        assertFalse(GameScreen.isPause);

        // Two DOWNs reach the sound item; turning sound off writes 0 to save byte 0, and a second
        // SELECT turns it back on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse("sound off", GameScreen.soundStatus);
        RecordStore rms = RecordStore.openRecordStore("SCell", false);
        assertEquals(0, rms.enumerateRecords(null, null, false).nextRecord()[0]);
        rms.closeRecordStore();
        Phone.press(Phone.SELECT);
        assertTrue(GameScreen.soundStatus);
        // UP from the sound item reaches the item that returns to the main menu, which has its
        // title image loaded.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals("main menu", 4, GameScreen.screen);
        assertNotNull(game.imgTitle);
    }

    @Test
    public void l_aClearedMissionShowsItsRankUnlocksTheNextAndLoadsIt() throws Exception {
        // Mission 2 is locked first, so the unlock on clearing mission 1 can be seen.
        game.unlockedMissions[1] = 0;
        Phone.play(1);
        // All three objectives are set and Sam is placed at x 348, so walking to 364 reaches the
        // exit and clears the mission (screen 10).
        game.objectives[0] = game.objectives[1] = game.objectives[2] = true;
        game.sam.posX = 348 << 8;
        Phone.walkTo(364);
        assertEquals("cleared", 10, GameScreen.screen);
        // Fourteen frames on the rank screen; by then the unlock is in unlockedMissions[1] and in
        // save byte 2.
        Phone.frames(14);
        assertEquals(1, game.unlockedMissions[1]);
        RecordStore rms = RecordStore.openRecordStore("SCell", false);
        assertEquals("saved", 1, rms.enumerateRecords(null, null, false).nextRecord()[2]);
        rms.closeRecordStore();
        Phone.press(Phone.SELECT);
        assertTrue("the next mission loads", Phone.waitFor(() -> GameScreen.screen == 8 && game.currLevel == 2, 4000));
    }

    @Test
    public void m_afterMissionSixTheClosingPageAndTheNextDifficulty() {
        // With two difficulties unlocked, clearing mission 6 opens the closing page
        // (currentMission 7) and raises difficultiesUnlocked to 3.
        game.difficultiesUnlocked = 2;
        Phone.play(6);
        game.objectives[0] = game.objectives[1] = game.objectives[2] = true;
        game.sam.posX = 484 << 8;
        Phone.walkTo(500);
        assertEquals(10, GameScreen.screen);
        Phone.frames(14);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screen == 8 && game.currentMission == 7, 4000));
        assertEquals("hard is unlocked", 3, game.difficultiesUnlocked);
        // The closing page leads back to the main menu.
        Phone.pressUntil(Phone.SELECT, () -> GameScreen.screen == 4);
    }

    @Test
    public void z_quitFromThePauseMenuEndsTheMidlet() {
        Phone.play(1);
        Phone.press(Phone.SOFT_RIGHT);
        // UP from the first pause item wraps to Quit; the key is held only, since Phone.release
        // would wait for a frame that never comes once the MIDlet has ended.
        Phone.press(Phone.UP);
        Phone.hold(Phone.SELECT);
        assertTrue("Quit ends the MIDlet", Phone.waitFor(() -> GameScreen.screen == -1, 2000));
    }
}
