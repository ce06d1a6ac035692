/**
 * Decides moves for one player in a series of per-phase callbacks. Most callbacks first record a
 * phase number through setState and act only once actionTimer has run down. Entering phase 3
 * clears the move counter, the pattern weights and decided, and leaving phase 3 calls resetScore.
 * Choices come from random rolls through rollChance, lookups by team.segment and record.position,
 * and distances on x and z. They end in movement helpers or in tryAttack, whose result is stored
 * in decided. onFinish re-rolls a fire burst every 10 frames and feeds it to team.distanceTo to
 * set target, and target is what the attack branches test.
 */
public final class OutfieldPlayer extends Player {

	/**
	 * The pattern picked on the previous onPause chase pass; when the pick changes, that pattern's
	 * weight restarts.
	 */
	private int lastPattern;
	/**
	 * Run length of repeated picks per pattern; it is capped at 100 when used to scale speed.
	 */
	private float[] patternWeights = new float[4];
	/**
	 * Counts onPause passes while the ball has a hitTarget; divided by 20 and capped at 7, it
	 * indexes decisionTable.
	 */
	private int moveCounter;
	/**
	 * Per-tier chance out of 1000 that onFinish2 opens a firing burst; indexed by team.tier,
	 * so tiers above 4 would overrun it.
	 */
	private static int[] fireIntervals = new int[]{100, 400, 700, 100, 0};
	/**
	 * Either 10 during a burst or 0; passed to team.distanceTo.
	 */
	private float burstTimer;
	/**
	 * Frame index after which onFinish rolls again, which limits rolls to one every 10 frames.
	 */
	private int nextCheckTime;
	/**
	 * Latch for positions 1 and 2 in onExitState; it is set close in and cleared only once farther
	 * out.
	 */
	private boolean retreating;

	public OutfieldPlayer(PlayerRecord record, int index, int entry, Team own, Team other, int number) {
		super(record, index, entry, own, other, number);
	}

	public final void onTick() {
		this.setState(2);
		if (actionTimer <= 0) {
			switch(behaviour) {
			case 0:
				this.updateInput();
				switch(state) {
				case 0:
					this.tryBrake();
					break;
				case 1:
					if (animState == ANIM_RUN) {
						// Boost climbs by 12 while below 256, so from 0 it stops at 264. It needs
						// segment 3 or more, |x| of at least 1476 and a heading within 60 degrees
						// of the target; otherwise it decays by 12.
						if (team.segment >= 3 && Math.abs(x) >= 1476.0F && this.angleDiff(this.getTargetHeading(), scale) < 60.0F) {
							if (boost < 256) {
								boost += 12;
							}
						} else if (boost > 0) {
							boost -= 12;
						}
					} else {
						boost = 0;
					}

					this.tryPass();
					// Exact equality, so the message is queued only on the pass where the counter
					// equals 30.
					if (frameCounter == 30) {
						sound.queueText(this.fillPlaceholderById(53, record.name), 1, 20);
					}
				}

				this.updateTactic();
			}

		}
	}

