/*
 * Runs a top-down racing game on one full-screen canvas. A self-rescheduling loop ticks about
 * every 100 ms, advances a numeric state machine and repaints the screen of the current state. Key
 * events only store a normalized keyCode or request a transition through pendingState; tick
 * applies it, and setGameState with enterGameState does the per-state setup. During a race the
 * world is a wrapping 768 by 5376 pixel map of 32-pixel blocks made of 8-pixel cells, and
 * drawWorld reuses the last frame, redrawing only newly exposed strips. Finished games update
 * stored records and can post a score to a ranking server over HTTP.
 */
package talvovio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all screens, timing, race bookkeeping and network code in static and instance fields
 * shared by the paint and tick paths; the Constants interface supplies the lookup tables used
 * throughout.
 */
public class RaceCanvas extends FullCanvas implements Runnable, Constants {

   /**
    * Sent as the A field of score submissions; login requests send authTag in the same field.
    */
   private String appId;
   private String authTag;
   private String serverAddress;
   /**
    * Pause-menu flag: 0 closed, -1 open. While open, frameCounter stops, updateRound is skipped
    * and playSound stays silent.
    */
   public static byte menuOpen;
   public static SpriteSheet fontSheet;
   /**
    * Counts down from 3 to 0 while the loading screen loads one asset group per tick; the loading
    * bar width is derived from it.
    */
   private byte loadStage;
   public static SpriteSheet highCharSprites;
   public static SpriteSheet lowCharSprites;
   /**
    * Start of the current frame; run spins until 100 ms have passed since this time before ticking
    * again.
    */
   private long frameStartMillis;
   public static short[] tileBuffer;
   /**
    * Scratch copy of one block's 16 cells while loadBlocks applies the turn and remap transforms
    * to it.
    */
   private short[] spriteRow = new short[16];
   /**
    * Offsets, relative to the world area, of the first redrawn column (clipX) and row (clipY) of
    * the strips drawWorld must fill after a scroll.
    */
   private int clipX;
   private int clipY;
   public static SpriteSheet shadowSprites;
   /**
    * Highlighted pause-menu row, 0 or 1; confirming with row 1 leaves the race for the main menu.
    */
   public static byte menuCursorY;
   /**
    * Page shown on the info screen (0 to 2) and on the records screen (0 or 1).
    */
   private byte menuPage;
   /**
    * World pixel x of the left edge of the visible world area; wrapCamera brings it back into
    * 0..767 after each update.
    */
   public static int cameraX;
   /**
    * Camera position of the previous tick, used by wrapCamera to derive scrollDx and scrollDy.
    */
   private int prevCameraX;
   /**
    * Copy of the camera taken at the start of drawWorld so all strips of one frame use the same
    * position.
    */
   private int worldX;
   public static int cameraY;
   private int prevCameraY;
   private int worldY;
   /**
    * World x of the first tile column of the vertical strip being redrawn, already wrapped at 768.
    */
   private int startColumn;
   /**
    * World y of the first tile row of the horizontal strip being redrawn, already wrapped at 5376.
    */
   private int tileStartIndex;
   /**
    * Rival ids by finishing position for the current round; 15 marks a position not yet filled
    * while generateOpponents assigns them.
    */
   public static byte[] rankOrder;
   /**
    * Rival ids in the previous round's finishing order; generateOpponents places them in this
    * order and then copies the new order back.
    */
   private byte[] laneOrder = {0, 1, 2, 3, 4};
   /**
    * Ids matching raceTimes entry by entry: 0 to 4 are rivals, 5 and 6 are players one and two.
    * sortRaceTimes swaps both arrays together.
    */
   private byte[] resultOrder = {0, 1, 2, 3, 4, 5, 6};
   /**
    * Cumulative race times as (seconds, tenths) pairs, one pair per resultOrder entry, seven pairs
    * in all.
    */
   public static short[] raceTimes;
   /**
    * This round's rival times as (seconds, tenths) pairs per finishing position, each jittered by
    * up to three tenths.
    */
   public static byte[] timeVariance;
   private long lastFrameMillis;
   /**
    * Human player (0 or 1) driving the current round; it indexes all per-player arrays.
    */
   public static byte playerIndex;
   public static byte signIndex;
   /**
    * Last digit drawn at each timer position; a digit image is drawn only when the value changes,
    * and startRace sets these to -1 so the first frame draws them all.
    */
   private byte lastTimerHundreds;
   private byte lastTimerOnes;
   /**
    * Destination offset inside the world area where the reused part of the previous frame is
    * drawn.
    */
   private int sliceX;
   private int sliceY;
   /**
    * Camera movement in pixels since the last tick; positive values mean the view moved right or
    * down. Both are zero once the car has finished.
    */
   private int scrollDx;
   private int scrollDy;
   /**
    * Set per player when a round ends with the clock at 70 seconds; such a player gets 600 extra
    * seconds in the cumulative time and is shown with a text instead of a time.
    */
   public static boolean[] retired;
   public static DirectGraphics directGraphics;
   /**
    * Current screen: 1 menu list, 2 loading, 3 round title, 4 racing, 6 title image, 8 records, 9
    * info pages, 10 score submission, 11 name entry, 12 password entry, 13 round end, 14 round
    * results, 15 cumulative scoreboard.
    */
   private byte gameState;
   public static Sound countdownSound;
   public static SpriteSheet hudSprites;
   public static SpriteSheet carSprites;
   /**
    * Set by startRace so drawRaceScreen paints the header and fixed HUD images once per race.
    */
   private boolean hudDirty;
   /**
    * Forces drawWorld to paint the whole world area instead of only the exposed strips.
    */
   public static boolean backgroundDirty;
   /**
    * Last key, normalized: -6 and -7 for the soft keys, 50, 56, 52 and 54 for up, down, left and
    * right (arrow keys or digits 2, 8, 4, 6), and 53 for digits 1, 3 or 5. Handlers reset it to 0
    * once used.
    */
   public static byte keyCode;
   /**
    * Eight-pixel stripe drawn below the header during a race; startRace paints it in the driving
    * player's colour.
    */
   public static Image hudImage;
   /**
    * Pixel width of each item of the current menu, filled by buildMenuText and used to scroll and
    * centre the menu line.
    */
   private byte[] nameWidths;
   /**
    * Holds the current stage's table from tablas2.bin; loadBlocks also uses its first 16 entries
    * as scratch, so selectStage loads the table only after the blocks.
    */
   public static short[] remapBuffer;
   /**
    * Set to 1 after a successful login; handleScoreSubmit clears it on every tick it runs.
    */
   public static byte loginDone;
   /**
    * Transform flag, 0 to 7, of the cell last read by readTileCell or readTileCellAlt; it selects
    * an entry of flagManipulations for drawing.
    */
   private byte tileFlag;
   /**
    * Stage map of 168 rows by 24 block indices, one byte per 32-pixel block (4032 bytes).
    * loadCharacters uses its first 256 bytes for palette indices before loadStages fills it.
    */
   public static byte[] tileData;
   public static Math mathHelper;
   public static Sound titleSound;
   public static Sound menuSound;
   private int visibleWidth;
   private int visibleHeight;
   /**
    * Name entered on screen 11; used as the login user name.
    */
   public static String playerName;
   /**
    * Names in this round's finishing order, built by generateOpponents for the round results
    * screen.
    */
   public static String[] rankNames;
   /**
    * Transition requested by input or game logic and applied at the start of the next tick; 0
    * means none and 127 means the default next state chosen in setGameState.
    */
   public static byte pendingState;
   /**
    * Width in tile columns of the redrawn vertical strip (tilesAcross) and height in tile rows of
    * the redrawn horizontal strip (tilesDown).
    */
   private int tilesAcross;
   private int tilesDown;
   /**
    * Number of human players, 1 or 2; result tables use 5 + playMode entries (five rivals plus the
    * players).
    */
   public static byte playMode;
   private byte lastSpeedHundreds;
   private byte lastSpeedTens;
   /**
    * Stage whose blocks, map and table are loaded; 15 never matches a stage, so resetGame uses it
    * to force a reload.
    */
   public static byte levelIndex;
   private byte lastSpeedOnes;
   /**
    * Source offset of the reused frame: scrollStartX counts pixels into a row and scrollSubX
    * counts whole 128-pixel rows.
    */
   private int scrollStartX;
   private int scrollSubX;
   public static String playerPassword;
   /**
    * Round being played, 0 to 4; advanceRound takes it to 5 after the last round.
    */
   private static byte currentRound;
   /**
    * Single-player times in tenths of a second per round; index 5 holds the total used for records
    * and ranking.
    */
   public static int[] roundTimes;
   /**
    * Ground type (from snowStages) whose character graphics and HUD palette are loaded; 15 forces
    * a reload.
    */
   public static byte loadedGround;
   /**
    * Position 0 to 4 of the character being edited on the name and password screens.
    */
   public static byte nameCursor;
   /**
    * Values of the high_score and user_rank fields from the last successful submission, shown on
    * loginState 4.
    */
   public static String highScoreText;
   public static String userRankText;
   /**
    * 1 for each record slot that the last updateRecords call improved; the records screen
    * highlights those rows.
    */
   private static byte[] newRecords;
   public static Random random;
   /**
    * Ranking score of the last finished single-player game, as computed by calcRankScore.
    */
   public static int currentScore;
   public static int screenHeight;
   public static SpriteSheet tempSprite;
   public static int screenWidth;
   private byte lastTimerTens;
   private byte menuRow;
   /**
    * Score-submission status: 0 prompt, 1 sending, 2 logging in, 3 login failed, 4 sent with rank
    * shown, 5 sending failed.
    */
   public static byte loginState;
   /**
    * Status last painted by drawScoreSubmit, which repaints only when loginState differs; 127
    * forces a repaint.
    */
   public static byte shownLoginState;
   /**
    * Session id from the S field of the handshake response; null makes the next request perform a
    * new handshake.
    */
   private String sessionId;
   public static SpriteSheet signSprites;
   public static Image trackImage;
   private Font font;
   /**
    * Each player's finishing position among the rivals in the current round; 15 means no place, so
    * no results row matches it.
    */
   public static byte[] playerPlaces;
   /**
    * Menu shown when the menu state is entered: 0 main menu (which also resets the game), 1
    * settings, 2 play-mode choice.
    */
   private byte nextState;
   /**
    * Sixty-four ints read from tablas.bin at byte offset 4512 during loading.
    */
   public static int[] timeTable;
   /**
    * Set to 2 when the clock reaches 70 seconds; drawRaceScreen then draws the second header once
    * and drops it to 1.
    */
   public static byte messageTimer;
   /**
    * (seconds, tenths) pairs matching rankNames for the round results screen.
    */
   public static byte[] rankTimes;
   /**
    * Sub-second part of each player's clock in thousandths: it carries into playerSeconds at 1000,
    * and dividing by 100 gives tenths.
    */
   public static short[] playerCentis;
   /**
    * Whole seconds of each player's clock in the current round; advanceTimer stops at 70.
    */
   public static byte[] playerSeconds;
   /**
    * Ticks since the last state change. Many screens draw their static parts only when it equals
    * 1, so handlers reset it to 0 to force a full redraw.
    */
   private int frameCounter;
   public static short[] palettes;
   private String menuText;
   private short menuTextX;
   /**
    * Tenths accumulated across rounds per player, carried into playerScores at 10.
    */
   public static byte[] playerFractions;
   /**
    * Whole seconds accumulated across rounds per player.
    */
   public static short[] playerScores;
   public static boolean showTrackImage;
   /**
    * Five editable characters of the player name, each cycling through A to Z and 0 to 9.
    */
   public static char[] newNameChars = {'A', 'A', 'A', 'A', 'A'};
   public static char[] passwordChars = {'0', '0', '0', '0', '0'};
   /**
    * Copy of the last world frame, 128 by 96 pixels in 4444 ARGB format, read back by getPixels
    * after each frame; loadBlocks uses it as scratch while loading.
    */
   public static short[] screenBuffer;
   private byte menuIndex;
   private byte menuVariant;
   /**
    * The player's car; its world position is 16.16 fixed point, so worldX >> 16 gives pixels.
    */
   public static AiCar playerCar;
   /**
    * Heading-dependent offset set by setCarOffsets that shifts the camera so the car sits
    * off-centre in the view.
    */
   private short carOffsetX;
   private short carOffsetY;

   /**
    * Fixed buffers sized for the map: 256 blocks of 16 cells, one 128 by 96 frame and two slots
    * per player.
    */
   static
   {
      remapBuffer = new short[469];
      tileData = new byte[4032];
      tileBuffer = new short[4096];
      screenBuffer = new short[12288];
      timeTable = new int[64];
      playerSeconds = new byte[2];
      playerCentis = new short[2];
      playerScores = new short[2];
      playerFractions = new byte[2];
      retired = new boolean[2];
      playerPlaces = new byte[2];
      raceTimes = new short[] {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
      };
      roundTimes = new int[6];
      rankTimes = new byte[14];
      rankNames = new String[7];
      timeVariance = new byte[10];
      rankOrder = new byte[5];
      newRecords = new byte[6];
   }

   /**
    * Reads the server address, then runs initGame, which also starts the frame loop; any exception
    * from setup is swallowed here.
    */
   public RaceCanvas()
   {
      appId = "YOUR_APP_ID";
      // The Ranking-Server application property overrides the built-in address when present.
      serverAddress = MainClass.instance.getAppProperty("Ranking-Server");
      if(serverAddress == null) serverAddress = "203.0.113.10:2261/io/sc";
      authTag = "YOUR_AUTH_APP_ID";
      try
      {
         initGame();
      } catch(Exception e){}
   }

   /**
    * Adds step and wraps once at 768, the map width in pixels; inputs must keep value + step below
    * 1536. Example: 760 + 16 = 776 becomes 8.
    */
   public static int addWrap768(int value, int step)
   {
      int i1 = value + step;
      if(i1 >= 768)
      {
         i1 = i1 - 768;
      }
      return i1;
   }

