import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled actor.
 */
class Player2 extends Actor {

	boolean facingLeft = false;			// True while the current slide was started towards the left.
	int moveFlags;						// Player-specific state flags.
	int scrollCounter = -1;				// Frames to wait before the camera follows the player again.
	int lightLevel;						// Light on the player, 0 (hidden) to 4, from the shade tiles around him.
	int cooldown;						// Used so that enemies don't continually damage the player.
	int idleTimer;						// Countdown; while non-zero the climb animation starts at frame 2.
	int alertTimer;

	boolean hanging;					// Set while hanging from a ledge.
	boolean actedThisTick;				// Set each frame the player performs a movement action.

	int fallStartY;						// The vertical position the current fall started from; -1 after catching an enemy.

	boolean skipAction;					// If true, the fire button is ignored for this frame.

	Player2() {
		super((byte) 100);
		animation = null;
	}

	/**
	 * Sets the player's sprite and default state.
	 */
	boolean initialize() {
		// The sprite is loaded here, not in the constructor, so animation stays null until
		// initialize runs.
		animation = Sprite.getSprite(0);

		clearReferences();
		return true;
	}

	void clearReferences() {

		// Default flags.
		flags = 32;

		// Set the default values.
		moveFlags = 0;
		cooldown = 0;
		hp = 3;

		hanging = false;
		idleTimer = 0;
		alertTimer = 0;

		setAction(0);
		state = 0;
		speedX = 0;
		hitTimer = 0;

	}

	/**
	 * Hands control back to the player when a camera cut ends.
	 */
	void resume() {
		state = 0;
	}

	/**
	 * The player performs a specific action based on his current state.
	 */
	void update() {

		actedThisTick = false;

		// Update timers.
		idleTimer--;
		// Both timers stop at 0 instead of going negative.
		if (idleTimer < 0)
			idleTimer = 0;
		cooldown--;
		if (cooldown < 0)
			cooldown = 0;

		// Nothing to do in this screen state.
		if (GameScreen.screen == 14)
			return;

		// Perform an action based on the object's state.
		switch (state) {
			case 0:
				decideAction();
				break;
			case 1:
				walk();
				break;
			case 2:
				slide();
				break;
			case 3:
				prepareShoot();
				break;
			case 4:
				shoot();
				break;
			case 5: {
				actedThisTick = true;
				if (getFrameCode() != 255) {
					// Half a tile toward the facing side. If the row four up cannot be grabbed but
					// the row three up can, the player drops one tile to line up with it.
					int offset = (flags & 1) != 0 ? -1024 : 1024;
					int tileA = GameScreen.instance.tileAt(posX + offset >> 11, (posY >> 11) - 4);
					int tileB = GameScreen.instance.tileAt(posX + offset >> 11, (posY >> 11) - 3);
					if (!isGrabbable(tileA) && isGrabbable(tileB))
						posY += 2048;
				}
				if (!isAnimationDone())
					break;
				state = 6;
				break;
			}
			case 6:
				grabLedge();
				break;
			case 7:
				actedThisTick = true;
				if (frame == 2)
					tryCatch();
				if (!isAnimationDone())
					break;
				state = 6;
				break;
			case 8:
				if (!isAnimationDone())
					break;
				// Snaps to the centre of the tile: facing left it lands one tile back, facing
				// right it stays in the same tile. The rise of 10240 is 5 tiles.
				posX += (flags & 1) != 0 ? -2048 : 256;
				posX &= ~0x7FF;
				posX += 1024;
				posY -= 10240;
				// If something is directly overhead after climbing, bit 1 of moveFlags is set and the
				// player uses the alternate stance.
				if (isBlocked(GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 2))) {
					moveFlags |= 1;
					setAction(3);
				}
				else
					setAction(0);
				state = 0;
				break;
			case 9:
				climbStairs();
				break;
			case 10:
				updateWait();
				break;
			case 11:
				landRoll();
				break;
			case 12:
				faceInput();
				break;
			case 13:
				shuffleAlongLedge();
				break;
			case 14:
				finishRoll();
				break;
			case 15:
				if ((moveFlags & 1) != 0)
					setAction(3);
				else
					setAction(0);
				break;
			case 16:
				rollForward();
				break;
            case 71:
                climbLedge();
                break;
		}

		// Scrolls the camera to follow the player.
		updateScroll();

		// Bit 8 of moveFlags lasts only for the frame in which it was set.
		moveFlags &= ~8;

