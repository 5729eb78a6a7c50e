/*
 * Base for effect sprites: holds the per-part source rectangles and a static cache of loaded
 * sprites with priorities. load resolves an id, reuses a cached sprite or reads one through
 * ImageSprite.read, and records its priority. The concrete draw methods are reached through the
 * public wrappers, which can first shift coordinates by a Graphics anchor.
 */
package com.obvilio.engine;

import com.obvilio.util.DataReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/*
 * ClassName: Sprite
 * Description: 所有效果图片的基类
 */

public abstract class Sprite {
	protected Sprite() {
	}

	/**
	 * 精灵图片的个数
	 */
	protected int imageCount;

	/**
	 * Returns the unrotated width of a part; the index must be below partCount.
	 */
	public final int partWidth(final int imagePartIndex) {
		return drawWidth[imagePartIndex];
	}

	public final int partHeight(final int imagePartIndex) {
		return drawHeight[imagePartIndex];
	}

	/**
	 * 总精灵的宽度
	 */
	protected int width;

	/**
	 * 总精灵的高度
	 */
	protected int height;

	/**
	 * 精灵切图部分的个数
	 */
	protected short partCount;

	/**
	 * 切图部分的X开始位置
	 */
	protected short srcX[];

	/**
	 * 切图部分的Y开始位置
	 */
	protected short srcY[];

	/**
	 * 切图每个部分的宽度
	 */
	protected short drawWidth[];

	/**
	 * 切图每个部分的高度
	 */
	protected short drawHeight[];

	/**
	 * Shared by every sprite; the scaled and cropped draws overwrite it on each call.
	 */
	protected static int mirrorFlag;
	/**
	 * Indexed by resource id 0..309 after load's negative shift; get and load read it, and load
	 * fills it.
	 */
	protected static Sprite[] sprites;
	protected static int[] priorities;

	static {
		sprites = new Sprite[310];
		priorities = new int[310];
	}

	/**
	 * Mask 0xd keeps HCENTER, LEFT and RIGHT; exactly HCENTER moves x left by half the width
	 * (width 30 at x 100 gives 85), exactly RIGHT by the whole width, anything else keeps x.
	 */
	private final int alignX(final int align, final int drawWidth2,
			final int anchor) {
		int ret = align;
		switch (anchor & 0xd) {
		case 1: // hcenter
			ret -= drawWidth2 >> 1;
			break;
		case 8: // right
			ret -= drawWidth2;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Mask 0x32 keeps VCENTER, TOP and BOTTOM; exactly VCENTER subtracts half the height, exactly
	 * BOTTOM the whole height.
	 */
	private final int alignY(final int align, final int drawHeight2,
			final int anchor) {
		int x = align;
		switch (anchor & 0x32) {
		case 2: // vcenter
			x -= drawHeight2 >> 1;
			break;
		case 32: // bottom
			x -= drawHeight2;
			break;
		default:
			break;
		}
		return x;
	}

	/**
	 * The size used for alignment is looked up with the low 16 bits of the part index; image 0 is
	 * drawn.
	 */
	public void drawFrame(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int anchor) {
		drawPart(g, alignX(x, drawWidth[65535 & imagePartIndex], anchor), alignY(y,
				drawHeight[imagePartIndex & 65535], anchor), imagePartIndex, 0, 0, false);
	}

	public void drawFrameAt(final Graphics g, final int x, final int y,
			final int imagePartIndex) {
		drawPart(g, x, y, imagePartIndex, 0, 0, false);
	}

	public void drawFrameFlipped(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int imageIndex, final int reserved) {
		drawPart(g, x, y, imagePartIndex, imageIndex, reserved, false);
	}

	public void drawFrameClipped(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int anchor, final int clipX, final int clipY,
			final int clipWidth, final int clipHeight) {
		drawPartClipped(g, alignX(x, drawWidth[imagePartIndex & 65535], anchor), alignY(y,
				drawHeight[imagePartIndex & 65535], anchor), imagePartIndex, 0, 0,
				clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * @param imgIndex
	 *            - The index of the sprite
	 * @param priority
	 *            - The priority; a priority of 1 is never replaced
	 */
	public static final void setPriority(final int imgIndex, final int priority) {
		if (priorities[imgIndex] != 1) {
			priorities[imgIndex] = priority;
		}
	}

	/**
	 * @param imgIndex
	 *            - The imgIndex-th image loaded will be return
	 * 
	 *            Get the imgIndex-th image. The imgIndex range from 0 to
	 *            sprites.length - 1
	 */
	public static final Sprite get(final int imgIndex) {
		// Only returns a cached sprite, or null; it never loads.
		return sprites[imgIndex];
	}

	public static Sprite load(final int imgIndex, final int priority) {
		// A negative id is treated as a signed byte and shifted by 256.
		final int resIndex = (imgIndex >= 0) ? imgIndex : imgIndex + 256;
		if (sprites[resIndex] != null) {
			setPriority(resIndex, priority);
			return sprites[resIndex];
		}
		try {
			final int imgFileIndex = resIndex / 10;
			final int index = resIndex % 10;
			InputStream m_inputStream = DataReader
					.openResource("/res/singlespt" + imgFileIndex + ".bin",
							index);
			DataReader.readByte(m_inputStream); // 跳过一个字节
			// A null result from read is stored as well, so the next load tries again.
			sprites[resIndex] = ImageSprite.read(m_inputStream, resIndex);
			// The priority is set directly here, so a fresh load applies it even if it is not 1.
			priorities[resIndex] = priority;
			return sprites[resIndex];
		} catch (final Exception e) {
			return null;
		}
	}

	public abstract void drawPart(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int imageIndex, final int reserved,
			boolean flag);

	public abstract void drawPartClipped(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int imageIndex, final int reserved, final int clipX,
			final int clipY, final int clipWidth, final int clipHeight);

	public abstract void drawPartScaled(final Graphics g, final int x, final int y,
			final int imagePartIndex, final int anchor, final int scaleZoom);

	public abstract void drawPartCropped(final Graphics g, final int x, final int y,
			final int dx, final int dy, final int imagePartIndex, final int anchor,
			final int remainingWidth);

}
