/**
 * Drives the player avatar on the tile map, with positions in 16.16 fixed point where one cell is
 * 65536 and rows above have smaller y. chooseTarget picks the point to highlight, grab starts a
 * scripted action, and updateAnim advances the running action one tick per call, changing tiles,
 * score and hitbox at fixed ticks. carried is -1 with empty hands and action is -1 with no script
 * running; both gate chooseTarget, canGrab and the idle pose. launch turns a held value into a
 * Block in front and keeps it in pushed until Block.land clears it.
 */
final class Player2 extends ScrollPhysics {
    /**
     * -1 means empty hands; otherwise a block's state, a tile's itemKind, or the items bitmask.
     */
    byte carried;
    /**
     * Bits 1 and 2 set by action 0 pickups; moved into carried on every second pickup.
     */
    byte items;
    int frame;
    int pose;
    int walkStep;
    int dir;
    int nextFrame;
    int bobY;
    int offsetX;
    int stepX;
    int stepY;
    int carryX;
    int carryY;
    int pushTicks;
    boolean crouched;
    /**
     * Counts action 0 pickups up to 2, then restarts at 0.
     */
    byte pickUpCount;
    int actionTime;
    int action;
    boolean stuck;
    /**
     * -1 means no target; otherwise a 16.16 point to highlight.
     */
    int targetX;
    int targetY;
    Block pushed;
    /**
     * Rock lifted at action 1 tick 5; while non-null the idle pose draws it above the head.
     */
    Rock carry;

    /**
     * Starts a scripted action. actionTime restarts, so the tick in updateAnim counts from 0. An
     * action of -1 means none.
     */
    final void startAction(int state) {
        this.action = state;
        actionTime = 0;
    }

    /**
     * Tries in order a kind-4 front tile on the ground, a kind-3 tile from findBlockAbove, then a
     * resting object from findTarget; if none qualifies both targets stay -1.
     */
    final void chooseTarget() {
        targetX = -1;
        targetY = -1;
		
        if (carried != -1 || action != -1) {
            return;
        }
        // Probes a third of a cell (21845) past the half width, on the side facing picks (2 adds,
        // otherwise subtracts).
        int half = span / 2 + 21845;
        int offset = facing == 2 ? half : -half;
        int probeX = xPos + offset;
        int probeY = yPos - 1;
        int cellX = probeX / 65536;
        int cellY = probeY / 65536;
        int idx = AppTHQwale.cellIndex(cellX, cellY);
        int frontVal = idx < 0 ? 0 : AppTHQwale.tiles[idx];
        int kind = AppTHQwale.tileType(frontVal);
		
        if (kind == 4 && !airborne) {
            // idx - mapWidth is the cell one row up.
            int aboveVal = AppTHQwale.tiles[idx - AppTHQwale.mapWidth];
            int above = AppTHQwale.tileType(aboveVal);
            if (above != 3) {
                // Cell centre: column 5 gives 5*65536 + 32768 = 360448.
                targetX = (cellX << 16) + 32768;
                targetY = (cellY << 16) + 32768;
                return;
            }
        }
        int blockCell = findBlockAbove();
        if (blockCell != -1) {
            int tileX = blockCell % AppTHQwale.mapWidth;
            int tileY = blockCell / AppTHQwale.mapWidth;
            targetX = (tileX << 16) + 32768;
            targetY = (tileY << 16) + 32768;
        } else {
            if (airborne) {
                return;
            }
            ScrollPhysics other = findTarget();
            if (other != null) {
                if (other.airborne) {
                    return;
                }
				
            } else {
                return;
            }
			
            // Only an object that did not move since its last step is targeted, at a point half a
            // cell above its feet.
            if (other.lastY != other.yPos || other.lastX != other.xPos) {
                return;
            }
			
            targetX = other.xPos;
            targetY = other.yPos - 32768;
        }
    }