   /**
    * Adds step and wraps once at 5376, the map height (168 block rows of 32 pixels). Example: 5370
    * + 8 = 5378 becomes 2.
    */
   public static int addWrap5376(int value, int step)
   {
      int j = value + step;
      if(j >= 5376)
      {
         j = j - 5376;
      }
      return j;
   }

   /**
    * Value 127 follows the default chain title 6, loading 2, menu 1, round title 3, race 4, and
    * results 14, scoreboard 15, then advanceRound, which sets the next state itself; other values
    * are set directly. Resetting frameCounter lets the new screen do its first-frame drawing, and
    * enterGameState runs last for every case.
    */
   private void setGameState(byte state)
   {
      System.gc();
      this.frameCounter = 0;
      if (state != 127)
      {
         this.gameState = state;
      } else if (this.gameState == 6)
      {
         this.gameState = 2;
      } else if (this.gameState == 2)
      {
         // Arriving at the menu from loading shows the main menu; nextState 0 also makes
         // enterGameState reset the game.
         this.gameState = 1;
         this.nextState = 0;
      } else if (this.gameState == 1)
      {
         this.gameState = 3;
      } else if (this.gameState == 3)
      {
         this.gameState = 4;
      } else if (this.gameState == 14)
      {
         this.gameState = 15;
      } else if (this.gameState == 15)
      {
         advanceRound();
      }
      enterGameState();
   }

   /**
    * Draws the common dialog: page 1 of the screen images over rows 0 to 107, an inner frame, a
    * title bar and a bottom bar with left- and right-aligned soft-key labels. Each text argument
    * pair is a (line, section) of Textos.txt.
    */
   private void drawDualPanel(Graphics graphics, byte titleLine, byte titleSection, byte leftLine, byte leftSection, byte rightLine, byte rightSection) {
      drawFullScreenImage((short) 108, (byte) 1, Constants.panelPalette);

      int[] xs = {4, screenWidth - 4 - 1, screenWidth - 4 - 1, 4};
      int[] ys = {4, 4, screenHeight - 4, screenHeight - 4};

      // The four points trace a rectangle 4 pixels inside the screen edges; DirectGraphics fills
      // it with an ARGB colour, alpha included.
      directGraphics.fillPolygon(xs, 0, ys, 0, 4, -816491179);
      // Font palette 3 is the normal text colour; drawMenuList switches to 4 briefly and restores
      // 3.
      fontSheet.paletteIndex[0] = 3;
      graphics.setColor(-33024);
      graphics.fillRect(4, 4, screenWidth - 8, 17);
      drawText(readText(titleLine, titleSection), screenWidth / 2, 6, 1);
      graphics.setColor(-11184811);
      graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
      graphics.setColor(0);
      graphics.fillRect(0, 108, screenWidth, 1);
      drawText(readText(leftLine, leftSection), 2, 111, 4);
      drawText(readText(rightLine, rightSection), screenWidth - 2, 111, 8);
   }

   /**
    * Draws the reusable part of the last frame shifted by the scroll. Moving right or down, the
    * source offset skips scrollDx columns or scrollDy rows and drawing starts at the area's
    * corner; moving left or up, the source starts at 0 and sliceX or sliceY move the destination.
    * Example: scrollDx 3 takes columns 3..127 and draws 125 columns at x 0.
    */
   private void blitScreenBuffer()
   {
      directGraphics.drawPixels(screenBuffer, false, scrollStartX + scrollSubX * 128, 128, sliceX, sliceY + 32, visibleWidth, visibleHeight, 0, 4444);
   }

   /**
    * Adds clockSteps[currentRound] thousandths per tick until the car finishes, carrying into
    * seconds. Example: a step of 100 makes one clock second per ten ticks. At 70 seconds the clock
    * stops and messageTimer is raised once.
    */
   private void advanceTimer()
   {
      if (playerSeconds[playerIndex] < 70)
      {
         if (!playerCar.finished)
         {
            playerCentis[playerIndex]+= Constants.clockSteps[currentRound];
            if (playerCentis[playerIndex] >= 1000)
            {
               playerCentis[playerIndex]-= 1000;
               playerSeconds[playerIndex]++;
            }
         }
      } else if (messageTimer == 0)
      {
         messageTimer = 2;
      }
   }

   /**
    * Builds tileBuffer's 256 blocks of 4 by 4 cells for a stage from BLOQUES.BIN. The file begins
    * with five 512-byte descriptor tables, one per stage, then shared 32-byte source blocks. The
    * stage's table goes into the last 256 shorts of screenBuffer and its range of source blocks
    * into the front, so screenBuffer is only scratch here until drawWorld refills it.
    */
   private void loadBlocks(byte blockRow)
   {
      try
      {
         InputStream resourceStream = new Object().getClass().getResourceAsStream("/talvovio/Resources/BLOQUES.BIN");
         resourceStream.skip(blockRow * 512);
         DataInputStream stream = new DataInputStream(resourceStream);
         for(int i = 0;i < 256;i++)
         {
            screenBuffer[12032+i] = stream.readShort();
         }
         // After reading table blockRow the stream is at (blockRow + 1) * 512; skipping (4 -
         // blockRow) * 512 more lands at 2560, just past the fifth table.
         resourceStream.skip((4 - blockRow) * 512);
         // stageTileSets[stage * 5 + 3] is the first source block and [+4] the block count; each
         // block is 16 cells of 2 bytes.
         resourceStream.skip(Constants.stageTileSets[blockRow * 5 + 3] * 4 * 4 * 2);
         for(int i = 0;i < Constants.stageTileSets[blockRow * 5 + 4] * 4 * 4;i++)
         {
            screenBuffer[i] = stream.readShort();
         }
         resourceStream.close();
         resourceStream = null;
         stream = null;
      } catch(IOException e){}

      for(int i = 0;i < 256;i++)
      {
         // High byte of the descriptor selects the source block, low byte holds transform bits
         // 0x80, 0x40 and 0x20.
         short s = (short)(screenBuffer[12032+i] >> 8 & 0xFF);
         short s1 = (short)(screenBuffer[12032+i] & 0xFF);
         for(int j = 0;j < 16;j++)
         {
            spriteRow[j] = screenBuffer[j+s * 4 * 4];
         }
         if((s1 & 0x80) != 0)
         {
            // turnRight reads the source block straight from screenBuffer and replaces the copy
            // made above; the remaps after it work on spriteRow, so the order is turn, vertical
            // remap, horizontal remap.
            turnRight(s);
         }
         if((s1 & 0x40) != 0)
         {
            applyHighlightMap();
         }
         if((s1 & 0x20) != 0)
         {
            applyShadeMap();
         }
         for(int j = 0;j < 16;j++)
         {
            tileBuffer[i * 4 * 4 + j] = spriteRow[j];
         }
      }
   }

   /**
    * Loads the 8 by 8 character graphics for a stage's ground set. The 256 palette bytes after
    * offset 8192 go into tileData: the first 128 shifted by 11, the rest also by
    * stageTileSets[charSet * 5 + 1]. lowCharSprites gets the first 64 characters starting at
    * stageTileSets[charSet * 5], highCharSprites the next stageTileSets[charSet * 5 + 2] - 64.
    */
   private void loadCharacters(byte charSet)
   {
      try
      {
         InputStream resourceStream = new Object().getClass().getResourceAsStream("/talvovio/Resources/CARACTERES.bin");
         resourceStream.skip(8192L);
         short[] size = {8, 8};
         for(int j=0;j < 256;j++)
         {
            if(j < 128)
            {
               tileData[j] = (byte)(resourceStream.read() + 11);
            } else
            {
               tileData[j] = (byte)(resourceStream.read() + 11 + Constants.stageTileSets[charSet * 5 + 1]);
            }
         }
         resourceStream.close();
         resourceStream = null;

         lowCharSprites = new SpriteSheet(null, "/talvovio/Resources/CARACTERES.bin", (short) 64, Constants.stageTileSets[charSet*5], tileData, Constants.alphaOff, (byte) 6, size);
         highCharSprites = new SpriteSheet(null, "/talvovio/Resources/CARACTERES.bin", (short) (Constants.stageTileSets[charSet*5+2]-64), (short) (Constants.stageTileSets[charSet*5]+64), tileData, Constants.alphaOff, (byte) 18, size);
         resourceStream = null;
      } catch(IOException e){}
   }

   /**
    * Reads a stage's 24 by 168 block map (24 * 24 * 7 = 4032 bytes per stage) into tileData,
    * overwriting the palette bytes loadCharacters left there.
    */
   private void loadStages(byte stage)
   {
      try
      {
         InputStream resourceStream = new Object().getClass().getResourceAsStream("/talvovio/Resources/stages.bin");
         resourceStream.skip(stage * 24 * 24 * 7);
         new DataInputStream(resourceStream).readFully(tileData);
         resourceStream.close();
         resourceStream = null;
      } catch(IOException e){}
   }

   /**
    * Prepares a downward scroll: reused rows start scrollDy rows into screenBuffer and land at the
    * top, clipY is the first 8-pixel boundary at or past the reused height, and tilesDown rows
    * cover the rest. Example: worldY 13, scrollDy 3 gives visibleHeight 93, offset 3, clipY 91,
    * tilesDown 1 and tileStartIndex 104.
    */
   private void setupScrollAlignment()
   {
      scrollSubX = scrollDy;
      sliceY = 0;
      int offset = 8 - worldY % 8;
      clipY = offset + (visibleHeight - offset) / 8 * 8;
      tilesDown = (96 - clipY + 7) / 8;
      tileStartIndex = addWrap5376(worldY, clipY);
   }

   /**
    * Paints the 32-pixel header. Kind 1 shows the round label over a black copy 2 pixels down and
    * right, with a different background in state 14; kind 2 fills the right half with two lines
    * from section 5, each over a 1-pixel shadow; any other kind only fills the background.
    */
   private void drawHeader(Graphics g, byte kind)
   {
      g.setColor(-7829368);
      g.setFont(font);
      if(kind == 1)
      {
         if(gameState == 14)
         {
            g.setColor(-10057728);
         }
         g.fillRect(0, 0, 128, 32);
         g.setColor(-16777216);
         g.drawString((new StringBuffer()).append(readText((byte)0, (byte)4)).append(" ").append(Integer.toString(currentRound + 1)).toString(), screenWidth*3/4+2, 14, 17);
         g.setColor(-1);
         g.drawString((new StringBuffer()).append(readText((byte)0, (byte)4)).append(" ").append(Integer.toString(currentRound + 1)).toString(), screenWidth*3/4, 12, 17);
         return;
      }

      if(kind == 2)
      {
         g.fillRect(64, 0, 64, 32);
         g.setColor(-16777216);
         g.drawString(readText((byte)4, (byte)5), screenWidth*3/4+1, 4, 17);
         g.drawString(readText((byte)5, (byte)5), screenWidth*3/4+1, 15, 17);
         g.setColor(268369920);
         g.drawString(readText((byte)4, (byte)5), screenWidth*3/4, 3, 17);
         g.drawString(readText((byte)5, (byte)5), screenWidth*3/4, 14, 17);
      } else
      {
         g.setColor(-6750106);
         g.fillRect(0, 0, 128, 32);
      }
   }

   /**
    * Centres trackImage in the 128-pixel view when showTrackImage is set, using the DirectGraphics
    * transform signFrames[signIndex][1] when it is not zero.
    */
   private void drawTrackImage(Graphics g)
   {
      if(showTrackImage)
      {
         if(Constants.signFrames[signIndex][1] == 0)
         {
            g.drawImage(trackImage, (128 - Constants.signSize[0]) / 2, (128 - Constants.signSize[1]) / 2, Graphics.TOP | Graphics.LEFT);
         } else
         {
            directGraphics.drawImage(trackImage, (128 - Constants.signSize[0]) / 2, (128 - Constants.signSize[1]) / 2, 0, Constants.signFrames[signIndex][1]);
         }
      }
   }

   /**
    * Scales playerCar.speed by 200 / 17408 into a three-digit value and redraws only changed
    * digits, using hudSprites frames 15 to 24 at x 48, 53 and 58. Example: speed 8704 gives 100,
    * drawn as 1, 0, 0.
    */
   private void drawSpeedometer(Graphics g)
   {
      short speed = (short)(playerCar.speed * 200 / 17408);
      byte num;
      short x;

      x = 48;
      num = (byte)(speed/100);
      if(num != lastSpeedHundreds) {
         g.drawImage(hudSprites.images[num+15], x, 8, 0);
         lastSpeedHundreds = num;
      }

      x += 5;
      num = (byte)((speed%100)/10);
      if(num != lastSpeedTens) {
         g.drawImage(hudSprites.images[num+15], x, 8, 0);
         lastSpeedTens = num;
      }

      x += 5;
      num = (byte)((speed%100)%10);
      if(num!= lastSpeedOnes){
         g.drawImage(hudSprites.images[num+15], x, 8, 0);
         lastSpeedOnes = num;
      }
    }

   /**
    * Draws two seconds digits at x 5 and 12 and the tenths digit at x 28 from hudSprites frames 4
    * to 13. Example: 23 seconds and 460 thousandths draw 2, 3 and 4.
    */
   private void drawTimer(Graphics g)
   {
      byte num;
      short x;
      x = 28;
      num = (byte)(playerCentis[playerIndex]/100);
      if(num != lastTimerHundreds) {
         g.drawImage(hudSprites.images[num+4], x, 8, 0);
         lastTimerHundreds = num;
      }
      x -= 23;
      num = (byte)(playerSeconds[playerIndex]/10);
      if(num != lastTimerTens) {
         g.drawImage(hudSprites.images[num+4], x, 8, 0);
         lastTimerTens = num;
      }
      x += 7;
      num = (byte)(playerSeconds[playerIndex]%10);
      if(num!= lastTimerOnes){
         g.drawImage(hudSprites.images[num+4], x, 8, 0);
         lastTimerOnes = num;
      }
   }

