/*
 * Keeps one shared sprite sheet and hands out sprite copies that animate, walk toward a target and
 * draw themselves from it. copyAt makes a positioned copy and loads the sheet for its kind and
 * frame bank. moveTo then sets the target and step, moveStep and advanceFrame run each tick, and
 * draw renders the current frame. Every instance reads the static sheet, and after reset the step
 * and draw methods do nothing until a copy loads one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	public static AnimatedSprite[] pool = null;
	private static Image sheet = null;
	private int stepX = 0;
	public byte kind = 0;
	private int offsetX = 0;
	public int posX = 0;
	public int posY = 0;
	public int targetX = 0;
	/**
	 * Key of the sheet now held, stored as a byte; reset puts it back to -1.
	 */
	private static byte loadedKey = -1;
	private int offsetY = 0;
	public int targetY = 0;
	private int index = 0;
	public int[][] frameSets = null;
	/**
	 * Packed entries: bits 16 to 23 hold the x offset, bits 8 to 15 the y offset, bits 25 and 24
	 * pick their signs, and the low three bits pick the 32-pixel column in the sheet.
	 */
	public int[] frames = null;
	public byte frameIndex = 0;
	public byte direction = 2;
	private int stepY = 0;
	public static AnimatedSprite[] activePool = null;
	private AnimatedSprite copy = null;

	public final AnimatedSprite copyAt(int x, int y) {
		int key = 0;
		this.copy = new AnimatedSprite();
		this.copy.kind = this.kind;
		this.copy.frameSets = this.frameSets;
		this.copy.frames = this.frames;
		this.copy.posX = x;
		this.copy.posY = y;
		// A copy with frame sets starts at index -1, so its first advanceFrame lands on set 0.
		if (this.copy.frameSets != null) {
			this.copy.frameIndex = -1;
			this.copy.frames = this.copy.frameSets[0];
		} else {
			this.copy.frameIndex = 0;
		}

		// The shared sheet is reloaded only when the kind or frame bank changes.
		key = this.kind & 255;
		// Example: kind 2 with a first entry of 19 gives 2 * 9 + (19 >> 3) = 20.
		key *= 9;
		key += (this.copy.frames[0] & 255) >> 3;
		if ((loadedKey & 255) != key) {
			loadedKey = (byte) key;
			byte[] bytes = GameWorld.loadBytes("VDBattle", loadedKey & 255);
			sheet = null;
			sheet = Image.createImage(bytes, 0, bytes.length);
		}

		return this.copy;
	}

	public static void reset() {
		loadedKey = -1;
		sheet = null;
	}

	/**
	 * Returns false only when a frame-set animation wraps back to set 0, so a caller can tell a
	 * cycle has ended; single-part animations and a missing sheet return true.
	 */
	public final boolean advanceFrame() {
		if (sheet == null) {
			return true;
		} else {
			++this.frameIndex;
			boolean rv = false;
			if (this.frameSets != null) {
				if (this.frameIndex < this.frameSets.length) {
					this.frames = this.frameSets[this.frameIndex];
					rv = true;
				} else {
					this.frameIndex = 0;
					this.frames = this.frameSets[this.frameIndex];
				}
			} else {
				this.frameIndex = (byte) (this.frameIndex % this.frames.length);
				rv = true;
			}

			return rv;
		}
	}

	/**
	 * Returns false only once the sprite stands on its target; otherwise it moves one step, clamps
	 * any axis that passed its target so the walk ends exactly there, and advances the frame.
	 */
	public final boolean moveStep() {
		if (sheet == null) {
			return true;
		} else if (this.posX != this.targetX || this.posY != this.targetY) {
			this.posX += this.stepX;
			this.posY += this.stepY;
			if (this.stepX < 0 && this.posX <= this.targetX || this.stepX > 0 && this.posX >= this.targetX) {
				this.posX = this.targetX;
			}

			if (this.stepY < 0 && this.posY <= this.targetY || this.stepY > 0 && this.posY >= this.targetY) {
				this.posY = this.targetY;
			}

			this.advanceFrame();
			return true;
		} else {
			return false;
		}
	}

	public final void moveTo(int startX, int startY, int targetX, int targetY) {
		this.posX = startX;
		this.posY = startY;
		this.targetX = targetX;
		this.targetY = targetY;
		int distX = this.targetX - this.posX;
		int distY = this.targetY - this.posY;
		int dist = distX * distX + distY * distY;
		int distRounded = (int) Math.sqrt(dist);
		// Example: a move of (30, 40) gives dist 2500 and distRounded 50, so stepX = 240 / 50 = 4
		// and stepY = 320 / 50 = 6, about 8 pixels per step.
		if (distRounded > 0) {
			this.stepY = 8 * distY / distRounded;
			this.stepX = 8 * distX / distRounded;
			// Truncation can zero a short axis; a step of 1 keeps moveStep able to reach the
			// target.
			if (this.stepX == 0 && distX != 0) this.stepX = distX > 0 ? 1 : -1;
			if (this.stepY == 0 && distY != 0) this.stepY = distY > 0 ? 1 : -1;
		}

		// The larger axis picks the facing: 4 left, 1 right, 8 up, 2 down; equal distances count
		// as vertical.
		if (Math.abs(startX - targetX) > Math.abs(startY - targetY)) {
			this.direction = (byte) (startX > targetX ? 4 : 1);
		} else {
			this.direction = (byte) (startY > targetY ? 8 : 2);
		}
	}

	/**
	 * offsetX and offsetY must hold the frame's offsets on entry, and each helper overwrites them.
	 * Direction 8 subtracts the offsets, 2 adds them, and 1 and 4 swap them between the axes.
	 */
	private void drawPlain(Graphics g, int flags) {
		this.offsetX = this.posX + ((flags & 33554432) != 0 ? this.offsetX : -this.offsetX);
		this.offsetY = this.posY + ((flags & 16777216) != 0 ? this.offsetY : -this.offsetY);
		// Anchor 20 is TOP|LEFT, so subtracting 16 centres the 32 by 32 cell on the point.
		g.drawRegion(sheet, (flags & 255 & 7) * 32, 0, 32, 32, 0, this.offsetX - 16, this.offsetY - 16, 20);
	}

	private void drawFlipXY(Graphics g, int flags) {
		this.offsetX = this.posX + ((flags & 33554432) != 0 ? -this.offsetX : this.offsetX);
		this.offsetY = this.posY + ((flags & 16777216) != 0 ? -this.offsetY : this.offsetY);
		g.drawRegion(sheet, (flags & 255 & 7) * 32, 0, 32, 32, 0, this.offsetX - 16, this.offsetY - 16, 20);
	}

	private void drawSwapped(Graphics g, int flags) {
		this.offsetX = this.posY + ((flags & 33554432) != 0 ? this.offsetX : -this.offsetX);
		this.offsetY = this.posX + ((flags & 16777216) != 0 ? -this.offsetY : this.offsetY);
		// The horizontal position comes from posX with the y offset, the vertical from posY with
		// the x offset.
		g.drawRegion(sheet, (flags & 255 & 7) * 32, 0, 32, 32, 0, this.offsetY - 16, this.offsetX - 16, 20);
	}

	private void drawSwappedFlip(Graphics g, int flags) {
		this.offsetX = this.posY + ((flags & 33554432) != 0 ? -this.offsetX : this.offsetX);
		this.offsetY = this.posX + ((flags & 16777216) != 0 ? this.offsetY : -this.offsetY);
		g.drawRegion(sheet, (flags & 255 & 7) * 32, 0, 32, 32, 0, this.offsetY - 16, this.offsetX - 16, 20);
	}

	public final void draw(Graphics g) {
		if (sheet == null) {
			return;
		} else {
			int dir = 0;
			if (this.frameSets != null) {
				// Parts are drawn last to first, so the first part ends up on top.
				this.index = this.frames.length - 1;

				while (this.index != -1) {
					this.offsetX = (this.frames[this.index] & 16711680) >> 16 & 255;
					this.offsetY = (this.frames[this.index] & 0xFF00) >> 8 & 255;
					// Bits are tested in the order 2, 1, 4, 8, so a direction with none of them
					// draws nothing.
					dir = this.direction & 0xFF;
					if ((dir & 2) != 0) {
						this.drawFlipXY(g, this.frames[this.index]);
					} else if ((dir & 1) != 0) {
						this.drawSwapped(g, this.frames[this.index]);
					} else if ((dir & 4) != 0) {
						this.drawSwappedFlip(g, this.frames[this.index]);
					} else if ((dir & 8) != 0) {
						this.drawPlain(g, this.frames[this.index]);
					}

					--this.index;
				}
			} else {
				this.offsetX = (this.frames[this.frameIndex] & 16711680) >> 16 & 255;
				this.offsetY = (this.frames[this.frameIndex] & 0xFF00) >> 8 & 255;
				dir = this.direction & 0xFF;
				if ((dir & 2) != 0) {
					this.drawFlipXY(g, this.frames[this.frameIndex]);
					return;
				}

				if ((dir & 1) != 0) {
					this.drawSwapped(g, this.frames[this.frameIndex]);
					return;
				}

				if ((dir & 4) != 0) {
					this.drawSwappedFlip(g, this.frames[this.frameIndex]);
					return;
				}

				if ((dir & 8) != 0) {
					this.drawPlain(g, this.frames[this.frameIndex]);
				}
			}

		}
	}
}
