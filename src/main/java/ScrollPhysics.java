class ScrollPhysics {

	/** Horizontal position in fixed-point 16.16. */
	int xPos;
	/** Vertical position (bottom edge) in fixed-point 16.16. */
	int yPos;

	/** Body width in fixed-point 16.16. */
	int span;
	/** Body height in fixed-point 16.16. */
	int heightLimit;

	/** Current horizontal velocity in fixed-point 16.16. */
	int velocity = 0;

	/** Current vertical velocity in fixed-point 16.16 (positive = downward). */
	int velocityY = 0;

	/** Previous-frame x position. */
	int lastX;

	/** Previous-frame y position. */
	int lastY;

	/** 2 facing right, 1 left. */
	int facing;

	/** External horizontal impulse applied at start of next update. */
	int impulse;

	/** Tile trigger value set during this frame (-1 means none). */
	int triggerId;

	boolean started = false;

	/** Body type: 0 = player, 1 = entity; -1 until set. */
	byte mode = -1;

	/** Frames to hold in the air before gravity applies; reset whenever x changes. */
	int hangTime = 0;

	/** Coyote-time frames remaining after walking off a ledge (player only). */
	int grace;

	/**
	 * Frames spent consecutively on tiles with effect 8.
	 * Resets to 0 as soon as the body stands on another tile.
	 */
	int streak = 0;

	/** Whether the body is falling and subject to gravity. */
	boolean airborne;
	/** While set and moving horizontally, the floor scan is skipped. */
	boolean blocked;
	boolean spareFlag;

	final void setSize(int span, int height) {
		this.span  = span;
		this.heightLimit  = height;
	}

	/**
	 * Advance one physics frame: horizontal movement and wall collision,
	 * gravity, ceiling and floor collision, then floor handling while grounded.
	 */
	final void update() {
		lastX = xPos;
		lastY = yPos;

		// Save and clear trigger so this frame's scan can detect a new one.
		int previousTrigger = triggerId;
		triggerId = -1;

		// No grace window while standing still horizontally.
		if (velocity == 0) {
			grace = 0;
		}

		// Integrate horizontal velocity: apply x speed + any impulse, clamp to ±58982 (0.9 px).
		int step = velocity;
		if (impulse != 0) {
			step += impulse;
			if (step < -0xE666) {
				step = -0xE666;
			} else if (step > 0xE666) {
				step = 0xE666;
			}
			impulse   = 0;
		}
		xPos += step;
		if (xPos != lastX) {
			hangTime = 0;
		}

		// --- Gravity while airborne ---
		if (airborne) {
			hang: {
				// Hold in the air while the hang counter runs.
				if (velocityY > 0 && hangTime > 0) {
					hangTime--;
					break hang;
				}

				// Fall: apply vertical velocity and accelerate up to the cap.
				yPos += velocityY;
				// Gravity adds 4681 (about 0.07 px) per frame, so a fall from rest reaches the
				// 0xE666 cap in 13 frames.
				velocityY += 4681;
				velocityY = (velocityY > 0xE666) ? 0xE666 : velocityY;
			}
		}

		// This is the position before wall clamping. On landing it is restored and walls are
		// checked again at the new y, because the wall scan rows depend on yPos.
		int savedX = xPos;

		// Horizontal collision.
		resolveHorizontal();

		// --- Vertical collision against ceiling or floor tiles ---
		int y = yPos - lastY;
		if (y != 0) {
			int hitSide, tile;

			if (y < 0) {
				hitSide = (yPos - heightLimit + 6553) / 65536;
			} else { // moving down onto ground
				hitSide = (yPos + 1) / 65536;
			}
			
			// Footprint is inset by 6553 (0.1 px) per side so a body flush with a neighbouring
			// column is not counted as over it. For example, a 16 px span scans 7.9 px either side
			// of x.
			int halfWidth = (span / 2) - 6553;
			int leftColumn = (xPos - halfWidth) / 65536;
			int rightColumn = (xPos + halfWidth) / 65536;

			for (int column = rightColumn; column >= leftColumn; column--) {
				int tileIndex;
				if ((tileIndex = AppTHQwale.cellIndex(column, hitSide)) < 0) {
					tile = 0;
				} else {
					tile = AppTHQwale.tiles[tileIndex];
				}
				int tileClass = AppTHQwale.getTileClass(tile);
				
				if (y < 0) {
					if (tileClass >= 3) {
						yPos = ((hitSide << 16) + 65536) + heightLimit;
						hangTime = 0;
						velocityY = 0;
						break;
					}
				} else {
					// Class 2 stops falls but not rises, since ceilings need class 3. The body
					// lands only if its previous bottom was above the tile top plus 0.1 px, so a
					// body already below that top falls on through.
					if (tileClass >= 2 && lastY < (hitSide << 16) + 6553) {
						yPos = hitSide << 16;
						velocityY = 0;
						airborne = false;

						xPos = savedX;
						resolveHorizontal();
						break;
					}
				}
			}
		}

		// Floor handling while grounded.
		if (!airborne) {
			resolveVertical();
		}

		// Release the previous trigger if this frame did not set it again.
		if (previousTrigger != -1) {
			// A trigger is released only on the first frame it is not set again.
			if (triggerId != previousTrigger) {
				AppTHQwale.releaseTile(previousTrigger);
			}
		}
	}

	/**
	 * Check wall collision on the leading x edge and snap back if blocked.
	 */
	final void resolveHorizontal() {
		int threshold;
		if (mode == 0) { // Player needs a higher tile class to be blocked.
			threshold = 3;
		} else {
			threshold = 1;
		}

		int dx = xPos - lastX;
		if (dx != 0) {
			
			int edge = dx < 0 ? xPos - span / 2 : xPos + span / 2;
			int column = edge / 65536;
			int height = heightLimit;
			if (mode == 0) {
				height -= 0x4000;
			}

			// Rows are inset 0.1 px top and bottom so the floor under the feet and the tile
			// overhead are not treated as walls.
			int topRow = (yPos - height + 6553) / 65536;
			int bottomRow = (yPos - 6553) / 65536;
			for (int row = topRow; row <= bottomRow; row++) {
				int tile;
				int tileIndex;
				if ((tileIndex = AppTHQwale.cellIndex(column, row)) < 0) {
					tile = 0;
				} else {
					tile = AppTHQwale.tiles[tileIndex];
				}
				int tileClass = AppTHQwale.getTileClass(tile);

				if (tileClass >= threshold) {
					
					// These are the centre positions that put the body's edge flush against the
					// left or right side of the blocking column.
					int leftLimit = (column << 16) - (span >> 1);
					int rightLimit = ((column + 1) << 16) + (span >> 1);

					if (xPos - lastX < 1) {
						if (lastX < rightLimit) {
							xPos = lastX;
						} else {
							xPos = rightLimit;
						}
					} else if (xPos - lastX > 0) {
						if (lastX > leftLimit) {
							xPos = lastX;
						} else {
							xPos = leftLimit;
						}
					}

					if (this.mode == 1) {
						this.velocity = 0;
						this.blocked  = false;
						return;
					}
					if (this.mode == 0 && !this.airborne) {
						AppTHQwale.player.pushTicks++;
						return;
					}
					return;
				}
			}
			return;
		}
	}

	/**
	 * Apply a horizontal impulse when standing on a tile whose variant is flagged in flags.
	 * Direction 1 pushes left; any other direction pushes right.
	 */
	private void applyTileBoost(int tile) {
		int variant = AppTHQwale.getTileVariant(tile);
		if (AppTHQwale.flags[variant]) {
			if (AppTHQwale.getTileDirection(tile) == 1) {
				impulse = -11796;
			} else {
				impulse = 11796;
			}
			
			if (this.mode == 1) {
				this.velocity = 0;
				this.blocked  = false;
			}
		}
	}

	/**
	 * Check the floor under the body and the tile it stands in, applying tile effects.
	 */
	final void resolveVertical() {
		int halfWidth = (span / 2) - 6553;
		int leftColumn = (xPos - halfWidth) / 65536;
		int rightColumn = (xPos + halfWidth) / 65536;
		int row = (yPos + 1) / 65536;

		int openFound = 0;
		int boostTile = 0;
		int unsupported;

		if (velocity != 0 && blocked) {
			unsupported = 0;
		} else {
			unsupported = 1;
			for (int column = leftColumn; column <= rightColumn; column++) {
				int tile;
				if (AppTHQwale.getTileClass((tile = AppTHQwale.tiles[AppTHQwale.cellIndex(column, row)])) >= 2) {
					unsupported = 0;
				} else {
					openFound = 1;
				}
				
				if (AppTHQwale.getTileCode(tile) == 2) {
					boostTile = tile;
				}
			}
		}

		if (unsupported != 0) {
			// The player keeps ground state for up to 3 unsupported frames. The count is refilled
			// on each supported frame and cleared whenever velocity is 0.
			if (this.mode == 0 && this.grace > 0) {
				this.grace--;
				return;
			}

			airborne = true;
			velocity = 0;
			return;
		}

		if (this.mode == 0) {
			this.grace = 3;
		}

		if (boostTile != 0) {
			// Entities always take the boost from the floor scan. The player takes it here only
			// when part of its footprint is over open tiles. Otherwise it comes from the centre
			// tile below.
			if (this.mode != 0 || openFound != 0) {
				applyTileBoost(boostTile);
			}
		}

		int col, floorIndex, tc, floorTile;
		col = xPos / 65536;
		floorIndex = AppTHQwale.cellIndex(col, row);
		tc = AppTHQwale.getTileCode((floorTile = AppTHQwale.tiles[floorIndex]));

		switch (tc) {
		case 2: // Boost tile — may push the body horizontally.
			if (this.mode == 0 && openFound == 0) {
				applyTileBoost(floorTile);
			}
			if (!AppTHQwale.flags[AppTHQwale.getTileVariant(floorTile)] && this.mode == 1 && this.impulse == 0 && this.velocity == 0 && !this.airborne) {
				((Block) this).land();
			}
			break;

		case 5: // Breakable tile — replaced when an entity with state bit 2 or a crouched player moving vertically stands on it.
			if (mode == 1 && (((Block) this).state & 0x2) != 0 || mode == 0 && ((Player2) this).crouched && yPos != lastY) {
				AppTHQwale.tiles[floorIndex] = AppTHQwale.clearTileCode(AppTHQwale.setTileClass(AppTHQwale.extractVariant(floorTile, 0), 0));
				// The scan re-runs so the body reacts to the replacement tile, which may leave it
				// unsupported.
				resolveVertical();
				return;
			}
			// fall through to landing for surviving tiles
		default: // Any other tile code.
			if (this.mode == 1 && this.impulse == 0 && this.velocity == 0 && !this.airborne) {
				((Block) this).land();
			}
			break;
		}

		if (AppTHQwale.getTileEffect(floorTile) == 8) { // Slows horizontal movement; entities near the tile centre stop.
			this.streak++;
			if (this.mode == 1 && AppTHQwale.abs(xPos - 0x8000 - (col << 16)) < 0x2000) {
				this.velocity = 0;
				((Block) this).land();
			}
			// With integer division the speed drops each frame, for example 58982 to 32767. Any
			// velocity of 1 becomes 0.
			this.velocity = (5 * this.velocity) / 9;
		} else {
			this.streak = 0;
		}

		int upperRow = (yPos - 1) / 65536;
		int upperIndex = AppTHQwale.cellIndex(col, upperRow);
		int upperTile;
		int effect;
		if ((effect = AppTHQwale.getTileEffect(upperTile = AppTHQwale.tiles[upperIndex])) == 0) {
			return;
		}

		int var = AppTHQwale.getTileFrame(upperTile);

		// Upper-tile effects apply only when the bottom edge is within 0.1 px of the bottom of
		// that row.
		if ((upperRow + 1 << 16) - 6553 > yPos) {
			return;
		}

		switch (effect) {
		case 7:
			// Setting the id again keeps the end of update() from releasing a trigger the body
			// still stands on.
			this.triggerId = var;
			AppTHQwale.triggerTile(triggerId);
			break;
		default:
			break;
		}
		
		if (this.mode == 0) {
			switch (effect) {
			case 4: // Player only: consume the tile and queue action 68.
				AppTHQwale.nextLevel = AppTHQwale.levelDigit(8, AppTHQwale.currentLevel, var + 11);
				AppTHQwale.setPendingAction(68);
				AppTHQwale.tiles[upperIndex] = AppTHQwale.setTileClass(AppTHQwale.takeItem(upperTile, 0), 0);
				break;
			default:
				return;
			}
		}
	}
}
