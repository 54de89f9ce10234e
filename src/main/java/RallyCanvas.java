/*
 * Runs a pseudo-3D road racing game on a fixed 176 by 220 screen, keeping nearly all state in
 * static fields around a single canvas instance. A thread calls repaint every 25 ms; each paint
 * replays held keys, draws the screen chosen by mode (and in a race by gameMode), then calls
 * update, which times the intro screens or advances the race through updateSpeed, advanceRoad,
 * scrollSegments, the opponent logic and updateRanks. The road is a stack of rows that is shifted
 * towards the player by one row per road tick, with a new row built at the horizon each time.
 * TRACKS rows applied every ticksPerEvent ticks start curves, slopes, tunnels, fences and pit
 * stops. Screens and race phases change only through setMode and setGameMode, which free the
 * images of the screen being left and load those of the screen being entered. Career progress is
 * saved to and loaded from a single record-store record as a fixed sequence of ints and bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static and the constructor stores itself in instance, so the code supports one
 * canvas at a time; constructing a second one would rebind instance and midlet, rerun loadGame and
 * start another repaint thread.
 */
public final class RallyCanvas extends Canvas implements Runnable {
    /**
     * Set by setMode and by every handled key, and cleared at the end of each paint. While it is
     * false, paintNameEntry returns early and paintCarSelect skips its lower panel and description
     * text.
     */
    public static boolean needsRedraw = true;
    /**
     * Written as the second int of the save record. Any value above zero seen by loadGame opens
     * the menus in career form (menuSubMode 2, raceType 2). setGameMode, at a career finish, and
     * the career start in firePressed both set it to 1 just before saving.
     */
    public static int savedGame = 0;
    /**
     * Lets static code reach instance methods; paintFinish uses it to call rightSoftPressed when
     * the finish screen times out.
     */
    public static RallyCanvas instance;
    public static final Image dummyImage = Image.createImage(1, 1);
    public static GameMidlet midlet;
    /**
     * Key handling ignores every press and repeat until the clock passes this time. setMode pushes
     * it 200 ms ahead, each menu press pushes it 200 ms and each menu repeat 300 ms, which is what
     * paces held keys outside a race.
     */
    private static long inputBlockUntil;
    /**
     * Selects the screen that paint draws and what each key means: 0 is the race, 13 exits through
     * the MIDlet, and the others are splash, logo and menu screens dispatched in paint. Change it
     * only through setMode, which frees and loads the images each screen needs.
     */
    public static int mode;
    /**
     * Race phase within mode 0: 1 countdown, 0 driving, 2 finished, 3 stopped to refuel. Change it
     * only through setGameMode, which owns goImage and finishImage and pays out prizes on entering
     * 2.
     */
    public static int gameMode;
    /**
     * 0 runs alone on a random track, 1 runs against six opponents on a random track, and 2 is the
     * career, where the track comes from the map screen and upgrades alter the car in startLevel.
     */
    public static int raceType;
    /**
     * Set to -1 by setMode and raised by one at the end of every update, so it first reads 0 on
     * the paint after the first update in the new mode; paintSplash and paintLogo draw only on
     * that paint.
     */
    public static long stateTicks;
    /**
     * Time of the last setMode; update leaves the splash screen after 3000 ms and the logo screen
     * after 5000 ms, both measured from this value.
     */
    public static long modeStartTime;
    public static final String[] FRONT_IMAGE_NAMES;
    public static final String[] BACKGROUND_NAMES;
    /**
     * Frame tables hold {x, y, width, height} rectangles inside a sprite sheet, in the form
     * drawRegion reads them; arrays of these rectangles are indexed by frame number.
     */
    public static final int[][] ARROW_FRAMES;
    /**
     * Main menu variant. 0 is a fresh start, where the cursor skips item 0. 1 follows leaving a
     * race, where item 0 resumes it paused. 2 is a career, where item 0 opens the career menu.
     */
    public static int menuSubMode;
    public static int menuCursor;
    public static int setupCursor;
    public static int raceTypeCursor;
    public static int carCursor;
    public static int trackCursor;
    public static int careerCursor;
    public static int helpPage;
    public static int letterCursor;
    public static int upgradeCursor;
    /**
     * Working copies edited on the options screen: slots 0 to 2 mirror soundSetting,
     * vibrationSetting and levelSetting, and slot 3 is the highlighted option row. They are copied
     * back only by the right soft key on that screen. setMode refreshes slots 0 to 2 from the
     * settings when entering menu screens, which drops any unconfirmed edits.
     */
    public static int[] menuSelections;
    /**
     * Flame animation counters for the car screen, wrapped at (FLAME_FRAMES.length - 1) * 3 = 15,
     * so ticks / 3 picks frames 0 to 4; the last frame is drawn separately as a fixed base.
     */
    public static int leftFlameTicks;
    public static int rightFlameTicks;
    /**
     * Slide distance of the car-change animation. Left sets it to -176 and right to 176, and each
     * paint moves it 8 pixels towards zero, so a change takes 22 paints. Car changes are ignored
     * until it is back to zero.
     */
    public static int turnAnimOffset;
    /**
     * Paints spent in the countdown. paintCountdown shows 5 - countdownTicks / 5 and starts the
     * race once countdownTicks / 5 reaches 7, that is after 35 unpaused paints.
     */
    public static int countdownTicks;
    /**
     * Time of reaching the finish; paintFinish leaves the finish screen by itself once 2000 ms
     * have passed since then.
     */
    public static long finishTime;
    public static int soundSetting;
    public static int vibrationSetting;
    /**
     * Difficulty, added to each opponent's top speed as levelSetting * 350 / 8; the default 1 adds
     * 43.
     */
    public static int levelSetting;
    public static final Image logoImage;
    public static Image menuBackground;
    public static Image menuGarageImage;
    public static Image menuTalImage;
    public static Image menuFireImage;
    public static Image trackMapImage;
    public static Image goImage;
    public static Image finishImage;
    public static Image signsImage;
    public static Image nitroImage;
    public static Image arrowsImage;
    public static final int[][] NITRO_FRAMES;
    public static final int[][] SIGN_FRAMES;
    /**
     * Signs on screen, each stored as int[]{SIGN_FRAMES index, scrollTicks value at which it
     * expires}; addSign appends them, and paintSigns draws them and drops expired ones.
     */
    public static final Vector activeSigns;
    public static final int[][] FLAME_FRAMES;
    public static final int[][] MENU_BG_FRAMES;
    /**
     * Marker rectangle for each track on the map image, relative to the image's top-left corner;
     * indexed by track like TRACKS.
     */
    public static final int[][] MAP_POINTS;
    /**
     * For each track, the index into BACKGROUND_NAMES, which also selects the row of every
     * per-background color table and scenery table; values run 0 to 3.
     */
    public static final int[] TRACK_BACKGROUNDS;
    /**
     * Two sheets, each holding two car fronts side by side: car n is half n % 2 of sheet n / 2,
     * which paintCarSelect cuts out by clipping.
     */
    public static final Image[] frontImages;
    public static Image backgroundImage;
    public static int backgroundIndex;
    public static final Image pillarImage;
    public static final Image[] sceneryImages;
    public static final int[][] PILLAR_FRAMES;
    /**
     * For each background, eight scenery frames growing in size; paintRoad picks one by depth as
     * row * 7 / segmentCount.
     */
    public static final int[][][] SCENERY_FRAMES;
    public static final Image dashImage;
    public static final Image hudImage;
    /**
     * Dial, rank box, fuel box and distance box, in the order paintHud uses them; the size of
     * frame 0, the speed dial, also scales the needle path.
     */
    public static int[][] HUD_FRAMES;
    public static final String[] CAR_IMAGE_NAMES;
    public static Image carImage;
    /**
     * For each car skin, frames 0 to 2 are the body for carLean 0, 1 and 2, and frames 3 to 5 are
     * the exhaust flame for the same leans, placed by flameOffsets in paintPlayerCar.
     */
    public static final int[][][] CAR_FRAMES;
    public static int carSkin;
    public static final String[] ENEMY_IMAGE_NAMES;
    public static final Image[] enemyImages;
    /**
     * For each opponent model, frames 0 to 9 are sizes by distance with 0 the nearest. At the
     * nearest size, frames 7 and 6 are also used for states 1 and 2, and frames 8 to 11 are crash
     * pieces drawn in pairs.
     */
    public static final int[][][] ENEMY_FRAMES;
    public static int opponentCount;
    /**
     * Per opponent, ten columns: 0 lateral position on the 0 to 352 road scale, 1 distance in road
     * ticks, 2 model index, 3 current speed, 4 state, 5 top speed, 6 speed accumulator measured
     * against tickInterval, 7 contact value (5 or more turns contact into a crash), 8 crash timer,
     * 9 pit-stop countdown from 50. States: 0 straight, 1 steering to smaller x, 2 steering to
     * larger x, 3 and 4 crashed, 5 recovering, and -1 is skipped when drawing.
     */
    public static final int[][] opponentState;
    /**
     * Draw and rank order as rows of {racer, screen row}, where racer opponentCount is the player.
     * updateRanks rebuilds it every update, sorted by screen row with the smallest (farthest
     * ahead) first, so the index is the race position. It has one more row than opponentState, for
     * the player.
     */
    public static final int[][] opponentOrder;
    /**
     * Screen y where the road starts. It is 100 on level ground, moves one pixel per road tick on
     * slopes and eases back to 100 afterwards.
     */
    public static int horizonY;
    public static int segmentCount;
    /**
     * Row heights grow by row % segmentStep, so with 2 every second row is one pixel taller than
     * the one above it.
     */
    public static int segmentStep;
    public static int[] segmentHeights;
    public static int[] segmentWidths;
    /**
     * Road rows from the horizon (row 0) to the player (last row), ten columns each: 0 x offset
     * from curves, 1 y offset, 2 width offset from slopes, 3 height offset, 4 road color, 5
     * roadside kind, 6 center line flag, 7 side color, 8 stripe marker, 9 scenery side (1 left, 2
     * right, 3 both). Roadside kinds: 1 pillars, 2 inside a tunnel, 3 tunnel mouth, 4 and 5 fence
     * posts. Stripe 6 is a tunnel ceiling light and 7 the white start or finish band.
     */
    public static int[][] segments;
    public static long scrollTicks;
    /**
     * Screen rectangle {x, y, width, height} of each row as last painted. paintOpponent places
     * cars from it, so it holds current values only for rows paintRoad has already drawn in the
     * current paint.
     */
    public static int[][] segmentRects;
    /**
     * Color pairs per background index; scrollSegments switches between the two every two road
     * ticks, which draws the stripes.
     */
    public static final int[][] roadColors;
    public static final int[][] sideColors;
    public static final int[] poleColors;
    public static final int[] tunnelColors;
    public static final int[] skyColors;
    /**
     * Horizontal scroll of the background image; steering shifts it and paintSky keeps it inside
     * [0, image width).
     */
    public static int backgroundX;
    /**
     * Player's lateral position on the nearest row's 0 to 352 scale. The road spans
     * segments[last][0] to that value plus 352, and curves move the car through scrollSegments.
     */
    public static int carX;
    /**
     * Road ticks travelled; each advanceRoad tick adds one and contacts move it by 2. The race
     * ends once it reaches TRACK_LENGTHS - segmentCount.
     */
    public static long raceDistance;
    /**
     * Recomputed as 88 + carX * 176 / 352 after every update, so the view follows the car at half
     * its lateral speed.
     */
    public static int cameraX;
    /**
     * 0 straight, 1 while right is held, 2 while left is held. Any key release resets it to 0. It
     * selects the car frame and the steering direction in updateSpeed.
     */
    public static int carLean;
    /**
     * Zero-based position of the player in opponentOrder, set by updateRanks; it is shown as
     * playerRank + 1 and compared with 3 for the top three.
     */
    public static int playerRank;
    public static int playerPrize;
    /**
     * Fuel left in road ticks: one is used per tick, the HUD shows fuelTimer / 10 (1500 shows
     * 150), and at 0 updateSpeed holds speed near 100.
     */
    public static int fuelTimer;
    public static int fuelMax;
    /**
     * 1 left, 2 right, 0 straight; curveType indexes CURVE_RATIOS, and curveProgress walks
     * CURVE_PROFILE at half rate.
     */
    public static int curveDirection;
    public static int curveType;
    /**
     * {numerator, denominator} pairs that scale CURVE_PROFILE. At the profile peak of 20, type 0
     * shifts 20 * 1 / 5 = 4 per road tick and type 2 shifts 20 * 1 / 3 = 6.
     */
    public static final int[][] CURVE_RATIOS;
    public static int curveProgress;
    public static int slopeDirection;
    /**
     * Road ticks into the current slope; scrollSegments clears the slope when this reaches 40.
     */
    public static int slopeTicks;
    public static int tunnelActive;
    public static int tunnelTicks;
    public static int fenceActive;
    public static int fenceTicks;
    /**
     * While positive, the road ticks until the pit sign appears. At 0 the sign is added and the
     * value becomes -80. While it is negative, fire stops the car to refuel, and the value counts
     * back up to 0.
     */
    public static int pitStopTicks;
    /**
     * Distances of the opponents' refuel stops, idx * ticksPerEvent + 80 for each track row whose
     * event is 3, and -1 when unused; at most four.
     */
    public static final int[] eventPositions;
    /**
     * Curve strength rising from 0 to 20 and back over 41 entries. It is read at curveProgress /
     * 2, so a curve lasts 82 road ticks.
     */
    public static final int[] CURVE_PROFILE;
    /**
     * Per-row limit of the slope width offset, indexed by road row, so it needs at least
     * segmentCount (23) entries. initTrack triples it in place, so initTrack must run only once.
     */
    public static int[] SLOPE_PROFILE;
    public static final int[][][] TRACKS;
    /**
     * Race length in road ticks for each track; divided by the track's row count it gives
     * ticksPerEvent.
     */
    public static final int[] TRACK_LENGTHS;
    public static int trackIndexSel;
    /**
     * An amount per track. The player needs this much money to pick the track on the map, it is
     * held back from upgrade spending, it sets the finish payouts, and a career race deducts it.
     */
    public static int[] PRIZES;
    /**
     * Factor per track that raises career opponents' top speed by 350 * factor / 10 / 2.
     */
    public static int[] PRIZE_ORDER;
    /**
     * Road ticks per TRACKS row; for track 0 this is 1848 / 14 = 132.
     */
    public static int ticksPerEvent;
    /**
     * 1 for each track finished in the top three of a career race; shown on the map and saved as
     * raw bytes.
     */
    public static byte[] trackUnlocked;
    /**
     * Road ticks counted by advanceRoad in this race; it selects the TRACKS row and gives the
     * HUD's remaining distance, (length - timeTicks) / 10.
     */
    public static long timeTicks;
    public static boolean paused;
    public static int speed;
    public static int maxSpeed;
    public static int accel;
    public static int decel;
    public static int steerStep;
    public static int steerMax;
    /**
     * Sum of speed over the driving updates; every tickInterval of it is one road tick, consumed
     * by advanceRoad through nextTickAt.
     */
    public static long distanceAccum;
    /**
     * Accumulator units per road tick, shared by the player and the opponents' column 6.
     */
    public static long tickInterval;
    public static long nextTickAt;
    public static int money;
    /**
     * Bought level per upgrade, 0 to 3; startLevel reads index 0 as top speed, 1 as steering and 2
     * as acceleration.
     */
    public static final byte[] upgradeLevels;
    /**
     * Price of the next level, indexed [upgrade][current level]; a level equal to the row length
     * means the upgrade is maxed.
     */
    public static final int[][] UPGRADE_COSTS;
    /**
     * Career table of {racer, points}, where racer 6 is the player; points are added and the table
     * re-sorted after each career race, and it is saved.
     */
    public static int[][] standings;
    /**
     * Finish order of the last race as {racer, payout}, built by setGameMode(2) from
     * opponentOrder.
     */
    public static int[][] finishStandings;
    public static int frameCount;
    public static long frameTimeAccum;
    public static long lastFrameTime;
    /**
     * Player name as letter indices 0 to 26 into text 72, at most eight; it is saved and drawn in
     * the standings.
     */
    public static final Vector nameLetters;
    public static byte[] nameBytes;
    /**
     * Text ids last passed to paintSoftKeys, -1 for none.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static final int[] SCREEN_CLIP;
    /**
     * Key codes currently held, without duplicates; paint replays each of them through
     * handleKeyRepeat.
     */
    public static final Vector heldKeys;
    private static final Random random;
    /**
     * Opened by saveGame and loadGame and closed by closeStore after each of them.
     */
    public static RecordStore recordStore;
    public static byte[] savedRecord;