		skipAction = false;
	}

	/**
	 * Draws the current animation frame, mirrored column by column when facing left,
	 * then advances the animation.
	 */
	void draw(Graphics g) {

		int boundsY;
		int boundsX;
		// Starts at 8 and loses up to 4 for each of the two rows checked.
		int light = 8;		// Reduced by the shade tiles at the feet and above them.
		int offsetY = 0;	// Extra vertical shift for some animations.
		int frameData;		// Index for frame data.
		int drawX;			// Where to draw the sprite horizontally.
		int drawY;			// Where to draw the sprite vertically.
		int indexY;			// Vertical offset of the frame's row on the image.

		int[] bounds = getBounds();
		boundsX = (bounds[0] + bounds[2]) / 2;
		boundsY = bounds[3] - 2048;

		// Check the tile at the feet.
		switch(GameScreen.instance.tileAt(posX >> 11, posY >> 11)) {
			// These cases fall through on purpose: tile 40 takes 4 off, 104 takes 3, 168 takes 2,
			// 232 takes 1. With 40 at the feet and 296 above, 8-4-2 = 2, and the shift below
			// halves that to 1.
			case 40:
				light -= 1;
			case 104:
				light -= 1;
			case 168:
				light -= 1;
			case 232:
				light -= 1;
				break;
			case 296:
			case 360:
				light -= 2;
				break;
		}

		// Check the tile one row above.
		boundsY -= 2048;
		switch(GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 1)) {
			case 40:
				light -= 1;
			case 104:
				light -= 1;
			case 168:
				light -= 1;
			case 232:
				light -= 1;
				break;
			case 296:
			case 360:
				light -= 2;
				break;
		}

		light >>= 1;
		// State 12 (hiding in a niche) always counts as dark.
		if (state == 12)
			light = 0;
		lightLevel = light;

		// Set the drawing position.
		drawX = posX >> 8;
		drawY = posY >> 8;

		// Positions are relative to the parent chain.
		Actor parent = this.parent;
		while (parent != null) {
			drawX += (parent.posX >> 8);
			drawY += (parent.posY >> 8);
			parent = parent.parent;
		}

		indexY = 0;
		// Each rowData entry is 4 bytes per frame. Byte 0 selects a 6-byte record in frameData:
		// width, height, x anchor, y anchor, then a big-endian 16-bit x on the image.
		// rowIndex[action*2] is the frame count and rowIndex[action*2+1] is the first row entry.
		frameData = ((animation.rowData[(animation.rowIndex[(action * 2) + 1] + frame)*4] & 0xFF) * 6) & 0xFFF;
		short x = (short) ((animation.frameData[frameData + 4] << 8 & 0xFF00) | (animation.frameData[frameData + 5] & 0xFF));

		// The image is split into rows; find the row holding this frame.
		if (x > 1354) {
			x -= 1355;
			indexY = 99;
		}
        else if (x > 907) {
            x -= 908;
            indexY = 66;
        }
        else if (x > 443) {
            x -= 444;
            indexY = 33;
        }

        // Actions 30 to 33 are drawn 3 pixels lower.
        if (action >= 30 && action <= 33)
            offsetY += 3;

		if ((flags & 1) != 0) {

			// Horizontal flipping: draw each column one pixel at a time.
			drawX -= animation.frameData[frameData] - animation.frameData[frameData + 2] - 2;
			drawY -= (animation.frameData[frameData + 3] - offsetY);
			for (int j = 0; j < animation.frameData[frameData]; j++) {
				// Only draw columns visible on screen.
				if (drawX - 4 + j >= 0 && drawX - 4 + j < 128) {
					g.setClip(0, 1, 128, 128);
					g.clipRect(drawX - 4 + j, 1 + drawY, 1, animation.frameData[frameData + 1]);
					// Each pass clips to one screen column and shifts the image by 2 pixels per
					// column, so screen column drawX-4+j shows source column x+(width-1-j), which
					// mirrors the frame.
					g.drawImage(animation.image, drawX - x - animation.frameData[frameData] + 1 + j * 2 - 4, 1 + drawY - indexY, 0);
				}
			}

		}
		else {
			drawX -= animation.frameData[frameData + 2];
			drawY -= (animation.frameData[frameData + 3] - offsetY);

			// Set the clipping.
			g.setClip(0, 1, 128, 128);
			// The clip's left edge is kept at 0; its width shrinks by however far drawX-4 falls
			// off screen.
			if (drawX - 4 >= 0)
				g.clipRect(drawX - 4, 1 + drawY, animation.frameData[frameData], animation.frameData[frameData + 1]);
			else
				g.clipRect(0, 1 + drawY, animation.frameData[frameData] + drawX - 4, animation.frameData[frameData + 1]);

			g.drawImage(animation.image, drawX - x - 4, 1 + drawY - indexY, 0);
		}

		// Flag bit 8 freezes automatic frame advance. The pole code sets it and then steps frames
		// by hand in shuffleAlongLedge.
		if (GameScreen.isPause && (flags & 0x10) == 0)
			return;
		if ((flags & 8) != 0)
			return;

		// Nothing happens if the animation isn't running.
		if (animation.rowData[(animation.rowIndex[(action * 2) + 1] + frame)*4 + 1] == 0)
			return;

		// Increase the animation tick.
		frameTick++;

		// Wait before updating next animation frame.
		if ((animation.rowData[(animation.rowIndex[(action * 2) + 1] + frame)*4 + 1] & 0xFF) > frameTick)
			return;

		// Reset current frame tick.
		frameTick = 0;

		// Increase the frame value.
		frame++;

		// Did the last frame finish?
		if (animation.rowIndex[(action * 2)] > frame)
			return;

		// Otherwise, reset frame
		frame = 0;
    }

	/**
	 * Checks for a wall tile four rows above the given tile in the facing direction,
	 * moving the player one tile onto it if it is in the neighbouring column.
	 */
	boolean adjustForWall(int indexX, int indexY) {
		int tile = GameScreen.instance.tileAt(indexX, indexY - 4);
		boolean adjusted = false;

		if ((flags & 1) != 0) {
			if (tile != 808 && tile != 872 && tile != 744)
			{
				int next = GameScreen.instance.tileAt(indexX - 1, indexY - 4);
				if (next == 808 || next == 872 || next == 744) {
			        // Move the player to the right placement.
			        posX -= 2048;
			        adjusted = true;
			    }
			}
			else
				adjusted = true;
		}
		else {
			if (tile != 680 && tile != 872 && tile != 744)
			{
				int next = GameScreen.instance.tileAt(indexX + 1, indexY - 4);
				if (next == 680 || next == 872 || next == 744) {
			        posX += 2048;
			        adjusted = true;
				}
			}
			else
				adjusted = true;
		}

		return adjusted;
	}

	/**
	 * Applies gravity. Returns true if the player is falling or his state changed.
	 */
	boolean moveVertically() {

		int i = 0;
		int tileA;
		int tileB;
		int tileC;

		flags &= ~8;
		// Bit 8 is cleared at the end of every update, so it only skips gravity for the rest of
		// the frame it was set in.
		if ((moveFlags & 8) != 0)
			return false;

		// Standing on the ground.
		if ((moveFlags & 0x10) == 0) {

			// speedX is applied here in the grounded case. That is why walk and slide zero it
			// before calling this and restore it afterwards; otherwise the step would be added
			// twice.
			posX += speedX;

			// Check tiles at the player's feet.
			tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
			tileB = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);

			if (isBlocked(tileA) || isBlocked(tileB)) {

				// Push the player up out of the ground.
				do {
					posY -= 256;

					tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
					tileB = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
				}
				while (isBlocked(tileA) || isBlocked(tileB));
			}

			fallStartY = posY;

			// Check if any tile exists under the player.
			tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
			tileB = GameScreen.instance.tileAtPixel(posX >> 8, (posY >> 8) + 1);
			if (!isBlocked(tileA) && !isBlocked(tileB)) {

				// Otherwise, start falling!
				moveFlags |= 0x10;
				setAction(13);
				moveFlags &= ~2;
				return true;
			}
			return false;
		}

		// Falling: accelerate downwards.
		actedThisTick = true;
		// hitTimer serves as vertical speed: 768 is added per frame, capped at 3840 (15 pixels per
		// frame). After three frames it is 2304, above 2048, so the look-ahead below starts.
		hitTimer += 768;
		if (hitTimer > 3840)
			hitTimer = 3840;
		posY += hitTimer;

		// When falling fast, check a few pixels higher so no floor is skipped.
		if (hitTimer > 2048) {
			tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
			tileB = GameScreen.instance.tileAtPixel(posX >> 8, (posY >> 8) - 8);
			if (isBlocked(tileA) || isBlocked(tileB))
				posY -= 1792;
		}

		// Landed on something?
		tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
		tileB = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
		if (isBlocked(tileA) || isBlocked(tileB)) {

			hitTimer = 0;

			do {
				i++;

				posY -= 256;

				tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
				tileB = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
			}
			while (isBlocked(tileA) || isBlocked(tileB));

			if ((moveFlags & 0x10) != 0) {

				// Clear the falling flag.
				moveFlags &= ~0x10;
				hanging = false;

				// How far did the player fall, in tiles?
				i = (posY - fallStartY) >> 11;
				// This check must come before the distance tests. After tryCatch sets fallStartY to
				// -1 the computed distance is meaningless, and catching an enemy ends the fall
				// with the state-10 wait instead of damage.
				if (fallStartY == -1) {
					setAction(14);
					state = 10;
					return true;
				}

				// A long fall is fatal.
				else if (i > 11) {

					setAction(25);
					state = 16;
					return true;
				}
				// A medium fall hurts.
				else if (i > 7) {
					if (takeDamage(1)) {
						setAction(14);
						state = 10;
					}
					return true;
				}

				return true;
			}
		}

		// Move sideways while falling.
		if (speedX != 0 && posY >> 8 < GameScreen.instance.mapHeight * 16) {

			posX += speedX;

			tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), posY >> 8);
			if (tileA != -1 && isObstacle(tileA)) {

				// Step back out of the wall.
				while (tileA != -1 && isObstacle(tileA)) {

					posX += (speedX > 0 ? -256 : 256);

					tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), posY >> 8);
				}

				speedX = 0;
			}
		}

		// During the first frames of the fall, try to grab a ledge.
		if (frame < 4) {

			// Remember the original position in case there is nothing to grab.
			int prevX = posX;
			int prevY = posY;

			// Snaps to the tile grid to look for a ledge. adjustForWall may itself shift posX by a
			// whole tile, so every call here can move the player, and the order of the calls
			// matters.
			posX += (flags & 1) != 0 ? 0 : 768;
			posX &= ~0x7FF;
			posY &= ~0x7FF;
			posY -= 256;
			if (!adjustForWall(posX >> 11, (posY >> 11) + 2) && !adjustForWall(posX >> 11, (posY >> 11) + 3)) {

				// No wall was found at either height, so the pre-snap position is restored.
				posX = prevX;
				posY = prevY;
			}
			else {
				if (adjustForWall(posX >> 11, (posY >> 11) + 3))
					posY += 2048;

				tileA = GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
				tileB = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 1);
				tileC = GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 1);
				if (!isObstacle(tileA) && !isObstacle(tileB) && !isObstacle(tileC)) {
					setAction(34);
					state = 7;
				}
				else {
					setAction(15);
					hanging = true;
					state = 6;
				}

				posX += (flags & 1) != 0 ? 2048 : 0;
				posY += 4096;
				fallStartY = posY;
			}
		}

		// An enemy can be caught once the fall reaches 3 tiles, or 1 tile if the fall began from
		// hanging.
		i = posY - fallStartY >> 11;
		if (((i >= 3 && !hanging) || (i >= 1 && hanging)) && tryCatch())
			fallStartY = -1;

		return true;
	}

	/**
	 * Checks the nearby actors for one the player lands on and hits it.
	 */
	boolean tryCatch() {

		Actor other;
		int[] bounds = getBounds();

		for (int i = 0; i < 5; i++) {
			other = GameScreen.instance.visibleActors[i];
			// Only category bit 2 counts. State 20 marks an enemy already grabbed, so it is
			// skipped here and in the grab loop.
			if (other == null || (other.category & 2) == 0)
				continue;

			if (other.state == 20)
				continue;

			int[] ret = other.getBounds();
			// The player's bottom edge must be above the other actor's bottom edge, so only a hit
			// from above counts. Only the first match is hit on each call.
			if (other.hp >= 0 && bounds[3] < ret[3] && GameScreen.collision(bounds, ret)) {
				other.takeDamage(-1);
				if (other.category == 50331651)
					GameScreen.stats[2]++;
				return true;
			}
		}

		return false;
	}

	/**
	 * The player just got hit by something. Decrease his hp and play the hurt or death animation.
	 */
	boolean takeDamage(int harm) {

		// While the 5-frame cooldown runs, hits are ignored but still reported as survived.
		if (cooldown != 0)
			return true;

		int[] bounds1 = getBounds();

		// Ignore further hits for a few frames.
		cooldown = 5;

		// Decrease the player's hp.
		hp -= harm;
		int[] bounds = getBounds();
		// Keeps posY no more than half a tile below the bottom of the bounds.
		if (posY > bounds[3] + 1024) {
			posY = bounds[3] + 1024;
			speedX = 0;
			hitTimer = 0;
		}

		boolean ret;
		// Returns false only when the hit kills the player.
		if (hp <= 0) {
			setAction(25);
			state = 16;
			ret = false;
		}
		else {
			setAction(24);
			state = 10;
			speedX = 0;
			hitTimer = 0;
			ret = true;
		}

		int[] bounds2 = getBounds();
		// If the new action's bounds have a lower top edge, posY is lifted by the difference so
		// the top edge stays where it was.
		if (bounds1[1] < bounds2[1])
			posY += bounds1[1] - bounds2[1];

		return ret;
	}

	/**
	 * Decides the next action based on the buttons pressed this frame and the surrounding tiles.
	 */
	void decideAction() {

		int tileA, tileB, tileC;
		boolean standingOnEdge;

		if ((moveFlags & 4) == 0) {
			if (moveVertically())
				return;
			hanging = false;
		}

		// Centres the player on the current tile. For example, 5000 becomes 4096 + 1024 = 5120.
		speedX = 0;
		posX &= ~0x7FF;
		posX += 1024;

		// Check the tile two rows above the feet.
		tileA = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 2);
		if (isBlocked(tileA))
			moveFlags |= 1;

		if ((moveFlags & 1) != 0) {

			if ((GameScreen.keysPrevious & 0x1004) != 0) {
				moveFlags &= ~3;
				setAction(28);
				return;
			}
			else if ((GameScreen.keysJustPressed & 0x8100) != 0) {

				tileA = GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) + 1);
				tileB = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) + 1);
				tileC = GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) + 1);
				if (tileB == 680 || tileB == 872 || tileB == 808) {

					// Only jump if the tile beside the edge is free.
					if ((tileB == 680 && isObstacle(tileA))
						|| (tileB == 808 && isObstacle(tileC)))
					{
						return;
					}

					moveFlags &= ~3;

					// Face along the edge.
					if (tileB != 872) {
						if (tileB == 680)
							flags &= ~1;
						else
							flags |= 1;
					}

					setAction(18);
					posX += (flags & 1) != 0 ? 1024 : -1280;
					posY += 10240;
					state = 11;
					return;
				}
				else if (tileA == 1000 || tileB == 1000 || tileC == 1000 ||
					tileA == 296 || tileB == 296 || tileC == 296)
				{

					moveFlags &= ~3;
					setAction(27);

					if (tileA == 1000 || tileA == 296)
						posX -= 2048;
					else if (tileB == 1000 || tileB == 296)
						posX += 0;
					else
						posX += 2048;
					// Places posX 768 units into its tile. For example, 7168 becomes 7168 - (1024
					// - 768) = 6912.
					posX -= (posX % 2048) - 768;

					state = 14;
					return;
				}
			}
		}
		else {

			if ((GameScreen.keysJustPressed & 0x1004) != 0) {

				if ((moveFlags & 4) != 0) {

					tileA = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 4);
					tileB = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 5);

					if (tileA == 616 && tileB == 0) {

						moveFlags &= ~4;
						setAction(10);
						state = 8;
						return;
					}
					return;
				}

				// Look for a wall in front at each height.
				boolean wallFeet = adjustForWall(posX >> 11, posY >> 11);
				boolean wallLow = adjustForWall(posX >> 11, (posY >> 11) + 1);
				boolean wallHigh = adjustForWall(posX >> 11, (posY >> 11) + 2);
				standingOnEdge = adjustForWall(posX >> 11, (posY >> 11) + 3) || wallHigh || wallLow || wallFeet;

				tileA = GameScreen.instance.tileAt((posX >> 11) - 1, posY >> 11);
				tileB = GameScreen.instance.tileAt(posX >> 11, posY >> 11);
				tileC = GameScreen.instance.tileAt((posX >> 11) + 1, posY >> 11);

				if (tileA != 936 && tileB != 936 && tileC != 936
					&& tileA != 360 && tileB != 360 && tileC != 360)
				{
					if (standingOnEdge) {

						if (!wallLow && !wallFeet) {

							if (wallHigh) {
								posY += 4096;
								setAction(10);
							}
							else {
								posY += 6144;
								setAction(11);
							}
						}
						else
							setAction(9);

						if (!wallLow && !wallFeet) {
							if ((flags & 1) != 0)
								posX -= 512;
							state = 8;
						}
						else
							state = 5;

						posX += (flags & 1) != 0 ? 1536 : -1280;
						return;
					}

					if (tileA != 424 && tileB != 424 && tileC != 424) {

						int tileAbove = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 3);
						if (isObstacle(tileAbove))
							return;

						setAction(1);
						state = 10;

						if ((flags & 1) != 0) {

							if (isObstacle(tileA))
								return;
							if (isObstacle(GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 1)))
								return;
							if (isObstacle(GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 2)))
								return;
						}
						else {

							if (isObstacle(tileAbove))
								return;
							if (isObstacle(GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 1)))
								return;
							if (isObstacle(GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 2)))
								return;
						}

						state = 9;
						setAction(12);

						if (idleTimer != 0)
							frame = 2;
						return;
					}

					// Snap to the column of the tile.
					if (tileA == 424)
						posX = (posX >> 11) - 1 << 11;
					else if (tileC == 424)
						posX = (posX >> 11) + 1 << 11;
					else
						posX = posX >> 11 << 11;
					posX += (flags & 1) != 0 ? 1536 : 2048;
					state = 12;
					return;
				}

				setAction(29);
				flags |= 8;

				if (tileA == 936 || tileA == 360)
					posX -= 2048;
				else if (tileB == 936 || tileB == 360)
					posX += 0;
				else
					posX += 2048;
				posX -= (posX % 2048) - 768;

				state = 13;
				return;

			}
			else if ((GameScreen.keysPrevious & 0x8100) != 0) {

				if ((moveFlags & 4) != 0) {
					moveFlags &= ~4;
					return;
				}

				setAction(28);
				moveFlags |= 1;
				moveFlags &= ~2;
				return;
			}
		}

		// Fire button held.
		if ((GameScreen.keysPrevious & 0x10020) != 0 && (moveFlags & 4) == 0) {

			if (skipAction)
				return;

			if ((moveFlags & 2) != 0) {
				state = 4;
				frame = 0;
				frameTick = 0;
				shoot();
				return;
			}

			// Is there an enemy close by on the same row?
			Actor actor;
			for (int i = 0; i < 5; i++) {
				actor = GameScreen.instance.visibleActors[i];
				if (actor != null && actor.category == 50331651 && actor.state != 20 && actor.hp >= 0) {
					if ((actor.state == 17 || actor.state == 18 || actor.state == 22)
						&& actor.posY == posY && ((flags & 1) != 0 ? (actor.posX <= posX + 1024 && actor.posX >= posX - 4096) : (actor.posX >= posX - 1024 && actor.posX <= posX + 4096)))
					{
						// Grab the enemy in front of the player.
						if ((flags & 1) != 0) {
							actor.posX = posX - 1536;
							actor.flags |= 1;
						}
						else {
							actor.posX = posX + 1536;
							actor.flags &= ~1;
						}

						GameScreen.stats[2]++;

						setAction(36);
						actor.setAction(9);
						// Set to 30 seconds from now, counted in whole seconds since the epoch.
						actor.params[6] = (int) (System.currentTimeMillis() / 1000L) + 30;
						state = 10;
						// State 20 keeps the grabbed enemy out of tryCatch and out of this loop.
						actor.state = 20;

						return;
					}
				}
			}

			if ((GameScreen.keysJustPressed & 0x10020) != 0) {
				state = 3;
				prepareShoot();
			}
		}

		// Movement to the left.
		if ((GameScreen.keysPrevious & 0x2010) != 0
			&& (GameScreen.keysPrevious & 0x4040) == 0)
		{
			if ((flags & 1) == 0) {
				flags |= 1;

				if ((moveFlags & 4) != 0) {
					posX += 2048;
					return;
				}

				setAction((moveFlags & 1) != 0 ? 22 : 21);
				state = 10;
				return;
			}

			tileA = GameScreen.instance.tileAtPixel((posX >> 8) - 5, (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -8));
			tileB = GameScreen.instance.tileAtPixel((posX >> 8) - 5, (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -16));
			if (isObstacle(tileA) || isObstacle(tileB)) {
				setAction((moveFlags & 1) != 0 ? 3 : 0);
				return;
			}

			moveFlags &= ~2;
			facingLeft = true;

			if ((moveFlags & 1) != 0) {
				speedX = -512;
				state = 2;
				slide();
			}
			else if ((moveFlags & 4) != 0) {
				speedX = -256;
				state = 2;
				slide();
			}
			else {
				speedX = -512;
				state = 1;
				walk();
			}

		}
		// Movement to the right.
		else if ((GameScreen.keysPrevious & 0x4040) != 0
			&& (GameScreen.keysPrevious & 0x2010) == 0)
		{
			if ((flags & 1) != 0) {
				flags &= ~1;

				if ((moveFlags & 4) != 0) {
					posX -= 2048;
					return;
				}

				setAction((moveFlags & 1) != 0 ? 22 : 21);
				state = 10;
				return;
			}

			tileA = GameScreen.instance.tileAtPixel((posX >> 8) + 4, (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -8));
			tileB = GameScreen.instance.tileAtPixel((posX >> 8) + 4, (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -16));
			if (isObstacle(tileA) || isObstacle(tileB)) {
				setAction((moveFlags & 1) != 0 ? 3 : 0);
				return;
			}

			moveFlags &= ~2;
			facingLeft = false;

			if ((moveFlags & 1) != 0) {
				speedX = 512;
				state = 2;
				slide();
			}
			else if ((moveFlags & 4) != 0) {
				speedX = 256;
				state = 2;
				slide();
			}
			else {
				speedX = 512;
				state = 1;
				walk();
			}
		}
		// No direction held.
		else
		{

			if ((moveFlags & 2) == 0) {
				if ((moveFlags & 1) != 0)
					setAction(3);
				else if ((moveFlags & 4) != 0)
					setAction(31);
				else
					setAction(0);
			}
			else {
				if ((moveFlags & 1) != 0)
					setAction(8);
				else
					setAction(6);
				// Hold the last frame of the animation.
				frame = animation.rowIndex[action * 2] - 1;
			}
		}

    }

    /**
     * Walks horizontally, stopping at walls.
     */
    void walk() {

        actedThisTick = true;
        // speedX is zeroed while gravity runs so that moveVertically does not move the player a
        // second time; it is restored afterwards.
        int adjust = speedX;
        posX += speedX;
        speedX = 0;

        if (moveVertically()) {
        	state = 0;
            return;
        }

        speedX = adjust;

        // Check for a wall in the facing direction.
        int tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -8));
        int tileB = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -16));
        if (isObstacle(tileA) || isObstacle(tileB)) {
            speedX = 0;
            state = 0;
            setAction((moveFlags & 1) != 0 ? 3 : 0);
            return;
        }

		setAction(35);
        // These are the left (0x2010) and right (0x4040) key masks written in decimal.
        int buttons = (flags & 1) != 0 ? 8208 : 16448;

		// Keep moving faster while the direction is still held.
		if (getFrameCode() == 1 && (GameScreen.keysPrevious & buttons) != 0) {
			speedX = (flags & 1) != 0 ? -1024 : 1024;
			state = 2;
		}

		if (isAnimationDone()) {
			speedX = 0;
			state = 0;
		}

	}

    /**
     * Moves along the ground, either on a ladder/ledge row or normally,
     * and stops when the opposite direction is pressed.
     */
    void slide() {

        // Pressing the opposite direction stops the slide and chooses a new action within the same
        // frame.
        if (facingLeft) {
            if ((GameScreen.keysPrevious & 0x4040) != 0) {
            	posX -= speedX;
                speedX = 0;
                state = 0;
                decideAction();
                return;
            }
        }
        else if ((GameScreen.keysPrevious & 0x2010) != 0) {
        	speedX = 0;
        	state = 0;
        	decideAction();
            return;
        }

        actedThisTick = true;
        int adjust, tileA;
        // Flag bit 4 means moving along the ledge row five tiles above the feet. The move ends as
        // soon as that row loses its ledge tile.
        if ((moveFlags & 4) != 0) {
        	posX += speedX;

            tileA = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 5);
            if (tileA != 616 && tileA != 680 && tileA != 744 && tileA != 808) {
                moveFlags &= ~4;
                state = 0;
				return;
			}

            // Hit a wall?
            if (isObstacle(GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? -1 : 1), (posY >> 11) - 2))) {
                state = 0;
                setAction(31);
                return;
            }
            else {

                tileA = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 5);
                GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 5);

            	if ((flags & 1) != 0) {
            		if (tileA == 680) {
            			posX -= 1536;
            			posY -= 256;
            			speedX = 0;
            			flags &= ~1;
            			moveFlags &= ~4;
            			setAction(33);
            			state = 6;
            			return;
            		}
            	}
            	else {
            		if (tileA == 808) {
            			posX += 1280;
            			posY -= 256;
            			speedX = 0;
            			flags |= 1;
            			moveFlags &= ~4;
            			setAction(33);
            			state = 6;
            			return;
            		}
            	}

            	setAction(32);

            }
        }
        else {

            adjust = speedX;
            posX += speedX;

            speedX = 0;
            if (moveVertically()) {
                state = 0;
                return;
            }
            speedX = adjust;

            // Check for a wall in the facing direction.
            tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -8));
            int tileB = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) + ((moveFlags & 1) != 0 ? -4 : -16));
            if (isObstacle(tileA) || isObstacle(tileB)) {
                speedX = 0;
                state = 0;
                setAction((moveFlags & 1) != 0 ? 3 : 0);
                return;
            }

        	if ((moveFlags & 1) != 0)
        		setAction(4);
        	else
        		setAction(2);
        }

        // Stop once no direction is held any more.
		if (getFrameCode() != 255 && (GameScreen.keysPrevious & 0x6050) == 0) {
            posX -= speedX;
            speedX = 0;
            state = 0;

            // Up can start the stair climb straight from a slide only when no moveFlags bits are set.
            if ((GameScreen.keysPrevious & 0x1004) != 0 && moveFlags == 0) {
				if ((flags & 1) != 0) {
					if (isObstacle(GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 3)))
						return;
		            if (isObstacle(GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 1)))
		                return;
		            if (isObstacle(GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 2)))
		                return;
		        }
		        else {
		            if (isObstacle(GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 3)))
		                return;
		            if (isObstacle(GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 1)))
		                return;
		            if (isObstacle(GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 2)))
		                return;
		        }

            	state = 9;
            	setAction(12);
            	frame = 2;

			}
        }

    }

    /**
     * Plays the draw-weapon animation, then switches to shooting.
     */
    void prepareShoot() {
        actedThisTick = true;
        if ((moveFlags & 1) != 0) {
            setAction(7);

            if (frame == 1)
                moveFlags |= 2;
        }
        else {
            setAction(5);

            if (frame == 1)
                moveFlags |= 2;
        }

        if (!isAnimationDone())
            return;

        state = 4;
    }

    /**
     * Fires a shot at the start of the animation.
     */
    void shoot() {
        actedThisTick = true;

        if ((moveFlags & 1) != 0)
            setAction(8);
        else
            setAction(6);

        int low;
        int beamX, beamY;

        // Offset of the shot from the player.
        low = (moveFlags & 1) != 0 ? 1 : 0;
        // The shot starts 1 tile ahead and 12 pixels up when bit 1 of moveFlags is set; otherwise it
        // starts 10 pixels ahead and 19 pixels up. It is mirrored when facing left.
        beamX = (low != 0 ? 2048 : 2560);
        beamY = (low != 0 ? 3072 : 4864);
        if ((flags & 1) != 0)
            beamX = -beamX;

        // Fire the weapon!
        if (frame == 0 && frameTick == 0) {
            // This actor takes pixel coordinates; the next one takes full-precision units.
            new Actor((byte) 9,
                6,
                parent, null,
                (posX + beamX) >> 8,
                (posY - beamY) >> 8, flags & 1, 0, 0, 0);

            new Actor((byte) 6,
                -1,
                GameScreen.instance.levelActor,
                this,
                posX + beamX, posY - beamY, (flags & 1), 0, 0, 0);

            GameScreen.stats[0]++;
        }

        if (!isAnimationDone())
            return;

        state = 0;
    }

    /**
     * Hanging from a ledge; climbs up if there is room, otherwise keeps hanging.
     */
    void grabLedge() {
        actedThisTick = true;
        speedX = 0;

        if (isAnimationDone() || action == 15) {

            int tileA = GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? 1 : 0), (posY >> 11) - 1);

            // Make sure there is room above the player's head.
            int tileB = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 5);
            if (GameScreen.isWallTile(tileA) && !GameScreen.isWallTile(tileB)) {
            	hitTimer = 0;
	            setAction(10);
	            state = 8;
	            return;
            }

            state = 71;

        }
    }

    /**
     * Hanging from a ledge and waiting for input.
     */
    void climbLedge() {
        setAction(15);
        hanging = true;

        boolean onLedge = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 4) == 744;

		// Let go of the ledge.
		if ((GameScreen.keysPrevious & 0x8100) != 0) {
			if ((flags & 1) != 0)
				posX += 1024;
			posY -= 2048;
            hitTimer = 0;
			state = 0;
			setAction(13);
		}

		// Climb up onto the ledge.
		else if ((GameScreen.keysPrevious & 0x1004) != 0) {

			int tileA;
			if ((flags & 1) == 0)
				tileA = GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 4);
			else
				tileA = GameScreen.instance.tileAt((posX >> 11) - 2, (posY >> 11) - 4);
			if (tileA == 744) {
				return;
			}

			// Make sure there is empty space above to move to.
			if (isBlocked(GameScreen.instance.tileAt((((posX >> 8) + ((flags & 1) != 0 ? -4 : 2)) >> 3), (posY >> 11) - 5))) {
				return;
			}

			hitTimer = 0;
			setAction(10);
			state = 8;
		}

		else if (((GameScreen.keysPrevious & 0x2010) == 0 && !onLedge) || (flags & 1) == 0) {

			// Move along the ledge to the right.
			if (((GameScreen.keysPrevious & 0x4040) != 0 || onLedge) && (flags & 1) == 0) {

				int tileA = GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 4);
				if (tileA != 616 && tileA != 744) {
					return;
				}

				posX += 1280;
				posY += 256;

				moveFlags &= ~1;
				moveFlags |= 4;
				setAction(30);
				state = 10;
			}
		}

		// Move along the ledge to the left.
		else {

			int tileA = GameScreen.instance.tileAt((posX >> 11) - 2, (posY >> 11) - 4);
			if (tileA != 616 && tileA != 744) {
				return;
			}

			posX -= 1280;
			posY += 256;

			moveFlags &= ~1;
			moveFlags |= 4;
			setAction(30);
			state = 10;
		}

		// Every branch that doesn't return records the fall origin half a tile above the current
		// position, so the drop distance is measured from the ledge.
		fallStartY = posY - 1024;

    }

    /**
     * Steps up or down stairs following the frame codes of the animation.
     */
    void climbStairs() {

        actedThisTick = true;

        int prevX, prevY;
        int tileA, tileB, tileC;

        if (getFrameCode() != 255 && getFrameCode() != 10) {

            // Move forward!
            posX += speedX;

            // Remember the position in case there is no ledge to grab.
            prevX = posX;
            prevY = posY;

            // Is there a ledge to grab?
            posX += (flags & 1) != 0 ? 0 : 768;
            posX &= ~0x7FF;
            posY &= ~0x7FF;
            posY -= 256;
            if (!adjustForWall(posX >> 11, (posY >> 11) + 2)) {
                // Reset the position.
                posX = prevX;
                posY = prevY;
            }
            else {

                // Look above the player's head for a blocking tile.
                tileA = GameScreen.instance.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
                tileB = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 1);
                tileC = GameScreen.instance.tileAt((posX >> 11) + 1, (posY >> 11) - 1);
                boolean blocked = (isObstacle(tileA) || isObstacle(tileB) || isObstacle(tileC));

                if (!blocked) {
                    setAction(34);
                    state = 7;
                }
                else {
                    setAction(15);
                    hanging = true;
                    state = 6;
                }

                posX += (flags & 1) != 0 ? 2048 : 0;
                posY += 4096;
            }

        }

        // Check for walls in front.
        tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) - 16);
        tileB = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) - 8);
        // Below the fall origin, the third probe looks 8 pixels ahead at foot level; otherwise it
        // repeats tileA.
        tileC = fallStartY <= posY ? tileA : GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -8 : 8), posY >> 8);

        if (isObstacle(tileA) || isObstacle(tileB) || isObstacle(tileC)) {

        	do {
                posX += (speedX > 0 ? -256 : 256);
                tileA = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) - 16);
                tileB = GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), (posY >> 8) - 8);
                tileC = fallStartY <= posY ? tileA : GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -4 : 4), posY >> 8);
        	}
        	while (isObstacle(tileA) || isObstacle(tileB) || isObstacle(tileC));
        	speedX = 0;
            state = 0;
            decideAction();
            return;
        }

        // About to finish the climb.
        if (getFrameCode() == 10) {
        	if (isBlocked(GameScreen.instance.tileAtPixel(posX >> 8, (posY >> 8) + 1))) {

        		if (!isBlocked(GameScreen.instance.tileAtPixel((posX >> 8) + ((flags & 1) != 0 ? -8 : 8), (posY >> 8) + 1)))
        			speedX = 0;
	            return;
            }

            // Halves the forward speed for the drop off the end of the climb.
            speedX /= 2;
            state = 0;
            setAction(13);
            frame = 2;

            if ((flags & 1) != 0)
                posX -= 1280;
        }
        else if (getFrameCode() != 255) {

            if ((flags & 1) != 0)
                speedX = -2048;
            else
                speedX = 2048;

            if (GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 3) == 744) {

            	posY += 4096;
            	moveFlags |= 4;
				state = 0;
            	return;
            }

            // The frame code gives the height change of this step.
            switch (getFrameCode() + 1) {
                case 1:
                    posY -= 512;
                case 2:
                    posY -= 768;
                    break;
                case 4:
                    posY += 512;
                case 3:
                    posY += 768;

                    // Check there is a place to step.
                    tileA = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
                    // If the step down lands inside ground, the player is pushed back up a pixel
                    // at a time and the climb ends.
                    if (isBlocked(tileA)) {

                    	do {
                            posY -= 256;
	                        tileA = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
                    	}
                    	while (isBlocked(tileA));

		            	speedX = 0;
	                    state = 0;
						decideAction();
	                    return;
                    }
                    break;
            }
        }

        if (isAnimationDone())
            state = 0;

        // A direction held near the end of the animation ends the climb.
        if (frame >= 9 && (GameScreen.keysPrevious & 0x6050) != 0)
            state = 0;

    }

    /**
     * Waits for the current animation to finish.
     */
    void updateWait() {
        actedThisTick = true;

        // Action 0 also ends the wait at once.
        if (isAnimationDone() || action == 0)
            state = 0;

    }

    /**
     * Plays the landing roll, stopping early if a tile is in the way.
     */
    void landRoll() {

        int i;
        int upperA, lowerA;

        // At frames 4 and 5 an obstacle ahead cuts the roll short. The player is lifted 3 tiles or
        // 2 tiles and picks a new action in the same frame.
        if (frame == 4) {
            i = GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? 1 : 0), (posY >> 11) - 2);
            if (isObstacle(i)) {
                if ((flags & 1) != 0)
                    posX += 1024;
                state = 0;
                posY -= 6144;

                decideAction();
                return;
            }
        }
        else if (frame == 5) {
            i = GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? 1 : 0), (posY >> 11) - 1);
            if (isObstacle(i)) {
                if ((flags & 1) != 0)
                    posX += 1024;
                state = 0;
                posY -= 4096;

                decideAction();
                return;
            }
        }

        actedThisTick = true;
        if (!isAnimationDone())
            return;

        upperA = GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? 1 : 0), (posY >> 11) - 1);
        lowerA = GameScreen.instance.tileAt((posX >> 11) + ((flags & 1) != 0 ? 1 : 0), (posY >> 11) - 0);

        // Is there a tile in the way?
        if (isBlocked(upperA) || isBlocked(lowerA)) {

            if ((flags & 1) != 0)
                posX += 1024;
            state = 0;
            decideAction();

        }
        else {
            // With nothing in the way after the roll, the player hangs (state 6).
            setAction(19);
            state = 6;
        }
    }

    /**
     * Waits for input, then faces the pressed direction.
     */
    void faceInput() {
        setAction(20);

        if ((GameScreen.keysJustPressed & 0xF154) != 0) {
            if ((GameScreen.keysJustPressed & 0x2010) != 0)
                flags |= 1;
            else if ((GameScreen.keysJustPressed & 0x4040) != 0)
                flags &= ~1;

            state = 0;
        }

    }

	/**
	 * Climbs up or down a pole.
	 */
    void shuffleAlongLedge() {

		if ((GameScreen.keysPrevious & 0x1004) != 0) {

			// Reached the top? Then don't climb up.
            if ((posY >> 11) - 3 <= 0)
                return;
			if (isBlocked(GameScreen.instance.tileAt(posX - 1792, (posY >> 11) - 3)))
				return;

			actedThisTick = true;
			// The frame is stepped by hand and wraps at the frame count, because flag bit 8 stops
			// automatic advance.
			frame++;

			// Wraps to frame 0 after the last frame.
			if (frame >= animation.rowIndex[action * 2])
				frame = 0;

			posY -= 512;

			int tileA = GameScreen.instance.tileAt(posX >> 11, (posY >> 11) - 2);
			// Reaching tile 1000 or 296 two rows up leaves the pole: the player steps half a tile
			// left and rises 3 tiles.
			if (tileA == 1000 || tileA == 296) {
				flags &= ~8;

				posX -= 1024;
				posY -= 6144;
				setAction(26);
				state = 10;
				return;
			}
		}
		else if ((GameScreen.keysPrevious & 0x8100) != 0) {
			actedThisTick = true;

			frame--;
			// Wraps backwards to the last frame.
			if (frame < 0)
				frame = animation.rowIndex[action * 2] - 1;
			posY += 512;

			if (isBlocked(GameScreen.instance.tileAt(posX >> 11, posY >> 11))) {

				flags &= ~8;

				posX -= 1024;
				state = 0;
			}
		}
    }

	/**
	 * Once the animation is done, moves onto the pole.
	 */
    void finishRoll() {

		if (!isAnimationDone())
			return;

		// Drops 3.5 tiles onto the pole before climbing starts.
		posY += 7168;
		setAction(29);

		flags |= 8;
		state = 13;

    }

    /**
     * Falls until landing; ends the game when the animation is done.
     */
	void rollForward() {

        int prevX, prevY;
        boolean standingOnEdge = false;

        flags &= ~8;

        // Accelerate downwards.
        hitTimer += 768;
        // This cap is 16 pixels per frame, higher than the 3840 used in moveVertically.
        if (hitTimer > 4096)
            hitTimer = 4096;
        posX += speedX;
        posY += hitTimer;

        // When falling fast, check a few pixels higher so no floor is skipped.
        if (hitTimer > 2048) {
            prevX = GameScreen.instance.tileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            prevY = GameScreen.instance.tileAtPixel(posX >> 8, (posY >> 8) - 8);
            if (isBlocked(prevX) || isBlocked(prevY)) {
	            standingOnEdge = true;
				posY -= 2048;
			}
        }

        // Move upwards out of the ground.
        prevX = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
        prevY = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
        if (isBlocked(prevX) || isBlocked(prevY) || standingOnEdge) {

        	hitTimer = 0;
            do {
                posY -= 256;
                prevX = GameScreen.instance.tileAtPixel((posX >> 8) - 1, posY >> 8);
                prevY = GameScreen.instance.tileAtPixel(posX >> 8, posY >> 8);
            }
            while (isBlocked(prevX) || isBlocked(prevY));

            speedX = 0;
        }

        // The game-over state is entered only after the death animation finishes; until then the
        // body keeps falling.
        if (!isAnimationDone())
            return;

		GameScreen.stats[4]++;

		GameScreen.screen = 11;
		GameScreen.timer = -1;

		speedX = 0;
		hitTimer = 0;
	}

	/**
	 * Scrolls the camera to follow the player, or ends the game if he leaves the map.
	 */
	void updateScroll() {

		// Leaving the map ends the game. Vertically this is 3 tiles past the last row;
		// horizontally it is the page-rounded x.
		if (GameScreen.instance.mapHeight <= ((posY >> 11) - 3) || GameScreen.instance.mapWidth <= ((posX + 512) & ~0x7FFF) >> 11) {

			// Game over!
			GameScreen.stats[4]++;
			GameScreen.screen = 11;
			GameScreen.timer = -1;
			speedX = 0;
			hitTimer = 0;
			return;
		}

		// Pixel column within the current 128-pixel page; when the player is within 4 pixels of
		// either page edge the camera is left alone this frame.
		int j = (posX & 0x7F00) >> 8;
		if (j < 4 || j > 124) {
			return;
		}

		// Round the values to screen and tile boundaries.
		int scrollX = (posX + 512) & ~0x7FFF;
		int scrollY = (posY - 4096) & ~0x7FFF;
		int parentX = (parent.posX + 1024) & ~0x7FF;
		int parentY = (parent.posY + 1024) & ~0x7FF;

		// While climbing stairs (state 9) into a new vertical page, the counter starts at 0 and
		// counts up each frame; at 5 it becomes -2, the next frame scrolls, and it settles back at
		// -1. This gives about five frames of delay before the camera follows.
		if (scrollCounter == -1 && state == 9 && parentY != -scrollY)
			scrollCounter++;

		if (scrollCounter < 0) {
			if (parentX != -scrollX || parentY != -scrollY)
				GameScreen.instance.scrollCamera(-scrollX, -scrollY);
			scrollCounter = -1;
		}
		else {
			scrollCounter++;
			if (scrollCounter >= 5)
				scrollCounter = -2;
		}

	}

	/**
	 * Tiles that can be grabbed.
	 */
	private boolean isGrabbable(int tileA) {
		if (tileA == 680)
			return true;
		if (tileA == 808)
			return true;
		if (tileA == 744)
			return true;
		return false;
	}

	/**
	 * Tiles the player can stand on.
	 */
	static boolean isBlocked(int tileA) {
		if (tileA == 552)
			return true;
		if (tileA == 680)
			return true;
		if (tileA == 808)
			return true;
		if (tileA == 1000)
            return true;
        if (tileA == 296)
            return true;
		if (tileA == 616)
			return true;
		return false;
	}

	/**
	 * Tiles that block the player's movement, including positions outside the map.
	 */
	private boolean isObstacle(int tileA) {
		if (tileA == 552)
			return true;
		if (tileA == 680)
			return true;
		if (tileA == 808)
			return true;
		// Unlike isBlocked, this treats the out-of-map results -1 and -2 as solid.
		if (tileA == -2)
			return true;
		if (tileA == -1)
			return true;
		return false;
	}

}