   /**
    * Unsigned map byte for world pixel column col and block row row; each map row has 24 blocks of
    * 32 pixels. Example: col 100, row 2 reads tileData[2 * 24 + 3] = tileData[51].
    */
   private int getTileByte(int col, int row)
     {
         int value = tileData[row * 24 + col / 32];
         if(value < 0)
         {
            value += 256;
         }
         return value;
     }

      /**
       * Like getTileByte but takes a block column and a pixel row. Example: col 3, row 100 reads
       * tileData[3 * 24 + 3] = tileData[75].
       */
      private int getRowTileByte(int col, int row)
     {
         int value = tileData[row / 32 * 24 + col];
         if(value < 0)
         {
            value += 256;
         }
         return value;
     }

     /**
      * row is the offset of a 4-cell row inside the block (0, 4, 8 or 12) and col a world pixel x
      * whose cell column is (col % 32) / 8. Bits 5 to 7 of the cell become tileFlag and bits 8 to
      * 15 the character index returned.
      */
     private int readTileCell(int col, int row, int tileIndex)
     {
        int sub = col % 32 / 8;
        short s1 = (short)(tileBuffer[tileIndex*4*4+(row + sub)]>>5);
        tileFlag = (byte)(s1 & 7);
        return (s1>>3) & 0xff;
      }

      /**
       * Mirror of readTileCell for column-wise drawing: col is already a cell column 0 to 3 and
       * row is a world pixel y giving the cell row offset (row % 32) / 8 * 4.
       */
      private int readTileCellAlt(int col, int row, int tileIndex)
      {
        int sub = row % 32 / 8 * 4;
        short s1 = (short)(tileBuffer[tileIndex*4*4+(sub + col)]>>5);
        tileFlag = (byte)(s1 & 7);
        return (s1>>3) & 0xff;
      }

 /**
  * Reads 64 ints starting at byte 4512 of tablas.bin into timeTable.
  */
 private void loadTimeTable()
      {
         try
      {
         InputStream resourceStream = new Object().getClass().getResourceAsStream("/talvovio/Resources/tablas.bin");
         resourceStream.skip(4512L);
         DataInputStream stream = new DataInputStream(resourceStream);
         for(int j = 0;j < 64;j++)
         {
            timeTable[j] = stream.readInt();
         }
         resourceStream.close();
         resourceStream = null;
         stream.close();
         stream = null;
      } catch(IOException e){}
   }

   /**
    * Eases the displayed heading toward the real one by 6 units per tick on a 320-unit circle,
    * along the shorter way round. b ends as 1 for turning upward. Example: angle 10, displayAngle
    * 300: diff -290 gives j 290 and b 1, which is over 160, so j becomes 30, b stays 1 and the
    * display moves to 306, wrapping toward 10.
    */
   private void updateCamera()
   {
      int j = playerCar.angle - playerCar.displayAngle;
      byte b = 0;
      if(j < 0)
      {
         j = -j;
         b = 1;
      }
      if(j > 160)
      {
         j = 320 - j;
      } else
      {
         b ^= 1;
      }
      // Within 6 units the heading snaps to the target so it never overshoots back and forth.
      if(j < 6)
      {
         playerCar.displayAngle = playerCar.angle;
      } else
      if(b != 0)
      {
         playerCar.displayAngle += 6;
         if(playerCar.displayAngle >= 320)
         {
            playerCar.displayAngle -= 320;
         }
      } else
      {
         playerCar.displayAngle -= 6;
         if(playerCar.displayAngle < 0)
         {
            playerCar.displayAngle += 320;
         }
      }
      setCarOffsets(playerCar.displayAngle);
      int k = 16 + (carOffsetX);
      int l = 16 + (carOffsetY);
      // Once the car has finished the camera stays put and only the car's screen position keeps
      // moving.
      if(!playerCar.finished)
      {
         cameraX = (short)((playerCar.worldX >> 16) - 8 - Constants.frameOffsets[playerCar.frameIndex * 2] - k);
         cameraY = (short)((playerCar.worldY >> 16) - 8 - Constants.frameOffsets[playerCar.frameIndex * 2 + 1] - l);
      }
      playerCar.screenX = (short)((playerCar.worldX >> 16) - cameraX);
      // Adds 32 because the world area starts below the 32-pixel header.
      playerCar.screenY = (short)((playerCar.worldY >> 16) - cameraY + 32);
   }

   /**
    * Returns the given line of the given section of Textos.txt, reading one byte at a time from a
    * fresh stream on every call and turning each byte into one char. Whatever was read so far is
    * returned if reading fails.
    */
   protected String readText(byte line, byte section)
   {
      String s = "";
      byte buf[] = new byte[1];
      try
      {
         InputStream in = getClass().getResourceAsStream("/talvovio/Resources/Textos.txt");

        // sections are separated by '|', lines end with CR LF
        byte section_ctr = 0;
        while (section_ctr != section) {
            in.read(buf);
            if (buf[0] == '|')
                section_ctr++;
        }
        byte line_ctr = 0;
        while (line_ctr != line) {
            in.read(buf);
            if (buf[0] == 10)
                line_ctr++;
        }
        // Reading stops at the CR that ends the line; the stream is closed there, so the LF after
        // it is never read.
        do
        {
            in.read(buf);
            if(buf[0] != 13)
            {
                    s = s + (char) buf[0];
            } else
            {
                in.close();
                return s;
            }
        } while (true);
      }
      catch (Exception e)
      {
            return s;
      }
   }

   /**
    * Splits the 320-unit heading into four quadrants of 80 (b is angle / 80, capped at 3) and
    * moves the offset along the sides of an 80 by 47 rectangle, scaled by maxX 100 and maxY 60
    * over 100. Example: angle 40 is quadrant 0 with mod 40, so carOffsetX 40 and carOffsetY 0;
    * angle 200 is quadrant 2 with mod 40, so 40 and 47.
    */
   private void setCarOffsets(short angle)
   {
      int w = 80;
      short maxX = (short) (8000 / w);
      short maxY = (short) (4800 / w);
      byte b;
      for(b = 0; b < 4 && angle >= (b+1)*w; b++) { }
      short mod = (short)(angle % w);
      if(b == 0) {
         carOffsetX = (short)((w-mod)*maxX/100);
         carOffsetY = 0;
      } else if(b == 1) {
         carOffsetX = 0;
         carOffsetY = (short)(mod*maxY/100);
      } else if(b == 2) {
         carOffsetX = (short)(mod*maxX/100);
         carOffsetY = (short)((w-1)*maxY/100);
      } else {
         carOffsetX = (short)((w-1)*maxX/100);
         carOffsetY = (short)((w-mod)*maxY/100);
      }
   }

   /**
    * Scores the total time best (in tenths) against worst, the sum of scoreDefaults for the rounds
    * played: matching worst earns 100000 * rounds / 5, half of it earns 150000 * rounds / 5, and
    * twice worst or more gives 0. Example after five rounds: worst 3000 and best 2400 give
    * (600000000 - 240000000) / 3000 * 5 / 5 = 120000.
    */
   public static int calcRankScore(long best) {
       long worst = 0;
       for(int i = 0; i < currentRound; i++)
           worst += Constants.scoreDefaults[i];
       long r = (200000*worst - 100000*best)/worst*currentRound/5;
       if(r < 0) r = 0;
       return (int) r;
   }

   /**
    * trackScriptRanges holds (count, byte offset) pairs per stage; count shorts from that offset
    * of tablas2.bin fill remapBuffer.
    */
   private void loadTrackTable(byte track)
     {
      try
      {
         InputStream resourceStream = new Object().getClass().getResourceAsStream("/talvovio/Resources/tablas2.bin");
         resourceStream.skip(Constants.trackScriptRanges[track*2+1]);
         DataInputStream stream = new DataInputStream(resourceStream);
         for(int j = 0;j < Constants.trackScriptRanges[track*2];j++)
         {
            remapBuffer[j] = stream.readShort();
         }
         resourceStream.close();
         resourceStream = null;
         stream.close();
         stream = null;
      } catch(IOException e){}
   }

   /**
    * Lower times are better. All six slots are compared after the fifth round, including the total
    * at index 5; a game ended earlier compares only the rounds completed. Saves once if any slot
    * improved and returns whether one did.
    */
   private boolean updateRecords()
   {
      boolean dataChanged = false;
      byte rounds = currentRound == 5 ? (byte) 6 : currentRound;
      for (int i = 0; i < rounds; i++)
      {
         if (roundTimes[i] < MainClass.instance.scores[i])
         {
            dataChanged = true;
            newRecords[i] = 1;
            MainClass.instance.scores[i] = roundTimes[i];
         }
      }
      if (dataChanged)
      {
         MainClass.instance.saveScore((byte) 0);
      }
      return dataChanged;
   }

   /**
    * Stores the game's ranking score in currentScore and reports whether it beats the last score
    * sent to the server.
    */
   private boolean isRankQualified() {
       currentScore = calcRankScore(roundTimes[5]);
       boolean qualified = false;
       if (MainClass.instance.sentScore < currentScore)
       {
          qualified = true;
       }
       return qualified;
   }

   /**
    * Leaving the display during a race opens the pause menu with the first row selected.
    */
   protected void hideNotify()
   {
      if (gameState == 4)
      {
         menuOpen = -1;
         menuCursorY = 0;
      }
   }

    /**
     * Loads a stage's resources only when it differs from levelIndex. Character graphics and the
     * HUD palette (32, or 33 for ground type 1) reload only when the ground type changes; blocks,
     * map and table always reload. loadCharacters runs before loadStages because both use
     * tileData, and loadTrackTable runs after loadBlocks because both use remapBuffer.
     */
    private void selectStage(byte level)
    {
        if(levelIndex != level)
        {
            System.gc();
            levelIndex = level;
            if(loadedGround != Constants.snowStages[level])
            {
                loadedGround = Constants.snowStages[level];
                int paletteValue = 32;
                if(loadedGround == 1)
                {
                    paletteValue = 33;
                }
                for(int i = 0; i < 4; i++)
                {
                    hudSprites.paletteIndex[i] = (byte)paletteValue;
                }

                hudSprites.loadFrames("/talvovio/Resources/image_3bits.bin", (short)4, (short)0);
                loadCharacters(level);
            } else
            {
                loadedGround = Constants.snowStages[level];
            }
            loadBlocks(level);
            loadStages(level);
            loadTrackTable(level);
            System.gc();
        }
    }

    private void resetMenuPage()
    {
        menuPage = 0;
    }

    /**
     * Starts a new game: one player, sentinel 15 for stage and ground so the first race reloads
     * everything, no cumulative times, and the default rival and result order.
     */
    private void resetGame()
    {
        playMode = 1;
        levelIndex = 15;
        loadedGround = 15;
        RaceCanvas.playerScores[1] = RaceCanvas.playerScores[0] = 0;
        RaceCanvas.playerFractions[1] = RaceCanvas.playerFractions[0] = 0;
        currentRound = 0;
        playerIndex = 0;
        showTrackImage = false;
        // 15 matches no results row, so player two never appears in a one-player results table.
        playerPlaces[1] = 15;
        retired[0] = false;
        retired[1] = false;
        playerCar.flashPhase = false;
        playerCar.jumping = false;
        playerCar.blinkOn = false;
        for (int i = 0; i < 7; i++)
        {
            if(i<5)
            {
                laneOrder[i] = (byte)i;
            }
            resultOrder[i] = (byte)i;
            raceTimes[i*2] = 0;
            raceTimes[i*2+1] = 0;
        }

        for (int i = 0; i < 6; i++)
        {
            newRecords[i] = 0;
        }
    }

    /**
     * Concatenates the current menu's item texts from section 1, where menu m starts after the
     * item counts of the menus before it, and records each width. In menu 1 the first two items
     * get the vibration or sound setting appended, read from the lines after all items at index
     * total count + setting. 127 keeps the current row.
     */
    private void buildMenuText(byte row)
    {
        if(row != 127)
        {
            menuRow = row;
        }
        menuText = "";
       nameWidths = new byte[Constants.menuItemCounts[menuIndex]];
        int count = 0;
        for(int p = 0; p < Constants.menuItemCounts.length; p++) count += Constants.menuItemCounts[p];
        for(int j = 0; j < Constants.menuItemCounts[menuIndex]; j++)
        {
            int l1 = 0;
            for(int j1 = 0; j1 < menuIndex; j1++)
            {
                l1 += Constants.menuItemCounts[j1];
            }
            String s = readText((byte)(l1+j), (byte)1);
            if(menuIndex == 1) {
               if(j == 0) s += readText((byte)(count+MainClass.instance.vibration), (byte)1);
               else if(j == 1) s += readText((byte)(count+MainClass.instance.sound), (byte)1);

            }
            menuText += s;
            nameWidths[j] = (byte)measureText(s);
        }
       // Tripling the line gives the scrolling menu neighbours on both sides; drawMenuList centres
       // an item of the middle copy.
       menuText = menuText+menuText+menuText;
    }

    /**
     * Switches to a menu and selects that menu's starting item from menuStartItems.
     */
    private void setMenuIndex(byte index)
    {
        menuIndex = index;
       buildMenuText(Constants.menuStartItems[menuIndex]);
    }

    private void resetNameEntry()
    {
        nameCursor = 0;
        frameCounter = 0;
    }

    /**
     * shownLoginState 127 differs from every real status, so drawScoreSubmit paints the prompt on
     * the next frame.
     */
    private void resetLoginState()
    {
        loginState = 0;
        shownLoginState = 127;
    }

    /**
     * Places a player among the five rivals of this round: the first position whose rival time is
     * not faster, comparing seconds and then tenths. Example: rivals at 40.2 and 41.0 seconds and
     * a player at 41.0 give place 1; slower than all five gives place 5.
     */
    private void updatePlace(byte whose){
      int i;
      for(i = 0; i < 5; i++) {
         if(!(playerSeconds[whose] < timeVariance[i*2] || (playerSeconds[whose] == timeVariance[i*2] && playerCentis[whose]/100 <= timeVariance[i*2+1])))
            continue;
         playerPlaces[whose] = (byte)i;
         break;
      }

      if(i==5) playerPlaces[whose] = (byte)5;
   }

