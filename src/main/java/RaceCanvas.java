/*
 * Runs a pseudo-3D road race drawn onto an off-screen image. updateFrame advances a timed state
 * machine (start lights, countdown, driving, time-up coast, stop, then win or lose) at most once
 * per 40 ms. drawScene then renders the horizon, road bands, track markers, roaming obstacles, car
 * and status digits into frameImage, and paint copies that image to the screen. Road geometry
 * comes from depth tables that buildTables fills when attachHost supplies the screen layout, and
 * curvature is interpolated along curvePoints as distance grows. Track markers flow through a
 * 32-position ring, filled from objectTable one segment ahead of the car. attachHost must run
 * before resetGame, and resetGame before updateFrame, because each one reads state the previous
 * one sets.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends GameCanvasBase {

    /**
     * The numeric order of these states matters: updateFrame redraws the scene only while
     * raceState is below STATE_WINNER.
     */
    private static final int STATE_START = 0;
    private static final int STATE_COUNTDOWN = 1;
    private static final int STATE_CRUISE = 2;
    private static final int STATE_TIME_UP = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_WINNER = 5;
    private static final int STATE_END = 6;

    private final int baseHeight;
    private final int distanceCap;
    /**
     * Track length in curve-point distance units. Divided by spawnRate it gives the 2000-unit
     * checkpoint spacing; divided by tileCount * spawnRate it gives the period, in segments, of
     * the light marker row.
     */
    private final int trackPeriod;
    /**
     * Depth range of the road tables. Row depths run from zNear up to just under zFar, so each
     * projection divides by at least 1000.
     */
    private int zNear;
    private int zFar;
    /**
     * Depth steps that turn a row's distance into a shade or size index in buildTables; a smaller
     * step gives more distinct levels.
     */
    private int nearShadeStep;
    private int midShadeStep;
    private int farShadeStep;
    /**
     * segmentCount road rows are drawn per frame, sampled at every tileCount-th of the tileCount *
     * segmentCount table rows.
     */
    private int segmentCount;
    private int tileCount;
    private int spawnRate;
    private int offsetZ;
    private int roadHalfWidth;
    private int sideLimit;
    private int cameraHeight;
    /**
     * Fixed-point shift, set to 8 in the static block. Lateral world offsets are shifted left by
     * it before being divided by depth.
     */
    private static int fixedShift;
    /**
     * Divisor for the squared distance that makes up each row's curve bend factor.
     */
    private int focalScale;
    private static final int layerCount = 2;
    /**
     * Minimum milliseconds between processed frames; calls arriving sooner return early.
     */
    private int frameDelay = 40;
    private int lastFrameTime;
    private int hintTimeout = 2000;
    private int hintStartTime;
    private int finishDelay = 2000;
    private int winDelay = 5000;
    private int stateStartTime;
    private int startDelay = 2000;
    private int warnDelay = 1250;
    private int goDelay = 1900;
    private boolean frameReady;
    private boolean needsClear;
    private boolean keyUpLeft;
    private boolean keyUp;
    private boolean keyUpRight;
    private boolean keyLeft;
    private boolean keyFire;
    private boolean keyRight;
    private boolean keyDownLeft;
    private boolean keyDown;
    private boolean keyDownRight;
    private int timerX;
    private int timerY;
    private int screenWidth;
    private int screenHeight;
    private int groundY;
    private int distanceX;
    private int distanceY;
    private int gaugeX;
    private int gaugeY;
    private int carY;
    private int viewOffset;
    private int centerX;
    private int centerY;
    private int carFrame;
    private int messageY;
    private boolean running;
    private boolean hintShown;
    private int raceState;
    /**
     * lateralPosition is the car's offset from the road centre. lateralOffset is its negation and
     * is added to every projected x, so the road moves opposite to the car.
     */
    private int lateralOffset;
    private int lateralPosition;
    private int steerValue;
    private int curveIndex;
    /**
     * distanceTicks accumulates speed over the whole race and sets the current segment.
     * distanceRemainder gains the same amount but loses each finished curve span, so it measures
     * progress between two curvePoints. Both are in quarter units, and >> 2 converts them.
     */
    private int distanceRemainder;
    private int distanceTicks;
    private int speed;
    private int curvature;
    private int segmentIndex;
    private int scrollOffset;
    private int skidState;
    private int flagFrame;
    private int lastSegment;
    private int timeLeft;
    private int gearLevel;
    private int skidPhase;
    private int accelCounter;
    private int idleCounter;
    private int frameCounter;
    private int winSegment;
    private Random random;
    /**
     * Pairs of (distance, curvature) in travel units. drawRoad interpolates linearly between
     * neighbouring pairs and wraps to the start on reaching the last pair.
     */
    private int[] curvePoints;
    /**
     * 32 pairs of (type, lateral offset), indexed by segment & 31; type 0 draws nothing.
     */
    private int[] eventRing;
    private static final int SKID_TYPE_1 = 1;
    private static final int SKID_TYPE_2 = 2;
    private static final int SKID_TYPE_3 = 3;
    private static final int FLAG_TYPE = 5;
    /**
     * Triples of (segment, type, lateral offset) in ascending segment order. The final entry,
     * 1000000, lies far beyond the others and keeps objectIndex from running past the array while
     * segments stay below it.
     */
    private int[] objectTable;
    private int objectIndex;
    /**
     * Steering response indexed by speed. Its 36 entries cover speeds 0 to 35, the range that
     * updateFrame and drawSideObjects keep speed within.
     */
    private int[] tiltTable;
    private int[] nearSegments;
    private int[] farSegments;
    private int[] noiseTable;
    /**
     * Parallel arrays for five roaming obstacles: distance ahead in quarter-tick units, lateral
     * position and sideways step per frame. They are kept sorted from farthest to nearest.
     */
    private int[] sideObjectZ;
    private int[] sideObjectStep;
    private int[] sideObjectX;
    /**
     * Start indices into trackImages. Car frames use 0-6, obstacles 7-11, light-row edges 12-18,
     * plain edges 19-25, skid marks 26-27, flags 28-30, and the three marker types 31-35, 36-40
     * and 41-45.
     */
    private int carImageBase;
    private int objectImageBase;
    private int shoulderImageBase;
    private int shadeImageBase;
    private int skidImageBase;
    private int flagImageBase;
    private int skidImageBase1;
    private int skidImageBase2;
    private int skidImageBase3;
    /**
     * Indices into statusImages: distance digits 0-9, timer digits 10-19, then the gauge
     * background and its fill.
     */
    private int scoreDigitBase;
    private int timerDigitBase;
    private int gaugeBackIndex;
    private int gaugeFillIndex;
    private Image[] trackImages;
    private Image[] statusImages;
    private Image horizonImage;
    private Image frameImage;
    private Image winnerImage;
    private Font font;
    private GameHost gameHost;
    /**
     * Four-byte PNG chunk type codes for the header, palette, transparency, image data and end
     * chunks. writeChunk writes them big-endian.
     */
    private int chunkHeaderType;
    private int chunkPaletteType;
    private int chunkTransparencyType;
    private int chunkDataType;
    private int chunkEndType;
    /**
     * Body of the PNG header chunk. Width and height are patched into bytes 0-7 for each image;
     * the remaining bytes give bit depth 8, colour type 3 (palette indices), and zero compression,
     * filter and interlace methods.
     */
    private byte[] headerBuffer;
    private int[] crcTable;
    /**
     * Output buffer and write cursor shared by loadImageSheet and writeChunk; writeChunk appends
     * at pngWritePos and advances it.
     */
    private byte[] pngBuffer;
    private int pngWritePos;

    public RaceCanvas() {
        baseHeight = 230;
        distanceCap = 1000000;
        trackPeriod = 20000;
        zNear = 1000;
        zFar = 15000;
        nearShadeStep = 1200;
        midShadeStep = 2000;
        farShadeStep = 2000;
        segmentCount = 20;
        tileCount = 10;
        spawnRate = 10;
        offsetZ = 4000;
        roadHalfWidth = 1000;
        sideLimit = 700;
        // fixedShift is already 8 here, because the static block runs when the class initialises,
        // before any constructor. This gives 128000.
        cameraHeight = 500 << RaceCanvas.fixedShift;
        focalScale = 10000;
        curvePoints = new int[]{
                0, 0,
                500, -30,
                1000, 20,
                1500, 70,
                2000, 50,
                2500, 0,
                3000, -70,
                3500, -120,
                4000, -70,
                4500, 50,
                5000, 0,
                5500, -100,
                6000, -80,
                6500, -50,
                7000, 0,
                7500, 60,
                8000, 100,
                8500, 30,
                9000, 0,
                9500, 0,
                10000, 0,
                10500, -150,
                11000, -100,
                11500, -70,
                12000, 0,
                12500, -50,
                13000, 0,
                13500, 90,
                14000, 150,
                14500, 80,
                15000, -50,
                15500, -140,
                16000, -150,
                16500, -160,
                17000, -70,
                17500, 0,
                18000, 50,
                18500, -120,
                19000, -160,
                19500, -100,
                20000, 0
        };
        RaceCanvas.this.eventRing = new int[64];
        // Example: the first triple is taken when the current segment first exceeds 20, that is at
        // 21. It is then written one segment ahead, so it places type 1 at offset -1500 in the
        // ring position of segment 22.
        objectTable = new int[]{20, 1, -1500, 30, 1, 1500, 40, 1, -1500, 50, 1, 1500, 70, 3, -1500, 80, 3, 1500, 120, 2, -1500, 130, 2, 1500, 140, 3, -1500, 150, 2, 1500, 170, 2, -1500, 180, 2, 1500, 190, 3, -1500, 200, 2, 1500, 220, 2, -1500, 230, 2, 1500, 240, 3, -1500, 250, 2, 1500, 300, 1, -1500, 320, 3, 1500, 330, 3, -1500, 340, 1, 1500, 400, 2, 1500, 410, 2, -1500, 420, 3, 1500, 430, 2, -1500, 500, 2, 1500, 510, 2, -1500, 520, 3, 1500, 530, 2, -1500, 700, 3, -1800,
                750, 2, -1500,
                755, 2, -1700,
                760, 3, -1900,
                770, 2, 1500,
                775, 2, 1700,
                780, 2, 1900,
                1000, 1, 1800,
                1005, 1, 1800,
                1010, 1, 1800,
                1015, 1, 1800,
                1020, 1, 1800,
                1025, 1, 1800,
                1030, 1, 1800,
                1035, 1, 1800,
                1040, 1, 1800,
                1045, 1, 1800,
                1050, 1, 1800,
                1100, 3, 1800,
                1101, 3, -1800,
                1200, 3, 1800,
                1201, 3, -1800,
                1420, 2, -2000,
                1430, 2, 2000,
                1440, 2, -2000,
                1450, 2, 2000,
                1460, 2, -2000,
                1470, 2, 2000,
                1480, 2, -2000,
                1490, 2, 2000,
                1600, 3, 2200,
                1605, 3, 2200,
                1610, 3, 2200,
                1615, 3, 2200,
                1620, 3, 2200,
                1625, 3, 2200,
                1650, 1, -2200,
                1651, 1, 2200,
                1655, 1, -2200,
                1656, 1, 2200,
                1660, 1, -2200,
                1661, 1, 2200,
                2000, 1, -2200,
                2010, 1, 2200,
                2020, 1, -2200,
                2030, 1, 2200,
                2040, 1, -2200,
                2050, 1, 2200,
                2060, 3, 1900,
                2065, 3, -1900,
                2070, 3, 1900,
                2075, 3, -1900,
                2080, 3, 1900,
                2085, 3, -1900,
                2090, 3, 1900,
                2095, 3, -1900,
                2100, 1, -2200,
                2110, 1, 2200,
                2120, 1, -2200,
                2130, 1, 2200,
                2140, 1, -2200,
                2150, 1, 2200,
                2205, 3, -1700,
                2206, 3, 1700,
                2300, 1, -1700,
                2310, 1, 1700,
                2320, 1, -1700,
                2330, 1, 1700,
                2340, 1, -1700,
                2350, 1, 1700,
                2400, 3, -1700,
                2410, 3, 1700,
                2420, 3, -1700,
                2430, 3, 1700,
                2440, 3, -1700,
                2450, 3, 1700,
                2500, 1, -2200,
                2510, 1, 2200,
                2520, 1, -2200,
                2530, 1, 2200,
                2540, 1, -2200,
                2550, 1, 2200,
                2560, 2, 1900,
                2565, 2, -1900,
                2570, 2, 1900,
                2575, 2, -1900,
                2580, 2, 1900,
                2585, 2, -1900,

                2590, 2, 1900,
                2595, 2, -1900,
                2600, 1, -2200,
                2610, 1, 2200,
                2620, 1, -2200,
                2630, 1, 2200,
                2640, 1, -2200,
                2650, 1, 2200,
                2705, 3, -1700,
                2706, 3, 1700,
                2800, 1, -1700,
                2810, 1, 1700,
                2820, 1, -1700,
                2830, 1, 1700,
                2840, 1, -1700,
                2850, 1, 1700,
                3100, 1, -1700,
                3110, 1, 1700,
                3120, 1, -1700,
                3130, 1, 1700,
                3140, 1, -1700,
                3150, 1, 1700,


                1000000, 0, 0};

        // Example: at speed 20 the entry is 46, so full steering of 6 moves lateralPosition by 46
        // * 6 / 4 = 69 per frame before drift is applied.
        tiltTable = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24};

        carImageBase = 0;
        objectImageBase = 7;
        shoulderImageBase = 12;
        shadeImageBase = 19;
        skidImageBase = 26;
        flagImageBase = 28;
        skidImageBase1 = 31;
        skidImageBase2 = 36;
        skidImageBase3 = 41;

        scoreDigitBase = 0;
        timerDigitBase = 10;
        gaugeBackIndex = 20;
        gaugeFillIndex = 21;
        chunkHeaderType = 0x49484452;
        chunkPaletteType = 0x504C5445;
        chunkTransparencyType = 0x74524E53;
        chunkDataType = 0x49444154;
        chunkEndType = 0x49454E44;
        headerBuffer = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    }

    /**
     * Copies the screen layout from the host, including tileCount, before buildTables uses it. The
     * cast throws ClassCastException if host is not a GameHost.
     */
    public void attachHost(Object host) throws Exception {
        super.attachHost(host);
        GameHost gameHost = (GameHost) host;
        RaceCanvas.this.gameHost = gameHost;
        RaceCanvas.this.timerX = gameHost.getTimerX();
        RaceCanvas.this.timerY = gameHost.getTimerY();
        RaceCanvas.this.distanceX = gameHost.getDistanceX();
        RaceCanvas.this.distanceY = gameHost.getDistanceY();
        RaceCanvas.this.gaugeX = gameHost.getGaugeX();
        RaceCanvas.this.gaugeY = gameHost.getGaugeY();
        RaceCanvas.this.messageY = gameHost.getMessageY();
        // The host's tileCount replaces the constructor's 10. It sets how many table rows lie
        // between drawn rows, and so the size of both depth tables.
        RaceCanvas.this.tileCount = gameHost.getTileCount();
        RaceCanvas.this.screenWidth = gameHost.getScreenWidth();
        RaceCanvas.this.screenHeight = gameHost.getScreenHeight();
        RaceCanvas.this.centerX = gameHost.getCenterX();
        RaceCanvas.this.centerY = gameHost.getCenterY();
        RaceCanvas.this.viewOffset = gameHost.getViewOffset();
        RaceCanvas.this.groundY = gameHost.getGroundY();
        RaceCanvas.this.carY = gameHost.getCarY();
        RaceCanvas.this.buildTables();
    }

    /**
     * Selects a large bold proportional font. drawScene sets it again on the Graphics it draws
     * with each frame.
     */
    private void setupFont(int canvasWidth) {
        Graphics g = frameImage.getGraphics();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
    }

    /**
     * Decimal text of value, produced by string concatenation; for example, -42 gives "-42".
     */
    public String intToString(int value) {
        return "" + value;
    }

    /**
     * Segment last computed by drawRoad. updateFrame compares it with winSegment once the car has
     * stopped.
     */
    public int getSegmentIndex() {
        return RaceCanvas.this.segmentIndex;
    }

    /**
     * The race counts as won when the car stops at a segment strictly greater than this one.
     */
    public void setWinSegment(int segment) {
        RaceCanvas.this.winSegment = segment;
    }

    private void buildTables() {
        int i;
        RaceCanvas.this.random = new Random();
        RaceCanvas.this.noiseTable = new int[128];
        // 64 random values from 20 to 83 (nextInt masked to 0-63, plus 20), copied into the upper
        // half so indices up to 127 read the same pattern twice.
        for (i = 0; i < 64; ++i) {
            RaceCanvas.this.noiseTable[i] = (RaceCanvas.this.random.nextInt() & 63) + 20;
            RaceCanvas.this.noiseTable[i + 64] = RaceCanvas.this.noiseTable[i];
        }
        // 14000 with the constructor's depths; with tileCount 10, totalSegments below is 200.
        int dynamicRangeZ = RaceCanvas.this.zFar - RaceCanvas.this.zNear;
        int totalSegments = RaceCanvas.this.tileCount * RaceCanvas.this.segmentCount;
        // Road rows, ordered from far to near.
        RaceCanvas.this.nearSegments = new int[totalSegments * 4];
        int ptr = 0;
        for (i = 0; i < totalSegments; ++i) {
            // Row 0 is the farthest. With 200 rows, row 0 has z = 199 * 14000 / 200 = 13930 and
            // row 199 has z = 0.
            int z = (totalSegments - 1 - i) * dynamicRangeZ / totalSegments;
            int rZ = z + RaceCanvas.this.zNear;
            // Example for z = 6000: rZ is 7000, scaleZ is 6000 * 6000 / 10000 = 3600, shadeNear 5
            // is stored as 1, and shadeMid 3 is stored as 1. Nearer rows get larger indices, up to
            // 6 and 4.
            int shadeNear = z / RaceCanvas.this.nearShadeStep;
            int shadeMid = z / RaceCanvas.this.midShadeStep;
            if (shadeNear < 0) {
                shadeNear = 0;
            }
            if (shadeNear > 6) {
                shadeNear = 6;
            }
            if (shadeMid < 0) {
                shadeMid = 0;
            }
            if (shadeMid > 4) {
                shadeMid = 4;
            }
            // The bend factor grows with the square of distance, so curvature shifts far rows much
            // more than near ones. drawRoad multiplies it by curvature and shifts the product
            // right by 8.
            int scaleZ = z * z / RaceCanvas.this.focalScale;
            int shadeRowNear = 6 - shadeNear;
            int shadeMidInv = 4 - shadeMid;
            RaceCanvas.this.nearSegments[ptr++] = rZ;
            RaceCanvas.this.nearSegments[ptr++] = scaleZ;
            RaceCanvas.this.nearSegments[ptr++] = shadeRowNear;
            RaceCanvas.this.nearSegments[ptr++] = shadeMidInv;
        }
        // Side object rows, ordered from near to far.
        RaceCanvas.this.farSegments = new int[totalSegments * 3];
        ptr = 0;
        for (i = 0; i < totalSegments; ++i) {
            // Row 0 is the nearest here, so drawSideObjects can index a row directly by an
            // obstacle's distance ahead.
            int z = i * dynamicRangeZ / totalSegments;
            int rZ = z + RaceCanvas.this.zNear;
            int shadeFar = z / RaceCanvas.this.farShadeStep;
            if (shadeFar < 0) {
                shadeFar = 0;
            }
            if (shadeFar > 4) {
                shadeFar = 4;
            }
            int scaleZ = z * z / RaceCanvas.this.focalScale;
            int shadeRowFar = 4 - shadeFar;
            RaceCanvas.this.farSegments[ptr++] = rZ;
            RaceCanvas.this.farSegments[ptr++] = scaleZ;
            RaceCanvas.this.farSegments[ptr++] = shadeRowFar;
        }
    }

    /**
     * Sets one flag per direction. Keys 1, 3, 7 and 9 give the diagonals; 2, 4, 6 and 8, or the
     * matching game actions, give the straight directions. updateFrame combines the flags, so
     * several can be held at once.
     */
    public void handleKeyDown(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            RaceCanvas.this.keyUp = true;
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            RaceCanvas.this.keyDown = true;
        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            RaceCanvas.this.keyLeft = true;
        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            RaceCanvas.this.keyRight = true;
        } else if (keyCode == KEY_NUM1) {
            RaceCanvas.this.keyUpLeft = true;
        } else if (keyCode == KEY_NUM3) {
            RaceCanvas.this.keyUpRight = true;
        } else if (keyCode == KEY_NUM7) {
            RaceCanvas.this.keyDownLeft = true;
        } else if (keyCode == KEY_NUM9) {
            RaceCanvas.this.keyDownRight = true;
        }
    }

    /**
     * Runs the same tests in the same order as handleKeyDown, so a key that matches several tests
     * clears exactly the flag it set.
     */
    public void handleKeyUp(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            RaceCanvas.this.keyUp = false;
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            RaceCanvas.this.keyDown = false;
        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            RaceCanvas.this.keyLeft = false;
        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            RaceCanvas.this.keyRight = false;
        } else if (keyCode == KEY_NUM1) {
            RaceCanvas.this.keyUpLeft = false;
        } else if (keyCode == KEY_NUM3) {
            RaceCanvas.this.keyUpRight = false;
        } else if (keyCode == KEY_NUM7) {
            RaceCanvas.this.keyDownLeft = false;
        } else if (keyCode == KEY_NUM9) {
            RaceCanvas.this.keyDownRight = false;
        }
    }

    public void onKeyRepeated(int keyCode, int gameAction) {
    }

    public void resetGame() {
        // paint blacks out the whole screen once before the first frame of the new race is copied.
        RaceCanvas.this.needsClear = true;
        RaceCanvas.this.skidState = 0;
        RaceCanvas.this.distanceTicks = 0;
        RaceCanvas.this.distanceRemainder = 0;
        RaceCanvas.this.curveIndex = 0;
        RaceCanvas.this.speed = 0;
        RaceCanvas.this.keyUpLeft = false;
        RaceCanvas.this.keyUp = false;
        RaceCanvas.this.keyUpRight = false;
        RaceCanvas.this.keyLeft = false;
        RaceCanvas.this.keyFire = false;
        RaceCanvas.this.keyRight = false;
        RaceCanvas.this.keyDownLeft = false;
        RaceCanvas.this.keyDown = false;
        RaceCanvas.this.keyDownRight = false;
        RaceCanvas.this.gearLevel = 0;
        RaceCanvas.this.lastSegment = 0;
        RaceCanvas.this.frameCounter = 0;
        RaceCanvas.this.objectIndex = 0;
        RaceCanvas.this.skidPhase = 0;
        RaceCanvas.this.idleCounter = 0;
        // 340 ticks of time at the start; the timer shows timeLeft / 10 and drawTimer clamps each
        // digit to 9.
        RaceCanvas.this.timeLeft = 340;
        RaceCanvas.this.segmentIndex = 0;
        // Frame 3 is the straight-ahead car, matching steerValue 0 in steerValue / 2 + 3.
        RaceCanvas.this.carFrame = 3;
        RaceCanvas.this.steerValue = 0;
        // Obstacles start in descending distance order, the order that the respawn insertion in
        // drawSideObjects relies on.
        RaceCanvas.this.sideObjectZ = new int[5];
        RaceCanvas.this.sideObjectZ[0] = 1350;
        RaceCanvas.this.sideObjectZ[1] = 920;
        RaceCanvas.this.sideObjectZ[2] = 630;
        RaceCanvas.this.sideObjectZ[3] = 416;
        RaceCanvas.this.sideObjectZ[4] = 0;
        RaceCanvas.this.sideObjectX = new int[5];
        RaceCanvas.this.sideObjectX[0] = -600;
        RaceCanvas.this.sideObjectX[1] = 500;
        RaceCanvas.this.sideObjectX[2] = 300;
        RaceCanvas.this.sideObjectX[3] = -200;
        RaceCanvas.this.sideObjectX[4] = -650;
        RaceCanvas.this.sideObjectStep = new int[5];
        RaceCanvas.this.sideObjectStep[0] = -20;
        RaceCanvas.this.sideObjectStep[1] = -24;
        RaceCanvas.this.sideObjectStep[2] = 25;
        RaceCanvas.this.sideObjectStep[3] = -23;
        RaceCanvas.this.sideObjectStep[4] = -26;
        RaceCanvas.this.running = true;
        // With stateStartTime and lastFrameTime at 0, the first start delay and frame throttle are
        // measured against a currentTime of 0.
        RaceCanvas.this.raceState = STATE_START;
        RaceCanvas.this.lastFrameTime = 0;
        RaceCanvas.this.stateStartTime = 0;
        RaceCanvas.this.hintStartTime = 0;
        RaceCanvas.this.hintShown = false;
        RaceCanvas.this.lateralPosition = 0;
        RaceCanvas.this.lateralOffset = 0;
        RaceCanvas.this.accelCounter = 0;
        // Clears every ring position so that markers from a previous race do not reappear.
        for (int i = 0; i < RaceCanvas.this.eventRing.length; ++i) {
            RaceCanvas.this.eventRing[i] = 0;
        }
        // Index 28 is the type entry of ring position 14. At segment 0, drawRoad gives row 18 the
        // segment -18, and -18 & 31 is 14, so the start flag shows in row 18, then row 19 at
        // segment 1, and then leaves the 20 drawn rows.
        int slot = 28;
        RaceCanvas.this.eventRing[slot] = FLAG_TYPE;
        RaceCanvas.this.eventRing[slot + 1] = RaceCanvas.this.gameHost.getStartFlagOffset();
        super.resetGame();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Dropping frameImage makes the next updateFrame reload both sheets, the horizon and a fresh
     * frame buffer.
     */
    public void releaseImages() {
        RaceCanvas.this.statusImages = null;
        RaceCanvas.this.trackImages = null;
        RaceCanvas.this.horizonImage = null;
        RaceCanvas.this.winnerImage = null;
        RaceCanvas.this.frameImage = null;
        super.releaseImages();
    }

    public void updateFrame(int delta, int currentTime) {
        int topSpeed;
        // Loads images on the first call and again after releaseImages. A failure is swallowed; if
        // it happens before frameImage is created, frameImage stays null and the next call tries
        // again.
        if (RaceCanvas.this.frameImage == null) {
            try {
                RaceCanvas.this.statusImages = this.loadImageSheet("/statusbar.sum");
                RaceCanvas.this.trackImages = this.loadImageSheet("/track.sum");
                RaceCanvas.this.horizonImage = RaceCanvas.this.gameHost.loadImage("/horizon.png");
                RaceCanvas.this.frameImage = Image.createImage(RaceCanvas.this.gameHost.getScreenWidth(), RaceCanvas.this.gameHost.getScreenHeight());
                RaceCanvas.this.setupFont(RaceCanvas.this.gameHost.getScreenWidth());
            } catch (Exception e) {
            }
        }
        // Cleared first so that paint copies nothing after a call that returns at the throttle
        // below.
        RaceCanvas.this.frameReady = false;
        // Example: with calls every 10 ms at 40, 50, 60, 70 and 80, only the calls at 40 and 80
        // are processed.
        if (currentTime - RaceCanvas.this.lastFrameTime < RaceCanvas.this.frameDelay) {
            return;
        }
        RaceCanvas.this.lastFrameTime = currentTime;
        // Start lights: after startDelay the lights sound plays. flagFrame selects which flag
        // image the start flag marker shows.
        if (RaceCanvas.this.raceState == STATE_START) {
            RaceCanvas.this.flagFrame = 0;
            if (currentTime - RaceCanvas.this.stateStartTime > RaceCanvas.this.startDelay) {
                AudioPlayer.playStartLights();
                RaceCanvas.this.raceState = STATE_COUNTDOWN;
                // Reset on entering the countdown, because the delays of the timed states (start,
                // countdown, stopped, winner) are measured from it.
                RaceCanvas.this.stateStartTime = currentTime;
            }
        } else {
            // Countdown: flag frame 1 after warnDelay (1250 ms), then frame 2 and driving after
            // goDelay (1900 ms).
            if (RaceCanvas.this.raceState == STATE_COUNTDOWN) {
                if (currentTime - RaceCanvas.this.stateStartTime > RaceCanvas.this.goDelay) {
                    RaceCanvas.this.flagFrame = 2;
                    RaceCanvas.this.raceState = STATE_CRUISE;
                    RaceCanvas.this.stateStartTime = currentTime;
                } else if (currentTime - RaceCanvas.this.stateStartTime > RaceCanvas.this.warnDelay) {
                    RaceCanvas.this.flagFrame = 1;
                }
            } else if (RaceCanvas.this.raceState == STATE_CRUISE || RaceCanvas.this.raceState == STATE_TIME_UP) {
                if (RaceCanvas.this.raceState == STATE_CRUISE) {
                    // Counts down one tick per frame; once below zero the race moves to
                    // STATE_TIME_UP, where speed only falls until the car stops (STATE_STOPPED).
                    if (RaceCanvas.this.timeLeft-- < 0) {
                        RaceCanvas.this.raceState = STATE_TIME_UP;
                        RaceCanvas.this.timeLeft = 0;
                    }
                    topSpeed = 35;
                    if (RaceCanvas.this.speed > topSpeed) {
                        --RaceCanvas.this.speed;
                    }
                    // Any of the three upper keys accelerates and any of the three lower keys
                    // brakes; accelerating wins if both are held.
                    boolean accel = RaceCanvas.this.keyUpLeft | RaceCanvas.this.keyUp | RaceCanvas.this.keyUpRight;
                    boolean decel = RaceCanvas.this.keyDownLeft | RaceCanvas.this.keyDown | RaceCanvas.this.keyDownRight;
                    if (accel) {
                        // Below 10, speed rises by one each frame. From 10 to 35 it rises only
                        // every fourth frame, because accelCounter must pass 2: values 0, 1 and 2
                        // fail, and 3 passes and resets. Climbing from 10 to 35 therefore takes
                        // about 25 * 4 = 100 processed frames.
                        if (RaceCanvas.this.speed < 10) {
                            ++RaceCanvas.this.speed;
                        } else if (RaceCanvas.this.speed < topSpeed && RaceCanvas.this.accelCounter++ > 2) {
                            RaceCanvas.this.accelCounter = 0;
                            ++RaceCanvas.this.speed;
                        }
                    } else if (!decel) {
                        // Coasting loses one unit every eighth frame, since idleCounter passes 6
                        // on its eighth call; braking loses one unit per frame.
                        if (RaceCanvas.this.idleCounter++ > 6) {
                            RaceCanvas.this.idleCounter = 0;
                            if (RaceCanvas.this.speed > 0) {
                                --RaceCanvas.this.speed;
                            }
                        }
                    } else if (RaceCanvas.this.speed > 0) {
                        --RaceCanvas.this.speed;
                    }
                } else if (RaceCanvas.this.speed > 0) {
                    --RaceCanvas.this.speed;
                } else {
                    RaceCanvas.this.raceState = STATE_STOPPED;
                    RaceCanvas.this.stateStartTime = currentTime;
                }
                boolean steerLeft = RaceCanvas.this.keyUpLeft | RaceCanvas.this.keyLeft | RaceCanvas.this.keyDownLeft;
                boolean steerRight = RaceCanvas.this.keyUpRight | RaceCanvas.this.keyRight | RaceCanvas.this.keyDownRight;
                // Steering ramps by one per frame up to ±6 and eases back toward 0 by one per
                // frame when released; left wins if both sides are held.
                if (steerLeft) {
                    if (RaceCanvas.this.steerValue > -6) {
                        --RaceCanvas.this.steerValue;
                    }
                } else if (steerRight) {
                    if (RaceCanvas.this.steerValue < 6) {
                        ++RaceCanvas.this.steerValue;
                    }
                } else if (RaceCanvas.this.steerValue > 0) {
                    --RaceCanvas.this.steerValue;
                } else if (RaceCanvas.this.steerValue < 0) {
                    ++RaceCanvas.this.steerValue;
                }
                // Hides the checkpoint hint that drawRoad shows, once hintTimeout (2000 ms) has
                // passed.
                if (currentTime - RaceCanvas.this.hintStartTime > RaceCanvas.this.hintTimeout) {
                    RaceCanvas.this.hintShown = false;
                }
                // Java division truncates toward zero, so steering -6..6 gives frames 0..6, and
                // -1, 0 and 1 all give frame 3.
                RaceCanvas.this.carFrame = RaceCanvas.this.steerValue / 2 + 3;
                // Curves push the car outward. Curvature -150 at speed 35 gives drift -75, so with
                // no steering lateralPosition gains 0 - (-75) = 75 this frame.
                int drift = RaceCanvas.this.curvature * RaceCanvas.this.speed / 70;
                int steerDelta = RaceCanvas.this.tiltTable[RaceCanvas.this.speed] * RaceCanvas.this.steerValue / 4;
                RaceCanvas.this.lateralPosition += steerDelta - drift;
                // Skid marks show when drift exceeds 40 in either direction and steerDelta does
                // not reach it in the same direction. For example, drift -75 with steerDelta 0
                // skids, because 0 > -75.
                if (drift < -40 && steerDelta > drift) {
                    RaceCanvas.this.skidState = 1;
                } else if (drift > 40 && steerDelta < drift) {
                    RaceCanvas.this.skidState = 1;
                } else {
                    RaceCanvas.this.skidState = 0;
                }
                // Lateral limit at 8 units per screen pixel, for example 1408 for a 176-pixel
                // screen. Hitting it costs 2 speed when speed is above 5, and the position is
                // clamped.
                int lateralLimit = RaceCanvas.this.screenWidth << 3;
                if (RaceCanvas.this.lateralPosition < -lateralLimit) {
                    if (RaceCanvas.this.speed > 5) {
                        RaceCanvas.this.speed -= 2;
                    }
                    RaceCanvas.this.lateralPosition = -lateralLimit;
                } else if (RaceCanvas.this.lateralPosition > lateralLimit) {
                    if (RaceCanvas.this.speed > 5) {
                        RaceCanvas.this.speed -= 2;
                    }
                    RaceCanvas.this.lateralPosition = lateralLimit;
                }
                RaceCanvas.this.lateralOffset = -RaceCanvas.this.lateralPosition;
            } else if (RaceCanvas.this.raceState == STATE_STOPPED) {
                // After finishDelay the result is decided. Passing winSegment shows the winner
                // image; otherwise the race ends at once with running false.
                if (currentTime - RaceCanvas.this.stateStartTime > RaceCanvas.this.finishDelay) {
                    if (RaceCanvas.this.segmentIndex > RaceCanvas.this.winSegment) {
                        // The other image references are dropped before winner.png loads. The
                        // winner screen is drawn into frameImage once, because drawScene no longer
                        // runs from STATE_WINNER on.
                        if (RaceCanvas.this.winnerImage == null) {
                            RaceCanvas.this.statusImages = null;
                            RaceCanvas.this.trackImages = null;
                            RaceCanvas.this.horizonImage = null;
                            try {
                                RaceCanvas.this.winnerImage = RaceCanvas.this.gameHost.loadImage("/winner.png");
                            } catch (Exception e) {
                            }
                        }
                        Graphics g = RaceCanvas.this.frameImage.getGraphics();
                        g.setClip(0, 0, RaceCanvas.this.screenWidth, RaceCanvas.this.screenHeight);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, RaceCanvas.this.screenWidth, RaceCanvas.this.screenHeight);
                        g.drawImage(RaceCanvas.this.winnerImage, 0, 0, 20);
                        AudioPlayer.playWinner();
                        RaceCanvas.this.stateStartTime = currentTime;
                        RaceCanvas.this.raceState = STATE_WINNER;
                    } else {
                        AudioPlayer.playLoser();
                        RaceCanvas.this.stateStartTime = currentTime;
                        RaceCanvas.this.raceState = STATE_END;
                        RaceCanvas.this.running = false;
                    }
                }
            } else if (RaceCanvas.this.raceState == STATE_WINNER && currentTime - RaceCanvas.this.stateStartTime > RaceCanvas.this.winDelay) {
                RaceCanvas.this.raceState = STATE_END;
                RaceCanvas.this.running = false;
            }
        }
        // Distance is also added in the start and countdown states, but speed is still 0 there
        // after resetGame, so the car does not move.
        RaceCanvas.this.distanceTicks += RaceCanvas.this.speed;
        RaceCanvas.this.distanceRemainder += RaceCanvas.this.speed;
        // The horizon scroll follows the curve; for example, curvature -100 at speed 25 adds -100
        // per frame.
        RaceCanvas.this.scrollOffset += RaceCanvas.this.curvature * RaceCanvas.this.speed / 25;
        // STATE_WINNER and STATE_END keep the last frame, so the winner screen drawn on entry to
        // STATE_WINNER stays visible.
        if (RaceCanvas.this.raceState < STATE_WINNER) {
            this.drawScene(RaceCanvas.this.frameImage.getGraphics(), currentTime);
        }
        RaceCanvas.this.frameReady = true;
    }

    private void drawScene(Graphics g, int elapsedTime) {
        // Resets the clip that drawGauge narrowed at the end of the previous frame.
        g.setClip(0, 0, RaceCanvas.this.screenWidth, RaceCanvas.this.screenHeight);
        g.setFont(RaceCanvas.this.font);
        // Two copies drawn 197 pixels apart scroll the horizon with wrap-around. Example:
        // scrollOffset -1200 gives -10 % 197 = -10, which is corrected to 187.
        int hOffset = RaceCanvas.this.scrollOffset / 120 % 197;
        if (hOffset < 0) {
            hOffset += 197;
        }
        g.drawImage(RaceCanvas.this.horizonImage, -hOffset, 0, 20);
        g.drawImage(RaceCanvas.this.horizonImage, -hOffset + 197, 0, 20);
        g.setColor(154, 140, 115);
        g.fillRect(0, RaceCanvas.this.groundY, RaceCanvas.this.getWidth(), RaceCanvas.this.getHeight() - RaceCanvas.this.groundY);
        // The drawing order sets the layering: road and markers first, then obstacles and the car,
        // then the status digits, messages and gauge on top.
        this.drawRoad(g, elapsedTime);
        this.drawSideObjects(g);
        this.drawDistance(g, RaceCanvas.this.distanceX, RaceCanvas.this.distanceY, RaceCanvas.this.segmentIndex);
        // The timer shows timeLeft in tenths; for example, 340 shows 34.
        this.drawTimer(g, RaceCanvas.this.timerX, RaceCanvas.this.timerY, RaceCanvas.this.timeLeft / 10);
        String msg1;
        String msg2;
        int xOffset;
        // Each message is drawn in black, then again in near-white one pixel up and to the left,
        // giving shadowed text. Anchor 33 is bottom plus horizontal centre, so the text sits
        // centred just above messageY.
        if (RaceCanvas.this.raceState == STATE_STOPPED) {
            msg1 = GameMIDlet.getExtraString(0);
            msg2 = GameMIDlet.getExtraString(0);
            xOffset = RaceCanvas.this.screenWidth / 2;
            g.setColor(0, 0, 0);
            g.drawString(msg1, xOffset, RaceCanvas.this.messageY, 33);
            g.setColor(250, 250, 250);
            g.drawString(msg2, xOffset - 1, RaceCanvas.this.messageY - 1, 33);
        } else if (RaceCanvas.this.hintShown) {
            msg1 = GameMIDlet.getExtraString(1);
            msg2 = GameMIDlet.getExtraString(1);
            xOffset = RaceCanvas.this.screenWidth / 2;
            g.setColor(0, 0, 0);
            g.drawString(msg1, xOffset, RaceCanvas.this.messageY, 33);
            g.setColor(250, 250, 250);
            g.drawString(msg2, xOffset - 1, RaceCanvas.this.messageY - 1, 33);
        }
        this.drawGauge(g, RaceCanvas.this.speed);
    }

    /**
     * Draws two timer digits 14 pixels apart from statusImages 10-19, capping the tens digit at 9.
     * For example, a value of 123 shows 93.
     */
    private void drawTimer(Graphics g, int x, int y, int time) {
        int tens = time / 10;
        int ones = time % 10;
        if (tens > 9) {
            tens = 9;
        }
        if (ones > 9) {
            ones = 9;
        }
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.timerDigitBase + tens], x, y, 20);
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.timerDigitBase + ones], x + 14, y, 20);
    }

    /**
     * Draws segmentIndex as four digits 9 pixels apart. For example, 1234 shows 1, 2, 3, 4, while
     * 12345 caps the thousands digit and shows 9345.
     */
    private void drawDistance(Graphics g, int x, int y, int segmentIndex) {
        int thousands = segmentIndex / 1000;
        int hundreds = (segmentIndex - thousands * 1000) / 100;
        int tens = (segmentIndex - (thousands * 1000 + hundreds * 100)) / 10;
        int ones = segmentIndex % 10;
        if (thousands > 9) {
            thousands = 9;
        }
        if (hundreds > 9) {
            hundreds = 9;
        }
        if (tens > 9) {
            tens = 9;
        }
        if (ones > 9) {
            ones = 9;
        }
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.scoreDigitBase + thousands], x, y, 20);
        x += 9;
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.scoreDigitBase + hundreds], x, y, 20);
        x += 9;
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.scoreDigitBase + tens], x, y, 20);
        x += 9;
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.scoreDigitBase + ones], x, y, 20);
    }

    /**
     * Shows speed as a bar: the full fill image is drawn under a clip that starts 2 pixels in from
     * gaugeX and is speed * 31 / 35 wide, which is 31 at speed 35 and 17 at speed 20. The clip is
     * left narrowed until drawScene resets it.
     */
    private void drawGauge(Graphics g, int width) {
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.gaugeBackIndex], RaceCanvas.this.gaugeX, RaceCanvas.this.gaugeY, 20);
        width = RaceCanvas.this.speed * 31 / 35;
        g.setClip(RaceCanvas.this.gaugeX + 2, RaceCanvas.this.gaugeY, width, 14);
        g.drawImage(RaceCanvas.this.statusImages[RaceCanvas.this.gaugeFillIndex], RaceCanvas.this.gaugeX, RaceCanvas.this.gaugeY, 20);
    }

    private void drawRoad(Graphics g, int elapsedTime) {
        // Works in quarter units of distanceTicks. With tileCount 10, distanceTicks 4040 gives
        // 1010 units, which is segment 101 with tile offset 0.
        int tileOffset = (RaceCanvas.this.distanceTicks >> 2) % RaceCanvas.this.tileCount;
        int currentSegment = (RaceCanvas.this.distanceTicks >> 2) / RaceCanvas.this.tileCount;
        RaceCanvas.this.segmentIndex = currentSegment;
        // Interpolate the curvature between the current pair of curve points.
        int pointIdx = RaceCanvas.this.curveIndex;
        int startDist = RaceCanvas.this.curvePoints[pointIdx++];
        int startCurve = RaceCanvas.this.curvePoints[pointIdx++];
        int endDist = RaceCanvas.this.curvePoints[pointIdx++];
        int endCurve = RaceCanvas.this.curvePoints[pointIdx++];
        int spanDist = endDist - startDist;
        int spanCurve = endCurve - startCurve;
        int travelled = RaceCanvas.this.distanceRemainder >> 2;
        // Example: between (0, 0) and (500, -30) with travelled 250, curvature is -30 * 250 / 500
        // = -15.
        RaceCanvas.this.curvature = startCurve + spanCurve * travelled / spanDist;
        // Once a span is covered, the next pair takes over and its length is removed from
        // distanceRemainder, keeping any overshoot. Reaching the last pair (20000, 0) wraps back
        // to the first, whose distance 0 also counts as a checkpoint.
        if (travelled >= spanDist) {
            RaceCanvas.this.curveIndex += 2;
            RaceCanvas.this.distanceRemainder -= spanDist << 2;
            if (RaceCanvas.this.curveIndex == RaceCanvas.this.curvePoints.length - 2) {
                RaceCanvas.this.curveIndex = 0;
            }
            // Checkpoint reached: extra time is granted.
            if (RaceCanvas.this.curvePoints[RaceCanvas.this.curveIndex] % (RaceCanvas.this.trackPeriod / RaceCanvas.this.spawnRate) == 0
                    && (RaceCanvas.this.raceState == STATE_CRUISE || RaceCanvas.this.raceState == STATE_TIME_UP)) {
                // Checkpoints fall where the new curve point's distance is a multiple of 20000 /
                // 10 = 2000. Each adds 230 ticks (23 on the timer) and returns a car coasting
                // after time-up to driving.
                AudioPlayer.playCheckpoint();
                RaceCanvas.this.timeLeft += 230;
                RaceCanvas.this.hintStartTime = elapsedTime;
                RaceCanvas.this.hintShown = true;
                RaceCanvas.this.raceState = STATE_CRUISE;
            }
        }
        int prevY = 0;
        int prevLeft = 0;
        int prevRight = 0;
        // Rows alternate between dark and light shades; starting from the segment's parity makes
        // the pattern move with the car.
        int darkStripe = (currentSegment & 1) == 1 ? 1 : 0;
        // With tileCount 10 the period is 200 segments. The lighter row shows when (segment + 17)
        // % 200 falls within the 20 drawn rows; for example, segment 190 puts it at row 7, and it
        // moves one row nearer per segment.
        int markerRow = (currentSegment + 17) % (RaceCanvas.this.trackPeriod / (RaceCanvas.this.tileCount * RaceCanvas.this.spawnRate));
        // Each row reads three values and is left pointing at the fourth. Adding this step lands
        // tablePos 4 * tileCount ints after the row's start, which is the same field one group of
        // tileCount rows nearer. Starting at tileOffset shifts every sampled row slightly nearer
        // as distance grows.
        int nodeStep = RaceCanvas.this.tileCount * 4 - 3;
        int tablePos = tileOffset * 4;
        int ringSegment = currentSegment;
        int objectId = 0;
        // On entering a new segment, the ring position one segment ahead is refilled: with the
        // next objectTable entry if the segment has passed that entry's distance, otherwise with
        // type 0. At most one entry is taken per new segment, so entries one apart, such as 1100
        // and 1101, land in consecutive positions.
        if (ringSegment != RaceCanvas.this.lastSegment) {
            int staleEntry = RaceCanvas.this.eventRing[(ringSegment - 17 & 31) * 2];
            int slot = (ringSegment + 1 & 31) * 2;
            if (ringSegment > RaceCanvas.this.objectTable[RaceCanvas.this.objectIndex]) {
                RaceCanvas.this.eventRing[slot + 1] = RaceCanvas.this.objectTable[RaceCanvas.this.objectIndex + 2];
                objectId = RaceCanvas.this.objectTable[RaceCanvas.this.objectIndex + 1];
                RaceCanvas.this.objectIndex += 3;
            }
            RaceCanvas.this.eventRing[slot] = objectId;
            RaceCanvas.this.lastSegment = ringSegment;
        }
        // Rows run from far (i = 0) to near, and row i shows segment currentSegment - i.
        for (int i = 0; i < RaceCanvas.this.segmentCount; ++i) {
            int rZ = RaceCanvas.this.nearSegments[tablePos++];
            // Road centre offset: the depth table's bend times curvature, divided by 256 through
            // the shift, plus the camera's lateral offset.
            int cameraX = (RaceCanvas.this.nearSegments[tablePos++] * RaceCanvas.this.curvature >> 8) + RaceCanvas.this.lateralOffset;
            int shadeRow = RaceCanvas.this.nearSegments[tablePos++];
            int block = RaceCanvas.this.nearSegments[tablePos];
            tablePos += nodeStep;
            // Perspective: cameraHeight 128000 over depth 1000 puts a row 128 pixels below
            // centerY, and depth 15000 puts it about 8 below. The road edges, ±1000 world units
            // shifted by 8 and divided by depth, are ±256 pixels from centre at depth 1000.
            int posY = RaceCanvas.this.cameraHeight / rZ + RaceCanvas.this.centerY;
            int left = (cameraX - RaceCanvas.this.roadHalfWidth << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
            int right = (cameraX + RaceCanvas.this.roadHalfWidth << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
            // A band is filled between the previous row and this one only when this row lies lower
            // on screen. The rectangle spans the previous row's edges, and anchor 17 centres each
            // edge sprite horizontally at its top.
            if (i > 0 && posY > prevY) {
                if (i == markerRow) {
                    g.setColor(120, 120, 120);
                    g.fillRect(prevLeft, prevY, prevRight - prevLeft, posY - prevY);
                    // The lighter row keeps its edge sprites only within the last
                    // getMarkerDetailRows rows, which are the nearest ones.
                    if (i >= RaceCanvas.this.segmentCount - RaceCanvas.this.gameHost.getMarkerDetailRows()) {
                        g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shoulderImageBase + shadeRow], prevLeft, prevY, 17);
                        g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shoulderImageBase + shadeRow], prevRight, prevY, 17);
                    }
                } else if (darkStripe != 0) {
                    g.setColor(50, 50, 50);
                    g.fillRect(prevLeft, prevY, prevRight - prevLeft, posY - prevY);
                    g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shoulderImageBase + shadeRow], prevLeft, prevY, 17);
                    g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shoulderImageBase + shadeRow], prevRight, prevY, 17);
                } else {
                    g.setColor(70, 70, 70);
                    g.fillRect(prevLeft, prevY, prevRight - prevLeft, posY - prevY);
                    g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shadeImageBase + shadeRow], prevLeft, prevY, 17);
                    g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.shadeImageBase + shadeRow], prevRight, prevY, 17);
                }
            }
            prevY = posY;
            prevLeft = left;
            prevRight = right;
            darkStripe = darkStripe == 0 ? 1 : 0;
            // Markers are drawn bottom-centred (anchor 33) at this row's screen y, after the band
            // so they sit on top of it. block, the row's mid shade index 0-4, picks the sprite
            // size for marker types 1-3, while the flag uses flagFrame instead.
            int drawnSegment = ringSegment--;
            int nodeIdx = (drawnSegment & 31) * 2;
            int nodeType = RaceCanvas.this.eventRing[nodeIdx];
            if (nodeType == SKID_TYPE_1) {
                int objectX = (cameraX + RaceCanvas.this.eventRing[++nodeIdx] << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase1 + block], objectX, prevY, 33);
            } else if (nodeType == SKID_TYPE_2) {
                int objectX = (cameraX + RaceCanvas.this.eventRing[++nodeIdx] << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase2 + block], objectX, prevY, 33);
            } else if (nodeType == SKID_TYPE_3) {
                int objectX = (cameraX + RaceCanvas.this.eventRing[++nodeIdx] << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase3 + block], objectX, prevY, 33);
            } else if (nodeType == FLAG_TYPE) {
                int objectX = (cameraX + RaceCanvas.this.eventRing[++nodeIdx] << RaceCanvas.fixedShift) / rZ + RaceCanvas.this.centerX;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.flagImageBase + RaceCanvas.this.flagFrame], objectX, prevY, 33);
            }
        }
    }

    private void drawSideObjects(Graphics g) {
        int count = RaceCanvas.this.sideObjectZ.length;
        int dist = RaceCanvas.this.distanceTicks >> 2;
        int maxDist = RaceCanvas.this.segmentCount * RaceCanvas.this.tileCount;
        int nearLimit = RaceCanvas.this.tileCount * 3;
        int objDist = 0;
        int i;
        int objZ;
        // Obstacles are moved, checked and drawn only while driving or coasting after time-up; in
        // other states only the car and skid marks are drawn.
        if (RaceCanvas.this.raceState == STATE_CRUISE || RaceCanvas.this.raceState == STATE_TIME_UP) {
            // Obstacle forward speed gearLevel rises by one every fourth frame, up to 8. On curves
            // sharper than ±50 it is 7 instead.
            if (RaceCanvas.this.frameCounter++ > 2) {
                RaceCanvas.this.frameCounter = 0;
                if (RaceCanvas.this.gearLevel < 8) {
                    ++RaceCanvas.this.gearLevel;
                }
            }
            objZ = RaceCanvas.this.gearLevel;
            if (RaceCanvas.this.curvature <= 50 && RaceCanvas.this.curvature >= -50) {
                if (RaceCanvas.this.curvature > 100 || RaceCanvas.this.curvature < -100) {
                    objZ = 6;
                }
            } else {
                objZ = 7;
            }
            for (i = 0; i < count; ++i) {
                // Distance ahead is measured before this frame's move. Visible distances run from
                // 1 to maxDist - 1 (199 with tileCount 10), which are valid row indices of
                // farSegments.
                objDist = RaceCanvas.this.sideObjectZ[i] - dist;
                RaceCanvas.this.sideObjectZ[i] += objZ;
                int objX;
                int objDir;
                int newX;
                if (objDist > 0 && objDist < maxDist) {
                    objX = RaceCanvas.this.sideObjectX[i];
                    objDir = RaceCanvas.this.sideObjectStep[i];
                    newX = objX + objDir;
                    // Obstacles weave sideways, reversing their step on passing ±sideLimit (700).
                    if (newX < -RaceCanvas.this.sideLimit || newX > RaceCanvas.this.sideLimit) {
                        objDir = -objDir;
                        RaceCanvas.this.sideObjectStep[i] = objDir;
                    }
                    RaceCanvas.this.sideObjectX[i] = newX;
                    int dx;
                    // Within nearLimit (30 with tileCount 10) an obstacle collides, and dx is its
                    // offset from the car. A hit with |dx| below 250 costs 4 speed above 32, or 2
                    // above 24. From 120 to 249 away, the car is also pushed 70 units away from
                    // the obstacle.
                    if (objDist < nearLimit) {
                        dx = newX - RaceCanvas.this.lateralPosition;
                        if (dx <= -120 || dx >= 120) {
                            if (dx <= -250 || dx > -120) {
                                if (dx >= 120 && dx < 250) {
                                    RaceCanvas.this.lateralPosition -= 70;
                                    if (RaceCanvas.this.speed > 32) {
                                        RaceCanvas.this.speed -= 4;
                                    } else if (RaceCanvas.this.speed > 24) {
                                        RaceCanvas.this.speed -= 2;
                                    }
                                }
                            } else {
                                RaceCanvas.this.lateralPosition += 70;
                                if (RaceCanvas.this.speed > 32) {
                                    RaceCanvas.this.speed -= 4;
                                } else if (RaceCanvas.this.speed > 24) {
                                    RaceCanvas.this.speed -= 2;
                                }
                            }
                        } else if (RaceCanvas.this.speed > 32) {
                            RaceCanvas.this.speed -= 4;
                        } else if (RaceCanvas.this.speed > 24) {
                            RaceCanvas.this.speed -= 2;
                        }
                    }
                    // Example: objDist 100 with 200 rows reads row 100, giving depth 8000 (held in
                    // scale), bend 4900 and size index 1.
                    dx = objDist * 3;
                    int scale = RaceCanvas.this.farSegments[dx++];
                    int curvXOffset = RaceCanvas.this.farSegments[dx++] * RaceCanvas.this.curvature >> 8;
                    int x = RaceCanvas.this.lateralOffset + curvXOffset;
                    x += newX;
                    int blockIdx = RaceCanvas.this.farSegments[dx];
                    int y = RaceCanvas.this.cameraHeight / scale + RaceCanvas.this.centerY;
                    int posX = (x << RaceCanvas.fixedShift) / scale + RaceCanvas.this.centerX;
                    // Anchor 3 centres the obstacle sprite on its projected point.
                    g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.objectImageBase + blockIdx], posX, y, 3);
                } else if (objDist < -200) {
                    // Respawn the passed object further ahead, keeping the list sorted by distance.
                    objDist = dist + 300 + (RaceCanvas.this.random.nextInt() & 127);
                    int newObjX = RaceCanvas.this.sideObjectX[i];
                    int newObjDir = RaceCanvas.this.sideObjectStep[i];
                    // Finds the first entry that the new distance exceeds, shifts that entry and
                    // the later ones down one place (dropping the one at index 4), and inserts
                    // there. If no entry is smaller, nothing changes.
                    for (int j = 0; j < count; ++j) {
                        if (objDist > RaceCanvas.this.sideObjectZ[j]) {
                            for (int k = 4; k > j; --k) {
                                RaceCanvas.this.sideObjectZ[k] = RaceCanvas.this.sideObjectZ[k - 1];

                                RaceCanvas.this.sideObjectStep[k] = RaceCanvas.this.sideObjectStep[k - 1];

                                RaceCanvas.this.sideObjectX[k] = RaceCanvas.this.sideObjectX[k - 1];
                            }
                            RaceCanvas.this.sideObjectZ[j] = objDist;

                            RaceCanvas.this.sideObjectStep[j] = newObjDir;

                            RaceCanvas.this.sideObjectX[j] = newObjX;
                            break;
                        }
                    }
                }
            }
        }
        // The car is drawn after the obstacles, bottom-centred at carY, so it appears in front of
        // them.
        g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.carImageBase + RaceCanvas.this.carFrame], RaceCanvas.this.centerX, RaceCanvas.this.carY, 33);
        int skidOffsetCanvas;
        int posYCanvas;
        // Skid marks: bit 1 of the phase alternates the two images every two frames, and phase & 7
        // lifts them 0-7 pixels above the screen bottom. They sit 6 pixels left of centre for car
        // frame 1, otherwise 6 pixels right.
        if (RaceCanvas.this.skidState == 1) {
            i = RaceCanvas.this.skidPhase >> 1 & 1;
            objZ = RaceCanvas.this.skidPhase++ & 7;
            if (RaceCanvas.this.carFrame == 1) {
                skidOffsetCanvas = RaceCanvas.this.centerX - 6;
                posYCanvas = RaceCanvas.this.screenHeight - objZ;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + i], skidOffsetCanvas, posYCanvas, 3);
            } else {
                skidOffsetCanvas = RaceCanvas.this.centerX + 6;
                posYCanvas = RaceCanvas.this.screenHeight - objZ;
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + i], skidOffsetCanvas, posYCanvas, 3);
            }
        } else if (RaceCanvas.this.skidState == 2) {
            i = RaceCanvas.this.skidPhase >> 1 & 1;
            objZ = RaceCanvas.this.screenHeight - (RaceCanvas.this.skidPhase++ & 7);
            if (RaceCanvas.this.carFrame == 0) {
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + i], RaceCanvas.this.centerX, objZ, 3);
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + (1 - i)], RaceCanvas.this.centerX - 28, objZ, 3);
            } else {
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + i], RaceCanvas.this.centerX, objZ, 3);
                g.drawImage(RaceCanvas.this.trackImages[RaceCanvas.this.skidImageBase + (1 - i)], RaceCanvas.this.centerX + 28, objZ, 3);
            }
        }
    }

    /**
     * Copies the last completed frame; after resetGame it first blacks out the screen once.
     */
    public void paint(Graphics g) {
        if (RaceCanvas.this.needsClear) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, RaceCanvas.this.screenWidth, RaceCanvas.this.screenHeight);
            RaceCanvas.this.needsClear = false;
        }
        // frameReady is true only after an updateFrame call got past the throttle, so a paint
        // following a throttled call copies nothing.
        if (RaceCanvas.this.frameReady && RaceCanvas.this.frameImage != null) {
            g.drawImage(RaceCanvas.this.frameImage, 0, 0, 20);
        }
    }

    /**
     * True from resetGame until the race reaches STATE_END.
     */
    public boolean isRunning() {
        return RaceCanvas.this.running;
    }

    public boolean isFinished() {
        // Over, or left by selectItem while it runs (GameMIDlet.showMenu then pauses it).
        return RaceCanvas.this.raceState == STATE_END || super.isFinished();
    }

    /**
     * Each entry is the CRC-32 remainder of one byte value after eight shift steps, which lets
     * computeCrc process a whole byte per lookup.
     */
    private void buildCrcTable() {
        RaceCanvas.this.crcTable = new int[256];

        for (int i = 0; i < 256; ++i) {
            int c = i;

            for (int j = 0; j < 8; ++j) {
                if ((c & 1) == 1) {
                    // Table-driven CRC-32 with the reflected polynomial used by PNG.
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            RaceCanvas.this.crcTable[i] = c;
        }

    }

    /**
     * Starts from all ones and inverts at the end, as CRC-32 requires. Bytes are masked with 255
     * so that negative Java bytes index 0-255, and c >>> 8 shifts in zeros.
     */
    private int computeCrc(byte[] buf, int offset, int len) {
        int c = -1;

        while (len-- > 0) {
            int idx = buf[offset++] & 255;
            c = RaceCanvas.this.crcTable[(c ^ idx) & 255] ^ c >>> 8;
        }

        c = ~c;
        return c;
    }

    // Rebuilds each image as an in-memory PNG from the shared palette, transparency and per-image pixel data.
    private Image[] loadImageSheet(String resourceName) {
        try {
            if (RaceCanvas.this.crcTable == null) {
                this.buildCrcTable();
            }

            // Sheet layout: palette length (short) and bytes, transparency length (short) and
            // bytes, image count (unsigned byte), then for each image its width (short), height
            // (unsigned byte), pixel data length (unsigned short) and pixel bytes.
            DataInputStream d = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
            short paletteLength = d.readShort();
            byte[] paletteData = new byte[paletteLength];
            d.readFully(paletteData, 0, paletteLength);
            short transparencyLength = d.readShort();
            byte[] transparencyData = new byte[transparencyLength];
            d.readFully(transparencyData, 0, transparencyLength);
            int numImages = d.readByte() & 255;
            Image[] images = new Image[numImages];

            for (int i = 0; i < numImages; ++i) {
                short width = d.readShort();
                int height = d.readByte() & 255;
                int pixelLength = d.readShort() & 0xFFFF;
                // Each chunk adds 4 length, 4 type and 4 CRC bytes around its body, so a 768-byte
                // palette takes 780. The 33 covers the 8-byte signature plus the 25-byte header
                // chunk with its 13-byte body, and the 12 covers the empty end chunk.
                int paletteChunkLength = 8 + paletteLength + 4;
                int transparencyChunkLength = 8 + transparencyLength + 4;
                int dataChunkLength = 8 + pixelLength + 4;
                RaceCanvas.this.pngBuffer = new byte[33 + paletteChunkLength + transparencyChunkLength + dataChunkLength + 12];
                // Writing starts after the signature, which is stored at offsets 0 and 4.
                RaceCanvas.this.pngWritePos = 8;
                this.writeInt(RaceCanvas.this.pngBuffer, 0, 0x89504E47);
                this.writeInt(RaceCanvas.this.pngBuffer, 4, 0x0D0A1A0A);
                // headerBuffer is shared by all images; only its width and height bytes change.
                this.writeInt(RaceCanvas.this.headerBuffer, 0, width);
                this.writeInt(RaceCanvas.this.headerBuffer, 4, height);
                this.writeChunk(RaceCanvas.this.chunkHeaderType, RaceCanvas.this.headerBuffer);
                this.writeChunk(RaceCanvas.this.chunkPaletteType, paletteData);
                this.writeChunk(RaceCanvas.this.chunkTransparencyType, transparencyData);
                byte[] pixelData = new byte[pixelLength];
                d.readFully(pixelData, 0, pixelLength);
                this.writeChunk(RaceCanvas.this.chunkDataType, pixelData);
                this.writeChunk(RaceCanvas.this.chunkEndType, null);
                // The buffer is filled exactly, so its full length is decoded.
                images[i] = Image.createImage(RaceCanvas.this.pngBuffer, 0, RaceCanvas.this.pngBuffer.length);
            }

            d.close();
            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends length, type, data and CRC at pngWritePos. The CRC covers type and data but not the
     * length, as PNG requires, and null data writes an empty chunk.
     */
    private void writeChunk(int chunkType, byte[] data) {
        int length = 0;
        if (data != null) {
            length = data.length;
        }

        this.writeInt(RaceCanvas.this.pngBuffer, RaceCanvas.this.pngWritePos, length);
        RaceCanvas.this.pngWritePos += 4;
        int crcStart = RaceCanvas.this.pngWritePos;
        this.writeInt(RaceCanvas.this.pngBuffer, RaceCanvas.this.pngWritePos, chunkType);
        RaceCanvas.this.pngWritePos += 4;

        for (int i = 0; i < length; ++i) {
            RaceCanvas.this.pngBuffer[RaceCanvas.this.pngWritePos++] = data[i];
        }

        int crc = this.computeCrc(RaceCanvas.this.pngBuffer, crcStart, length + 4);
        this.writeInt(RaceCanvas.this.pngBuffer, RaceCanvas.this.pngWritePos, crc);
        RaceCanvas.this.pngWritePos += 4;
    }

    /**
     * Stores val big-endian: 13 becomes 00 00 00 0D. The >>> shifts in zeros, so negative values
     * split correctly.
     */
    private void writeInt(byte[] buf, int pos, int val) {
        buf[pos + 3] = (byte) (val & 255);
        val >>>= 8;
        buf[pos + 2] = (byte) (val & 255);
        val >>>= 8;
        buf[pos + 1] = (byte) (val & 255);
        val >>>= 8;
        buf[pos] = (byte) val;
    }

    static {
        RaceCanvas.fixedShift = 8;
    }
}
