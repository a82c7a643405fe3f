/*
 * Moves, steers and draws one rider on a tile map, one step per call to update(). Each step
 * samples the four map cells under the rider, advances any spin or slide, and starts a new one
 * when a heading tile disagrees with the rider's heading. It then applies key turns, acceleration
 * and braking, moves the 16.16 fixed-point position, steers toward script targets and runs any
 * track-script commands whose trigger has fired. Heading is held both as an angle (0..319) and as
 * one of 32 lanes, while seekLane is the heading the sprite shows and can lead lane during a turn.
 * State passes between these steps through instance fields, but trackIndex and samplePixels are
 * static and shared by every Rider; draw, drawBrakeMarks and drawParticles render that state
 * against GameScreen's camera.
 */
import javax.microedition.lcdui.Graphics;

public class Rider
{    
	/**
	 * Progress along the acceleration curve. accelSteps is read at stepPhase / 3, so the cap of 27
	 * keeps that index in 0..9, and 0 means the phase is reseeded from speed.
	 */
	private byte stepPhase;
	/**
	 * Ticks left in a spin (phase 2) before control returns; a spin starts it at 3.
	 */
	public byte pauseTicks;
	/**
	 * Ticks to wait after a slide stops; when it runs out the rider is reset to the last
	 * checkpoint.
	 */
	private byte respawnTicks;
	/**
	 * Raised by the crash nudge in updateSpeed and cleared by drawBrakeMarks.
	 */
	private byte flashCount;
	/**
	 * Slide timing: stepCounter counts ticks up to ticksPerStep, then tileCount counts one step,
	 * and reaching stopTile ends the slide.
	 */
	private byte ticksPerStep;
	private byte tileCount;
	private byte stepCounter;
	public short screenX;
	public short screenY;
	/**
	 * 16.16 fixed point, so the pixel coordinate is posX >> 16; X is folded by 768 where it is
	 * compared with map cells or script positions.
	 */
	public int posX;
	public int posY;
	/**
	 * Respawn point set by script op 2048.
	 */
	private short nextX;
	private short nextY;
	/**
	 * Turn progress for steerRightStep; 4 accumulated units can add one lane of lead to
	 * turnCounter.
	 */
	private byte rightTurnAccum;
	/**
	 * 1 or 2, the side a slide or spin turns to; it picks columns of spinFrames and rows of
	 * cornerFrames and turnFrames.
	 */
	private byte turnSide;
	/**
	 * 0 idle, 1 a key turn in progress, 2 seekLane easing back to lane after the key changed or
	 * was released.
	 */
	public byte turnState;
	/**
	 * Travel heading, 0..31; velocity is always derived from lane, and angle is kept near lane *
	 * 10.
	 */
	private byte lane;
	/**
	 * Heading read from a heading tile by isInRange; for large deviations it is flipped by 16
	 * lanes before it becomes lane.
	 */
	private byte targetLane;
	/**
	 * Heading from script op 512, reused as the facing after a slide respawn.
	 */
	private byte pendingLane;
	private byte steerDirFlag;
	/**
	 * Heading that steerTowardLane pulls lane back to in mode 0 when no key is held.
	 */
	private byte homeLane;
	/**
	 * lane at the start of the tick, used by drawBrakeMarks for its frame and mark offsets.
	 */
	private byte prevLane;
	/**
	 * Frame counter for the jump, slide and particle timing; pickSpeedLevel also seeds it.
	 */
	private byte animFrame;
	private byte sampleIndex;
	/**
	 * Surface types of the 2x2 cells sampled by updateSamplePoints; static, so shared by every
	 * Rider.
	 */
	public static byte[] samplePixels = new byte[4];
	/**
	 * Heading tile that last started a spin or slide, so that staying on it does not retrigger.
	 */
	private byte lastTriggerTile;
	/**
	 * Highest-priority surface under the rider, or, inside checkNearbyTargets, the heading tile
	 * being tested.
	 */
	private byte currentTile;
	public boolean blinkOn;
	/**
	 * Heading used for the sprite, the wheel offsets and the cell samples; during a steered turn
	 * it leads lane by turnCounter lanes.
	 */
	public byte seekLane;
	private byte turnCounter;
	/**
	 * Index into brakeSteps, one higher per coasting tick, up to 9.
	 */
	private byte brakeStep;
	/**
	 * Set by updateSteering when the mode-1 heading is more than 2 lanes off; updateSpeed and
	 * applyBump read it on the next tick.
	 */
	private boolean bumped;
	/**
	 * 1 for a key-54 turn (angle falling), 2 for a key-52 turn (angle rising).
	 */
	private byte steerMode;
	private byte leftTurnAccum;
	/**
	 * Turn step that updateSteering works out for the next tick; update copies it into sampleRate
	 * when mode is not 0.
	 */
	private byte nextState;
	/**
	 * Scalar speed, 0..17408 while accelerating; velX and velY are derived from it and lane.
	 */
	public short speed;
	/**
	 * Four particle slots of {state, x, y, vx, vy}. Bit 15 of state marks a live slot and the low
	 * bits are its frame counter.
	 */
	private short[][] particles = new short[][] {
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0}
	};
	/**
	 * Script position saved by op 2048 and restored into trackIndex on respawn.
	 */
	private short trackSlot;
	/**
	 * Index of the current trigger entry in GameScreen.trackScript; static, so shared by every
	 * Rider.
	 */
	public static short trackIndex;
	private byte targetSlot;
	public boolean finished;
	/**
	 * Chooses the triple of squared-distance thresholds in rangeLimits that mode 1 uses.
	 */
	private byte ringIndex;
	public boolean slowFlag;
	/**
	 * 0 free driving, 1 steering toward the script point targetX/targetY, 2 turning toward
	 * targetSeekLane.
	 */
	private byte mode;
	/**
	 * Per-tick speed loss during a jump, taken from the low byte of op 1280.
	 */
	private short fixedSpeed;
	public boolean jumping;
	private byte targetSeekLane;
	private byte blinkTicks;
	private byte stopTile;
	/**
	 * Added to posX and posY every tick, at the same fixed-point scale.
	 */
	private int velX;
	private int velY;
	/**
	 * Per-tick speed loss in a slide: the entry speed divided by a turnParams divisor.
	 */
	private short stepOffset;
	/**
	 * Angle step, in tenths of a lane, that key turns use this tick; it is 5 in mode 0.
	 */
	private byte sampleRate;
	/**
	 * Whole-pixel velocity captured at the start of the tick, used to place and move particles.
	 */
	private short velXShort;
	private short velYShort;
	public short angle;
	public short viewAngle;
	/**
	 * 0 normal, 1 slide, 2 spin.
	 */
	public byte phase;
	/**
	 * Which of 8 four-lane sectors targetLane falls in; selects rows of the spin, corner and turn
	 * tables.
	 */
	private byte curveIndex;
	private short targetFrame;
	/**
	 * Script target point in the rotated axes y + x and y - x.
	 */
	private short targetX;
	public boolean inTurn;
	private boolean wasTurning;
	private short targetY;
	
	
	/**
	 * Accelerates unless key 5 is held at 5120 or more, the rider has finished, or a jump is on.
	 * During a spin or slide (inTurn) speed is left alone.
	 */
	private void updateSpeed() {
		if ( inTurn
		   || ( ( GameScreen.keyCode != 53 || speed < 5120 ) && !finished && !jumping ) ) {
			if ( !bumped && !inTurn && !jumping ) {
				 brakeStep = 0;
				if(stepPhase == 0 )  {
					// Reseeds the phase from speed: speed 8704 gives 5 - 2 = 3, so stepPhase 9 and
					// accelSteps[3], while a stopped rider gets stepPhase 15.
					stepPhase = (byte)(5 - (speed * 5 / 17408));
					stepPhase *= 3;
				}
				short accel = GameTables.accelSteps[stepPhase / 3];
				// A held turn (turnState 1) gains 80% and climbs the curve more slowly; the
				// ease-back state 2 gains 90%.
				if(turnState == 1)  {
					accel = (short)(8 * accel / 10);
					stepPhase += 2;
				} else 
				if(turnState == 2 )  {
					accel = (short)(9 * accel / 10);
					stepPhase += 3;
				} else  {
					stepPhase += 3;
				}
				speed += accel;
				if(speed > 17408 )  {
					speed = 17408;
				}
				if(stepPhase > 27 )  {
					stepPhase = 27;
				}
				recomputeVelocity();
			}
		} else {
			// Cleared so that acceleration reseeds from the reduced speed once it resumes.
			stepPhase = 0;
			if( finished ) {
				speed -= 2200;
				if( speed <= 0 ) {
					speed = 0;
					GameScreen.nextScreen = 13;
				}
				// Below 8192, a finished rider facing lane 16 is nudged to 15 once. flashCount
				// counts the nudge unless the rider has stopped, which lets drawBrakeMarks draw once.
				if( speed < 8192 && seekLane == 16 ) {
					if( speed != 0 ) {
						flashCount++;
					}
					seekLane = 15;
				}
			} else if( jumping ) {
				speed -= fixedSpeed;
			} else {
				// Decay grows each tick through brakeSteps, with the index capped at 9. Speed
				// never falls below 5120 here.
				speed -= GameTables.brakeSteps[brakeStep];
				brakeStep++;
				if( brakeStep > 9 ) {
					brakeStep = 9;
				}
				if( speed < 5120 ) {
					speed = 5120;
				}
			}
			recomputeVelocity();
		}
	}

	/**
	 * Emits up to two smoke particles, one per wheel, each into the first free slot; a wheel gets
	 * none when all four slots are busy. A particle starts 4 pixels up-left of the wheel point
	 * plus a third of this tick's velocity, then drifts at two thirds of it.
	 */
	private void spawnParticles() {		
		// Particles appear only on tile type 2 on track 0 or type 20 on track 1. While jumping or
		// sliding, they appear only every 8th animFrame.
		if ((speed <= 0
			|| (currentTile != 2 || GameScreen.trackId != 0)
			&& (currentTile != 20 || GameScreen.trackId != 1))
		   || (jumping && animFrame % 8 != 0)
		   || (phase == 1 && animFrame % 8 != 0)) {
			return;
		}

		if (phase == 1 && turnSide == 1) {
		}

		for (int side = 0; side < 2; side++) {
			for (int slot = 0; slot < 4; slot++) {
				if ((particles[slot][0] & -32768) != 0) {
					continue;
				}

				// Starting the counter at 0 or 2 means updateParticles frees the puff after frames
				// 0-1 or 2-3.
				particles[slot][0] =  (GameScreen.randomInt(1) == 0 ) ? ((short) -32768) : ((short) -32766);
				if (side == 0) {
					particles[slot][1] = (short)((posX >> 16) + GameTables.leftWheelOffsets[seekLane * 2] - 4);
					particles[slot][2] = (short)((posY >> 16) + GameTables.leftWheelOffsets[seekLane * 2 + 1] - 4);
				} else {
					particles[slot][1] = (short)((posX >> 16) + GameTables.rightWheelOffsets[seekLane * 2] - 4);
					particles[slot][2] = (short)((posY >> 16) + GameTables.rightWheelOffsets[seekLane * 2 + 1] - 4);
				}

				particles[slot][3] = (short)((velXShort * 2) / 3);
				particles[slot][4] = (short)((velYShort * 2) / 3);
				particles[slot][1] += (short)((velXShort * 1) / 3);
				particles[slot][2] += (short)((velYShort * 1) / 3);
				break;
			}
		}
	}
	
	/**
	 * Steps count times upward around 32 lanes: 30 advanced by 3 gives 1.
	 */
	private byte advanceLane(byte pos, byte count) {
		for (int step = 0; step < count; step++) {
			pos++;
			if (pos >= 32) {
				pos = 0;
			}
		}

		return pos;
	}

	/**
	 * Keeps angle in 0..319 for any delta under 320.
	 */
	private void addAngle(short delta) {
		angle += delta;

		if (angle >= 320) {
			angle -= 320;
		}
	}

	/**
	 * Tests the entry at trackIndex against the rider's position and, once it fires, runs its
	 * chain of commands. The entry's top two bits choose the axis: x, y + x, y or y - x, with x
	 * folded into 0..767.
	 */
	public void processTrackCommands() {
		if( finished ) {
		} else {
			short px = (short) (this.posX >> 16);
			if (px >= 768) {
				px -= 768;
			}
			short py = (short) (this.posY >> 16);
			short sum = (short) (py + px);
			short diff = (short) (py - px);
			short entry = GameScreen.trackScript[trackIndex];
			short next = GameScreen.trackScript[trackIndex + 1];
			if ((entry & 49152) == 0) {
				if (!this.isTriggered(px, entry, next)) {
					return;
				}
			} else if ((entry & 49152) == 16384) {
				if (!this.isTriggered(sum, entry, next)) {
					return;
				}
			} else if ((entry & 49152) == 32768) {
				if (!this.isTriggered(py, entry, next)) {
					return;
				}
			} else if (!this.isTriggered(diff, entry, next)) {
				return;
			}

			// op is bits 8..12 of each command word. Bits 13 and 14 together restart the script,
			// and bit 14 alone skips the pair. Bit 13 alone chains on to the following word (see
			// tryAdvance).
			boolean done = false;
			while (!done) {
				short cmd = GameScreen.trackScript[trackIndex + 1];
				short op = (short) (cmd & 7936);
				if ((cmd & 24576) == 24576) {
					trackIndex = 0;
					done = true;
				} else if ((cmd & 24576) == 16384) {
					trackIndex += 2;
					done = true;
				} else if (op == 512) {
					// 512: turn toward the heading in the low byte (mode 2).
					targetSeekLane = (byte) (cmd & 255);
					pendingLane = targetSeekLane;
					mode = 2;
					done = tryAdvance(cmd, (byte)2);
				} else if (op == 768) {
					// 768: steer toward the point in the next two words, with ringIndex from bits
					// 0-1 and the direction flag from bit 7.
					mode = 1;
					ringIndex = (byte) (cmd & 3);
					if ((cmd & 128) == 0) {
						steerDirFlag = 0;
					} else {
						steerDirFlag = 1;
					}

					targetX = GameScreen.trackScript[trackIndex + 2];
					targetY = GameScreen.trackScript[trackIndex + 3];
					done = tryAdvance(cmd, (byte)4);
				} else if (op == 1792) {
					finished = true;
					done = tryAdvance(cmd, (byte)2);
				} else if (op == 2304) {
					done = tryAdvance(cmd, (byte)2);
				} else if (op == 0) {
					// 0: show sign signIndex by drawing the arrows strip into signImage, shifted
					// up by signIndex rows of signSize[1] pixels.
					GameScreen.signIndex = (byte) (cmd & 255);
					GameScreen.signShown = true;
					GameScreen.signImage.getGraphics().drawImage(GameScreen.arrowsImage,0, -GameScreen.signIndex * GameTables.signSize[1], 0);
					done = tryAdvance(cmd, (byte)2);
				} else if (op == 256) {
					GameScreen.signShown = false;
					done = tryAdvance(cmd, (byte)2);
				} else if (op == 2048) {
					nextX = GameScreen.trackScript[trackIndex + 2];
					nextY = GameScreen.trackScript[trackIndex + 3];
					done = tryAdvance(cmd, (byte)4);
					// Saved after tryAdvance, so a respawn resumes the script past this
					// checkpoint.
					trackSlot = trackIndex;
				} else if (op == 1280) {
					if( phase != 1 ){
						// The jump takes 14 times its per-tick drag at once (100 takes 1400),
						// never below 5120. A slide (phase 1) skips this.
						fixedSpeed = (short) (cmd & 255);
						speed -= (short) (fixedSpeed * 14);
						if( speed < 5120 ) {
							speed = 5120;
						}
						turnState = 0;
						inTurn = false;
						lane = targetSeekLane;
						angle = (short)(lane * 10);
						seekLane = lane;
						slowFlag = false;
						// pickSpeedLevel sets animFrame to 0, 8, 16 or 24, and the extra 1 leaves
						// 7 frames until the next multiple of 8, where updateJump ends the jump or
						// starts the slow phase. blinkTicks of level - 1 makes the first blink
						// last max(1, level - 1) ticks.
						blinkTicks = (byte) (pickSpeedLevel() - 1);
						animFrame += 1;
						blinkOn = false;
						jumping = true;
						recomputeVelocity();
					}
					done = tryAdvance(cmd, (byte)2);
				}
			}
		}
	}
	
	/**
	 * Recovers speed from velocity by inverting recomputeVelocity along the larger component: for
	 * a table entry of 512 and vx 5000, speed = 5000 * 1024 / 512 = 10000. A zero entry falls back
	 * to a shift by 16.
	 */
	private void computeSpeedScale() {
		int vx = Math.abs(velX);
		int vy = Math.abs(velY);

		if (vx > vy) {
			int angle = Math.abs(GameScreen.trigTable[lane * 2]);
			if (angle != 0) {
				speed = (short)((vx * 1024) / angle);
			} else {
				speed = (short)((vx * 1024) >> 16);
			}
		} else {
			int angle = Math.abs(GameScreen.trigTable[lane * 2 + 1]);
			if (angle != 0) {
				speed = (short)((vy * 1024) / angle);
			} else {
				speed = (short)((vy * 1024) >> 16);
			}
		}
	}

	/**
	 * Advances an active spin or slide. A spin only waits out pauseTicks. A slide loses stepOffset
	 * of speed each tick and moves to the next of four corner frames every ticksPerStep ticks, and
	 * every 8 steps ticksPerStep grows, so the frames slow down. It stops at stopTile or at speed
	 * 0, then waits 7 ticks in respawnTicks.
	 */
	private void updateSpinOrSlide() {
		if (inTurn) {
			if (phase == 2) {
				pauseTicks--;
				if (pauseTicks == 0) {
					inTurn = false;
					phase = 0;
					seekLane = lane;
				}
			} else if (respawnTicks == 0) {
				speed -= stepOffset;
				if (speed < 0) {
					speed = 0;
				}
				recomputeVelocity();

				stepCounter++;
				if (stepCounter == ticksPerStep) {
					stepCounter = 0;
					tileCount++;
					animFrame++;
					if ((tileCount % 8) == 0) {
						ticksPerStep++;
					}

					targetSlot++;
					if (targetSlot == 4) {
						targetSlot = 0;
					}

					loadTarget(targetSlot);
					if (tileCount == stopTile || speed == 0) {
						respawnTicks = 7;
						speed = 0;
						recomputeVelocity();
					}
				}
			} else {
				respawnTicks--;
				// After the wait, a rider who has not finished is put back at the point and script
				// position saved by the last 2048 command, facing pendingLane.
				if (respawnTicks == 0) {
					inTurn = false;
					if (!finished) {
						homeLane = pendingLane;
						lane = pendingLane;
						angle = (short)(lane * 10);
						viewAngle = angle;
						seekLane = pendingLane;
						phase = 0;
						wasTurning = false;
						mode = 0;
						GameScreen.signShown = false;
						trackIndex = trackSlot;
						posX = nextX << 16;
						posY = nextY << 16;
						updateSamplePoints();
						GameScreen.trackRedraw = true;
					}
				}
			}
		}
	}

	/**
	 * Starts a spin or slide when a sampled heading tile (type 3..18) has a heading that lane lies
	 * 0..15 lanes above, going around the circle. The first sample that qualifies decides the
	 * reaction, and the method then returns.
	 */
	private void checkNearbyTargets() {
		if (jumping) {
			return;
		}

		sampleIndex = 0;
		if (currentTile < 3 || currentTile >= 19) {
			return;
		}

		// While already turning on the tile that caused it, only a different heading tile among
		// the samples can trigger.
		if (inTurn && currentTile == lastTriggerTile && !findNextSample(sampleIndex)) {
			return;
		}

		do {
			if (!isInRange()) {
				continue;
			}

			lastTriggerTile = currentTile;
			if (phase == 1) {
				wasTurning = true;
			} else {
				targetSlot = (byte) 0;
			}

			// diff is the circular gap, 0..16. Lane 10 against targetLane 7 gives 3: a spin, or a
			// slide if already sliding. Against 2 it gives 8: a slide, with the rider turned to
			// face 18.
			byte diff = (byte) Math.abs(lane - targetLane);
			if (diff >= 16) { // 16 == 0x10
				diff = (byte) ((byte) (diff - 32) * -1);
			}

			if (diff >= 8) { // 8 == 0x08
				if (diff < 12) { // 12 == 0x0C
					phase = 1;
				} else {
					if (diff >= 16) { // 16 == 0x10
						return;
					}

					if (wasTurning) {
						phase = 1;
					} else {
						phase = 2;
					}
				}

				targetLane += 16;
				if (targetLane >= 32) {
					targetLane -= 32;
				}
			} else if (diff >= 4) { // 4 == 0x04
				phase = 1;
			} else {
				if (diff <= 0) { // 0 == 0x00
					return;
				}

				if (wasTurning) {
					phase = 1;
				} else {
					phase = 2;
				}
			}

			inTurn = true;
			// turnSide depends on which half of the circle targetLane lies in, seen from lane; a
			// slide in progress keeps its side.
			byte back = (byte) (targetLane - lane);
			if (back < 0) {
				back += 32;
			}

			if (!wasTurning) {
				if (back >= 16) { // 16 == 0x10
					turnSide = (byte) 1;
				} else {
					turnSide = (byte) 2;
				}
			}

			// Finds the four-lane sector holding targetLane: sector 0 is lanes 30, 31, 0, 1,
			// sector 1 is 2..5, and so on up to sector 7 at 26..29. Only sector 0 wraps, so hi
			// needs no wrap.
			byte lo = (byte) 30;
			byte hi = (byte) 2;
			for (byte idx = 0; idx < 8; idx++) {
				if (lo < hi ? targetLane >= lo && targetLane < hi : targetLane >= lo || targetLane < hi) {
					curveIndex = idx;
					break;
				}
				lo = (byte) (lo + 4);
				if (lo > 31) { // 31 == 0x1F
					lo -= 32;
				}
				hi = (byte) (hi + 4);
			}

			if (phase == 2) {
				GameScreen.vibrate(200);
				if (turnSide == 2) {
					seekLane = (byte) GameTables.spinFrames[curveIndex][2];
					targetFrame = GameTables.spinFrames[curveIndex][3];
				} else {
					seekLane = (byte) GameTables.spinFrames[curveIndex][0];
					targetFrame = GameTables.spinFrames[curveIndex][1];
				}

				pauseTicks = (byte) 3;
				// A spin costs a third of the speed: 9000 drops to 6000.
				speed -= speed / 3;
			} else {
				GameScreen.vibrate(500);
				if (!wasTurning) {
					loadTarget((byte) 0);
					byte level = pickSpeedLevel();
					// turnParams holds a triple per speed level: ticks per step, the step count
					// that ends the slide, and the divisor for the per-tick speed loss.
					ticksPerStep = (byte) GameTables.turnParams[level * 3];
					stopTile = (byte) GameTables.turnParams[level * 3 + 1];
					stepOffset = (short) (speed / GameTables.turnParams[level * 3 + 2]);
					stepCounter = (byte) 0;
					tileCount = (byte) 0;
				} else {
					loadTarget(targetSlot);
				}
			}

			lane = targetLane;
			angle = (short)(lane * 10);
			resetTurn();
			recomputeVelocity();

			return;
		} while (findNextSample(sampleIndex));
	}

	/**
	 * Counts the +1 steps from from to to around 32 lanes, giving 0..31: from 30 to 2 is 4. Both
	 * values must be in 0..31, or the loop never meets to.
	 */
	private byte distanceForward(byte from, byte to) {
		byte count = 0;

		while (from != to) {
			from = advanceLane(from, (byte)1);
			count++;
		}

		return count;
	}

	/**
	 * Counts the -1 steps the same way: from 2 to 30 is 4.
	 */
	private byte distanceBackward(byte from, byte to) {
		byte count = 0;

		while (from != to) {
			from = retreatLane(from, (byte)1);
			count++;
		}

		return count;
	}	
	
	/**
	 * limit is the entry's low 14 bits, sign-extended when bit 13 is set, so negative limits can
	 * be encoded. The sign bit of the following word picks the direction: when clear, the entry
	 * fires once pos is below limit; when set, once pos is above it.
	 */
	private boolean isTriggered(short pos, short entry, short next) {
		short limit;
		if ((entry & 8192) != 0) {
			limit = (short)(entry | 49152);
		} else {
			limit = (short)(entry & 16383);
		}

		if ((next & -32768) == 0) {
			if (pos >= limit) {
				return false;
			}
		} else if (pos <= limit) {
			return false;
		}

		return true;
	}

	/**
	 * Runs after the move to prepare the next tick. Mode 1 compares the heading with the direction
	 * to the script point, and mode 2 compares it with targetSeekLane. The result goes into
	 * nextState as the next turn step, or mode 2 ends.
	 */
	private void updateSteering() {
		bumped = false;
		if (mode == 0) {
			return;
		}

		if (mode != 2) {
			short px = (short)(posX >> 16);
			if (px >= 768) {
				px -= 768;
			}

			short py = (short)(posY >> 16);
			short ypx = (short)(py + px);
			short ymx = (short)(py - px);
			// Position in the same rotated axes as targetX and targetY.
			int dx = ypx - targetX;
			int dy = ymx - targetY;
			int dist2 = dx * dx + dy * dy;

			int zone;
			// The squared distance picks one of four zones from the three thresholds for ringIndex.
			// Zones 0..3 shift the candidate lane by -2, -1, +1 or +2, reversed when steerDirFlag
			// is 1.
			if (dist2 < GameTables.rangeLimits[ringIndex * 3]) {
				zone = 0;
			} else if (dist2 < GameTables.rangeLimits[ringIndex * 3 + 1]) {
				zone = 1;
			} else if (dist2 < GameTables.rangeLimits[ringIndex * 3 + 2]) {
				zone = 2;
			} else {
				zone = 3;
			}

			// With no horizontal gap the slope can't be taken, and nextState keeps its previous
			// value.
			if (dx == 0) {
				return;
			}

			// dir takes a quadrant base of 0, 18, 36 or 54, then adds 2 per slope threshold
			// passed. sectorHeadings holds a pair at each dir, one per steering side.
			short dir = 0;
			if (dx > 0) {
				if (dy < 0) {
					dy = -dy;
					dir = (short)(dir + 18);
				}
			} else {
				dx = -dx;
				dir = (short)(dir + 36);
				if (dy < 0) {
					dy = -dy;
				} else {
					dir = (short)(dir + 18);
				}
			}

			short slope = (short)((dy * 256) / dx);
			for (int k = 0; k < 9 && slope >= GameTables.slopeLimits[k]; k++) {
				dir = (short)(dir + 2);
			}

			// The table heading is shifted by up to two lanes according to zone. While lane is
			// 1..15 lanes short of it, holding key 54, which turns the other way, gives a step of
			// 3, and anything else gives 16. Once the heading is reached or passed, the step is 3
			// with key 54 and 0 without, and 0 leaves the angle unchanged.
			if (steerDirFlag == 0) {
				byte cand = GameTables.sectorHeadings[dir];
				byte laneA;
				if (zone == 0) {
					laneA = retreatLane(cand, (byte)2);
				} else if (zone == 1) {
					laneA = retreatLane(cand, (byte)1);
				} else if (zone == 3) {
					laneA = advanceLane(cand, (byte)2);
				} else {
					laneA = advanceLane(cand, (byte)1);
				}

				byte dist = distanceForward(lane, laneA);
				if (dist < 16 && dist != 0) {
					if (GameScreen.keyCode == 54) {
						nextState = 3;
					} else {
						if (dist > 2) {
							bumped = true;
						}
						nextState = 16;
					}
				} else if (GameScreen.keyCode == 54) {
					nextState = 3;
				} else {
					nextState = 0;
				}
			} else {
				byte cand = GameTables.sectorHeadings[dir + 1];
				byte target;
				if (zone == 0) {
					target = advanceLane(cand, (byte)2);
				} else if (zone == 1) {
					target = advanceLane(cand, (byte)1);
				} else if (zone == 3) {
					target = retreatLane(cand, (byte)2);
				} else {
					target = retreatLane(cand, (byte)1);
				}

				byte dist = distanceBackward(lane, target);
				if (dist < 16 && dist != 0) {
					if (GameScreen.keyCode == 52) {
						nextState = 3;
					} else {
						if (dist > 2) {
							bumped = true;
						}
						nextState = 16;
					}
				} else if (GameScreen.keyCode == 52) {
					nextState = 3;
				} else {
					nextState = 0;
				}
			}
		} else if (turnState != 0) {
			// Mode 2 follows the same pattern against targetSeekLane with steps 1 and 12; reaching
			// or passing it without the key snaps lane and angle onto it.
			if (steerDirFlag == 0) {
				byte dist = distanceForward(lane, targetSeekLane);
				if (dist < 16 && dist != 0) {
					if (GameScreen.keyCode == 54) {
						nextState = 1;
					} else {
						nextState = 12;
					}
				} else if (GameScreen.keyCode == 54) {
					nextState = 3;
				} else {
					nextState = 0;
					lane = targetSeekLane;
					angle = (short)(lane * 10);
					recomputeVelocity();
				}
			} else {
				byte dist = distanceBackward(lane, targetSeekLane);
				if (dist < 16 && dist != 0) {
					if (GameScreen.keyCode == 52) {
						nextState = 1;
					} else {
						nextState = 12;
					}
				} else if (GameScreen.keyCode == 52) {
					nextState = 3;
				} else {
					nextState = 0;
					lane = targetSeekLane;
					angle = (short)(lane * 10);
					recomputeVelocity();
				}
			}
		} else {
			// Mode 2 ends once no key turn is active, and targetSeekLane becomes the resting
			// heading.
			mode = 0;
			homeLane = targetSeekLane;
		}
	}	
	
	/**
	 * Drives steered key turns in modes 1 and 2; mode 0 turns in steerTowardLane instead. Holding
	 * the turn's key keeps stepping. The other key, or no key, moves to turnState 2, where
	 * seekLane moves up to two lanes a tick back toward lane until they meet. Pressing the
	 * original key again in that state starts a fresh turn.
	 */
	private void updateTurn() {
		if (turnState == 1) {
			if (GameScreen.keyCode == 54) {
				if (steerMode == 1) {
					steerRightStep();
				} else if (lane == seekLane) {
					resetTurn();
				} else {
					turnState = 2;
					seekPrevLane();
				}
			} else if (GameScreen.keyCode == 52) {
				if (steerMode == 2) {
					steerLeftStep();
				} else if (lane == seekLane) {
					resetTurn();
				} else {
					turnState = 2;
					seekNextLane();
				}
			} else if (lane == seekLane) {
				resetTurn();
			} else {
				turnState = 2;
				seekTargetLane();
			}
		} else if (turnState == 2) {
			if (GameScreen.keyCode == 54) {
				if (steerMode == 1) {
					turnState = 0;
					startSteer();
				} else {
					seekPrevLane();
				}
			} else if (GameScreen.keyCode == 52) {
				if (steerMode == 2) {
					turnState = 0;
					startSteer();
				} else {
					seekNextLane();
				}
			} else {
				seekTargetLane();
			}
		} else if (mode != 0) {
			startSteer();
		}
	}

	private void resetTurn() {
		turnState = 0;
		leftTurnAccum = 0;
		rightTurnAccum = 0;
		turnCounter = 0;
	}

	
	/**
	 * Returns 0..3 from speed, with thresholds near a half, two thirds and five sixths of the
	 * 17408 top speed. It also sets animFrame to 24, 16, 8 or 0.
	 */
	private byte pickSpeedLevel() {
		int level = 0;

		animFrame = (byte) 24;
		if (speed > 14506) {
			level = 3;
			animFrame = (byte) 0;
		} else if (speed > 11605) {
			level = 2;
			animFrame = (byte) 8;
		} else if (speed > 8704) {
			level = 1;
			animFrame = (byte) 16;
		}

		return (byte) level;
	}

	/**
	 * Map tiles are 32 pixels, 24 to a row, each split into 4x4 cells of 8 pixels, and each cell
	 * has one word in tileCells whose bits 11..15 give the surface type. For (70, 40) it reads
	 * cell (0, 1) of map entry 26.
	 */
	private byte lookupTile(short tx, short ty) {
		int subX = (tx % 32) / 8;
		int subY = ((ty % 32) / 8) * 4;
		int tileIdx = GameScreen.tracks[((ty / 32) * 24) + (tx / 32)];
		// Map bytes are read unsigned: -1 becomes tile 255.
		if (tileIdx < 0) {
			tileIdx += 256;
		}

		return (byte)((GameScreen.tileCells[tileIdx * 4 * 4 + subY + subX] >> 11) & 31);
	}	
	
	/**
	 * Turns lane directly when no steered turn is active: a key turns by sampleRate per tick (5,
	 * half a lane, in mode 0). In mode 0 with no key, lane drifts 7 angle units a tick toward
	 * homeLane by the short way, so lane 30 with homeLane 2 turns up through 0.
	 */
	private void steerTowardLane() {
		if (turnState == 0 && speed != 0 && !inTurn && !finished) {
			if (GameScreen.keyCode == 54 && !finished) {
				turnRight((short)sampleRate);
			} else if (GameScreen.keyCode == 52 && !finished) {
				turnLeft((short)sampleRate);
			} else if (mode == 0 && lane != homeLane) {
				if (lane > homeLane) {
					if (lane - homeLane < 16) {
						turnRight((short)7);
					} else {
						turnLeft((short)7);
					}
				} else {
					if (homeLane - lane < 16) {
						turnLeft((short)7);
					} else {
						turnRight((short)7);
					}
				}
			}
		}
	}

	/**
	 * Places the rider at rest facing lane 16 and clears the finish state and particles.
	 */
	public void placeAt(short startX, short startY) {
		posX = startX << 16;
		posY = startY << 16;
		seekLane = (byte) 16;
		lane = (byte) 16;
		targetSeekLane = (byte) 16;
		homeLane = (byte) 16;
		angle = (short)(lane * 10);
		viewAngle = angle;
		speed = (short) 0;
		recomputeVelocity();
		finished = false;
		flashCount = 0;
		for (int row = 0; row < particles.length; row++) {
			for (int col = 0; col < particles[row].length; col++) {
				particles[row][col] = 0;
			}
		}
	}

	
	/**
	 * Takes a point 8 pixels up-left of the rider, shifted by frameOffsets for seekLane and folded
	 * into 0..767 horizontally, and rounds it to the nearest multiple of 8 on each axis. It
	 * samples that cell and its neighbours right, below and diagonally. A point above the map's
	 * top edge stops the rider instead.
	 */
	private void updateSamplePoints() {
		short sx = (short)((this.posX >> 16) - 8 - GameTables.frameOffsets[this.seekLane * 2]);
		if(sx >= 768 ) {
			sx = (short)(sx - 768);
		} else if ( sx < 0 ) {
			sx += 768;
		}

		short sy = (short)((this.posY >> 16) - 8 - GameTables.frameOffsets[this.seekLane * 2 + 1]);
		if (sy < 0) {
			speed = 0;
			recomputeVelocity();
		} else {
			byte offX = (byte)(sx % 8);
			byte offY = (byte)(sy % 8);
			short baseX = (short)(sx / 8 * 8);
			short baseY = (short)(sy / 8 * 8);
			if (offY >= 4) {
				baseY = (short)(baseY + 8);
			}

			if (offX >= 4) {
				baseX = (short) GameScreen.wrapX(baseX, 8);
			}

			samplePixels[0] = lookupTile(baseX, baseY);
			samplePixels[1] = lookupTile((short) GameScreen.wrapX(baseX, 8), baseY);
			samplePixels[2] = lookupTile(baseX, (short)(baseY + 8));
			samplePixels[3] = lookupTile((short) GameScreen.wrapX(baseX, 8), (short)(baseY + 8));
			// Type 2 is the default. A sample replaces it only when surfacePriority ranks it higher, so
			// ties keep the earlier choice.
			currentTile = 2;

			for (int idx = 0; idx < 4; idx++) {
				if (GameTables.surfacePriority[samplePixels[idx]] > GameTables.surfacePriority[currentTile]) {
					currentTile = samplePixels[idx];
				}
			}
		}
	}

	public void update() {
		updateSamplePoints();
		updateSpinOrSlide();
		checkNearbyTargets();
		if (mode == 0) {
			sampleRate = 5;
		} else {
			// nextState was set by the previous tick's updateSteering.
			sampleRate = nextState;
		}

		// Snapshots taken before turning and speed changes: prevLane for drawBrakeMarks, and
		// whole-pixel velocity for spawnParticles.
		prevLane = lane;
		velXShort = (short)(velX >> 16);
		velYShort = (short)(velY >> 16);
		computeSpeedScale();
		updateTurn();
		steerTowardLane();
		updateSpeed();
		updateParticles();
		applyBump();
		updateJump();
		spawnParticles();
		// The move uses the velocity left by the turn and speed steps, so steering and script
		// checks see the new position.
		posX += velX;
		posY += velY;
		updateSteering();
		processTrackCommands();
	}	
	
	/**
	 * Moves each live particle by its velocity and frees it when its counter reaches 2 or 4. A
	 * puff started at 0 or 2 therefore lives two updates; finishing frees every live one at once.
	 */
	private void updateParticles() {
		for (int idx = 0; idx < 4; idx++) {
			if ((particles[idx][0] & -32768) != 0) {
				particles[idx][0]++;
				particles[idx][1] += particles[idx][3];
				particles[idx][2] += particles[idx][4];
				if ((particles[idx][0] & 7) == 2 || (particles[idx][0] & 7) == 4 || finished) {
					particles[idx][0] = 0;
				}
			}
		}
	}
	
	/**
	 * Returns whether the chain ends. With bits 13 and 14 clear, it moves past the entry and this
	 * command with its operands; otherwise it moves one word less, so trackScript[trackIndex + 1]
	 * is the next command.
	 */
	private boolean tryAdvance(short cmd, byte step) {
		if ((cmd & 24576) == 0) {
			trackIndex += step;
			return true;
		}

		trackIndex += (step - 1);
		return false;
	}	
	
	/**
	 * In a slide the sprite index comes from turnFrames and shakes by shakeOffsets[animFrame],
	 * except when stopped, with a vibration every 8 frames. A spin uses index curveIndex * 4 with
	 * no shake. The shadow is drawn first, 2 pixels down-right.
	 */
	public void draw() {
		int wheelOffset;
		if( inTurn ) {
			byte spriteIdx;
			if (this.phase == 1) {
				if (this.turnSide == 1) {
					spriteIdx = GameTables.turnFrames[curveIndex * 2];
				} else {
					spriteIdx = GameTables.turnFrames[curveIndex * 2 + 1];
				}

				wheelOffset = GameTables.shakeOffsets[animFrame];
				if (speed == 0) {
					wheelOffset = 0;
				}
				if (animFrame % 8 == 0) {
					GameScreen.vibrate(200);
				}
			} else {
				spriteIdx = (byte) (curveIndex * 4);
				wheelOffset = 0;
			}

			GameScreen.drawDigit(GameScreen.shadowImage,
					this.screenX - 8 - GameTables.frameOffsets[spriteIdx * 2] + wheelOffset + 2,
					this.screenY - 8 - GameTables.frameOffsets[spriteIdx * 2 + 1] + wheelOffset + 2,
					(targetFrame - 32) & 252, 16, 16);
			GameScreen.drawDigit(GameScreen.carImage,
					this.screenX - 8 - GameTables.frameOffsets[spriteIdx * 2],
					this.screenY - 8 - GameTables.frameOffsets[spriteIdx * 2 + 1],
					targetFrame, 16, 16);
		} else {
			// Sprite frames count the other way from lanes: seekLane 0 gives 28, and seekLane 30
			// gives 30 after the wrap.
			int frame = 32 - seekLane - 4;
			if( frame < 0 ) {
				frame += 32;
			}

			// A jump shakes car and shadow together, using flashOffsets in the slow phase and
			// shakeOffsets otherwise.
			if( jumping ) {
				wheelOffset = 0;
				if( slowFlag ) {
					wheelOffset = GameTables.flashOffsets[animFrame];
				} else {
					wheelOffset = GameTables.shakeOffsets[animFrame];
				}
				if( animFrame % 8 == 0 ) {
					GameScreen.vibrate(200);
				}
				GameScreen.drawDigit(GameScreen.shadowImage,             screenX - 8 - GameTables.frameOffsets[seekLane * 2] + wheelOffset      + 2, screenY - 8 - GameTables.frameOffsets[seekLane * 2 + 1] + wheelOffset      + 2, frame, 16, 16);
				GameScreen.drawDigit(GameScreen.carImage,                screenX - 8 - GameTables.frameOffsets[seekLane * 2],                     screenY - 8 - GameTables.frameOffsets[seekLane * 2 + 1],                     frame, 16, 16);
			} else {
				GameScreen.drawDigit(GameScreen.shadowImage,             screenX - 8 - GameTables.frameOffsets[seekLane * 2]                  + 2, screenY - 8 - GameTables.frameOffsets[seekLane * 2 + 1]                  + 2, frame, 16, 16);
				GameScreen.drawDigit(GameScreen.carImage,                screenX - 8 - GameTables.frameOffsets[seekLane * 2],                     screenY - 8 - GameTables.frameOffsets[seekLane * 2 + 1],                     frame, 16, 16);
			}			
		}
	}	
	
	public void drawBrakeMarks() {
	    // Brake marks appear only on track 1, outside slides and jumps. They need a speed
	    // strictly between 0 and 5120, a held turn, or the one-time crash nudge.
	    if (inTurn || GameScreen.trackId != 1 || jumping || ((speed <= 0 || speed >= 5120) && turnState != 1 && flashCount != 1)) {
	        return;
	    }

	    // prevLane 0 gives frame 28, so the vertical strip is shifted up 448 pixels, and the 16x16
	    // clip shows just that frame.
	    int frame = 32 - prevLane - 4;
	    if (frame < 0) {
	        frame += 32;
	    }

	    // Clearing here uses up the one-time mark from the crash nudge.
	    flashCount = 0;
	    for (int side = 0; side < 2; side++) {
	        int sx;
	        int sy;
	        if (side == 0) {
	            sx = (posX >> 16) + GameTables.leftWheelOffsets[seekLane * 2] - 8
	                    + GameTables.tireMarkOffsets[prevLane * 2] - GameScreen.camX;
	            sy = (posY >> 16) + GameTables.leftWheelOffsets[seekLane * 2 + 1] - 8
	                    + GameTables.tireMarkOffsets[prevLane * 2 + 1] - GameScreen.camY;
	        } else {
	            sx = (posX >> 16) + GameTables.rightWheelOffsets[seekLane * 2] - 8
	                    + GameTables.tireMarkOffsets[prevLane * 2] - GameScreen.camX;
	            sy = (posY >> 16) + GameTables.rightWheelOffsets[seekLane * 2 + 1] - 8
	                    + GameTables.tireMarkOffsets[prevLane * 2 + 1] - GameScreen.camY;
	        }

	        GameScreen.drawGraphics.setClip(sx, sy, 16, 16);
	        GameScreen.drawGraphics.drawImage(GameScreen.brakeImage, sx, sy - frame * 16, 0);
	    }

	    // Restores the clip to the whole trackBuffer so later drawing is not limited to the last
	    // mark.
	    GameScreen.drawGraphics.setClip(0, 0, GameScreen.trackBuffer.getWidth(), GameScreen.trackBuffer.getHeight());
	}	
		
	/**
	 * Draws each live particle as an 8x8 smoke frame, chosen by its counter plus weatherLevel, at
	 * its map position minus the camera.
	 */
	public void drawParticles(Graphics graphics) {
		for (int idx = 0; idx < 4; idx++) {
			if ((particles[idx][0] & -32768) != 0) {
				GameScreen.drawDigit(GameScreen.smokeImage,
						particles[idx][1] - GameScreen.camX,
						particles[idx][2] - GameScreen.camY + 48,
						(particles[idx][0] & 16383) + GameScreen.weatherLevel,
						8, 8);
			}
		}
	}
	
	/**
	 * Scans samplePixels from index from for a heading tile (3..18) other than currentTile. If one
	 * is found, it becomes currentTile, sampleIndex moves just past it and the result is true;
	 * otherwise sampleIndex ends past the scan and the result is false.
	 */
	private boolean findNextSample(byte from) {
		int idx;
		for (idx = from; idx < 4; idx++) {
			byte candidate = samplePixels[idx];
			if (candidate != currentTile && candidate >= 3 && candidate < 19) {
				currentTile = candidate;
				sampleIndex = (byte)(idx + 1);
				return true;
			}
		}

		sampleIndex = (byte)idx;
		return false;
	}
	
	/**
	 * Even rows of cornerFrames serve turnSide 1 and odd rows side 2, per curveIndex; each row
	 * holds a (seekLane, sprite frame) pair for each of the four slots.
	 */
	private void loadTarget(byte index) {
		if (this.turnSide == 1) {
			this.seekLane = (byte) GameTables.cornerFrames[this.curveIndex * 2][index * 2];
			this.targetFrame = GameTables.cornerFrames[this.curveIndex * 2][index * 2 + 1];
		} else {
			this.seekLane = (byte) GameTables.cornerFrames[this.curveIndex * 2 + 1][index * 2];
			this.targetFrame = GameTables.cornerFrames[this.curveIndex * 2 + 1][index * 2 + 1];
		}
	}

	/**
	 * Projects speed onto lane's direction using the pair of trigTable entries for that lane. y is
	 * negated, so a positive entry moves toward smaller posY. It is called after speed or lane
	 * changes, because update moves by velX and velY, not by speed.
	 */
	private void recomputeVelocity() {
		this.velX = speed * GameScreen.trigTable[lane * 2] / 1024;
		this.velY = -(speed * GameScreen.trigTable[lane * 2 + 1]) / 1024;
	}

	
	
	/**
	 * Moves seekLane down by up to two lanes toward lane; meeting lane ends the turn and clears
	 * both accumulators.
	 */
	private void seekPrevLane() {
		for (int step = 0; step < 2; step++) {
			seekLane = (byte) retreatLane(seekLane, (byte)1);
			if (seekLane == lane) {
				turnState = 0;
				leftTurnAccum = 0;
				rightTurnAccum = 0;
				break;
			}
		}
	}
	
	private void seekNextLane() {
		for (int step = 0; step < 2; step++) {
			seekLane = (byte) advanceLane(seekLane, (byte)1);
			if (seekLane == lane) {
				turnState = 0;
				leftTurnAccum = 0;
				rightTurnAccum = 0;
				break;
			}
		}
	}

	/**
	 * After a release, a right turn has left seekLane below lane, so it moves up; a left turn is
	 * the reverse.
	 */
	private void seekTargetLane() {
		if (steerMode == 1) {
			seekNextLane();
		} else {
			seekPrevLane();
		}
	}
	
	/**
	 * Runs on the tick after updateSteering flagged a mode-1 heading more than 2 lanes off.
	 * updateSpeed has already skipped acceleration; this takes off 270 more, not below 5120, and
	 * restarts the acceleration curve.
	 */
	private void applyBump() {
		if (mode == 1 && !inTurn && bumped) {
			stepPhase = 0;
			speed -= 270;
			if (speed < 5120) {
				speed = 5120;
			}
			recomputeVelocity();
		}
	}
	
    /**
     * Jump ending. Without slowFlag it blinks at animFrame 4, 12, 20 and 28. Every 8 frames it
     * either enters the slow phase (above 8704, restarting animFrame) or ends the jump. The slow
     * phase blinks at frame 2 and ends at 4.
     */
    private void updateJump() {
        if (!jumping) {
            return;
        }

        // A blink freezes animFrame for blinkTicks ticks, and always for at least one.
        if (blinkOn) {
            blinkTicks--;
            if (blinkTicks <= 0) {
                blinkOn = false;
            }
        } else {
            animFrame++;
            if (slowFlag) {
                if (animFrame == 2) {
                    blinkOn = true;
                    blinkTicks = 1;
                } else if (animFrame == 4) {
                    slowFlag = false;
                    jumping = false;
                }
            } else {
                if (animFrame % 4 == 0 && (animFrame / 4 & 1) != 0) {
                    blinkOn = true;
                }

                if (animFrame % 8 == 0) {
                    if (speed > 8704) {
                        slowFlag = true;
                        animFrame = (byte) 0;
                    } else {
                        jumping = false;
                    }
                }
            }
        }
    }

    /**
     * Looks up the heading for heading tile currentTile, from wrapTargetHeadings when lane is
     * below 4 or at least 21. It accepts the heading when lane lies 0..15 lanes above it around
     * the circle: lane 2 against 30 gives 34 - 30 = 4, so it is accepted.
     */
    private boolean isInRange() {
        byte cur = lane;
        if (lane < 4 || lane >= 21) {
            targetLane = GameTables.wrapTargetHeadings[currentTile - 3];
        } else {
            targetLane = GameTables.targetHeadings[currentTile - 3];
        }
        if (cur < targetLane) {
            cur += 32;
        }
        if ((byte) (cur - targetLane) < 16) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Begins a steered turn for the held key with zero lead and takes its first step at once; no
     * turn starts during a spin, slide or jump.
     */
    private void startSteer() {
        if (GameScreen.keyCode == 54 && !this.inTurn && !this.jumping) {
            steerMode = 1;
            turnState = 1;
            turnCounter = (byte) 0;
            steerRightStep();
            return;
        }
        if (GameScreen.keyCode == 52 && !this.inTurn && !this.jumping) {
            steerMode = 2;
            turnState = 1;
            turnCounter = (byte) 0;
            steerLeftStep();
        }
    }	
	
	/**
	 * Steps count times downward, wrapping from below 0 to 31.
	 */
	private byte retreatLane(byte from, byte count) {
		for (int step = 0; step < count; step++) {
			from--;
			if (from < 0) {
				from += 32;
			}
		}

		return from;
	}

	private void subtractAngle(short delta) {
		angle -= delta;

		if (angle < 0) {
			angle += 320;
		}
	}
		
	/**
	 * One tick of a key-54 turn: angle drops by sampleRate and rounds to newLane, and in mode 2
	 * lane snaps to targetSeekLane on reaching or passing it. inc is never 0. When newLane is 0..3
	 * lanes above seekLane and 4 have accumulated, the lead grows by one. With step 3 in mode 1
	 * from angle 160: 157 keeps lane 16, 154 gives 15, and 151 keeps 15 and makes the lead 1, so
	 * seekLane becomes 14.
	 */
	private void steerRightStep() {
		subtractAngle((short)sampleRate);

		byte newLane = (byte)((angle + 5) / 10);
		if (newLane == 32) {
			newLane = 0;
		}

		byte inc;
		if (mode == 2) {
			byte dist = distanceBackward(newLane, targetSeekLane);
			if (dist < 16 && dist != 0) {
				if (newLane != lane) {
					lane = newLane;
					recomputeVelocity();
					inc = 1;
				} else {
					inc = (byte)sampleRate;
					if (inc == 0) {
						inc = 1;
					}
				}
			} else {
				lane = targetSeekLane;
				angle = (short)(lane * 10);
				recomputeVelocity();
				inc = 1;
			}
		} else {
			if (newLane != lane) {
				lane = newLane;
				recomputeVelocity();
				if (mode == 2) {
					inc = 1;
				} else {
					inc = 4;
				}
			} else {
				inc = (byte)sampleRate;
				if (inc == 0) {
					if (mode == 2) {
						inc = 1;
					} else {
						inc = 4;
					}
				}
			}
		}

		rightTurnAccum += inc;
		byte gap = (byte)(newLane - seekLane);
		if (gap < 0) {
			gap += 32;
		}

		if (gap < 4 && rightTurnAccum >= 4) {
			rightTurnAccum = 0;
			turnCounter++;
		}

		seekLane = (byte)retreatLane(lane, turnCounter);
	}

	/**
	 * Mirror of steerRightStep toward higher angles. seekLane sits turnCounter lanes above lane.
	 */
	private void steerLeftStep() {
		addAngle((short)sampleRate);
		
		byte newLane = (byte)((angle + 5) / 10);
		if (newLane == 32) {
			newLane = 0;
		}

		byte inc;
		if (mode == 2) {
			byte dist = distanceForward(newLane, targetSeekLane);
			if (dist < 16 && dist != 0) {
				if (newLane != lane) {
					lane = newLane;
					recomputeVelocity();
					inc = 1;
				} else {
					inc = (byte)sampleRate;
					if (inc == 0) {
						inc = 1;
					}
				}
			} else {
				lane = targetSeekLane;
				angle = (short)(lane * 10);
				recomputeVelocity();
				inc = 1;
			}
		} else {
			if (newLane != lane) {
				lane = newLane;
				recomputeVelocity();
				if (mode == 2) {
					inc = 1;
				} else {
					inc = 4;
				}
			} else {
				inc = (byte)sampleRate;
				if (inc == 0) {
					if (mode == 2) {
						inc = 1;
					} else {
						inc = 4;
					}
				}
			}
		}

		leftTurnAccum += inc;
		// gap mirrors the right-turn check: newLane 0..3 lanes below seekLane.
		byte gap = (byte)(seekLane - newLane);
		if (gap < 0) {
			gap += 32;
		}

		if (gap < 4 && leftTurnAccum >= 4) {
			leftTurnAccum = 0;
			turnCounter++;
		}

		seekLane = (byte)advanceLane(lane, turnCounter);
	}
	
	private void turnLeft( short delta )
	{
		addAngle(delta);
		resetAngle();
	}

	private void turnRight( short delta )
	{
		subtractAngle(delta);
		resetAngle();
	}

	/**
	 * Rounds angle to the nearest lane at ten units each, and seekLane follows with no lead: 154
	 * gives 15, and 315 gives 32, which wraps to 0.
	 */
	private void resetAngle(){
		lane = (byte) ((angle + 5) / 10);
		if( lane >= 32 ) {
			lane = 0;
		}
		seekLane = lane;
		recomputeVelocity();
	}
}
