/*
 * Checks the game's rules by calling its methods directly, reaching private ones by reflection. It
 * covers key masks, rectangle overlap, tile types, pack and sprite reading, text slices, saving,
 * triggers, damage, shots and checkpoints. level loads a mission through Phone.play and then sets
 * isPause, so that only the test's own calls such as update and onTrigger change the game. After
 * each test, resume clears any camera-cut actors, unpauses, and reloads the "/l" pack header that
 * the pack and sprite tests replace.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, read straight from its own methods. */
public class RulesTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
    }

    /** Loads a mission and stops the frame loop, so the test alone moves the game. */
    static void level(int mission) {
        // Difficulty 1 before loading, so guards are spawned with hp 1, as the damage test
        // expects.
        game.difficulty = 1;
        GameScreen.isPause = false;
        Phone.play(mission);
        // Pausing stops the frame loop; two frames let a frame that is already running finish.
        GameScreen.isPause = true;
        Phone.frames(2);
    }

    @After
    public void resume() {
        // No camera cut is left to run on a level that the next test unloads.
        game.openedDoor = null;
        game.switchedActor = null;
        GameScreen.isPause = false;
        // Only the header is loaded (false); packsAreRead and spritesRead switch to "/s", which
        // other tests do not expect.
        GameScreen.loadPack("/l", false);
    }

    static Actor first(int kind) {
        for (Actor a : game.actors) {
            if (a != null && a.kind == kind) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void keysMapToTheGameBits() throws Exception {
        // keyToMask is private and static, so it is invoked with a null target.
        Method keyToMask = GameScreen.class.getDeclaredMethod("keyToMask", int.class);
        keyToMask.setAccessible(true);
        // Pairs of key code and mask: SELECT and '5' share 0x10020, each direction has a soft key
        // and a digit, '*' is 0x400, '0' is 1, and -7 and '1' map to nothing.
        int[][] map = {{-22, 0x40000}, {-21, 0x20000}, {-20, 0x10020}, {'5', 0x10020}, {-6, 0x8000}, {'8', 0x8000},
            {-5, 0x4000}, {'6', 0x4000}, {-2, 0x2000}, {'4', 0x2000}, {-1, 0x1000}, {'2', 0x1000}, {'*', 0x400},
            {'0', 1}, {-7, 0}, {'1', 0}};
        for (int[] pair : map) {
            assertEquals("key " + pair[0], pair[1], keyToMask.invoke(null, pair[0]));
        }
    }

    @Test
    public void rectanglesCollideOnlyWhenTheyOverlap() {
        assertTrue(GameScreen.collision(new int[] {0, 0, 10, 10}, new int[] {8, 8, 12, 12}));
        assertTrue(GameScreen.collision(new int[] {0, 0, 10, 10}, new int[] {2, 2, 4, 4}));
        // Touching at x 10 is not an overlap, so a shared edge does not count as a hit.
        assertFalse("right edges are exclusive", GameScreen.collision(new int[] {0, 0, 10, 10}, new int[] {10, 0, 12, 10}));
        assertFalse(GameScreen.collision(new int[] {0, 0, 10, 10}, new int[] {-5, 0, -1, 10}));
        assertFalse(GameScreen.collision(new int[] {0, 0, 10, 10}, new int[] {0, 11, 10, 20}));
    }

    @Test
    public void tileTypesDecideWallsSolidsAndFooting() {
        // 552, 680 and 808 are walls that are also solid and block movement.
        for (int t : new int[] {552, 680, 808}) {
            assertTrue(GameScreen.isWallTile(t) && GameScreen.isSolidTile(t) && Player2.isBlocked(t));
        }
        assertFalse(GameScreen.isWallTile(872));
        assertTrue(GameScreen.isSolidTile(872));
        // 872 is solid but neither a wall nor footing, so Sam cannot stand on it.
        assertFalse("a thin edge is not footing", Player2.isBlocked(872));
        assertTrue("pole tops and ledges are footing", Player2.isBlocked(1000) && Player2.isBlocked(296) && Player2.isBlocked(616));
        assertFalse("bars are not", Player2.isBlocked(744));
        // -1, which tileAt returns outside the map, is not footing, so Sam does not stand on the
        // map's edge.
        assertFalse(Player2.isBlocked(-1));
        level(1);
        assertEquals("outside the map", -1, game.tileAt(-1, 0));
        assertEquals(-1, game.tileAt(0, game.mapHeight));
        // tileAtPixel takes pixel coordinates, while tileAt takes tile column and row.
        assertEquals("the floor", 552, game.tileAtPixel(20, 104));
        assertEquals("the wall's edge", 680, game.tileAt(7, 11));
        assertEquals("a niche", 424, game.tileAt(14, 12));
    }

    @Test
    public void packsAreReadByTheirOffsets() {
        // The current offsets are kept so the test can check that a failed load leaves them in
        // place.
        int[] offsets = GameScreen.entryOffsets;
        assertFalse("a missing pack", GameScreen.loadPack("/missing", true));
        assertSame("keeps the previous offsets", offsets, GameScreen.entryOffsets);
        assertTrue(GameScreen.loadPack("/l", false));
        // Fourteen entries: maps 0 to 5, object lists 6 to 11, tile types 12, and the end offset.
        assertEquals("six maps, six object lists, the tile types and the end", 14, GameScreen.numEntries);
        // With false, only the header and offsets are read and no pack data is kept.
        assertNull("the header only", GameScreen.packData);
        byte[] types = GameScreen.loadEntry(12);
        // The tile-type entry is a count byte of 48 plus two bytes for each type: 2 + 2 × 48 = 98
        // bytes.
        assertEquals(2 + 2 * 48, types.length);
        assertEquals(48, types[0]);
        byte[] objects = GameScreen.loadEntry(6);
        assertEquals("13-byte records", 0, objects.length % 13);
        // Indices below 0 or from numEntries up return null.
        assertNull(GameScreen.loadEntry(-1));
        assertNull(GameScreen.loadEntry(14));
        assertTrue(GameScreen.loadPack("/s", true));
        // With true the whole pack is kept, and its last offset equals the data length.
        assertEquals(GameScreen.entryOffsets[GameScreen.numEntries - 1], GameScreen.packData.length);
    }

    @Test
    public void spritesReadTheirFramesAndRows() {
        GameScreen.loadPack("/s", true);
        Sprite guard = new Sprite();
        assertTrue(guard.loadFrame(8));
        // Frames of widths 12, 12, 24 and 14 lie side by side in the image.
        int[] widths = {12, 12, 24, 14};
        int x = 0;
        for (int f = 0; f < 4; f++) {
            // Each frame takes 6 bytes in frameData: the width at byte 0 and the big-endian x
            // position at bytes 4 and 5. For example, frame 2 starts at 12 + 12 = 24, and the
            // image is 12 + 12 + 24 + 14 = 62 pixels wide.
            assertEquals(widths[f], guard.frameData[f * 6]);
            assertEquals(x, (guard.frameData[f * 6 + 4] << 8 & 0xff00) | (guard.frameData[f * 6 + 5] & 0xff));
            x += widths[f];
        }
        // rowIndex holds two values per action, the frame count and the first slot in rowData.
        assertEquals("twelve actions", 24, guard.rowIndex.length);
        assertEquals("the fire action has three frames", 3, guard.rowIndex[2 * 2]);
        // Each slot in rowData is 4 bytes: frame, ticks, the tick of an event, and the event code.
        int slot = guard.rowIndex[2 * 2 + 1];
        assertEquals("its first frame", 3, guard.rowData[slot * 4]);
        assertEquals("12 in the pack is two ticks", 2, guard.rowData[slot * 4 + 1]);
        assertEquals("an event on its first tick", 0, guard.rowData[slot * 4 + 2]);
        assertEquals("code 0 fires", 0, guard.rowData[slot * 4 + 3]);
        assertEquals(x, guard.image.getWidth());
    }

    @Test
    public void textsAreSlicesOfOneString() {
        assertEquals("Controls", GameScreen.getText(0));
        assertEquals("Loading...", GameScreen.getText(1));
        assertEquals("Easy", GameScreen.getText(GameScreen.difficultyTextBase));
        assertEquals(GameScreen.allText.length(), GameScreen.iTextPos[GameScreen.iTextPos.length - 1]);
        // The English help has 7 on its last page where the Chinese has 5.
        assertEquals(7, GameScreen.helpPages[3][1]);
    }

    @Test
    public void theSaveRecordKeepsProgressAndResetsValuesOutOfRange() throws Exception {
        // save(true) writes the save record and save(false) reads it back, as the two calls below
        // show.
        Method save = GameScreen.class.getDeclaredMethod("save", boolean.class);
        save.setAccessible(true);
        GameScreen.soundStatus = false;
        game.unlockedMissions[0] = 5;
        game.difficultiesUnlocked = 3;
        save.invoke(game, true);
        GameScreen.soundStatus = true;
        game.unlockedMissions[0] = 0;
        game.difficultiesUnlocked = 1;
        save.invoke(game, false);
        assertFalse(GameScreen.soundStatus);
        assertEquals(5, game.unlockedMissions[0]);
        assertEquals(3, game.difficultiesUnlocked);

        RecordStore rms = RecordStore.openRecordStore("SCell", false);
        int id = rms.enumerateRecords(null, null, false).nextRecordId();
        // A record with values out of range: byte 0 = 1 turns sound on, bytes 1 to 3 (9, -1, 6)
        // read as 0, 0, 6, and byte 4 = 2 sets difficultiesUnlocked.
        rms.setRecord(id, new byte[] {1, 9, -1, 6, 2, 0, 0, 0, 0, 0}, 0, 10);
        rms.closeRecordStore();
        save.invoke(game, false);
        assertTrue(GameScreen.soundStatus);
        assertArrayEquals("out of 0..6 reads as 0", new byte[] {0, 0, 6}, game.unlockedMissions);
        assertEquals(2, game.difficultiesUnlocked);
    }

    @Test
    public void triggersOpenDoorsSwitchLiftsRaiseAlarmsAndCountObjectives() {
        level(2);
        Actor door = first(5);
        // Trigger 150 matches no door; 100 opens mission 2's door, setting params[1] and flag
        // 0x20.
        game.onTrigger(150);
        assertNull("no such door", game.openedDoor);
        game.onTrigger(100);
        assertSame(door, game.openedDoor);
        assertEquals(1, door.params[1]);
        assertTrue((door.flags & 0x20) != 0);

        game.sam.alertTimer = 0;
        // Trigger 400 sets Sam's alertTimer to 155 and counts an alert in stats[3].
        game.onTrigger(400);
        assertEquals(155, game.sam.alertTimer);
        assertEquals(1, GameScreen.stats[3]);

        // Trigger 500 is the exit; while objectives are missing it does nothing. 501 sets
        // objectives[0] and opens its page only the first time.
        game.onTrigger(500);
        assertEquals("objectives missing", 0, GameScreen.screen);
        game.onTrigger(501);
        assertTrue(game.objectives[0]);
        assertEquals("its page", 8, GameScreen.screen);
        GameScreen.screen = 0;
        game.onTrigger(501);
        assertEquals("once only", 0, GameScreen.screen);
        GameScreen.screen = 0;
        game.missionTime = 0;
        // Five seconds of play (5000 ms) are banked into missionTime as 5 before trigger 502 opens
        // its page.
        game.currTime = System.currentTimeMillis() - 5000;
        game.onTrigger(502);
        assertEquals(8, GameScreen.screen);
        assertEquals("the time played is banked before the page", 5, game.missionTime);
        game.objectives[1] = game.objectives[2] = true;
        // With all three objectives done, the exit clears mission 2 (screen 10) and queues mission
        // 3 with spawnX -1, so no checkpoint carries over.
        game.onTrigger(500);
        assertEquals(10, GameScreen.screen);
        assertEquals(3, game.nextMission);
        assertEquals("the next mission starts at its own start", -1, game.spawnX);

        game.openedDoor = null;
        level(3);
        Actor lift = first(13);
        // Trigger 300 on mission 3 calls the lift down: params[3] and params[4] become 1.
        game.onTrigger(300);
        assertSame(lift, game.switchedActor);
        assertEquals("down", 1, lift.params[3]);
        assertEquals(1, lift.params[4]);
    }

    @Test
    public void samAndGuardsTakeDamageAndDie() {
        level(1);
        Player2 sam = game.sam;
        // takeDamage returns true while Sam lives: hp goes from 3 to 2 and state becomes 10. A
        // second hit during the cooldown changes nothing.
        assertTrue(sam.takeDamage(1));
        assertEquals(2, sam.hp);
        assertEquals(10, sam.state);
        assertTrue("ignored while the cooldown runs", sam.takeDamage(1));
        assertEquals(2, sam.hp);
        sam.cooldown = 0;
        // With the cooldown cleared, 2 more damage brings hp to 0 and returns false, with state 16
        // and action 25.
        assertFalse(sam.takeDamage(2));
        assertEquals("dies", 16, sam.state);
        assertEquals(25, sam.action);

        Actor guard = first(2);
        assertEquals("hp is the difficulty", 1, guard.hp);
        // A guard with hp 1: the first hit brings hp to 0 (state 10), and the second kills him
        // (state 30, action 6) and counts a kill in stats[1].
        guard.takeDamage(1);
        assertEquals(0, guard.hp);
        assertEquals(10, guard.state);
        guard.takeDamage(1);
        assertEquals(30, guard.state);
        assertEquals(6, guard.action);
        assertEquals(1, GameScreen.stats[1]);

        // A fresh level gives a fresh guard; damage -1 knocks him out (state 20), and params[6]
        // holds a time in seconds after now.
        level(1);
        guard = first(2);
        guard.takeDamage(-1);
        assertEquals("knocked out and hidden", 20, guard.state);
        assertTrue(guard.params[6] > System.currentTimeMillis() / 1000L);
    }

    @Test
    public void aShotStopsAtAWallAndSparksWhereItHit() {
        level(1);
        // A crouched shot of Sam's, fired right from x 44 at the low wall in tile column 7. Its
        // sound is left out: this thread is not the one that plays the game's sounds.
        GameScreen.soundStatus = false;
        // Kind 6 is a shot, created at pixel (44, 91) in fixed point.
        Actor shot = new Actor((byte) 6, -1, game.levelActor, game.sam, 44 << 8, 91 << 8, 0, 0, 0, 0);
        GameScreen.soundStatus = true;
        // The first update stops the shot at the wall (state 32); the second leaves a spark, kind
        // 9, at x 56, y 91.
        shot.update();
        assertEquals("stopped at the wall", 32, shot.state);
        shot.update();
        Actor spark = first(9);
        assertEquals("the spark is at the wall", 56, spark.posX >> 8);
        assertEquals(91, spark.posY >> 8);
    }

    @Test
    public void aCheckpointKeepsStateForTheRetry() {
        level(6);
        Actor checkpoint = first(8);
        Actor door = first(5);
        door.params[1] = 1;
        GameScreen.stats[0] = 2;
        GameScreen.stats[3] = 1;
        game.objectives[1] = true;
        game.sam.posX = 404 << 8;
        game.sam.posY = 103 << 8;
        // With Sam at (404, 103), the checkpoint's update stores his position and the state values
        // set above.
        checkpoint.update();
        assertEquals(404 << 8, game.spawnX);
        assertEquals(103 << 8, game.spawnY);

        // Values changed after the checkpoint, to show which ones spawnLevelActors restores.
        GameScreen.stats[0] = 7;
        GameScreen.stats[4] = 2;
        game.objectives[1] = false;
        game.sam.posX = 20 << 8;
        game.spawnLevelActors();
        assertEquals("shots come back", 2, GameScreen.stats[0]);
        assertEquals(1, GameScreen.stats[3]);
        // The shot count, alert count, objectives, Sam's position and the open door return to
        // their checkpoint values, but the death count is kept.
        assertEquals("deaths keep counting", 2, GameScreen.stats[4]);
        assertTrue(game.objectives[1]);
        assertEquals(404, game.sam.posX >> 8);
        assertEquals("the door stays open", 1, first(5).params[1]);
    }
}