    /**
     * Reorders the 16 cells by horizontalMirrorCells, maps each cell's low 5 bits through
     * horizontalMirrorCodes and toggles flag bit 0x20, keeping the character index in the high
     * byte.
     */
    private void applyShadeMap()
    {
        for(int j = 0; j < 16; j++)
        {
            short s = spriteRow[Constants.horizontalMirrorCells[j]];
            short s1 = Constants.horizontalMirrorCodes[s & 0x1f];
            remapBuffer[j] = (short)(s & 0xff00 | s1 | (s & 0xe0 ^ 0x20));
        }

        // Results go to remapBuffer first because cells are read from spriteRow in permuted order;
        // writing in place would read cells already changed.
        for(int k = 0; k < 16; k++) spriteRow[k] = remapBuffer[k];

    }
    /**
     * Same as applyShadeMap with the vertical tables, toggling flag bit 0x40.
     */
    private void applyHighlightMap()
    {
        for(int j = 0; j < 16; j++)
        {
            short s = spriteRow[Constants.verticalMirrorCells[j]];
            short s1 = Constants.verticalMirrorCodes[s & 0x1f];
            remapBuffer[j] = (short)(s & 0xff00 | s1 | (s & 0xe0 ^ 0x40));
        }

        for(int k = 0; k < 16; k++) spriteRow[k] = remapBuffer[k];

    }

    /**
     * Resets timing, input and counters, reads the screen size, enters the title state, creates
     * the player car and starts the frame loop by calling run directly.
     */
    private void initGame() throws Exception {

        System.gc();

        frameStartMillis = System.currentTimeMillis();
        lastFrameMillis = frameStartMillis;
        random = new Random();

        currentScore = 0;

        keyCode = 0;
        frameCounter = 0;
        menuOpen = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setGameState((byte) 6);

        pendingState = 0;

        playerCar = new AiCar();

        run();

    }

 /**
  * Synchronized with tick and paintScreen so keyCode and pendingState change only between frames.
  */
 protected synchronized void keyPressed(int key)
   {
      if(key == -6 || key == -7)
      {
         keyCode = (byte)key;
         // On the menu, records and info screens the soft-key press is painted immediately so its
         // highlight shows before tick acts on it.
         if(gameState == 1 || gameState == 8 || gameState == 9)
         {
            repaint();
            serviceRepaints();
         } else
         if(gameState == 3 || gameState == 14 || gameState == 15 || gameState == 6)
         {
            // frameCounter > 1 keeps a press from the previous screen from skipping the new one;
            // pendingState 127 skips the title, round title and results screens.
            if(frameCounter > 1)
            {
               pendingState = 127;
               keyCode = 0;
            }
         }
      } else
      {
         // Arrow keys -1 to -4 and digits 2, 8, 4, 6 map to the same codes, so handlers test only
         // 50, 56, 52 and 54.
         if(key == -1 || key == 50)
         {
            keyCode = 50;
         } else
         if(key == -2 || key == 56)
         {
            keyCode = 56;
         } else
         if(key == -3 || key == 52)
         {
            keyCode = 52;
         } else
         if(key == -4 || key == 54)
         {
            keyCode = 54;
         } else
         if(key == 49 || key == 51 || key == 53) keyCode = 53;
         // Any other key also skips those screens, but only while the pause menu is closed.
         if(menuOpen == 0 && frameCounter > 1 && (gameState == 6 || gameState == 3 || gameState == 14 || gameState == 15)) {
            pendingState = 127;
            keyCode = 0;
         }
      }
   }

   /**
    * In the race, loading and title states a key counts only while held; elsewhere keyCode stays
    * until a handler consumes it.
    */
   protected synchronized void keyReleased(int key)
   {
      if(gameState == 4 || gameState == 2 || gameState == 6) keyCode = 0;
   }

 /**
  * Prepares a leftward or zero horizontal scroll: the reused frame moves right by -scrollDx and
  * tilesAcross columns starting at the aligned column fill the exposed left edge. Example: worldX
  * 13, scrollDx -5 gives sliceX 5, clipX -5, tilesAcross 2 and startColumn 8, covering x -5 to 10.
  */
 private void setupCameraWindow()
   {
      scrollStartX = 0;
      sliceX = -scrollDx;
      clipX = -worldX % 8;
      tilesAcross = (-clipX - scrollDx + 7) / 8;
      startColumn = subWrap768(worldX, -clipX);
   }

    /**
     * Loads one asset group per tick, from stage 3 down to 1, so the loading bar can advance
     * between groups; tick leaves the loading state when loadStage reaches 0.
     */
    private void loadLoadingAssets()
   {

    if(loadStage == 3)
    {
        carSprites = new SpriteSheet(null, "/talvovio/Resources/image_4bits.bin", (short)14, (short)0, Constants.carPalettes, Constants.alphaOn, (byte)6, Constants.carFrameSizes);
        shadowSprites = new SpriteSheet(null, "/talvovio/Resources/image_4bits.bin", (short)5, (short)0, Constants.shadowPalette, Constants.alphaOn, (byte)6, Constants.shadowSize);
    } else if(loadStage == 2)
    {
        loadTimeTable();
        signSprites = new SpriteSheet(null, "/talvovio/Resources/tablas.bin", (short)47, (short)0, Constants.signPalette, Constants.alphaOff, (byte)9, Constants.signSize);
        hudImage = DirectUtils.createImage(screenWidth, 8, 0);
    } else
    if(loadStage == 1)
    {
        hudSprites = new SpriteSheet(null, "/talvovio/Resources/image_3bits.bin", (short)26, (short)0, Constants.hudPalettes, Constants.hudAlpha, (byte)5, Constants.hudFrameSizes);
        trackImage = DirectUtils.createImage(Constants.signSize[0], Constants.signSize[1], 0);
    }
      loadStage--;
    }

    /**
     * Updates the camera, derives the scroll since the last tick and wraps the camera and car
     * together so the map repeats. 0x3000000 is 768 << 16 and 0x15000000 is 5376 << 16, matching
     * the car's 16.16 coordinates.
     */
    private void wrapCamera()
   {
      updateCamera();
      // With the camera fixed after the finish, zero scroll keeps drawWorld from redrawing strips.
      if(RaceCanvas.playerCar.finished) scrollDy = scrollDx = 0;
      else
      {
         scrollDx = cameraX - prevCameraX;
         scrollDy = cameraY - prevCameraY;
      }
      if(cameraX >= 768)
      {
         cameraX = cameraX - 768;
         RaceCanvas.playerCar.worldX = RaceCanvas.playerCar.worldX - 0x3000000;
      } else
      if(cameraX < 0)
      {
         cameraX = cameraX + 768;
         RaceCanvas.playerCar.worldX = RaceCanvas.playerCar.worldX + 0x3000000;
      }
      if(cameraY < 0)
      {
         cameraY = cameraY + 5376;
         RaceCanvas.playerCar.worldY = RaceCanvas.playerCar.worldY + 0x15000000;
      }
      prevCameraX = cameraX;
      prevCameraY = cameraY;
    }

    /**
     * Per-state setup after a transition: the menu resets the game when nextState is 0, loading
     * stops the title sound and sets loadStage to 3, the round title stops the menu sound, and the
     * info, submission, name and race states reset their own counters.
     */
    private void enterGameState()
   {
      if(gameState == 1)
      {
         if(nextState == 0)
         {
            resetGame();
         }
         setMenuIndex(nextState);
      } else if(gameState == 2)
      {
         titleSound.stop();
         titleSound = null;
         loadStage = 3;
      } else if(gameState == 3){
          if(menuSound != null)
          {
              menuSound.stop();
              menuSound = null;
          }
      } else if(gameState == 9)
      {
         resetMenuPage();
      } else
      if(gameState == 10)
      {
         resetLoginState();
      } else
      if(gameState == 11 || gameState == 12)
      {
         resetNameEntry();
      } else
      if(gameState == 4)
      {
         startRace();
      }
   }

   protected void paint(Graphics g)
   {
      paintScreen(g);
   }

   /**
    * Column-major tile drawing: for each of columns 8-pixel columns it walks rows cells downward,
    * wrapping world y at 5376, then restores y and steps x, wrapping at 768. viewX and viewY must
    * be 8-pixel aligned.
    */
   private void drawTileGridV(int viewX, int viewY, int columns, int rows, int destX, int destY, Graphics g)
   {
      int _viewX = viewX;
      int _viewY = viewY;
      int _destX = destX;
      int _destY = destY;
      for(int k = 0; k < columns; k++)
      {
         int savedViewY = _viewY;
         int savedDestY = _destY;
         int k4 = _viewX / 32;
         int k5 = _viewX % 32 / 8;
         for(int k6 = 0; k6 < rows; k6++)
         {
            int l6 = readTileCellAlt(k5, _viewY, getRowTileByte(k4, _viewY));
            // Characters below 64 are drawn as Images, plain or with a DirectGraphics transform;
            // higher ones are drawn from their decoded pixel arrays with the transform.
            if(l6 < 64)
            {
               if(Constants.flagManipulations[tileFlag] == 0)
               {
                  g.drawImage(lowCharSprites.images[l6], _destX, _destY, 0);
               } else
               {
                  directGraphics.drawImage(lowCharSprites.images[l6], _destX, _destY, 0, Constants.flagManipulations[tileFlag]);
               }
            } else
            {
               directGraphics.drawPixels(highCharSprites.decodedFrames[l6 - 64], false, 0, 8, _destX, _destY, 8, 8, Constants.flagManipulations[tileFlag], 4444);
            }
            _destY += 8;
            _viewY = addWrap5376(_viewY, 8);
         }

         _destX += 8;
         _viewX = addWrap768(_viewX, 8);
         _destY = savedDestY;
         _viewY = savedViewY;
      }
   }

   /**
    * Row-major counterpart of drawTileGridV: for each of rows cell rows it draws columns cells
    * left to right, then restores x and steps y.
    */
   private void drawTileGridH(int viewX, int viewY, int columns, int rows, int destX, int destY, Graphics g)
   {
      int _viewX = viewX;
      int _viewY = viewY;
      int _destX = destX;
      int _destY = destY;
      for(int k = 0; k < rows; k++)
      {
         int k2 = _viewX;
         int k3 = _destX;
         int l4 = _viewY / 32;
         int l5 = _viewY % 32 / 8 * 4;
         for(int l6 = 0; l6 < columns; l6++)
         {
            int i7 = readTileCell(_viewX, l5, getTileByte(_viewX, l4));
            if(i7 < 64)
            {
               if(Constants.flagManipulations[tileFlag] == 0)
               {
                  g.drawImage(lowCharSprites.images[i7], _destX, _destY, 0);
               } else
               {
                  directGraphics.drawImage(lowCharSprites.images[i7], _destX, _destY, 0, Constants.flagManipulations[tileFlag]);
               }
            } else
            {
               directGraphics.drawPixels(highCharSprites.decodedFrames[i7 - 64], false, 0, 8, _destX, _destY, 8, 8, Constants.flagManipulations[tileFlag], 4444);
            }
            _destX += 8;
            _viewX = addWrap768(_viewX, 8);
         }

         _destY += 8;
         _viewY = addWrap5376(_viewY, 8);
         _destX = k3;
         _viewX = k2;
      }
   }

   /**
    * Info pages share section 2; page p starts after the line counts of earlier pages. The first
    * line is centred as a heading and the rest follow 13 pixels apart, all drawn once on frame 1;
    * the up and down markers appear when another page exists.
    */
   private void drawInfoPage(Graphics g)
   {
      int i = 29;
      byte b0 = 0;
      for(int k = 0; k < menuPage; k++)
      {
         b0 += Constants.infoPageLines[k];
      }
      if(frameCounter == 1)
      {
         drawDualPanel(g, (byte)7, (byte)0, (byte)8, (byte)0, (byte)4, (byte)0);
         drawText(readText(b0, (byte)2), screenWidth / 2, i, 1);
         for(int i1 = 0;i1 < Constants.infoPageLines[menuPage]-1;i1++)
         {
            drawText(readText((byte)(b0+i1+1), (byte)2), 8, i+13*(i1+1), 4);
         }
      }
      if(menuPage > 0 && frameCounter >= 1)
      {
         drawText("^", screenWidth / 2, 108, 1);
      }
      if(menuPage < 2 && frameCounter >= 1)
      {
         drawText("_", screenWidth / 2, 113, 1);
      }
   }

   /**
    * Draws the header once per race, then each frame the world, car, sign, timer, speed and
    * stripe. While the pause menu is open only the menu is drawn, over the frozen last frame.
    */
   private void drawRaceScreen(Graphics g)
   {
      if(hudDirty)
      {
         drawHeader(g, (byte)1);
         g.drawImage(hudSprites.images[14], 21, 8, 0);
         g.drawImage(hudSprites.images[25], 48, 17, 0);
         hudDirty = false;
      }
      if(menuOpen != 0)
      {
         drawPauseMenu(g);
      } else
      {
         drawWorld(g);
         playerCar.drawSparks(g);
         playerCar.draw();
         drawTrackImage(g);
         drawTimer(g);
         drawSpeedometer(g);
         g.drawImage(hudImage, 0, 24, 0);
         if(frameCounter < 20 && gameState != 13)
         {
            drawCenteredLabel(readText((byte)3, (byte)0), g, 263127034, (short)80, (short)46);
         }
         if(gameState == 13)
         {
            drawCenteredLabel(readText((byte)2, (byte)5), g, 263127034, (short)80, (short)74);
         } else
         if(messageTimer == 2)
         {
            messageTimer--;
            drawHeader(g, (byte)2);
         }
      }
   }