    /**
     * Turns a kind-4 front tile into setTileFrame(tile, 1) and starts action 0. This needs
     * airborne false, grace 3 and no kind-3 tile one row up. Otherwise it starts action 1.
     */
    final void grab() {
        int cellIdx = frontCell();
        int tile = AppTHQwale.tiles[cellIdx];
        int kind = AppTHQwale.tileType(tile);
        if (kind != 4 || airborne || grace != 3) {
            startAction(1);
            return;
        }
        int aboveVal = AppTHQwale.tiles[cellIdx - AppTHQwale.mapWidth];
        int above = AppTHQwale.tileType(aboveVal);
        if (above == 3) {
            startAction(1);
        } else {
            // At tick 12 updateAnim reads this same front cell, zeroes it and scores by its
            // itemKind.
            startAction(0);
            AppTHQwale.tiles[cellIdx] = AppTHQwale.setTileFrame(tile, 1);
        }
    }

    /**
     * Scans the front column from two rows above the feet row down to it and returns the first
     * kind-3 cell in the lower two rows whose row above is not kind 3, or -1. Kinds 0, 3, 3 return
     * the middle row; 3, 3, 3 return -1 because each kind-3 tile there has another above it.
     */
    private int findBlockAbove() {
        if (!canGrab()) {
            return -1;
        }
        int half = span / 2 + 21845;
        int probeX = facing == 2 ? xPos + half : xPos - half;
        int probeY = yPos - 1;
        int col = probeX / 65536;
        int row = probeY / 65536;
        int solidStreak = 0;
        int found = -1;
		
        for (int r = row - 2; r <= row; r++) {
            int tile = AppTHQwale.tileValueAt(col, r);
            int kind = AppTHQwale.tileType(tile);
			
            if (kind == 3) {
                if (r > row - 2 && solidStreak == 0) {
                    found = r;
                    break;
                }
                solidStreak = 1;
                continue;
            }
            solidStreak = 0;
        }
		
        if (found >= 0) {
            return AppTHQwale.cellIndex(col, found);
        }
        return -1;
    }

    private int frontCell() {
        int half = span / 2 + 21845;
        int aimX = facing == 2 ? xPos + half : xPos - half;
        return AppTHQwale.cellIndexAt(aimX, yPos - 1);
    }

    final void jump() {
        if (grace < 2) {
            return;
        }
        // sqrtFixed gets 35*2*4681 = 327670 with flag 0 and 19*2*4681 = 177878 without; the
        // negated root sends the player upward.
        int jumpScale = AppTHQwale.checkFlag(0) ? 35 : 19;
        velocityY = -AppTHQwale.sqrtFixed(jumpScale * 2 * 4681);
        airborne = true;
        hangTime = 6;
        pushTicks = 0;
    }

    /**
     * Walks up the column just ahead from the feet row and jumps as soon as stepCount consecutive
     * rows have class 2 or less; a class above 2 restarts the count. Row 10, empty hands, flag 0
     * off: minRow = 10 - 1 - 2 = 7, so rows 10 to 7 are checked.
     */
    final void scanForGap() {
        // Carrying needs three open rows, matching the taller hitbox setCarried sets.
        int stepCount = carried == -1 ?  2 : 3;
        int row = yPos / 65536;
        int minRow = row - (AppTHQwale.checkFlag(0) ? 2 : 1) - stepCount;
        int half = span / 2 + 6553;
        int probeX = xPos + (facing == 2 ? half : -half);
        int probeCol = probeX / 65536;
        int idx = AppTHQwale.cellIndex(probeCol, row);
        int run = 0;
		
        while (row >= minRow && row >= 0) {
            int tile = AppTHQwale.tiles[idx];
            int solid = AppTHQwale.getTileClass(tile);
            if (solid > 2) {
                run = 0;
            } else if (++run == stepCount) {
                jump();
                return;
            }
			
			
            idx -= AppTHQwale.mapWidth;
            row--;
        }
        pushTicks = 0;
    }

