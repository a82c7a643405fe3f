/*
 * Moves and draws one car steered by RaceCanvas.keyCode on a track whose x wraps at 768 pixels.
 * Each update call samples the tiles under the car, advances spins and slides, applies steering
 * and speed changes, and moves the 16.16 world position by velX/velY. It then checks the course
 * and runs track commands read from RaceCanvas.remapBuffer at the static dataPos, which every
 * instance shares. heading (0 to 31) and angle (heading times 10, 0 to 319) must stay in step, and
 * updateVelocity must follow any change to speed or heading, because only velX/velY move the car.
 * draw, drawTireMarks and drawSparks read the state that update leaves behind.
 */
package talvovio;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class AiCar implements Constants {
   /**
    * Acceleration cursor; divided by 3 it indexes accelSteps. Zero means it is derived again from
    * the current speed, and braking and the off-course penalty force that by clearing it.
    */
   private byte speedStep;
   /**
    * Frames left in a slide (turnType 2); tryStartTurn sets 3 and updateTurn counts it down.
    */
   byte slideCount;
   /**
    * Frames the car waits after a spin halts before it is put back; 0 while the spin is still
    * running.
    */
   private byte stopCount;
   /**
    * Set by updateSpeed during the finish and cleared by drawTireMarks, so that frame change
    * yields one set of marks.
    */
   private byte pendingMarks;
   /**
    * stepLength, stepTotal and stepTick time a spin: stepTick counts frames up to stepLength, and
    * stepTotal counts completed spin steps up to segmentLimit.
    */
   private byte stepLength;
   private byte stepTotal;
   private byte stepTick;
   public short screenX;
   public short screenY;
   // world position in 16.16 fixed point
   public int worldX;
   public int worldY;
   /**
    * Checkpoint position in whole pixels, copied back into worldX/worldY when a spin ends.
    */
   private short startX;
   private short startY;
   /**
    * Steering accumulator for steerRight; wheelCount plays the same part for steerLeft. When
    * either reaches 4, the drawn frame may lean one more step.
    */
   private byte moveAccum;
   /**
    * Spin direction, 1 or 2, chosen by which way the target heading lies; it picks the row of
    * cornerFrames, turnFrames and slideFrames.
    */
   private byte side;
   /**
    * 0 not steering, 1 steering with a key held, 2 turning the drawn frame back to the heading
    * after release.
    */
   public byte steerState;
   /**
    * Direction of travel, 0 to 31; it indexes the timeTable pair in updateVelocity.
    */
   private byte heading;
   private byte targetHeading;
   /**
    * Heading the car resumes after a spin puts it back on the checkpoint; set by heading commands.
    */
   private byte nextHeading;
   /**
    * 0 or 1; picks the main or the alternative sector entry in checkCourse, and which key and
    * which direction count as turning toward the aim.
    */
   private byte useAltTable;
   /**
    * Heading that autoSteer drifts back to in free mode (controlMode 0).
    */
   private byte lockedHeading;
   /**
    * Heading at the start of the frame, so tire marks use the direction from before this frame's
    * steering.
    */
   private byte frameHeading;
   private byte animFrame;
   /**
    * Where findNextCode resumes its scan of pixelTiles.
    */
   private byte nextIndex;
   /**
    * Surface codes of the four tiles last read by sampleSurface; static, so every instance writes
    * the same array.
    */
   public static byte[] pixelTiles = new byte[4];
   /**
    * Surface code that started the current turn, so that the same tile does not start the turn
    * again.
    */
   private byte lastCode;
   /**
    * Highest-priority code under the car; 2 is the starting value, and codes 3 to 18 trigger
    * turns.
    */
   private byte surfaceCode;
   /**
    * Set while a jump holds on a blink; updateJump counts spinTimer down, then clears it.
    */
   public boolean blinkOn;
   /**
    * Sprite frame shown. It equals heading when the car is not steering or turning, leads the
    * heading while steering, and follows cornerFrames while spinning.
    */
   public byte frameIndex;
   /**
    * How many steps the drawn frame leads the heading while steering.
    */
   private byte stepIndex;
   /**
    * Brake cursor into brakeSteps, held at 9 at most, so braking grows harder the longer the key
    * is held; acceleration resets it.
    */
   private byte accelStep;
   private boolean offCourse;
   /**
    * 1 after key code 54 (steerRight), 2 after key code 52 (steerLeft).
    */
   private byte steerSide;
   private byte wheelCount;
   /**
    * Turn amount for the next frame; outside free mode, update copies it into moveStep.
    */
   private byte collisionCode;
   /**
    * 0 to 17408; braking, jumps and the off-course penalty never push it below 5120.
    */
   public short speed;
   // per spark: flags/frame, x, y, dx, dy
   private short[][] sparks = new short[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   /**
    * dataPos just after the last checkpoint command, restored on respawn.
    */
   private short savedPos;
   /**
    * Read position in RaceCanvas.remapBuffer; static, so every instance shares it.
    */
   public static short dataPos;
   /**
    * Spin phase 0 to 3, passed to loadFrame.
    */
   private byte animPhase;
   /**
    * Set by the finish command; it stops further commands and makes updateSpeed brake to zero.
    */
   public boolean finished;
   private byte rangeIndex;
   public boolean flashPhase;
   /**
    * 0 free steering, 1 steering toward targetX/targetY, 2 steering toward destHeading; set by
    * track commands.
    */
   private byte controlMode;
   /**
    * Speed lost per frame during a jump, taken from the low byte of the jump command.
    */
   private short jumpLoss;
   public boolean jumping;
   /**
    * Heading set by command 512; a jump also snaps to it.
    */
   private byte destHeading;
   /**
    * Hold counter for jump blinks, seeded from the speed tier at takeoff.
    */
   private byte spinTimer;
   /**
    * Number of spin steps after which the spin halts, taken from turnParams.
    */
   private byte segmentLimit;
   /**
    * Per-frame displacement in 16.16 fixed point, written only by updateVelocity.
    */
   private int velX;
   private int velY;
   /**
    * Speed lost per frame while spinning.
    */
   private short brakeRate;
   /**
    * Angle units per steering step; 5 in free mode, which is half a heading.
    */
   private byte moveStep;
   /**
    * Whole-pixel part of last frame's velocity, used to launch sparks.
    */
   private short offsetX;
   private short offsetY;
   /**
    * 10 units per heading, 0 to 319; heading is angle rounded to the nearest 10.
    */
   public short angle;
   /**
    * This class copies it from angle only in setStart and in the respawn in updateTurn.
    */
   public short displayAngle;
   /**
    * 0 none, 1 spin, 2 slide.
    */
   public byte turnType;
   /**
    * Which of eight 4-heading sectors holds the target heading; it indexes the corner, turn and
    * slide tables.
    */
   private byte cornerIndex;
   /**
    * DirectGraphics manipulation drawn with frameIndex during a spin or slide.
    */
   private short manipulation;
   /**
    * Target point in rotated coordinates (py + px, py - px).
    */
   private short targetX;
   public boolean turning;
   /**
    * Latched when a turn starts while turnType is already 1. Later triggers then stay spins and
    * keep the current side. Only the respawn clears it.
    */
   private boolean wideTurn;
   private short targetY;

   /**
    * Has two branches. The first slows the car when it is not spinning and is finishing, jumping,
    * or braking with key code 53 at 5120 or more. Otherwise the second speeds the car up, if it is
    * on course, not spinning and not jumping. Below 5120 the brake key is not honoured and the car
    * accelerates, so braking settles at 5120. Both branches end in updateVelocity.
    */
   private void updateSpeed() {
      if (!this.turning && (RaceCanvas.keyCode == 53 && this.speed >= 5120 || this.finished || this.jumping)) {
         this.speedStep = 0;
         if (this.finished) {
            // From 17408 a finished car stops within 8 frames.
            this.speed -= 2200;
            if (this.speed <= 0) {
               this.speed = 0;
               RaceCanvas.pendingState = 13;
            }

            // Below 8192, a car still on frame 16 switches once to frame 15. pendingMarks asks
            // drawTireMarks for one set of marks if the car is still moving.
            if (this.speed < 8192 && this.frameIndex == 16) {
               if (this.speed != 0) {
                  ++this.pendingMarks;
               }

               this.frameIndex = 15;
            }
         } else if (this.jumping) {
            this.speed -= this.jumpLoss;
         } else {
            // The first braking frame takes brakeSteps[0], and each later frame takes the next
            // entry, up to index 9.
            this.speed -= Constants.brakeSteps[this.accelStep];
            ++this.accelStep;
            if (this.accelStep > 9) {
               this.accelStep = 9;
            }

            if (this.speed < 5120) {
               this.speed = 5120;
            }
         }

         this.updateVelocity();
      } else if (!this.offCourse && !this.turning && !this.jumping) {
         this.accelStep = 0;
         // Derives the cursor from speed: 0 gives 15, 8704 gives 3 * (5 - 2) = 9, and 17408 gives
         // 0, which is derived again next frame. accelSteps is read at speedStep / 3, so a slower
         // car starts further into the table.
         if (this.speedStep == 0) {
            this.speedStep = (byte)(3 * (5 - this.speed * 5 / 17408));
         }

         short delta = Constants.accelSteps[this.speedStep / 3];
         // Steering cuts the gain: state 1 keeps 80% (300 becomes 240) and moves the cursor by 2,
         // and state 2 keeps 90%. The cursor stops at 27, which is index 9.
         if (this.steerState == 1) {
            delta = (short)(delta * 8 / 10);
            this.speedStep += 2;
         } else if (this.steerState == 2) {
            delta = (short)(delta * 9 / 10);
            this.speedStep += 3;
         } else {
            this.speedStep += 3;
         }

         this.speed += delta;
         if (this.speed > 17408) {
            this.speed = 17408;
         }

         if (this.speedStep > 27) {
            this.speedStep = 27;
         }

         this.updateVelocity();
      }

   }

   private void spawnSparks() {
      // Sparks come only from surface 2 on dirt or surface 20 on snow. While jumping or in
      // a wide turn, they come only on every eighth animFrame.
      if (this.speed > 0 && (this.surfaceCode == 2 && RaceCanvas.loadedGround == 0 || this.surfaceCode == 20 && RaceCanvas.loadedGround == 1) && (!this.jumping || this.animFrame % 8 == 0) && (this.turnType != 1 || this.animFrame % 8 == 0)) {
         byte frame = this.frameIndex;
         byte sideCode;
         if (this.turnType == 1) {
            if (this.side == 1) {
               sideCode = Constants.turnFrames[this.cornerIndex * 2];
            } else {
               sideCode = Constants.turnFrames[this.cornerIndex * 2 + 1];
            }
         }

         // one spark per wheel, each in the first free slot
         for(int pass = 0; pass < 2; ++pass) {
            for(int slot = 0; slot < 4; ++slot) {
               if ((this.sparks[slot][0] & '耀') == 0) {
                  // The flag word starts at frame 0 or, when randomUpTo(1) is not 0, at frame 2
                  // (-32766 is the top bit plus 2). drawSparks uses the low 14 bits as the image
                  // index, so a spark shows image 0 then 1, or image 2 then 3.
                  this.sparks[slot][0] = (short)(RaceCanvas.randomUpTo(1) == 0 ? '耀' : -32766);
                  if (pass == 0) {
                     this.sparks[slot][1] = (short)((this.worldX >> 16) + Constants.leftWheelOffsets[this.frameIndex * 2] - 4);
                     this.sparks[slot][2] = (short)((this.worldY >> 16) + Constants.leftWheelOffsets[this.frameIndex * 2 + 1] - 4);
                  } else {
                     this.sparks[slot][1] = (short)((this.worldX >> 16) + Constants.rightWheelOffsets[this.frameIndex * 2] - 4);
                     this.sparks[slot][2] = (short)((this.worldY >> 16) + Constants.rightWheelOffsets[this.frameIndex * 2 + 1] - 4);
                  }

                  // The spark drifts at two thirds of last frame's pixel velocity and starts a
                  // third of it ahead: with offsetX 9 it starts 3 pixels ahead and moves 6 per
                  // update.
                  this.sparks[slot][3] = (short)(this.offsetX * 2 / 3);
                  this.sparks[slot][4] = (short)(this.offsetY * 2 / 3);
                  this.sparks[slot][1] += this.offsetX * 1 / 3;
                  this.sparks[slot][2] += this.offsetY * 1 / 3;
                  break;
               }
            }
         }

      }
   }

   /**
    * Adds count to a heading, wrapping 31 to 0; 30 plus 3 gives 1.
    */
   private byte stepsUpHeading(byte value, byte count) {
      for(int i = 0; i < count; ++i) {
         ++value;
         if (value >= 32) {
            value = 0;
         }
      }

      return value;
   }

   /**
    * Adds to angle and wraps once at 320, so amount must stay below 320.
    */
   private void advanceAngle(short amount) {
      this.angle = (short)(this.angle + amount);
      if (this.angle >= 320) {
         this.angle = (short)(this.angle - 320);
      }

   }

   /**
    * Runs the next record of track commands once the car crosses its trigger line, and does
    * nothing after the finish. A record is an edge word followed by commands. Each command is a
    * type word plus its arguments, and bit 13 (8192) of a type word chains another command
    * directly after it.
    */
   public void processTrackCommands() {
      if (!this.finished) {
         // Uses the same rotated coordinates as checkCourse: x is py + px and y is py - px, with
         // px folded below 768.
         short px = (short)(this.worldX >> 16);
         if (px >= 768) {
            px = (short)(px - 768);
         }

         short py = (short)(this.worldY >> 16);
         short x = (short)(py + px);
         short y = (short)(py - px);
         // firstCmd is read only for its top bit, which isInsideSegment uses to choose the
         // crossing direction.
         short edge = RaceCanvas.remapBuffer[dataPos];
         short firstCmd = RaceCanvas.remapBuffer[dataPos + 1];
         // the top two bits select the axis the trigger line is measured on
         if ((edge & '쀀') == 0) {
            if (!this.isInsideSegment(px, edge, firstCmd)) {
               return;
            }
         } else if ((edge & '쀀') == 16384) {
            if (!this.isInsideSegment(x, edge, firstCmd)) {
               return;
            }
         } else if ((edge & '쀀') == '耀') {
            if (!this.isInsideSegment(py, edge, firstCmd)) {
               return;
            }
         } else if (!this.isInsideSegment(y, edge, firstCmd)) {
            return;
         }

         boolean done = false;

         while(!done) {
            short cmd = RaceCanvas.remapBuffer[dataPos + 1];
            short cmdType = (short)(cmd & 0x1f00);
            // Bits 13 and 14 both set end the list and wrap dataPos to its start; bit 14 alone is
            // an empty two-word record. Every other type goes through advanceData, which leaves
            // the loop unless bit 13 chains another command.
            if ((cmd & 24576) == 24576) {
               dataPos = 0;
               done = true;
            } else if ((cmd & 24576) == 16384) {
               dataPos += 2;
               done = true;
            } else if (cmdType == 512) {
               // Heading command: the low byte becomes the heading to steer toward and the respawn
               // heading.
               this.destHeading = (byte)(cmd & 255);
               this.nextHeading = this.destHeading;
               this.controlMode = 2;
               done = this.advanceData(cmd, (byte)2);
            } else if (cmdType == 768) {
               // Target-point command, four words long: the type word carries the range set in
               // bits 0 to 1 and the table choice in bit 7, followed by target x and target y.
               this.controlMode = 1;
               this.rangeIndex = (byte)(cmd & 3);
               if ((cmd & 128) == 0) {
                  this.useAltTable = 0;
               } else {
                  this.useAltTable = 1;
               }

               // The target is in the rotated coordinates that checkCourse measures against.
               this.targetX = RaceCanvas.remapBuffer[dataPos + 2];
               this.targetY = RaceCanvas.remapBuffer[dataPos + 3];
               done = this.advanceData(cmd, (byte)4);
            } else if (cmdType == 1792) {
               // Finish command: it stops the command list and makes updateSpeed brake to a halt.
               this.finished = true;
               done = this.advanceData(cmd, (byte)2);
            } else if (cmdType == 2304) {
               done = this.advanceData(cmd, (byte)2);
            } else {
               if (cmdType == 0) {
                  // Sign command: unpacks frame signFrames[signIndex][0] into a 4444 ARGB pixel
                  // buffer, copies it into RaceCanvas.trackImage and flags it to be shown.
                  short[] pixels = new short[Constants.signSize[0] * Constants.signSize[1]];
                  RaceCanvas.signIndex = (byte)(cmd & 255);
                  RaceCanvas.showTrackImage = true;
                  RaceCanvas.signSprites.unpackRow(RaceCanvas.signSprites.frameData[Constants.signFrames[RaceCanvas.signIndex][0]], pixels, Constants.signPalette[0], Constants.signSize[0] * Constants.signSize[1], 0, 0);
                  DirectUtils.getDirectGraphics(RaceCanvas.trackImage.getGraphics()).drawPixels(pixels, false, 0, Constants.signSize[0], 0, 0, Constants.signSize[0], Constants.signSize[1], 0, 4444);
                  Object pixelRef = null;
                  Object imageRef = null;
                  done = this.advanceData(cmd, (byte)2);
               } else if (cmdType == 256) {
                  RaceCanvas.showTrackImage = false;
                  done = this.advanceData(cmd, (byte)2);
               } else if (cmdType == 2048) {
                  // Checkpoint command: stores the respawn point. savedPos is taken after
                  // advancing, so a respawn resumes with the command that follows.
                  this.startX = RaceCanvas.remapBuffer[dataPos + 2];
                  this.startY = RaceCanvas.remapBuffer[dataPos + 3];
                  done = this.advanceData(cmd, (byte)4);
                  this.savedPos = dataPos;
               } else if (cmdType == 1280) {
                  // Jump command, skipped while turnType is 1. Speed drops by jumpLoss times 14 at
                  // once (a loss of 10 takes 140), the car snaps to destHeading, steering is
                  // dropped, and the jump animation starts from the speed tier.
                  if (this.turnType != 1) {
                     this.jumpLoss = (short)(cmd & 255);
                     this.speed -= this.jumpLoss * 14;
                     if (this.speed < 5120) {
                        this.speed = 5120;
                     }

                     this.steerState = 0;
                     this.turning = false;
                     this.heading = this.destHeading;
                     this.angle = (short)(this.heading * 10);
                     this.frameIndex = this.heading;
                     this.flashPhase = false;
                     this.spinTimer = (byte)(this.speedTier() - 1);
                     ++this.animFrame;
                     this.blinkOn = false;
                     this.jumping = true;
                     this.updateVelocity();
                  }

                  done = this.advanceData(cmd, (byte)2);
               }
            }
         }

      }
   }

   /**
    * Inverse of updateVelocity: divides the larger velocity component by that axis's timeTable
    * entry. Speed 8192 with an entry of 512 gives velX 4096, and 4096 * 1024 / 512 gives 8192
    * back. A zero entry falls back to a shift by 16.
    */
   private void updateSpeedFromVelocity() {
      int absVelX = Math.abs(this.velX);
      int absVelY = Math.abs(this.velY);
      int absTile;
      if (absVelX > absVelY) {
         absTile = Math.abs(RaceCanvas.timeTable[this.heading * 2]);
         if (absTile != 0) {
            this.speed = (short)(absVelX * 1024 / absTile);
         } else {
            this.speed = (short)(absVelX * 1024 >> 16);
         }
      } else {
         absTile = Math.abs(RaceCanvas.timeTable[this.heading * 2 + 1]);
         if (absTile != 0) {
            this.speed = (short)(absVelY * 1024 / absTile);
         } else {
            this.speed = (short)(absVelY * 1024 >> 16);
         }
      }

   }

   /**
    * A slide (turnType 2) lasts slideCount frames. Otherwise the car spins: it loses brakeRate
    * each frame and takes one of four spin frames every stepLength frames. stepLength grows by one
    * every 8 steps, so the spin slows. At segmentLimit steps or zero speed it halts, waits 7
    * frames, then returns to the checkpoint unless finished.
    */
   private void updateTurn() {
      if (this.turning) {
         if (this.turnType == 2) {
            --this.slideCount;
            if (this.slideCount == 0) {
               this.turning = false;
               this.turnType = 0;
               this.frameIndex = this.heading;
            }
         } else if (this.stopCount == 0) {
            // brakeRate was the starting speed divided by the tier's divisor, so without other
            // losses the spin reaches zero after about that many frames.
            this.speed = (short)(this.speed - this.brakeRate);
            if (this.speed < 0) {
               this.speed = 0;
            }

            this.updateVelocity();
            ++this.stepTick;
            if (this.stepTick == this.stepLength) {
               this.stepTick = 0;
               ++this.stepTotal;
               ++this.animFrame;
               // With stepLength 2, steps 1 to 8 take 2 frames each and steps 9 to 16 take 3.
               if (this.stepTotal % 8 == 0) {
                  ++this.stepLength;
               }

               ++this.animPhase;
               if (this.animPhase == 4) {
                  this.animPhase = 0;
               }

               this.loadFrame(this.animPhase);
               if (this.stepTotal == this.segmentLimit || this.speed == 0) {
                  this.stopCount = 7;
                  this.speed = 0;
                  this.updateVelocity();
               }
            }
         } else {
            --this.stopCount;
            if (this.stopCount == 0) {
               this.turning = false;
               if (!this.finished) {
                  // put the car back on the last checkpoint
                  this.lockedHeading = this.nextHeading;
                  this.heading = this.nextHeading;
                  this.angle = (short)(this.heading * 10);
                  this.displayAngle = this.angle;
                  this.frameIndex = this.nextHeading;
                  this.turnType = 0;
                  this.wideTurn = false;
                  this.controlMode = 0;
                  RaceCanvas.showTrackImage = false;
                  // Track commands resume after the checkpoint, and sampleSurface reloads the
                  // tiles at the respawn point.
                  dataPos = this.savedPos;
                  this.worldX = this.startX << 16;
                  this.worldY = this.startY << 16;
                  this.sampleSurface();
                  RaceCanvas.backgroundDirty = true;
               }
            }
         }
      }

   }

   /**
    * Starts a spin or slide when the car is on a trigger tile (codes 3 to 18) and not jumping.
    * During a turn, the tile code already being handled is passed over unless findNextCode finds
    * another trigger code under the car. Each candidate code goes to pickTargetHeading, and
    * findNextCode moves on to the next one when it is refused.
    */
   private void tryStartTurn() {
      if (!this.jumping) {
         this.nextIndex = 0;
         if (this.surfaceCode >= 3 && this.surfaceCode < 19) {
            if (!this.turning || this.surfaceCode != this.lastCode || this.findNextCode(this.nextIndex)) {
               do {
                  if (this.pickTargetHeading()) {
                     this.lastCode = this.surfaceCode;
                     if (this.turnType == 1) {
                        this.wideTurn = true;
                     } else {
                        this.animPhase = 0;
                     }

                     // Circular distance between heading and target, 0 to 16: heading 2 and target
                     // 30 give 28, folded to 4.
                     byte angleDiff = (byte)Math.abs(this.heading - this.targetHeading);
                     if (angleDiff >= 16) {
                        angleDiff = (byte)((angleDiff - 32) * -1);
                     }

                     // Distances of 8 or more reverse the target by 16 headings: 8 to 11 spin, 12
                     // to 15 slide unless wideTurn is set, and 16 does nothing. Distances of 4 to
                     // 7 spin, 1 to 3 slide unless wideTurn is set, and 0 does nothing.
                     if (angleDiff >= 8) {
                        if (angleDiff < 12) {
                           this.turnType = 1;
                        } else {
                           if (angleDiff >= 16) {
                              return;
                           }

                           if (this.wideTurn) {
                              this.turnType = 1;
                           } else {
                              this.turnType = 2;
                           }
                        }

                        this.targetHeading += 16;
                        if (this.targetHeading >= 32) {
                           this.targetHeading -= 32;
                        }
                     } else if (angleDiff >= 4) {
                        this.turnType = 1;
                     } else {
                        if (angleDiff <= 0) {
                           return;
                        }

                        if (this.wideTurn) {
                           this.turnType = 1;
                        } else {
                           this.turnType = 2;
                        }
                     }

                     this.turning = true;
                     // Side 1 when the target is 16 or more steps upward, otherwise side 2;
                     // heading 20 with target 12 gives rel 24 and side 1.
                     byte rel = (byte)(this.targetHeading - this.heading);
                     if (rel < 0) {
                        rel += 32;
                     }

                     if (!this.wideTurn) {
                        if (rel >= 16) {
                           this.side = 1;
                        } else {
                           this.side = 2;
                        }
                     }

                     // Finds the 4-heading sector of the target: corner 0 holds 30, 31, 0 and 1,
                     // corner 1 holds 2 to 5, and so on; target 7 falls in corner 2 (6 to 9).
                     byte lo = 30;
                     byte hi = 2;

                     for(byte c = 0; c < 8; ++c) {
                        if (lo < hi ? this.targetHeading >= lo && this.targetHeading < hi : this.targetHeading >= lo || this.targetHeading < hi) {
                           this.cornerIndex = c;
                           break;
                        }

                        lo += 4;
                        if (lo > 31) {
                           lo = (byte)(lo - 32);
                        }

                        hi += 4;
                     }

                     // Slide: frame and manipulation come from slideFrames for this corner and
                     // side, it lasts three frames, and a third of the speed is lost (12000
                     // becomes 8000).
                     if (this.turnType == 2) {
                        RaceCanvas.vibrate(200);
                        if (this.side == 2) {
                           this.frameIndex = (byte)Constants.slideFrames[this.cornerIndex][2];
                           this.manipulation = Constants.slideFrames[this.cornerIndex][3];
                        } else {
                           this.frameIndex = (byte)Constants.slideFrames[this.cornerIndex][0];
                           this.manipulation = Constants.slideFrames[this.cornerIndex][1];
                        }

                        this.slideCount = 3;
                        this.speed -= this.speed / 3;
                     } else {
                        RaceCanvas.vibrate(500);
                        // A fresh spin takes its step length, step limit and brake divisor from
                        // turnParams for the speed tier; a spin that continues a wide turn only
                        // reloads its current phase.
                        if (!this.wideTurn) {
                           this.loadFrame((byte)0);
                           byte seg = this.speedTier();
                           this.stepLength = Constants.turnParams[seg * 3];
                           this.segmentLimit = Constants.turnParams[seg * 3 + 1];
                           this.brakeRate = (short)(this.speed / Constants.turnParams[seg * 3 + 2]);
                           this.stepTick = 0;
                           this.stepTotal = 0;
                        } else {
                           this.loadFrame(this.animPhase);
                        }
                     }

                     // The car travels on the new heading at once; spins and slides change only
                     // the drawn frame.
                     this.heading = this.targetHeading;
                     this.angle = (short)(this.heading * 10);
                     this.stopSteering();
                     this.updateVelocity();
                     return;
                  }
               } while(this.findNextCode(this.nextIndex));

            }
         }
      }
   }

   /**
    * Counts forward steps from from to to, 0 to 31; 30 to 2 is 4. to must lie in 0 to 31, or the
    * loop never ends.
    */
   private byte stepsDownHeading(byte from, byte to) {
      byte count = 0;
      while (from != to) {
         from = this.stepsUpHeading(from, (byte)1);
         ++count;
      }

      return count;
   }

   /**
    * Counts backward steps; 2 to 30 is 4. The same range rule holds.
    */
   private byte stepsDownTo(byte from, byte to) {
      byte count = 0;
      while (from != to) {
         from = this.stepsBackHeading(from, (byte)1);
         ++count;
      }

      return count;
   }

   /**
    * Returns true once pos is past the limit in the flag's direction: below the limit when the top
    * bit of flag is clear, above it when set. Equal counts as not past. Bit 13 is the sign of the
    * limit, so low bits 16380 stand for -4.
    */
   private boolean isInsideSegment(short pos, short edge, short flag) {
      short limit;
      // 14-bit signed limit
      if ((edge & 8192) != 0) {
         limit = (short)(edge | '쀀');
      } else {
         limit = (short)(edge & 16383);
      }

      if ((flag & '耀') == 0) {
         if (pos >= limit) {
            return false;
         }
      } else if (pos <= limit) {
         return false;
      }

      return true;
   }

   /**
    * Runs only in target-point mode (1) or heading-command mode (2). It sets offCourse and
    * collisionCode, which the next update uses as moveStep.
    */
   private void checkCourse() {
      this.offCourse = false;
      if (this.controlMode != 0) {
         if (this.controlMode != 2) {
            short px = (short)(this.worldX >> 16);
            if (px >= 768) {
               px = (short)(px - 768);
            }

            short py = (short)(this.worldY >> 16);
            short x = (short)(py + px);
            short y = (short)(py - px);
            int dx = x - this.targetX;
            int dy = y - this.targetY;
            int square = dx * dx + dy * dy;
            byte range;
            // Distance band from the squared distance, compared with the three rangeLimits entries
            // for rangeIndex: band 0 is nearest and band 3 lies beyond the last entry.
            if (square < Constants.rangeLimits[this.rangeIndex * 3]) {
               range = 0;
            } else if (square < Constants.rangeLimits[this.rangeIndex * 3 + 1]) {
               range = 1;
            } else if (square < Constants.rangeLimits[this.rangeIndex * 3 + 2]) {
               range = 2;
            } else {
               range = 3;
            }

            // When dx is 0, collisionCode keeps its old value and offCourse stays false.
            if (dx == 0) {
               return;
            }

            // quadrant offset, then the slope picks the sector inside it
            byte sectorIndex = 0;
            if (dx > 0) {
               if (dy < 0) {
                  dy = -dy;
                  sectorIndex = (byte)(sectorIndex + 18);
               }
            } else {
               dx = -dx;
               sectorIndex = (byte)(sectorIndex + 36);
               if (dy < 0) {
                  dy = -dy;
               } else {
                  sectorIndex = (byte)(sectorIndex + 18);
               }
            }

            // dy * 256 / dx, so a slope of 1 gives 256. Each slopeLimits entry at or below the
            // slope adds 2, up to 9 of them; the main table reads the even index and the
            // alternative table index + 1.
            short slope = (short)(dy * 256 / dx);
            int k = 0;

            while(k < 9 && slope >= Constants.slopeLimits[k]) {
               sectorIndex = (byte)(sectorIndex + 2);
               ++k;
            }

            // Near the target the aim is pulled back (2 steps in band 0, 1 in band 1), and far
            // from it the aim is pushed forward (1 in band 2, 2 in band 3); the alternative table
            // mirrors the directions.
            if (this.useAltTable == 0) {
               byte sector = Constants.sectorHeadings[sectorIndex];
               byte target;
               if (range == 0) {
                  target = this.stepsBackHeading(sector, (byte)2);
               } else if (range == 1) {
                  target = this.stepsBackHeading(sector, (byte)1);
               } else if (range == 3) {
                  target = this.stepsUpHeading(sector, (byte)2);
               } else {
                  target = this.stepsUpHeading(sector, (byte)1);
               }

               // A target 1 to 15 steps ahead means the car must still turn. collisionCode 16
               // gives a large moveStep, or 3 if the key is held. Being more than 2 steps off also
               // sets offCourse, which blocks acceleration and applies applyOffCoursePenalty.
               byte dist = this.stepsDownHeading(this.heading, target);
               if (dist < 16 && dist != 0) {
                  if (RaceCanvas.keyCode == 54) {
                     this.collisionCode = 3;
                     return;
                  }

                  if (dist > 2) {
                     this.offCourse = true;
                  }

                  this.collisionCode = 16;
                  return;
               }

               if (RaceCanvas.keyCode == 54) {
                  this.collisionCode = 3;
                  return;
               }

               this.collisionCode = 0;
            } else {
               byte sector = Constants.sectorHeadings[sectorIndex + 1];
               byte target;
               if (range == 0) {
                  target = this.stepsUpHeading(sector, (byte)2);
               } else if (range == 1) {
                  target = this.stepsUpHeading(sector, (byte)1);
               } else if (range == 3) {
                  target = this.stepsBackHeading(sector, (byte)2);
               } else {
                  target = this.stepsBackHeading(sector, (byte)1);
               }

               byte dist = this.stepsDownTo(this.heading, target);
               if (dist < 16 && dist != 0) {
                  if (RaceCanvas.keyCode == 52) {
                     this.collisionCode = 3;
                     return;
                  }

                  if (dist > 2) {
                     this.offCourse = true;
                  }

                  this.collisionCode = 16;
                  return;
               }

               if (RaceCanvas.keyCode == 52) {
                  this.collisionCode = 3;
                  return;
               }

               this.collisionCode = 0;
            }
         } else if (this.steerState != 0) {
            byte dist;
            if (this.useAltTable == 0) {
               dist = this.stepsDownHeading(this.heading, this.destHeading);
               if (dist < 16 && dist != 0) {
                  if (RaceCanvas.keyCode == 54) {
                     this.collisionCode = 1;
                  } else {
                     this.collisionCode = 12;
                  }
               } else if (RaceCanvas.keyCode == 54) {
                  this.collisionCode = 3;
               } else {
                  this.collisionCode = 0;
                  this.heading = this.destHeading;
                  this.angle = (short)(this.heading * 10);
                  this.updateVelocity();
               }
            } else {
               dist = this.stepsDownTo(this.heading, this.destHeading);
               if (dist < 16 && dist != 0) {
                  if (RaceCanvas.keyCode == 52) {
                     this.collisionCode = 1;
                  } else {
                     this.collisionCode = 12;
                  }
               } else if (RaceCanvas.keyCode == 52) {
                  this.collisionCode = 3;
               } else {
                  this.collisionCode = 0;
                  this.heading = this.destHeading;
                  this.angle = (short)(this.heading * 10);
                  this.updateVelocity();
               }
            }
         } else {
            // Heading mode ends once steering stops, and destHeading becomes the heading that free
            // mode drifts back to.
            this.controlMode = 0;
            this.lockedHeading = this.destHeading;
         }
      }
   }

   /**
    * State machine for the frame lean. In state 1 the same-side key keeps steering; anything else
    * moves to state 2, unless the frame already matches the heading. State 2 turns the frame back
    * by up to 2 steps a frame and returns to state 1 if the same-side key is pressed again. From
    * state 0, steering starts only outside free mode.
    */
   private void updateSteering() {
      if (this.steerState == 1) {
         if (RaceCanvas.keyCode == 54) {
            if (this.steerSide == 1) {
               this.steerRight();
            } else if (this.heading == this.frameIndex) {
               this.stopSteering();
            } else {
               this.steerState = 2;
               this.alignFrameDown();
            }
         } else if (RaceCanvas.keyCode == 52) {
            if (this.steerSide == 2) {
               this.steerLeft();
            } else if (this.heading == this.frameIndex) {
               this.stopSteering();
            } else {
               this.steerState = 2;
               this.alignFrameUp();
            }
         } else if (this.heading == this.frameIndex) {
            this.stopSteering();
         } else {
            this.steerState = 2;
            this.alignFrame();
         }
      } else if (this.steerState == 2) {
         if (RaceCanvas.keyCode == 54) {
            if (this.steerSide == 1) {
               this.steerState = 0;
               this.startSteering();
            } else {
               this.alignFrameDown();
            }
         } else if (RaceCanvas.keyCode == 52) {
            if (this.steerSide == 2) {
               this.steerState = 0;
               this.startSteering();
            } else {
               this.alignFrameUp();
            }
         } else {
            this.alignFrame();
         }
      } else if (this.controlMode != 0) {
         this.startSteering();
      }

   }

   private void stopSteering() {
      this.steerState = 0;
      this.wheelCount = 0;
      this.moveAccum = 0;
      this.stepIndex = 0;
   }

   /**
    * Speed tiers sit at half, two thirds and five sixths of 17408 (8704, 11605, 14506). The method
    * also seeds animFrame with 24, 16, 8 or 0, so a jump reads a different part of the offset
    * tables.
    */
   private byte speedTier() {
      int tier = 0;
      this.animFrame = 24;
      if (this.speed > 14506) {
         tier = 3;
         this.animFrame = 0;
      } else if (this.speed > 11605) {
         tier = 2;
         this.animFrame = 8;
      } else if (this.speed > 8704) {
         tier = 1;
         this.animFrame = 16;
      }

      return (byte)tier;
   }

   /**
    * Tile code at pixel (x, y). The map is 24 cells of 32 pixels across; each cell is a byte
    * index, read unsigned, to 16 codes for its 4 by 4 grid of 8-pixel tiles. For (45, 77): column
    * 1, row 1, cell 2 * 24 + 1 = 49, entry 49 * 16 + 5. Only the low 5 bits are kept.
    */
   private byte getTileAt(short x, short y) {
      int col = x % 32 / 8;
      int row = y % 32 / 8 * 4;
      int mapIdx = RaceCanvas.tileData[y / 32 * 24 + x / 32];
      if (mapIdx < 0) {
         mapIdx += 256;
      }

      return (byte)(RaceCanvas.tileBuffer[mapIdx * 4 * 4 + row + col] & 0x1f);
   }

   /**
    * In free mode, keys turn the heading directly by moveStep. In the other modes, updateSteering
    * has already moved the car to state 1 when key 52 or 54 is held, so this part does not run.
    * With no key, free mode eases back 7 units a frame toward lockedHeading the short way round:
    * heading 2 with lockedHeading 30 turns down through 1, 0 and 31.
    */
   private void autoSteer() {
      if (this.steerState == 0 && this.speed != 0 && !this.turning && !this.jumping) {
         if (RaceCanvas.keyCode == 54 && !this.finished) {
            this.turnLeft(this.moveStep);
         } else if (RaceCanvas.keyCode == 52 && !this.finished) {
            this.turnRight(this.moveStep);
         } else if (this.controlMode == 0 && this.heading != this.lockedHeading) {
            if (this.heading > this.lockedHeading) {
               if (this.heading - this.lockedHeading < 16) {
                  this.turnLeft((short)7);
               } else {
                  this.turnRight((short)7);
               }
            } else if (this.lockedHeading - this.heading < 16) {
               this.turnRight((short)7);
            } else {
               this.turnLeft((short)7);
            }
         }
      }

   }

   /**
    * Places the car at a pixel position, stopped and facing heading 16, and clears the finish
    * flag.
    */
   public void setStart(short x, short y) {
      this.worldX = x << 16;
      this.worldY = y << 16;
      this.frameIndex = 16;
      this.heading = this.frameIndex;
      this.destHeading = this.frameIndex;
      this.lockedHeading = this.frameIndex;
      this.angle = (short)(this.heading * 10);
      this.displayAngle = this.angle;
      this.speed = 0;
      this.updateVelocity();
      this.finished = false;
      this.pendingMarks = 0;
   }

   /**
    * Samples the 2 by 2 tiles nearest a point 8 pixels above and left of the car, shifted by the
    * frame's offset. The point is rounded to the nearest 8-pixel line: x 21 gives base 16, moved
    * to 24 because 5 is at least 4, so the tiles starting at 24 and 32 are read. x wraps at 768,
    * while a point above the map stops the car instead.
    */
   private void sampleSurface() {
      short tileX = (short)((this.worldX >> 16) - 8 - Constants.frameOffsets[this.frameIndex * 2]);
      if (tileX >= 768) {
         tileX = (short)(tileX - 768);
      } else if (tileX < 0) {
         tileX = (short)(tileX + 768);
      }

      short tileY = (short)((this.worldY >> 16) - 8 - Constants.frameOffsets[this.frameIndex * 2 + 1]);
      if (tileY < 0) {
         this.speed = 0;
         this.updateVelocity();
      } else {
         byte offX = (byte)(tileX % 8);
         byte offY = (byte)(tileY % 8);
         short baseX = (short)(tileX / 8 * 8);
         short baseY = (short)(tileY / 8 * 8);
         if (offY >= 4) {
            baseY += 8;
         }

         if (offX >= 4) {
            baseX = (short)RaceCanvas.addWrap768(baseX, 8);
         }

         pixelTiles[0] = this.getTileAt(baseX, baseY);
         pixelTiles[1] = this.getTileAt((short)RaceCanvas.addWrap768(baseX, 8), baseY);
         pixelTiles[2] = this.getTileAt(baseX, (short)(baseY + 8));
         pixelTiles[3] = this.getTileAt((short)RaceCanvas.addWrap768(baseX, 8), (short)(baseY + 8));
         this.surfaceCode = 2;

         // keep the highest-priority surface under the car
         for(int i = 0; i < 4; ++i) {
            if (Constants.surfacePriority[pixelTiles[i]] > Constants.surfacePriority[this.surfaceCode]) {
               this.surfaceCode = pixelTiles[i];
            }
         }

      }
   }

   /**
    * Order matters. The surface is sampled first, so turns see this frame's tiles. offsetX/Y and
    * frameHeading are read before steering and speed change, so sparks and tire marks use last
    * frame's motion. The move happens after every speed change, so checkCourse and the track
    * commands see the new position. The collisionCode set there becomes next frame's moveStep.
    */
   public void update() {
      this.sampleSurface();
      this.updateTurn();
      this.tryStartTurn();
      // Free mode steers by 5 units, half a heading, per frame; the other modes use the code that
      // checkCourse chose last frame.
      if (this.controlMode == 0) {
         this.moveStep = 5;
      } else {
         this.moveStep = this.collisionCode;
      }

      this.frameHeading = this.heading;
      this.offsetX = (short)(this.velX >> 16);
      this.offsetY = (short)(this.velY >> 16);
      this.updateSpeedFromVelocity();
      this.updateSteering();
      this.autoSteer();
      this.updateSpeed();
      this.updateSparks();
      this.applyOffCoursePenalty();
      this.updateJump();
      this.spawnSparks();
      this.worldX += this.velX;
      this.worldY += this.velY;
      this.checkCourse();
      this.processTrackCommands();
   }

   /**
    * Advances each live spark one frame and moves it. A spark born at frame 0 is cleared on
    * reaching 2 and one born at 2 on reaching 4, so each spark is drawn twice.
    */
   private void updateSparks() {
      for(int i = 0; i < 4; ++i) {
         if ((this.sparks[i][0] & '耀') != 0) {
            this.sparks[i][0]++;
            this.sparks[i][1] += this.sparks[i][3];
            this.sparks[i][2] += this.sparks[i][4];
            // The finish clears all sparks at once.
            if ((this.sparks[i][0] & 7) == 2 || (this.sparks[i][0] & 7) == 4 || this.finished) {
               this.sparks[i][0] = 0;
            }
         }
      }

   }

   /**
    * When bit 13 is clear, moves past the whole command and returns true, ending the record. With
    * bit 13 set it moves one word less, so that dataPos + 1 lands on the chained command: a
    * chained 4-word target command at 10 leaves dataPos at 13, and the next type word is read at
    * 14.
    */
   private boolean advanceData(short cmd, byte step) {
      if ((cmd & 24576) == 0) {
         dataPos += step;
         return true;
      } else {
         dataPos += step - 1;
         return false;
      }
   }

   /**
    * The last drawImage argument is the DirectGraphics manipulation, taken from frameSprites[f][1]
    * or manipulation. In a wide turn the body shakes by shakeOffsets unless the car is stopped.
    */
   public void draw() {
      if (this.turning) {
         byte frame;
         byte offset;
         // A spin's shadow comes from turnFrames for its side and shakes by shakeOffsets, while a
         // slide uses frame cornerIndex * 4 with no shake. The body is the frameIndex image, drawn
         // with the manipulation set by loadFrame or slideFrames, and the shadow sits 2 pixels
         // right of and below it before the offset.
         if (this.turnType == 1) {
            if (this.side == 1) {
               frame = Constants.turnFrames[this.cornerIndex * 2];
            } else {
               frame = Constants.turnFrames[this.cornerIndex * 2 + 1];
            }

            offset = Constants.shakeOffsets[this.animFrame];
            if (this.speed == 0) {
               offset = 0;
            }

            if (this.animFrame % 8 == 0) {
               RaceCanvas.vibrate(200);
            }
         } else {
            frame = (byte)(this.cornerIndex * 4);
            offset = 0;
         }

         RaceCanvas.directGraphics.drawImage(RaceCanvas.shadowSprites.images[Constants.frameSprites[frame][0]], this.screenX - 6 - Constants.frameOffsets[frame * 2] + offset, this.screenY - 6 - Constants.frameOffsets[frame * 2 + 1] + offset, 0, Constants.frameSprites[frame][1]);
         RaceCanvas.directGraphics.drawImage(RaceCanvas.carSprites.images[this.frameIndex], this.screenX - 8 - Constants.frameOffsets[frame * 2], this.screenY - 8 - Constants.frameOffsets[frame * 2 + 1], 0, this.manipulation);
      } else if (this.jumping) {
         int i = 0;
         byte offset;
         // The shadow moves away from the body by the offset while the body stays put.
         if (this.flashPhase) {
            offset = Constants.flashOffsets[this.animFrame];
         } else {
            offset = Constants.shakeOffsets[this.animFrame];
         }

         if (this.animFrame % 8 == 0) {
            RaceCanvas.vibrate(200);
         }

         RaceCanvas.directGraphics.drawImage(RaceCanvas.shadowSprites.images[Constants.frameSprites[this.frameIndex][0]], this.screenX - 6 - Constants.frameOffsets[this.frameIndex * 2] + offset, this.screenY - 6 - Constants.frameOffsets[this.frameIndex * 2 + 1] + offset, 0, Constants.frameSprites[this.frameIndex][1]);
         RaceCanvas.directGraphics.drawImage(RaceCanvas.carSprites.images[Constants.frameSprites[this.frameIndex][0]], this.screenX - 8 - Constants.frameOffsets[this.frameIndex * 2], this.screenY - 8 - Constants.frameOffsets[this.frameIndex * 2 + 1], 0, Constants.frameSprites[this.frameIndex][1]);
      } else {
         RaceCanvas.directGraphics.drawImage(RaceCanvas.carSprites.images[Constants.frameSprites[this.frameIndex][0]], this.screenX - 8 - Constants.frameOffsets[this.frameIndex * 2], this.screenY - 8 - Constants.frameOffsets[this.frameIndex * 2 + 1], 0, Constants.frameSprites[this.frameIndex][1]);
      }

   }

   /**
    * Snow only. Marks are drawn at both wheels when slow, while steering, or once after the
    * finish frame change. Like sparks, they sit 32 pixels lower than world minus camera.
    */
   public void drawTireMarks() {
      if (!this.turning && RaceCanvas.loadedGround == 1 && !this.jumping && (this.speed > 0 && this.speed < 5120 || this.steerState == 1 || this.pendingMarks == 1)) {
         this.pendingMarks = 0;

         for(int i = 0; i < 2; ++i) {
            if (i == 0) {
               // Mark images sit 9 entries after the body image in carSprites; frameHeading picks
               // their image and shift, and frameIndex picks the wheel point.
               RaceCanvas.directGraphics.drawImage(RaceCanvas.carSprites.images[9 + Constants.frameSprites[this.frameHeading][0]], (this.worldX >> 16) + Constants.leftWheelOffsets[this.frameIndex * 2] - 8 + Constants.tireMarkOffsets[this.frameHeading * 2] - RaceCanvas.cameraX, (this.worldY >> 16) + Constants.leftWheelOffsets[this.frameIndex * 2 + 1] - 8 + Constants.tireMarkOffsets[this.frameHeading * 2 + 1] - RaceCanvas.cameraY + 32, 0, Constants.frameSprites[this.frameHeading][1]);
            } else {
               RaceCanvas.directGraphics.drawImage(RaceCanvas.carSprites.images[9 + Constants.frameSprites[this.frameHeading][0]], (this.worldX >> 16) + Constants.rightWheelOffsets[this.frameIndex * 2] - 8 + Constants.tireMarkOffsets[this.frameHeading * 2] - RaceCanvas.cameraX, (this.worldY >> 16) + Constants.rightWheelOffsets[this.frameIndex * 2 + 1] - 8 + Constants.tireMarkOffsets[this.frameHeading * 2 + 1] - RaceCanvas.cameraY + 32, 0, Constants.frameSprites[this.frameHeading][1]);
            }
         }

      }
   }

   /**
    * Draws each live spark using the image index held in the low 14 bits of its flag word.
    */
   public void drawSparks(Graphics graphics) {
      for(int i = 0; i < 4; ++i) {
         if ((this.sparks[i][0] & '耀') != 0) {
            graphics.drawImage(RaceCanvas.hudSprites.images[this.sparks[i][0] & 16383], this.sparks[i][1] - RaceCanvas.cameraX, this.sparks[i][2] - RaceCanvas.cameraY + 32, 0);
         }
      }

   }

   /**
    * Scans pixelTiles from start for a trigger code (3 to 18) other than surfaceCode. On a hit,
    * that code becomes surfaceCode and the next scan resumes after it; with no hit and start at
    * most 4, nextIndex ends at 4.
    */
   private boolean findNextCode(byte start) {
      int i;
      for(i = start; i < 4; ++i) {
         byte code = pixelTiles[i];
         if (code != this.surfaceCode && code >= 3 && code < 19) {
            this.surfaceCode = code;
            this.nextIndex = (byte)(i + 1);
            return true;
         }
      }

      this.nextIndex = (byte)i;
      return false;
   }

   /**
    * cornerFrames holds two rows per corner, side 1 then side 2, each a list of frame and
    * manipulation pairs by phase; phase 2 of corner 3 on side 2 reads row 7, entries 4 and 5.
    */
   private void loadFrame(byte index) {
      if (this.side == 1) {
         this.frameIndex = (byte)Constants.cornerFrames[this.cornerIndex * 2][index * 2];
         this.manipulation = Constants.cornerFrames[this.cornerIndex * 2][index * 2 + 1];
      } else {
         this.frameIndex = (byte)Constants.cornerFrames[this.cornerIndex * 2 + 1][index * 2];
         this.manipulation = Constants.cornerFrames[this.cornerIndex * 2 + 1][index * 2 + 1];
      }

   }

   /**
    * Converts speed and the heading's timeTable pair to a 16.16 step: speed 8192 with an entry of
    * 512 gives 4096. The y term is negated, so a positive table entry moves the car toward smaller
    * worldY.
    */
   private void updateVelocity() {
      this.velX = this.speed * RaceCanvas.timeTable[this.heading * 2] / 1024;
      this.velY = -(this.speed * RaceCanvas.timeTable[this.heading * 2 + 1]) / 1024;
   }

   /**
    * Turns the drawn frame down by up to 2 steps toward the heading; reaching it ends steering and
    * clears both accumulators, while stepIndex waits for startSteering or stopSteering to clear
    * it.
    */
   private void alignFrameDown() {
      for(int i = 0; i < 2; ++i) {
         this.frameIndex = this.stepsBackHeading(this.frameIndex, (byte)1);
         if (this.frameIndex == this.heading) {
            this.steerState = 0;
            this.wheelCount = 0;
            this.moveAccum = 0;
            break;
         }
      }

   }

   /**
    * Does the same as alignFrameDown, stepping the frame up.
    */
   private void alignFrameUp() {
      for(int i = 0; i < 2; ++i) {
         this.frameIndex = this.stepsUpHeading(this.frameIndex, (byte)1);
         if (this.frameIndex == this.heading) {
            this.steerState = 0;
            this.wheelCount = 0;
            this.moveAccum = 0;
            break;
         }
      }

   }

   /**
    * After side 1 (steerRight, frame below the heading) the frame comes back up; after side 2 it
    * comes down.
    */
   private void alignFrame() {
      if (this.steerSide == 1) {
         this.alignFrameUp();
      } else {
         this.alignFrameDown();
      }

   }

   /**
    * Target-point mode only: while checkCourse finds the car more than 2 headings off its aim, it
    * loses 270 a frame down to 5120 and restarts the acceleration cursor.
    */
   private void applyOffCoursePenalty() {
      if (this.controlMode == 1 && !this.turning && this.offCourse) {
         this.speedStep = 0;
         this.speed -= 270;
         if (this.speed < 5120) {
            this.speed = 5120;
         }

         this.updateVelocity();
      }

   }

   /**
    * animFrame counts up. At 4, 12, 20 and so on the car holds for spinTimer frames, at least one.
    * At each multiple of 8 the jump ends, unless speed is above 8704; then a flash phase starts
    * that holds at 2 and ends the jump at 4.
    */
   private void updateJump() {
      if (this.jumping) {
         if (this.blinkOn) {
            --this.spinTimer;
            if (this.spinTimer <= 0) {
               this.blinkOn = false;
            }
         } else {
            ++this.animFrame;
            if (this.flashPhase) {
               if (this.animFrame == 2) {
                  this.blinkOn = true;
                  this.spinTimer = 1;
               } else if (this.animFrame == 4) {
                  this.flashPhase = false;
                  this.jumping = false;
               }
            } else {
               // Holds at 4, 12, 20, 28 and so on, where animFrame divided by 4 is odd.
               if (this.animFrame % 4 == 0 && (this.animFrame / 4 & 1) != 0) {
                  this.blinkOn = true;
               }

               if (this.animFrame % 8 == 0) {
                  if (this.speed > 8704) {
                     this.flashPhase = true;
                     this.animFrame = 0;
                  } else {
                     this.jumping = false;
                  }
               }
            }
         }
      }

   }

   /**
    * Looks up the target heading for surfaceCode (3 to 18), using wrapTargetHeadings for headings
    * below 4 or from 21 and targetHeadings otherwise. Only a target 0 to 15 steps below the
    * heading is accepted: heading 10 with target 6 gives 4 and is accepted, while heading 2 with
    * target 6 gives 28 and is refused.
    */
   private boolean pickTargetHeading() {
      byte current = this.heading;
      if (this.heading < 4 || this.heading >= 21) {
         this.targetHeading = Constants.wrapTargetHeadings[this.surfaceCode - 3];
      } else {
         this.targetHeading = Constants.targetHeadings[this.surfaceCode - 3];
      }

      if (current < this.targetHeading) {
         current += 32;
      }

      if ((byte)(current - this.targetHeading) < 16) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Begins steering on key code 54 (side 1, steerRight) or 52 (side 2, steerLeft), restarting the
    * frame lean from 0.
    */
   private void startSteering() {
      if (RaceCanvas.keyCode == 54 && !this.turning && !this.jumping) {
         this.steerSide = 1;
         this.steerState = 1;
         this.stepIndex = 0;
         this.steerRight();
      } else if (RaceCanvas.keyCode == 52 && !this.turning && !this.jumping) {
         this.steerSide = 2;
         this.steerState = 1;
         this.stepIndex = 0;
         this.steerLeft();
      }

   }

   /**
    * Subtracts count from a heading, wrapping 0 to 31.
    */
   private byte stepsBackHeading(byte value, byte count) {
      for(int i = 0; i < count; ++i) {
         --value;
         if (value < 0) {
            value += 32;
         }
      }

      return value;
   }

   /**
    * Subtracts from angle and wraps once below 0.
    */
   private void retreatAngle(short amount) {
      this.angle = (short)(this.angle - amount);
      if (this.angle < 0) {
         this.angle = (short)(this.angle + 320);
      }

   }

   /**
    * Steers by lowering angle by moveStep. newHeading is angle rounded to the nearest 10, so 315
    * to 319 round to 32 and wrap to 0. In heading mode the heading follows only while destHeading
    * is still 1 to 15 steps below; once it is reached or passed, the heading snaps to destHeading.
    */
   private void steerRight() {
      this.retreatAngle(this.moveStep);
      byte newHeading = (byte)((this.angle + 5) / 10);
      if (newHeading == 32) {
         newHeading = 0;
      }

      byte step;
      if (this.controlMode == 2) {
         byte dist = this.stepsDownTo(newHeading, this.destHeading);
         if (dist < 16 && dist != 0) {
            if (newHeading != this.heading) {
               this.heading = newHeading;
               this.updateVelocity();
               step = 1;
            } else {
               step = this.moveStep;
               if (step == 0) {
                  step = 1;
               }
            }
         } else {
            this.heading = this.destHeading;
            this.angle = (short)(this.heading * 10);
            this.updateVelocity();
            step = 1;
         }
      } else if (newHeading != this.heading) {
         this.heading = newHeading;
         this.updateVelocity();
         if (this.controlMode == 2) {
            step = 1;
         } else {
            step = 4;
         }
      } else {
         step = this.moveStep;
         if (step == 0) {
            if (this.controlMode == 2) {
               step = 1;
            } else {
               step = 4;
            }
         }
      }

      // step feeds the lean: 4 when the heading changed, otherwise moveStep, or 4 if moveStep is
      // 0, outside heading mode. The drawn frame is heading minus stepIndex, and stepIndex grows
      // only while the frame is less than 4 steps past newHeading and the accumulator has reached
      // 4.
      this.moveAccum += step;
      byte gap = (byte)(newHeading - this.frameIndex);
      if (gap < 0) {
         gap += 32;
      }

      if (gap < 4 && this.moveAccum >= 4) {
         this.moveAccum = 0;
         ++this.stepIndex;
      }

      this.frameIndex = this.stepsBackHeading(this.heading, this.stepIndex);
   }

   /**
    * Does the same as steerRight in the other direction: it raises angle, leans the frame up and
    * counts in wheelCount.
    */
   private void steerLeft() {
      this.advanceAngle(this.moveStep);
      byte newHeading = (byte)((this.angle + 5) / 10);
      if (newHeading == 32) {
         newHeading = 0;
      }

      byte step;
      if (this.controlMode == 2) {
         byte dist = this.stepsDownHeading(newHeading, this.destHeading);
         if (dist < 16 && dist != 0) {
            if (newHeading != this.heading) {
               this.heading = newHeading;
               this.updateVelocity();
               step = 1;
            } else {
               step = this.moveStep;
               if (step == 0) {
                  step = 1;
               }
            }
         } else {
            this.heading = this.destHeading;
            this.angle = (short)(this.heading * 10);
            this.updateVelocity();
            step = 1;
         }
      } else if (newHeading != this.heading) {
         this.heading = newHeading;
         this.updateVelocity();
         if (this.controlMode == 2) {
            step = 1;
         } else {
            step = 4;
         }
      } else {
         step = this.moveStep;
         if (step == 0) {
            if (this.controlMode == 2) {
               step = 1;
            } else {
               step = 4;
            }
         }
      }

      this.wheelCount += step;
      byte gap = (byte)(this.frameIndex - newHeading);
      if (gap < 0) {
         gap += 32;
      }

      if (gap < 4 && this.wheelCount >= 4) {
         this.wheelCount = 0;
         ++this.stepIndex;
      }

      this.frameIndex = this.stepsUpHeading(this.heading, this.stepIndex);
   }

   /**
    * turnRight raises angle and turnLeft lowers it; both then snap heading and frame through
    * refreshAngle.
    */
   private void turnRight(short amount) {
      this.advanceAngle(amount);
      this.refreshAngle();
   }

   private void turnLeft(short amount) {
      this.retreatAngle(amount);
      this.refreshAngle();
   }

   /**
    * Rounds angle to the nearest heading and shows that frame with no lean: angle 314 gives 31,
    * and 315 gives 32, which wraps to 0.
    */
   private void refreshAngle() {
      this.heading = (byte)((this.angle + 5) / 10);
      if (this.heading >= 32) {
         this.heading = 0;
      }

      this.frameIndex = this.heading;
      this.updateVelocity();
   }
}