    static {
        dummyImage.getGraphics();
        inputBlockUntil = System.currentTimeMillis();
        // Stays -1 until the constructor sets mode 0 and calls setMode(1). Leaving mode 0 runs
        // releaseRaceImages, which at that point only clears images that are still null.
        mode = -1;
        gameMode = -1;
        raceType = 1;
        stateTicks = 0L;
        modeStartTime = 0L;
        FRONT_IMAGE_NAMES = new String[]{"/front.png", "/front1.png"};
        BACKGROUND_NAMES = new String[]{"/bagama_fona.png", "/city_fona.png", "/Mauntain_fona.png", "/mexa_fona.png"};
        ARROW_FRAMES = new int[][]{{0, 0, 8, 14}, {8, 0, 8, 14}};
        menuSubMode = 0;
        menuCursor = 0;
        setupCursor = 0;
        raceTypeCursor = 1;
        carCursor = 0;
        trackCursor = 0;
        careerCursor = 0;
        helpPage = 0;
        letterCursor = 0;
        upgradeCursor = 0;
        menuSelections = new int[4];
        leftFlameTicks = 0;
        rightFlameTicks = 0;
        turnAnimOffset = 0;
        countdownTicks = 0;
        finishTime = 0L;
        soundSetting = 0;
        vibrationSetting = 0;
        levelSetting = 1;
        // Loaded once here at class load and never released, unlike the screen images handled by
        // setMode.
        logoImage = SpriteUtil.loadImage("/logo2.png");
        signsImage = SpriteUtil.loadImage("/znaki.png");
        arrowsImage = SpriteUtil.loadImage("/strelochki.png");
        NITRO_FRAMES = new int[][]{{7, 10, 36, 26}, {62, 0, 47, 47}, {62, 47, 58, 50}, {0, 38, 62, 59}};
        SIGN_FRAMES = new int[][]{{0, 0, 15, 15}, {15, 0, 15, 15}, {30, 0, 15, 15}, {45, 0, 15, 15},
                {60, 0, 15, 15}, {75, 0, 15, 15}, {90, 0, 15, 15}};
        activeSigns = new Vector();
        FLAME_FRAMES = new int[][]{{0, 0, 16, 29}, {16, 0, 15, 29}, {33, 2, 16, 27}, {49, 1, 18, 28},
                {67, 0, 19, 29}, {86, 9, 18, 20}};
        MENU_BG_FRAMES = new int[][]{{0, 0, 176, 21}, {0, 22, 176, 21}, {0, 44, 176, 19}};
        MAP_POINTS = new int[][]{{17, 52, 2, 2}, {32, 65, 2, 2}, {50, 116, 2, 2}, {72, 51, 2, 2}, {79, 57, 2, 2},
                {86, 48, 2, 2}, {121, 81, 2, 2}, {140, 104, 2, 2}, {155, 137, 2, 2}, {150, 61, 2, 2}};
        TRACK_BACKGROUNDS = new int[]{1, 3, 0, 3, 3, 0, 2, 1, 0, 2};
        frontImages = new Image[2];
        backgroundIndex = 0;
        pillarImage = SpriteUtil.loadImage("/stolbiki.png");
        sceneryImages = new Image[]{SpriteUtil.loadImage("/palma.png"), SpriteUtil.loadImage("/derevo.png"),
                SpriteUtil.loadImage("/sosna.png"), SpriteUtil.loadImage("/kaktus.png")};
        PILLAR_FRAMES = new int[][]{{49, 0, 3, 19}, {45, 0, 4, 19}, {40, 0, 5, 19}, {34, 0, 6, 19},
                {27, 0, 7, 19}, {19, 0, 8, 19}, {10, 0, 9, 19}, {0, 0, 10, 19}};
        SCENERY_FRAMES = new int[][][]{
                {{8, 4, 37, 48}, {67, 0, 41, 56}, {120, 4, 44, 62}, {175, 7, 47, 67},
                        {174, 75, 51, 78}, {117, 66, 53, 87}, {60, 57, 55, 96}, {0, 53, 57, 100}},
                {{78, 89, 27, 36}, {0, 99, 34, 45}, {34, 99, 40, 53}, {106, 89, 46, 62},
                        {153, 79, 51, 69}, {144, 1, 60, 78}, {78, 0, 67, 89}, {4, 0, 74, 99}},
                {{107, 0, 29, 44}, {0, 96, 29, 52}, {29, 96, 31, 63}, {59, 90, 34, 70},
                        {93, 85, 32, 78}, {74, 0, 34, 85}, {38, 0, 36, 90}, {0, 0, 38, 96}},
                {{8, 1, 16, 35}, {59, 0, 18, 43}, {105, 0, 22, 53}, {151, 0, 26, 61},
                        {148, 61, 32, 72}, {101, 53, 35, 80}, {53, 43, 39, 90}, {4, 37, 41, 96}}};
        dashImage = SpriteUtil.loadImage("/MP.png");
        hudImage = SpriteUtil.loadImage("/troll.png");
        HUD_FRAMES = new int[][]{{43, 0, 24, 24}, {0, 2, 43, 11}, {0, 13, 43, 11}, {67, 2, 20, 20}};
        CAR_IMAGE_NAMES = new String[]{"/h0.png", "/h1.png", "/h2.png", "/h3.png"};
        CAR_FRAMES = new int[][][]{
                {{0, 0, 36, 71}, {36, 0, 35, 71}, {71, 0, 35, 71}, {108, 47, 10, 6}, {110, 41, 8, 5}, {110, 35, 8, 5}},
                {{0, 0, 36, 71}, {36, 0, 37, 71}, {73, 0, 37, 71}, {110, 50, 10, 6}, {112, 44, 8, 5}, {112, 38, 8, 5}},
                {{0, 0, 35, 71}, {35, 0, 36, 71}, {71, 0, 36, 71}, {107, 52, 10, 6}, {109, 46, 8, 5}, {109, 40, 8, 5}},
                {{0, 0, 36, 71}, {36, 0, 38, 71}, {74, 0, 38, 71}, {112, 51, 10, 6}, {114, 45, 8, 5}, {114, 39, 8, 5}}};
        carSkin = 0;
        ENEMY_IMAGE_NAMES = new String[]{"/e0.png", "/e1.png", "/e2.png"};
        enemyImages = new Image[3];
        ENEMY_FRAMES = new int[][][]{
                {{74, 67, 36, 72}, {0, 0, 34, 67}, {34, 6, 33, 61}, {67, 8, 32, 59}, {99, 11, 30, 56},
                        {129, 17, 28, 50}, {110, 67, 26, 44}, {136, 67, 23, 35}, {113, 111, 19, 27},
                        {135, 116, 16, 20}, {0, 68, 37, 71}, {37, 68, 36, 71}, {141, 106, 12, 6},
                        {0, 0, 32, 38}, {64, 0, 11, 16}, {33, 0, 31, 38}, {76, 0, 11, 16},
                        {65, 17, 9, 6}, {75, 17, 9, 5}, {75, 23, 9, 5}},
                {{74, 68, 36, 71}, {0, 0, 35, 67}, {35, 6, 34, 62}, {69, 10, 31, 57}, {100, 11, 30, 56},
                        {130, 17, 27, 50}, {110, 67, 25, 43}, {135, 67, 22, 36}, {111, 110, 19, 29},
                        {133, 118, 17, 21}, {0, 69, 37, 70}, {37, 69, 37, 70}, {138, 106, 10, 5},
                        {0, 0, 32, 38}, {64, 0, 11, 16}, {33, 0, 31, 38}, {76, 0, 11, 16},
                        {65, 17, 9, 6}, {75, 17, 9, 5}, {75, 23, 9, 5}},
                {{74, 67, 36, 72}, {0, 0, 35, 67}, {35, 5, 33, 62}, {68, 9, 30, 57}, {98, 11, 30, 56},
                        {128, 17, 26, 50}, {110, 67, 22, 43}, {132, 67, 22, 34}, {110, 110, 21, 29},
                        {134, 116, 16, 19}, {0, 69, 37, 70}, {37, 69, 37, 70}, {136, 102, 12, 7},
                        {0, 0, 32, 38}, {64, 0, 11, 16}, {33, 0, 31, 38}, {76, 0, 11, 16},
                        {65, 17, 9, 6}, {75, 17, 9, 5}, {75, 23, 9, 5}}};
        // Six opponent rows; opponentOrder has seven, so the player takes the row after the last
        // opponent.
        opponentCount = 6;
        opponentState = new int[6][10];
        opponentOrder = new int[7][2];
        horizonY = 100;
        segmentCount = 0;
        segmentStep = 2;
        scrollTicks = 0L;
        roadColors = new int[][]{{4874346, 3425098}, {6981782, 4478816}, {8949395, 6515311}, {9404819, 7628919}};
        sideColors = new int[][]{{5261837, 7498002}, {3752483, 7241539}, {4547388, 5536073}, {9127447, 10900252}};
        poleColors = new int[]{5935151, 4286824, 1911619, 15103756};
        tunnelColors = new int[]{11965232, 6436878, 8159622, 2636071};
        skyColors = new int[]{89273, 930416, 1667755, 12636924};
        backgroundX = 0;
        carX = 0;
        raceDistance = 0L;
        cameraX = 0;
        carLean = 0;
        playerRank = 0;
        playerPrize = 0;
        // Full fuel of 1500 road ticks; startLevel refills to fuelMax, and the refuel stop raises
        // fuelTimer back to it.
        fuelTimer = 1500;
        fuelMax = 1500;
        curveDirection = 0;
        curveType = 0;
        CURVE_RATIOS = new int[][]{{1, 5}, {1, 4}, {1, 3}};
        curveProgress = 0;
        slopeDirection = 0;
        slopeTicks = 0;
        tunnelActive = 0;
        tunnelTicks = 0;
        fenceActive = 0;
        fenceTicks = 0;
        pitStopTicks = 0;
        eventPositions = new int[4];
        CURVE_PROFILE = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        SLOPE_PROFILE = new int[]{7, 8, 9, 10, 11, 12, 13, 12, 11, 10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 4, 3, 2, 1, 0};
        // Each row: curve, curve strength, slope, roadside, event
        TRACKS = new int[][][]{
                {{0, 0, 2, 0, 0}, {2, 1, 0, 1, 0}, {1, 1, 1, 0, 0}, {2, 0, 2, 1, 3}, {1, 0, 0, 2, 0},
                        {2, 0, 2, 0, 0}, {2, 2, 0, 1, 0}, {1, 1, 1, 0, 0}, {1, 0, 0, 1, 0}, {0, 0, 1, 0, 3},
                        {2, 2, 0, 2, 0}, {2, 2, 0, 2, 0}, {1, 0, 1, 1, 0}, {0, 0, 0, 0, 0}},
                {{0, 0, 0, 0, 0}, {2, 1, 2, 0, 0}, {1, 2, 2, 0, 3}, {1, 1, 0, 2, 0}, {1, 1, 1, 0, 0},
                        {2, 1, 1, 1, 0}, {2, 2, 1, 0, 0}, {0, 0, 2, 0, 0}, {1, 2, 1, 1, 0}, {0, 0, 1, 0, 3},
                        {2, 2, 0, 2, 0}, {0, 0, 2, 0, 0}, {1, 1, 0, 0, 0}, {2, 2, 0, 2, 0}, {1, 2, 2, 2, 0},
                        {0, 1, 0, 2, 0}},
                {{0, 0, 2, 2, 0}, {2, 1, 0, 0, 0}, {1, 1, 1, 2, 3}, {1, 0, 2, 2, 0}, {0, 0, 1, 2, 0},
                        {1, 1, 0, 0, 0}, {2, 2, 0, 2, 0}, {2, 1, 1, 0, 0}, {1, 0, 0, 0, 0}, {1, 1, 1, 0, 0},
                        {0, 0, 1, 2, 3}, {1, 1, 2, 2, 0}, {2, 0, 1, 0, 0}, {0, 0, 0, 0, 0}},
                {{0, 0, 0, 0, 0}, {2, 1, 1, 1, 0}, {1, 2, 2, 0, 3}, {2, 2, 1, 2, 0}, {1, 1, 2, 0, 0},
                        {2, 2, 0, 2, 0}, {1, 1, 2, 2, 0}, {2, 2, 1, 1, 0}, {1, 1, 1, 0, 0}, {0, 0, 1, 0, 3},
                        {1, 2, 0, 2, 0}, {2, 1, 2, 0, 0}, {2, 2, 0, 2, 0}, {1, 2, 2, 1, 0}, {0, 0, 1, 0, 3},
                        {2, 2, 2, 2, 0}, {2, 2, 1, 2, 0}, {0, 0, 0, 2, 0}},
                {{0, 0, 0, 0, 0}, {1, 1, 1, 0, 0}, {0, 0, 2, 0, 3}, {1, 2, 0, 2, 0}, {2, 1, 1, 1, 0},
                        {1, 2, 0, 0, 0}, {2, 2, 0, 2, 0}, {1, 1, 0, 0, 0}, {1, 0, 1, 1, 0}, {0, 0, 1, 0, 3},
                        {1, 2, 0, 2, 0}, {1, 1, 1, 0, 0}, {2, 2, 0, 2, 0}, {1, 1, 1, 0, 0}, {1, 1, 1, 2, 0},
                        {0, 0, 0, 0, 0}},
                {{0, 0, 0, 0, 0}, {1, 2, 0, 1, 0}, {0, 0, 2, 0, 3}, {1, 1, 1, 2, 0}, {0, 0, 1, 0, 0},
                        {2, 0, 0, 2, 0}, {2, 2, 0, 2, 0}, {1, 1, 2, 0, 0}, {1, 0, 1, 0, 0}, {0, 0, 2, 0, 3},
                        {2, 2, 1, 2, 0}, {1, 1, 1, 0, 0}, {2, 1, 1, 0, 0}, {0, 0, 0, 1, 0}},
                {{0, 0, 2, 0, 0}, {1, 1, 0, 2, 0}, {2, 2, 0, 2, 0}, {1, 1, 1, 2, 3}, {2, 0, 0, 2, 0},
                        {1, 1, 1, 0, 0}, {2, 1, 1, 0, 0}, {2, 0, 1, 2, 0}, {1, 2, 2, 2, 0}, {1, 0, 0, 1, 0},
                        {0, 0, 1, 0, 3}, {2, 1, 2, 2, 0}, {1, 2, 1, 1, 0}, {0, 0, 0, 0, 0}},
                {{0, 0, 2, 0, 0}, {1, 1, 2, 1, 0}, {2, 2, 2, 2, 3}, {1, 1, 1, 1, 0}, {0, 0, 1, 0, 0},
                        {1, 1, 1, 0, 0}, {2, 2, 0, 0, 0}, {1, 1, 2, 0, 0}, {1, 2, 0, 1, 0}, {0, 0, 1, 1, 3},
                        {1, 2, 2, 2, 0}, {2, 1, 1, 0, 0}, {2, 2, 2, 1, 0}, {0, 0, 2, 0, 3}, {1, 2, 1, 2, 0},
                        {2, 0, 1, 1, 0}, {2, 2, 0, 0, 0}, {2, 2, 0, 2, 0}, {1, 1, 1, 2, 0}, {1, 2, 0, 1, 0},
                        {0, 0, 2, 0, 3}, {2, 2, 2, 2, 0}, {2, 2, 1, 0, 0}, {0, 0, 0, 2, 0}},
                {{0, 0, 2, 0, 0}, {1, 1, 0, 0, 0}, {0, 0, 2, 0, 3}, {1, 0, 0, 2, 0}, {1, 1, 1, 0, 0},
                        {0, 0, 1, 0, 0}, {2, 2, 0, 0, 0}, {2, 2, 0, 2, 0}, {1, 1, 2, 0, 0}, {1, 0, 0, 1, 0},
                        {0, 0, 1, 0, 3}, {2, 2, 0, 2, 0}, {2, 0, 1, 0, 0}, {0, 0, 0, 0, 0}},
                {{0, 0, 2, 0, 0}, {1, 1, 1, 1, 0}, {2, 2, 2, 0, 3}, {2, 2, 0, 2, 0}, {1, 0, 0, 1, 0},
                        {0, 0, 2, 0, 0}, {1, 2, 1, 0, 0}, {2, 1, 2, 2, 0}, {1, 1, 1, 1, 0}, {1, 1, 1, 0, 0},
                        {2, 0, 1, 0, 3}, {2, 2, 0, 2, 0}, {1, 0, 1, 0, 0}, {0, 0, 2, 0, 0}, {2, 1, 0, 0, 0}}};
        TRACK_LENGTHS = new int[]{1848, 1754, 2307, 1804, 2140, 2434, 2066, 2389, 2280, 1947};
        trackIndexSel = 0;
        PRIZES = new int[]{100, 1000, 200, 1500, 800, 700, 500, 5000, 0, 300};
        PRIZE_ORDER = new int[]{1, 7, 2, 8, 6, 5, 4, 9, 0, 3};
        ticksPerEvent = 10;
        trackUnlocked = new byte[10];
        timeTicks = 0L;
        paused = false;
        speed = 0;
        maxSpeed = 350;
        accel = 5;
        decel = 10;
        steerStep = 6;
        steerMax = 6;
        distanceAccum = 0L;
        tickInterval = 250L;
        nextTickAt = 0L;
        money = 100;
        // Sized by GameMidlet.upgradeNames and saved and loaded as exactly that many bytes, so
        // changing the upgrade list changes the save layout.
        upgradeLevels = new byte[GameMidlet.upgradeNames.length];
        UPGRADE_COSTS = new int[][]{{100, 300, 800}, {100, 300, 800}, {100, 300, 800}};
        standings = new int[7][2];
        finishStandings = new int[7][2];
        frameCount = 0;
        frameTimeAccum = 0L;
        lastFrameTime = 0L;
        nameLetters = new Vector();
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Screen bounds {x, y, width, height} passed to every text draw.
        SCREEN_CLIP = new int[]{0, 0, 176, 220};
        heldKeys = new Vector();
        random = new Random();
    }