    /**
     * When feet level ahead is not clear, the block goes one row higher, and only if both probes
     * there are open; otherwise nothing changes and carried is kept.
     */
    final void launch() {
        if (!isClear()) {
            int probeX = facing == 2 ? xPos + 91750 : xPos - 91750;
            int probeY = yPos - 65536 - 1;
            boolean blocked = false;
            for (int tries = 0; tries < 2 && !blocked; tries++) {
                int pv = AppTHQwale.pixelTileValue(probeX, probeY);
                if (AppTHQwale.getTileClass(pv) >= 1) {
                    blocked = true;
                } else {
                    probeY -= 58983;
                }
            }
            if (blocked) {
                return;
            }
        }
		
        // Restores the empty-handed height that setCarried raised to 190054.
        setSize(65536, 124519);
        int cellX = AppTHQwale.cellX(facing == 2 ? xPos + 57344 : xPos - 57344);
        int spawnX = (cellX << 16) + 32768;
        int spawnY = isClear() ? yPos : yPos - 65536;
		
        Block block = AppTHQwale.spawnBlock(spawnX, spawnY, carried);
        if (block == null) {
            return;
        }
		
        carried = -1;
        block.velocityY = 0;
        block.facing = facing;
        block.velocity = facing == 2 ? 21845 : -21845;
        // lastX one velocity step behind makes xPos - velocity, which Block.fall reads as the
        // previous x, equal to lastX.
        block.lastX = block.xPos - block.velocity;
        block.resolveVertical();
        pushed = block;
        // Block.land reads thrown == 1 to switch to game state 2 when this block stops.
        AppTHQwale.thrown = 1;
    }

    /**
     * Probes two points 91750 ahead on the facing side, at the feet and 58983 higher; a tile of
     * class 1 or more at either means not clear.
     */
    private boolean isClear() {
        int probeX = facing == 2 ? xPos + 91750 : xPos - 91750;
        int probeY = yPos - 1;
		
        for (int tries = 0; tries < 2; tries++) {
            int pv = AppTHQwale.pixelTileValue(probeX, probeY);
			
            if (AppTHQwale.getTileClass(pv) >= 1) {
                return false;
            }
			
            probeY -= 58983;
        }
        return true;
    }

    /**
     * False when already carrying, or when any cell in the player's own column from the feet row
     * up to one cell above heightLimit has class 3 or more.
     */
    private boolean canGrab() {
        if (carried != -1) {
            return false;
        }
		
        int col = AppTHQwale.cellX(xPos);
        int row = AppTHQwale.cellY(yPos - 1);
        int topRow = AppTHQwale.cellY(yPos - heightLimit - 65536 + 6553 + 1);
        int idx = AppTHQwale.cellIndex(col, row);
		
        for (int i = topRow; i <= row; i++) {
            // A negative index is skipped and then stops moving, so the rest of the column counts
            // as open.
            if (idx >= 0) {
                int tile = AppTHQwale.tiles[idx];
                idx -= AppTHQwale.mapWidth;
                int solid = AppTHQwale.getTileClass(tile);
                if (solid >= 3) {
                    return false;
                }
            }
        }
		
        return true;
    }

    /**
     * rocks[0] wins if it is near and within half a cell of the aim point. The seven blocks
     * are tried only if canGrab holds, and the aim point must fall inside their span.
     */
    private ScrollPhysics findTarget() {
        int half = span / 2 + 21845;
        int aimX = facing == 2 ? xPos + half : xPos - half;
		
        for (int idx = 0; idx < 1; idx++) {
            ScrollPhysics candidate = AppTHQwale.rocks[0];
            if (candidate.started && AppTHQwale.isNear(candidate, this, -32768, 6553)) {
                int deltaX = AppTHQwale.abs(candidate.xPos - aimX);
				
                if (deltaX < 32768) {
                    return candidate;
                }
            }
        }
		
        if (!canGrab()) {
            return null;
        }
		
        for (int idx = 0; idx < 7; idx++) {
            ScrollPhysics candidate = AppTHQwale.blocks[idx];
            if (candidate.started && AppTHQwale.isNear(candidate, this, -span / 2, 6553) && candidate.xPos - candidate.span < aimX && candidate.xPos + candidate.span > aimX) {
                return candidate;
            }
        }
		
        return null;
    }

    /**
     * launch and the end of action 4 shrink the hitbox back to 124519.
     */
    private void setCarried(int value) {
        carried = (byte) value;
        setSize(65536, 190054);
    }

