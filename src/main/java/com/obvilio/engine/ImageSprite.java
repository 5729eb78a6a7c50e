/*
 * Reads a sprite's part table and its images from binary resources and draws single parts with the
 * MIDP Graphics API. read fills the inherited per-part source rectangles, decodes one base PNG and
 * builds each further image by patching the same byte buffer. drawPart and drawPartClipped turn
 * flip and rotation bits of the part id into a drawRegion transform through transformTable.
 * drawPartScaled and drawPartCropped compute a target size and pass it to drawRows, which scales
 * pixel rows with nearest-neighbour sampling and writes them with drawRGB.
 */
package com.obvilio.engine;

import com.obvilio.util.DataReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 该类是ClasName：ImageSprite
 * 描述：精灵数据读取类，精灵的切图信息及绘制信息将存放在本类中。
 */
public final class ImageSprite extends Sprite {

	private Image[] images;
	private short format;

	private ImageSprite() {
	}

	/**
	 * The low 12 bits of partIndex pick the part, bits 12-13 a quarter-turn rotation, bits 14-15
	 * the part's own vertical and horizontal flips, and bits 30-31 the caller's flips.
	 */
	public void drawPart(final Graphics g, int x, int y, final int partIndex,
			final int imageIndex, final int reserved, final boolean hv) {
		try {
			final boolean h2 = false;
			int v2 = 0;
			// 根据翻转标志选择变换表的列
			final int hv2 = (partIndex >> 31 & 0x1) ^ (partIndex >> 15 & 0x1);
			if (hv2 != 0) {
				v2 |= 0x1;
			}
			final int v3 = (partIndex >> 30 & 0x1) ^ (partIndex >> 14 & 0x1);
			if (v3 != 0) {
				v2 = ((v2 > 0) ? 3 : 2);
			}
			final int frameIndex = partIndex;
			final int imageResIndex = 0xFFF & frameIndex;
			short w = drawWidth[imageResIndex];
			short h3 = drawHeight[imageResIndex];
			int temp;
			// Rotation picks the row; the two quarter-turn rows swap w and h3 so the flip shift
			// below uses the rotated size.
			switch (partIndex & 0x3000) {
			case 0x0000:
				temp = transformTable[0][v2];
				break;
			case 0x1000:
				w = drawHeight[imageResIndex];
				h3 = drawWidth[imageResIndex];
				temp = transformTable[3][v2];
				break;
			case 0x2000:
				temp = transformTable[2][v2];
				break;
			case 0x3000:
				w = drawHeight[imageResIndex];
				h3 = drawWidth[imageResIndex];
				temp = transformTable[1][v2];
				break;
			default:
				temp = transformTable[0][v2];
				break;
			}
			final int offsetH = 0;
			final int offsetV = 0;
			// A caller flip moves the anchor so the flipped part extends left of or above (x, y)
			// instead of past it.
			if ((frameIndex & 0x80000000) != 0x0) {
				x -= w;
			}
			if ((frameIndex & 0x40000000) != 0x0) {
				y -= h3;
			}
			final int offsetY = y;
			final boolean y_flag = (offsetY <= 0 || offsetY >= 0) && offsetY >= 0
					&& (offsetY != 0 || drawHeight[imageResIndex] <= 0);
			final int y2 = (y_flag ? 0 : (0 - y));
			// Anchor 0x4 | 0x10 is LEFT | TOP, so (x, y) is the top-left of the drawn region;
			// failures are printed rather than thrown.
			g.drawRegion(images[imageIndex], srcX[imageResIndex], srcY[imageResIndex],
					drawWidth[imageResIndex], drawHeight[imageResIndex], temp, x, y,
					0x4 | 0x10);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void drawPartClipped(final Graphics g, int x, int y, final int partIndex,
			final int imageIndex, final int reserved, final int clipX, final int clipY,
			final int clipWidth, final int clipHeight) {
		final boolean h2 = false;
		int v2 = 0;
		// 根据翻转标志选择变换表的列
		final int hv2 = (partIndex >> 31 & 0x1) ^ (partIndex >> 15 & 0x1);
		if (hv2 != 0) {
			v2 |= 0x1;
		}
		final int v3 = (partIndex >> 30 & 0x1) ^ (partIndex >> 14 & 0x1);
		if (v3 != 0) {
			v2 = ((v2 > 0) ? 3 : 2);
		}
		final int frameIndex = partIndex;
		final int imageResIndex = 0xFFF & frameIndex;
		short w = drawWidth[imageResIndex];
		short h3 = drawHeight[imageResIndex];
		int temp;
		switch (partIndex & 0x3000) {
		case 0x0000:
			temp = transformTable[0][v2];
			break;
		case 0x1000:
			w = drawHeight[imageResIndex];
			h3 = drawWidth[imageResIndex];
			temp = transformTable[3][v2];
			break;
		case 0x2000:
			temp = transformTable[2][v2];
			break;
		case 0x3000:
			w = drawHeight[imageResIndex];
			h3 = drawWidth[imageResIndex];
			temp = transformTable[1][v2];
			break;
		default:
			temp = transformTable[0][v2];
			break;
		}
		final int offsetH = 0;
		final int offsetV = 0;
		if ((frameIndex & 0x80000000) != 0x0) {
			x -= w;
		}
		if ((frameIndex & 0x40000000) != 0x0) {
			y -= h3;
		}
		// Parts entirely outside the 240 by 320 area are skipped before any clip work.
		if (x <= 240 && x + drawWidth[imageResIndex] >= 0 && y <= 320
				&& y + drawHeight[imageResIndex] >= 0) {
			int clipX2 = x;
			int clipWidth2 = drawWidth[imageResIndex];
			int clipY2 = y;
			int clipHeight2 = drawHeight[imageResIndex];
			// Only a part overlapping the clip rectangle is drawn; the clip is then narrowed to
			// the overlap, e.g. x 10, width 20, clipX 15 gives clip x 15 and width 15.
			if (x + drawWidth[imageResIndex] > clipX && x < clipX + clipWidth
					&& y + drawHeight[imageResIndex] > clipY && y < clipY + clipHeight) {
				if (clipX2 < clipX) {
					clipX2 = clipX;
					clipWidth2 = drawWidth[imageResIndex] - (clipX - x);
				}
				if (x + drawWidth[imageResIndex] > clipX + clipWidth) {
					clipWidth2 = clipX + clipWidth - clipX2;
				}
				if (clipY2 < clipY) {
					clipY2 = clipY;
					clipHeight2 = drawHeight[imageResIndex] - (clipY - y);
				}
				if (y + drawHeight[imageResIndex] > clipY + clipHeight) {
					clipHeight2 = clipY + clipHeight - clipY2;
				}
				// The clip is left set after return, so later drawing on g is limited to it until
				// it is reset.
				g.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
				g.drawRegion(images[imageIndex], srcX[imageResIndex], srcY[imageResIndex],
						drawWidth[imageResIndex], drawHeight[imageResIndex], temp, x, y,
						0x4 | 0x10);
			}
		}
	}

	/**
	 * Only bit 31 is honoured as a mirror; vertical flip, rotation and the anchor argument do not
	 * change the result, and pixels come from images[0].
	 */
	public void drawPartScaled(final Graphics g, int x, final int y,
			final int partIndex, final int anchor, final int scaleZoom) {
		int v3 = 0;
		final int frameIndex = partIndex;
		final int imageResIndex = 0xFFF & frameIndex;
		Sprite.mirrorFlag = frameIndex >> 31 & 0x1;
		if (Sprite.mirrorFlag != 0) {
			v3 |= 0x2000;
			// Scaled size is w + w*scaleZoom*100/23000, so scaleZoom 230 doubles a part of width
			// 20 to 40; a mirrored part is shifted left by that width.
			x -= drawWidth[imageResIndex] + drawWidth[imageResIndex] * scaleZoom * 100 / 23000;
		}
		if (x <= 240 && x + drawWidth[imageResIndex] + drawWidth[imageResIndex] * scaleZoom * 100 / 23000 >= 0
				&& y <= 320 && y + drawHeight[imageResIndex] + drawHeight[imageResIndex] * scaleZoom * 100 / 23000 >= 0) {
			drawRows(g, x, y, drawWidth[imageResIndex] + drawWidth[imageResIndex] * scaleZoom * 100 / 23000, drawHeight[imageResIndex] + drawHeight[imageResIndex] * scaleZoom * 100 / 23000, srcX[imageResIndex],
					srcY[imageResIndex], drawWidth[imageResIndex], drawHeight[imageResIndex], v3);
		}
	}

	/**
	 * Resets the clip to the full 240 by 320 area, then writes canvasH rows of canvasW pixels
	 * sampled from the srcW by srcH source rectangle of images[0].
	 */
	private void drawRows(final Graphics g, final int x, final int y,
			final int canvasW, final int canvasH, final int srcX, final int srcY,
			final int srcW, final int srcH, final int modeFlags) {
		int lastRow = -1;
		g.setClip(0, 0, 240, 320);
		if (canvasH <= 0 || canvasW <= 0) {
			return;
		}
		int[] srcLineBuffer = new int[srcW];
		int[] dstLineBuffer = new int[canvasW];
		for (int row = 0; row < canvasH; ++row) {
			// Nearest row: with srcH 10 and canvasH 20, rows 0 and 1 both read source row 0.
			int realRow = (row * srcH) / canvasH;
			realRow += srcY;
			// getRGB runs only when the source row changes, so upscaled rows reuse the buffer.
			if (lastRow != realRow) // 源行变化时重新读取像素
			{
				images[0].getRGB(srcLineBuffer, 0, srcW, srcX, realRow, srcW, 1);
				for (int i = 0; i < srcLineBuffer.length; ++i) {
					// 该颜色视为透明
					if (srcLineBuffer[i] == 0xff514434) {
						srcLineBuffer[i] &= 0xffffff;
					}
				}
			}
			int drawX = 0;
			if ((modeFlags & 0x2000) == 0x0) {
				for (int i = 0; i < canvasW; ++i) {
					drawX = (i * srcW) / canvasW;
					dstLineBuffer[i] = srcLineBuffer[drawX];
				}
			} else {
				for (int i = 0; i < canvasW; ++i) {
					drawX = (i * srcW) / canvasW;
					// In mirror mode columns are read from the right end, reversing each row.
					drawX = srcLineBuffer.length - 1 - drawX;
					dstLineBuffer[i] = srcLineBuffer[drawX];
				}
			}
			lastRow = realRow;
			// 只画屏幕内的部分（缓冲区外的坐标会出错）
			if (y + row >= 0 && y + row < 320 && x >= 0) {
				if (x < 240)
					g.drawRGB(dstLineBuffer, 0, canvasW, x, y + row, Math.min(canvasW, 240 - x), 1, true);
			} else {
				try {
					// A negative x skips -x pixels of the buffer: canvasW 50 at x -20 draws 30
					// pixels from column 20.
					if (x < 0 && y + row >= 0 && y + row < 320 && canvasW + x > 0) {
						g.drawRGB(dstLineBuffer, 0 - x, canvasW + x, 0, y + row, Math.min(canvasW
								+ x, 240), 1, true);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Draws the part narrowed by remainingWidth pixels and shortened in proportion, moving the
	 * offset (dx, dy) by the same ratio.
	 */
	public void drawPartCropped(final Graphics g, int x, final int y,
			final int dx, final int dy, final int partIndex, final int anchor,
			int remainingWidth) {
		int v3 = 0;
		final int frameIndex = partIndex;
		final int imageResIndex = 0xFFF & frameIndex;
		Sprite.mirrorFlag = frameIndex >> 31 & 0x1;
		// Clamping keeps the drawn width at 1 or more: with width 40, a request of 50 becomes 39.
		if (remainingWidth >= drawWidth[imageResIndex]) {
			remainingWidth = drawWidth[imageResIndex] - 1;
		}
		// Height loss matches the width ratio: width 40, height 20 and remainingWidth 10 draw a 30
		// by 15 part.
		final int remainingHeight = drawHeight[imageResIndex] * remainingWidth
				/ drawWidth[imageResIndex];
		if (Sprite.mirrorFlag != 0) {
			v3 |= 0x2000;
			x -= drawWidth[imageResIndex] - remainingWidth;
		}
		if (x <= 240 && x + (drawWidth[imageResIndex] - remainingWidth) >= 0
				&& y <= 320
				&& y + drawHeight[imageResIndex] - remainingHeight >= 0) {
			// Offsets scale by (width - remainingWidth) / width, so dx 8 becomes 8*30/40 = 6 in
			// that example.
			drawRows(g, x + dx
					* (drawWidth[imageResIndex] - remainingWidth)
					/ drawWidth[imageResIndex], y + dy
					* (drawWidth[imageResIndex] - remainingWidth)
					/ drawWidth[imageResIndex], drawWidth[imageResIndex]
							- remainingWidth, drawHeight[imageResIndex]
									- remainingHeight, srcX[imageResIndex],
					srcY[imageResIndex], drawWidth[imageResIndex],
					drawHeight[imageResIndex], v3);
		}
	}

	/**
	 * The stream must be positioned after the byte Sprite.load skips; the stream is closed here on
	 * success, and any exception makes the result null.
	 */
	protected static Sprite read(final InputStream in, final int imgIndex) {
		final int imgFileIndex = imgIndex / 10;
		final int sp = imgIndex % 10;
		final ImageSprite rawSprite = new ImageSprite();
		try {
			rawSprite.format = (short) DataReader.readByte(in);
			rawSprite.partCount = DataReader.readShort(in);
			rawSprite.srcX = new short[rawSprite.partCount];
			rawSprite.srcY = new short[rawSprite.partCount];
			rawSprite.drawWidth = new short[rawSprite.partCount];
			rawSprite.drawHeight = new short[rawSprite.partCount];
			for (int i = 0; i < rawSprite.partCount; ++i) {
				rawSprite.srcX[i] = DataReader.readShort(in);
				rawSprite.srcY[i] = DataReader.readShort(in);
				// Part sizes are unsigned bytes, so a part is at most 255 by 255 pixels.
				rawSprite.drawWidth[i] = (short) DataReader.readByte(in);
				if (rawSprite.drawWidth[i] < 0) {
					rawSprite.drawWidth[i] += 256;
				}
				rawSprite.drawHeight[i] = (short) DataReader.readByte(in);
				if (rawSprite.drawHeight[i] < 0) {
					rawSprite.drawHeight[i] += 256;
				}
			}
			rawSprite.imageCount = DataReader.readByte(in);
			short startIndex = 0;
			short length = 0;
			byte[] srcData = null;
			rawSprite.images = new Image[rawSprite.imageCount];
			// A single patch window (start and length) is read only when there are several images.
			if (rawSprite.imageCount > 1) {
				startIndex = DataReader.readShort(in);
				length = DataReader.readShort(in);
			}
			// PNG bytes come from the same numbering as the sprite: sprite 37 uses entry 7 of
			// /res/singlepng3.bin.
			byte[] destData = DataReader.loadResource("/res/singlepng"
					+ imgFileIndex + ".bin", sp % 10);
			for (int i = 0; i < rawSprite.imageCount; ++i) {
				if (i > 0) {
					if (srcData == null) {
						srcData = new byte[length];
					}
					// Each patch overwrites the shared buffer in place, so image i holds every
					// patch from 1 to i on top of the base PNG.
					DataReader.readFully(in, srcData);
					System.arraycopy(srcData, 0, destData, startIndex, length); // 修改png数据
				}
				rawSprite.images[i] = Image.createImage(destData, 0, destData.length); // 创造新图片
			}
			destData = null;
			srcData = null;
			in.close();
			// Width and height come from the first image, so imageCount must be at least 1 or the
			// method returns null.
			rawSprite.width = rawSprite.images[0].getWidth();
			rawSprite.height = rawSprite.images[0].getHeight();
			return rawSprite;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * MIDP Sprite transform constants; rows are none, 90, 180 and 270 degree bases, columns no
	 * flip, horizontal, vertical and both, e.g. row 0 is none, mirror, mirror-rot180, rot180.
	 */
	public static final int[][] transformTable = { { 0, 2, 1, 3 }, { 0x5, 0x4, 0x7, 0x6 }, { 0x3, 0x1, 0x2, 0x0 }, { 0x6, 0x7, 0x4, 0x5 } };

}
