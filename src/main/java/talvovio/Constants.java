package talvovio;

/**
 * Tables of the Nokia version. Those shared with the default version hold GameTables' values
 * under the same names; the others name the GameTables array of the same values, if any, in
 * their comments. Palette numbers are slots of 16 entries in RaceCanvas.palettes, read
 * from tablas2.bin. Manipulations are DirectGraphics values: FLIP_HORIZONTAL 8192, FLIP_VERTICAL
 * 16384, ROTATE_90 90, ROTATE_180 180, ROTATE_270 270 (counter-clockwise), rotation applied first.
 * Headings run 0..31, heading h facing (h - 12) * 11.25 degrees: 12 right, 16 up-right, 20 up.
 */
public interface Constants {

	// advance of each font glyph, ASCII 32..122
	byte[] charWidths = {
			5, 7, 8, 7, 7, 7, 7, 3, 7, 7, 7, 7, 7, 9, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 7, 7, 7, 7, 7, 8, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 5, 7, 6, 6,
			6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 4, 6, 6, 6, 6, 6, 6, 6,
			6, 3, 5, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6 };
	// flagBytes: font palette, set to 3 or 4 before drawing
	byte[] fontPalette = { 4 };
	// sizeValues: font glyph 8x16
	short[] glyphSize = { 8, 16 };
	// enabledFlags: drawn with alpha
	boolean[] alphaOn = { true };
	// disabledFlags: drawn opaque
	boolean[] alphaOff = { false };

	// default records in tenths of a second, five stages and the total
	int[] scoreDefaults = { 579, 615, 653, 670, 684, 3201 };
	// the five rivals
	String[] rivalNames = { "C Sainz", "P Solbr", "S Loube", "M Marty", "M Grunl" };
	// players 1 and 2
	int[] playerColors = { -65536, -14655233 };
	// per stage, (seconds, tenths) of the five rivals
	byte[][] rivalTimes = {
			{ 56, 4, 57, 3, 58, 2, 59, 1, 60, 0 },
			{ 59, 8, 60, 7, 61, 6, 62, 5, 63, 4 },
			{ 64, 8, 65, 7, 66, 6, 67, 5, 68, 4 },
			{ 66, 3, 67, 1, 67, 9, 68, 7, 68, 9 },
			{ 67, 4, 68, 0, 68, 6, 68, 9, 69, 0 } };
	// chance in % that a rival takes a place
	byte[] rivalChances = { 65, 75, 85, 95, 100 };
	// clock units added per frame on each stage, 1000 to the second
	short[] clockSteps = { 104, 105, 118, 111, 121 };

	// items of the main, options and play menus
	byte[] menuItemCounts = { 5, 3, 3 };
	// item each menu opens on
	byte[] menuStartItems = { 2, 0, 0 };
	// lines of each info page
	byte[] infoPageLines = { 6, 6, 4 };
	// loading bar width, height
	byte[] loadingBarSize = { 68, 6 };

	// start x, y of each stage
	short[] stageStarts = { 352, 5328, 48, 5312, 240, 5312, 608, 5328, 160, 5328 };
	// ground of each stage, 1 = snow
	byte[] snowStages = { 0, 1, 0, 0, 1 };
	// (shorts, byte offset) of each stage's track script in tablas2.bin
	short[] trackScriptRanges = { 367, 0, 419, 734, 373, 1572, 448, 2318, 415, 3214 };
	// Per stage: first character, palette shift of characters 128..255, character count (the 256
	// of CARACTERES.bin), first pattern and pattern count in BLOQUES.BIN. Snow stages shift their
	// high characters to palettes 21..30 and have their own two patterns.
	short[] stageTileSets = {
			0, 0, 256, 0, 2,
			0, 10, 256, 2, 2,
			0, 0, 256, 0, 2,
			0, 0, 256, 0, 2,
			0, 10, 256, 2, 2 };