    /**
     * Called once per tick: resets per-tick offsets, picks a pose and walk step, then either
     * advances the running action and returns, or sets the idle frame and carry offsets.
     */
    final void updateAnim() {
        // This local shadows the field: 0 when facing is 2, else 1, selecting one of two frame
        // sets.
        int facing = this.facing == 2 ? 0 : 1;
		
        dir = facing;
        stepX = 0;
        stepY = 0;
		
        bobY = 0;
        offsetX = 0;
        if (crouched) {
            frame = 6 + dir;
            nextFrame = -1;
        } else {
            if (carried != -1) {
                pose = 0;
            } else {
                pose = 2;
                if (velocity != 0) {
                    pose = 0;
                }
				
                if (airborne) {
                    pose = 1;
                }
            }
            if (velocity != 0 || airborne || stuck) {
                walkStep++;
                // walkStep cycles within dir*3 to dir*3+2; for dir 1 it runs 3, 4, 5, 3.
                if (walkStep > dir * 3 + 2 || walkStep < dir * 3) {
                    walkStep = dir * 3;
                }
            } else {
                walkStep = dir * 3;
            }
        }
        if (action != -1) {
			// tick is the count before the increment, so the first call after startAction sees 0.
			int tick = actionTime;
			actionTime++;
			switch (action) {
			case 0:
				if (tick < 1) {
					pose = 3;
					frame = facing * 3;
					nextFrame = facing;
					bobY = -8;
					offsetX = facing == 0 ? 8 : -8;
				} else if (tick < 2) {
					pose = 3;
					frame = facing + 10;
					nextFrame = facing + 2;
				} else if (tick < 11) {
					pose = 3;
					switch ((tick / 2) % 2) {
					case 0:
						frame = facing + 8;
						break;
					case 1:
						frame = facing + 10;
						break;
					case 2:
						frame = facing;
						break;
					}
					nextFrame = facing + 2;
				} else if (tick < 12) {
					pose = 0;
					frame = facing + 10;
					nextFrame = facing;
					bobY = -8;
				} else {
					// Tick 12 finishes the dig: the front cell is zeroed, kind 0 scores 100, and
					// kinds 1 and 2 score 200 and set their bit in items.
					pose = 0;
					int cellIdx = frontCell();
					
					int tileVal = AppTHQwale.tiles[cellIdx];
					
					int itemKind = AppTHQwale.itemKind(tileVal);
					
					AppTHQwale.tiles[cellIdx] = 0;
					
					action = -1;
					pushTicks = 0;
					
					switch (itemKind) {
					case 0:
						AppTHQwale.addScore(100);
						break;
					case 1:
						AppTHQwale.addScore(200);
						items |= 1;
						break;
					case 2:
						AppTHQwale.addScore(200);
						items |= 2;
						break;
					}
					// Every second pickup moves the items bitmask, 0 to 3, into carried, which
					// then starts action 2.
					pickUpCount++;
					if (pickUpCount == 2) {
						pickUpCount = 0;
						setCarried(items);
						items = 0;
					}
					targetX = -1;
					if (carried != -1) {
						startAction(2);
						carryX = 0;
						carryY = -24;
					}
					frame = facing * 3;
					offsetX = facing == 0 ? 8 : -8;
					nextFrame = facing;
					bobY = -8;
				}
				return;
			case 1:
				switch (tick) {
				case 0:
					pose = 3;
					frame = facing * 3;
					offsetX = facing == 0 ? 8 : -8;
					break;
				case 1:
				case 2:
					pose = 3;
					frame = facing + 10;
					break;
				case 3:
					pose = 3;
					frame = facing + 8;
					break;
				case 4:
					pose = 0;
					frame = facing + 10;
					break;
				case 5:
					pose = 0;
					ScrollPhysics other = findTarget();
					// A rock needs mode 3, grace 3 and not airborne. Otherwise a mode-1 block or a
					// kind-3 tile overhead supplies the carried value, but only if canGrab holds.
					if (!airborne && grace == 3 && other != null && other.mode == 3) {
						other.started = false;
						targetX = -1;
						targetY = -1;
						carry = (Rock) other;
						AppTHQwale.onCarryStart();
						AppTHQwale.addScore(1500);
					} else if (canGrab()) {
						if (other != null && other.mode == 1) {
							Block block = (Block) other;
							block.started = false;
							setCarried(block.state);
						} else {
							int blockCell = findBlockAbove();
							if (blockCell != -1) {
								int blockVal = AppTHQwale.tiles[blockCell];
								AppTHQwale.clearTile(blockCell);
								setCarried(AppTHQwale.itemKind(blockVal));
							}
						}
					}
					// A rock lift leaves carried at -1, so it ends here too; the rock then shows
					// through carry in the idle pose.
					if (carried == -1) {
						frame = facing * 3;
						offsetX = facing == 0 ? 8 : -8;
						carryX = facing == 0 ? 16 : -16;
						carryY = -24;
						action = -1;
					} else {
						frame = facing + 12;
						carryX = facing == 0 ? 16 : -16;
						carryY = -40;
						action = -1;
						targetX = -1;
					}
					break;
				}
				return;
			case 2:
				// Ticks 0-9 shake the body by stepX and stepY, ticks 10-12 swing carryX through 8,
				// 16 and 24 pixels on the facing side, and tick 13 holds the load at -40 and ends.
				nextFrame = -1;
				switch (tick) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					frame = facing * 3;
					stepX = AppTHQwale.randomIndex(4) - 2;
					stepY = AppTHQwale.randomIndex(4) - 2;
					carryY = -24;
					break;
				case 10:
					nextFrame = facing + 2;
					frame = facing + 10;
					carryY = -24;
					carryX = facing == 0 ? 16 : -16;
					carryX /= 2;
					break;
				case 11:
					nextFrame = facing + 2;
					frame = facing + 8;
					carryY = -24;
					carryX = facing == 0 ? 16 : -16;
					break;
				case 12:
					nextFrame = facing + 2;
					frame = facing + 10;
					carryY = -24;
					carryX = facing == 0 ? 16 : -16;
					carryX = 3 * carryX / 2;
					break;
				case 13:
					nextFrame = facing + 2;
					frame = facing + 12;
					carryX = facing == 0 ? 16 : -16;
					carryY = -40;
					action = -1;
					break;
				}
				return;
			case 3:
			case 4:
				// Action 4 plays the same sequence as action 3 in reverse
				if (action == 4) {
					tick = 4 - tick;
					frame = facing * 3;
				}
				// Action 3 steps through offsets -2, -4, 0, 4, 8 and at tick 5 crouches with a
				// one-cell hitbox.
				switch (tick) {
				case 0:
					stepY = -2;
					break;
				case 1:
					stepY = -4;
					break;
				case 2:
					stepY = 0;
					break;
				case 3:
					stepY = 4;
					break;
				case 4:
					stepY = 8;
					break;
				case 5:
					crouched = true;
					setSize(65536, 65536);
					action = -1;
					break;
				// Reached only by action 4 at actionTime 5, as 4 - 5 is -1: drops carried, stands
				// up and restores the normal height.
				case -1:
					carried = -1;
					crouched = false;
					setSize(65536, 124519);
					action = -1;
					stepY = -2;
					break;
				}
				return;
			default:
				return;
			}
        }
        // Runs only when no action was active at entry, since each action case returns.
        if (!crouched) {
            if (carried != -1) {
                carryX = 0;
                carryY = -48;
            }
            if (carried == -1 && !airborne) {
                frame = facing * 3;
                if (velocity != 0) {
                    // Walking alternates two frames every 128 units of getTime.
                    frame += AppTHQwale.getTime() / 128 & 1;
                }
            } else {
                frame = facing * 3 + 2;
            }
            nextFrame = -1;
			
            if (carry != null) {
                pose = 0;
                carryX = 0;
                // The rock sits 16 pixels above the head height converted by toPixels.
                carryY = -AppTHQwale.toPixels(heightLimit) - 16;
                frame = facing * 3 + 2;
				
                nextFrame = -1;
            }
        }
    }
}
