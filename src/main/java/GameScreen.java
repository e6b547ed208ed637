/*
 * Runs a full-screen MIDP game as one canvas with its own thread: run() calls initialize() once,
 * then paints a frame about every 75 ms until the static screen code becomes -1, when it destroys
 * the MIDlet. Key events only set bits in keysHeld; paint() turns them into one-frame
 * keysJustPressed bits and hands the frame to renderState. There each screen draws itself and
 * moves on by setting screen and timer, and timer serves every screen as its own step counter,
 * with negative values marking first-frame setup. Graphics, sprites, maps and level objects come
 * from pack resources read by loadPack and loadEntry, and the UI pack is copied aside because
 * later loads replace the shared pack fields. A mission is built by loadCurrentLevel and
 * spawnLevelActors into 64 actor slots, advanced by updateLevel and drawGame, and steered by
 * onTrigger values. Sound is one MMAPI player at a time, and unlock progress and the sound setting
 * persist in a record store through save().
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set in initialize; methods here read currLevel, difficulty, sam and objectives through it,
     * which only works once it points at this canvas.
     */
    public static GameScreen instance;

    /** RMS key for saving game data */
    private static final String RMS_KEY = "SCell";

    public static final byte LNG_ZH = 1; //Chinese
    public static final byte LNG_EN = 2; //English

    /**
     * Every UI string of the current language joined into one String; text id n is the slice from
     * iTextPos[n] to iTextPos[n + 1], so the last usable id is iTextPos.length - 2.
     */
    public static String allText = null;
    /**
     * Set by the camera cut on mission 5 when it forces the HUD to the top; the end of the cut
     * flips hudOnTop back and clears it.
     */
    public static boolean hudRestorePending;
    public static int[] iTextPos;
    public static int textCount;
    public static int[][] helpPages;
    /**
     * Set by the options reset; the difficulty menu reads it once to put the highlight back on the
     * first entry, then clears it.
     */
    public static boolean progressReset;
    /**
     * Index ranges into the text table, filled by loadTexts: each Base field is the id of a
     * group's first text and the matching Count its size. The two languages use different bases
     * after the help texts, so code must go through these fields rather than fixed ids.
     */
    public static int aboutLineCount;
    public static int controlsTextBase;
    public static int controlsLineCount;
    public static int helpSection1Base;
    public static int helpSection1Count;
    public static int helpSection2Base;
    public static int helpSection2Count;
    public static int helpSection3Base;
    public static int helpSection3Count;
    public static int helpSection4Base;
    public static int helpSection4Count;
    public static int mainMenuTextBase;
    public static int mainMenuCount;
    public static int gameMenuTextBase;
    public static int gameMenuCount;
    public static int missionNameBase;
    public static int missionCount;
    public static int difficultyTextBase;
    public static int difficultyCount;
    public static int briefingTextBase;
    public static int briefingTextCount;
    public static int optionsTextBase;
    public static int optionsCount;
    /**
     * The one font set on every frame by paint; runMenu and the briefing measure text with it, so
     * measured widths match what is drawn.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Keys that went down since the previous painted frame, computed in paint from keysHeld and
     * keysPrevious; screens test it so a press acts only once.
     */
    static int keysJustPressed = 0;
    /**
     * Bits from keyToMask for the keys now held, changed by the key event callbacks and read once
     * per frame by paint.
     */
    private static int keysHeld = 0;
    private static int keysSpare = 0;
    static int keysPrevious = 0;
    /**
     * Screen code dispatched by renderState: 0 play, 1 intro, 2 enter play, 3 load or finish a
     * mission, 4 main menu, 5 mission select, 6 options, 7 about, 8 briefing, 10 mission results,
     * 11 failure or game over, 12 difficulty, 13 help, 14 camera cut, 16 pause menu. -1 ends the
     * loop in run.
     */
    static int screen = -1;
    static boolean isPause = false;
    /**
     * Private copy of the UI pack's data and tables, made in initialize, that loadImage reads; it
     * stays valid after loadPack replaces packData, entryOffsets and entrySizes.
     */
    static byte[] uiPackData = null;
    static int[] uiEntryOffsets = null;
    static int[] uiEntrySizes = null;
    /**
     * Resource name of the last pack given to loadPack; loadEntry reopens this resource for every
     * entry it reads.
     */
    static String packFileName;
    /**
     * Counts the offsets in the pack header, not the entries: the last offset marks the end of the
     * data, so only numEntries - 1 entries have a size.
     */
    static int numEntries;
    static int[] entryOffsets;
    /**
     * Bytes before the data: a 2-byte count plus 4 bytes per offset. loadEntry adds it to an
     * entry's offset because the offsets count from the start of the data.
     */
    static int headerSize;
    static int[] entrySizes;
    /**
     * Whole data part of the current pack when it was loaded with loadAll, otherwise null.
     */
    static byte[] packData;
    /**
     * Parent of every level actor and holder of the camera: scrollCamera stores the camera
     * position in its posX and posY, and buildForeground and drawGame read it back from there.
     */
    Actor levelActor;
    /**
     * 1-based mission that screen 3 loads next; values 1 to 6 load a mission, and the 7 set after
     * mission 6 leads to the closing briefing.
     */
    int nextMission;
    /**
     * Best result per mission in slots 0 to 5, stored as difficulty + 1 by the results screen, and
     * the last chosen difficulty in slot 10. save does not write it, so it lasts only while the
     * app runs.
     */
    byte[] missionProgress;
    /**
     * For each difficulty, the highest 0-based mission index that may be started; clearing mission
     * n (1-based) raises it to n, which unlocks the next one. save keeps it.
     */
    byte[] unlockedMissions = new byte[3];
    byte difficulty;
    /**
     * How many difficulty entries, counted from the first, can be chosen; starts at 1 and grows,
     * up to 3, when the final mission is completed at the highest unlocked difficulty.
     */
    byte difficultiesUnlocked;
    /**
     * Highlighted entry of the current menu, wheel or list; screens reset it on their first frame.
     */
    byte selection;
    /**
     * Done flags for the current mission's three objectives, set by triggers 501 to 503; trigger
     * 500 ends the mission only when all three are true.
     */
    boolean[] objectives;
    boolean inGame;
    Player2 sam;
    /**
     * Start of the current frame in ms; run then reuses it to hold how long the frame took.
     */
    long sTime;
    /**
     * Play time in whole seconds, added to from currTime whenever play stops (pause, briefing,
     * results); currTime is reset when play starts again.
     */
    long missionTime;
    long currTime;
    /**
     * 1-based number of the loaded mission; screen 5 also uses it as the scroll offset of the
     * mission wheel, and loadCurrentLevel sets it again.
     */
    int currLevel;
    int modeFlags;
    /**
     * Counts frames; drawBackground wraps it at 180 so that frameCounter * 2 is a radar angle, and
     * play, the camera cut and the mission wheel use it for blinking and colour cycles.
     */
    int frameCounter;
    /**
     * Step counter of the current screen, set by whatever changes screen; -1 usually asks for
     * first-frame setup, and initialize steps it from -4 to 0 to pick the loading picture.
     */
    static int timer;
    Image imgSplash;
    Image imgTitle;
    Image imgBk;
    /**
     * A non-null value after an update makes screen 0 switch to the camera cut of screen 14;
     * onTrigger sets them, and the cut clears them when it ends.
     */
    Actor openedDoor = null;
    Actor switchedActor = null;
    /**
     * Graphics from getGraphics in the constructor, used to paint during initialize and to draw
     * the last frame before pausing.
     */
    Graphics g = null;
    static int[] briefingBuffer = null;
    static byte skipState = 1;
    // radar blips: start angle, x, y
    static final int[] radarBlips = {40, 30, 50, 197, 0, 68, 265, 20, 90, 287, 30, 80};
    /**
     * View offset in pixels that run applies as a translation: 0, or -12 while drawGame has
     * scrolled the view down for Sam. Screens that need the full view reset it to 0.
     */
    static int scrYOffset = 0;
    /**
     * Translation that run applied for the current frame; drawing code subtracts it from y to
     * place things at fixed screen rows. Example: with -12 the HUD at the top is drawn at y 12,
     * which lands on screen row 0.
     */
    static int lastScrYOffset = 0;
    /**
     * 64 fixed slots; slot order is update and draw order, and a null slot is free for addActor.
     */
    Actor[] actors;
    /**
     * Up to 5 actors that were on screen after the last camera move and have category bit 0 set;
     * scrollCamera rebuilds it.
     */
    Actor[] visibleActors;
    int tileWidth;
    int tileHeight;
    int tileTypeCount;
    /**
     * Type per tile id from entry 12 of "/l", normalised by loadMap and looked up by tileAt.
     */
    short[] tileTypes;
    int mapWidth;
    int mapHeight;
    /**
     * Map cells, row-major with width mapWidth; each value picks a cell of imgTiles (low 4 bits
     * the column, the rest the row) and indexes tileTypes.
     */
    short[] mapTiles;
    Image imgTiles;
    /**
     * Off-screen buffer of 17 x 16 tiles (136 x 128 px) drawn by scrollCamera; drawGame shows it
     * shifted 4 px left.
     */
    Image back;
    Image imgSky;
    /**
     * Level object records from "/l", 13 bytes each, decoded by spawnLevelActors on every spawn
     * and respawn.
     */
    byte[] levelObjects;
    /**
     * Mission counters: the results screen reads [0] shots, [1] kills, [3] alarms and [4] deaths.
     * A checkpoint restart restores only [0] to [3], so [4] keeps counting.
     */
    static short[] stats;
    /**
     * Sam's flags to restore on a checkpoint restart; only a type-0 record met while a checkpoint
     * is set reads them.
     */
    int savedSamFlags;
    /**
     * Checkpoint in fixed point, pixels << 8; -1 in both means none, so a restart then begins from
     * the level's first Sam record.
     */
    int spawnX;
    int spawnY;
    /**
     * Copies of stats and objectives kept for the checkpoint, read back by spawnLevelActors.
     */
    short[] savedStats;
    /**
     * 18 values read as six groups of three; loadCurrentLevel sets them to -1 except the third of
     * each group, which starts at 0.
     */
    short[] objectStates;
    /**
     * Six pairs of door id and door state; spawnLevelActors gives a door with id 100 to 199 the
     * state stored under its id, and id -1 marks an unused pair.
     */
    short[] doorStates;
    boolean[] savedObjectives;
    /**
     * 1-based mission whose briefing screen 8 shows; 7 selects the closing text after the last
     * mission.
     */
    byte currentMission;
    Image imgHUD;
    /**
     * HUD slide step, 6 down to 0; while it is non-zero the HUD is drawn at both its old and its
     * new edge, each 2 px per step away from its resting place.
     */
    int hudSlide = 0;
    /**
     * Frame counts for HUD moves: a count reaching 1 arms a move, which then happens on a later
     * frame where Sam's y is unchanged.
     */
    int hudTopCount = 0;
    int hudBottomCount = 0;
    /**
     * True while the HUD rests at the top; drawGame moves it down when Sam stands near the top,
     * and spawnLevelActors puts it back.
     */
    static boolean hudOnTop = true;
    static int lastSamY = 0;
    static boolean showLabel = false;
    static int labelBlink = 0;
    /**
     * Sound on or off, kept in byte 0 of the saved record; playSound does nothing while it is
     * false.
     */
    static boolean soundStatus = true;
    /**
     * One slot per sound: 0 to 11 are MIDI resources named "/" + n + ".mid", 12 and 13 WAV
     * resources named "/" + n + ".wav". stopSound nulls a slot and playSound fills it again.
     */
    static InputStream[] soundStreams = new InputStream[14];
    static Player[] soundPlayers = new Player[14];
    /**
     * Slot of the sound last started, or -1; only one sound plays at a time.
     */
    static int currentPlay = -1;
    static Image imgForeground;
    /**
     * Foreground frame per on-screen tile, 16 x 16 row-major, -1 for none; built by
     * buildForeground and drawn by drawForeground.
     */
    static byte[] foregroundTiles = new byte[256];
    /**
     * True for a row with at least one foreground piece, so drawForeground can skip empty rows.
     */
    static boolean[] foregroundRows = new boolean[16];
    /**
     * Platform locale as read by detectLanguage.
     */
    public static String locale;
    public static byte currentLang = LNG_ZH;
    public static boolean startupFlag = true;

    /**
     * Returns text id as the slice of allText between its start and the next text's start;
     * loadTexts must run first, and id must be below iTextPos.length - 1.
     */
    public static String getText(int id) {
        return allText.substring(iTextPos[id], iTextPos[id + 1]);
    }

    /**
     * Length of text id without building the substring; the briefing uses it each frame to know
     * how far typing has got, and 0 marks an empty text.
     */
    public static int getTextLength(int id) {
        return iTextPos[id + 1] - iTextPos[id];
    }

    /**
     * id is 1-based into the UI pack copy kept in uiPackData, so it still works after other packs
     * replace packData. Returns null if the image cannot be made.
     */
    static Image loadImage(int id) {
        try {
            // Entry id - 1 spans uiEntrySizes[id - 1] bytes from its offset in the data part; any
            // failure, such as an id past the table, gives null.
            return Image.createImage(uiPackData, uiEntryOffsets[id - 1], uiEntrySizes[id - 1]);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Opens a pack resource and reads its header: a little-endian 16-bit count, then that many
     * little-endian 32-bit offsets into the data part, the last one being the data length. With
     * loadAll the whole data part is also read into packData; otherwise packData stays null and
     * loadEntry reads entries on demand. Returns false only when the resource is missing; a short
     * or broken header is swallowed.
     */
    static boolean loadPack(String fileName, boolean loadAll) {
        // The names start with "/", so they are looked up from the root of the application's
        // resources.
        InputStream is = fileName.getClass().getResourceAsStream(fileName);
        packFileName = fileName;
        // The previous pack's data is dropped and collected before the new one is allocated, so
        // old and new data need not fit in memory together.
        packData = null;
        System.gc();
        if (is == null) {
            return false;
        }
        try {
            // read() gives 0..255, or -1 at end of stream, which & 0xff turns into 255.
            numEntries = is.read() & 0xff;
            numEntries += (is.read() & 0xff) << 8;
            headerSize = 2 + 4 * numEntries;
            entryOffsets = new int[numEntries];
            entrySizes = new int[numEntries];
            for (int i = 0; i < numEntries; i++) {
                entryOffsets[i] = is.read() & 0xff;
                entryOffsets[i] += (is.read() & 0xff) << 8;
                entryOffsets[i] += (is.read() & 0xff) << 16;
                entryOffsets[i] += (is.read() & 0xff) << 24;
                // An entry's size is the gap to the next offset; entrySizes[numEntries - 1] stays
                // 0 because the last offset only marks the end. Example: offsets 0, 120, 300 give
                // sizes 120, 180 and 0.
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
        } catch (Exception ex) {
        }
        if (loadAll) {
            try {
                // The last offset is the data length, so this reads exactly the data part; with no
                // offsets the index -1 throws, is caught, and packData stays null.
                packData = new byte[entryOffsets[numEntries - 1]];
                new DataInputStream(is).readFully(packData);
            } catch (Exception ex) {
            }
        }
        try {
            is.close();
        } catch (Exception ex) {
        }
        System.gc();
        return true;
    }

    /**
     * Reads one entry of the pack last given to loadPack by reopening its resource and skipping
     * the header plus the entry's offset, so it works when loadPack ran with loadAll false.
     * Returns null for an index outside 0..numEntries - 1 or when the resource can't be opened;
     * the last index gives an empty array because its size is 0.
     */
    static byte[] loadEntry(int index) {
        if (index >= 0 && index < numEntries) {
            InputStream stream = null;
            byte[] buf = null;
            try {
                stream = packFileName.getClass().getResourceAsStream(packFileName);
                stream.skip(entryOffsets[index] + headerSize);
                buf = new byte[entrySizes[index]];
                new DataInputStream(stream).readFully(buf);
            } catch (Exception ex) {
            }
            // Closing runs even after a failed read; a null stream throws here and is swallowed.
            try {
                stream.close();
            } catch (Exception ex) {
            }
            return buf;
        }
        return null;
    }

    /**
     * Order matters: language, then texts, then the UI pack. That pack is copied into uiPackData,
     * uiEntryOffsets and uiEntrySizes, because the "/s" and "/l" loads below replace packData and
     * the offsets.
     */
    void initialize() {
        detectLanguage();
        loadTexts();
        // English picks the "/p_EN" UI pack, any other language "/p".
        if (currentLang == LNG_EN) {
            loadPack("/p_EN", true);
        } else {
            loadPack("/p", true);
        }

        uiPackData = new byte[packData.length];
        uiEntryOffsets = new int[entryOffsets.length];
        uiEntrySizes = new int[entrySizes.length];

        System.arraycopy(packData, 0, uiPackData, 0, uiPackData.length);
        System.arraycopy(entryOffsets, 0, uiEntryOffsets, 0, uiEntryOffsets.length);
        System.arraycopy(entrySizes, 0, uiEntrySizes, 0, uiEntrySizes.length);

        // 14 bytes; the results screen writes slots 0 to 5, and the difficulty menu reads and
        // writes slot 10.
        missionProgress = new byte[14];

        // Screen 1 is the intro, but painting inside this method goes straight through paint, with
        // timer set to a loading stage before each step.
        screen = 1;
        instance = this;
        isPause = false;
        inGame = false;
        progressReset = false;
        nextMission = 0;
        frameCounter = 0;
        timer = -1;
        selection = 0;
        // Defaults for a first run; save(false) below replaces soundStatus, unlockedMissions and
        // difficultiesUnlocked when a record exists.
        difficulty = 1;
        difficultiesUnlocked = 1;
        imgTitle = null;

        try {
            imgBk = Image.createImage("/a");
        } catch (Exception ex) {
        }

        imgSplash = loadImage(21);
        try {
            imgTiles = Image.createImage("/t");
        } catch (Exception ex) {
        }
        objectives = new boolean[3];
        for (int i = 0; i < 3; i++) {
            objectives[i] = false;
        }
        // Reads the saved record before the first frame, so the sound setting applies from the
        // start.
        save(false);
        // Stage -4 draws image 21 on white and, in the same renderState branch, creates the sound
        // players; the frame is flushed and held for a second.
        timer = -4;
        paint(g);
        flushGraphics();
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        // Stage -3 puts the controls text on screen, and it stays there while the sprite pack
        // loads.
        timer = -3;
        paint(g);
        flushGraphics();
        imgSplash = null;
        System.gc();
        imgSplash = loadImage(28);
        // "/s" is loaded in full just before the sprites load. "/l" stays header-only, and loadEntry
        // reads the levels from it.
        loadPack("/s", true);
        Sprite.initPool(0, 17);
        for (int i = 0; i < 18; i++) {
            Sprite.loadSprite(i);
        }
        // Stage -2 repaints the same text once the sprites are in memory; "/l" is then opened
        // header-only and Sam is created.
        timer = -2;
        paint(g);
        flushGraphics();
        imgSplash = null;
        System.gc();
        loadPack("/l", false);
        sam = new Player2();
        sam.initialize();
        // At stage -1 imgTitle is already set, so the title appears at y 46 + 4 = 50; timer 0 then
        // starts its scroll in run's frames.
        timer = -1;
        // These come from the UI pack copy, not from "/l".
        imgTitle = loadImage(24);
        imgForeground = loadImage(27);
        paint(g);
        flushGraphics();
        timer = 0;
    }

    // menu: 0 main menu, 1 in-game menu, 2 difficulty, 3 options
    void runMenu(Graphics graphics, int menu) {
        int textBase = 0;
        int itemCount = 0;
        int enabledCount = 0;
        int y;
        if (menu == 1) {
            // lastScrYOffset is the translation run() last applied. Subtracting it keeps the menu
            // at fixed screen rows while the view is scrolled.
            y = 65 - lastScrYOffset;
        } else {
            y = 77 - lastScrYOffset;
        }
        // Menus draw inside the 128 x 116 area above the soft-key labels, which sit at y 120.
        graphics.setClip(0, 0, 128, 116);
        switch (menu) {
            case 0:
                textBase = mainMenuTextBase;
                // Entries are one fewer than the group's texts; in menus 1 and 3 the extra last
                // text replaces the sound entry's label while sound is off.
                itemCount = enabledCount = mainMenuCount - 1;
                if (timer == -1) {
                    selection = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                }
                break;
            case 1:
                textBase = gameMenuTextBase;
                itemCount = enabledCount = gameMenuCount - 1;
                // Pause menu entries start 9 px above the base row, inside the box drawn by screen
                // 16.
                y -= 15;
                y += 6;
                if (timer == -1) {
                    selection = 0;
                }
                break;
            case 2:
                textBase = difficultyTextBase;
                // All difficulty entries are drawn, but only the first difficultiesUnlocked can be
                // highlighted; the rest are drawn red.
                itemCount = difficultyCount;
                enabledCount = difficultiesUnlocked;
                y += 15;
                if (timer == -1) {
                    // The highlight starts on the last chosen difficulty from missionProgress[10],
                    // capped at 2, the last entry.
                    difficulty = missionProgress[10];
                    if (difficulty > 2) {
                        difficulty = 2;
                    }
                    selection = difficulty;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                }
                // After a progress reset only the first difficulty is unlocked, so the highlight
                // is forced back to it.
                if (progressReset) {
                    selection = 0;
                    progressReset = false;
                }
                break;
            case 3:
                textBase = optionsTextBase;
                itemCount = enabledCount = optionsCount - 1;
                if (timer == -1) {
                    selection = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                }
                break;
            default:
                break;
        }
        // Moves timer off -1 so the setup above runs on the first frame only.
        if (timer == -1) {
            timer++;
        }
        // Enabled entries are drawn green (0xC000), locked ones red.
        for (int i = 0; i < itemCount; i++) {
            graphics.setColor(0xC000);
            if (i >= enabledCount) {
                graphics.setColor(0xC00000);
            }
            // y + 28 - 1 equals y + 2 * 15 - 3, the row of entry 2, and y + 28 - 1 - 15 equals y +
            // 0 * 15 - 3 + 15, entry 0's row in options, so the off label takes the sound entry's
            // place.
            if (i == 2 && !soundStatus && menu == 1) {
                graphics.drawString(getText(textBase + itemCount), 64, y + 28 - 1, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (i == 0 && !soundStatus && menu == 3) {
                graphics.drawString(getText(textBase + itemCount), 64, y + 28 - 1 - 15, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (menu == 3) {
                graphics.drawString(getText(textBase + i), 64, y + i * 15 - 3 + 15, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                graphics.drawString(getText(textBase + i), 64, y + i * 15 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        graphics.setColor(0xC0C0C0);
        // Soft-key labels: in English the left one is Exit on the main menu and Back elsewhere,
        // and the right one is OK, or Change in options; Chinese uses its own strings at x -1 and
        // 129. The pause menu has none.
        if (menu != 1) {
            if (menu == 0) {
                if (currentLang == LNG_ZH) {
                    graphics.drawString("\u9000\u51fa", -1, 120, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    graphics.drawString("Exit", 0, 120, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else if (currentLang == LNG_ZH) {
                graphics.drawString("\u8fd4\u56de", -1, 120, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                graphics.drawString("Back", 0, 120, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (menu != 3) {
                if (currentLang == LNG_ZH) {
                    graphics.drawString("\u786e\u5b9a", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    graphics.drawString("OK", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else if (currentLang == LNG_ZH) {
                graphics.drawString("\u4fee\u6539", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                graphics.drawString("Change", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The highlighted label is chosen the same way as in the list, so a highlighted sound
        // entry shows the off text while sound is off.
        String label = getText(selection == 0 && !soundStatus && menu == 3 || selection == 2 && !soundStatus && menu == 1
                ? textBase + itemCount : textBase + selection);
        int length = label.length();
        // x starts 4 px left of the centred position and each char is drawn at x + 4, so the label
        // is centred on x 64 like the list.
        int x = 60 - font.stringWidth(label) / 2;
        // selected item: a highlight wave runs over the letters
        for (int i = 0; i < length; i++) {
            // shade is the distance, 0 to 8, of letter i from the wave position timer on a 16-step
            // cycle: (i - timer) & 0xf, folded above 8. Example: i 3 and timer 1 give 2, colour
            // 0xFFFFFF - 0x402040 = 0xBFDFBF. At 8 the product 0x1008100 would exceed 0xFFFFFF, so
            // plain green 0x8000 is used.
            int shade = (i - timer) & 0xf;
            if (shade > 8) {
                shade = 16 - shade;
            }
            if (shade != 8) {
                graphics.setColor(0xFFFFFF - 0x201020 * shade);
            } else {
                graphics.setColor(0x8000);
            }
            if (menu == 3) {
                graphics.drawChar(label.charAt(i), x + 4, y + selection * 15 - 3 + 15, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                graphics.drawChar(label.charAt(i), x + 4, y + selection * 15 - 3, Graphics.LEFT | Graphics.BOTTOM);
            }
            x += font.substringWidth(label, i, 1);
        }
        // timer cycles 0 to 15, one step per frame, matching the & 0xf above.
        timer++;
        if (timer >= 16) {
            timer = 0;
        }
        // 0x1004 holds the bit 0x1000 that keyToMask gives for '2' and code -1; moving up from the
        // first entry wraps to the last enabled one.
        if ((keysJustPressed & 0x1004) != 0) {
            selection--;
            if (selection < 0) {
                selection = (byte) (enabledCount - 1);
            }
        }
        // 0x8100 holds the bit 0x8000 given for '8' and code -6; moving down past the last enabled
        // entry wraps to the first.
        if ((keysJustPressed & 0x8100) != 0) {
            selection++;
            if (selection > enabledCount - 1) {
                selection = 0;
            }
        }
        // 0x20000 (code -21) is back: the pause menu returns to play, the main menu sets screen -1
        // so run ends the app, and difficulty and options return to the main menu.
        if ((keysJustPressed & 0x20000) != 0) {
            playSound(7);
            if (menu != 2 && menu != 3) {
                if (menu == 1) {
                    screen = 0;
                } else {
                    screen = -1;
                }
            } else {
                timer = -1;
                screen = 4;
            }
        }
        // 0x50020 covers code -22 (0x40000) and the 0x10020 bits of '5' or code -20. The click is
        // skipped for the sound entries because the toggle plays its own click, and only when
        // sound comes on.
        if ((keysJustPressed & 0x50020) != 0) {
            if (menu == 2 || menu == 0 || menu == 3 && selection != 0 || menu == 1 && selection != 2) {
                playSound(7);
            }
            switch (menu) {
                case 0:
                    switch (selection) {
                        case 0:
                            // timer -1 lets the next screen run its first-frame setup: 12
                            // difficulty, 13 help page 0, 6 options, 7 about.
                            timer = -1;
                            screen = 12;
                            break;
                        case 1:
                            timer = -1;
                            screen = 13;
                            break;
                        case 2:
                            timer = -1;
                            screen = 6;
                            break;
                        case 3:
                            timer = -1;
                            screen = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (selection) {
                        case 0:
                            // Resume goes through screen 2, which clears the view and frees the
                            // title before falling into play.
                            timer = 0;
                            screen = 2;
                            break;
                        case 1:
                            // The title image was freed when play started, so it is loaded again
                            // for the main menu.
                            imgTitle = null;
                            System.gc();
                            imgTitle = loadImage(24);
                            timer = -1;
                            scrYOffset = 0;
                            screen = 4;
                            break;
                        case 2:
                            // Turning sound off stops the current player, turning it on plays the
                            // click; the setting is saved at once.
                            soundStatus = !soundStatus;
                            if (soundStatus) {
                                playSound(7);
                            }
                            if (!soundStatus) {
                                stopSound(currentPlay);
                            }
                            save(true);
                            break;
                        case 3:
                            timer = -1;
                            screen = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    timer = -1;
                    // The chosen difficulty is remembered in missionProgress[10] for the next
                    // visit, and the mission wheel opens.
                    difficulty = selection;
                    screen = 5;
                    missionProgress[10] = difficulty;
                    break;
                case 3:
                    switch (selection) {
                        case 0:
                            soundStatus = !soundStatus;
                            if (soundStatus) {
                                playSound(7);
                            }
                            if (!soundStatus) {
                                stopSound(currentPlay);
                            }
                            save(true);
                            break;
                        case 1:
                            // Reset relocks everything: only mission 1 at each difficulty and only
                            // the first difficulty. It is saved at once, then the main menu shows,
                            // and the next difficulty visit sees progressReset.
                            unlockedMissions[0] = 0;
                            unlockedMissions[1] = 0;
                            unlockedMissions[2] = 0;
                            difficultiesUnlocked = 1;
                            difficulty = 1;
                            progressReset = true;
                            save(true);
                            timer = -1;
                            screen = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs one frame of the current screen: each case draws, reads keysJustPressed and may set
     * screen and timer for the next frame. Two cases fall through on purpose: 2 into 0, and 3 into
     * 8 after loading.
     */
    void renderState(Graphics graphics) {
        switch (screen) {
            // Entering play: one black frame, the title freed, then the fall-through into case 0
            // draws the first game frame right away.
            case 2:
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 116);
                graphics.fillRect(0, 0, 128, 116);
                imgTitle = null;
                System.gc();
                inGame = true;
                frameCounter = 0;
                screen = 0;
            case 0:
                // 0x40000 (code -22) pauses: the game is drawn once more, and the pause box of
                // screen 16 goes over it.
                if ((keysJustPressed & 0x40000) != 0) {
                    drawGame(graphics);
                    timer = -1;
                    screen = 16;
                } else {
                    // Actors update first, then the view is drawn; an update that opens a door or
                    // flips a switch through onTrigger is seen right after, and the camera cut
                    // starts on the next frame.
                    updateLevel();
                    drawGame(graphics);
                    graphics.setClip(0, 0, 128, 128);
                    // Subtracting lastScrYOffset pins the bottom of imgBk at screen row 116
                    // whatever the scroll.
                    graphics.drawImage(imgBk, 128, 116 - lastScrYOffset,
                            Graphics.BOTTOM | Graphics.RIGHT);
                    if (openedDoor != null || switchedActor != null) {
                        timer = -1;
                        screen = 14;
                        playSound(9);
                    }
                    frameCounter++;
                }
                break;
            case 1:
                graphics.setClip(0, 0, 128, 116);
                // timer -4 shows image 21 and loads the sounds, and -3 and up show the controls
                // text. Once imgTitle is set it scrolls up 4 px per frame. Any key skips to 11,
                // which opens the main menu.
                if (imgSplash != null && timer == -4) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 128, 116);
                    graphics.drawImage(imgSplash, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                    loadSounds();
                }
                if (timer >= -3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    graphics.setColor(0xFFFFFF);
                    for (int i = 0; i < controlsLineCount; i++) {
                        graphics.drawString(getText(controlsTextBase + i), 64, 1 + i * 14, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (imgTitle != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    // Title y is 46 - 4 * timer: at timer 10, the last step drawn, it reaches y 6,
                    // where the main menu draws the same image.
                    graphics.drawImage(imgTitle, 0, 46 - timer * 4, 0);
                }
                // Negative stages belong to initialize, which advances them itself; only from 0
                // does this screen count frames.
                if (timer > -1) {
                    timer++;
                    if (keysJustPressed != 0) {
                        timer = 11;
                    }
                }
                if (timer == 11) {
                    playSound(1);
                    timer = -1;
                    screen = 4;
                }
                break;
            case 3:
                // Two-frame mission switch. With timer 0 the old level is unloaded; for missions 1
                // to 6 a loading text is drawn and the frame returns with timer 1, so the text is
                // on screen before the slow load on the next frame. Any other nextMission, such as
                // the 7 set after mission 6, moves currentMission on to the closing briefing.
                if (timer == 0) {
                    inGame = false;
                    imgTitle = null;
                    if (levelActor != null) {
                        unloadCurrentLevel();
                        levelActor = null;
                    }
                    System.gc();
                    if (nextMission <= 6 && nextMission > 0) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 128, 116);
                        graphics.fillRect(0, 0, 128, 116);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(getText(1), 64, 58, Graphics.TOP | Graphics.HCENTER);
                        timer = 1;
                        return;
                    }
                    timer = 0;
                    currentMission++;
                    scrYOffset = 0;
                    screen = 8;
                    // Finishing the run at the highest unlocked difficulty unlocks the next one,
                    // up to 3 entries. Example: difficultiesUnlocked 1 and difficulty 0 give 2.
                    if (difficultiesUnlocked == difficulty + 1 && difficultiesUnlocked < 3) {
                        difficultiesUnlocked++;
                    }
                    save(true);
                    break;
                }
                // Second frame: load the mission, reset the mission clock, and fall through into
                // case 8 to start the briefing.
                if (nextMission <= 6 && nextMission > 0) {
                    loadCurrentLevel(nextMission);
                    currLevel = nextMission;
                    scrYOffset = 0;
                    screen = 8;
                    timer = 0;
                    missionTime = 0L;
                }
            case 8: {
                // mission briefing, typed out line by line; timer = line * 1000 + typed characters
                if (timer < -1) {
                    timer = -1;
                }
                int missionIndex = currentMission - 1;
                int line = timer / 1000;
                int chars = timer % 1000;
                int textX = 0;
                int textY = 0;
                int pause = 0;
                if (briefingBuffer == null) {
                    briefingBuffer = new int[528];
                }
                if (keysJustPressed != 0) {
                    skipState = 1;
                    if (timer >= 0 && (line != 4 || chars - 1 < getTextLength(briefingTextBase + 5 - 1 + missionIndex * 5))) {
                        timer = -1;
                    } else {
                        if (currentMission <= 6) {
                            timer = 0;
                            screen = 2;
                            // currTime restarts the mission clock; missionTime already holds the
                            // earlier seconds.
                            currTime = System.currentTimeMillis();
                        } else {
                            currentMission = 1;
                            imgTitle = loadImage(24);
                            timer = -1;
                            screen = 4;
                        }
                        briefingBuffer = null;
                        System.gc();
                    }
                    return;
                }
                // Setup on the first typing frame and for the full page: two bevelled panels, and
                // image 18 in the small box at the top right.
                if (timer == 0 || timer == -1) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.fillRect(0, 0, 128, 116);
                    drawFrame(graphics, 1, 1, 100, 29);
                    drawFrame(graphics, 1, 31, 126, 115);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(102, 2, 24, 26);
                    Image image = loadImage(18);
                    graphics.setClip(103, 3, 22, 24);
                    graphics.drawImage(image, 103, 3, 0);
                }
                if (timer >= 0) {
                    graphics.setClip(0, 0, 128, 116);
                    switch (line) {
                        case 0:
                            graphics.setClip(5, 0, 93, 116);
                            textY = 10;
                            textX = 7;
                            pause = 0;
                            break;
                        case 1:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 37;
                            textX = 64 - font.stringWidth(getText(briefingTextBase + 1 + missionIndex * 5)) / 2;
                            pause = 15;
                            break;
                        case 2:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 53;
                            textX = 7;
                            pause = 15;
                            break;
                        case 3:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 68;
                            textX = 7;
                            pause = 15;
                            break;
                        case 4:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 83;
                            textX = 7;
                            pause = 15;
                            break;
                        case 5:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 37;
                            textX = 12;
                            pause = 15;
                            break;
                        case 6:
                            graphics.setClip(5, 0, 119, 116);
                            textY = 52;
                            textX = 12;
                            pause = 15;
                            break;
                        default:
                            break;
                    }
                    // While the line has characters left, character chars - 1 is drawn in black on
                    // a cell cleared to the panel colour, then a black cursor block goes one
                    // character further unless that was the last one. chars 0 only blacks the
                    // first cursor cell.
                    if (chars - 1 < getTextLength(briefingTextBase + line + missionIndex * 5)) {
                        if (chars - 1 >= 0) {
                            int cursorX = textX + font.substringWidth(getText(briefingTextBase + line + missionIndex * 5), 0, chars - 1);
                            graphics.setColor(0x83906A);
                            graphics.fillRect(cursorX + 2, textY + 1, 8, 10);
                            graphics.setColor(0);
                            graphics.drawChar(getText(briefingTextBase + line + missionIndex * 5).charAt(chars - 1), cursorX, textY, 0);
                            if (chars != getTextLength(briefingTextBase + line + missionIndex * 5)) {
                                graphics.fillRect(font.substringWidth(getText(briefingTextBase + line + missionIndex * 5), chars - 1, 1)
                                        + cursorX + 2, textY + 1, 8, 10);
                            }
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(textX + 2, textY + 1, 8, 10);
                        }
                    } else {
                        int cursorX = textX + font.stringWidth(getText(briefingTextBase + line + missionIndex * 5));
                        if (line != 0) {
                            if (timer % 6 <= 2) {
                                graphics.setColor(0x83906A);
                            } else {
                                graphics.setColor(0);
                            }
                            graphics.fillRect(cursorX + 2, textY + 1, 8, 10);
                        }
                        if (chars - 1 >= getTextLength(briefingTextBase + line + missionIndex * 5) + pause) {
                            if (line != 4) {
                                graphics.setColor(0x83906A);
                                graphics.fillRect(cursorX + 2, textY + 1, 8, 10);
                                timer = (line + 1) * 1000;
                            } else {
                                timer = 4036 - (line * 1000 + 36) % 6 + timer % 6;
                            }
                        }
                    }
                    timer++;
                    break;
                }
                // Full page: all five lines at once in black, then timer -2; the check at the top
                // turns -2 back into -1, so the page is redrawn each frame until a key.
                if (timer == -1) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.drawString(getText(briefingTextBase + 0 + missionIndex * 5), 7, 10, 0);
                    graphics.drawString(getText(briefingTextBase + 1 + missionIndex * 5), 64, 37, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(getText(briefingTextBase + 2 + missionIndex * 5), 7, 53, 0);
                    graphics.drawString(getText(briefingTextBase + 3 + missionIndex * 5), 7, 68, 0);
                    graphics.drawString(getText(briefingTextBase + 4 + missionIndex * 5), 7, 83, 0);
                    if (currentMission <= 6) {
                        // tick the objectives already done
                        for (int j = 2; j <= 3; j++) {
                            if (getTextLength(briefingTextBase + j + missionIndex * 5) > 0 && objectives[j - 2]) {
                                graphics.fillRect(10, 32 + 13 * j, 4, 8);
                            }
                        }
                    }
                    timer = -2;
                }
                break;
            }
            case 4:
                // Main menu: radar, menu entries, then the title over them.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                drawBackground(graphics);
                runMenu(graphics, 0);
                graphics.drawImage(imgTitle, 0, 6, 0);
                break;
            case 5: {
                // mission select wheel
                if (timer == -1) {
                    System.gc();
                    timer = 0;
                    currLevel = 0;
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.fillRect(0, 0, 128, 116);
                    // The wheel opens on the highest unlocked mission at this difficulty.
                    selection = (byte) ((0 + unlockedMissions[difficulty]) % 6);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.fillRect(40, 36, 50, 80);
                // Six names on rows 14 px apart from y 60; row i shows mission (selection + i + 3)
                // % missionCount, so row 3 shows selection itself: (selection + 6) % 6. Brightness
                // rises from 0 at y 60 to 255 at y 96 and falls after; row 3 at y 102 gets 255 -
                // 255 * 6 / 42 = 219.
                for (int i = 0; i < 6; i++) {
                    int itemY = 60 + i * 14;
                    int level = 0;
                    // timer 1 and 2 are the two scroll directions; currLevel, reused as the
                    // offset, grows by 2 per frame.
                    if (timer == 1) {
                        itemY += currLevel;
                    }
                    if (timer == 2) {
                        itemY -= currLevel;
                    }
                    if (itemY <= 96) {
                        level += 255 * (itemY - 60) / 42;
                    }
                    if (itemY > 96) {
                        level += 255 - 255 * (itemY - 96) / 42;
                    }
                    if (level > 255) {
                        level = 255;
                    }
                    if (level < 0) {
                        level = 0;
                    }
                    // Missions past the unlocked index are drawn red.
                    if ((selection + i + 3) % missionCount > unlockedMissions[difficulty]) {
                        graphics.setColor(level << 16); // locked - red
                    } else if (itemY != 96) {
                        graphics.setColor(level << 8);
                    } else {
                        graphics.setColor(0x70FF70);
                    }
                    graphics.drawString(getText(missionNameBase + (selection + i + 3) % missionCount), 40, itemY,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
                int arrowColor;
                // Arrow colour on a 45-frame cycle: green rises over frames 0 to 10, turns white
                // over 11 to 21, back to green over 22 to 32, and fades to black over 33 to 44.
                // Example: frame 5 gives 255 * 5 / 10 = 127, colour 0x7F00. 45 divides 180, where
                // drawBackground wraps frameCounter, so the cycle has no jump.
                if (frameCounter % 45 < 11) {
                    arrowColor = 255 * (frameCounter % 45) / 10 << 8;
                } else if (frameCounter % 45 < 22) {
                    arrowColor = (255 * (frameCounter % 45 - 11) / 10 << 16) + 0xFF00 + 255 * (frameCounter % 45 - 11) / 10;
                } else if (frameCounter % 45 < 33) {
                    arrowColor = (255 - 255 * (frameCounter % 45 - 22) / 10 << 16) + 0xFF00
                            + (255 - 255 * (frameCounter % 45 - 22) / 10);
                } else {
                    arrowColor = 255 - 255 * (frameCounter % 45 - 33) / 11 << 8;
                }
                graphics.setColor(arrowColor);
                graphics.fillRect(28, 87, 2, 6);
                graphics.fillRect(30, 88, 2, 4);
                graphics.fillRect(32, 89, 2, 2);
                // The right arrow is 8 px further right in English.
                if (currentLang == LNG_ZH) {
                    graphics.fillRect(85, 89, 2, 2);
                    graphics.fillRect(87, 88, 2, 4);
                    graphics.fillRect(89, 87, 2, 6);
                } else {
                    graphics.fillRect(93, 89, 2, 2);
                    graphics.fillRect(95, 88, 2, 4);
                    graphics.fillRect(97, 87, 2, 6);
                }
                // Keys act only while the wheel is still.
                if (timer == 0) {
                    if ((keysJustPressed & 0x1004) != 0) {
                        timer = 1;
                        currLevel = 0;
                    } else if ((keysJustPressed & 0x8100) != 0) {
                        timer = 2;
                        currLevel = 0;
                    }
                    if ((keysJustPressed & 0x20000) != 0) {
                        timer = -1;
                        screen = 12;
                    }
                    // Confirm starts the highlighted mission only when it is unlocked; nextMission
                    // is 1-based while selection is 0-based.
                    if ((keysJustPressed & 0x50020) != 0) {
                        nextMission = selection + 1;
                        if (nextMission - 1 <= unlockedMissions[difficulty]) {
                            timer = 0;
                            screen = 3;
                        }
                    }
                }
                // When the offset reaches 10 the selection moves by one and the wheel stops.
                // Java's % keeps the sign, so -1 % 6 stays -1 and is wrapped to 5 by hand.
                if ((timer == 1 || timer == 2) && currLevel >= 10) {
                    currLevel = 0;
                    if (timer == 2) {
                        selection++;
                        selection %= 6;
                    }
                    if (timer == 1) {
                        selection--;
                        selection %= 6;
                        if (selection == -1) {
                            selection = 5;
                        }
                    }
                    timer = 0;
                }
                drawBackground(graphics);
                graphics.drawImage(imgTitle, 0, 6, 0);
                graphics.setColor(0xC0C0C0);
                if (currentLang == LNG_ZH) {
                    graphics.drawString("\u8fd4\u56de", -1, 120, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString("\u786e\u5b9a", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    graphics.drawString("Back", 0, 120, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString("OK", 129, 120, Graphics.BOTTOM | Graphics.RIGHT);
                }
                currLevel += 2;
                break;
            }
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                drawBackground(graphics);
                runMenu(graphics, 3);
                graphics.drawImage(imgTitle, 0, 6, 0);
                break;
            case 7:
                // About: drawn once with timer -1, then left on screen until back; the version
                // text comes from the MIDlet-Version application property.
                if ((keysJustPressed & 0x20000) != 0) {
                    timer = -1;
                    screen = 4;
                    System.gc();
                    break;
                }
                if (timer == -1) {
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    graphics.drawImage(imgTitle, 0, 2, 0);
                    graphics.setColor(0xFFFFFF);
                    cMIDlet.instance.getAppProperty("MIDlet-Version");
                    for (int i = 0; i < aboutLineCount; i++) {
                    }
                    graphics.drawString(getText(18) + cMIDlet.instance.getAppProperty("MIDlet-Version"), 64, 44,
                            Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(getText(19), 64, 62, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(getText(20), 64, 75, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(getText(21), 64, 88, Graphics.TOP | Graphics.HCENTER);
                    timer++;
                    if (currentLang == LNG_ZH) {
                        graphics.drawString("\u8fd4\u56de", -1, 120, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawString("Back", 0, 120, Graphics.LEFT | Graphics.BOTTOM);
                    }
                }
                break;
            case 10:
                // mission cleared and its statistics
                scrYOffset = 0;
                graphics.setClip(0, 0, 128, 116);
                // Raised every frame but only upward, so this mission's slot keeps the best
                // difficulty + 1 reached.
                if (missionProgress[instance.currLevel - 1] < instance.difficulty + 1) {
                    missionProgress[instance.currLevel - 1] = (byte) (instance.difficulty + 1);
                }
                if (timer == 0) {
                    unloadCurrentLevel();
                    playSound(2);
                    // Clearing 1-based mission currLevel unlocks 0-based index currLevel, the next
                    // mission. Example: clearing mission 1 sets 1, so mission 2 becomes
                    // selectable.
                    if (unlockedMissions[difficulty] < currLevel) {
                        unlockedMissions[difficulty] = (byte) currLevel;
                    }
                    save(true);
                }
                if (timer <= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 116);
                    // The heading slides in from the left: x = (timer - 10) * 10 + 64, which is
                    // -36 at timer 0 and the centre 64 at timer 10.
                    int textX = ((timer > 10 ? 10 : timer) - 10) * 10 + 60 + 4;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(getText(6) + getText(7), textX, 116, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The statistics are drawn only at timer 11 and stay in the buffer, since later
                // frames draw nothing.
                if (timer == 11) {
                    graphics.setColor(0xC0C0C0);
                    graphics.drawString(getText(9), 5, 2, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(getText(10), 5, 16, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(getText(11), 5, 30, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(getText(12), 5, 44, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(getText(13), 5, 58, Graphics.LEFT | Graphics.TOP);
                    short alarms = stats[3];
                    String value = " " + alarms;
                    if (alarms == 0) {
                        graphics.setColor(0x00FF00);
                    } else if (alarms <= 2) {
                        graphics.setColor(0xFFFF00);
                    } else if (alarms <= 4) {
                        graphics.setColor(0x80FF00);
                    } else {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.drawString(value, 128, 2, Graphics.RIGHT | Graphics.TOP);
                    short shots = stats[0];
                    // score sums alarms, shots, kills and deaths, and each value's colour uses its
                    // own thresholds. Example: 1 alarm, 2 shots, 0 kills and 0 deaths give 3 and
                    // the first rank text.
                    int score = alarms + shots;
                    value = " " + shots;
                    if (shots == 0) {
                        graphics.setColor(0x00FF00);
                    } else if (shots <= 4) {
                        graphics.setColor(0xFFFF00);
                    } else if (shots <= 8) {
                        graphics.setColor(0x80FF00);
                    } else {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.drawString(value, 128, 16, Graphics.RIGHT | Graphics.TOP);
                    short kills = stats[1];
                    score += kills;
                    value = " " + kills;
                    if (kills == 0) {
                        graphics.setColor(0x00FF00);
                    } else if (kills == 1) {
                        graphics.setColor(0xFFFF00);
                    } else if (kills <= 3) {
                        graphics.setColor(0x80FF00);
                    } else {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.drawString(value, 128, 30, Graphics.RIGHT | Graphics.TOP);
                    short deaths = stats[4];
                    score += deaths;
                    value = " " + deaths;
                    if (deaths == 0) {
                        graphics.setColor(0x00FF00);
                    } else if (deaths <= 2) {
                        graphics.setColor(0xFFFF00);
                    } else if (deaths <= 3) {
                        graphics.setColor(0x80FF00);
                    } else {
                        graphics.setColor(0xFF0000);
                    }
                    graphics.drawString(value, 128, 44, Graphics.RIGHT | Graphics.TOP);
                    // Adds the last stretch of play once, since timer is 11 on one frame only; the
                    // clock shows minutes and seconds as two digits each, so 125 s shows 02:05.
                    missionTime += (System.currentTimeMillis() - currTime) / 1000L;
                    int minutes = (int) missionTime / 60;
                    int seconds = (int) missionTime % 60;
                    String time = " " + (minutes / 10 % 10) + (minutes % 10) + ":" + (seconds / 10 % 10) + (seconds % 10);
                    graphics.setColor(0x00FF00);
                    graphics.drawString(time, 128, 58, Graphics.RIGHT | Graphics.TOP);
                    String rank;
                    int rankColor;
                    if (score <= 3) {
                        rank = getText(15);
                        rankColor = 0xFFFF80;
                    } else if (score <= 8) {
                        rank = getText(16);
                        rankColor = 0x808080;
                    } else {
                        rank = getText(17);
                        rankColor = 0xC08080;
                    }
                    graphics.setColor(rankColor);
                    graphics.drawString(rank, 64, 80, Graphics.HCENTER | Graphics.TOP);
                }
                timer++;
                // A key before the heading has arrived snaps it into place; after that a key goes
                // to screen 3 for the next mission or the ending.
                if (keysJustPressed != 0) {
                    if (timer < 10) {
                        timer = 10;
                        break;
                    }
                    timer = 0;
                    screen = 3;
                    playSound(7);
                }
                break;
            case 11:
                // Failure screen: the first frame resets the view, then 9 frames draw eight nested
                // black outlines each, moving 8 px inward per frame (insets 0 to 71), then a
                // message.
                if (timer == -1) {
                    scrYOffset = 0;
                    timer++;
                    break;
                }
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 116);
                if (timer <= 64) {
                    for (int i = 0; i < 8; i++) {
                        graphics.drawRect(timer + i, timer + i, 128 - 2 * (timer + i), 116 - 2 * (timer + i));
                    }
                    timer += 8;
                } else if (difficulty == 2 && stats[4] >= 3) {
                    if (timer == 72) {
                        playSound(3);
                        timer++;
                    }
                    graphics.setColor(0x00FF00);
                    graphics.drawString(getText(2), 64, 57, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(getText(3), 64, 59, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if (timer == 72) {
                        playSound(4);
                        timer++;
                    }
                    graphics.setColor(0xFF0000);
                    graphics.drawString(getText(6), 64, 57, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(getText(8), 64, 59, Graphics.TOP | Graphics.HCENTER);
                }
                // Game over returns to the main menu; a retry respawns the level objects from the
                // checkpoint and re-enters play through screen 2.
                if (keysJustPressed != 0) {
                    if (difficulty == 2 && stats[4] >= 3) {
                        imgTitle = loadImage(24);
                        timer = -1;
                        screen = 4;
                        break;
                    }
                    instance.spawnLevelActors();
                    screen = 2;
                }
                break;
            case 12:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                drawBackground(graphics);
                runMenu(graphics, 2);
                graphics.drawImage(imgTitle, 0, 6, 0);
                break;
            case 13:
                // help pages; a negative timer asks for the page -(timer + 1) to be drawn
                if (timer < 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.fillRect(0, 0, 128, 116);
                    // -(timer + 1) turns request -1 into page 0, -2 into page 1 and so on;
                    // afterwards timer is the page index, so the page is drawn only once.
                    timer = -(timer + 1);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0xC0FFC0);
                    graphics.drawString(getText(helpPages[timer][0]), 64, 5, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0xFFFFFF);
                    for (int i = 1; i < helpPages[timer][1]; i++) {
                        graphics.drawString(getText(helpPages[timer][0] + i), 64, 11 + 14 * i, Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.setColor(0xC0C0C0);
                    if (timer == 0) {
                        if (currentLang == LNG_ZH) {
                            graphics.drawString("\u8fd4\u56de", -1, 117, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            graphics.drawString("Back", 0, 117, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else if (currentLang == LNG_ZH) {
                        graphics.drawString("\u4e0a\u9875", -1, 117, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawString("Previous", 0, 117, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    if (timer == helpPages.length - 1) {
                        if (currentLang == LNG_ZH) {
                            graphics.drawString("\u8fd4\u56de", 129, 117, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            graphics.drawString("Back", 129, 117, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    } else if (currentLang == LNG_ZH) {
                        graphics.drawString("\u4e0b\u9875", 129, 117, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        graphics.drawString("Next", 129, 117, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                // Back on page 0 leaves; otherwise it asks for the previous page. Example: on page
                // 2, (2 - 1) % length gives 1 and timer -2.
                if ((keysJustPressed & 0x20000) != 0) {
                    if (timer == 0) {
                        timer = -1;
                        screen = 4;
                    } else {
                        timer = (timer - 1) % helpPages.length;
                        timer = -(timer + 1);
                    }
                }
                if ((keysJustPressed & 0x50020) != 0) {
                    // Confirm on page 3 leaves; other pages ask for the next one, wrapping by
                    // helpPages.length.
                    if (timer == 3) {
                        timer = -1;
                        screen = 4;
                        break;
                    }
                    timer = (timer + 1) % helpPages.length;
                    timer = -(timer + 1);
                }
                break;
            case 14:
                // camera shows a door or lift being operated
                if (timer == -1) {
                    // On mission 5 a HUD at the bottom is moved to the top for the cut, and
                    // hudRestorePending remembers to put it back.
                    if (currLevel == 5 && !hudOnTop) {
                        hudRestorePending = true;
                        hudOnTop = true;
                    }
                    if (openedDoor != null) {
                        // & ~0x7fff snaps a fixed-point position down to a multiple of 0x8000,
                        // which is 128 px << 8, one screen width, so the camera shows the whole
                        // screen page holding the door. Example: posX 0x15000 (336 px) gives
                        // 0x10000 and camera x -65536.
                        scrollCamera(-(openedDoor.posX & ~0x7fff), -(openedDoor.posY & ~0x7fff));
                    } else {
                        // A switched actor's vertical page comes from params[1] or params[0],
                        // shifted into fixed point, depending on its params[3]; lastScrYOffset is
                        // subtracted as well.
                        switch (switchedActor.params[3]) {
                            case 0:
                            case 1:
                            case 5:
                                scrollCamera(-(switchedActor.posX & ~0x7fff), -(switchedActor.params[1] << 8 & ~0x7fff)
                                        - lastScrYOffset);
                                break;
                            case 2:
                            case 3:
                            case 4:
                                scrollCamera(-(switchedActor.posX & ~0x7fff), -(switchedActor.params[0] << 8 & ~0x7fff)
                                        - lastScrYOffset);
                                break;
                            default:
                                break;
                        }
                    }
                    imgTitle = loadImage(25);
                }
                // Whenever Sam's animation ends during the cut he is set to action 3 or 0, chosen
                // by bit 0 of moveFlags.
                if (sam.isAnimationDone()) {
                    if ((sam.moveFlags & 1) != 0) {
                        sam.setAction(3);
                    } else {
                        sam.setAction(0);
                    }
                }
                if (openedDoor != null) {
                    // A door cut lasts about 20 frames; clearing flag 0x20 returns the door to
                    // updating and drawing only while on screen, and sam.resume hands control
                    // back.
                    if (timer >= 20) {
                        screen = 0;
                        if (currLevel == 5) {
                            scrYOffset = 0;
                            if (hudRestorePending) {
                                hudOnTop = !hudOnTop;
                                hudRestorePending = false;
                            }
                        }
                        openedDoor.flags &= ~0x20;
                        openedDoor = null;
                        sam.resume();
                    }
                } else {
                    // A switched actor's cut ends once params[3] is 0 or 3; onTrigger sets it to
                    // 1 or 4 when switching.
                    switch (switchedActor.params[3]) {
                        case 0:
                        case 3:
                            screen = 0;
                            if (hudRestorePending) {
                                hudOnTop = !hudOnTop;
                                hudRestorePending = false;
                            }
                            switchedActor.flags &= ~0x20;
                            switchedActor = null;
                            sam.resume();
                            break;
                        default:
                            break;
                    }
                }
                // The level keeps running during the cut, so the door or switched actor moves on
                // camera.
                updateLevel();
                drawGame(graphics);
                // imgTitle is entry 25 here, drawn in clipped pieces at the four corners and the
                // top right. The last piece blinks every 4 frames through frameCounter & 4.
                if (imgTitle != null) {
                    // Every rectangle subtracts lastScrYOffset to stay at fixed screen positions.
                    graphics.setClip(2, 2 - lastScrYOffset, 9, 9);
                    graphics.drawImage(imgTitle, -28, 2 - lastScrYOffset, 0);
                    graphics.setClip(117, 2 - lastScrYOffset, 9, 9);
                    graphics.drawImage(imgTitle, 78, 2 - lastScrYOffset, 0);
                    graphics.setClip(2, 109 - lastScrYOffset - 4, 9, 9);
                    graphics.drawImage(imgTitle, -46, 109 - lastScrYOffset - 4, 0);
                    graphics.setClip(117, 109 - lastScrYOffset - 4, 9, 9);
                    graphics.drawImage(imgTitle, 60, 109 - lastScrYOffset - 4, 0);
                    graphics.setClip(92, 4 - lastScrYOffset, 28, 16);
                    graphics.setColor(0xFF0000);
                    if (currentLang == LNG_ZH) {
                        graphics.drawString("\u5f55\u50cf", 92, 4 - lastScrYOffset,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if ((frameCounter & 4) == 0) {
                        if (currentLang == LNG_ZH) {
                            graphics.setClip(77, 6 - lastScrYOffset, 11, 11);
                        } else {
                            graphics.setClip(77, 6 - lastScrYOffset, 29, 11);
                        }
                        graphics.drawImage(imgTitle, 77, 6 - lastScrYOffset, 0);
                    }
                }
                timer++;
                frameCounter++;
                break;
            case 16:
                // pause menu box
                graphics.setColor(0);
                // The box is drawn over the game frame left in the buffer, since screen 16 does
                // not redraw the game.
                graphics.fillRect(24, 31 - lastScrYOffset - 2, 76, 68);
                graphics.setColor(0x6060);
                graphics.drawRect(24, 31 - lastScrYOffset - 2, 76, 68);
                runMenu(graphics, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Radar decoration at the left of the menus, advancing one step (2 degrees) per call.
     */
    void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0x3000);
        graphics.fillArc(-21, 5, 72, 72, 0, 360);
        // radar sweep with a fading trail
        for (int i = 0; i <= 10; i++) {
            // Sector i trails the sweep by i * 10 degrees with green 144 - 96 * i / 10, from
            // 0x9000 at the front to 0x3000 at i 10, the fill colour, so the trail fades into it.
            graphics.setColor(((144 - (i * 96) / 10) << 8) & 0xff00);
            graphics.fillArc(-20, 6, 70, 70, frameCounter * 2 - i * 10, 10);
        }

        // Each blip is a start angle, x and y; it shows for 90 degrees of sweep after its angle,
        // with angles from 270 wrapping past 360, and fades from near white to 0x3000, the fill
        // colour. Example: angle 287 shows while 2 * frameCounter is above 287 or below 17.
        for (int i = 0; i < radarBlips.length / 3; i++) {
            if ((radarBlips[i * 3] < 270 && frameCounter * 2 > radarBlips[i * 3] && frameCounter * 2 < radarBlips[i * 3] + 90)
                    || (radarBlips[i * 3] >= 270 && (frameCounter * 2 > radarBlips[i * 3] || frameCounter * 2 < radarBlips[i * 3] - 270))) {
                graphics.setColor((0 + 255 * ((radarBlips[i * 3] + 90 - frameCounter * 2) % 360) / 90 << 16)
                        + (48 + 207 * ((radarBlips[i * 3] + 90 - frameCounter * 2) % 360) / 90 << 8)
                        + (0 + 255 * ((radarBlips[i * 3] + 90 - frameCounter * 2) % 360) / 90));
                graphics.fillArc(radarBlips[i * 3 + 1] - 2, radarBlips[i * 3 + 2] - 2 - 20, 5, 5, 0, 360);
            }
        }
        graphics.setColor(0x8000);
        graphics.drawArc(-3, 23, 35, 35, 0, 360);
        graphics.drawArc(-20, 6, 70, 70, 0, 360);
        graphics.drawLine(15, -4, 15, 86);
        graphics.drawLine(0, 41, 60, 41);

        frameCounter++;
        // 2 * frameCounter is the sweep angle, so it wraps at 180 to stay within 0..358.
        if (frameCounter * 2 >= 360) {
            frameCounter = 0;
        }
    }

    /**
     * Bevelled panel from (left, top) to (right, bottom): dark and grey border lines, two shade
     * lines for light and shadow, a 0x83906A fill, then 4 x 4 corner pieces cut from image 19. The
     * briefing draws its text on that fill colour and erases its cursor with it.
     */
    void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0x2B2B2F);
        graphics.drawLine(left + 4, top, right - 4, top);
        graphics.drawLine(left + 4, top + 2, right - 4, top + 2);
        graphics.drawLine(left, top + 4, left, bottom - 4);
        graphics.drawLine(left + 2, top + 4, left + 2, bottom - 4);
        graphics.drawLine(right - 2, top + 4, right - 2, bottom - 4);
        graphics.drawLine(right, top + 4, right, bottom - 4);
        graphics.drawLine(left + 4, bottom - 2, right - 4, bottom - 2);
        graphics.drawLine(left + 4, bottom, right - 4, bottom);

        graphics.setColor(0x585C61);
        graphics.drawLine(left + 4, top + 1, right - 4, top + 1);
        graphics.drawLine(left + 1, top + 4, left + 1, bottom - 4);
        graphics.drawLine(right - 1, top + 4, right - 1, bottom - 4);
        graphics.drawLine(left + 4, bottom - 1, right - 4, bottom - 1);

        graphics.setColor(0x5B654A);
        graphics.drawLine(left + 3, top + 4, left + 3, bottom - 4);
        graphics.drawLine(left + 4, top + 3, right - 4, top + 3);

        graphics.setColor(0x6F7B5A);
        graphics.drawLine(right - 3, top + 4, right - 3, bottom - 4);
        graphics.drawLine(left + 4, bottom - 3, right - 4, bottom - 3);

        graphics.setColor(0x83906A);
        graphics.fillRect(left + 4, top + 4, right - left - 7, bottom - top - 7);

        // rounded corners
        Image image = loadImage(19);
        graphics.setClip(left, top, 4, 4);
        graphics.drawImage(image, left, top, 0);
        graphics.setClip(right - 3, top, 4, 4);
        graphics.drawImage(image, right - 7, top, 0);
        graphics.setClip(right - 3, bottom - 3, 4, 4);
        graphics.drawImage(image, right - 7, bottom - 7, 0);
        graphics.setClip(left, bottom - 3, 4, 4);
        graphics.drawImage(image, left, bottom - 7, 0);
    }

    /**
     * Rectangles are {left, top, right, bottom}. Moving a's left and top back by b's width and
     * height turns the test into a0 < b2 and a2 > b0, and the same on y, so it is true when the
     * open rectangles overlap; shared edges don't count. Example: a {0,0,10,10} and b {10,0,20,10}
     * give -10 < 10, but 10 > 10 fails, so false.
     */
    static boolean collision(int[] a, int[] b) {
        int[] moved = new int[4];
        int w = b[2] - b[0];
        int h = b[3] - b[1];
        moved[0] = a[0] - w;
        moved[1] = a[1] - h;
        moved[2] = a[2];
        moved[3] = a[3];
        if (moved[0] < b[0] && moved[2] > b[0]) {
            if (moved[1] < b[1] && moved[3] > b[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Compares tile types as returned by tileAt. Each listed value has low six bits 0x28, the
     * pattern loadMap gives every non-zero type, and this set lies within isSolidTile's.
     */
    static boolean isWallTile(int type) {
        if (type == 552) {
            return true;
        }
        if (type == 680) {
            return true;
        }
        if (type == 808) {
            return true;
        }
        return false;
    }

    static boolean isSolidTile(int type) {
        if (type == 552) {
            return true;
        }
        if (type == 680) {
            return true;
        }
        if (type == 872) {
            return true;
        }
        if (type == 808) {
            return true;
        }
        if (type == 1000) {
            return true;
        }
        if (type == 616) {
            return true;
        }
        return false;
    }

    /**
     * super(false) keeps key events reaching keyPressed and keyReleased. The canvas makes itself
     * current and full screen, then starts its own thread, on which run calls initialize and runs
     * the game.
     */
    GameScreen() {
        super(false);
        if (g == null) {
            g = getGraphics();
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Leaves the pause only if pauseGame set it; currTime restarts so paused time is not counted,
     * and a game paused during play comes back on the pause menu of screen 16.
     */
    public void resumeGame() {
        if (isPause) {
            isPause = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
            currTime = System.currentTimeMillis();
        }
        repaint();
    }

    /**
     * Held keys are cleared so none counts as down when painting resumes. During play the game is
     * drawn, the pause menu set up and the elapsed time banked; isPause then stops run and paint
     * from drawing.
     */
    public void pauseGame() {
        keysHeld = 0;
        keysPrevious = 0;
        keysJustPressed = 0;
        switch (screen) {
            case 0:
                drawGame(g);
                screen = 16;
                missionTime += (System.currentTimeMillis() - currTime) / 1000L;
                isPause = true;
                break;
            case 1:
                // The splash restarts its scroll, and the briefing shows its full page.
                timer = 0;
                break;
            case 8:
                timer = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Game loop: one paint per frame, aiming at 75 ms per frame. translate is relative, so
     * translating by the change in scrYOffset keeps the total translation equal to it; e.g. going
     * from 0 to -12 translates by -12, and going back by +12.
     */
    public void run() {
        initialize();
        Graphics graphics = getGraphics();
        while (screen != -1) {
            sTime = System.currentTimeMillis();
            if (!isPause) {
                graphics.translate(0, scrYOffset - lastScrYOffset);
                lastScrYOffset = scrYOffset;
                paint(graphics);
                flushGraphics();
            }
            try {
                sTime = System.currentTimeMillis() - sTime;
                // With under 5 ms left the thread yields instead of sleeping; while paused it
                // sleeps a frame at a time and draws nothing.
                if (75L - sTime < 5L) {
                    Thread.yield();
                    continue;
                }
                Thread.sleep(75L - sTime);
            } catch (Exception ex) {
            }
        }
        // Reached once screen is -1, set by back on the main menu or by quit on the pause menu.
        cMIDlet.instance.destroyApp(true);
    }

    protected void keyPressed(int keyCode) {
        // Runs on the event thread and only ORs bits in; paint reads them on the next frame.
        keysHeld |= keyToMask(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        long mask = keyToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyToMask(keyCode);
    }

    // maps device key codes to the game's key bits
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
                return 0x40000;
            case -21:
                return 0x20000;
            case -20:
            case 53:
                return 0x10020;
            case -6:
            case 56:
                return 0x8000;
            case -5:
            case 54:
                return 0x4000;
            case -2:
            case 52:
                return 0x2000;
            case -1:
            case 50:
                return 0x1000;
            case 42:
                return 0x400;
            case 48:
                return 1;
            default:
                return 0;
        }
    }

    public void paint(Graphics graphics) {
        if (isPause) {
            return;
        }
        // A bit is just pressed when it is held now but was not at the previous paint. Example:
        // previous 0x1000 and held 0x9000 give 0x8000.
        keysJustPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
        graphics.setFont(font);
        renderState(graphics);
    }

    /**
     * Decodes a map entry: tile width and height bytes, 16-bit little-endian map width and height,
     * a palette count, that many 16-bit tile values, then one byte per cell indexing the palette.
     */
    boolean loadMap(byte[] data) {
        // Back buffer one tile column wider than the 128 px view, for scrollCamera's 17th column.
        back = Image.createImage(136, 128);
        tileWidth = data[0] & 0xff;
        tileHeight = data[1] & 0xff;
        mapWidth = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
        mapHeight = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
        int paletteSize = data[6] & 0xff;
        int pos = 7;
        int tileCount = mapWidth * mapHeight;
        int[] palette = new int[paletteSize];
        showLabel = false;
        for (int i = 0; i < paletteSize; i++) {
            palette[i] = data[pos++] & 0xff;
            palette[i] += (data[pos++] & 0xff) << 8;
        }
        mapTiles = new short[tileCount];
        for (int i = 0; i < tileCount; i++) {
            mapTiles[i] = (short) palette[data[pos++] & 0xff];
        }
        System.gc();
        // Tile types load once per level, since loadCurrentLevel nulls tileTypes before calling
        // here; entry 12 holds a 16-bit count, then that many 16-bit types.
        if (tileTypes == null) {
            byte[] typeData = loadEntry(12);
            tileTypeCount = (typeData[0] & 0xff) + ((typeData[1] & 0xff) << 8);
            tileTypes = new short[tileTypeCount];
            for (int i = 0; i < tileTypeCount; i++) {
                tileTypes[i] = (short) ((typeData[i * 2 + 2] & 0xff) + ((typeData[i * 2 + 1 + 2] & 0xff) << 8));
            }
            // Types below 21 become 0; others keep bits 6 and up and get low bits 0x28. Example:
            // 0x0213 becomes 0x0200 | 0x28 = 0x228, that is 552, one of the values isWallTile and
            // isSolidTile test for.
            for (int i = 0; i < tileTypeCount; i++) {
                if (tileTypes[i] < 21) {
                    tileTypes[i] = 0;
                } else {
                    tileTypes[i] &= 0xffc0;
                    tileTypes[i] |= 0x28;
                }
            }
        }
        System.gc();
        return true;
    }

    /**
     * Moves the camera to a fixed-point position (pixels << 8, more negative further right and
     * down), clamped to the map, and redraws the whole back buffer for it. Example: a map 64 tiles
     * of 8 px wide allows cameraX down to -((512 - 128) << 8) = -98304.
     */
    void scrollCamera(int cameraX, int cameraY) {
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraX < -(mapWidth * tileWidth - 128 << 8)) {
            cameraX = -(mapWidth * tileWidth - 128 << 8);
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraY < -(mapHeight * tileHeight - 128 << 8)) {
            cameraY = -(mapHeight * tileHeight - 128 << 8);
        }
        // 2048 is 8 px << 8, so this gives the first visible tile column and row.
        int tileX = -(cameraX / 2048);
        int tileY = -(cameraY / 2048);
        Graphics graphics = back.getGraphics();
        if (imgSky != null) {
            graphics.setClip(0, 0, 136, 128);
            // imgSky, loaded only for missions 3 and 4, is repeated along the top of the back
            // buffer before the tiles are drawn over it.
            for (int x = 0; x < 127; x += imgSky.getWidth()) {
                graphics.drawImage(imgSky, x, 0, 0);
            }
        }
        short tile = 0;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 17; col++) {
                // Past the right edge of the map the previous cell's tile is reused.
                if (tileX + col < mapWidth) {
                    tile = mapTiles[tileX + col + (tileY + row) * mapWidth];
                }
                // Positions wrap at 128 px, so a camera page of 16 tiles starts at buffer x 0, and
                // column 16 is moved past 128 into the extra 8 px.
                int dstX = ((tileX + col) << 3) & 0x7f;
                int dstY = ((tileY + row) << 3) & 0x7f;
                if (col == 16) {
                    dstX += 128;
                }
                graphics.setClip(dstX, dstY, tileWidth, tileHeight);
                // The tile value selects a cell of imgTiles, 16 cells per row: low 4 bits the
                // column, value >> 4 the row.
                graphics.drawImage(imgTiles, dstX - tileWidth * (tile & 0xf), dstY - tileWidth * (tile >> 4), 0);
            }
        }
        // The camera is stored before buildForeground, which reads it back from levelActor.
        levelActor.posX = cameraX;
        levelActor.posY = cameraY;
        buildForeground();
        for (int i = 0; i < 5; i++) {
            visibleActors[i] = null;
        }
        int count = 0;
        // visibleActors is rebuilt from the actors visible after the move whose category has bit 0
        // set, in slot order.
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null && actors[i].isOnScreen() && (actors[i].category & 1) != 0) {
                visibleActors[count++] = actors[i];
            }
        }
    }

    /**
     * Type of map cell (x, y): -1 outside the map, 0 for a negative cell value, otherwise its
     * entry in tileTypes.
     */
    int tileAt(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            short tile = mapTiles[x + y * mapWidth];
            if (tile < 0) {
                return 0;
            }
            return tileTypes[tile];
        }
        return -1;
    }

    /**
     * Pixel to cell: >> 3 divides by the 8 px tile size.
     */
    int tileAtPixel(int x, int y) {
        return tileAt(x >> 3, y >> 3);
    }

    /**
     * Puts obj in the first free slot, from the front or, with useReverse, from the back, so it is
     * updated and drawn earlier or later within a frame. Returns false when all 64 slots are
     * taken.
     */
    boolean addActor(Actor obj, boolean useReverse) {
        if (useReverse) {
            for (int i = 63; i >= 0; i--) {
                if (actors[i] == null) {
                    actors[i] = obj;
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < 64; i++) {
            if (actors[i] == null) {
                actors[i] = obj;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every slot holding obj, so an actor listed twice is removed completely.
     */
    void delActor(Actor obj) {
        for (int i = 0; i < 64; i++) {
            if (actors[i] == obj) {
                actors[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Builds a 1-based mission from the header-only "/l" pack: map entry mission - 1, objects
     * entry 5 + mission, and tile types entry 12 through loadMap. Sam is parented to the new
     * levelActor before spawnLevelActors places him and moves the camera; levelActor.state is 31
     * while loading and 0 after.
     */
    void loadCurrentLevel(int mission) {
        levelActor = new Actor((byte) 101);
        actors = new Actor[64];
        visibleActors = new Actor[5];
        tileWidth = 0;
        tileHeight = 0;
        tileTypeCount = 0;
        tileTypes = null;
        mapWidth = 0;
        mapHeight = 0;
        currentMission = (byte) mission;
        stats = new short[6];
        // spawnX = spawnY = -1 means no checkpoint yet; the first Sam spawn sets one.
        spawnX = -1;
        spawnY = -1;
        objectStates = new short[18];
        doorStates = new short[12];
        savedStats = new short[6];
        savedObjectives = new boolean[3];
        // objectStates start at -1 except the third value of each group, which starts at 0;
        // doorStates become pairs of id -1 and state 0.
        for (int i = 0; i < 18; i++) {
            objectStates[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            doorStates[i * 2 + 0] = -1;
            doorStates[i * 2 + 1] = 0;
            objectStates[i * 3 + 2] = 0;
        }
        instance.sam.parent = levelActor;
        instance.sam.clearReferences();
        levelActor.state = 31;
        loadMap(loadEntry(0 + mission - 1));
        if (mission == 3 || mission == 4) {
            imgSky = loadImage(26);
        }
        levelObjects = loadEntry(6 + mission - 1);
        System.gc();
        for (int i = 0; i < 6; i++) {
            stats[i] = 0;
            savedStats[i] = 0;
        }
        spawnLevelActors();
        instance.currLevel = mission;
    }

    /**
     * Drops the level's actors, map and images so the next load or the menus have the memory;
     * tileTypes null makes loadMap read the types again.
     */
    void unloadCurrentLevel() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].clearReferences();
                }
                actors[i] = null;
            }
            actors = null;
        }
        tileTypes = null;
        mapTiles = null;
        imgHUD = null;
        back = null;
        levelObjects = null;
        imgSky = null;
        System.gc();
    }

    /**
     * Draws the 11 px HUD image at hudY, clipped to the 116 px play area, with health, alert and
     * light indicators on it; hudY may be partly off screen while sliding.
     */
    void paintHUD(Graphics graphics, int hudY) {
        int barY;
        if (currentLang == LNG_ZH) {
            barY = 8;
        } else {
            barY = 6;
        }
        int clipTop = hudY < 0 ? 0 : hudY;
        int barHeight;
        if (currentLang == LNG_ZH) {
            barHeight = 1;
        } else {
            barHeight = 2;
        }
        int clipBottom = hudY + 11 >= 116 ? 116 : hudY + 11; //11=height of HUD
        if (clipTop < 116 && clipBottom >= 0) {
            graphics.setClip(0, clipTop, 128, clipBottom);
            graphics.drawImage(imgHUD, 0, hudY, 0);

            //indicator of health
            switch (sam.hp) {
                // One 10 px segment per hit point, at x 4, 15 and 26, coloured by how many are
                // left; other hp values draw none.
                case 1:
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(4, barY + clipTop, 10, barHeight);
                    break;
                case 2:
                    graphics.setColor(255, 128, 0);
                    graphics.fillRect(4, barY + clipTop, 10, barHeight);
                    graphics.fillRect(15, barY + clipTop, 10, barHeight);
                    break;
                case 3:
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(4, barY + clipTop, 10, barHeight);
                    graphics.fillRect(15, barY + clipTop, 10, barHeight);
                    graphics.fillRect(26, barY + clipTop, 10, barHeight);
                    break;
                default:
                    break;
            }
            // The alert bar shrinks as drawGame counts alertTimer down: 155, set by trigger 400,
            // gives 33 px, and 77 gives 77 * 33 / 155 = 16 px.
            if (sam.alertTimer != 0) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(46, barY + clipTop, sam.alertTimer * 33 / 155, barHeight);
            }
            // indicator of level of light
            switch (sam.lightLevel) {
                // Light levels 0 to 3 give green ((4 - level) << 6) - 1, which is 255 at 0 and 63
                // at 3; any other value draws the three dots black.
                case 0:
                case 1:
                case 2:
                case 3:
                    graphics.setColor(0, ((4 - sam.lightLevel) << 6) - 1, 0);
                    break;
                default:
                    graphics.setColor(0, 0, 0);
                    break;
            }
            graphics.fillRect(100, 7 + clipTop, 2, 2);
            graphics.fillRect(104, 6 + clipTop, 2, 2);
            graphics.fillRect(108, 7 + clipTop, 2, 2);
        }
    }

    /**
     * Draws the play frame and runs per-frame view logic: back buffer, actors in two passes around
     * the foreground, the label, then view scroll and HUD position, which depend on where Sam is
     * after this frame's update.
     */
    void drawGame(Graphics graphics) {
        graphics.setClip(0, 1, 128, 128);
        // x -4 pairs with drawForeground's -4, so map tiles and foreground pieces line up.
        graphics.drawImage(back, -4, 1, 0);
        // image ids 16 and 9 are drawn after the foreground
        for (int i = 0; i < 64; i++) {
            // Same filter as updateLevel: on screen, flag 0x20 (kept during a camera cut), or Sam.
            if (actors[i] != null && (actors[i].kind != 16 && actors[i].kind != 9)
                    && (actors[i].isOnScreen() || (actors[i].flags & 0x20) != 0 || actors[i] == instance.sam)) {
                actors[i].draw(graphics);
            }
        }
        drawForeground(graphics);
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null && (actors[i].kind == 16 || actors[i].kind == 9)
                    && (actors[i].isOnScreen() || (actors[i].flags & 0x20) != 0 || actors[i] == instance.sam)) {
                actors[i].draw(graphics);
            }
        }
        // showLabel lasts one drawn frame: it is cleared after drawing, and the colour
        // alternates each time it is drawn, so the text blinks while it keeps being set again.
        if (showLabel) {
            if (labelBlink == 1) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0xFF0000);
            }
            graphics.setClip(0, 0, 128, 128);
            int textY = 105;
            if (!hudOnTop) {
                // With the HUD at the bottom the label sits 25 px above the HUD's row and follows
                // it while it slides.
                textY = 117 - ((6 - hudSlide) << 1) - 3 - 22;
            }
            graphics.drawString(getText(4) + getText(5), 64, textY - lastScrYOffset,
                    Graphics.HCENTER | Graphics.BOTTOM);
            showLabel = false;
            labelBlink = 1 - labelBlink;
        }
        // alertTimer falls by one per drawn frame and stops at 0; 155 frames at 75 ms last about
        // 11.6 s.
        sam.alertTimer--;
        if (sam.alertTimer < 0) {
            sam.alertTimer = 0;
        }
        graphics.setClip(0, 0, 128, 128);
        // bounds[1] is taken into screen pixels by adding the camera y and dropping the 8 fraction
        // bits.
        int[] bounds = sam.getBounds();
        bounds[1] += sam.parent.posY;
        bounds[1] >>= 8;
        if (screen == 0 && sam.state != 9 && sam.state != 5) {
            // scroll the view when Sam reaches the lower or upper part of the screen
            if ((currLevel != 6 && currLevel != 4) && sam.state != 15 && sam.moveFlags != 16 && sam.state != 11
                    || (currLevel == 6 || currLevel == 4) && sam.state != 15 && sam.state != 11) {
                // Each level has its own row for scrolling 12 px down and a lower row for
                // scrolling back, and the gap between them keeps the view from flipping every
                // frame. Default: down at row 50 or more, back at 30 or less.
                if (currLevel == 3) {
                    if (scrYOffset == 0 && bounds[1] >= 84) {
                        scrYOffset = -12;
                    }
                    if (scrYOffset == -12 && bounds[1] <= 24) {
                        scrYOffset = 0;
                    }
                } else if (currLevel == 6) {
                    if (scrYOffset == 0 && bounds[1] >= 30) {
                        scrYOffset = -12;
                    }
                    if (scrYOffset == -12 && bounds[1] <= 24) {
                        scrYOffset = 0;
                    }
                } else if (currLevel == 4) {
                    if (scrYOffset == 0 && bounds[1] >= 40) {
                        scrYOffset = -12;
                    }
                    if (scrYOffset == -12 && bounds[1] <= 24) {
                        scrYOffset = 0;
                    }
                } else {
                    if (scrYOffset == 0 && bounds[1] >= 50) {
                        scrYOffset = -12;
                    }
                    if (scrYOffset == -12 && bounds[1] <= 30) {
                        scrYOffset = 0;
                    }
                }
            }
            // move the HUD away from Sam once he stays near its edge
            if (bounds[1] <= 12) {
                // The first frame in the zone arms the move (count 1); it happens on a later frame
                // in the zone where Sam's y equals the previous frame's, so a moving Sam keeps the
                // HUD where it is.
                if (hudOnTop) {
                    hudBottomCount = 0;
                    if (hudTopCount == 1) {
                        if (lastSamY == sam.posY) {
                            hudSlide = 6;
                            hudOnTop = false;
                            hudTopCount++;
                        }
                    } else {
                        hudTopCount++;
                    }
                }
            } else if (!hudOnTop) {
                hudTopCount = 0;
                if (hudBottomCount == 1) {
                    if (lastSamY == sam.posY) {
                        hudSlide = 6;
                        hudOnTop = true;
                        hudBottomCount++;
                    }
                } else {
                    hudBottomCount++;
                }
            }
        }
        lastSamY = sam.posY;
        // While sliding, the HUD is drawn at both edges, 2 px per step. Example: just moved to the
        // top, hudSlide 6 draws it leaving at 117 - 12 = 105 and arriving at -12, and each step
        // brings both 2 px nearer their edges.
        if (hudOnTop) {
            if (hudSlide != 0) {
                paintHUD(graphics, 117 - (hudSlide << 1) - lastScrYOffset);
            }
            paintHUD(graphics, -(hudSlide << 1) - lastScrYOffset);
        } else {
            if (hudSlide != 0) {
                paintHUD(graphics, -((6 - hudSlide) << 1) - lastScrYOffset);
            }
            paintHUD(graphics, 117 - ((6 - hudSlide) << 1) - lastScrYOffset);
        }
        // The slide advances only once a move has been counted.
        if ((hudTopCount >= 1 || hudBottomCount >= 1) && hudSlide != 0) {
            hudSlide--;
        }
    }

    /**
     * Creates every actor of the level from levelObjects, both on load and on a retry after
     * failure. Existing actors are cleared first; with a checkpoint set, stats[0] to [3] and the
     * objectives come back from the saved copies, otherwise all objectives start undone. Ends by
     * moving the camera to Sam's screen page.
     */
    void spawnLevelActors() {
        //unload items
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null) {
                actors[i].clearReferences();
                actors[i] = null;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (visibleActors[i] != null) {
                visibleActors[i].clearReferences();
                visibleActors[i] = null;
            }
        }
        System.gc();

        hudOnTop = true;
        hudTopCount = 0;
        hudBottomCount = 1;

        byte[] data = this.levelObjects;
        for (int i = 0; i < 3; i++) {
            instance.objectives[i] = false;
        }
        // restart from checkpoint: restore counters and objectives
        if (spawnX != -1 || spawnY != -1) {
            for (int i = 0; i < 4; i++) {
                stats[i] = savedStats[i];
            }
            for (int i = 0; i < 3; i++) {
                instance.objectives[i] = savedObjectives[i];
            }
        }
        int pos = 0;
        // Records are 13 bytes: a type byte and six little-endian 16-bit values x, y, dx, dy, aux
        // and aux2. Positions, and the second points of most types, are scaled by 8 / 11; e.g. x
        // 110 becomes 80. Types without a case are skipped.
        while (pos < data.length) {
            int type = data[pos++] & 0xff;
            int x = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int y = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int dx = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int dy = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int aux = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int aux2 = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            int minDifficulty = 0;
            // original coords were for 11px tiles, now using 8px tiles
            int tileX = x * 8 / 11;
            int tileY = y * 8 / 11;
            if (minDifficulty > instance.difficulty) {
                type = -1;
            }
            switch (type) {
                case 0: {
                    // Type 0 is Sam, and a record at 0,0 is ignored. Without a checkpoint this
                    // placement sets one; with one, Sam goes to the checkpoint and gets
                    // savedSamFlags, replacing the bit 0 set from dx.
                    if (tileX == 0 && tileY == 0) {
                        continue;
                    }
                    boolean firstSpawn = spawnX == -1 && spawnY == -1;
                    if (firstSpawn) {
                        spawnX = tileX << 8;
                        spawnY = tileY << 8;
                    }
                    instance.sam.posX = spawnX;
                    instance.sam.posY = spawnY;
                    instance.sam.fallStartY = levelActor.posY;
                    addActor(instance.sam, false);
                    if (dx != 0) {
                        instance.sam.flags |= 1;
                    }
                    if (firstSpawn) {
                        continue;
                    }
                    instance.sam.flags = savedSamFlags;
                    continue;
                }
                case 1: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 2, 8, levelActor, null, tileX, tileY, endX, endY, aux, aux2);
                    continue;
                }
                case 2:
                    new Actor((byte) 3, 10, levelActor, null, tileX, tileY, dx, dy, 0, 0);
                    continue;
                case 3: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 0, 2, new Actor((byte) 13, 2, levelActor, null, tileX, tileY, endX, endY, aux, 0), null,
                            0, 0, 1, 1, 0, 0);
                    continue;
                }
                case 4: {
                    Actor door = new Actor((byte) 18, 3, levelActor, null, tileX, tileY, dx, 0, 0, 0);
                    // Doors with ids 100 to 199, the range onTrigger opens, get back the state
                    // kept for their id in doorStates.
                    if (dx >= 100 && dx <= 199) {
                        for (int j = 0; j < doorStates.length / 2; j++) {
                            if (doorStates[j * 2 + 0] == dx) {
                                door.params[1] = doorStates[j * 2 + 1];
                            }
                        }
                    }
                    continue;
                }
                case 5: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 17, 9, levelActor, null, tileX, tileY, endX, endY, aux, aux2);
                    continue;
                }
                case 6:
                    new Actor((byte) 16, 1, levelActor, null, tileX, tileY, 0, 0, 0, 0);
                    continue;
                case 9: {
                    int endX = dx * 8 / 11;
                    new Actor((byte) 12, 4, levelActor, null, tileX, tileY, endX, 0, 0, 0);
                    continue;
                }
                case 10: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 7, -1, levelActor, instance.sam, tileX, tileY, endX, endY, aux, 1);
                    continue;
                }
                case 13: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    int auxX = aux * 8 / 11;
                    int auxY = aux2 * 8 / 11;
                    new Actor((byte) 8, -1, levelActor, instance.sam, tileX, tileY, endX, endY, auxX, auxY);
                    continue;
                }
                case 14:
                    new Actor((byte) 5, 11, levelActor, null, tileX, tileY, dx, 0, 0, 0);
                    continue;
                case 16: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 10, 12, levelActor, null, tileX, tileY, endX, endY, aux, 0);
                    continue;
                }
                case 17: {
                    int endX = dx * 8 / 11;
                    int endY = dy * 8 / 11;
                    new Actor((byte) 11, 13, levelActor, null, tileX, tileY, endX, endY, 0, 0);
                    continue;
                }
                case 18:
                    new Actor((byte) 0, 14, levelActor, null, tileX, tileY, 0, 0, 0, 0);
                    continue;
                case 19:
                    // objective devices already used are not spawned again
                    if (dy - 501 >= 0 && dy - 501 < instance.objectives.length && instance.objectives[dy - 501]) {
                        continue;
                    }
                    new Actor((byte) 20, 15, levelActor, null, tileX, tileY, dx, dy, 0, 0);
                    continue;
                default:
                    continue;
            }
        }
        // The HUD image loads once per level; unloadCurrentLevel drops it.
        if (imgHUD == null) {
            imgHUD = loadImage(23);
        }
        // The camera page is chosen from Sam's position moved 2 px (512) right and 16 px (4096)
        // up, then snapped to 128 px pages. Example: posY 0x9000 (144 px) minus 4096 is 0x8000, so
        // the view starts at y 128.
        levelActor.state = 0;
        scrollCamera(-((instance.sam.posX + 512) & ~0x7fff), -((instance.sam.posY - 4096) & ~0x7fff));
    }

    /**
     * Trigger values: 100..199 open the door with that id, 300..399 switch the actor whose
     * params[2] matches, and 400 raises the alarm. 500 ends the mission only if all three
     * objectives are done, and 501..503 complete one objective.
     */
    void onTrigger(int value) {
        // A door matches by category 0x1000001 and params[0], and only the first match opens; flag
        // 0x20 keeps it running off screen, and openedDoor starts the camera cut.
        if (value >= 100 && value <= 199) {
            for (int i = 0; i < 64; i++) {
                if (instance.actors[i] != null && instance.actors[i].category == 0x1000001) {
                    Actor door = actors[i];
                    if (door.params[0] == value) {
                        //Open Door
                        door.params[1] = 1;
                        openedDoor = door;
                        door.flags |= 0x20;
                        return;
                    }
                }
            }
            return;
        }
        // A switch matches by category 0x2000000 and params[2]; setting switchedActor starts the
        // camera cut.
        if (value >= 300 && value <= 399) {
            for (int i = 0; i < 64; i++) {
                if (instance.actors[i] != null && instance.actors[i].category == 0x2000000) {
                    Actor obj = actors[i];
                    if (obj.params[2] == value) {
                        switchedActor = obj;
                        obj.flags |= 0x20;
                        // params[4] flips between 0 and 1 on each switch.
                        obj.params[4] = 1 - obj.params[4];
                        switch (obj.params[3]) {
                            case 0:
                            case 5:
                                obj.params[3] = 1;
                                return;
                            case 2:
                            case 3:
                                obj.params[3] = 4;
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
            return;
        }
        // Alarm: the HUD bar refills to 155 frames and the alarm count shown on the results screen
        // goes up.
        if (value == 400) {
            sam.alertTimer = 155;
            stats[3]++;
            return;
        }
        // Exit: accepted only with all three objectives done; the checkpoint is cleared so the
        // next mission starts from its own Sam record.
        if (value == 500) {
            if (objectives[0] && objectives[1] && objectives[2]) {
                nextMission = currLevel + 1;
                timer = 0;
                screen = 10;
                spawnX = -1;
                spawnY = -1;
                return;
            }
            return;
        }
        if (value >= 501 && value <= 503) {
            int index = value - 501;
            if (objectives[index]) {
                return;
            }
            objectives[index] = true;
            playSound(7);
            if (getTextLength(briefingTextBase + 2 + index + (currLevel - 1) * 5) == 0) {
                return;
            }
            //set timer to show message
            timer = -1;
            scrYOffset = 0;
            missionTime += (System.currentTimeMillis() - currTime) / 1000L;
            screen = 8;
            return;
        }
    }

    /**
     * Updates each actor that is on screen, has flag 0x20 or is Sam, in slot order; showing the
     * objectives also banks the play time since currTime.
     */
    void updateLevel() {
        //update actors
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null && (actors[i].isOnScreen() || (actors[i].flags & 0x20) != 0 || actors[i] == sam)) {
                actors[i].update();
            }
        }
        // key 0 shows the objectives
        if ((keysJustPressed & 1) != 0) {
            timer = -1;
            scrYOffset = 0;
            screen = 8;
            missionTime += (System.currentTimeMillis() - currTime) / 1000L;
        }
    }

    /**
     * Creates a player for each of the 14 sounds up front; failures are printed and the loop goes
     * on with the next sound.
     */
    static void loadSounds() {
        for (int i = 0; i < 14; i++) {
            try {
                if (i < 12) {
                    String file = "/" + i + ".mid";
                    soundStreams[i] = "a".getClass().getResourceAsStream(file);
                    soundPlayers[i] = Manager.createPlayer(soundStreams[i], "audio/midi");
                } else {
                    String file = "/" + i + ".wav";
                    soundStreams[i] = "a".getClass().getResourceAsStream(file);
                    soundPlayers[i] = Manager.createPlayer(soundStreams[i], "audio/x-wav");
                }
            } catch (IOException ioe) {
                System.out.println("NR=" + i + "EXCEPTION READ FILE in LOAD" + ioe);
            } catch (MediaException me) {
                System.out.println("NR=" + i + "EXCEPTION CREATING MEDIA in LOAD" + me);
            }
        }
    }

    /**
     * Starts sound nr as the only playing sound. A different or closed sound first stops the
     * current one, which frees its player, so it is then created again from its resource,
     * prefetched and started. The same sound while in state 400 (Player.STARTED) is stopped and
     * started again. Nothing happens while sound is off or for nr 14 and up.
     */
    public static void playSound(int nr) {
        if (!soundStatus) {
            return;
        }
        if (nr >= 14) {
            return;
        }
        if (nr < 14) {
            try {
                // A player closed at the end of its media, as MicroEmulator does, is made anew too.
                if (currentPlay != nr || soundPlayers[nr].getState() == Player.CLOSED) {
                    if (currentPlay != -1) {
                        stopSound(currentPlay);
                    }
                    if (soundPlayers[nr] == null && soundStreams[nr] == null) {
                        if (nr < 12) {
                            soundStreams[nr] = "a".getClass().getResourceAsStream("/" + nr + ".mid");
                            soundPlayers[nr] = Manager.createPlayer(soundStreams[nr], "audio/midi");
                        } else {
                            soundStreams[nr] = "a".getClass().getResourceAsStream("/" + nr + ".wav");
                            soundPlayers[nr] = Manager.createPlayer(soundStreams[nr], "audio/x-wav");
                        }
                    }
                    soundPlayers[nr].prefetch();
                } else if (soundPlayers[nr].getState() == 400) {
                    soundPlayers[nr].stop();
                }
                soundPlayers[nr].start();
                currentPlay = nr;
            } catch (IOException ioe) {
                System.out.println("NR=" + nr + "EXCEPTION READ FILE in PLAY" + ioe);
            } catch (MediaException me) {
                System.out.println("NR=" + nr + "EXCEPTION CREATING MEDIA in PLAY" + me);
            } catch (IllegalStateException ise) {
                // MicroEmulator may close a player at the end of its media between the check above
                // and the call; the next play makes it anew.
                System.out.println("NR=" + nr + "EXCEPTION PLAYER CLOSED in PLAY" + ise);
            }
        }
    }

    public static void stopSound(int nr) {
        // Stops and frees the player and stream of sound nr; currentPlay is cleared first, so it
        // is -1 even if the calls throw.
        if (nr < 0 || nr >= 14 || soundPlayers[nr] == null) {
            return;
        }
        // A player closed at the end of its media throws here; it is dropped all the same.
        currentPlay = -1;
        try {
            soundPlayers[nr].stop();
            soundPlayers[nr].deallocate();
            soundPlayers[nr].close();
            soundStreams[nr].close();
        } catch (Exception ex) {
        }
        soundPlayers[nr] = null;
        soundStreams[nr] = null;
        System.gc();
    }

    /**
     * Read/write game data from/to the RMS
     *
     * @param save true to write, false to read
     */
    private void save(boolean save) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(RMS_KEY, true);
            RecordEnumeration re = rms.enumerateRecords(null, null, false);
            if (save) {
                // Record layout: [0] sound flag, [1..3] unlockedMissions per difficulty, [4]
                // difficultiesUnlocked, and bytes 5 to 9 stay 0. The first record is overwritten
                // and one is added only when the store is empty, so the store keeps one record.
                byte[] data = new byte[10];
                data[0] = soundStatus ? (byte) 1 : (byte) 0;
                data[1] = unlockedMissions[0];
                data[2] = unlockedMissions[1];
                data[3] = unlockedMissions[2];
                data[4] = difficultiesUnlocked;
                if (re.hasNextElement()) {
                    rms.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rms.addRecord(data, 0, data.length);
                }
            } else if (re.hasNextElement()) {
                byte[] data = rms.getRecord(re.nextRecordId());
                soundStatus = data[0] != 0;
                for (int i = 0; i < 3; i++) {
                    unlockedMissions[i] = data[i + 1];
                    if (unlockedMissions[i] < 0 || unlockedMissions[i] > 6) {
                        unlockedMissions[i] = 0;
                    }
                }
                difficultiesUnlocked = data[4];
            }
            re.destroy();
        } catch (Exception ex) {
        }
        try {
            if (rms != null) {
                rms.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    // marks which visible map tiles get a foreground piece drawn over the actors
    private void buildForeground() {
        // Same fixed-point camera as scrollCamera: >> 11 divides by 2048, so -32768 >> 11 = -16 and
        // startX is 16.
        int startX = -(levelActor.posX >> 11);
        int startY = -(levelActor.posY >> 11);
        for (int row = 0; row < 16; row++) {
            // Covers 16 x 16 tiles from the camera's first cell; the back buffer's 17th column
            // gets no foreground.
            int mapIndex = startX + (startY + row) * mapWidth;
            int base = row * 16;
            int used = 16;
            for (int col = 0; col < 16; col++) {
                int frame = -1;
                // Raw map cell values, not tile types, decide the piece: each listed value maps to
                // a frame 0 to 5, a column of imgForeground.
                switch (mapTiles[mapIndex + col]) {
                    case 42:
                    case 79:
                    case 132:
                        frame = 2;
                        break;
                    case 47:
                        frame = 5;
                        break;
                    case 58:
                    case 107:
                        frame = 1;
                        break;
                    case 59:
                    case 108:
                        frame = 3;
                        break;
                    case 78:
                    case 131:
                        frame = 0;
                        break;
                    case 81:
                    case 133:
                        frame = 4;
                        break;
                    default:
                        used--;
                        break;
                }
                foregroundTiles[base + col] = (byte) frame;
            }
            foregroundRows[row] = used > 0;
        }
    }

    /**
     * Draws the marked pieces over the actors, bottom row first, each clipped to 8 x 8 and cut
     * from column frame of imgForeground; x -4 matches drawGame's back buffer shift.
     */
    private void drawForeground(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        graphics.setClip(0, 0, 128, 128);
        if (imgForeground != null) {
            for (int row = 15; row >= 0; row--) {
                if (foregroundRows[row]) {
                    int drawY = row * 8 + offsetY;
                    int base = row * 16;
                    for (int col = 0; col < 16; col++) {
                        byte frame = foregroundTiles[base + col];
                        if (frame != -1) {
                            int drawX = col * 8 + offsetX - 4;
                            graphics.setClip(drawX, drawY, 8, 8);
                            graphics.drawImage(imgForeground, drawX - frame * 8, drawY, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * A locale starting with lower-case "en" picks English; anything else, including a missing
     * locale or "EN", picks Chinese.
     */
    public static void detectLanguage() {
        locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2
                && ("" + locale.charAt(0) + locale.charAt(1)).equals("en")) {
            currentLang = LNG_EN;
        } else {
            currentLang = LNG_ZH;
        }
    }

    /**
     * Sets allText, its boundary table from TextData, and the group bases and counts for the
     * chosen language. Ids 0 to 21 are used directly by renderState and come before every group in
     * both languages, since the groups start at 22; the English help has two more lines, so the
     * groups after it start 2 higher.
     */
    public static void loadTexts() {
        if (currentLang == LNG_ZH) {
            allText = "\u63a7\u5236\u52a0\u8f7d\u4e2d...\u6e38\u620f\u7ed3\u675f\u6309\u5f00\u706b\u952e!\u4efb\u52a1\u5b8c\u6210\u5931\u8d25\u89e6\u53d1\u8b66\u62a5\u6b21\u6570:\u5f00\u67aa\u5c04\u51fb\u6b21\u6570:\u5e72\u6389\u8b66\u536b\u4e2a\u6570:\u6b7b\u4ea1\u6b21\u6570:\u6240\u7528\u65f6\u95f4:\u7b49\u7ea7\u8bc4\u4ef7:\u5e7d\u7075\u822c\u7684\u4eba\u673a\u654f\u7684\u6218\u58eb\u51b7\u8840\u7684\u6740\u624b\u7248\u672c\u6280\u672f\u4e0e\u652f\u6301:www.demo.exampleAcmecorp 2004SplinterCell2004 Initech\u7248\u6743\u6240\u6709SplinterCell, Initech\u548cInitech\u4e4b\u56fe\u6807\u662fInitech\u5a92\u4f53\u516c\u53f8\u5728\u7f8e\u56fd\u548c/\u6216\u5176\u4ed6\u56fd\u5bb6\u7684\u6ce8\u518c\u5546\u6807--\u52a8\u4f5c--\u6309\u5de6\u952e/\u53f3\u952e\u62164 \u952e/6\u952e\u79fb\u52a8 \u3002\u4e0a\u952e\u62162\u952e\u8df3\u8dc3\u3002\u4e0b\u952e\u62168\u952e\u8e72\u4e0b\u3002\u518d\u6309\u4e00\u6b21\u53ef\u60ac\u6302\u3002--\u9690\u853d--\u5f53\u8428\u59c6\u7684\u5934\u50cf\u53d8\u9ed1\u65f6\u4ed6\u662f\u9690\u853d\u7684\u3002\u5728\u9ed1\u6697\u7684\u89d2\u843d\u6309\u4e0a\u952e\u62162\u952e\u5c31\u53ef\u4ee5\u8eb2\u85cf\u8d77\u6765\u3002--\u6280\u80fd--\u6309\u5bfc\u822a\u952e\u4e2d\u7684\u786e\u8ba4\u952e\u62165\u952e\u53ef\u4ee5\u5c04\u51fb\u6216\u64cd\u4f5c\u4e00\u53f0\u8ba1\u7b97\u673a\u3002\u5728\u8e72\u4e0b\u7684\u65f6\u5019\u4f60\u4e5f\u53ef\u4ee5\u5c04\u51fb\u3002--\u83dc\u5355--\u6309 0 \u952e\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\u3002\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u5728\u6e38\u620f\u4e2d\u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002\u5f00\u59cb\u5e2e\u52a9\u8bbe\u7f6e\u5173\u4e8e\u58f0\u97f3\u5173\u95ed\u56de\u5230\u6e38\u620f\u4e3b\u83dc\u5355\u58f0\u97f3\u5f00\u542f\u9000\u51fa\u6e38\u620f\u58f0\u97f3\u5173\u95ed\u4efb\u52a1 1\u4efb\u52a1 2\u4efb\u52a1 3\u4efb\u52a1 4\u4efb\u52a1 5\u4efb\u52a1 6\u65b0\u624b\u8001\u5175\u7cbe\u82f1\u7f8e\u56fd 02:04\u90e8\u95e8\u5730\u4e0b\u5ba4[ ] \u4e0e\u8054\u7edc\u4eba\u63a5\u5934[ ] \u5230\u8fbe\u505c\u8f66\u573a \u7f8e\u56fd 02:22\u90e8\u95e8\u505c\u8f66\u573a[ ] \u7a83\u53d6\u4e00\u5f20\u901a\u884c\u8bc1[ ] \u8fdb\u5165\u8fd9\u5e62\u5efa\u7b51 \u683c\u9c81\u5409\u4e9a 18:56\u91cc\u6d77\u70bc\u6cb9\u5382[ ] \u4e0e\u5a01\u5c14\u514b\u65af\u63a5\u5934[ ] \u5230\u8fbe\u5e73\u53f0 \u683c\u9c81\u5409\u4e9a 19:24\u5e73\u53f0\u533a[ ] \u7834\u89e3\u8ba1\u7b97\u673a[ ] \u8131\u79bb \u897f\u4f2f\u5229\u4e9a 5:49\u897f\u7ef4\u8bfa\u5c3c\u514b\u5c14\u5de5\u5382[ ] \u6062\u590d\u8ba1\u7b97\u673a[ ] \u627e\u5230\u5b9e\u9a8c\u5ba4 \u897f\u4f2f\u5229\u4e9a 6:22\u79d8\u5bc6\u5b9e\u9a8c\u5ba4[ ] \u91cd\u83b7\u624b\u63d0\u7bb1[ ] \u62f7\u8d1d\u786c\u76d8[ ] \u8131\u79bb\u597d\u6837\u7684,\u8428\u59c6\u795d\u8d3a\u4f60\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6240\u6709\u7684\u4efb\u52a1\u3002 \u58f0\u97f3\u5f00\u542f\u91cd\u8bbe\u8fdb\u5ea6\u58f0\u97f3\u5173\u95ed";
            iTextPos = TextData.textPosZh;
            textCount = 119;
            helpPages = TextData.helpPagesZh;
            aboutLineCount = 4;
            controlsTextBase = 22;
            controlsLineCount = 8;
            helpSection1Base = 30;
            helpSection1Count = 6;
            helpSection2Base = 36;
            helpSection2Count = 6;
            helpSection3Base = 42;
            helpSection3Count = 6;
            helpSection4Base = 48;
            helpSection4Count = 5;
            mainMenuTextBase = 53;
            mainMenuCount = 5;
            gameMenuTextBase = 58;
            gameMenuCount = 5;
            missionNameBase = 63;
            missionCount = 6;
            difficultyTextBase = 69;
            difficultyCount = 3;
            briefingTextBase = 72;
            briefingTextCount = 35;
            optionsTextBase = 107;
            optionsCount = 3;
        } else {
            allText = "ControlsLoading...GameOverPressFire!MissionClearedFailedAlarms triggered:Bullets fired:Guards Killed:Agents:Time:Rank:Shadow ManSwift & SilentBrute SoldierVersion Info & Support:www.demo.exampleAcmecorp 20042004 Initech Media-products.All RightsReserved.Splinter Cell and Initech are trademarks of InitechMediaproducts in theUS and other countries2004 Acmecorp S.A.ACROBATICSMove: 4/6or Left/Right.Jump: Up or 2.Crouch/Suspend:Down or 8.STEALTHWhen the stealth iconis bright, Sam isinvisible.Press Up or 2 on darkniche to hide.ACTIONPress 5 or the selectof navigation key toshoot or activatecomputers.You canshoot while Crouched.MENUPress left softkeyto open theobjectives  menu.Press right softkeyto open the in-game  menu.Start GameControlsOptionAboutSound: OffResumeMain MenuSound: OnQuitSound: OffMission 1Mission 2Mission 3Mission 4Mission 5Mission 6EasyNormalHardUSA 2:04AMMinistry's Sewers[  ] Meet contact[  ] Reach parkingUSA 2:22AMMinistry's Parking[  ] Steal pass[  ] Enter buildingG.Rep 6:56PMCaspian Oil Refinery[  ] Meet  Wilkes[  ] Reach platformG.Rep 7:24PMPlatform Section[  ] Hack computer[  ] EscapeSiberia 5:49AMSeveronickel Site [  ] Find key[  ] Find laboratorySiberia 6:22AMSecret Lab[  ] Find suitcase[  ] Copy Hard Drive[  ] EscapeGood job, Sam.CONGRATULATIONSAll objectiveshave beenachieved.Sound: OnResetSound Off";
            iTextPos = TextData.textPosEn;
            textCount = 112;
            helpPages = TextData.helpPagesEn;
            aboutLineCount = 4;
            controlsTextBase = 22;
            controlsLineCount = 8;
            helpSection1Base = 30;
            helpSection1Count = 6;
            helpSection2Base = 36;
            helpSection2Count = 6;
            helpSection3Base = 42;
            helpSection3Count = 6;
            helpSection4Base = 48;
            helpSection4Count = 7;
            mainMenuTextBase = 55;
            mainMenuCount = 5;
            gameMenuTextBase = 60;
            gameMenuCount = 5;
            missionNameBase = 65;
            missionCount = 6;
            difficultyTextBase = 71;
            difficultyCount = 3;
            briefingTextBase = 74;
            briefingTextCount = 35;
            optionsTextBase = 109;
            optionsCount = 3;
        }
    }
}