   /**
    * Draws on frame 1 only. Stored times are tenths of a second shown as minutes, zero-padded
    * seconds and tenths. Example: 1234 shows 2'03''4. Page 0 lists rounds 1 to 5, highlighting
    * improved slots; page 1 shows the total at index 5.
    */
   private void drawRecordsScreen(Graphics g)
   {
      if(frameCounter == 1)
       {
          int titleLine, titleSection;
          if (menuVariant == 1)
          {
             titleLine = 20;
             titleSection = 3;
          }
          else
          {
             titleLine = 6;
             titleSection = 0;
          }
          drawDualPanel(g, ((byte) (titleLine)), ((byte) (titleSection)), ((byte) (5)), ((byte) (0)), ((byte) (4)), ((byte) (0)));
          if (menuPage == 0)
          {
             for (int i = 0; i < 5; i++)
             {
                if (newRecords[i] == 1)
                {
                   g.setColor(-11184641);
                   g.fillRect(4, 28 + 16 * i, screenWidth - 8, 14);
                }
                String s = "";
                if (MainClass.instance.scores[i] % 600 < 100)
                {
                   s = "0";
                }
                drawText((new StringBuffer()).append(Integer.toString(MainClass.instance.scores[i] / 600)).append("'")
                         .append(s).append(Integer
                                           .toString((MainClass.instance.scores[i] % 600) / 10)).append
                        ("''").append(Integer
                                      .toString(MainClass.instance.scores[i] % 10)).toString(), 76, 28 + 16 * i,
                    4);
                drawText((new StringBuffer()).append(readText((byte) (0), (byte) (4))).append(" ").append
                        (Integer.toString(i + 1)).toString(), 14, 28 + 16 * i, 4);
                drawText("_", (screenWidth / 2), 113, 1);
             }
          }
          else
          {
             if (newRecords[5] == 1)
             {
                g.setColor(-11184641);
                g.fillRect(4, 60, screenWidth - 8, 14);
             }
             String s = "";
             if (MainClass.instance.scores[5] % 600 < 100)
                s = "0";
             drawText((new StringBuffer()).append(Integer.toString(MainClass.instance.scores[5] / 600)).append("'")
                      .append(s)
                      .append(Integer.toString((MainClass.instance.scores[5] % 600) / 10)).append("''").append
                     (Integer
                      .toString(MainClass.instance.scores[5] % 10)).toString(), 76, 60, 4);
             drawText(readText((byte) (3), (byte) (5)), 14, 60, 4);
             drawText("^", (screenWidth / 2), 108, 1);
          }
       }
    }

    /**
     * Draws the scrolling menu line. menuTextX skips one full copy of the items plus the items
     * before the selected one, then pulls back half its width, so the selected item of the middle
     * copy is centred; it is then redrawn after a '<' in the normal palette. Each soft-key box is
     * highlighted while its key is held.
     */
    private void drawMenuList(Graphics g)
    {
        if(frameCounter == 1)
        {
            drawFullScreenImage((short)108, (byte)1, Constants.panelPalette);
        }
        if(frameCounter >= 1)
        {
            menuTextX = (short)(screenWidth / 2);
            for(int i = 0; i < Constants.menuItemCounts[menuIndex]; i++)
            {
                menuTextX -= nameWidths[i];
            }
            for(int j = 0; j < menuRow; j++)
            {
                menuTextX -= nameWidths[j];
            }
            menuTextX -= nameWidths[menuRow] / 2 - measureText(">") / 2;
            g.setColor(-11184811);
            g.fillRect(0, 108, screenWidth, screenHeight - 108);
            fontSheet.paletteIndex[0] = 4;
            drawText(menuText, menuTextX, 111, 4);
            fontSheet.paletteIndex[0] = 3;
            int l1 = 0;
            for(int k1 = 0; k1 < menuIndex; k1++)
            {
                l1 += Constants.menuItemCounts[k1];
            }
            int count = 0;
            for(int p = 0; p < Constants.menuItemCounts.length; p++) count += Constants.menuItemCounts[p];
            String s = "<"+readText((byte)(l1+menuRow), (byte)1);
            if(menuIndex == 1) {
               if(menuRow == 0) s += readText((byte)(count+MainClass.instance.vibration), (byte)1);
               else if(menuRow == 1) s += readText((byte)(count+MainClass.instance.sound), (byte)1);
            }
            drawText(s, screenWidth / 2 - nameWidths[menuRow] / 2 - measureText(">") / 2 - 1, 111, 4);
            g.setColor(0);
            g.fillRect(0, 108, screenWidth, 1);
            g.fillRect(0, 108, 20, screenHeight - 108);
            if(keyCode == -6)
            {
                g.setColor(-33024);
                g.fillRect(1, 109, 18, (screenHeight - 108) - 2);
            }
            g.setColor(0);
            g.fillRect(screenWidth - 20, 108, 20, screenHeight - 108);
            if(keyCode == -7)
            {
                g.setColor(-33024);
                g.fillRect(screenWidth - 19, 109, 18, (screenHeight - 108) - 2);
            }
            drawText(readText((byte)9, (byte)0), 3, 111, 4);
            drawText(readText((byte)9, (byte)0), screenWidth - 17, 111, 4);
        }
    }

    /**
     * The bar grows by a third of its width per loaded group: (width / 3) * (3 - loadStage). The
     * background and label draw only on the first frame.
     */
    private void drawLoadingScreen(Graphics graphics)
    {
        String s = readText((byte)2, (byte)0);
        if(frameCounter == 0)
        {
            drawFullScreenImage((short)108, (byte)1, Constants.panelPalette);
            graphics.setColor(-11184811);
            graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
            graphics.setColor(0);
            graphics.fillRect(0, 108, screenWidth, 1);
            fontSheet.paletteIndex[0] = 3;
            drawText(s, 4, 110, 4);
        }
        graphics.setColor(0);
        graphics.fillRect(measureText(s) + 8, 114, Constants.loadingBarSize[0] + 2, Constants.loadingBarSize[1] + 2);
        graphics.setColor(-65536);
        graphics.fillRect(measureText(s) + 9, 115, (Constants.loadingBarSize[0] / 3) * (3 - loadStage), Constants.loadingBarSize[1]);
    }

    /**
     * Frame 1 draws the dialog and fixed texts; later frames redraw the five character cells with
     * the cursor cell highlighted. On the password screen login status 2 or 3 replaces the dialog
     * with the logging-in or failure panel.
     */
    private void drawNameInput(Graphics graphics, char[] chars)
   {
      int top = 23;
      int left = 17;
      if(frameCounter == 1)
      {
         drawDualPanel(graphics, gameState == 11 ? (byte) 10 : (byte) 11, (byte) 3, (byte) 8, (byte) 0, (byte) 9, (byte) 0);
         drawText(readText((byte) (gameState == 11 ? (byte) 21 : (byte) 12), (byte) 3), screenWidth / 2, top + 4, 1);
         graphics.setColor(-33024);
         graphics.fillRect(left, top + 31, 96, 20);
         drawText("<", left - 8, top + 32, 1);
         drawText(">", left + 96 + 7, top + 32, 1);
         drawText("^", screenWidth / 2, top + 16, 1);
         drawText("_", screenWidth / 2, top + 50, 1);
         drawText(readText((byte) (13), (byte) 3), screenWidth / 2, top + 60, 1);
         drawText(readText((byte) (14), (byte) 3), screenWidth / 2, top + 72, 1);
      } else
      if(frameCounter >= 1)
      {
         for(int letterPos = 0; letterPos < 5; letterPos++)
         {
            int cellColor = -11184811;
            if(letterPos == nameCursor)
            {
               cellColor = -33024;
            }
            graphics.setColor(cellColor);
            graphics.fillRect(left + 1 + letterPos * 19, top + 32, 18, 18);
            drawText(new String(chars, letterPos, 1), left + 6 + letterPos * 19, top + 34, 4);
         }

      }
      if(gameState == 12)
      {
         if(loginState == 2)
         {
            drawDualPanel(graphics, (byte)20, (byte)3, (byte)8, (byte)0, (byte)8, (byte)0);
            drawText(readText((byte)3, (byte)3), screenWidth / 2, 86, 1);
         } else
         if(loginState == 3)
         {
            drawDualPanel(graphics, (byte)20, (byte)3, (byte)0, (byte)3, (byte)1, (byte)3);
            drawText(readText((byte)4, (byte)3), screenWidth / 2, 60, 1);
            drawText(readText((byte)16, (byte)3), screenWidth / 2, 86, 1);
         }
      }
   }

    /**
     * Two 12-pixel rows inside a framed box; the highlight bar follows menuCursorY.
     */
    private void drawPauseMenu(Graphics g)
    {
        int y = 34;
        if(menuOpen != 0)
        {
            g.setColor(0);
            g.fillRect(9, y, 112, 26);
            g.setColor(-11184811);
            g.fillRect(10, y+1, 110, 24);
            g.setColor(-33024);
            g.fillRect(10, y+1+menuCursorY*12, 110, 12);
            g.setFont(font);
            g.setColor(-1);
            g.drawString(readText((byte)0, (byte)0), screenWidth/2, y+3, 17);
            g.drawString(readText((byte)1, (byte)0), screenWidth/2, y+15, 17);
        }
    }

    /**
     * Streams one page of pantallas.bin row by row so the whole image is never held in memory.
     * Page 0 is the title screen drawn to full height; page 1 is the dialog background drawn over
     * 108 rows.
     */
    private void drawFullScreenImage(short rowCount, byte page, byte[] palette) {
      short[] rowBuf = new short[screenWidth];
      int rowStride = page == 0 ? 9 : 10;

      try
      {
         InputStream in = getClass().getResourceAsStream("/talvovio/Resources/pantallas.bin");
         // Pages hold 3-bit pixels, so page 1 starts screenWidth * screenHeight * 3 / 8 bytes in;
         // for a 128 by 128 screen that is 6144 bytes.
         in.skip(page * screenWidth * screenHeight * 3 >> 3);

         for(int y = 0;y < rowCount;y++)
         {
            // Each iteration builds a one-row SpriteSheet from the stream, so the stream advances
            // to the next row.
            tempSprite = new SpriteSheet(in, null, (short)1, (short)0, palette, Constants.alphaOff, (byte)rowStride, Constants.screenRowSize);
            tempSprite.unpackRow(tempSprite.frameData[0], rowBuf, tempSprite.paletteIndex[0], screenWidth, 0, 0);
                directGraphics.drawPixels(rowBuf, false, 0, screenWidth, 0, y, screenWidth, 1, 0, 4444);
         }
         in.close();
         in = null;
         tempSprite = null;
         rowBuf = null;
         System.gc();
         return;
      }
      catch(Exception _ex) { }
   }

