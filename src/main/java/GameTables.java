/**
 * Holds the program's fixed data as static final scalars and lookup arrays, with every array
 * except menuItemCounts filled by the static initializer when the class is first used. There are
 * no methods, and nothing here is reassigned after loading, though the array elements themselves
 * stay writable for every reader. Many tables are tied to others by length or by arithmetic
 * between entries, and keeping those ties matters when editing. MainClass.loadScores reads
 * scoreDefaults at indexes 0 to 5.
 */
public class GameTables {
    /**
     * Ninety-one entries, each from 3 to 9, assigned in the static block below.
     */
    public static final byte[] charWidths;
    public static final byte zeroValue = 0;
    public static final byte[] flagBytes;
    public static final short[] sizeValues;
    public static final boolean[] enabledFlags;
    public static final byte eightValue = 8;
    public static final byte threeValue = 3;
    public static final int fourValue = 4;
    public static final int thirtyTwoValue = 32;
    public static final int fourCount = 4;
    public static final int thirtyTwoCount = 32;
    public static final byte sixteenValue = 16;
    public static final byte twoValue = 2;
    public static final byte nineValue = 9;
    public static final byte fourAltValue = 4;
    public static final short shortValue156 = 156;
    public static final byte fourOtherValue = 4;
    public static final byte elevenValue = 11;
    public static final byte twelveValue = 12;
    public static final short shortValue270 = 270;
    public static final byte eightAltValue = 8;
    /**
     * Multiplying this by 65536 gives the next constant: 768 × 65536 = 50331648. longValue5376 and
     * longValue352321536 have the same relation, since 5376 × 65536 = 352321536.
     */
    public static final long longValue768 = 768;
    public static final long longValue50331648 = 50331648;
    public static final byte zeroLong = 0;
    public static final short[] mixedSizes;
    public static final byte[] stepWidths;
    public static final short[] uniformSizes;
    public static final byte[] menuStartItems;
    public static final byte[] infoPageLines;
    public static final byte threeOtherValue = 3;
    public static final byte sixValue = 6;
    public static final byte thirteenValue = 13;
    public static final byte eightOtherValue = 8;
    public static final byte twoAltValue = 2;
    public static final byte[] loadingBarSize;
    public static final byte zeroAltValue = 0;
    public static final int intValue168 = 168;
    public static final int intValue24 = 24;
    public static final byte nineAltValue = 9;
    public static final byte sixteenAltValue = 16;
    public static final byte sixteenOtherValue = 16;
    public static final int[] scoreDefaults;
    public static final byte oneValue = 1;
    /**
     * Assigned inline rather than in the static block. menuStartItems and infoPageLines also hold
     * three entries, and each menuStartItems value is below the matching count here (2 < 5, 0 < 3,
     * 0 < 3).
     */
    public static final byte[] menuItemCounts = new byte[] { 5, 3, 3 };
    public static final byte maxByteValue = 127;
    public static final byte zeroOtherValue = 0;
    public static final byte thirtyTwoAltValue = 32;
    public static final byte tenValue = 10;
    public static final short shortTwo = 2;
    public static final short shortFortyEight = 48;
    public static final short[] stageTileSets;
    public static final boolean[] disabledFlags;
    public static final byte oneAltValue = 1;
    public static final byte oneOtherValue = 1;
    public static final byte twoOtherValue = 2;
    public static final int[] playerColors;
    public static final byte fourExtraValue = 4;
    public static final byte fifteenValue = 15;
    public static final byte fourteenValue = 14;
    public static final byte tenAltValue = 10;
    public static final byte fiveValue = 5;
    public static final byte[] maskValues;
    public static final short[] signSize;
    public static final byte zeroExtraValue = 0;
    public static final short shortValue320 = 320;
    public static final short shortValue896 = 896;
    public static final byte fourSpareValue = 4;
    public static final byte threeExtraValue = 3;
    public static final short shortValue298 = 298;
    public static final short shortValue832 = 832;
    public static final byte byteValue70 = 70;
    public static final long longValue83 = 83;
    public static final byte[] zeroEntries;
    public static final short shortTen = 10;
    public static final byte byteValue26 = 26;
    public static final byte fourteenAltValue = 14;
    public static final short shortValue256 = 256;
    public static final byte byteValue47 = 47;
    public static final byte[] sevenEntries;
    public static final short[] squareSizeAlt;
    public static final short shortValue5120 = 5120;
    public static final byte fiveAltValue = 5;
    public static final short shortValue17408 = 17408;
    public static final short shortSix = 6;
    public static final long longValue5376 = 5376;
    public static final long longValue352321536 = 352321536;
    public static final int intValue20 = 20;
    public static final short[] accelSteps;
    public static final byte[] frameOffsets;
    public static final String[] rivalNames;
    public static final byte[][] rivalTimes;
    public static final int[] rangeLimits;
    public static final short[] brakeSteps;
    public static final byte[] tireMarkOffsets;
    public static final byte[] sectorHeadings;
    public static final short[] trackScriptRanges;
    public static final byte[] leftWheelOffsets;
    public static final byte[] rightWheelOffsets;
    public static final short[] stageStarts;
    public static final byte[] snowStages;
    public static final byte[] surfacePriority;
    public static final byte[] rivalChances;
    public static final byte[] turnParams;
    public static final short[] clockSteps;
    public static final short[] slopeLimits;
    public static final short[][] spinFrames;
    public static final byte[] wrapTargetHeadings;
    public static final byte[] targetHeadings;
    public static final byte[] flashOffsets;
    public static final byte[] shakeOffsets;
    public static final short[][] cornerFrames;
    public static final byte[] turnFrames;