    /**
     * Loads the save before copying the settings into menuSelections, so the options screen shows
     * saved values. Text resources load before any paint. mode is set to 0 only so that the first
     * setMode(1) passes through the race-release branch. The repaint thread starts before
     * initTrack builds the road arrays, which the splash and logo screens do not read.
     */
    public RallyCanvas(GameMidlet midlet) {
        RallyCanvas.midlet = midlet;
        instance = this;
        loadGame();
        menuSelections[0] = soundSetting;
        menuSelections[1] = vibrationSetting;
        menuSelections[2] = levelSetting;
        try {
            SpriteUtil.loadFont(0);
            SpriteUtil.loadTable(0);
            SpriteUtil.loadFont(1);
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        mode = 0;
        // A random background until a race picks one from TRACK_BACKGROUNDS.
        backgroundIndex = randomInt(BACKGROUND_NAMES.length);
        setMode(1);
        new Thread(this).start();
        initTrack();
    }

    // Builds the row heights and widths of the road perspective
    public static final void initTrack() {
        // Counts rows until their heights sum to at least 150: heights run 1, 2, 2, 3, 3 and so
        // on, which gives 23 rows totalling 155.
        int height = 1;
        int total = 0;
        int count = 0;
        do {
            height += count % segmentStep;
            total += height;
            count++;
        } while (total < 150);
        segmentCount = count;
        segmentHeights = new int[segmentCount];
        segmentWidths = new int[segmentCount];
        segments = new int[segmentCount][10];
        segmentRects = new int[segmentCount][4];
        int rowHeight = 1;
        int sum = 0;
        for (int row = 0; row < segmentCount; row++) {
            rowHeight += row % segmentStep;
            segmentHeights[row] = rowHeight;
            sum += rowHeight;
            // Width grows with the height summed so far: row 0 gets 88 + 264 * 1 / 155 = 89 and
            // the last row 88 + 264 = 352, the unit that carX and the opponents' positions use.
            segmentWidths[row] = 88 + 264 * sum / total;
        }
        // Tripling in place means a second call would change the slope limits again.
        for (int idx = 0; idx < SLOPE_PROFILE.length; idx++) {
            SLOPE_PROFILE[idx] *= 3;
        }
    }

    public static final void startRace() {
        // Starts in the countdown; setGameMode(1) loads goImage and zeroes countdownTicks.
        setGameMode(1);
        backgroundIndex = TRACK_BACKGROUNDS[trackIndexSel];
        // Centers the car on the 352-wide nearest row: skin 0 is 36 wide, so carX = 176 - 18 = 158
        // and cameraX = 88 + 79 = 167.
        carX = 176 - CAR_FRAMES[carSkin][0][2] / 2;
        cameraX = 88 + carX * 176 / 352;
        raceDistance = 0L;
        speed = 0;
        distanceAccum = 0L;
        nextTickAt = 0L;
        scrollTicks = 0L;
        timeTicks = 0L;
        backgroundX = 0;
        clearCurve();
        clearSlope();
        pitStopTicks = 0;
        fenceActive = 0;
        tunnelActive = 0;
        tunnelTicks = 0;
        fenceTicks = 0;
        horizonY = 100;
        activeSigns.removeAllElements();
        // For track 0, 1848 / 14 = 132 road ticks per TRACKS row; the eventPositions below are
        // built from this value, so it must be set first.
        ticksPerEvent = TRACK_LENGTHS[trackIndexSel] / TRACKS[trackIndexSel].length;
        initOpponents();
        // Rows are zeroed and then scrolled segmentCount times, so every row gets colors and
        // roadside from scrollSegments before the first paint. The fill also advances scrollTicks,
        // which places the start band when scrollTicks is 6.
        for (int row = 0; row < segments.length; row++) {
            for (int field = 0; field < segments[row].length; field++) {
                segments[row][field] = 0;
            }
        }
        for (int row = 0; row < segmentCount; row++) {
            scrollSegments();
        }
        // Ranks once so that opponentOrder rows are valid during the countdown paints, when
        // updateRace does not rank.
        updateRanks();
        int eventCount = 0;
        for (int idx = 0; idx < eventPositions.length; idx++) {
            eventPositions[idx] = -1;
        }
        for (int idx = 0; idx < TRACKS[trackIndexSel].length; idx++) {
            if (TRACKS[trackIndexSel][idx][4] == 3) {
                // Each pit event row becomes an opponent stop 80 ticks past the row's start,
                // matching the 80 ticks triggerPitStop waits before posting the player's sign;
                // track 0 gives 476 and 1268.
                eventPositions[eventCount] = idx * ticksPerEvent + 80;
                eventCount++;
            }
        }
    }

    public static final void initOpponents() {
        // Grid slots as {lateral, distance}: four cars at distance 6 and two at distance 4, with
        // the lateral values shifted by -20 below.
        int[][] starts = {{70, 6}, {140, 6}, {211, 6}, {281, 6}, {88, 4}, {264, 4}};
        for (int idx = 0; idx < opponentCount; idx++) {
            opponentState[idx][0] = starts[idx][0] - 20;
            opponentState[idx][1] = starts[idx][1];
            opponentState[idx][2] = idx % enemyImages.length;
            opponentState[idx][6] = 0;
            // Top speed of 175 to 244 plus the difficulty term; for level 1 that is 218 to 287,
            // against the player's base of 350.
            opponentState[idx][5] = randomInt(70) + 175 + levelSetting * 350 / 8;
            if (raceType == 2) {
                // Career adds an amount that depends on the track: PRIZE_ORDER 9 adds 350 * 9 / 10
                // / 2 = 157.
                opponentState[idx][5] += 350 * PRIZE_ORDER[trackIndexSel] / PRIZE_ORDER.length / 2;
            }
            opponentState[idx][3] = 0;
            opponentState[idx][7] = 0;
            opponentState[idx][8] = 0;
            opponentState[idx][4] = 0;
            // Pit-stop wait in updates, counted down while the opponent stands at an event
            // position.
            opponentState[idx][9] = 50;
            opponentOrder[idx][0] = idx;
        }
        // The player's row in the order table; updateRanks fills in its screen row.
        opponentOrder[opponentCount][0] = opponentCount;
    }

    /**
     * Resets per-race car values, picks the track and the field by raceType, then builds the race.
     * Callers that start driving switch to mode 0 afterwards, so the images loaded there match the
     * backgroundIndex and carSkin set here.
     */
    public static final void startLevel() {
        paused = false;
        maxSpeed = 350;
        accel = 5;
        steerMax = steerStep;
        fuelTimer = fuelMax;
        switch (raceType) {
            case 0:
                trackIndexSel = randomInt(TRACKS.length);
                opponentCount = 0;
                break;
            case 1:
                trackIndexSel = randomInt(TRACKS.length);
                opponentCount = 6;
                break;
            case 2:
                opponentCount = 6;
                // Career upgrades: at level 3 in each, top speed is 500, accel 14 and steering
                // steerStep + 12 = 18.
                maxSpeed = 350 + 50 * upgradeLevels[0];
                accel = 5 + 3 * upgradeLevels[2];
                steerMax = steerStep + 4 * upgradeLevels[1];
                fuelTimer = fuelMax;
                break;
            default:
                break;
        }
        startRace();
    }

    public static final void setMode(int newMode) {
        // Blocks input for 200 ms, so a held or repeated key does not act at once on the new
        // screen.
        setInputBlock(200L);
        System.out.println("SetMode " + mode + "->" + newMode);
        // Frees the images of the screen being left. The menu background is kept when the next
        // screen is 5, 7, 8 or 9, which draw it too.
        switch (mode) {
            case 0:
                releaseRaceImages();
                break;
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
                if (newMode != 5 && newMode != 7 && newMode != 9 && newMode != 8) {
                    menuBackground = null;
                }
                break;
            case 6:
                menuGarageImage = null;
                menuTalImage = null;
                menuFireImage = null;
                frontImages[0] = null;
                frontImages[1] = null;
                break;
            case 7:
                trackMapImage = null;
                break;
            case 8:
                nitroImage = null;
                break;
            default:
                break;
        }
        mode = newMode;
        // -1 so that stateTicks reads 0 after the next update.
        stateTicks = -1L;
        modeStartTime = System.currentTimeMillis();
        switch (mode) {
            case 0:
                loadRaceImages();
                break;
            case 3:
                // In menu variant 0 item 0 does nothing, so the cursor starts on item 1.
                if (menuSubMode == 0 && menuCursor == 0) {
                    menuCursor = 1;
                }
                break;
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
                // Menu screens refresh the working option copies from the confirmed settings, then
                // fall through into case 14 to share the menu background load.
                menuSelections[0] = soundSetting;
                menuSelections[1] = vibrationSetting;
                menuSelections[2] = levelSetting;
            case 14:
                if (menuBackground == null) {
                    menuBackground = SpriteUtil.loadImage("/menu2.png");
                }
                break;
            case 6:
                if (menuGarageImage == null) {
                    menuGarageImage = SpriteUtil.loadImage("/menu.png");
                }
                if (menuTalImage == null) {
                    menuTalImage = SpriteUtil.loadImage("/tal_arround.png");
                }
                if (menuFireImage == null) {
                    menuFireImage = SpriteUtil.loadImage("/Superfire.png");
                }
                leftFlameTicks = 0;
                // Starts the right flame 12 ticks, four frames, out of step with the left one.
                rightFlameTicks = FLAME_FRAMES.length * 2;
                if (frontImages[0] == null) {
                    frontImages[0] = SpriteUtil.loadImage(FRONT_IMAGE_NAMES[0]);
                    frontImages[1] = SpriteUtil.loadImage(FRONT_IMAGE_NAMES[1]);
                }
                break;
            case 7:
                if (menuBackground == null) {
                    menuBackground = SpriteUtil.loadImage("/menu2.png");
                }
                if (trackMapImage == null) {
                    trackMapImage = SpriteUtil.loadImage("/mapa.png");
                }
                break;
            case 8:
                if (menuBackground == null) {
                    menuBackground = SpriteUtil.loadImage("/menu2.png");
                }
                if (nitroImage == null) {
                    nitroImage = SpriteUtil.loadImage("/nitro2.png");
                }
                break;
            case 13:
                midlet.exit();
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    public static final void setGameMode(int newGameMode) {
        System.out.println("SetGameMode " + gameMode + "->" + newGameMode);
        // Releases the image of the phase being left; goImage and finishImage exist only during
        // their phases.
        switch (gameMode) {
            case 1:
                goImage = null;
                break;
            case 2:
                finishImage = null;
                break;
            default:
                break;
        }
        gameMode = newGameMode;
        switch (gameMode) {
            case 1:
                if (goImage == null) {
                    goImage = SpriteUtil.loadImage("/go_go.png");
                }
                countdownTicks = 0;
                return;
            case 2:
                finishTime = System.currentTimeMillis();
                SoundPlayer.play(4);
                if (finishImage == null) {
                    finishImage = SpriteUtil.loadImage("/finish.png");
                }
                // Pays by finishing position from opponentOrder: first gets (prize + 100) * 2,
                // second prize + 100, third half of that, others 0. Track 0 (prize 100) pays 400,
                // 200 and 100. With no opponents the player alone is first.
                for (int place = 0; place < opponentCount + 1; place++) {
                    finishStandings[place][0] = opponentOrder[place][0];
                    switch (place) {
                        case 0:
                            finishStandings[place][1] = (PRIZES[trackIndexSel] + 100) * 2;
                            break;
                        case 1:
                            finishStandings[place][1] = PRIZES[trackIndexSel] + 100;
                            break;
                        case 2:
                            finishStandings[place][1] = (PRIZES[trackIndexSel] + 100) / 2;
                            break;
                        default:
                            finishStandings[place][1] = 0;
                            break;
                    }
                    // Racer id opponentCount is the player, so this picks out the player's payout.
                    if (finishStandings[place][0] == opponentCount) {
                        playerPrize = finishStandings[place][1];
                    }
                }
                // The player's payout is credited in every race type, not only in a career.
                money += playerPrize;
                if (raceType == 2) {
                    for (int place = 0; place < opponentCount + 1; place++) {
                        for (int entry = 0; entry < opponentCount + 1; entry++) {
                            // Adds each finisher's payout to that racer's career points, matching
                            // entries by racer id.
                            if (standings[entry][0] == finishStandings[place][0]) {
                                standings[entry][1] += finishStandings[place][1];
                                break;
                            }
                        }
                    }
                    // Exchange sort with the highest points first, moving racer ids together with
                    // their points.
                    for (int first = 0; first < opponentCount + 1; first++) {
                        for (int second = first; second < opponentCount + 1; second++) {
                            if (standings[first][1] < standings[second][1]) {
                                int points = standings[first][1];
                                standings[first][1] = standings[second][1];
                                standings[second][1] = points;
                                int racer = standings[first][0];
                                standings[first][0] = standings[second][0];
                                standings[second][0] = racer;
                            }
                        }
                    }
                    // A career race deducts the track's amount after paying out, then saves the
                    // progress.
                    money -= PRIZES[trackIndexSel];
                    savedGame = 1;
                    saveGame();
                }
                break;
            case 3:
                SoundPlayer.play(6);
                return;
            default:
                break;
        }
    }

    /**
     * Opponent sheets load once and stay until releaseRaceImages. Background and car are reloaded
     * on every call, from backgroundIndex and carSkin as they stand at that moment.
     */
    public static final void loadRaceImages() {
        if (enemyImages[0] == null) {
            enemyImages[0] = SpriteUtil.loadImage(ENEMY_IMAGE_NAMES[0]);
            enemyImages[1] = SpriteUtil.loadImage(ENEMY_IMAGE_NAMES[1]);
            enemyImages[2] = SpriteUtil.loadImage(ENEMY_IMAGE_NAMES[2]);
        }
        backgroundImage = SpriteUtil.loadImage(BACKGROUND_NAMES[backgroundIndex]);
        carImage = SpriteUtil.loadImage(CAR_IMAGE_NAMES[carSkin]);
    }

    /**
     * Called when leaving mode 0, including a pause to the menu. The race state itself stays in
     * the static fields, so resuming reloads only the images.
     */
    public static final void releaseRaceImages() {
        for (int idx = 0; idx < enemyImages.length; idx++) {
            enemyImages[idx] = null;
        }
        backgroundImage = null;
        finishImage = null;
        carImage = null;
        goImage = null;
    }

    public final void paint(Graphics graphics) {
        try {
            // Frame counting: the elapsed time since the last paint is accumulated and both
            // counters are cleared after a second.
            if (lastFrameTime == 0L) {
                lastFrameTime = System.currentTimeMillis();
            }
            frameTimeAccum += System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            frameCount++;
            if (frameTimeAccum > 1000L) {
                frameCount = 0;
                frameTimeAccum = 0L;
            }
            resetClip(graphics);
            // Held keys act as repeated presses
            for (int idx = 0; idx < heldKeys.size(); idx++) {
                handleKeyRepeat(((Integer) heldKeys.elementAt(idx)).intValue());
            }
            switch (mode) {
                case 0:
                    paintRace(graphics);
                    break;
                case 1:
                    paintSplash(graphics);
                    break;
                case 2:
                    paintLogo(graphics);
                    break;
                case 3:
                    paintMainMenu(graphics);
                    break;
                case 4:
                    paintSetupMenu(graphics);
                    break;
                case 5:
                    paintModeSelect(graphics);
                    break;
                case 6:
                    paintCarSelect(graphics);
                    break;
                case 7:
                    paintTrackMap(graphics);
                    break;
                case 8:
                    paintUpgrades(graphics);
                    break;
                case 9:
                    paintCareerMenu(graphics);
                    break;
                case 10:
                    paintAbout(graphics);
                    break;
                case 11:
                    paintOptions(graphics);
                    break;
                case 12:
                    paintHelp(graphics);
                    break;
                case 14:
                    paintNameEntry(graphics);
                    break;
                case 15:
                    paintStandings(graphics);
                    break;
                case 16:
                    paintRaceResults(graphics);
                    break;
                default:
                    break;
            }
            // The clip is reset after drawing because drawRegion and clipRect leave their last
            // clip in place.
            resetClip(graphics);
            needsRedraw = false;
            // Game logic runs after drawing, once per paint, so the repaint thread's 25 ms sleep
            // also paces the simulation.
            update();
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        // Caps money at the five digits that drawNumber can show.
        if (money > 99999) {
            money = 99999;
        }
    }

    /**
     * Every race phase draws sky, road and HUD, with the phase's own overlay between road and HUD;
     * the paused text goes on top of everything.
     */
    public static final void paintRace(Graphics graphics) {
        switch (gameMode) {
            case 0:
                paintSky(graphics);
                paintRoad(graphics);
                paintSigns(graphics);
                paintHud(graphics);
                break;
            case 1:
                paintSky(graphics);
                paintRoad(graphics);
                paintCountdown(graphics);
                paintHud(graphics);
                break;
            case 2:
                paintSky(graphics);
                paintRoad(graphics);
                paintFinish(graphics);
                paintHud(graphics);
                break;
            case 3:
                paintSky(graphics);
                paintRoad(graphics);
                drawText(80, 88, 10, 17, 0, graphics);
                paintHud(graphics);
                break;
            default:
                break;
        }
        if (paused) {
            drawText(41, 88, 20, 17, 0, graphics);
        }
    }

    public static final void paintSplash(Graphics graphics) {
        // Draws only on the paint where stateTicks is 0; later paints in this mode draw nothing.
        if (stateTicks == 0L) {
            graphics.drawImage(SpriteUtil.loadImage("/logo.png"), 0, 0, 20);
        }
    }

    public static final void paintLogo(Graphics graphics) {
        // Plays sound 5 once, together with the only draw.
        if (stateTicks == 0L) {
            graphics.drawImage(SpriteUtil.loadImage("/logo2.png"), 0, 0, 20);
            SoundPlayer.play(5);
        }
    }

    public static final void paintNameEntry(Graphics graphics) {
        // One paint in four redraws the screen even without input.
        if (randomInt(4) == 0) {
            needsRedraw = true;
        }
        if (!needsRedraw) {
            return;
        }
        paintMenuBackground(graphics);
        paintTitle(84, graphics);
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(20, 22, 136, 14);
        graphics.setColor(143165576);
        graphics.drawRect(20, 22, 136, 14);
        for (int idx = 0; idx < nameLetters.size(); idx++) {
            drawSubText(72, ((Integer) nameLetters.elementAt(idx)).intValue(), 1, 30 + idx * 9, 24, 17, 0, graphics);
        }
        // The grid is six cells wide: letterCursor 14 is row 2, column 2, drawn at x 71, y 97.
        int cursorCol = letterCursor % 6;
        int cursorRow = letterCursor / 6;
        graphics.setColor(0);
        for (int row = 0; row < 6; row++) {
            // Only cells 0 to 27 exist: cell n draws character n of text 72, and cell 27 is the
            // delete cell handled in firePressed.
            for (int col = 0; col < 6 && row * 6 + col < 28; col++) {
                int cellX = 25 + col * 23;
                int cellY = 45 + row * 26;
                if (col == cursorCol && row == cursorRow) {
                    resetClip(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(cellX - 6, cellY - 1, 12, 13);
                    graphics.setColor(143165576);
                    graphics.drawRect(cellX - 6, cellY - 1, 12, 13);
                }
                drawSubText(72, row * 6 + col, 1, cellX, cellY, 17, 0, graphics);
            }
        }
        paintSoftKeys(GameMidlet.softKeyLabels[1], GameMidlet.softKeyLabels[7], graphics);
    }

    /**
     * Shows only one item, menuCursor's, in a box between two arrows at the bottom of the logo
     * screen.
     */
    public static final void paintMainMenu(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(logoImage, 0, 0, 20);
        graphics.setColor(0);
        graphics.fillRect(22, 200, 132, SpriteUtil.fontHeight(0));
        graphics.setColor(8947848);
        graphics.drawRect(22, 200, 132, SpriteUtil.fontHeight(0));
        drawText(GameMidlet.mainMenuItems[menuCursor], 88, 201, 17, 0, graphics);
        drawRegion(arrowsImage, 22, 200, ARROW_FRAMES[0], 24, graphics);
        drawRegion(arrowsImage, 155, 200, ARROW_FRAMES[1], 20, graphics);
    }

    public static final void paintSetupMenu(Graphics graphics) {
        paintMenuList(setupCursor, GameMidlet.setupMenuItems, graphics);
        paintSoftKeys(GameMidlet.softKeyLabels[1], GameMidlet.softKeyLabels[2], graphics);
    }

    public static final void paintCarSelect(Graphics graphics) {
        // Each sheet holds two fronts, so halfWidth is half a sheet, and left centers one front on
        // x 88.
        int halfWidth = frontImages[0].getWidth() * 2 / 4;
        int left = 88 - halfWidth / 2;
        int offset = Math.abs(turnAnimOffset);
        clipRect(0, 0, 176, 15, graphics);
        graphics.drawImage(menuGarageImage, 0, 0, 20);
        clipRect(0, 157, 176, 63, graphics);
        // The lower panel is drawn only on redraw paints.
        if (needsRedraw) {
            graphics.drawImage(menuGarageImage, 0, 220, 36);
        }
        resetClip(graphics);
        graphics.drawImage(menuTalImage, 0, 15, 20);
        paintTitle(GameMidlet.setupMenuItems[2], graphics);
        // During a slide the previous car is drawn at left + 176 - offset and the new one at left
        // - offset; both move 8 pixels right per paint in either direction, until the new car
        // reaches left.
        if (turnAnimOffset != 0) {
            int previous;
            if (turnAnimOffset < 0) {
                // previous is the car before the change: the one after carCursor when left lowered
                // it, the one before when right raised it.
                previous = (carCursor + 1) % 4;
            } else {
                previous = (carCursor - 1 + 4) % 4;
            }
            clipRect(left + 176 - offset, 0, halfWidth, 220, graphics);
            graphics.drawImage(frontImages[previous / 2], left - previous % 2 * halfWidth + 176 - offset, 147, 36);
            clipRect(left - offset, 0, halfWidth, 220, graphics);
            graphics.drawImage(frontImages[carCursor / 2], left - carCursor % 2 * halfWidth - offset, 147, 36);
            turnAnimOffset += turnAnimOffset < 0 ? 8 : -8;
        } else {
            clipRect(left + 1, 0, halfWidth, 220, graphics);
            graphics.drawImage(frontImages[carCursor / 2], left - carCursor % 2 * halfWidth, 147, 36);
        }
        int leftFrame = leftFlameTicks / 3;
        int rightFrame = rightFlameTicks / 3;
        // Each side draws an animated flame standing on a fixed base, the last FLAME_FRAMES entry.
        drawRegion(menuFireImage, 5, 157 - FLAME_FRAMES[FLAME_FRAMES.length - 1][3] - FLAME_FRAMES[leftFrame][3],
                FLAME_FRAMES[leftFrame], graphics);
        drawRegion(menuFireImage, 5, 152 - FLAME_FRAMES[FLAME_FRAMES.length - 1][3],
                FLAME_FRAMES[FLAME_FRAMES.length - 1], graphics);
        drawRegion(menuFireImage, 171 - FLAME_FRAMES[FLAME_FRAMES.length - 1][2] + 1,
                157 - FLAME_FRAMES[FLAME_FRAMES.length - 1][3] - FLAME_FRAMES[rightFrame][3], FLAME_FRAMES[rightFrame],
                graphics);
        drawRegion(menuFireImage, 171 - FLAME_FRAMES[FLAME_FRAMES.length - 1][2],
                152 - FLAME_FRAMES[FLAME_FRAMES.length - 1][3], FLAME_FRAMES[FLAME_FRAMES.length - 1], graphics);
        leftFlameTicks = (leftFlameTicks + 1) % ((FLAME_FRAMES.length - 1) * 3);
        rightFlameTicks = (rightFlameTicks + 1) % ((FLAME_FRAMES.length - 1) * 3);
        drawRegion(arrowsImage, 21, 17, ARROW_FRAMES[0], 24, graphics);
        drawRegion(arrowsImage, 155, 17, ARROW_FRAMES[1], 20, graphics);
        drawText(GameMidlet.carDescriptions[0][carCursor], 88, 15, 17, graphics);
        if (needsRedraw) {
            // Descriptions: the second-to-last row holds labels drawn on the left, row 1 +
            // carCursor holds the values drawn on the right, and the last row's length sets the
            // line count.
            for (int line = 0; line < GameMidlet.carDescriptions[GameMidlet.carDescriptions.length - 1].length; line++) {
                drawText(GameMidlet.carDescriptions[GameMidlet.carDescriptions.length - 2][line], 11,
                        164 + line * SpriteUtil.fontHeight(0) - line * 2, 20, graphics);
                drawText(GameMidlet.carDescriptions[1 + carCursor][line], 170,
                        164 + line * SpriteUtil.fontHeight(0) - line * 2, 24, graphics);
            }
        }
        paintSoftKeys(GameMidlet.softKeyLabels[1], -1, graphics);
    }

    public static final void paintModeSelect(Graphics graphics) {
        paintMenuList(raceTypeCursor, GameMidlet.modeMenuItems, graphics);
        paintTitle(GameMidlet.setupMenuItems[1], graphics);
        paintSoftKeys(GameMidlet.softKeyLabels[1], -1, graphics);
    }

    public static final void paintCareerMenu(Graphics graphics) {
        paintMenuList(careerCursor, GameMidlet.careerMenuItems, graphics);
        paintSoftKeys(GameMidlet.softKeyLabels[1], GameMidlet.softKeyLabels[8], graphics);
    }

    public static final void paintTrackMap(Graphics graphics) {
        // The map is centered horizontally; markers are offset by its left edge and by y 14.
        int mapX = 88 - trackMapImage.getWidth() / 2;
        paintMenuBackground(graphics);
        resetClip(graphics);
        graphics.drawImage(trackMapImage, mapX, 14, 20);
        graphics.setColor(255);
        for (int idx = 0; idx < MAP_POINTS.length; idx++) {
            // Unlocked tracks get an enlarged marker; the cursor's marker is drawn afterwards in a
            // second color, so it shows over them.
            if (trackUnlocked[idx] == 1) {
                graphics.fillRect(MAP_POINTS[idx][0] - 1 + mapX, MAP_POINTS[idx][1] - 1 + 14, MAP_POINTS[idx][2] + 2,
                        MAP_POINTS[idx][3] + 2);
            }
        }
        graphics.setColor(16711680);
        graphics.fillRect(MAP_POINTS[trackCursor][0] - 1 + mapX, MAP_POINTS[trackCursor][1] - 1 + 14,
                MAP_POINTS[trackCursor][2] + 2, MAP_POINTS[trackCursor][3] + 2);
        paintTitle(GameMidlet.trackNames[trackCursor], graphics);
        drawSubText(73, 11, 1, 1, 0, 20, 0, graphics);
        // Money goes at the top left after character 11 of the digits text, and the cursor track's
        // amount goes at the bottom right.
        drawNumber(money, 10, 0, 20, 0, graphics);
        drawText(88, 146, 220, 40, 0, graphics);
        drawNumber(PRIZES[trackCursor], 174, 220, 40, 0, graphics);
        paintSoftKeys(GameMidlet.softKeyLabels[1], -1, graphics);
    }

    /**
     * Items are stacked 12 pixels apart from y 90; the selected one gets a filled box with a
     * border.
     */
    public static final void paintMenuList(int selected, int[] items, Graphics graphics) {
        paintMenuBackground(graphics);
        resetClip(graphics);
        for (int idx = 0; idx < items.length; idx++) {
            int itemY = 90 + 12 * idx;
            resetClip(graphics);
            if (idx == selected) {
                graphics.setColor(0);
                graphics.fillRect(43, itemY + 1, 90, 11);
                graphics.setColor(8947848);
                graphics.drawRect(43, itemY + 1, 90, 11);
            }
            drawText(items[idx], 88, itemY, 17, 0, graphics);
        }
    }

    /**
     * Tiles the menu sheet: the top strip, then (220 - 21 - 19) / 21 + 1 = 9 middle strips from y
     * 21, then the bottom strip anchored to the screen bottom over the last middle strip.
     */
    public static final void paintMenuBackground(Graphics graphics) {
        drawRegion(menuBackground, 0, 0, MENU_BG_FRAMES[0], graphics);
        int rows = (220 - MENU_BG_FRAMES[0][3] - MENU_BG_FRAMES[2][3]) / MENU_BG_FRAMES[1][3] + 1;
        for (int row = 0; row < rows; row++) {
            drawRegion(menuBackground, 0, MENU_BG_FRAMES[0][3] + row * MENU_BG_FRAMES[1][3], MENU_BG_FRAMES[1], graphics);
        }
        drawRegion(menuBackground, 0, 220, MENU_BG_FRAMES[2], 36, graphics);
    }

    public static final void paintAbout(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(GameMidlet.mainMenuItems[5], graphics);
        // Centers the block vertically: top = (220 - font height * line count) / 2.
        int top = (220 - SpriteUtil.fontHeight(0) * GameMidlet.aboutLines.length) / 2;
        for (int line = 0; line < GameMidlet.aboutLines.length; line++) {
            drawText(GameMidlet.aboutLines[line], 88, line * SpriteUtil.fontHeight(0) + top, 17, 0, graphics);
        }
        paintSoftKeys(-1, GameMidlet.softKeyLabels[2], graphics);
    }

    public static final void paintOptions(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(GameMidlet.mainMenuItems[3], graphics);
        // Rows start at 110 minus three font heights minus 5; each option takes a label line and a
        // value line, plus 5 pixels.
        int itemY = 110 - SpriteUtil.fontHeight(0) * 3 - 5;
        // The last optionItems row holds the labels and the rows before it hold each option's
        // values, so the option count is length - 1.
        for (int item = 0; item < GameMidlet.optionItems.length - 1; item++) {
            drawText(GameMidlet.optionItems[GameMidlet.optionItems.length - 1][item], 88, itemY, 17, 0, graphics);
            int valueY = itemY + SpriteUtil.fontHeight(0);
            // The highlight follows slot 3 of menuSelections, the option row cursor.
            if (item == menuSelections[GameMidlet.optionItems.length - 1]) {
                resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(44, valueY + 1, 88, SpriteUtil.fontHeight(0) - 1);
                graphics.setColor(8947848);
                graphics.drawRect(44, valueY + 1, 88, SpriteUtil.fontHeight(0) - 1);
            }
            drawText(GameMidlet.optionItems[item][menuSelections[item]], 88, valueY, 17, 0, graphics);
            drawText(39, 44, valueY, 24, 0, graphics);
            drawText(40, 134, valueY, 20, 0, graphics);
            itemY = valueY + (SpriteUtil.fontHeight(0) + 5);
            // Choosing value 1 for sound stops playback at once, before the change is confirmed.
            if (menuSelections[0] == 1) {
                SoundPlayer.stopPlayback();
            }
            paintSoftKeys(GameMidlet.softKeyLabels[9], GameMidlet.softKeyLabels[8], graphics);
        }
    }

    public static final void paintUpgrades(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(GameMidlet.careerMenuItems[2], graphics);
        // The last NITRO_FRAMES entry is the panel; the others are one icon per upgrade.
        drawRegion(nitroImage, 88, 50, NITRO_FRAMES[NITRO_FRAMES.length - 1], 17, graphics);
        drawRegion(nitroImage, 88, 50 + NITRO_FRAMES[NITRO_FRAMES.length - 1][3] / 2 + 1, NITRO_FRAMES[upgradeCursor], 3,
                graphics);
        drawRegion(arrowsImage, 29, 50 + NITRO_FRAMES[NITRO_FRAMES.length - 1][3] / 2, ARROW_FRAMES[0], 3, graphics);
        drawRegion(arrowsImage, 147, 50 + NITRO_FRAMES[NITRO_FRAMES.length - 1][3] / 2, ARROW_FRAMES[1], 3, graphics);
        drawText(GameMidlet.upgradeNames[upgradeCursor], 88, 200, 33, graphics);
        // A bought level is printed as a digit over the panel.
        if (upgradeLevels[upgradeCursor] > 0) {
            drawSubText(73, upgradeLevels[upgradeCursor], 1, 88 - NITRO_FRAMES[NITRO_FRAMES.length - 1][3] / 2 + 4, 50,
                    20, 0, graphics);
        }
        drawSubText(73, 11, 1, 1, 0, 20, 0, graphics);
        // The money shown is what remains after holding back the current track's amount, the same
        // figure firePressed checks.
        drawNumber(money - PRIZES[trackIndexSel], 10, 0, 20, 0, graphics);
        // The price and the buy soft key appear only while the upgrade is below its top level.
        if (upgradeLevels[upgradeCursor] < UPGRADE_COSTS[upgradeCursor].length) {
            drawSubText(73, 11, 1, 88, 172, 20, 0, graphics);
            drawNumber(UPGRADE_COSTS[upgradeCursor][upgradeLevels[upgradeCursor]], 98, 172, 20, 0, graphics);
            paintSoftKeys(GameMidlet.softKeyLabels[4], GameMidlet.softKeyLabels[2], graphics);
            return;
        }
        paintSoftKeys(-1, GameMidlet.softKeyLabels[2], graphics);
    }

    public static final void paintHelp(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(GameMidlet.mainMenuItems[4], graphics);
        // The last helpPages row holds the page titles and gives the page count; pages 2 to 6 are
        // single texts wrapped at 156 pixels.
        drawText(GameMidlet.helpPages[GameMidlet.helpPages.length - 1][helpPage], 88, 20, 17, 0, graphics);
        switch (helpPage) {
            case 0: {
                int top = 10 + (220 - (SpriteUtil.fontHeight(0) + 10) * GameMidlet.helpPages[helpPage].length) / 2;
                for (int line = 0; line < GameMidlet.helpPages[helpPage].length; line++) {
                    drawText(GameMidlet.helpPages[helpPage][line], 88, line * (SpriteUtil.fontHeight(0) + 10) + top, 17,
                            0, graphics);
                }
                break;
            }
            case 1:
                drawRegion(hudImage, 88, 120, HUD_FRAMES[0], 33, graphics);
                drawText(GameMidlet.helpPages[helpPage][0], 88, 122, 17, 0, graphics);
                resetClip(graphics);
                graphics.setColor(16777215);
                // Page 1 draws the dial with a pointer line from its top towards its left side.
                graphics.drawLine(88, 120 - HUD_FRAMES[0][3] / 2, 88 - HUD_FRAMES[0][2] / 2 + 2, 112);
                break;
            case 2:
                drawWrappedText(GameMidlet.helpPages[helpPage][0], 88, 62, 17, 0, graphics,
                        SpriteUtil.wrapText(GameMidlet.helpPages[helpPage][0], 156, 0));
                break;
            case 3:
                drawWrappedText(GameMidlet.helpPages[helpPage][0], 88, 72, 17, 0, graphics,
                        SpriteUtil.wrapText(GameMidlet.helpPages[helpPage][0], 156, 0));
                break;
            case 4:
                drawWrappedText(GameMidlet.helpPages[helpPage][0], 88, 77, 17, 0, graphics,
                        SpriteUtil.wrapText(GameMidlet.helpPages[helpPage][0], 156, 0));
                break;
            case 5:
                drawWrappedText(GameMidlet.helpPages[helpPage][0], 88, 77, 17, 0, graphics,
                        SpriteUtil.wrapText(GameMidlet.helpPages[helpPage][0], 156, 0));
                break;
            case 6:
                drawWrappedText(GameMidlet.helpPages[helpPage][0], 88, 77, 17, 0, graphics,
                        SpriteUtil.wrapText(GameMidlet.helpPages[helpPage][0], 156, 0));
                break;
            default:
                break;
        }
        paintSoftKeys(GameMidlet.softKeyLabels[5], GameMidlet.softKeyLabels[2], graphics);
    }

    public static final void paintStandings(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(GameMidlet.mainMenuItems[2], graphics);
        for (int place = 0; place < GameMidlet.opponentNames.length + 1; place++) {
            // Each row shows the position number, character 10 of the digits text, the name, and
            // the points right-aligned at x 166.
            drawSubText(73, place + 1, 1, 10, place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
            drawSubText(73, 10, 1, 16, place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
            // Racer id equal to opponentNames.length is taken as the player and drawn from
            // nameLetters instead of a name.
            if (standings[place][0] == GameMidlet.opponentNames.length) {
                for (int letter = 0; letter < nameLetters.size(); letter++) {
                    drawSubText(72, ((Integer) nameLetters.elementAt(letter)).intValue(), 1, 22 + letter * 9,
                            place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
                }
            } else {
                drawText(GameMidlet.opponentNames[standings[place][0]], 22, place * (SpriteUtil.fontHeight(0) + 10) + 30,
                        20, 0, graphics);
            }
            drawNumber(standings[place][1], 166, place * (SpriteUtil.fontHeight(0) + 10) + 30, 24, 0, graphics);
        }
        paintSoftKeys(-1, GameMidlet.softKeyLabels[2], graphics);
    }

    /**
     * Same layout as paintStandings, but from finishStandings, with payouts in place of points.
     */
    public static final void paintRaceResults(Graphics graphics) {
        paintMenuBackground(graphics);
        paintTitle(87, graphics);
        for (int place = 0; place < GameMidlet.opponentNames.length + 1; place++) {
            drawSubText(73, place + 1, 1, 10, place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
            drawSubText(73, 10, 1, 16, place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
            if (finishStandings[place][0] == GameMidlet.opponentNames.length) {
                for (int letter = 0; letter < nameLetters.size(); letter++) {
                    drawSubText(72, ((Integer) nameLetters.elementAt(letter)).intValue(), 1, 22 + letter * 9,
                            place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
                }
            } else {
                drawText(GameMidlet.opponentNames[finishStandings[place][0]], 22,
                        place * (SpriteUtil.fontHeight(0) + 10) + 30, 20, 0, graphics);
            }
            drawNumber(finishStandings[place][1], 166, place * (SpriteUtil.fontHeight(0) + 10) + 30, 24, 0, graphics);
        }
        paintSoftKeys(-1, GameMidlet.softKeyLabels[8], graphics);
    }

    public static final void paintSky(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(skyColors[backgroundIndex]);
        // Sky fills down to 5 pixels below the top of the background image, which stands on
        // horizonY.
        graphics.fillRect(0, 0, 176, horizonY - backgroundImage.getHeight() + 5);
        // Wraps backgroundX into [0, width) with one step per side; steering changes it by at most
        // steerAmount / 3 per update.
        if (backgroundX >= backgroundImage.getWidth()) {
            backgroundX -= backgroundImage.getWidth();
        }
        if (backgroundX < 0) {
            backgroundX += backgroundImage.getWidth();
        }
        // Drawn twice from the same x, once extending left and once right, so the two copies meet
        // at backgroundX.
        graphics.drawImage(backgroundImage, backgroundX, horizonY, 36);
        graphics.drawImage(backgroundImage, backgroundX, horizonY, 40);
    }

    // Draws the road rows from the horizon down, with scenery and the cars in between
    public static final void paintRoad(Graphics graphics) {
        int rowHeight = 0;
        int rowY = horizonY;
        int prevX = 0;
        int prevY = 0;
        int prevHeight = 0;
        int prevWidth = 0;
        // Ceiling offset used to mirror tunnel rows to the top of the screen: 45 at horizon 100,
        // growing by 2 for each pixel the horizon rises.
        int tunnelDepth = 45 + (-horizonY + 100) * 2;
        int orderIndex = 0;
        int prevPoleLeft = -1;
        int prevPoleRight = -1;
        int prevPoleTop = -1;
        int prevPoleHeight = -1;
        for (int row = 0; row < segmentCount; row++) {
            resetClip(graphics);
            // Each row starts where the previous one ended, plus its own y offset.
            rowY = segments[row][1] + rowY + rowHeight;
            int width = segments[row][2] + segmentWidths[row];
            rowHeight = segments[row][3] + segmentHeights[row];
            // Rows shift with the camera in proportion to their width, so far rows move less. On
            // the nearest row, width 352 and cameraX 167 give x = -79 plus the curve offset.
            int rowX = segments[row][0] + 88 - cameraX * width / segmentWidths[segmentCount - 1];
            segmentRects[row][0] = rowX;
            segmentRects[row][1] = rowY;
            segmentRects[row][2] = width;
            segmentRects[row][3] = rowHeight;
            // Inside a tunnel the side band is left unfilled.
            if (segments[row][5] != 2) {
                graphics.setColor(segments[row][7]);
                graphics.fillRect(0, rowY, 176, rowHeight);
            }
            graphics.setColor(segments[row][4]);
            graphics.fillRect(rowX, rowY, width, rowHeight);
            if (segments[row][8] == 7) {
                graphics.setColor(16777215);
                graphics.fillRect(rowX + 10, rowY, width - 20, rowHeight);
            }
            if (segments[row][9] == 1 && segments[row][5] != 2) {
                // Scenery size by depth, from 0 at the horizon to 6 at the nearest row.
                int frame = row * 7 / segmentCount;
                drawRegion(sceneryImages[backgroundIndex], rowX - frame * 3 - 40, rowY, SCENERY_FRAMES[backgroundIndex][frame],
                        36, graphics);
                resetClip(graphics);
            } else if (segments[row][9] == 2 && segments[row][5] != 2) {
                int frame = row * 7 / segmentCount;
                drawRegion(sceneryImages[backgroundIndex], rowX + width + 10, rowY, SCENERY_FRAMES[backgroundIndex][frame], 36,
                        graphics);
                resetClip(graphics);
            } else if (segments[row][9] == 3 && segments[row][5] != 2) {
                int frame = row * 7 / segmentCount;
                drawRegion(sceneryImages[backgroundIndex], rowX - frame * 3 - 40, rowY, SCENERY_FRAMES[backgroundIndex][frame],
                        36, graphics);
                drawRegion(sceneryImages[backgroundIndex], rowX + width + 10, rowY, SCENERY_FRAMES[backgroundIndex][frame], 36,
                        graphics);
                resetClip(graphics);
            }
            // Kind 1 draws a pillar at each road edge.
            if (segments[row][5] == 1) {
                int frame = row * 7 / segmentCount;
                drawRegion(pillarImage, rowX - PILLAR_FRAMES[frame][1] - 10, rowY - pillarImage.getHeight(),
                        PILLAR_FRAMES[frame], graphics);
                drawRegion(pillarImage, rowX + width + 10, rowY - pillarImage.getHeight(), PILLAR_FRAMES[frame], graphics);
                resetClip(graphics);
            } else if (segments[row][5] != 4 && segments[row][5] != 5) {
                if (segments[row][5] == 2 || segments[row][5] == 3) {
                    resetClip(graphics);
                    // At the tunnel mouth, or at the nearest row, a band in the tunnel color
                    // frames the opening.
                    if (row == segmentCount - 1 || segments[row][5] == 3) {
                        graphics.setColor(tunnelColors[backgroundIndex]);
                        graphics.fillRect(0, 220 - rowY - tunnelDepth - 10, 176, 10);
                        graphics.fillRect(0, 220 - rowY - tunnelDepth - 10, rowX,
                                rowY + rowHeight - (220 - rowY - tunnelDepth) + 10);
                        graphics.fillRect(prevX + prevWidth, 220 - rowY - tunnelDepth - 10, 176,
                                rowY + rowHeight - (220 - rowY - tunnelDepth) + 10);
                    }
                    if (row == 0 && 200 > segmentCount) {
                        graphics.setColor(0);
                        graphics.fillRect(rowX, 220 - rowY - tunnelDepth, width,
                                rowY + rowHeight - (220 - rowY - tunnelDepth));
                    }
                    // Walls fill the gap between this row's edges and the previous row's edges
                    // along the mirrored ceiling line.
                    graphics.setColor(5457478);
                    if (row > 0) {
                        graphics.fillRect(rowX, 220 - rowY - tunnelDepth, prevX - rowX,
                                rowY + rowHeight - (220 - rowY - tunnelDepth));
                        graphics.fillRect(prevX + prevWidth, 220 - rowY - tunnelDepth, rowX + width - prevX - prevWidth,
                                rowY + rowHeight - (220 - rowY - tunnelDepth));
                    }
                    graphics.setColor(7101524);
                    // The ceiling strip is mirrored from the road row, with a light stripe for
                    // marker 6.
                    graphics.fillRect(rowX, 220 - rowY - tunnelDepth, width, rowHeight);
                    if (segments[row][8] == 6) {
                        graphics.setColor(16763695);
                        graphics.fillRect(rowX + 10, 220 - rowY - tunnelDepth, width - 20, rowHeight);
                    }
                }
            } else {
                // Fence posts thicken by one pixel every four rows and stand four row heights
                // tall; wires join each post's top and middle to the previous post's.
                int poleWidth = 1 + (row >> 2);
                int poleLeft = rowX - 10;
                int poleRight = rowX + width + 10;
                int poleTop = rowY - (rowHeight << 2);
                int poleHeight = rowHeight << 2;
                graphics.setColor(poleColors[backgroundIndex]);
                graphics.fillRect(poleLeft, poleTop, poleWidth, poleHeight);
                graphics.fillRect(poleRight, poleTop, poleWidth, poleHeight);
                if (prevPoleTop >= 0) {
                    graphics.drawLine(poleLeft, poleTop, prevPoleLeft, prevPoleTop);
                    graphics.drawLine(poleLeft, poleTop + (poleHeight >> 1), prevPoleLeft, prevPoleTop + (prevPoleHeight >> 1));
                    graphics.drawLine(poleRight, poleTop, prevPoleRight, prevPoleTop);
                    graphics.drawLine(poleRight, poleTop + (poleHeight >> 1), prevPoleRight, prevPoleTop + (prevPoleHeight >> 1));
                }
                prevPoleLeft = poleLeft;
                prevPoleRight = poleRight;
                prevPoleTop = poleTop;
                prevPoleHeight = poleHeight;
            }
            // Center line: four one-pixel lines from the previous row's center to this row's
            // center, on rows whose flag is set.
            if (row > 1 && segments[row][6] != 0) {
                graphics.setColor(11184810);
                for (int line = 0; line < 4; line++) {
                    graphics.drawLine(prevX - 2 + line + prevWidth / 2, rowY, rowX - 2 + line + width / 2, rowY + rowHeight);
                }
            }
            // Edge lines are skipped next to tunnel rows; the row == last test keeps row + 1
            // inside the array.
            if (row > 1 && segments[row - 1][5] != 2 && (row == segmentCount - 1 || segments[row + 1][5] != 2)) {
                graphics.setColor(11184810);
                // One line per pixel of the gap joins this row's edges to the previous row's
                // edges.
                for (int lineY = prevY; lineY < rowY; lineY++) {
                    graphics.drawLine(rowX, lineY + prevHeight, prevX, lineY);
                    graphics.drawLine(rowX + width, lineY + prevHeight, prevX + prevWidth, lineY);
                }
            }
            prevX = rowX;
            prevY = rowY;
            prevHeight = rowHeight;
            prevWidth = width;
            // Cars are drawn right after the row they stand on, farthest first, so later rows and
            // nearer cars cover them. Only rows up to segmentCount - 6, the player's row, are
            // interleaved; the rest are drawn after the road.
            if (raceType != 0 && row <= segmentCount - 6) {
                for (int order = orderIndex; order < opponentCount + 1; order++) {
                    if (opponentOrder[order][1] == row) {
                        paintOpponent(order, graphics);
                        // The search resumes here for the next row because opponentOrder is sorted
                        // by row.
                        orderIndex = order;
                    } else if (opponentOrder[order][1] > row) {
                        break;
                    }
                }
            }
        }
        if (raceType == 0) {
            paintPlayerCar(graphics);
            return;
        }
        // The remaining entries, the player and anything nearer, go on top of the finished road.
        for (int order = orderIndex; order < opponentCount + 1; order++) {
            paintOpponent(order, graphics);
        }
    }

    public static final void paintPlayerCar(Graphics graphics) {
        int[][][] flameOffsets = {{{13, 50}, {12, 50}, {15, 50}}, {{13, 50}, {12, 50}, {15, 50}},
                {{13, 49}, {12, 50}, {15, 50}}, {{13, 51}, {12, 50}, {15, 50}}};
        // With cameraX = 88 + carX / 2 this is about carX / 2: carX 158 gives 79, so a 36-wide car
        // is centered on x 97, like the road.
        int carLeft = carX - cameraX + 88;
        int carTop = 220 - CAR_FRAMES[carSkin][carLean][3] - 5;
        drawRegion(carImage, carLeft, carTop, CAR_FRAMES[carSkin][carLean], graphics);
        // The exhaust flame shows only on even raceDistance, so it flickers as the car moves.
        if (raceDistance % 2L != 0L) {
            return;
        }
        int frame = 3;
        if (carLean == 1) {
            frame = 4;
        } else if (carLean == 2) {
            frame = 5;
        }
        drawRegion(carImage, carLeft + flameOffsets[carSkin][frame - 3][0], carTop + flameOffsets[carSkin][frame - 3][1],
                CAR_FRAMES[carSkin][frame], graphics);
    }

    public static final void paintOpponent(int order, Graphics graphics) {
        int[][] wreckOffsets = {{31, 0}, {-11, 0}};
        int opponent = opponentOrder[order][0];
        if (opponent == opponentCount) {
            paintPlayerCar(graphics);
            return;
        }
        if (opponentState[opponent][4] == -1) {
            return;
        }
        int model = opponentState[opponent][2];
        int row;
        // Rows outside 0 to segmentCount - 2 are beyond the horizon or behind the view and are not
        // drawn.
        if ((row = opponentOrder[order][1]) >= 0 && row < segmentCount - 1) {
            // Size frame from depth: with 23 rows, row 22 gives 10 - 9 - 1 = 0, the largest, and
            // row 0 gives 9.
            int frame = 10 - row * 10 / segmentCount - 1;
            // Scales the opponent's 0 to 352 position by the row's width and adds the row's left
            // edge; the car's bottom sits on the row's bottom.
            int carLeft = opponentState[opponent][0] * segmentRects[row][2] / 352 + segmentRects[row][0];
            int carTop = segmentRects[row][1] + segmentRects[row][3] - ENEMY_FRAMES[model][frame][3];
            // Special poses: states 3 and 4 at any size, states 1 and 2 only at the nearest size.
            // State 5 at the nearest size matches none of the inner cases and is not drawn.
            if (frame == 0 && opponentState[opponent][4] != 0 || opponentState[opponent][4] == 4
                    || opponentState[opponent][4] == 3) {
                if (opponentState[opponent][4] == 1) {
                    drawRegion(enemyImages[model], carLeft, carTop, ENEMY_FRAMES[model][7], graphics);
                    return;
                }
                if (opponentState[opponent][4] == 2) {
                    drawRegion(enemyImages[model], carLeft, carTop, ENEMY_FRAMES[model][6], graphics);
                    return;
                }
                if (opponentState[opponent][4] == 3) {
                    drawRegion(enemyImages[model], carLeft, carTop, ENEMY_FRAMES[model][10], graphics);
                    drawRegion(enemyImages[model], carLeft + wreckOffsets[1][0], carTop + wreckOffsets[1][1],
                            ENEMY_FRAMES[model][11], graphics);
                    return;
                }
                if (opponentState[opponent][4] == 4) {
                    drawRegion(enemyImages[model], carLeft, carTop, ENEMY_FRAMES[model][8], graphics);
                    drawRegion(enemyImages[model], carLeft + wreckOffsets[0][0], carTop + wreckOffsets[0][1],
                            ENEMY_FRAMES[model][9], graphics);
                    return;
                }
            } else {
                drawRegion(enemyImages[model], carLeft, carTop, ENEMY_FRAMES[model][frame], graphics);
            }
        }
    }

    public static final void paintHud(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(dashImage, 0, 220, 36);
        drawRegion(hudImage, 0, 220 - dashImage.getHeight(), HUD_FRAMES[0], 36, graphics);
        drawRegion(hudImage, 0, 0, HUD_FRAMES[1], graphics);
        drawRegion(hudImage, 176, 0, HUD_FRAMES[2], 24, graphics);
        resetClip(graphics);
        graphics.setColor(16777215);
        // Clips the needle to the dial's inner area.
        clipRect(3, 220 - HUD_FRAMES[0][3] + 3 - dashImage.getHeight(), HUD_FRAMES[0][2] - 6, HUD_FRAMES[0][3] - 8,
                graphics);
        // Needle path length in pixels, three dial heights: 72 for a 24-pixel dial, spread over
        // speeds 0 to 500.
        int scale = HUD_FRAMES[0][3] * 3;
        int needleX;
        int needleY;
        // Speedometer needle runs up the left edge, across the top and down the right edge
        if (speed < 166) {
            needleX = 0;
            needleY = 220 - scale * speed / 500 - dashImage.getHeight();
        } else if (speed < 332) {
            // Along the top edge, speed 250 gives x = 72 * 250 / 500 - 24 = 12, the middle of the
            // dial.
            needleX = scale * speed / 500 - HUD_FRAMES[0][3];
            needleY = 220 - HUD_FRAMES[0][3] - dashImage.getHeight();
        } else {
            needleX = HUD_FRAMES[0][2];
            needleY = 220 - HUD_FRAMES[0][3] + scale * speed / 500 - (HUD_FRAMES[0][3] << 1) - dashImage.getHeight();
        }
        graphics.drawLine(HUD_FRAMES[0][2] >> 1, 220 - (HUD_FRAMES[0][3] >> 1) - dashImage.getHeight(), needleX, needleY);
        // Rank is shown 1-based in the top-left box and fuel in tenths in the top-right box.
        drawNumber(playerRank + 1, HUD_FRAMES[1][2] - 5, 1, 24, 1, graphics);
        drawNumber(fuelTimer / 10, 176 - HUD_FRAMES[2][2] + 5, 1, 20, 1, graphics);
        // The remaining distance is hidden during the countdown and at the finish.
        if (gameMode != 1 && gameMode != 2) {
            drawRegion(hudImage, 176, 218 - dashImage.getHeight(), HUD_FRAMES[3], 40, graphics);
            drawNumber((int) ((TRACK_LENGTHS[trackIndexSel] - timeTicks) / 10L), 173, 216 - dashImage.getHeight(), 40, 1,
                    graphics);
        }
    }

    public static final void paintCountdown(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(goImage, 176, 220 - dashImage.getHeight(), 40);
        // Ticks 0 to 29 show digits 5 down to 0, ticks 30 to 34 show text 90, and at 35 the race
        // starts.
        if (countdownTicks / 5 <= 5) {
            drawSubText(73, 5 - countdownTicks / 5, 1, 176 - goImage.getWidth() + 11,
                    220 - goImage.getHeight() + 13 - dashImage.getHeight(), 3, 0, graphics);
        } else {
            drawText(90, 176 - goImage.getWidth() + 11, 220 - goImage.getHeight() + 13 - dashImage.getHeight(), 3, 0,
                    graphics);
        }
        drawText(GameMidlet.trackNames[trackIndexSel], 88, 10, 17, 0, graphics);
        // The count holds while the race is paused.
        if (!paused) {
            countdownTicks++;
        }
        if (countdownTicks / 5 >= 7) {
            setGameMode(0);
            SoundPlayer.play(0);
        }
    }

    public static final void paintFinish(Graphics graphics) {
        resetClip(graphics);
        int lineHeight = SpriteUtil.fontHeight(0);
        if (raceType == 0) {
            // Each message gets a filled box with a border, sized from the text width plus a small
            // margin.
            int boxX = 88 - SpriteUtil.textWidth(0, 89) / 2 - 2;
            int boxWidth = SpriteUtil.textWidth(0, 89) + 4;
            graphics.setColor(0);
            graphics.fillRect(boxX, 20, boxWidth, lineHeight);
            graphics.setColor(8947848);
            graphics.drawRect(boxX, 20, boxWidth, lineHeight);
            drawText(89, 88, 20, 17, 0, graphics);
        } else if (raceType == 1) {
            graphics.drawImage(finishImage, 176, 220 - dashImage.getHeight(), 40);
            int boxX = 88 - SpriteUtil.textWidth(0, 85) / 2 - 2;
            int boxWidth = SpriteUtil.textWidth(0, 85) + 4 + 10;
            graphics.setColor(0);
            graphics.fillRect(boxX, 20, boxWidth, lineHeight);
            graphics.setColor(8947848);
            graphics.drawRect(boxX, 20, boxWidth, lineHeight);
            drawText(85, 88, 20, 17, 0, graphics);
            drawNumber(playerRank + 1, 88 + SpriteUtil.textWidth(0, 85) / 2 + 5, 20, 20, 0, graphics);
        } else if (raceType == 2) {
            graphics.drawImage(finishImage, 176, 220 - dashImage.getHeight(), 40);
            int boxX = 88 - SpriteUtil.textWidth(0, 85) / 2 - 2;
            int boxWidth = SpriteUtil.textWidth(0, 85) + 4 + 10;
            graphics.setColor(0);
            graphics.fillRect(boxX, 20, boxWidth, lineHeight);
            graphics.setColor(8947848);
            graphics.drawRect(boxX, 20, boxWidth, lineHeight);
            drawText(85, 88, 20, 17, 0, graphics);
            drawNumber(playerRank + 1, 88 + SpriteUtil.textWidth(0, 85) / 2 + 5, 20, 20, 0, graphics);
            resetClip(graphics);
            int scoreX = 88 - SpriteUtil.textWidth(0, 86) / 2 - 2 - 10;
            // The box grows by 6 pixels for each digit of the payout after the first: 400 adds 2 *
            // 6.
            int scoreWidth = SpriteUtil.textWidth(0, 86) + 10
                    + (playerPrize < 10 ? 0 : playerPrize < 100 ? 1 : playerPrize < 1000 ? 2 : playerPrize < 10000 ? 3 : 4) * 6;
            graphics.setColor(0);
            graphics.fillRect(scoreX, 40, scoreWidth, lineHeight);
            graphics.setColor(8947848);
            graphics.drawRect(scoreX, 40, scoreWidth, lineHeight);
            drawText(86, 78, 40, 17, 0, graphics);
            drawNumber(playerPrize, 88 + SpriteUtil.textWidth(0, 86) / 2 - 10, 40, 20, 0, graphics);
            // A top-three career finish checks whether this track is the last locked one.
            if (playerRank < 3) {
                // The loop reaches the last index only if every other track is unlocked and this
                // one is not yet. trackUnlocked is set later, in rightSoftPressed, so the extra
                // messages show on the race that completes the set.
                for (int track = 0; track < trackUnlocked.length
                        && ((track != trackIndexSel || trackUnlocked[track] != 1)
                        && (track == trackIndexSel || trackUnlocked[track] != 0)); track++) {
                    if (track == trackUnlocked.length - 1) {
                        resetClip(graphics);
                        int firstX = 88 - SpriteUtil.textWidth(0, 113) / 2 - 2;
                        int firstWidth = SpriteUtil.textWidth(0, 113) + 4;
                        graphics.setColor(0);
                        graphics.fillRect(firstX, 60, firstWidth, lineHeight);
                        graphics.setColor(8947848);
                        graphics.drawRect(firstX, 60, firstWidth, lineHeight);
                        drawText(113, 88, 60, 17, 0, graphics);
                        resetClip(graphics);
                        int secondX = 88 - SpriteUtil.textWidth(0, 114) / 2 - 2;
                        int secondWidth = SpriteUtil.textWidth(0, 114) + 4;
                        graphics.setColor(0);
                        graphics.fillRect(secondX, 75, secondWidth, lineHeight);
                        graphics.setColor(8947848);
                        graphics.drawRect(secondX, 75, secondWidth, lineHeight);
                        drawText(114, 88, 75, 17, 0, graphics);
                    }
                }
            }
        }
        // After 2 s the finish screen leaves by itself through the right soft key handler.
        if (System.currentTimeMillis() - finishTime > 2000L) {
            instance.rightSoftPressed();
        }
    }

    public static final void paintSigns(Graphics graphics) {
        for (int idx = 0; idx < activeSigns.size(); idx++) {
            int[] sign = (int[]) activeSigns.elementAt(idx);
            // Pit sign 0 shows only while pitStopTicks is negative, the window in which fire
            // starts a refuel.
            if (pitStopTicks < 0 || sign[0] != 0) {
                // Signs are laid out centered on x 88: three signs 15 wide go at 73, 88 and 103,
                // and two go at 81 and 96.
                drawRegion(signsImage, 88 + (-activeSigns.size() / 2 + idx) * SIGN_FRAMES[sign[0]][2]
                        + (activeSigns.size() - 1) % 2 * SIGN_FRAMES[sign[0]][2] / 2, 15, SIGN_FRAMES[sign[0]], 17,
                        graphics);
            }
            // Expired signs are removed, and idx steps back so the next sign is not skipped.
            if (sign[1] <= scrollTicks) {
                activeSigns.removeElementAt(idx);
                idx--;
            } else {
                activeSigns.setElementAt(sign, idx);
            }
        }
    }

    public static final void update() {
        switch (mode) {
            case 0:
                // Pausing freezes the race logic but not painting.
                if (!paused) {
                    updateRace();
                }
                break;
            case 1:
                if (System.currentTimeMillis() - modeStartTime > 3000L) {
                    setMode(2);
                }
                break;
            case 2:
                if (System.currentTimeMillis() - modeStartTime > 5000L) {
                    // After the logo screen, name entry comes next.
                    setMode(14);
                }
                break;
            default:
                break;
        }
        stateTicks += 1L;
    }

    public static final void updateRace() {
        switch (gameMode) {
            case 0:
                updateSpeed();
                updateOpponents();
                updateRanks();
                break;
            // Refuel stop: the player stays still, because speed was zeroed on entry and
            // updateSpeed does not run, while opponents keep moving. Fuel rises 5 per update, so
            // going from 700 to 1500 takes 160 updates; then driving resumes.
            case 3:
                updateOpponents();
                updateRanks();
                if (fuelTimer < fuelMax) {
                    fuelTimer += 5;
                    break;
                }
                setGameMode(0);
                break;
            default:
                break;
        }
        cameraX = 88 + carX * 176 / 352;
        // The finish band enters row 0 when raceDistance is L - 2n + 6 and drops one row per tick.
        // It therefore reaches the player's row, n - 6, just as raceDistance reaches L - n, the
        // value that ends the race.
        if (raceDistance >= TRACK_LENGTHS[trackIndexSel] - segmentCount && gameMode != 2) {
            setGameMode(2);
        }
    }

    public static final void updateSpeed() {
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        // Road-edge test with fixed margins; the steering test below uses margins widened by the
        // full steering amount.
        int edge = checkEdgeDistance();
        int steerEdge = playerEdgeSide(steerStep + steerMax);
        int steerAmount = steerStep + steerMax;
        // Hitting an edge costs 30% of speed and throws the car two steering steps (12 units) back
        // towards the road.
        if (edge != 0) {
            SoundPlayer.play(2);
            SoundPlayer.vibrate();
            speed = speed * 7 / 10;
            if (edge == 1) {
                carX += steerStep * 2;
                backgroundX -= steerStep / 3;
            } else if (edge == 2) {
                carX -= steerStep * 2;
                backgroundX += steerStep / 3;
            }
        }
        // carLean 2 steers to smaller x and 1 to larger x. Pushing into the nearby edge only costs
        // 10% of speed instead of moving the car.
        if (carLean == 2) {
            if (steerEdge == 1) {
                SoundPlayer.play(2);
                SoundPlayer.vibrate();
                speed = speed * 9 / 10;
            } else {
                carX -= steerAmount;
                backgroundX += steerAmount / 3;
            }
        } else if (carLean == 1) {
            if (steerEdge == 2) {
                SoundPlayer.play(2);
                SoundPlayer.vibrate();
                speed = speed * 9 / 10;
            } else {
                carX += steerAmount;
                backgroundX -= steerAmount / 3;
            }
        }
        // Without fuel, any speed above 100 is braked each update, so the car settles around 100.
        if (fuelTimer <= 0 && speed > 100) {
            brake();
        }
        // Speed feeds the tick accumulator. The two advanceRoad calls allow up to two road ticks
        // per update; at speed 350, ticks come at 1.4 per update on average.
        distanceAccum += speed;
        advanceRoad();
        advanceRoad();
    }

    public static final void updateOpponents() {
        int action = 0;
        for (int idx = 0; idx < opponentCount; idx++) {
            // Only driving opponents (states 0, 1 and 2) move; crashed and recovering ones only
            // run updateOpponent.
            if (opponentState[idx][4] == 0 || opponentState[idx][4] == 2 || opponentState[idx][4] == 1) {
                int event = 0;
                while (event < eventPositions.length) {
                    // Within 2 ticks of a pit position the opponent stands still at speed 0 while
                    // column 9 counts down from 50. At 0 it jumps 2 ticks ahead, past the stop,
                    // and the count resets.
                    if (Math.abs(opponentState[idx][1] - eventPositions[event]) >= 2) {
                        event++;
                        continue;
                    }
                    opponentState[idx][9]--;
                    opponentState[idx][3] = 0;
                    if (opponentState[idx][9] == 0) {
                        opponentState[idx][9] = 50;
                        opponentState[idx][3] = 0;
                        opponentState[idx][1] += 2;
                    } else {
                        // -1 marks a waiting opponent; it is handled below and reset to 0 before
                        // the next opponent.
                        action = -1;
                    }
                    break;
                }
                if (action == -1) {
                    updateOpponent(idx);
                    action = 0;
                } else {
                    // Speed creeps up by 0 to 9 each update until it reaches the top speed.
                    if (opponentState[idx][3] < opponentState[idx][5]) {
                        opponentState[idx][3] += randomInt(10);
                    }
                    opponentState[idx][6] += opponentState[idx][3];
                    // Like the player, an opponent gains up to two road ticks per update, each
                    // costing tickInterval.
                    for (int step = 0; step < 2; step++) {
                        if (opponentState[idx][6] > tickInterval) {
                            opponentState[idx][1]++;
                            opponentState[idx][6] = (int) (opponentState[idx][6] - tickInterval);
                        }
                    }
                    // Lateral moves start after distance 20. A turn in progress continues when the
                    // draw is below 28 of 40, a new left or right turn starts on a draw of 1 or 2,
                    // and no turn is made towards an edge within steerStep.
                    action = randomInt(40);
                    if (opponentState[idx][1] > 20) {
                        if ((opponentState[idx][4] == 1 && action < 28 || action == 1)
                                && opponentEdgeSide(idx, steerStep) != 1) {
                            opponentState[idx][4] = 1;
                            opponentState[idx][0] -= steerStep;
                        } else if ((opponentState[idx][4] == 2 && action < 28 || action == 2)
                                && opponentEdgeSide(idx, steerStep) != 2) {
                            opponentState[idx][4] = 2;
                            opponentState[idx][0] += steerStep;
                        } else {
                            opponentState[idx][4] = 0;
                        }
                    }
                    updateOpponent(idx);
                }
            } else {
                updateOpponent(idx);
            }
        }
    }

    public static final void updateRanks() {
        for (int idx = 0; idx < opponentCount; idx++) {
            opponentOrder[idx][0] = idx;
            // Screen row from the gap: with 23 rows, an opponent at raceDistance + 10 gets row 12,
            // and one at raceDistance gets row 22, below the player's row 17.
            opponentOrder[idx][1] = (int) (segmentCount - (opponentState[idx][1] - raceDistance) - 1L);
        }
        opponentOrder[opponentCount][0] = opponentCount;
        // The player is fixed at row segmentCount - 6.
        opponentOrder[opponentCount][1] = segmentCount - 6;
        playerRank = opponentCount;
        // Exchange sort by row, farthest first. playerRank follows the player through each swap
        // and stays opponentCount if the player never moves.
        for (int first = 0; first < opponentCount; first++) {
            for (int second = first; second < opponentCount + 1; second++) {
                if (opponentOrder[second][1] < opponentOrder[first][1]) {
                    int row = opponentOrder[first][1];
                    opponentOrder[first][1] = opponentOrder[second][1];
                    opponentOrder[second][1] = row;
                    int racer = opponentOrder[first][0];
                    opponentOrder[first][0] = opponentOrder[second][0];
                    opponentOrder[second][0] = racer;
                    if (opponentOrder[second][0] == opponentCount) {
                        playerRank = second;
                    } else if (opponentOrder[first][0] == opponentCount) {
                        playerRank = first;
                    }
                }
            }
        }
    }

    public static final void advanceRoad() {
        // At most one road tick per call; nextTickAt advances by a fixed step, so surplus distance
        // carries over to later calls.
        if (distanceAccum >= nextTickAt + tickInterval) {
            decayFuelTimer();
            scrollSegments();
            timeTicks += 1L;
            // Slope 1 moves the horizon down and slope 2 moves it up; with no slope it eases back
            // to 100.
            if (slopeDirection == 1) {
                horizonY++;
            } else if (slopeDirection == 2) {
                horizonY--;
            } else if (horizonY > 100) {
                horizonY--;
            } else if (horizonY < 100) {
                horizonY++;
            }
            // Track rows apply when timeTicks is a multiple of ticksPerEvent. On track 0,
            // timeTicks 264 applies row 2: a type 1 left curve, an uphill and plain roadside.
            int event = (int) timeTicks / ticksPerEvent;
            if (timeTicks % ticksPerEvent == 0L && event < TRACKS[trackIndexSel].length) {
                switch (TRACKS[trackIndexSel][event][0]) {
                    case 0:
                        clearCurve();
                        break;
                    case 1:
                        startLeftCurve(TRACKS[trackIndexSel][event][1]);
                        break;
                    case 2:
                        startRightCurve(TRACKS[trackIndexSel][event][1]);
                        break;
                    default:
                        break;
                }
                switch (TRACKS[trackIndexSel][event][2]) {
                    case 0:
                        clearSlope();
                        break;
                    case 1:
                        startUphill();
                        break;
                    case 2:
                        startDownhill();
                        break;
                    default:
                        break;
                }
                switch (TRACKS[trackIndexSel][event][3]) {
                    case 0:
                        clearRoadside();
                        break;
                    case 1:
                        startTunnel();
                        break;
                    case 2:
                        startFence();
                        break;
                    default:
                        break;
                }
                switch (TRACKS[trackIndexSel][event][4]) {
                    case 3:
                        triggerPitStop();
                        break;
                    default:
                        break;
                }
            }
            nextTickAt += tickInterval;
            raceDistance += 1L;
        }
    }

    public static final void decayFuelTimer() {
        if (fuelTimer > 0) {
            fuelTimer--;
        }
    }

    // Shifts every road row one step towards the player and builds a new row at the horizon
    public static final void scrollSegments() {
        int curveShift = 0;
        if (curveDirection != 0) {
            // Left curves shift negative; type 0 at the profile peak shifts 20 / 5 = 4.
            curveShift = CURVE_PROFILE[curveProgress / 2] * (curveDirection == 1 ? -1 : 1) * CURVE_RATIOS[curveType][0]
                    / CURVE_RATIOS[curveType][1];
            curveProgress++;
        }
        // Ends the curve after 41 profile steps, which is 82 ticks.
        if (curveProgress / 2 >= CURVE_PROFILE.length) {
            clearCurve();
        }
        // Each row takes the x of the row above minus baseShift, which leaves the nearest row's
        // offset at 0 after every scroll; the car is moved by 3 * baseShift further down to match.
        int baseShift = segments[segmentCount - 2][0];
        for (int row = segmentCount - 2; row >= 0; row--) {
            segments[row + 1][0] = segments[row][0] - baseShift;
            segments[row + 1][1] = segments[row][1];
            // On a slope each row's width offset creeps by one per tick towards its tripled limit.
            // On flat road rows copy from the row above, so row 0's easing travels down the road.
            if (slopeDirection == 1) {
                if (segments[row + 1][2] < SLOPE_PROFILE[row + 1]) {
                    segments[row + 1][2]++;
                }
            } else if (slopeDirection == 2) {
                if (segments[row + 1][2] > -SLOPE_PROFILE[row + 1]) {
                    segments[row + 1][2]--;
                }
            } else {
                segments[row + 1][2] = segments[row][2];
            }
            segments[row + 1][4] = segments[row][4];
            segments[row + 1][5] = segments[row][5];
            segments[row + 1][6] = segments[row][6];
            segments[row + 1][7] = segments[row][7];
            segments[row + 1][8] = segments[row][8];
            segments[row + 1][9] = segments[row][9];
        }
        // New horizon row: the previous x, re-based, plus this tick's curve shift, so curvature
        // builds up towards the horizon.
        segments[0][0] += curveShift - baseShift;
        if (slopeDirection == 1) {
            if (segments[0][2] < SLOPE_PROFILE[0]) {
                segments[0][2]++;
            }
            slopeTicks++;
        } else if (slopeDirection == 2) {
            if (segments[0][2] > -SLOPE_PROFILE[0]) {
                segments[0][2]--;
            }
            slopeTicks++;
        } else if (segments[0][2] != 0) {
            segments[0][2] += segments[0][2] < 0 ? 1 : -1;
        } else {
            segments[0][2] = 0;
        }
        if (slopeTicks >= 40) {
            clearSlope();
        }
        // Colors switch every two ticks: scrollTicks % 4 of 0 or 1 takes the first color of the
        // pair.
        segments[0][4] = scrollTicks % 4L <= 1L ? roadColors[backgroundIndex][0] : roadColors[backgroundIndex][1];
        segments[0][7] = scrollTicks % 4L <= 1L ? sideColors[backgroundIndex][0] : sideColors[backgroundIndex][1];
        // About one new row in 20 gets scenery, on a random side or on both sides.
        segments[0][9] = randomInt(20) == 1 ? randomInt(3) + 1 : 0;
        if (tunnelActive == 1) {
            // The first tunnel row is the mouth (3) and later rows are inside (2); every fifth row
            // carries a ceiling light, and the tunnel lasts 200 ticks.
            if (tunnelTicks == 0) {
                segments[0][5] = 3;
            } else {
                segments[0][5] = 2;
            }
            tunnelTicks++;
            if (tunnelTicks >= 200) {
                tunnelActive = 0;
            }
            if (tunnelTicks % 5 == 0) {
                segments[0][8] = 6;
            } else {
                segments[0][8] = 0;
            }
        } else if (fenceActive == 1) {
            // Fence posts stand on every third row; of the first three fence ticks, at most one
            // post is kind 5.
            if (fenceTicks < 3 && scrollTicks % 3L == 0L) {
                segments[0][5] = 5;
            } else {
                segments[0][5] = scrollTicks % 3L == 0L ? 4 : 0;
            }
            fenceTicks++;
            if (fenceTicks >= 200) {
                fenceActive = 0;
            }
        } else {
            // Outside tunnels and fences, pillars stand on every third row.
            segments[0][5] = scrollTicks % 3L == 0L ? 1 : 0;
        }
        segments[0][6] = scrollTicks % 4L <= 1L ? 0 : 1;
        // Moves the car by three units for each unit the rows were re-based, so curves drift it
        // sideways.
        carX -= 3 * baseShift;
        // Pit countdown: at 0 the pit sign is posted and the 80-tick refuel window opens.
        if (pitStopTicks > 0) {
            pitStopTicks--;
            if (pitStopTicks == 0) {
                addSign(0);
                pitStopTicks = -80;
            }
        } else if (pitStopTicks < 0) {
            pitStopTicks++;
        }
        // Marker 7, the white band, goes on row 0 at scrollTicks 6 during the start fill and when
        // raceDistance equals L - 2 * segmentCount + 6. Otherwise any marker other than a tunnel
        // light is cleared, because the shift loop never overwrites row 0, so it keeps its old
        // value.
        if (raceDistance != TRACK_LENGTHS[trackIndexSel] - (segmentCount << 1) + 6 && scrollTicks != 6L) {
            if (segments[0][8] != 6) {
                segments[0][8] = 0;
            }
        } else {
            segments[0][8] = 7;
        }
        scrollTicks += 1L;
    }

    /**
     * Returns 1 when the car is past the left limit, 2 when it is past the right limit, and 0
     * otherwise; the left side is tested first.
     */
    public static final int checkEdgeDistance() {
        // Late in a curve (past step 15), the edge on the curve's side allows 50 more units.
        int leftBonus = curveProgress > 15 && curveDirection == 1 ? -50 : 0;
        int rightBonus = curveProgress > 15 && curveDirection == 2 ? -50 : 0;
        // 60 units must remain on each side: carX 158 on straight road leaves 98 on the left and
        // 134 on the right.
        int leftGap = carX - segments[segmentCount - 1][0] - 60 - leftBonus;
        int rightGap = segments[segmentCount - 1][0] + 352 - carX - 60 - rightBonus;
        if (leftGap < 0) {
            return 1;
        }
        if (rightGap < 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Same test with limits of 40 + margin on the left and 70 + margin on the right; with margin
     * 12, carX 50 gives 50 - 40 - 12 = -2, so it returns 1.
     */
    public static final int playerEdgeSide(int margin) {
        int leftBonus = curveProgress > 15 && curveDirection == 1 ? -50 : 0;
        int rightBonus = curveProgress > 15 && curveDirection == 2 ? -50 : 0;
        int leftGap = carX - segments[segmentCount - 1][0] - 40 - margin - leftBonus;
        int rightGap = segments[segmentCount - 1][0] + 352 - carX - 70 - margin - rightBonus;
        if (leftGap < 0) {
            return 1;
        }
        if (rightGap < 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Opponent version with 50 + margin on both sides, measured against the nearest row's offset
     * whatever row the opponent is on.
     */
    public static final int opponentEdgeSide(int opponent, int margin) {
        int leftGap = opponentState[opponent][0] - segments[segmentCount - 1][0] - 50 - margin;
        int rightGap = segments[segmentCount - 1][0] + 352 - opponentState[opponent][0] - 50 - margin;
        if (leftGap < 0) {
            return 1;
        }
        if (rightGap < 0) {
            return 2;
        }
        return 0;
    }

    // 0 no contact, 1/2 side contact, 3 player behind, 4 player ahead
    public static final int opponentRelation(int opponent) {
        // The player's distance for contact is raceDistance + 3; contact needs both racers within
        // 4 ticks along the road and within 30 units sideways.
        long ahead;
        if ((ahead = raceDistance + 3L) < 2L) {
            return 0;
        }
        if (ahead >= opponentState[opponent][1] - 4 && ahead <= opponentState[opponent][1] + 4) {
            if (carX >= opponentState[opponent][0] - 30 && carX <= opponentState[opponent][0] + 30) {
                // More than one tick apart counts as contact from behind or ahead; otherwise it is
                // side contact, and equal positions give 0.
                if (ahead < opponentState[opponent][1] - 1 || ahead > opponentState[opponent][1] + 1) {
                    if (ahead < opponentState[opponent][1]) {
                        return 3;
                    }
                    if (ahead > opponentState[opponent][1]) {
                        return 4;
                    }
                }
                if (carX < opponentState[opponent][0]) {
                    return 2;
                }
                if (carX > opponentState[opponent][0]) {
                    return 1;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    public static final void updateOpponent(int opponent) {
        // Crashed and recovering opponents skip contact and run the crash timer below.
        if (opponentState[opponent][4] != 4 && opponentState[opponent][4] != 3 && opponentState[opponent][4] != 5) {
            int relation;
            if ((relation = opponentRelation(opponent)) == 0) {
                return;
            }
            SoundPlayer.play(3);
            SoundPlayer.vibrate();
            switch (relation) {
                // Side contact pushes the player 24 units and the opponent 6 units apart; with
                // column 7 at 5 or more, the opponent crashes instead.
                case 1:
                    carX += 4 * steerStep;
                    backgroundX -= steerStep / 3;
                    opponentState[opponent][0] -= steerStep;
                    if (opponentState[opponent][7] >= 5) {
                        opponentState[opponent][4] = 4;
                        opponentState[opponent][8] = 0;
                        return;
                    }
                    break;
                case 2:
                    carX -= 4 * steerStep;
                    backgroundX += steerStep / 3;
                    opponentState[opponent][0] += steerStep;
                    if (opponentState[opponent][7] >= 5) {
                        opponentState[opponent][4] = 3;
                        opponentState[opponent][8] = 0;
                        return;
                    }
                    break;
                // Hitting a stopped opponent from behind stops the player. Otherwise the player
                // loses 30% of speed and two ticks, and the opponent gains 20% of speed.
                case 3:
                    if (opponentState[opponent][3] == 0) {
                        speed = 0;
                    } else {
                        speed = speed * 7 / 10;
                        raceDistance -= 2L;
                        opponentState[opponent][3] = opponentState[opponent][3] * 12 / 10;
                    }
                    if (opponentState[opponent][7] >= 5) {
                        opponentState[opponent][4] = 3;
                        opponentState[opponent][8] = 0;
                    }
                    if (opponentState[opponent][7] >= 5) {
                        opponentState[opponent][4] = randomInt(2) == 0 ? 3 : 4;
                        opponentState[opponent][8] = 0;
                        return;
                    }
                    break;
                // Contact from ahead costs the player 10% of speed but moves the player two ticks
                // forward and the opponent two ticks back, with 30% less speed.
                case 4:
                    speed = speed * 9 / 10;
                    raceDistance += 2L;
                    opponentState[opponent][3] = opponentState[opponent][3] * 7 / 10;
                    opponentState[opponent][1] -= 2;
                    break;
                default:
                    break;
            }
            return;
        }
        // For the first three crash updates the wreck is put at the road side nearer to it, x 10
        // or 332; at 30 it becomes state 5, and at 80 it drives again from speed 0.
        if (opponentState[opponent][8] <= 2) {
            if (opponentState[opponent][0] < 176) {
                opponentState[opponent][0] = 10;
            } else {
                opponentState[opponent][0] = 332;
            }
        }
        opponentState[opponent][8]++;
        if (opponentState[opponent][8] == 30) {
            opponentState[opponent][4] = 5;
        }
        if (opponentState[opponent][8] == 80) {
            opponentState[opponent][3] = 0;
            opponentState[opponent][4] = 0;
            opponentState[opponent][7] = 0;
        }
    }

    public static final void startUphill() {
        slopeDirection = 1;
        slopeTicks = 0;
    }

    public static final void startDownhill() {
        slopeDirection = 2;
        slopeTicks = 0;
    }

    public static final void clearSlope() {
        slopeDirection = 0;
        slopeTicks = 0;
    }

    /**
     * Restarts the profile and posts the left sign matching the type: 4, 5 or 6.
     */
    public static final void startLeftCurve(int newCurveType) {
        curveDirection = 1;
        curveProgress = 0;
        curveType = newCurveType;
        switch (newCurveType) {
            case 0:
                addSign(4);
                return;
            case 1:
                addSign(5);
                return;
            case 2:
                addSign(6);
                break;
            default:
                break;
        }
    }

    /**
     * Right curve signs are 1, 2 and 3 for types 0, 1 and 2.
     */
    public static final void startRightCurve(int newCurveType) {
        curveDirection = 2;
        curveProgress = 0;
        curveType = newCurveType;
        switch (newCurveType) {
            case 0:
                addSign(1);
                return;
            case 1:
                addSign(2);
                return;
            case 2:
                addSign(3);
                break;
            default:
                break;
        }
    }

    public static final void clearCurve() {
        curveDirection = 0;
        curveProgress = 0;
    }

    /**
     * Tunnel and fence exclude each other; starting one ends the other.
     */
    public static final void startTunnel() {
        tunnelActive = 1;
        tunnelTicks = 0;
        fenceActive = 0;
    }

    public static final void startFence() {
        fenceActive = 1;
        fenceTicks = 0;
        tunnelActive = 0;
    }

    public static final void clearRoadside() {
        fenceActive = 0;
        tunnelActive = 0;
    }

    /**
     * The pit sign appears 80 road ticks later.
     */
    public static final void triggerPitStop() {
        pitStopTicks = 80;
    }

    /**
     * Signs expire 80 road ticks after being posted.
     */
    public static final void addSign(int signType) {
        int[] sign = {signType, (int) (scrollTicks + 80L)};
        activeSigns.addElement(sign);
    }

    /**
     * With fuel, speed rises by accel up to maxSpeed; without fuel it rises only while under 100,
     * so the car can still creep. Sound 7 plays only when a gain is possible.
     */
    public static final void accelerate() {
        if (fuelTimer > 0 && speed < maxSpeed) {
            SoundPlayer.play(7);
        }
        if (fuelTimer > 0) {
            speed += accel;
        } else if (speed < 100) {
            speed += accel;
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
    }

    /**
     * Lowers speed by decel but not below 0; sound 1 plays only when the car is moving.
     */
    public static final void brake() {
        if (speed > 0) {
            SoundPlayer.play(1);
        }
        speed -= decel;
        if (speed < 0) {
            speed = 0;
        }
    }

    /**
     * Held-key version of leftPressed, called from every paint while the key is down. Unlike the
     * press, it sets the race lean without checking gameMode.
     */
    public final void leftRepeated() {
        switch (mode) {
            case 0:
                carLean = 2;
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 3:
                menuCursor = (menuCursor - 1 + GameMidlet.mainMenuItems.length) % GameMidlet.mainMenuItems.length;
                // Menu variant 0 skips item 0 in both directions.
                if (menuSubMode == 0 && menuCursor == 0) {
                    menuCursor = GameMidlet.mainMenuItems.length - 1;
                    return;
                }
                break;
            case 6:
                if (turnAnimOffset != 0) {
                    return;
                }
                carCursor = (carCursor - 1 + 4) % 4;
                turnAnimOffset = -176;
                return;
            case 7:
                trackCursor = (trackCursor - 1 + GameMidlet.trackNames.length) % GameMidlet.trackNames.length;
                return;
            case 8:
                upgradeCursor = (upgradeCursor - 1 + GameMidlet.upgradeNames.length) % GameMidlet.upgradeNames.length;
                break;
            case 11:
                // Steps the value of the option row held in slot 3, wrapping around.
                menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] - 1
                        + GameMidlet.optionItems[menuSelections[3]].length) % GameMidlet.optionItems[menuSelections[3]].length;
                return;
            case 14:
                // Moves back one cell; from cell 0 it wraps to 5.
                letterCursor--;
                if (letterCursor < 0) {
                    letterCursor += 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void rightRepeated() {
        switch (mode) {
            case 0:
                carLean = 1;
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 3:
                menuCursor = (menuCursor + 1) % GameMidlet.mainMenuItems.length;
                if (menuSubMode == 0 && menuCursor == 0) {
                    menuCursor = 1;
                    return;
                }
                break;
            case 6:
                if (turnAnimOffset != 0) {
                    return;
                }
                carCursor = (carCursor + 1) % 4;
                turnAnimOffset = 176;
                return;
            case 7:
                trackCursor = (trackCursor + 1) % GameMidlet.trackNames.length;
                return;
            case 8:
                upgradeCursor = (upgradeCursor + 1) % GameMidlet.upgradeNames.length;
                break;
            case 11:
                menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] + 1)
                        % GameMidlet.optionItems[menuSelections[3]].length;
                return;
            case 14:
                letterCursor++;
                // Clamped at the last cell, 27.
                if (letterCursor >= 28) {
                    letterCursor = 27;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In a race a held up key accelerates once per paint.
     */
    public final void upRepeated() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    accelerate();
                }
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 4:
                setupCursor = (setupCursor - 1 + GameMidlet.setupMenuItems.length) % GameMidlet.setupMenuItems.length;
                return;
            case 5:
                raceTypeCursor = (raceTypeCursor - 1 + GameMidlet.modeMenuItems.length) % GameMidlet.modeMenuItems.length;
                return;
            case 9:
                careerCursor = (careerCursor - 1 + GameMidlet.careerMenuItems.length) % GameMidlet.careerMenuItems.length;
                return;
            case 11:
                // Moves the option row cursor among the length - 1 options, wrapping around.
                menuSelections[3] = (menuSelections[3] - 1 + GameMidlet.optionItems.length - 1)
                        % (GameMidlet.optionItems.length - 1);
                return;
            case 14:
                // Up one grid row; the top row stays where it is.
                letterCursor -= 6;
                if (letterCursor < 0) {
                    letterCursor += 6;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In a race a held down key brakes once per paint.
     */
    public final void downRepeated() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    brake();
                    return;
                }
                break;
            case 4:
                setupCursor = (setupCursor + 1) % GameMidlet.setupMenuItems.length;
                return;
            case 5:
                raceTypeCursor = (raceTypeCursor + 1) % GameMidlet.modeMenuItems.length;
                return;
            case 9:
                careerCursor = (careerCursor + 1) % GameMidlet.careerMenuItems.length;
                return;
            case 11:
                menuSelections[3] = (menuSelections[3] + 1) % (GameMidlet.optionItems.length - 1);
                return;
            case 14:
                // Down one grid row, clamped at cell 27.
                letterCursor += 6;
                if (letterCursor / 6 >= 6) {
                    letterCursor -= 6;
                }
                if (letterCursor >= 28) {
                    letterCursor = 27;
                }
                break;
            default:
                break;
        }
    }

    /**
     * First-press handler. In a race steering starts only while driving, and during a refuel stop
     * any direction key resumes driving.
     */
    public final void leftPressed() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    carLean = 2;
                }
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 3:
                menuCursor = (menuCursor - 1 + GameMidlet.mainMenuItems.length) % GameMidlet.mainMenuItems.length;
                if (menuSubMode == 0 && menuCursor == 0) {
                    menuCursor = GameMidlet.mainMenuItems.length - 1;
                    return;
                }
                break;
            case 6:
                if (turnAnimOffset != 0) {
                    return;
                }
                carCursor = (carCursor - 1 + 4) % 4;
                turnAnimOffset = -176;
                return;
            case 7:
                trackCursor = (trackCursor - 1 + GameMidlet.trackNames.length) % GameMidlet.trackNames.length;
                return;
            case 8:
                upgradeCursor = (upgradeCursor - 1 + GameMidlet.upgradeNames.length) % GameMidlet.upgradeNames.length;
                break;
            case 11:
                menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] - 1
                        + GameMidlet.optionItems[menuSelections[3]].length) % GameMidlet.optionItems[menuSelections[3]].length;
                return;
            case 14:
                letterCursor--;
                if (letterCursor < 0) {
                    letterCursor += 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void rightPressed() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    carLean = 1;
                }
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 3:
                menuCursor = (menuCursor + 1) % GameMidlet.mainMenuItems.length;
                if (menuSubMode == 0 && menuCursor == 0) {
                    menuCursor = 1;
                    return;
                }
                break;
            case 6:
                if (turnAnimOffset != 0) {
                    return;
                }
                carCursor = (carCursor + 1) % 4;
                turnAnimOffset = 176;
                return;
            case 7:
                trackCursor = (trackCursor + 1) % GameMidlet.trackNames.length;
                return;
            case 8:
                upgradeCursor = (upgradeCursor + 1) % GameMidlet.upgradeNames.length;
                break;
            case 11:
                menuSelections[menuSelections[3]] = (menuSelections[menuSelections[3]] + 1)
                        % GameMidlet.optionItems[menuSelections[3]].length;
                return;
            case 14:
                letterCursor++;
                if (letterCursor >= 28) {
                    letterCursor = 27;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void upPressed() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    accelerate();
                }
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 4:
                setupCursor = (setupCursor - 1 + GameMidlet.setupMenuItems.length) % GameMidlet.setupMenuItems.length;
                return;
            case 5:
                raceTypeCursor = (raceTypeCursor - 1 + GameMidlet.modeMenuItems.length) % GameMidlet.modeMenuItems.length;
                return;
            case 7:
                // On the map, up and down step through tracks like left and right.
                leftPressed();
                break;
            case 9:
                careerCursor = (careerCursor - 1 + GameMidlet.careerMenuItems.length) % GameMidlet.careerMenuItems.length;
                return;
            case 11:
                menuSelections[3] = (menuSelections[3] - 1 + GameMidlet.optionItems.length - 1)
                        % (GameMidlet.optionItems.length - 1);
                return;
            case 14:
                // Up from the top row lands on cell 27: from 3 it goes to -3, then 33 after adding
                // 36, then clamps to 27.
                letterCursor -= 6;
                if (letterCursor < 0) {
                    letterCursor += 36;
                }
                if (letterCursor < 36 && letterCursor >= 28) {
                    letterCursor = 27;
                }
                if (letterCursor >= 28) {
                    letterCursor -= 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void downPressed() {
        switch (mode) {
            case 0:
                if (gameMode == 0) {
                    brake();
                    return;
                }
                break;
            case 4:
                setupCursor = (setupCursor + 1) % GameMidlet.setupMenuItems.length;
                return;
            case 5:
                raceTypeCursor = (raceTypeCursor + 1) % GameMidlet.modeMenuItems.length;
                return;
            case 7:
                rightPressed();
                break;
            case 9:
                careerCursor = (careerCursor + 1) % GameMidlet.careerMenuItems.length;
                return;
            case 11:
                menuSelections[3] = (menuSelections[3] + 1) % (GameMidlet.optionItems.length - 1);
                return;
            case 14:
                // Down past the last full row lands on cell 27, and from 27 it stays there.
                letterCursor += 6;
                if (letterCursor >= 28 && letterCursor < 36) {
                    letterCursor = 27;
                }
                if (letterCursor >= 28) {
                    letterCursor -= 36;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In a race this toggles pause. On menu screens it acts as fire, on the options screen it
     * steps the value right, and on help it turns the page, wrapping over the title count.
     */
    public final void leftSoftPressed() {
        switch (mode) {
            case 0:
                paused = !paused;
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                firePressed();
                return;
            case 11:
                rightPressed();
                break;
            case 12:
                helpPage = (helpPage + 1) % GameMidlet.helpPages[GameMidlet.helpPages.length - 1].length;
                return;
            case 14:
                firePressed();
                return;
            default:
                break;
        }
    }

    public final void rightSoftPressed() {
        switch (mode) {
            case 0:
                // Ignored during the countdown.
                if (gameMode == 1) {
                    return;
                }
                if (gameMode == 2 && raceType != 0) {
                    setMode(16);
                    return;
                }
                if (gameMode == 2 && raceType == 0) {
                    menuSubMode = 0;
                    setMode(3);
                    return;
                }
                // Mid-race it leaves for the menu in variant 1, where item 0 resumes; the race
                // state stays in the static fields.
                menuSubMode = 1;
                menuCursor = 0;
                setMode(3);
                return;
            case 4:
            case 10:
            case 12:
            case 15:
                setMode(3);
                return;
            case 8:
                setMode(9);
                return;
            case 9:
                menuSubMode = 2;
                menuCursor = 0;
                setMode(3);
                return;
            case 11:
                // Confirms the option edits into the settings; they reach the save record at the
                // next saveGame.
                soundSetting = menuSelections[0];
                vibrationSetting = menuSelections[1];
                levelSetting = menuSelections[2];
                setMode(3);
                break;
            case 14:
                // Copies the name into nameBytes; saveGame writes nameLetters itself.
                nameBytes = new byte[nameLetters.size()];
                for (int idx = 0; idx < nameLetters.size(); idx++) {
                    nameBytes[idx] = ((Integer) nameLetters.elementAt(idx)).byteValue();
                }
                setMode(3);
                return;
            case 16:
                switch (raceType) {
                    case 0:
                    case 1:
                        menuSubMode = 0;
                        setMode(3);
                        break;
                    case 2:
                        menuSubMode = 2;
                        // A top-three career finish unlocks the track before returning to the
                        // career menu.
                        if (playerRank < 3) {
                            trackUnlocked[trackIndexSel] = 1;
                        }
                        setMode(9);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    public final void firePressed() {
        switch (mode) {
            case 0:
                // During the pit window, fire stops the car for a refuel; during a refuel stop it
                // resumes driving early.
                if (pitStopTicks < 0 && gameMode == 0) {
                    setGameMode(3);
                    speed = 0;
                    return;
                }
                if (gameMode == 3) {
                    setGameMode(0);
                    return;
                }
                break;
            case 3:
                // Item 0 depends on the menu variant: 1 resumes the race paused, 2 opens the
                // career menu, and 0 does nothing.
                switch (menuCursor) {
                    case 0:
                        if (menuSubMode == 1) {
                            setMode(0);
                            paused = true;
                        }
                        if (menuSubMode == 2) {
                            setMode(9);
                        }
                        break;
                    case 1:
                        setMode(4);
                        break;
                    case 2:
                        setMode(15);
                        break;
                    case 3:
                        setMode(11);
                        break;
                    case 4:
                        setMode(12);
                        break;
                    case 5:
                        setMode(10);
                        break;
                    case 6:
                        setMode(13);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (setupCursor) {
                    case 0:
                        switch (raceType) {
                            case 0:
                            case 1:
                                // startLevel comes before setMode(0) so that loadRaceImages picks
                                // up the new backgroundIndex.
                                startLevel();
                                setMode(0);
                                return;
                            case 2:
                                // A new career resets progress, prepares the first track and saves
                                // at once; the race itself starts from the career menu.
                                resetCareer();
                                startLevel();
                                setMode(9);
                                savedGame = 1;
                                saveGame();
                                return;
                            default:
                                return;
                        }
                    case 1:
                        setMode(5);
                        break;
                    case 2:
                        setMode(6);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                raceType = raceTypeCursor;
                setMode(4);
                return;
            case 6:
                carSkin = carCursor;
                setMode(4);
                return;
            case 7:
                // Selecting a track needs its amount in hand; that amount is deducted after the
                // career race.
                if (money < PRIZES[trackCursor]) {
                    return;
                }
                trackIndexSel = trackCursor;
                backgroundIndex = TRACK_BACKGROUNDS[trackIndexSel];
                setMode(9);
                return;
            case 8:
                // Buying needs money beyond the held-back track amount; the price is taken and the
                // level raised.
                if (upgradeLevels[upgradeCursor] < UPGRADE_COSTS[upgradeCursor].length
                        && money - PRIZES[trackIndexSel] >= UPGRADE_COSTS[upgradeCursor][upgradeLevels[upgradeCursor]]) {
                    money -= UPGRADE_COSTS[upgradeCursor][upgradeLevels[upgradeCursor]];
                    upgradeLevels[upgradeCursor]++;
                    return;
                }
                break;
            case 9:
                switch (careerCursor) {
                    case 0:
                        startLevel();
                        setMode(0);
                        break;
                    case 1:
                        setMode(7);
                        break;
                    case 2:
                        setMode(8);
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                // On the options screen fire steps the value left.
                leftPressed();
                break;
            case 14:
                // The last cell of the letter grid deletes a letter
                if (letterCursor < 27 && nameLetters.size() < 8) {
                    nameLetters.addElement(new Integer(letterCursor));
                    return;
                }
                if (letterCursor == 27 && nameLetters.size() > 0) {
                    nameLetters.removeElementAt(nameLetters.size() - 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Platform repeat events are ignored; repeats come from heldKeys in paint instead.
     */
    public final void keyRepeated(int keyCode) {}

    public static final void setInputBlock(long delay) {
        inputBlockUntil = System.currentTimeMillis() + delay;
    }

    /**
     * Records the key as held, once, then handles it as a press; paint then replays it every frame
     * until it is released.
     */
    public final void keyPressed(int keyCode) {
        if (!heldKeys.contains(new Integer(keyCode))) {
            heldKeys.addElement(new Integer(keyCode));
        }
        handleKeyPress(keyCode);
    }

    public final void handleKeyPress(int keyCode) {
        // Nothing is handled before inputBlockUntil; outside a race each accepted press pushes it
        // 200 ms ahead.
        if (System.currentTimeMillis() - inputBlockUntil <= 0L) {
            return;
        }
        if (mode != 0) {
            setInputBlock(200L);
        }
        // While the race is paused, only -6 and -7, which the switch routes to the soft key
        // handlers, and KEY_NUM1 and KEY_NUM3 get through.
        if (mode == 0 && paused && keyCode != -6 && keyCode != KEY_NUM1 && keyCode != -7 && keyCode != KEY_NUM3) {
            return;
        }
        needsRedraw = true;
        switch (keyCode) {
            case -7:
                rightSoftPressed();
                return;
            case -6:
                leftSoftPressed();
                return;
            case -5:
            case KEY_NUM5:
                firePressed();
                return;
            case -4:
            case KEY_NUM6:
                rightPressed();
                return;
            case -3:
            case KEY_NUM4:
                leftPressed();
                return;
            case -2:
            case KEY_NUM8:
                downPressed();
                return;
            case -1:
            case KEY_NUM2:
                upPressed();
                return;
            // KEY_NUM7 prints the player's and each opponent's positions and contact relation to
            // the console.
            case KEY_NUM7:
                System.out.println("CB " + carX + " " + raceDistance);
                for (int idx = 0; idx < opponentCount; idx++) {
                    System.out.println("CBE" + idx + " " + opponentState[idx][0] + " " + opponentState[idx][1] + " "
                            + opponentRelation(idx));
                }
                break;
            default:
                break;
        }
    }

    public final void handleKeyRepeat(int keyCode) {
        // Repeats use a 300 ms block outside a race, so a held menu key steps about every 300 ms.
        // In a race no block is set, so a held key acts on every paint.
        if (System.currentTimeMillis() - inputBlockUntil <= 0L) {
            return;
        }
        if (mode != 0) {
            setInputBlock(300L);
        }
        needsRedraw = true;
        // Unlike presses, no key repeats while the race is paused.
        if (mode == 0 && paused) {
            return;
        }
        switch (keyCode) {
            case -4:
            case KEY_NUM6:
                rightRepeated();
                return;
            case -3:
            case KEY_NUM4:
                leftRepeated();
                return;
            case -2:
            case KEY_NUM8:
                downRepeated();
                break;
            case -1:
            case KEY_NUM2:
                upRepeated();
                return;
            default:
                break;
        }
    }

    /**
     * Removes every copy of the key and straightens the car, whichever key was released.
     */
    public final void keyReleased(int keyCode) {
        while (heldKeys.contains(new Integer(keyCode))) {
            heldKeys.removeElement(new Integer(keyCode));
        }
        carLean = 0;
    }

    /**
     * The left label goes at the bottom-left corner and the right one at the bottom-right; -1
     * hides a side.
     */
    public static final void paintSoftKeys(int left, int right, Graphics graphics) {
        leftSoftKey = left;
        rightSoftKey = right;
        if (leftSoftKey >= 0) {
            drawText(leftSoftKey, 1, 220, 36, 0, graphics);
        }
        if (rightSoftKey >= 0) {
            drawText(rightSoftKey, 175, 220, 40, 0, graphics);
        }
    }

    /**
     * Titles go at the top-right corner.
     */
    public static final void paintTitle(int textId, Graphics graphics) {
        drawText(textId, 175, 0, 24, 0, graphics);
    }

    public static final void drawText(int textId, int x, int y, int anchor, Graphics graphics) {
        SpriteUtil.drawText(graphics, 0, textId, x, y, anchor, SCREEN_CLIP);
    }

    public static final void drawText(int textId, int x, int y, int anchor, int font, Graphics graphics) {
        SpriteUtil.drawText(graphics, font, textId, x, y, anchor, SCREEN_CLIP);
    }

    /**
     * Each entry of lines is int[]{start, length} into the text. Lines are font height + 10 apart,
     * and bottom or vcenter anchors lift the first line by the whole block or by half of it.
     */
    public static final void drawWrappedText(int textId, int x, int y, int anchor, int font, Graphics graphics,
                                             Vector lines) {
        int lineX = x;
        int lineY = y;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            lineY -= lines.size() * (SpriteUtil.fontHeight(font) + 10);
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            lineY -= lines.size() * (SpriteUtil.fontHeight(font) + 10) / 2;
        }
        for (int idx = 0; idx < lines.size(); idx++) {
            int[] line = (int[]) lines.elementAt(idx);
            drawSubText(textId, line[0], line[1], lineX, lineY, anchor, font, graphics);
            lineY += SpriteUtil.fontHeight(font) + 10;
        }
    }

    public static final void drawSubText(int textId, int start, int length, int x, int y, int anchor, int font,
                                         Graphics graphics) {
        SpriteUtil.drawSubText(graphics, font, textId, start, length, x, y, anchor, SCREEN_CLIP);
    }

    // Draws a number digit by digit from the digits text
    public static final void drawNumber(int value, int x, int y, int anchor, int font, Graphics graphics) {
        // Digits are 6 pixels apart for font 0 and 5 otherwise. Left anchors draw from the highest
        // digit rightwards: 1234 puts 1, 2, 3 and 4 at x, x + 6, x + 12 and x + 18. Right anchors
        // draw the units first and step leftwards. At most five digits are drawn, and negatives
        // show as 0.
        int digitWidth = font == 0 ? 6 : 5;
        int offset = 0;
        int direction = 1;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            direction = -1;
        }
        if (value < 0) {
            value = 0;
        }
        if (value < 10) {
            drawSubText(73, value, 1, x, y, anchor, font, graphics);
            return;
        }
        if (direction > 0) {
            if (value > 9999) {
                drawSubText(73, value % 100000 / 10000, 1, x, y, anchor, font, graphics);
                offset = direction * digitWidth;
            }
            if (value > 999) {
                drawSubText(73, value % 10000 / 1000, 1, x + offset, y, anchor, font, graphics);
                offset += direction * digitWidth;
            }
            if (value > 99) {
                drawSubText(73, value % 1000 / 100, 1, x + offset, y, anchor, font, graphics);
                offset += direction * digitWidth;
            }
            if (value > 9) {
                drawSubText(73, value % 100 / 10, 1, x + offset, y, anchor, font, graphics);
                offset += direction * digitWidth;
            }
            drawSubText(73, value % 10, 1, x + offset, y, anchor, font, graphics);
            return;
        }
        drawSubText(73, value % 10, 1, x, y, anchor, font, graphics);
        int rightOffset = direction * digitWidth;
        if (value > 9) {
            drawSubText(73, value % 100 / 10, 1, x + rightOffset, y, anchor, font, graphics);
            rightOffset += direction * digitWidth;
        }
        if (value > 99) {
            drawSubText(73, value % 1000 / 100, 1, x + rightOffset, y, anchor, font, graphics);
            rightOffset += direction * digitWidth;
        }
        if (value > 999) {
            drawSubText(73, value % 10000 / 1000, 1, x + rightOffset, y, anchor, font, graphics);
            rightOffset += direction * digitWidth;
        }
        if (value > 9999) {
            drawSubText(73, value % 100000 / 10000, 1, x + rightOffset, y, anchor, font, graphics);
        }
    }

    /**
     * Clips to the frame's rectangle on screen and draws the whole sheet shifted by the frame
     * origin, so only that frame shows. A frame entirely off screen is skipped, and the clip stays
     * set afterwards.
     */
    public static final void drawRegion(Image image, int x, int y, int[] frame, Graphics graphics) {
        if (!clipRect(x, y, frame[2], frame[3], graphics)) {
            return;
        }
        graphics.drawImage(image, x - frame[0], y - frame[1], 20);
    }

    public static final void drawRegion(Image image, int x, int y, int[] frame, int anchor, Graphics graphics) {
        // Converts right, center, bottom and vcenter anchors to a top-left position using the
        // frame size, then clips and draws as the other overload does.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= frame[2];
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= frame[2] >> 1;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= frame[3];
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= frame[3] >> 1;
        }
        if (!clipRect(x, y, frame[2], frame[3], graphics)) {
            return;
        }
        graphics.drawImage(image, x - frame[0], y - frame[1], 20);
    }

    public static final void resetClip(Graphics graphics) {
        clipRect(0, 0, 176, 220, graphics);
    }

    // Clips to the rectangle limited to the screen; false when nothing is left
    public static final boolean clipRect(int x, int y, int width, int height, Graphics graphics) {
        // Graphics.setClip replaces the current clip rather than intersecting with it, so each
        // call starts fresh from this rectangle.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (x + width > 176) {
            width = 176 - x;
        }
        if (y + height > 220) {
            height = 220 - y;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 to bound - 1 from the absolute value of a random int; bound must be positive.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Repaint loop: serviceRepaints waits for the paint, which also runs the game update, then the
     * thread sleeps 25 ms. Any exception, including an interrupt, ends the loop for good.
     */
    public final void run() {
        try {
            while (true) {
                repaint();
                serviceRepaints();
                Thread.yield();
                Thread.sleep(25L);
            }
        } catch (Exception excep) {
            return;
        }
    }

    /**
     * Replaces the whole store: the old one is deleted, with any failure (such as there being no
     * store yet) only printed, and a new store gets a single record. Field order and sizes must
     * match loadGame exactly.
     */
    public static final void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            RecordStore.deleteRecordStore("rally_store");
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        try {
            output.writeInt(trackIndexSel);
            output.writeInt(savedGame);
            output.writeInt(carSkin);
            output.writeInt(money);
            output.writeInt(soundSetting);
            output.writeInt(vibrationSetting);
            output.writeInt(levelSetting);
            output.write(upgradeLevels);
            output.write(trackUnlocked);
            for (int idx = 0; idx < standings.length; idx++) {
                output.writeInt(standings[idx][0]);
                output.writeInt(standings[idx][1]);
            }
            output.writeInt(nameLetters.size());
            for (int idx = 0; idx < nameLetters.size(); idx++) {
                output.writeInt(((Integer) nameLetters.elementAt(idx)).intValue());
            }
            // In a newly created record store the first record added gets id 1, the id loadGame
            // reads.
            recordStore = RecordStore.openRecordStore("rally_store", true);
            recordStore.addRecord(bytes.toByteArray(), 0, bytes.size());
            System.out.println("Game Saved " + bytes.size());
        } catch (Exception excp) {
            excp.printStackTrace();
        }
        closeStore();
    }

    /**
     * Runs once, from the constructor. Standings get default ids and zero points before reading,
     * and keep them when no store exists.
     */
    public static final void loadGame() {
        for (int idx = 0; idx < opponentCount + 1; idx++) {
            standings[idx][0] = idx;
            standings[idx][1] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("rally_store", false);
            savedRecord = recordStore.getRecord(1);
        } catch (Exception excp) {
            excp.printStackTrace();
            closeStore();
            return;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(savedRecord);
        DataInputStream input = new DataInputStream(bytes);
        try {
            trackIndexSel = input.readInt();
            trackCursor = trackIndexSel;
            savedGame = input.readInt();
            carSkin = input.readInt();
            money = input.readInt();
            carCursor = carSkin;
            soundSetting = input.readInt();
            vibrationSetting = input.readInt();
            levelSetting = input.readInt();
            // Byte arrays are read at their current lengths, matching how saveGame wrote them.
            input.read(upgradeLevels);
            input.read(trackUnlocked);
            for (int idx = 0; idx < standings.length; idx++) {
                standings[idx][0] = input.readInt();
                standings[idx][1] = input.readInt();
            }
            int letterCount = input.readInt();
            for (int idx = 0; idx < letterCount; idx++) {
                // Letters are appended, so this relies on nameLetters being empty, as it is on the
                // first call.
                nameLetters.addElement(new Integer(input.readInt()));
            }
            System.out.println("Game Loaded " + savedRecord.length);
        } catch (Exception excp) {
            // Damaged or short data resets the track and car choices; fields read before the
            // failure keep their new values.
            excp.printStackTrace();
            trackIndexSel = 0;
            trackCursor = 0;
            carSkin = 0;
        }
        // A saved career makes the menus and the race type start in career form.
        if (savedGame > 0) {
            menuSubMode = 2;
            menuCursor = 0;
            raceTypeCursor = 2;
            raceType = 2;
        }
        closeStore();
    }

    /**
     * New career state: standings back to ids 0 to 6 with no points, no upgrades, all tracks
     * locked, 100 money and the first track.
     */
    public static final void resetCareer() {
        for (int idx = 0; idx < standings.length; idx++) {
            standings[idx][0] = idx;
            standings[idx][1] = 0;
        }
        for (int idx = 0; idx < upgradeLevels.length; idx++) {
            upgradeLevels[idx] = 0;
        }
        for (int idx = 0; idx < trackUnlocked.length; idx++) {
            trackUnlocked[idx] = 0;
        }
        money = 100;
        trackIndexSel = 0;
        trackCursor = 0;
    }

    /**
     * Errors, including a store never opened in this run, are printed and ignored.
     */
    public static final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    /**
     * When the canvas is shown again, a running race is paused and the whole screen is redrawn.
     */
    public final void showNotify() {
        if (mode == 0) {
            paused = true;
        }
        needsRedraw = true;
    }
}