   /**
    * Lists cumulative times in resultOrder order, revealing one more row per tick up to 5 +
    * playMode. Player rows get their colour band and name; byte1 15 marks a rival, whose name
    * comes from rivalNames.
    */
   private void drawScoreboard(Graphics g)
    {
        drawHeader(g, (byte)0);
        g.setFont(font);
        g.setColor(-16777216);
        g.fillRect(0, 32, 128, 97);
        g.setFont(font);
        g.drawString(readText((byte)0, (byte)5), screenWidth / 4 + 6, 14, 17);
        g.drawString(readText((byte)3, (byte)5), screenWidth * 3 / 4, 14, 17);
        g.setColor(-1);
        g.drawString(readText((byte)0, (byte)5), screenWidth / 4 + 4, 12, 17);
        g.drawString(readText((byte)3, (byte)5), screenWidth * 3 / 4 - 2, 12, 17);
        short short0 = (short)frameCounter;
        if(short0 > playMode + 5)
        {
            short0 = (short)(playMode + 5);
        }
        for(int k = 0; k < short0; k++)
        {
            byte byte1;
            String name;
            if(resultOrder[k] > 4)
            {
                byte1 = (byte)(resultOrder[k] - 5);
                g.setColor(Constants.playerColors[byte1]);
                g.fillRect(0, 46 + k * 11 - 1, 128, 9);
                g.setColor(-1);
                name = readText((byte)(1 + byte1), (byte)4);
            } else
            {
                byte1 = 15;
                name = Constants.rivalNames[resultOrder[k]];
            }
            String s2 = "";
            if(raceTimes[k*2] % 60 < 10)
            {
                s2 = "0";
            }
            g.drawString((new StringBuffer()).append(Integer.toString(k + 1)).append(" ").append(name).toString(), 6, 46 + k * 11, Graphics.TOP | Graphics.LEFT);
            if(byte1 != 15 && retired[byte1])
            {
                g.drawString(readText((byte)1, (byte)5), 74, 46 + k * 11, Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.drawString((new StringBuffer()).append(Integer.toString(raceTimes[k*2]/60)).append("'").append(s2).append(Integer.toString(raceTimes[k*2] %60)).append("''").append(Integer.toString(raceTimes[k*2+1])).toString(), 74, 46 + k * 11, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Lists this round's finishing order from rankNames and rankTimes, revealing one row per tick;
     * rows at playerPlaces get that player's colour, and retired players show a text instead of a
     * time.
     */
    private void drawStageResults(Graphics g)
    {
        drawHeader(g, (byte)1);
        g.setFont(font);
        g.setColor(-16777216);
        g.fillRect(0, 32, 128, 97);
        g.drawString(readText((byte)0, (byte)5), screenWidth / 4 + 6, 14, 17);
        g.setColor(-1);
        g.drawString(readText((byte)0, (byte)5), screenWidth / 4 + 4, 12, 17);
        short short0 = (short)frameCounter;
        if(short0 > playMode + 5)
        {
            short0 = (short)(playMode + 5);
        }
        for(int i = 0;i < short0;i++)
        {
            byte byte0;
            if(i == playerPlaces[0])
            {
                byte0 = 0;
                g.setColor(Constants.playerColors[0]);
                g.fillRect(0, 46 + i * 11, 128, 9);
                g.setColor(-1);
            } else
            if(i == playerPlaces[1])
            {
                byte0 = 1;
                g.setColor(Constants.playerColors[1]);
                g.fillRect(0, 46 + i * 11, 128, 9);
                g.setColor(-1);
            } else
            {
                byte0 = 15;
            }
            String s = "";
            if(rankTimes[i*2] % 60 < 10)
            {
                s = "0";
            }
            g.drawString((new StringBuffer()).append(Integer.toString(i + 1)).append(" ").append(rankNames[i]).toString(), 6, 46 + i * 11, Graphics.TOP | Graphics.LEFT);
            if(byte0 != 15 && retired[byte0])
            {
                g.drawString(readText((byte)1, (byte)5), 74, 46 + i * 11, Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.drawString((new StringBuffer()).append(Integer.toString(rankTimes[i*2]/60)).append("'").append(s).append(Integer.toString(rankTimes[i*2] %60)).append("''").append(Integer.toString(rankTimes[i*2+1])).toString(), 74, 46 + i * 11, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Gets a DirectGraphics for this Graphics on every paint and dispatches on gameState; states
     * with no branch draw nothing.
     */
    private synchronized void paintScreen(Graphics g)
   {
      directGraphics = DirectUtils.getDirectGraphics(g);
      if(gameState == 6)
      {
         drawFullScreenImage((short)screenHeight, (byte)0, Constants.titlePalette);
      } else if(gameState == 2)
      {
         drawLoadingScreen(g);
      } else if(gameState == 1)
      {
         drawMenuList(g);
      } else if(gameState == 8)
      {
         drawRecordsScreen(g);
      } else
      if(gameState == 9)
      {
         drawInfoPage(g);
      } else if(gameState == 4 || gameState == 13)
      {
         drawRaceScreen(g);
      } else
      if(gameState == 10)
      {
         drawScoreSubmit(g);
      } else
      if(gameState == 11)
      {
         drawNameInput(g, newNameChars);
      } else
      if(gameState == 12)
      {
         drawNameInput(g, passwordChars);
      } else
      if(gameState == 3)
      {
         drawRoundTitle(g);
      } else
      if(gameState == 14)
      {
         drawStageResults(g);
      } else
      if(gameState == 15)
      {
         drawScoreboard(g);
      }
   }

    /**
     * Repaints the dialog only when loginState has changed since the last paint, then shows the
     * panel for that status: the score prompt, a wait message, a failure with retry text, or the
     * returned rank and high score.
     */
    private void drawScoreSubmit(Graphics g)
    {
        if(shownLoginState == loginState)
        {
            return;
        }
        shownLoginState = loginState;
        if(loginState == 0)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)0, (byte)3, (byte)1,(byte)3);
          drawText(readText((byte)6, (byte)3), screenWidth/2, 64, 1);
         drawText(readText((byte)7, (byte)3), screenWidth/2, 77, 1);
          drawText(readText((byte)15, (byte)3), screenWidth/2, 94, 1);
          drawText(readText((byte)9, (byte)3), screenWidth/2, 31, 1);
          drawText(Integer.toString(currentScore), screenWidth/2, 46, 1);
        } else
        if(loginState == 1)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)8, (byte)0, (byte)8,(byte)0);
          drawText(readText((byte)2, (byte)3),screenWidth/2, 86, 1);
        } else
        if(loginState == 2)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)8, (byte)0, (byte)8,(byte)0);
          drawText(readText((byte)3, (byte)3),screenWidth/2, 86, 1);
        } else
        if(loginState == 3)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)0, (byte)3, (byte)1,(byte)3);
          drawText(readText((byte)4, (byte)3), screenWidth/2, 60, 1);
          drawText(readText((byte)16, (byte)3),screenWidth/2, 86, 1);
        } else
        if(loginState == 4)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)8, (byte)0, (byte)8,(byte)0);
          drawText(readText((byte)17, (byte)3),screenWidth/2, 37, 1);
          drawText((new StringBuffer()).append(readText((byte)18, (byte)3)).append(userRankText).toString(), screenWidth/2, 60, 1);
          drawText(readText((byte)19, (byte)3), screenWidth/2, 78, 1);
          drawText(highScoreText, screenWidth/2, 92, 1);
        } else
        if(loginState == 5)
        {
          drawDualPanel(g, (byte)20, (byte)3, (byte)0, (byte)3, (byte)1,(byte)3);
          drawText(readText((byte)5, (byte)3), screenWidth/2, 60, 1);
          drawText(readText((byte)16, (byte)3), screenWidth/2, 86, 1);
        }
    }

    /**
     * Drawn once on frame 1: background, a band in the driving player's colour, the round number
     * and the player's label.
     */
    private void drawRoundTitle(Graphics g)
    {
        if(frameCounter == 1)
        {
            drawFullScreenImage((short)108, (byte)1, Constants.panelPalette);
            g.setFont(font);
            g.setColor(Constants.playerColors[playerIndex]);
            g.fillRect(0, 92, 128, 36);
            g.setColor(-1);
            g.drawString((new StringBuffer()).append(readText((byte)0, (byte)4)).append(" ").append(Integer.toString(currentRound+1)).toString(), 64, 98, 17);
            g.drawString((new StringBuffer()).append(readText((byte)(1+playerIndex), (byte)4)).append(" ").append(readText((byte)10, (byte)0)).toString(), 64, 110, 17);
        }
    }

  /**
   * Turns server-side errors into exceptions: the exact message User Not Registered, or any
   * PEC_ERR field, is thrown with that text so handleScoreSubmit can tell them apart.
   */
  private boolean checkServerResponse(Object obj)
      throws Exception
   {
      String s = extractField(obj, "message");
      if(s != null && s.equals("User Not Registered"))
      {
         throw new Exception(s);
      }
      s = extractField(obj, "PEC_ERR");
      if(s != null)
      {
         throw new Exception(s);
      } else
      {
         return true;
      }
   }

   /**
    * Returns the trimmed text between ";name=" and the next ';', or null when the key is absent.
    * Example: for 10000;S=ab12;u=7; and key S it returns ab12.
    */
   private String extractField(Object obj, String s)
   {
      String s1 = obj.toString();
      s = (new StringBuffer()).append(";").append(s).append("=").toString();
      int i = s1.indexOf(s);
      if(i == -1)
      {
         return null;
      } else
      {
         return s1.substring(i + s.length(), s1.indexOf(";", i + s.length())).trim();
      }
   }

   /**
    * Logs in with the entered name and password and returns the u field; a reply without it raises
    * an exception.
    */
   private String login(String s, String s1)
      throws Exception
   {
      Hashtable hashtable = new Hashtable();
      hashtable.put("U_u", s);
      hashtable.put("U_p", s1);
      hashtable.put("A", authTag);
      Object obj = sendRequest(hashtable);
      s = extractField(obj, "u");
      if(s == null)
      {
         throw new Exception();
      } else
      {
         return s;
      }
   }

   /**
    * Posts the table as "key: value" lines followed by a blank line. Without a session it performs
    * a handshake (C NH), checks for errors and stores the S field as sessionId; with one it sends
    * C NS and, if the reply reports PEC_ERC NS, drops the session and repeats as a handshake.
    * Non-200 replies throw IOException.
    */
   private Object sendRequest(Hashtable hashtable)
      throws Exception
   {
      if(sessionId != null)
      {
         hashtable.put("C", "NS");
      } else
      {
         hashtable.put("C", "NH");
      }
      do
      {
         Object obj = null;
         HttpConnection httpconnection = null;
         InputStream inputstream = null;
         OutputStream outputstream = null;
         String s;
         try
         {
            if(sessionId == null)
            {
               // Handshake requests go to the bare address and carry U and P set to the text null.
               httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append("http://").append(serverAddress).toString());
               hashtable.put("U", "null");
               hashtable.put("P", "null");
            } else
            {
               httpconnection = (HttpConnection)Connector.open((new StringBuffer()).append("http://").append(serverAddress).append(";jsessionid=").append(sessionId).toString());
            }
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            String s2;
            for(Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements(); bytearrayoutputstream.write((new StringBuffer()).append(s2).append(": ").append(hashtable.get(s2)).append("\n").toString().getBytes()))
            {
               s2 = (String)enumeration.nextElement();
            }

            bytearrayoutputstream.write("\n".getBytes());
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            httpconnection.setRequestProperty("Content-Length", Integer.toString(abyte0.length));
            outputstream = httpconnection.openOutputStream();
            outputstream.write(abyte0);
            outputstream.close();
            if(httpconnection.getResponseCode() != HttpConnection.HTTP_OK)
            {
               throw new IOException(httpconnection.getResponseMessage());
            }
            inputstream = httpconnection.openInputStream();
            ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
            byte abyte1[] = new byte[1024];
            int i;
            while((i = inputstream.read(abyte1)) != -1)
            {
               bytearrayoutputstream1.write(abyte1, 0,i);
            }
            byte abyte2[] = bytearrayoutputstream1.toByteArray();
            // Prefixing "10000;" puts a ';' before the first field, so extractField finds it like
            // any other.
            obj = "10000;"+new String(abyte2);
            s = (String)obj;
            bytearrayoutputstream1 = null;
            abyte2 = null;
            abyte1 = null;
         } finally
         {
            if(outputstream != null)
            {
               outputstream.close();
            }
            if(inputstream != null)
            {
               inputstream.close();
            }
            if(httpconnection != null)
            {
               httpconnection.close();
            }
         }
         if(sessionId == null)
         {
            if(!checkServerResponse(s))
            {
               continue;
            }
            sessionId = extractField(s, "S");
         } else
         if("NS".equals(extractField(s, "PEC_ERC")))
         {
            // session expired: retry with a new handshake
            hashtable.put("C", "NH");
            sessionId = null;
            continue;
         }
         return s;
      } while(true);
   }

   /**
    * Submits the score as N:<score> with the SCOREH command and returns the raw reply for
    * extractField.
    */
   private Object submitScore(int score)
      throws Exception
   {
      Hashtable hashtable = new Hashtable();
      hashtable.put("U_score", (new StringBuffer()).append("N:").append(Integer.toString(score)).toString());
      hashtable.put("U_command", "SCOREH");
      hashtable.put("A", appId);
      hashtable.put("U_G_CREATEPLAYER", "true");
      Object obj = sendRequest(hashtable);
      hashtable = null;
      return obj;
   }

   /**
    * Plays once only when the sound setting is 1 and the pause menu is closed.
    */
   public static void playSound(Sound sound)
   {
      if(MainClass.instance.sound == 1 && menuOpen == 0)
      {
          sound.play(1);
      }
   }

   /**
    * Vibrates at full strength for duration milliseconds when the setting is 1; an
    * IllegalStateException from the device is ignored.
    */
   public static void vibrate(int duration)
   {
      if(MainClass.instance.vibration == 1)
      {
         try
         {
            DeviceControl.startVibra(100, duration);
         }
         catch(IllegalStateException illegalstateexception) { }
      }
   }

   /**
    * Draws with the bitmap font: each byte minus 32 picks a glyph, drawn with transparency and
    * advanced by its charWidths entry. Anchor 8 right-aligns and 1 centres at x; anything else
    * draws from x.
    */
   private void drawText(String s, int x, int y, int anchor)
   {
      byte chars[] = s.getBytes();
      int width = measureText(s);
      if(anchor == 8)
      {
         x -= width;
      } else
      if(anchor == 1)
      {
         x -= width / 2;
      }
      short glyph[] = new short[fontSheet.sizes[0] * fontSheet.sizes[1]];
      for(int i = 0;i < s.length(); i++)
      {
         if(x > -10 || x < screenWidth)
         {
            fontSheet.unpackFrame(glyph, (byte)(chars[i] - 32));
            directGraphics.drawPixels(glyph, true, 0, fontSheet.sizes[0], x, y, fontSheet.sizes[0], fontSheet.sizes[1], 0, 4444);
         }
         x += Constants.charWidths[chars[i] - 32];
      }
      glyph = null;
      chars = null;
   }

   /**
    * Sums charWidths for each byte, the same widths drawText advances by, so measured and drawn
    * lengths agree.
    */
   private int measureText(String s)
   {
      byte abyte0[] = s.getBytes();
      int i = s.length();
      int k = 0;
      for(int j = 0;j < i; j++)
      {
         k += Constants.charWidths[abyte0[j] - 32];
      }
      return k;
   }

  /**
   * Right soft key returns to the main menu; up and down move between pages 0 to 2, resetting
   * frameCounter so the next tick redraws the page.
   */
  private void handlePageNav()
     {
        if (keyCode == -7)
        {
           pendingState = 1;
           nextState = 0;
            keyCode = 0;
        }
        else if (keyCode == 50 && menuPage != 0)
        {
              menuPage--;
              keyCode = 0;
              frameCounter = 0;
        } else if(keyCode == 56 && menuPage < 2)
        {
              menuPage++;
              keyCode = 0;
              frameCounter = 0;
        }
     }

  /**
   * Order matters: the clock advances, the car moves, then the camera follows the new car
   * position.
   */
  private void updateRound()
   {
      advanceTimer();
      playerCar.update();
      wrapCamera();

   }

    /**
     * Right soft key returns to the main menu; left soft key restores all six records to
     * scoreDefaults, clears highlights and saves; up and down switch between the two pages.
     */
    private void handleRecordsInput()
    {
        if(keyCode == -7)
        {
            pendingState = 1;
            nextState = 0;
           keyCode = 0;
        } else
         if(keyCode == -6)
        {
            for(int k = 0; k < 6; k++)
            {
                MainClass.instance.scores[k] = Constants.scoreDefaults[k];
                newRecords[k] = 0;
            }

            MainClass.instance.saveScore((byte)0);
            keyCode = 0;
            frameCounter = 0;
        }else if(keyCode == 50 && menuPage != 0)
        {
                menuPage--;
              keyCode = 0;
                frameCounter = 0;
        } else
                if(keyCode == 56 && menuPage == 0)
        {
                menuPage++;
              keyCode = 0;
                frameCounter = 0;
        }
    }

    /**
     * Runs once, on the tenth tick of the round-end state: marks a 70-second clock as retired and
     * adds the round to the player's totals, carrying tenths at 10. Player one in a two-player
     * game then hands over to player two unless player two has retired; otherwise the rivals are
     * generated and the results shown.
     */
    private void handleRoundEnd()
    {
        if(frameCounter == 10)
        {
            if(playerSeconds[playerIndex] == 70)
            {
                retired[playerIndex] = true;
            }
            playerScores[playerIndex] += playerSeconds[playerIndex];
            playerFractions[playerIndex] += playerCentis[playerIndex] / 100;
            if(playerFractions[playerIndex] >= 10)
            {
                playerFractions[playerIndex] -= 10;
                playerScores[playerIndex]++;
            }
                if(playMode != 2 || playerIndex != 0 || retired[1])
            {
                generateOpponents();
                pendingState = (byte)14;
            } else
            {
                playerIndex = 1;
                pendingState = (byte)3;
            }
        }
    }

    /**
     * Soft keys act on the selected row. Main menu rows open records, info, the play-mode menu,
     * the settings menu, or quit; settings rows toggle vibration or sound or save and go back;
     * play-mode rows start a one- or two-player game through the default transition to the round
     * title. Left and right keys move the selection and wrap.
     */
    private void handleMenuInput()
     {
        if (keyCode == -6 || keyCode == -7)
        {
           if (menuIndex == 0)
           {
              if (menuRow == 0)
              {
                 pendingState = (byte) 8;
                 menuVariant = 0;
              }
              else if (menuRow == 1)
              {
                 pendingState = (byte) 9;
              }
              else if (menuRow == 2)
              {
                 pendingState = (byte) 1;
                 nextState = 2;
              }
              else if (menuRow == 3)
              {
                 pendingState = (byte) 1;
                 nextState = 1;
              }
              else if (menuRow == 4)
              {
                 MainClass.quit();
              }
           }
           else if (menuIndex == 1)
           {
              if (menuRow == 0)
              {
                 // ~v & 1 flips a 0 or 1 setting; the menu text is rebuilt so the appended value
                 // changes.
                 MainClass.instance.vibration = (byte) (~MainClass.instance.vibration & 1);
                 buildMenuText((byte) 127);
              }
              else if (menuRow == 1)
              {
                 MainClass.instance.sound = (byte) (~MainClass.instance.sound & 1);
                 buildMenuText((byte) 127);
              }
              else
              {
                 MainClass.instance.saveScore((byte) 0);
                 pendingState = (byte) 1;
                 nextState = 0;
              }
           }
           else if (menuIndex == 2)
           {
              if (menuRow == 0)
              {
                 playMode = 1;
                 pendingState = (byte) 127;
              }
              else if (menuRow == 1)
              {
                 playMode = 2;
                 pendingState = (byte) 127;
              }
              else
              {
                 pendingState = (byte) 1;
                 nextState = 0;
              }
           }
           keyCode = 0;
        }
        else if (keyCode == 52)
        {
           menuRow--;
           if (menuRow < 0)
           {
              menuRow = (byte) (Constants.menuItemCounts[menuIndex] - 1);
           }
           menuTextX += nameWidths[menuRow];
           if (Constants.menuStartItems[menuIndex] == menuRow) {buildMenuText((byte)127); }
              keyCode = 0;
        }
        else if(keyCode == 54)
        {
           menuTextX -= nameWidths[menuRow];
           menuRow++;
           if (menuRow > (Constants.menuItemCounts[menuIndex] - 1)) { menuRow = 0; }
           if (Constants.menuStartItems[menuIndex] == menuRow) {buildMenuText((byte)127); }
           keyCode = 0;
        }
     }

    /**
     * Confirm on the name screen moves to the password screen. On the password screen it shows the
     * logging-in panel, waits, then logs in. Left and right move the cursor with wrap from 0 to 4;
     * up and down cycle the character through A to Z and 0 to 9.
     */
    private void handleNameInput()
    {
        if(keyCode == -7 || keyCode == -6)
        {
            keyCode = 0;
            if(gameState == 11)
            {
                playerName = new String(newNameChars);
                pendingState = (byte)12;
            } else
            {
                playerPassword = new String(passwordChars);
                try
                {
                    loginState = 2;
                    repaint();
                    serviceRepaints();
                    busyWait(300000);
                    System.gc();
                    login(playerName, playerPassword);
                    // Assigning gameState directly skips enterGameState, so loginState stays 2 and
                    // handleScoreSubmit sends the score on its first tick.
                    gameState = 10;
                    loginDone = 1;
                }
                catch(Exception exception)
                {
                    loginState = 3;
                    gameState = 10;
                    repaint();
                    serviceRepaints();
                }
            }
        } else
        if(keyCode == 52)
        {
            nameCursor--;
            if(nameCursor < 0)
            {
                nameCursor = 4;
            }
            keyCode = 0;
        } else
        if(keyCode == 54)
        {
            nameCursor++;
            if(nameCursor > 4)
            {
                nameCursor = 0;
            }
            keyCode = 0;
        } else
        if(keyCode == 50)
        {
            if(gameState == 11)
            {
                // Decrementing past 'A' (64) jumps to '9' and past '0' (47) to 'Z'; incrementing
                // below mirrors this, so the cycle is A..Z then 0..9.
                newNameChars[nameCursor]--;
                if(newNameChars[nameCursor] == 64)
                {
                    newNameChars[nameCursor] = 57;
                } else
                if(newNameChars[nameCursor] == 47)
                {
                    newNameChars[nameCursor] = 90;
                }
            } else
            {
                passwordChars[nameCursor]--;
                if(passwordChars[nameCursor] == 64)
                {
                    passwordChars[nameCursor] = 57;
                } else
                if(passwordChars[nameCursor] == 47)
                {
                    passwordChars[nameCursor] = 90;
                }
            }
            keyCode = 0;
        } else
        if(keyCode == 56)
        {
            if(gameState == 11)
            {
                newNameChars[nameCursor]++;
                if(newNameChars[nameCursor] == 91)
                {
                    newNameChars[nameCursor] = 48;
                } else
                if(newNameChars[nameCursor] == 58)
                {
                    newNameChars[nameCursor] = 65;
                }
            } else
            {
                passwordChars[nameCursor]++;
                if(passwordChars[nameCursor] == 91)
                {
                    passwordChars[nameCursor] = 48;
                } else
                if(passwordChars[nameCursor] == 58)
                {
                    passwordChars[nameCursor] = 65;
                }
            }
            keyCode = 0;
        }
    }

    /**
     * A soft key opens the pause menu, or with it open resumes (row 0) or returns to the main menu
     * (row 1); up and down pick the row.
     */
    private void handlePauseToggle()
    {
        if(keyCode == -7 || keyCode == -6)
        {
            if(menuOpen == 0)
            {
                menuOpen = -1;
                menuCursorY = 0;
            } else
            {
                if(menuCursorY != 0)
                {
                    pendingState = (byte)1;
                    nextState = 0;
                    menuOpen = 0;
                }
                menuOpen = 0;
            }
            keyCode = 0;
        } else
        if(keyCode == 50 && menuOpen != 0)
        {
            if(menuCursorY != 0)
            {
                menuCursorY = 0;
                keyCode = 0;
            }
        } else
        if(keyCode == 56 && menuOpen != 0 && menuCursorY != 1)
        {
            menuCursorY = 1;
            keyCode = 0;
        }
    }

    /**
     * Continues with the next round unless five are done or every human player has retired.
     * Otherwise it stores the single-player total in tenths and chooses the end screen: the menu
     * for two players, score submission when the ranking score improves, the records screen when a
     * record improved, or the menu.
     */
    private void advanceRound()
    {
        currentRound++;
        if(currentRound != 5 && (playMode != 2 || !retired[0] || !retired[1]) && (playMode != 1 || !retired[0]))
        {
            if(playMode == 1 || !retired[0])
            {
                // Player one starts each round unless two players are playing and player one has
                // retired.
                playerIndex = 0;
            } else
            {
                playerIndex = 1;
            }
            gameState = 3;
        } else
        {
            roundTimes[5] = playerScores[0] * 10 + playerFractions[0];
            if(playMode != 1)
            {
                gameState = 1;
                nextState = 0;
            } else if(isRankQualified())
            {
                gameState = 10;
            } else if(updateRecords())
            {
                gameState = 8;
                menuVariant = 1;
            } else
            {
                gameState = 1;
                nextState = 0;
            }
        }
    }

    /**
     * One game step: a pending transition is applied and nothing else happens this tick. Otherwise
     * the frame counter advances while unpaused and the handler of the current state runs.
     */
    private synchronized void tick()
   {
      if(pendingState != 0)
      {
          setGameState(pendingState);
            pendingState = 0;
         return;
      }
      if(menuOpen == 0)
      {
          frameCounter++;
          // Skips 0 if the counter ever wraps, so first-frame checks on 0 and 1 never fire again.
          if(frameCounter == 0) frameCounter = 5000;
            }
       // Every 20 ticks the backlight is switched on again.
       if(frameCounter%20 == 0) DeviceControl.setLights(0, 100);

   if(gameState == 6)
    {
        if(frameCounter == 4)
        {
            playSound(titleSound);
        }
        // The title leaves on its own once its sound has stopped, but not before tick 16.
        if(frameCounter > 15 && titleSound.getState() == Sound.SOUND_STOPPED)
        {
            pendingState = 127;
        }
      } else if(gameState == 2)
    {
        if(frameCounter == 1)
        {
            playSound(menuSound);
        }
        if(loadStage != 0)
        {
            loadLoadingAssets();
        } else
        {
            pendingState = 127;
        }
      } else if(gameState == 1)
    {
        handleMenuInput();
    } else
    if(gameState == 8)
    {
        handleRecordsInput();
    } else
    if(gameState == 9)
    {
        handlePageNav();
    } else
    if(gameState == 10)
    {
        handleScoreSubmit();
    } else
    if(gameState == 11 || gameState == 12)
    {
        handleNameInput();
    } else if(gameState == 4)
    {
        handlePauseToggle();
        // Racing starts after 20 ticks; the countdown sound plays on tick 3.
        if(frameCounter == 3)
        {
            playSound(countdownSound);
        } else
        if(frameCounter > 20 && menuOpen == 0)
            {
                updateRound();
            }
    } else
    if(gameState == 13)
    {
        handleRoundEnd();
      }
    }

    /**
     * Acts only when a status waits for input or an automatic send. Left soft key, or status 2
     * right after login, sends the score: status 3 restarts name entry, 5 is retried. After a send
     * the records screen follows if a record improved, otherwise the menu. Right soft key skips
     * sending.
     */
    private void handleScoreSubmit()
   {
      loginDone = 0;
      if(loginState != 0 && loginState != 2 && loginState != 3 && loginState != 5)
      {
         return;
      }
      if(keyCode == -6 || loginState == 2)
      {
         keyCode = 0;
         if(loginState == 3)
         {
            resetLoginState();
            pendingState = 11;
            return;
         }
         if(loginState == 5)
         {
            loginState = 0;
         }
         try
         {
            loginState = 1;
            repaint();
            serviceRepaints();
            System.gc();
            // The call blocks the frame loop until the server replies, so the sending panel is
            // painted first.
            Object obj = submitScore(currentScore);
            userRankText = extractField(obj, "user_rank");
            highScoreText = extractField(obj, "high_score");
            obj = null;
            MainClass.instance.sentScore = currentScore;
            MainClass.instance.saveScore((byte)0);
            loginState = 4;
            repaint();
            serviceRepaints();
            busyWait(1500000);
         }
         catch(Exception exception)
         {
            String s = exception.getMessage();
            if(s != null && s.equals("User Not Registered"))
            {
               // An unregistered user is sent to name entry, whose password step logs in and
               // returns here.
               pendingState = 11;
            } else
            {
               loginState = 5;
               repaint();
               serviceRepaints();
            }
            return;
         }
         if(updateRecords())
         {
            pendingState = 8;
         } else
         {
            pendingState = 1;
            nextState = 0;
         }
      } else
      if(keyCode == -7)
      {
         if(updateRecords())
         {
            pendingState = 8;
         } else
         {
            pendingState = 1;
            nextState = 0;
         }
         keyCode = 0;
      }
   }

   // spins for the given number of iterations to give the screen time to update
   private void busyWait(int loops)
   {
      for(int j = 0;j < loops; j++)
      {
         j++;
         j--;
      }
   }

   /**
    * Prepares a rightward horizontal scroll: the reused frame comes from scrollDx pixels in and is
    * drawn at x 0; clipX is the first 8-pixel boundary at or past the reused width. Example:
    * worldX 13, scrollDx 3 gives visibleWidth 125, i 3, clipX 123, tilesAcross 1 and startColumn
    * 136, covering x 123 to 130.
    */
   private void setupScrollWindow()
   {
      scrollStartX = scrollDx;
      sliceX = 0;
      int i = 8 - worldX % 8;
      clipX = i + (visibleWidth - i) / 8 * 8;
      tilesAcross = (128 - clipX + 7) / 8;
      startColumn = addWrap768(worldX, clipX);
    }

    /**
     * Returns 0 to limit from a 0 to 99 random value divided by 101 / (limit + 1), capped at
     * limit. Examples: limit 1 divides by 50 giving 0 or 1; limit 3 divides by 25 giving 0 to 3;
     * limit 100 divides by 1 giving 0 to 99, so comparing with a percentage acts as a percent
     * chance.
     */
    public static int randomUpTo(int limit)
   {
      int math = Math.abs(random.nextInt()) % 100 / (101 / (limit + 1));
      if(math > limit)
      {
         math = limit;
      }
      return math;
   }

   /**
    * size is a source block index: the block's cells are read from screenBuffer in
    * quarterTurnCells order, their low 5 bits mapped through quarterTurnCodes and their 3 flag
    * bits through quarterTurnFlags.
    */
   private void turnRight(short size)
   {
      for(int j = 0; j < 16; j++)
      {
         short s = screenBuffer[Constants.quarterTurnCells[j] + size * 4 * 4];
         short s1 = Constants.quarterTurnCodes[s & 0x1f];
         short s2 = (short)(Constants.quarterTurnFlags[(s & 0xe0) >> 5] << 5);
         spriteRow[j] = (short)(s & 0xff00 | s1 | s2);
      }
   }

   /**
    * Spins until 100 ms after the previous frame start, ticks, paints synchronously, then queues
    * itself again with callSerially, so ticks and paints run on the display's event thread one
    * after another.
    */
   public void run()
   {
        do
        {
            lastFrameMillis = System.currentTimeMillis();
        } while(lastFrameMillis - frameStartMillis < 100L);
        frameStartMillis = lastFrameMillis;
        tick();
        repaint();
        serviceRepaints();

        if(MainClass.instance != null)
            Display.getDisplay(MainClass.instance).callSerially(this);
    }

    /**
     * With backgroundDirty the whole area is drawn from tiles. Otherwise the last frame is redrawn
     * shifted by the scroll, the exposed vertical strip is drawn column-wise and the exposed
     * horizontal strip row-wise, skipping columns the vertical strip already covered. Tire marks
     * are drawn on top and the result is read back into screenBuffer for the next frame.
     */
    private void drawWorld(Graphics g)
   {
      worldX = cameraX;
      worldY = cameraY;
      if(backgroundDirty)
      {
        // 17 by 13 cells of 8 pixels (136 by 104) cover the 128 by 96 area even when the camera is
        // not cell-aligned.
        drawTileGridH(worldX - worldX % 8, worldY - worldY % 8, 17, 13, -worldX % 8, -worldY % 8 + 32, g);
        directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
        backgroundDirty = false;
      } else
      {
        // reuse the previous frame and redraw only the newly exposed strips
        visibleHeight = 96 - Math.abs(scrollDy);
        visibleWidth = 128 - Math.abs(scrollDx);
        if(scrollDx <= 0)
        {
          setupCameraWindow();
          if(scrollDy <= 0)
          {
            setupScrollNegative();
            blitScreenBuffer();
            drawTileGridV(startColumn, tileStartIndex, tilesAcross, 13, clipX, clipY + 32, g);
            // The horizontal strip starts right after the vertical strip's columns so no cell is
            // drawn twice.
            drawTileGridH(addWrap768(startColumn, tilesAcross * 8), tileStartIndex, 17 - tilesAcross, tilesDown, clipX + tilesAcross * 8, clipY + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          } else
            if(scrollDy > 0)
          {
            setupScrollAlignment();
            blitScreenBuffer();
            drawTileGridV(startColumn, worldY - worldY % 8, tilesAcross, 13, clipX, -worldY % 8 + 32, g);
            drawTileGridH(addWrap768(startColumn, tilesAcross * 8), tileStartIndex, 17 - tilesAcross, tilesDown, clipX + tilesAcross * 8, clipY + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          } else
          {
            scrollSubX = 0;
            sliceY = 0;
            blitScreenBuffer();
            drawTileGridV(startColumn, worldY - worldY % 8, tilesAcross, 13, clipX, -worldY % 8 + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          }
        } else
            if(scrollDx > 0)
        {
          setupScrollWindow();
          if(scrollDy < 0)
          {
            setupScrollNegative();
            blitScreenBuffer();
            drawTileGridV(startColumn, tileStartIndex, tilesAcross, 13, clipX, clipY + 32, g);
            // Moving right, the vertical strip is at the right edge, so the horizontal strip
            // starts at the aligned left edge.
            drawTileGridH(worldX - worldX % 8, tileStartIndex, 17 - tilesAcross, tilesDown, -worldX % 8, clipY + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          } else
            if(scrollDy > 0)
          {
            setupScrollAlignment();
            blitScreenBuffer();
            drawTileGridV(startColumn, worldY - worldY % 8, tilesAcross, 13, clipX, -worldY % 8 + 32, g);
            drawTileGridH(worldX - worldX % 8, tileStartIndex, 17 - tilesAcross, tilesDown, -worldX % 8, clipY + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          } else
          {
            scrollSubX = 0;
            sliceY = 0;
            blitScreenBuffer();
            drawTileGridV(startColumn, worldY - worldY % 8, tilesAcross, 13, clipX, -worldY % 8 + 32, g);
            playerCar.drawTireMarks();
            directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
          }
        } else
            if(scrollDy < 0)
        {
          setupScrollNegative();
          scrollStartX = 0;
          sliceX = 0;
          blitScreenBuffer();
          drawTileGridH(worldX - worldX % 8, tileStartIndex, 17, tilesDown, -worldX % 8, clipY + 32, g);
          playerCar.drawTireMarks();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
        } else
            if(scrollDy > 0)
        {
          setupScrollAlignment();
          scrollStartX = 0;
          sliceX = 0;
          blitScreenBuffer();
          drawTileGridH(worldX - worldX % 8, tileStartIndex, 17, tilesDown, -worldX % 8, clipY + 32, g);
          playerCar.drawTireMarks();
          directGraphics.getPixels(screenBuffer, 0, 128, 0, 32, 128, 96, 4444);
        }
      }
    }

   /**
    * Loads the stage for this round, puts the car on its start point and aims the camera there;
    * zero scroll and backgroundDirty make the first frame a full redraw, and the -1 digit caches
    * make the HUD redraw every digit.
    */
   private void startRace()
   {
      selectStage(currentRound);
      playerCar.setStart(Constants.stageStarts[currentRound * 2], Constants.stageStarts[currentRound * 2 + 1]);
      updateCamera();
      prevCameraX = cameraX;
      prevCameraY = cameraY;
      scrollDy = scrollDx = 0;
      AiCar.dataPos = 0;
      playerSeconds[playerIndex] = 0;
      playerCentis[playerIndex] = 0;
      playerPlaces[playerIndex] = 15;
      lastTimerHundreds = -1;
      lastTimerTens = -1;
      lastTimerOnes = -1;
      lastSpeedHundreds = -1;
      lastSpeedTens = -1;
      lastSpeedOnes = -1;
      playerCar.slideCount = 0;
      playerCar.steerState = 0;
      playerCar.turning = false;
      messageTimer = 0;
      hudDirty = true;
      backgroundDirty = true;
      // Paints the stripe as three nested bands, each filled with two triangles: a full-height
      // band, a lower band from row 3, and an inner band from rows 4 to 6 in the driving player's
      // colour.
      DirectGraphics directgraphics = DirectUtils.getDirectGraphics(hudImage.getGraphics());
      directgraphics.fillTriangle(0,0,127,0,0,7,-7829368);
      directgraphics.fillTriangle(0,7,127,0,127,7,-7829368);
      directgraphics.fillTriangle(0,3,127,3,0,7,-1);
      directgraphics.fillTriangle(0,7,127,3,127,7,-1);
      directgraphics.fillTriangle(0,4,127,4,0,6,Constants.playerColors[playerIndex]);
      directgraphics.fillTriangle(0,6,127,4,127,6,Constants.playerColors[playerIndex]);
      directgraphics = null;
   }

   /**
    * Fills a box w pixels wide and 22 high centred on the screen with a translucent ARGB colour,
    * then draws the text centred 7 pixels below its top.
    */
   private void drawCenteredLabel(String s, Graphics g, int color, short w, short y)
   {
      int[] xs = {screenWidth/2-w/2, screenWidth/2+w/2,
              screenWidth/2+w/2, screenWidth/2-w/2};
      int[] ys = {y, y, y+22, y+22};
      directGraphics.fillPolygon(xs, 0, ys, 0, 4, -1269476011);

      g.setColor(color);
      g.setFont(font);
      g.drawString(s, screenWidth/2, y+7, 17);
   }

    /**
     * Bubble sort over the 5 + playMode entries by seconds and then tenths, swapping resultOrder
     * alongside so ids stay attached to their times; 4 + playMode passes suffice for that many
     * entries.
     */
    private void sortRaceTimes()
     {
        for(int i = 0; i < 4 + playMode; i++)
        {
            for(int j = 0; j < 4 + playMode; j++)
            {
                if(raceTimes[j*2] > raceTimes[(j+1)*2] ||
                raceTimes[j*2] == raceTimes[(j+1)*2] && raceTimes[j*2+1] >= raceTimes[(j+1)*2+1])
                {
                    short s1 = raceTimes[(j+1)*2];
                    raceTimes[(j+1)*2] = raceTimes[j*2];
                    raceTimes[j*2] = s1;
                    s1 = raceTimes[(j+1)*2+1];
                    raceTimes[(j+1)*2+1] = raceTimes[j*2+1];
                    raceTimes[j*2+1] = s1;
                    s1 = resultOrder[j+1];
                    resultOrder[j+1] = resultOrder[j];
                    resultOrder[j] = (byte)s1;
                }
            }
        }
    }

    /**
     * Builds one round of results. Rival times come from rivalTimes with a random shift of up to
     * three tenths, normalized into 0 to 9 tenths. Rivals are then placed in laneOrder order, each
     * taking the first free position whose roll passes its rivalChances percentage. Finally every
     * entry's cumulative time grows by its round time, players are placed among the rivals, and
     * rankNames and rankTimes are filled for the results screen.
     */
    private void generateOpponents()
   {
      for(int j = 0;j < 5; j++)
      {
        timeVariance[j*2] = Constants.rivalTimes[currentRound][j * 2];
        timeVariance[2 * j + 1] = randomUpTo(1) == 0 ?
                (byte)(Constants.rivalTimes[currentRound][j*2+1] - randomUpTo(3)) :
                (byte)(Constants.rivalTimes[currentRound][j*2+1] + randomUpTo(3));
        // Borrows or carries one second so tenths stay in 0 to 9. Example: 41 seconds and -2
        // tenths become 40 and 8.
        if(timeVariance[j*2+1] < 0) { timeVariance[j*2+1] += 10; timeVariance[j*2]--; }
        if(timeVariance[j*2+1] > 9) { timeVariance[j*2+1] -= 10; timeVariance[j*2]++; }
      }

      for(int k = 0;k < 5; k++)
      {
         rankOrder[k] = 15;
      }
      for(int l = 0;l < 5; l++)
      {
          boolean flag = false;
          while(!flag)
         {
            for(int j1 = 0;j1 < 5; j1++)
            {
                if(rankOrder[j1] != 15 || randomUpTo(100) >= Constants.rivalChances[j1])
               {
                  continue;
               }
               rankOrder[j1] = laneOrder[l];
               flag = true;
               break;
            }

         }
      }
      for(int i1 = 0;i1 < 5; i1++)
      {
          laneOrder[i1] = rankOrder[i1];
      }
      for(int i = 0;i < 5+playMode; i++){
         if(resultOrder[i] > 4){
            raceTimes[2*i] += playerSeconds[resultOrder[i]-5];
            // A retired player gets 600 extra seconds, so that player sorts after everyone who
            // finished.
            if(retired[resultOrder[i]-5]) raceTimes[2*i] += 600;
            raceTimes[2*i+1] += playerCentis[resultOrder[i]-5]/100;
         } else {
            int j1;
            for(j1 = 0; j1 < 5; j1++) {
                if(rankOrder[j1] != resultOrder[i]) continue;
               break;
            }
            raceTimes[2*i] += timeVariance[2*j1];
            raceTimes[2*i+1] += timeVariance[2*j1+1];
         }
         if(raceTimes[2*i+1] > 9) {
             raceTimes[2*i+1] -= 10;
             raceTimes[2*i]++;
         }
      }
      sortRaceTimes();
      updatePlace((byte)0);
      if(playMode == 2)
       {
          updatePlace((byte) 1);
          // Both players landing on the same rival position means the slower one moves down one;
          // otherwise the player behind shifts down because the other already took a slot ahead.
          if(playerPlaces[0] == playerPlaces[1])
         {
             if(playerSeconds[0] >= playerSeconds[1] && (playerSeconds[0] != playerSeconds[1] || playerCentis[0]/100 > playerCentis[1]/100))
                playerPlaces[0]++;
            else
                playerPlaces[1]++;
         } else
         if(playerPlaces[0] < playerPlaces[1])
         {
             playerPlaces[1]++;
         } else
         {
            playerPlaces[0]++;
         }
      } else
         roundTimes[currentRound] = playerSeconds[0]*10 + playerCentis[0]/100;

      // byte0 counts players already placed above, so rival i10 - byte0 fills each remaining
      // position.
      byte byte0 = 0;
      for(int i10 = 0;i10 < 5+playMode; i10++)
      {
           int j2 = 0;
           while(j2 < playMode)
             if(i10 == playerPlaces[j2]) {
               rankNames[i10] = readText((byte)(1+j2), (byte)4);
               rankTimes[2*i10] = playerSeconds[j2];
               rankTimes[2*i10+1] = (byte)(playerCentis[j2]/100);
               byte0++;
               break;
            } else
            {
                j2++;
            }
           if(j2 == playMode)
         {
           rankNames[i10] = Constants.rivalNames[rankOrder[i10-byte0]];
           rankTimes[2*i10] = timeVariance[2*(i10-byte0)];
           rankTimes[2*i10+1] = timeVariance[2*(i10-byte0)+1];
        }
      }
   }

   /**
    * Subtracts and wraps once below zero by 768; inputs must keep a - b at least -768. Example: 5
    * - 13 = -8 becomes 760.
    */
   public static int subWrap768(int a, int b) {
         int result = a - b;
         if (result < 0)
             result = result + 768;
         return result;
    }

   /**
    * Prepares an upward scroll: the reused frame moves down by -scrollDy and tilesDown rows
    * starting at the aligned row fill the top. Example: worldY 13, scrollDy -5 gives sliceY 5,
    * clipY -5, tilesDown 2 and tileStartIndex 8, covering y -5 to 10.
    */
   private void setupScrollNegative() {
         scrollSubX = 0;
         sliceY = -scrollDy;
         clipY = -worldY % 8;
         tilesDown = (-clipY - scrollDy + 7) / 8;
         tileStartIndex = addWrap5376(worldY, clipY);
    }
}
