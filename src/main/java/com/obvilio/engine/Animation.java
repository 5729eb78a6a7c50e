/*
 * Loads frame animations from packed binary resources, caches them in a static table, and draws a
 * frame by placing layered sprite parts at signed offsets. load reads the groups (each a list of
 * part ids with x/y offsets), then the frames (four box bytes plus a list of group indices), then
 * four bound values, and only then fetches the referenced Sprite through Sprite.load. Every draw
 * method decodes the same packed frame argument, picks one group of the frame with aniIndex, and
 * sends each layer to a different Sprite drawing method. Priorities are kept per animation and
 * forwarded to the sprite cache, where a stored 1 is never overwritten.
 */
package com.obvilio.engine;

import com.obvilio.util.DataReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {
	/**
	 * Cache filled by load and read by get; an index must stay within 0..299 after load's negative
	 * shift.
	 */
	private static Animation[] animations = new Animation[300];
	/**
	 * Priority per cached animation; once an entry holds 1, setPriority leaves it as is.
	 */
	private static int[] priorities = new int[300];

	private Animation() {
	}

	public final short getFrameCount() {
		return frameCount;
	}

	public final int getId() {
		return id;
	}

	public final Sprite getSprite() {
		return sprite;
	}

	/**
	 * The argument is used directly as a frame index, without the 0xFFFF mask the draw methods
	 * apply, so flip bits must be cleared first; the result bounds aniIndex for the draw methods.
	 */
	public final short getFrameLength(final int childAniIndex) {
		return frameLengths[childAniIndex];
	}

	/**
	 * Resolves one group of the frame and draws each of its layers at (x, y) plus that layer's
	 * offset, with the frame's flip flags passed on to every part.
	 */
	public final void drawFrame(final Graphics g, final int x, final int y, final int childAniIndex, final int aniIndex,
			final int defaultAlign) {
		// Bit 31 asks for a horizontal flip and bit 30 for a vertical one; they stay in place so
		// they can be ORed straight into each part id.
		final int h = 0x80000000 & childAniIndex;
		final int v = 0x40000000 & childAniIndex;
		final int frameIndex = (0xFFFF & childAniIndex);
		// 这里的index是spt Group中的index
		final int index = this.frameParts[frameIndex][aniIndex];
		final short partCount = this.layerCounts[index]; // 返回Group的个数
		final short[][] arr1 = this.partSpriteIds;
		final byte[][] arr2 = this.partOffsetX;
		final byte[][] arr3 = this.partOffsetY;
		final Sprite sprite = this.sprite;
		for (int i = 0; i < partCount; ++i) {
			final int partId = arr1[index][i];
			// The short is sign-extended to int; the 24-bit mask clears bits 30 and 31 so only the
			// frame's flip bits reach the sprite, while bits 12-15 of the stored id (read by
			// ImageSprite as per-part flip and rotation) survive.
			final int partId2nd = partId & 0xFFFFFF;
			final int offsetH = arr2[index][i];
			// A flip mirrors each layer about the anchor point: an offset of 5 becomes -5.
			final int finalOffsetH = (h != 0) ? (-offsetH) : offsetH;
			final int offsetV = arr3[index][i];
			final int finalOffsetV = ((v != 0) ? (-offsetV) : offsetV);
			// defaultAlign lands in drawFrameFlipped's imageIndex position, so it chooses which of
			// the sprite's images is drawn.
			sprite.drawFrameFlipped(g, x + finalOffsetH, y + finalOffsetV, partId2nd
					| h | v, defaultAlign, 0);
		}
	}

	public final void drawFrameClipped(final Graphics g, final int x, final int y, final int childAniIndex,
			final int aniIndex, final int spriteAlign, final int cliPX, final int cliPY, final int cliPW, final int cliPH) {
		final int h = 0x80000000 & childAniIndex;
		final int v = 0x40000000 & childAniIndex;
		final int frameIndex = 0xFFFF & childAniIndex;
		// 这里的index是spt Group中的index
		final int index = this.frameParts[frameIndex][aniIndex];
		final short partCount = this.layerCounts[index]; // 返回Group的个数
		final short[][] arr1 = this.partSpriteIds;
		final byte[][] arr2 = this.partOffsetX;
		final byte[][] arr3 = this.partOffsetY;
		final Sprite sprite = this.sprite;
		for (int i = 0; i < partCount; ++i) {
			final int partId = arr1[index][i];
			final int partId2nd = partId & 0xFFFFFF;
			final int offsetH = arr2[index][i];
			final int finalOffsetH = (h != 0) ? (-offsetH) : offsetH;
			final int offsetV = arr3[index][i];
			final int finalOffsetV = ((v != 0) ? (-offsetV) : offsetV);
			// spriteAlign is likewise passed as the image index; each part intersects its own
			// bounds with the clip rectangle and leaves that clip set on g.
			sprite.drawPartClipped(g, x + finalOffsetH,
					y + finalOffsetV, partId2nd | h | v, spriteAlign, 0, cliPX, cliPY,
					cliPW, cliPH);
		}
	}

	/**
	 * x and y are passed unchanged with the flipped offsets given separately, so drawPartCropped
	 * can shrink the offsets by the same ratio as the part, cutPix pixels narrower.
	 */
	public void drawFrameOffset(final Graphics g, final int x, final int y, final int childAniIndex,
			final int aniIndex, final int spriteAlign, final int cutPix) {
		final int flipH = 0x80000000 & childAniIndex;
		final int flipV = 0x40000000 & childAniIndex;
		final int frameIndex = 0xFFFF & childAniIndex;
		// 这里的index是spt Group中的index
		final int index = this.frameParts[frameIndex][aniIndex];
		final short partCount = this.layerCounts[index]; // 返回Group的个数
		final short[][] arr1 = this.partSpriteIds;
		final byte[][] arr2 = this.partOffsetX;
		final byte[][] arr3 = this.partOffsetY;
		for (int i = 0; i < partCount; ++i) {
			final int partId = arr1[index][i];
			final int partId2nd = partId & 0xFFFFFF;
			final int offsetX = arr2[index][i];
			final int finalOffsetX = (flipH != 0) ? (-offsetX) : offsetX;
			final int offsetY = arr3[index][i];
			final int finalOffsetY = ((flipV != 0) ? (-offsetY) : offsetY);
			sprite.drawPartCropped(g, x, y, finalOffsetX, finalOffsetY, partId2nd
					| flipH | flipV, spriteAlign, cutPix);
		}
	}

	public void drawFrameScaled(final Graphics g, final int x, final int y, final int childAniIndex,
			final int aniIndex, final int spriteAlign, final int scaleRate) {
		final int h = 0x80000000 & childAniIndex;
		final int v = 0x40000000 & childAniIndex;
		final int frameIndex = 0xFFFF & childAniIndex;
		// 这里的index是spt Group中的index
		final int index = this.frameParts[frameIndex][aniIndex];
		final short partCount = this.layerCounts[index]; // 返回Group的个数
		for (int i = 0; i < partCount; ++i) {
			final int partId = this.partSpriteIds[index][i];
			final int partId2nd = partId & 0xFFFFFF;
			final int offsetH = this.partOffsetX[index][i];
			// Each offset grows by offset*scaleRate*100/23000 with truncation toward zero: offset
			// 10 at scaleRate 230 gives 10 + 10 = 20, offset -3 at scaleRate 100 gives -3 + -1 =
			// -4.
			final int finalOffsetH = ((h != 0) ? (-offsetH)
					: offsetH) + ((h != 0) ? (-this.partOffsetX[index][i]) : this.partOffsetX[index][i]) * scaleRate * 100 / 23000;
			final int offsetV = this.partOffsetY[index][i];
			final int finalOffsetV = ((v != 0) ? (-offsetV)
					: offsetV) + ((v != 0) ? (-this.partOffsetY[index][i]) : this.partOffsetY[index][i]) * scaleRate * 100 / 23000;
			this.sprite.drawPartScaled(g, x + finalOffsetH, y
					+ finalOffsetV, partId2nd | h | v, spriteAlign, scaleRate);
		}
	}

	/**
	 * @param index
	 *            - The index of the animation
	 * @param priority
	 *            - The priority; a priority of 1 is never replaced. It is
	 *            also passed on to the animation's sprite
	 */
	public static void setPriority(final int index, final int priority) {
		if (priorities[index] != 1) {
			priorities[index] = priority;
		}
		// animations[index] must already be loaded or this dereference throws.
		Sprite.setPriority(animations[index].spriteId, priority);
	}

	/**
	 * @param index
	 *            - The index-th animation will be loaded. Indices below -1
	 *            are shifted by 256, -1 gives null
	 * @param priority
	 *            - The priority index
	 * 
	 *            Load the index-th animation into animations field.
	 */
	public static Animation load(final int index, final int priority) {
		int spid = index;
		// A signed byte id is mapped back to 0..255, e.g. -2 becomes 254.
		if (spid < -1) {
			spid += 256;
		} else if (spid == -1) {
			return null;
		}
		// This lookup runs outside the try, so an index outside 0..299 after the shift throws
		// instead of returning null.
		if (animations[spid] != null) {
			setPriority(spid, priority);
			return animations[spid];
		}
		final Animation aObjcet = new Animation();
		try {
			aObjcet.id = spid;
			// Ten animations share one resource file: id 37 reads entry 7 of /res/singleani3.bin.
			final int tempIndex = spid / 10;
			int prefix = 0;
			prefix = spid % 10;

			final InputStream in = DataReader.openResource("/res/singleani"
					+ tempIndex + ".bin", prefix);
			DataReader.readByte(in); // 跳过一个字节
			// The sprite id is an unsigned byte; a value read as -1 becomes 255.
			aObjcet.spriteId = (short) DataReader.readByte(in);
			if (aObjcet.spriteId < 0) {
				aObjcet.spriteId += 256;
			}
			// Group section: a group count, then per group a layer count and, per layer, a short
			// part id and two signed byte offsets.
			aObjcet.partCount = DataReader.readShort(in); // Group的个数
			aObjcet.layerCounts = new short[aObjcet.partCount];
			aObjcet.partSpriteIds = new short[aObjcet.partCount][];
			aObjcet.partOffsetX = new byte[aObjcet.partCount][];
			aObjcet.partOffsetY = new byte[aObjcet.partCount][];
			for (int i = 0; i < aObjcet.partCount; ++i) {
				aObjcet.layerCounts[i] = DataReader.readShort(in);
				aObjcet.partSpriteIds[i] = new short[aObjcet.layerCounts[i]];
				aObjcet.partOffsetX[i] = new byte[aObjcet.layerCounts[i]];
				aObjcet.partOffsetY[i] = new byte[aObjcet.layerCounts[i]];
				for (int k = 0; k < aObjcet.layerCounts[i]; ++k) {
					aObjcet.partSpriteIds[i][k] = DataReader.readShort(in);
					aObjcet.partOffsetX[i][k] = DataReader.readByte(in);
					aObjcet.partOffsetY[i][k] = DataReader.readByte(in);
				}
			}
			int j = 0;
			// Frame section: per frame four box bytes, a short count, then that many group
			// indices.
			aObjcet.frameCount = DataReader.readShort(in);
			aObjcet.frameData = new byte[aObjcet.frameCount][4];
			aObjcet.frameLengths = new short[aObjcet.frameCount];
			aObjcet.frameParts = new short[aObjcet.frameCount][];
			for (j = 0; j < aObjcet.frameCount; ++j) {
				aObjcet.frameData[j][0] = DataReader.readByte(in);
				aObjcet.frameData[j][1] = DataReader.readByte(in);
				aObjcet.frameData[j][2] = DataReader.readByte(in);
				aObjcet.frameData[j][3] = DataReader.readByte(in);
				aObjcet.frameLengths[j] = DataReader.readShort(in);
				aObjcet.frameParts[j] = new short[aObjcet.frameLengths[j]];
				for (int k = 0; k < aObjcet.frameLengths[j]; ++k) {
					// Group indices are unsigned bytes, so a frame can address at most groups
					// 0..255.
					aObjcet.frameParts[j][k] = (short) DataReader.readByte(in);
					if (aObjcet.frameParts[j][k] < 0) {
						final short[] p = aObjcet.frameParts[j];
						final int n = k;
						p[n] += 256;
					}
				}
			}
			// Four trailing shorts returned by getBoundLeft, getBoundRight, getBoundTop and
			// getBoundBottom in that order.
			aObjcet.anchors[0] = DataReader.readShort(in);
			aObjcet.anchors[1] = DataReader.readShort(in);
			aObjcet.anchors[2] = DataReader.readShort(in);
			aObjcet.anchors[3] = DataReader.readShort(in);
			animations[spid] = aObjcet;
			in.close();

			// Sprite.load returns null instead of throwing on failure, so sprite can be null after
			// this call.
			aObjcet.sprite = Sprite.load(aObjcet.spriteId, priority);
			priorities[spid] = priority;
		} catch (final Exception e) {
			return null;
		}
		return aObjcet;
	}

	/**
	 * @param index
	 *            - The index-th animation will be return
	 * 
	 *            Get the index-th animation, loading it with priority 2 if
	 *            it is not loaded yet
	 */
	public static Animation get(final int index) {
		// Only ids 0..299 that are already cached take this path; anything else, including
		// negative ids, goes through load with priority 2.
		if (index >= 0 && animations.length > index && animations[index] != null) {
			return animations[index];
		}
		return load(index, 2);
	}

	public int getBoxLeft(final int frameIndex) {
		return this.frameData[frameIndex][0];
	}

	public int getBoxRight(final int frameIndex) {
		return this.frameData[frameIndex][1];
	}

	public int getBoundLeft() {
		return this.anchors[0];
	}

	public int getBoundRight() {
		return this.anchors[1];
	}

	public int getBoxTop(final int frameIndex) {
		return this.frameData[frameIndex][2];
	}

	public int getBoxBottom(final int frameIndex) {
		return this.frameData[frameIndex][3];
	}

	public int getBoundTop() {
		return this.anchors[2];
	}

	public int getBoundBottom() {
		return this.anchors[3];
	}

	private short spriteId;
	private short partCount;

	/**
	 * Number of layers in each group; the inner length of the three per-layer arrays below.
	 */
	private short[] layerCounts;
	private short[][] partSpriteIds;
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	private short frameCount;
	private short[] frameLengths;
	/**
	 * For each frame, the group indices that aniIndex chooses among.
	 */
	private short[][] frameParts;
	/**
	 * Per-frame signed bytes; indices 0 to 3 are returned by getBoxLeft, getBoxRight, getBoxTop
	 * and getBoxBottom.
	 */
	public byte[][] frameData;

	public short[] anchors = new short[4];
	private Sprite sprite;
	int id;
}