    static {
        infoPageLines = new byte[] { 6, 6, 4 };
        menuStartItems = new byte[] { 2, 0, 0 };
        disabledFlags = new boolean[] { false };
        zeroEntries = new byte[] { 0 };
        flagBytes = new byte[] { 4 };
        sizeValues = new short[] { 8, 16 };
        enabledFlags = new boolean[] { true };
        charWidths = new byte[] {
                5, 7, 8, 7,
                7, 7, 7, 3,
                7, 7, 7, 7,
                7, 9, 7, 7,
                6, 6, 6, 6,
                6, 6, 6, 6,
                6, 6, 7, 7,
                7, 7, 7, 8,
                7, 6, 6, 6,
                6, 6, 6, 6,
                6, 3, 6, 6,
                5, 7, 6, 6,
                6, 6, 6, 6,
                5, 6, 6, 7,
                6, 6, 6, 7,
                7, 7, 7, 7,
                4, 6, 6, 6,
                6, 6, 6, 6,
                6, 3, 5, 6,
                3, 7, 6, 6,
                6, 6, 6, 6,
                6, 6, 6, 7,
                6, 6, 6
        };
        // Six ascending values. loadScores copies indexes 0 to 5 into MainClass.scores and index 4
        // (684) into thirdScore, so this table must keep at least six entries.
        scoreDefaults = new int[] {
                579, 615, 653, 670,
                684, 3201
        };
        loadingBarSize = new byte[] { 68, 6 };
        // Twenty-five entries, each one of 0, 10, 298, 320, 832 or 896. The non-zero values equal
        // shortTen, shortValue298, shortValue320, shortValue832 and shortValue896.
        stageTileSets = new short[] {
                0, 0, 832, 0,
                298, 832, 10, 896,
                298, 320, 0, 0,
                832, 0, 298, 0,
                0, 832, 0, 298,
                832, 10, 896, 298,
                320
        };
        // Fourteen entries: nine of 6, then five of 10.
        stepWidths = new byte[] { 6, 6, 6, 6, 6, 6, 6, 6, 6, 10, 10, 10, 10, 10 };
        // Twenty-eight entries, all 16.
        uniformSizes = new short[] {
                16, 16, 16, 16,
                16, 16, 16, 16,
                16, 16, 16, 16,
                16, 16, 16, 16,
                16, 16, 16, 16,
                16, 16, 16, 16,
                16, 16, 16, 16
        };
        // Fifty-two entries, each 8 or 16. The value 16 sits only at the odd indexes from 9 to 29
        // and at index 50.
        mixedSizes = new short[] {
                8, 8, 8, 8,
                8, 8, 8, 8,
                8, 16, 8, 16,
                8, 16, 8, 16,
                8, 16, 8, 16,
                8, 16, 8, 16,
                8, 16, 8, 16,
                8, 16, 8, 8,
                8, 8, 8, 8,
                8, 8, 8, 8,
                8, 8, 8, 8,
                8, 8, 8, 8,
                8, 8, 16, 8
        };
        sevenEntries = new byte[] { 7 };
        squareSizeAlt = new short[] { 16, 16 };
        maskValues = new byte[] { 31 };
        signSize = new short[] { 16, 16 };
        // Five flags of 0 or 1, with only indexes 1 and 4 set.
        snowStages = new byte[] { 0, 1, 0, 0, 1 };
        // Five (first, second) pairs, where each second value is the previous second plus twice
        // the previous first: 0 + 2×367 = 734, 734 + 2×419 = 1572, 1572 + 2×373 = 2318 and 2318 +
        // 2×448 = 3214. To keep this relation, changing a first value means shifting every later
        // second value by twice the difference.
        trackScriptRanges = new short[] { 367, 0, 419, 734, 373, 1572, 448, 2318, 415, 3214 };
        clockSteps = new short[] { 104, 105, 118, 111, 121 };
        playerColors = new int[] { -65536, -14655233 };
        // x/y offset pairs around a circle
        frameOffsets = new byte[] {
                -3, 3, -3, 3,
                -2, 3, -1, 4,
                0, 4, 1, 4,
                2, 3, 3, 3,
                3, 3, 3, 3,
                3, 2, 4, 1,
                4, 0, 4, -1,
                3, -2, 3, -3,
                3, -3, 3, -3,
                2, -3, 1, -4,
                0, -4, -1, -4,
                -2, -3, -3, -3,
                -3, -3, -3, -3,
                -3, -2, -4, -1,
                -4, 0, -4, 1,
                -3, 2, -3, 3
        };
        // accelSteps and brakeSteps each hold ten ascending values. Keep their lengths equal.
        accelSteps = new short[] { 8, 12, 18, 27, 42, 73, 128, 225, 393, 650 };
        // Each value here is larger than the accelSteps value at the same index, for example 128
        // against 8 at index 0 and 3400 against 650 at index 9.
        brakeSteps = new short[] { 128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400 };
        // This table, leftWheelOffsets, tireMarkOffsets and frameOffsets each hold 64
        // bytes, which is 32 pairs.
        rightWheelOffsets = new byte[] {
                0, -6, -1, -7, -2, -6, -3, -6,
                -4, -5, -5, -4, -6, -3, -6, -3,
                -6, 0, -7, 1, -6, 2, -6, 3,
                -5, 4, -4, 5, -3, 6, -3, 6,
                0, 6, 1, 7, 2, 6, 3, 6,
                4, 5, 5, 4, 6, 3, 6, 3,
                6, 0, 7, -1, 6, -2, 6, -3,
                5, -4, 4, -5, 3, -6, 3, -6
        };
        // Every value lies between -7 and 7.
        leftWheelOffsets = new byte[] {
                6, 0, 6, -3, 6, -3, 5, -4,
                4, -5, 3, -6, 3, -6, 2, -6,
                1, -7, 0, -6, -3, -6, -4, -5,
                -5, -4, -6, -3, -6, -2, -7, -1,
                -6, 0, -6, 3, -6, 3, -5, 4,
                -4, 5, -3, 6, -2, 6, -1, 7,
                0, 6, 3, 6, 3, 6, 4, 5,
                5, 4, 6, 3, 6, 2, 7, 1
        };
        // Values run from -8 to 8. As in rightWheelOffsets and frameOffsets, pair k + 16 is pair k
        // with both signs flipped, for example pair 0 (5, -5) and pair 16 (-5, 5). Both halves
        // must therefore be edited together.
        tireMarkOffsets = new byte[] {
                5, -5, 4, -6, 3, -6, 1, -7,
                0, -8, -1, -7, -3, -6, -4, -6,
                -5, -5, -6, -4, -6, -3, -7, -1,
                -8, 0, -7, 1, -6, 3, -6, 4,
                -5, 5, -4, 6, -3, 6, -1, 7,
                0, 8, 1, 7, 3, 6, 4, 6,
                5, 5, 6, 4, 6, 3, 7, 1,
                8, 0, 7, -1, 6, -3, 6, -4
        };
        // Twenty-one entries. Indexes 0 to 2 hold 0, 2 and 1, indexes 3 to 18 all hold 10, and
        // indexes 19 and 20 hold 3 and 2.
        surfacePriority = new byte[] { 0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 2 };
        // There are eight rows, and each row holds two endpoints. The cornerFrames table runs every row
        // once in each direction.
        spinFrames = new short[][] {
                { 7, 60, 7, 63 },
                { 5, 56, 5, 59 },
                { 7, 52, 7, 55 },
                { 5, 48, 5, 51 },
                { 7, 44, 7, 47 },
                { 5, 40, 5, 43 },
                { 7, 36, 7, 39 },
                { 5, 32, 5, 35 }
        };
        // Sixteen multiples of 4 from 0 to 28, each appearing twice. Every adjacent pair differs
        // by 16. The second eight entries are the first eight with each pair swapped, so (8, 24)
        // becomes (24, 8).
        turnFrames = new byte[] {
                8, 24, 12, 28, 16, 0, 20, 4,
                24, 8, 28, 12, 0, 16, 4, 20
        };
        // There are sixteen rows of four points. Each row starts and ends on a spinFrames row, and
        // its two inner points add 1 to the first coordinate, e.g. 7,52 → 8,53 → 8,54 → 7,55.
        cornerFrames = new short[][] {
                { 7, 52, 8, 53, 8, 54, 7, 55 },
                { 7, 39, 8, 38, 8, 37, 7, 36 },
                { 5, 35, 6, 34, 6, 33, 5, 32 },
                { 5, 48, 6, 49, 6, 50, 5, 51 },
                { 7, 44, 8, 45, 8, 46, 7, 47 },
                { 7, 63, 8, 62, 8, 61, 7, 60 },
                { 5, 40, 6, 41, 6, 42, 5, 43 },
                { 5, 59, 6, 58, 6, 57, 5, 56 },
                { 7, 36, 8, 37, 8, 38, 7, 39 },
                { 7, 55, 8, 54, 8, 53, 7, 52 },
                { 5, 32, 6, 33, 6, 34, 5, 35 },
                { 5, 51, 6, 50, 6, 49, 5, 48 },
                { 7, 60, 8, 61, 8, 62, 7, 63 },
                { 7, 47, 8, 46, 8, 45, 7, 44 },
                { 5, 56, 6, 57, 6, 58, 5, 59 },
                { 5, 43, 6, 42, 6, 41, 5, 40 }
        };
        // Four triples: (2, 8, 12), (2, 12, 19), (1, 16, 25) and (1, 20, 30). The middle value
        // rises by 4 from one triple to the next.
        turnParams = new byte[] { 2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30 };
        // Four rows of eight entries. Each row rises from 0 to a peak at its fifth entry and then
        // falls back symmetrically: in steps of 3 up to 12, in steps of 2 up to 8, then in steps
        // of 1 up to 4 twice.
        shakeOffsets = new byte[] {
                0, 3, 6, 9,
                12, 9, 6, 3,
                0, 2, 4, 6,
                8, 6, 4, 2,
                0, 1, 2, 3,
                4, 3, 2, 1,
                0, 1, 2, 3,
                4, 3, 2, 1
        };
        flashOffsets = new byte[] { 0, 2, 3, 2 };
        // Sixteen odd values from 1 to 31. In each adjacent pair the first value is 14 more than
        // the second modulo 32, for example 15 and 1, or 13 and 31 (13 − 31 + 32 = 14).
        targetHeadings = new byte[] { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };
        // This differs from targetHeadings only at indexes 6 and 7 (29, 11 instead of 27, 13).
        wrapTargetHeadings = new byte[] { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };
        // Nine perfect squares: 32², 48², 64², 96², 112², 128², 160², 176² and 192², so for
        // example 48 × 48 = 2304.
        rangeLimits = new int[] { 1024, 2304, 4096, 9216, 12544, 16384, 25600, 30976, 36864 };
        // Nine ascending entries, the same count as rangeLimits. The last is Short.MAX_VALUE,
        // so no short value exceeds it.
        slopeLimits = new short[] { 25, 78, 137, 210, 312, 479, 844, 2599, Short.MAX_VALUE };
        // Thirty-six pairs whose two values always differ by 16 modulo 32, such as (15, 31) or
        // (24, 8). The pairs form four runs of nine. Their first values step 16 down to 8, 16 up
        // to 24, 0 down through 31 to 24, and 0 up to 8.
        sectorHeadings = new byte[] {
                16, 0, 15, 31,
                14, 30, 13, 29,
                12, 28, 11, 27,
                10, 26, 9, 25,
                8, 24, 16, 0,
                17, 1, 18, 2,
                19, 3, 20, 4,
                21, 5, 22, 6,
                23, 7, 24, 8,
                0, 16, 31, 15,
                30, 14, 29, 13,
                28, 12, 27, 11,
                26, 10, 25, 9,
                24, 8, 0, 16,
                1, 17, 2, 18,
                3, 19, 4, 20,
                5, 21, 6, 22,
                7, 23, 8, 24
        };
        // Five rows of ten bytes, as many rows as rivalNames.
        rivalTimes = new byte[][] {
                { 56, 4, 57, 3, 58, 2, 59, 1, 60, 0 },
                { 59, 8, 60, 7, 61, 6, 62, 5, 63, 4 },
                { 64, 8, 65, 7, 66, 6, 67, 5, 68, 4 },
                { 66, 3, 67, 1, 67, 9, 68, 7, 68, 9 },
                { 67, 4, 68, 0, 68, 6, 68, 9, 69, 0 }
        };
        // rivalNames, rivalChances, clockSteps and rivalTimes each have five entries. trackScriptRanges and
        // stageStarts each hold five pairs.
        rivalNames = new String[] { "C Sainz", "P Solbr", "S Loube", "M Marty", "M Grunl" };
        // Five ascending values, ending at 100.
        rivalChances = new byte[] { 65, 75, 85, 95, 100 };
        // In every one of the five pairs the second value is 5312 or 5328, while the first values
        // vary.
        stageStarts = new short[] { 352, 5328, 48, 5312, 240, 5312, 608, 5328, 160, 5328 };
    }
}