	public final void onPause() {
		this.setState(3);
		if (actionTimer <= 0) {
			switch(behaviour) {
			case 0:
				if (team.isPlayerSide) {
					this.updateInput();
				}

				switch(state) {
				case 0:
					if (!team.isPlayerSide || !this.tryBrake()) {
						Player rival;
						if ((rival = ball.hitTarget) != null) {
							if (rival.state == 2) {
								this.moveTowardPlayer(0.8F, 0);
							} else {
								++moveCounter;
								this.addScore(150);
								int countIndex;
								// moveCounter 45 gives index 2, and 200 gives 10, which is capped
								// to 7; idleFrames 250 gives a position index of 2.
								if ((countIndex = moveCounter / 20) > 7) {
									countIndex = 7;
								}

								int positionIndex;
								if ((positionIndex = team.idleFrames / 100) > 3) {
									positionIndex = 3;
								}

								byte pattern;
								// The weight is incremented and then zeroed if the pattern
								// changed, so a new pick starts at 0 and grows by 1 on each
								// repeat.
								patternWeights[pattern = decisionTable[team.segment][positionIndex][countIndex]]++;
								if (pattern != lastPattern) {
									patternWeights[pattern] = 0.0F;
								}

								lastPattern = pattern;
								float speedFactor = 0.65F;
								switch(pattern) {
								case 0:
									// Pattern 0 heads 200 units along z, scaled by team.scale,
									// from the ball.
									this.moveTo(1.1F, ball.x, ball.z + 200.0F * team.scale, false, false, 0);
									return;
								case 1:
									break;
								case 2:
									speedFactor += 0.15F;
									break;
								default:
									this.clampX(1.2F);
									return;
								}

								// Speed grows with the run length, e.g. pattern 2 at weight 50
								// gives 0.8 + 0.2 * 0.5 = 0.9.
								this.clampX(speedFactor + 0.2F * ((patternWeights[pattern] > 100.0F ? 100.0F : patternWeights[pattern]) / 100.0F));
							}
						} else {
							moveCounter = 0;
							this.chase(0.9F + team.lerpSteer(0.0F, 0.1F));
							// A successful dash, an inactive ball, a failed 20% roll or being out
							// of track range all end this branch without pursuing.
							if (targetDistance < 300.0F && speed > 15.0F && ball.y <= 185.0F && ball.hitTarget != this && this.rollChance(5 + (int)team.lerpSteer(-50.0F, 50.0F), 1000) && this.tryDash() || !ball.isEnabled() || !this.rollChance(200, 1000) || !this.isInTrackRange()) {
								break;
							}

							this.tryPursue(path, 0.0F, 0.0F);
						}
					}
					break;
				case 1:
					if (team.isPlayerSide) {
						// OR keeps a true result from earlier passes; only setState(3) clears it.
						decided |= this.tryPass();
					}

					if (!decided) {
						if (team.hopPhase <= 0) {
							if (this.isFarOutside()) {
								OutfieldPlayer self = this;
								if (team.isPlayerSide && self.team.hopPhase == 0) {
									switch(self.team.segment) {
									case 4:
										self.driveStraight(0.8F);
										return;
									default:
										self.steerAround(1.0F, 90.0F);
										return;
									}
								}

								// headingGap compares the current heading, held in scale, with the
								// mid heading.
								float midHeading = self.getMidHeading();
								float headingGap = angleDiff(self.scale, midHeading);
								if (self.team.segment == 4) {
									if (headingGap < 110.0F && self.rollChance(120, 1000)) {
										self.decided = self.tryAttack(1);
										return;
									}

									if (target != null && self.rollChance(80, 1000)) {
										self.decided = self.tryAttack(0);
										self.playHorn();
										return;
									}

									self.driveStraight(0.8F);
									sound.queueTextDelayed(self.fillPlaceholderById(51, self.record.name));
									return;
								}

								if (headingGap < 110.0F && self.rollChance(20, 1000)) {
									self.decided = self.tryAttack(1);
									return;
								}

								if (target != null && self.rollChance(120, 1000)) {
									self.decided = self.tryAttack(0);
									self.playHorn();
									return;
								}

								self.steerAround(1.0F, 90.0F);
								sound.queueTextDelayed(self.fillPlaceholderById(52, self.record.name));
								return;
							}

							if (this.isOutside()) {
								OutfieldPlayer self = this;
								if (team.isPlayerSide && self.team.hopPhase == 0) {
									self.driveStraight(1.0F);
									return;
								}

								if (self.isInsideLane()) {
									// Distance is measured to the point (0, 4016) on the player's
									// side of z. Under 700 an attack is certain; otherwise the
									// chance is (2000 - distance) out of 14000, e.g. 1000 gives
									// 1000/14000.
									float dy = 4016.0F - Math.abs(self.z);
									float distance = (float)Math.sqrt(self.x * self.x + dy * dy);
									if (distance < 700.0F || self.rollChance((int)(2000.0F - distance), 14000)) {
										if (self.isInMidfield() && self.rollChance(300, 1000)) {
											self.decided = self.tryAttack(0);
											return;
										}

										self.decided = self.tryAttack(1);
										return;
									}
								}

								if (target != null && self.rollChance(60, 1000)) {
									self.decided = self.tryAttack(0);
									self.playHorn();
									return;
								}

								self.driveStraight(1.0F);
								sound.queueText(self.fillPlaceholderById(51, self.record.name), 1, 20);
								return;
							}

							// level indexes three-entry arrays, so record.position must be 1 to 3.
							int level = record.position - 1;
							float steerSpeed = (new float[]{0.7F, 0.7F, 0.8F})[level];
							int baseChance = (new int[]{50, 50, 40})[level];
							int nearChance = (new int[]{150, 130, 100})[level];
							float steerResult = this.steerAround(steerSpeed, 90.0F);
							// Aims once frameCounter passes the position's moveLimit. Otherwise it
							// needs a non-negative steer result and either the base roll, or a
							// result below moveThreshold together with the near roll.
							if (frameCounter > moveLimit[record.position] || steerResult >= 0.0F && (this.rollChance(baseChance, 1000) || steerResult < moveThreshold[record.position] && this.rollChance(nearChance, 1000))) {
								this.aimBehindTarget();
							}
						} else {
							// While hopPhase is positive it steers the other way, and hopPhase
							// drops only when aimBehindTarget has set decided.
							this.steerAround(0.6F, -90.0F);
							if (this.rollChance(200, 1000)) {
								this.aimBehindTarget();
								if (decided) {
									--team.hopPhase;
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Chases at factor. Within 300 of the target it may dash; otherwise, if the rival is moving
	 * and closer than 80 units (6400 is 80 squared), it waits out the rival's holdTime scaled by
	 * dodgeScale, or takes a random delay, or blocks.
	 */
	private void clampX(float factor) {
		this.chase(factor);
		if (targetDistance >= 0.0F && targetDistance < 300.0F) {
			Player rival = ball.hitTarget;
			if (speed > 15.0F && ball.y <= 185.0F && this.rollChance(5 + this.getProgress(), 1000)) {
				this.tryDash();
			} else if (rival.animState != ANIM_STAND) {
				float dx = rival.x - x;
				float dy = rival.z - z;
				if (dx * dx + dy * dy < 6400.0F) {
					if (rival.holdTime > 0) {
						this.setDelay((int)(rival.holdTime * dodgeScale[team.segment]));
						this.addScore(2500);
					} else if (this.rollChance(140, 1000)) {
						this.setDelay((int)((6 + this.randomInt(6)) * dodgeScale[team.segment]));
						this.addScore(5000);
					} else if (this.rollChance(45, 1000)) {
						this.tryBlock();
					}

				}
			}
		}
	}

	public final void onResume() {
		this.setState(4);
		if (actionTimer <= 0) {
			// Beyond 170 units it walks to the ball; closer in it idles and drops lastTarget once
			// past bestDistance.
			if (targetDistance > 170.0F) {
				this.moveTo(0.8F, ball.x, ball.z, false, true, 0);
			} else {
				this.tryIdle();
				if (targetDistance > bestDistance) {
					lastTarget = null;
				}
			}
		}
	}

	public final void onReset2() {
		this.setState(5);
		if (actionTimer <= 0) {
			this.tryIdle();
		}
	}

	public final void onFinish() {
		if (nextCheckTime < GameUtils.frameIndex) {
			// A burst needs hopPhase 0, |x| under 680 and a roll at the segment's rate out of
			// 1000.
			if (team.hopPhase == 0 && Math.abs(x) < 680.0F && this.rollChance(fireIntervals[team.segment], 1000)) {
				burstTimer = 10.0F;
			} else {
				burstTimer = 0.0F;
			}

			nextCheckTime = GameUtils.frameIndex + 10;
		}

		target = team.distanceTo(this, burstTimer);
	}

	public final void onExitState() {
		this.setState(0);
		if (actionTimer <= 0) {
			switch(behaviour) {
			case 0:
				switch(record.position) {
				case 1:
				case 2:
					if (team.segment == 0 && ball.hitTarget != null) {
						if (!retreating) {
							this.moveTowardPlayer(1.0F, 0);
							// 22500 is 150 squared and 160000 is 400 squared, so the latch sets
							// within 150 and holds until 400, which avoids flipping at a single
							// threshold.
							if (targetDistance < 800.0F && this.distanceToTarget() < 22500.0F) {
								retreating = true;
							}
						} else if (targetDistance < 800.0F && this.distanceToTarget() < 160000.0F) {
							this.clampX(1.0F);
						} else {
							this.moveTowardPlayer(1.0F, 0);
							retreating = false;
						}
					} else {
						this.moveTowardPlayer(1.0F, 0);
					}
					break;
				case 3:
					this.moveTowardPlayer(1.0F, 0);
				}
			}

		}
	}

	public final void onEnterState() {
		this.setState(1);
		switch(behaviour) {
		case 0:
			if (actionTimer <= 0) {
				if (ball.isEnabled() && team.side == 1 && stateTable[animState][ANIM_PICKUP]) {
					if (this.isOutside()) {
						// The other phases skip their work while actionTimer is positive; here the
						// phase is still recorded first, and the timer is checked inside the
						// behaviour switch.
						float dy = z - 3578.0F * -team.scale;
						// The chance falls with distance from the point 3578 units along Y scaled
						// by team.scale; at 600 units or more it is never positive.
						if (this.rollChance((int)(600.0F - (float)Math.sqrt(x * x + dy * dy)), 800)) {
							this.chase(1.0F);
							this.tryPursue(path, 0.0F, 0.0F);
							return;
						}
					} else if (this.rollChance(300, 1000) && this.isNearLine()) {
						this.chase(1.0F);
						this.tryPursue(path, 0.0F, 0.0F);
						return;
					}
				}

				switch(record.position) {
				case 1:
					this.moveTowardPlayer(0.7F, 0);
					return;
				case 2:
					this.moveTowardPlayer(0.8F, 0);
					return;
				case 3:
					this.moveTowardPlayer(0.9F, 0);
					return;
				default:
					return;
				}
			}
		}

	}

	private void aimBehindTarget() {
		// On the player's side with hopPhase 0 the segment picks the steering. Otherwise
		// record.position picks it, and position 1 has an extra roll for tryAttack(2).
		if (team.isPlayerSide && team.hopPhase == 0) {
			switch(team.segment) {
			case 0:
				this.steerAround(0.75F, 90.0F);
				return;
			case 1:
			case 2:
				this.steerAround(0.7F, 90.0F);
				return;
			case 3:
			case 4:
				this.driveStraight(0.9F);
				return;
			}

		} else {
			switch(record.position) {
			case 1:
				// The base chance of 20 out of 1000 is shifted by team.lerpSteer(-80, 80).
				if (team.segment < 1 && this.rollChance(20 + (int)team.lerpSteer(-80.0F, 80.0F), 1000)) {
					sound.queueText(this.fillPlaceholderById(54, record.name), 1, 15);
					decided = this.tryAttack(2);
					return;
				}

				if (target != null) {
					decided = this.tryAttack(0);
					this.playHorn();
					return;
				}

				if (team.segment <= 1 && this.rollChance(70, 1000)) {
					decided = this.tryAttack(2);
				} else {
					this.steerAround(0.75F, 90.0F);
					sound.queueTextDelayed(this.fillPlaceholderById(53, record.name));
				}

				return;
			case 2:
				if (target != null) {
					decided = this.tryAttack(0);
					this.playHorn();
					return;
				}

				this.steerAround(0.7F, 90.0F);
				sound.queueTextDelayed(this.fillPlaceholderById(53, record.name));
				return;
			case 3:
				if (target != null) {
					decided = this.tryAttack(0);
					this.playHorn();
					return;
				}

				this.steerAround(0.9F, 90.0F);
				sound.queueTextDelayed(this.fillPlaceholderById(53, record.name));
			}

		}
	}

	/**
	 * Only a real change of phase runs the exit and entry work, so calling it with the same phase
	 * every tick keeps the counters.
	 */
	private void setState(int newState) {
		if (aiState != newState) {
			switch(aiState) {
			case 3:
				this.resetScore();
			}

			switch(newState) {
			case 3:
				moveCounter = 0;
				patternWeights[3] = 0.0F;
				patternWeights[2] = 0.0F;
				patternWeights[1] = 0.0F;
				patternWeights[0] = 0.0F;
				decided = false;
			}

			aiState = newState;
		}
	}
}