	// Palettes: 0 title page, 1 panel page, 2 clock digits, 3 and 4 font, 5 speed digits, 6 car,
	// 7 signs, 10 tyre marks, 11 and up tiles, 31 shadow, 32 and 33 dust and snow sparks.
	byte[] titlePalette = { 0 };
	byte[] panelPalette = { 1 };
	// one pantallas.bin row: 128 x 1
	short[] screenRowSize = { 128, 1 };
	// stepWidths: car frames 0..8 on palette 6, tyre marks 9..13 on palette 10
	byte[] carPalettes = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 10, 10, 10, 10, 10 };
	// uniformSizes: 14 frames of 16x16
	short[] carFrameSizes = { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
			16, 16, 16, 16, 16, 16, 16, 16 };
	// maskValues: shadow palette
	byte[] shadowPalette = { 31 };
	// shadow frames 16x16
	short[] shadowSize = { 16, 16 };
	// HUD frames: 4 sparks (set to 32 or 33 per stage), 10 clock digits and the separator, 10 speed
	// digits and the unit sign
	byte[] hudPalettes = { 32, 32, 32, 32, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	boolean[] hudAlpha = { true };
	// mixedSizes: sizes of those 26 frames
	short[] hudFrameSizes = {
			8, 8, 8, 8, 8, 8, 8, 8,
			8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			16, 8 };
	// sign frames 16x16; the sign palette
	short[] signSize = { 16, 16 };
	byte[] signPalette = { 7 };
	// Signs of the track script: sign frame in tablas.bin and manipulation (1 is 0 mirrored)
	short[][] signFrames = { { 0, 0 }, { 0, 8192 } };

	// Cell order of a 4x4 pattern under block flag 0x20 (horizontal mirror), 0x40 (vertical
	// mirror) and 0x80 (quarter turn clockwise)
	byte[] horizontalMirrorCells = { 3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 9, 8, 15, 14, 13, 12 };
	byte[] verticalMirrorCells = { 12, 13, 14, 15, 8, 9, 10, 11, 4, 5, 6, 7, 0, 1, 2, 3 };
	byte[] quarterTurnCells = { 12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3 };
	// Surface codes under the same transforms: 3..18 go to the code whose targetHeadings entry is
	// nearest the mirrored (8 - t, 24 - t) or turned (t - 8) heading, the first on a tie
	byte[] horizontalMirrorCodes = { 0, 1, 2, 17, 16, 15, 14, 13, 12, 10, 9, 9, 8, 7, 6, 5, 4, 3, 9, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31 };
	byte[] verticalMirrorCodes = { 0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 18, 18, 17, 16, 15, 14, 13, 12, 10, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 28, 29, 30, 31 };
	byte[] quarterTurnCodes = { 0, 1, 2, 16, 17, 18, 9, 3, 4, 5, 6, 6, 7, 8, 9, 10, 12, 13, 14, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31 };
	// Cell flag (bit 0 horizontal flip, bit 1 vertical flip, bit 2 quarter turn clockwise) after a
	// block quarter turn, and the manipulation drawing it
	byte[] quarterTurnFlags = { 4, 6, 5, 7, 3, 1, 2, 0 };
	int[] flagManipulations = { 0, 8192, 16384, 24576, 270, 8462, 16654, 24846 };

	// Per heading: car image 0..4 (facing headings 20..24) and manipulation. The same image gives
	// the shadow and, at 9 + image, the tyre marks.
	short[][] frameSprites = {
			{ 4, 16384 }, { 3, 16384 }, { 2, 16384 }, { 1, 16384 },
			{ 0, 16384 }, { 1, 180 }, { 2, 180 }, { 3, 180 },
			{ 4, 180 }, { 3, 8282 }, { 2, 8282 }, { 1, 8282 },
			{ 0, 270 }, { 1, 270 }, { 2, 270 }, { 3, 270 },
			{ 4, 8192 }, { 3, 8192 }, { 2, 8192 }, { 1, 8192 },
			{ 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 },
			{ 4, 0 }, { 3, 8462 }, { 2, 8462 }, { 1, 8462 },
			{ 0, 90 }, { 1, 90 }, { 2, 90 }, { 3, 90 } };
	// Spin images: 5 and 6 face heading 20 (corners on an axis), 7 and 8 heading 24 (diagonal
	// corners). Per corner c, side 1 then side 2, four phases (image, manipulation) turning a
	// quarter each from the sideways heading 4c+8 (clockwise) or 4c+24 (counter-clockwise).
	short[][] cornerFrames = {
			{ 7, 180, 8, 90, 8, 0, 7, 270 }, { 7, 0, 8, 90, 8, 180, 7, 270 },
			{ 5, 270, 6, 180, 6, 90, 5, 0 }, { 5, 90, 6, 180, 6, 270, 5, 0 },
			{ 7, 270, 8, 180, 8, 90, 7, 0 }, { 7, 90, 8, 180, 8, 270, 7, 0 },
			{ 5, 0, 6, 270, 6, 180, 5, 90 }, { 5, 180, 6, 270, 6, 0, 5, 90 },
			{ 7, 0, 8, 270, 8, 180, 7, 90 }, { 7, 180, 8, 270, 8, 0, 7, 90 },
			{ 5, 90, 6, 0, 6, 270, 5, 180 }, { 5, 270, 6, 0, 6, 90, 5, 180 },
			{ 7, 90, 8, 0, 8, 270, 7, 180 }, { 7, 270, 8, 0, 8, 90, 7, 180 },
			{ 5, 180, 6, 90, 6, 0, 5, 270 }, { 5, 0, 6, 90, 6, 180, 5, 270 } };
	// Slide per corner: the spin image turned to heading 4c (side 1) and mirrored about it (side 2)
	short[][] slideFrames = {
			{ 7, 90, 7, 16384 }, { 5, 180, 5, 16384 }, { 7, 180, 7, 8282 }, { 5, 270, 5, 8282 },
			{ 7, 270, 7, 8192 }, { 5, 0, 5, 8192 }, { 7, 0, 7, 8462 }, { 5, 90, 5, 8462 } };

	short[] accelSteps = { 8, 12, 18, 27, 42, 73, 128, 225, 393, 650 };
	short[] brakeSteps = { 128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400 };
	// sprite offset along the heading
	byte[] frameOffsets = {
			-3, 3, -3, 3, -2, 3, -1, 4, 0, 4, 1, 4, 2, 3, 3, 3,
			3, 3, 3, 3, 3, 2, 4, 1, 4, 0, 4, -1, 3, -2, 3, -3,
			3, -3, 3, -3, 2, -3, 1, -4, 0, -4, -1, -4, -2, -3, -3, -3,
			-3, -3, -3, -3, -3, -2, -4, -1, -4, 0, -4, 1, -3, 2, -3, 3 };
	// the rear wheels
	byte[] leftWheelOffsets = {
			6, 0, 6, -3, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6, 2, -6,
			1, -7, 0, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -2, -7, -1,
			-6, 0, -6, 3, -6, 3, -5, 4, -4, 5, -3, 6, -2, 6, -1, 7,
			0, 6, 3, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 2, 7, 1 };
	byte[] rightWheelOffsets = {
			0, -6, -1, -7, -2, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -3,
			-6, 0, -7, 1, -6, 2, -6, 3, -5, 4, -4, 5, -3, 6, -3, 6,
			0, 6, 1, 7, 2, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 3,
			6, 0, 7, -1, 6, -2, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6 };
	byte[] tireMarkOffsets = {
			5, -5, 4, -6, 3, -6, 1, -7, 0, -8, -1, -7, -3, -6, -4, -6,
			-5, -5, -6, -4, -6, -3, -7, -1, -8, 0, -7, 1, -6, 3, -6, 4,
			-5, 5, -4, 6, -3, 6, -1, 7, 0, 8, 1, 7, 3, 6, 4, 6,
			5, 5, 6, 4, 6, 3, 7, 1, 8, 0, 7, -1, 6, -3, 6, -4 };
	int[] rangeLimits = { 1024, 2304, 4096, 9216, 12544, 16384, 25600, 30976, 36864 };
	short[] slopeLimits = { 25, 78, 137, 210, 312, 479, 844, 2599, Short.MAX_VALUE };
	byte[] sectorHeadings = {
			16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24,
			16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8,
			0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25, 9, 24, 8,
			0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24 };
	byte[] turnParams = { 2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30 };
	byte[] turnFrames = { 8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20 };
	byte[] surfacePriority = { 0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 3, 2 };
	byte[] shakeOffsets = {
			0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2,
			0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1 };
	byte[] flashOffsets = { 0, 2, 3, 2 };
	// heading a surface code 3..18 turns the car to
	byte[] targetHeadings = { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };
	byte[] wrapTargetHeadings = { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };
}
