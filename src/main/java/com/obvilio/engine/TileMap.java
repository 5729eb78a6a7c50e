/*
 * Builds one large tile map out of a grid of smaller maps: the static activeLayout holds, per grid
 * cell, an id that GameConfig2.getEngineObject turns into a sub-map. Each lookup divides engine
 * coordinates by the sub-map pixel size to pick the sub-map, then hands the remainder to that
 * sub-map. The overridden methods reach the base behaviour on the sub-map through the small
 * wrapper methods, which call super. setLayer must have set activeLayout before any lookup runs.
 */
package com.obvilio.engine;

import com.obvilio.game.GameConfig2;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends TileMapLayer {

	public int tileWidth2;
	public int tileHeight2;

	/**
	 * Static, so it is shared by every instance; mapIds other than the two checked keep whatever
	 * layout was set last.
	 */
	public static int[][] activeLayout = null;

	// 根据tilewidth和tileheight来切图，必须的！
	public static int[][] mapLayoutA = { { 42, 41, 41, 41, 41, 47, 42, 41, 50 }, { 39, 42, 41, 47, 42, 48, 43, 41, 47 },
			{ 43, 44, 41, 44, 48, 39, 39, 45, 48 }, { 43, 41, 41, 47, 39, 40, 44, 41, 46 }, { 39, 45, 41, 44, 44, 47, 42, 41, 49 },
			{ 40, 41, 41, 49, 45, 44, 44, 41, 51 }, };

	public static int[][] mapLayoutB = { { 75, 76, 76, 76, 76, 76, 77 } };

	public TileMap(final int tileWidth, final int tileHeight) {
		super(tileWidth, tileHeight);
	}

	@Override
	public void setLayer(final int mapId) {
		if (mapId == 33) {
			activeLayout = mapLayoutB;
		} else if (mapId == 8) {
			activeLayout = mapLayoutA;
		}
		super.setLayer(mapId);
		// Every sub-map is taken to be the same pixel size as this map.
		tileWidth2 = pixelWidth;
		tileHeight2 = pixelHeight;
	}

	// 第一步 根据引擎坐标选择所需TileMap对象
	public static TileMap spriteForCell(final int engineX, final int engineY, final int tilePixelW, final int tilePixelH) {
		TileMap sprite = null;
		int cellX = engineX / tilePixelW;
		int cellY = engineY / tilePixelH;
		if (cellY >= activeLayout.length) {
			cellY = activeLayout.length - 1;
		}
		if (cellX >= activeLayout[0].length) {
			cellX = activeLayout[0].length - 1;
		}
		sprite = GameConfig2.getEngineObject(activeLayout[cellY][cellX]);
		return sprite;
	}

	public void drawWithOffset(final Graphics g, final int oft) {
		final int logicalTileWT = this.viewWidth;
		final int logicalTileHT = this.viewHeight;
		final TileMap mapObject = TileMap.spriteForCell(offsetX, offsetY, tileWidth2,
				tileHeight2);
		mapObject.drawWrapped(g, offsetX + oft, offsetY + oft, logicalTileWT, logicalTileHT);
	}

	// 第二步 根据引擎坐标找开始的LAYER的小格子图块号
	@Override
	protected int getTileIndex(final int layer, final int engineX, final int engineY) {
		final TileMap sprite = TileMap.spriteForCell(engineX, engineY, tileWidth2, tileHeight2);
		// The remainders give coordinates local to the chosen sub-map.
		final int ret = sprite.cellFrameAt(layer, engineX % tileWidth2, engineY % tileHeight2);
		return ret;
	}

	// 第二步 根据引擎坐标找开始的LAYER的小格子图块号
	public int cellFrameAt(final int layer, final int engineX, final int engineY) {
		return super.getTileIndex(layer, engineX, engineY);
	}

	// 获取碰撞类型

	@Override
	public int getCellAt(final int engineX, final int engineY) {
		// Uses > rather than >=, so x exactly at width times columns passes through and is clamped
		// to the last column by spriteForCell.
		if (engineX > tileWidth2 * activeLayout[0].length) {
			return 30;
		}
		if (engineY > tileHeight2 * activeLayout.length) {
			return 30;
		}
		final TileMap sprite = TileMap.spriteForCell(engineX, engineY, tileWidth2, tileHeight2);
		return sprite.cellIndexAt(engineX % tileWidth2, engineY % tileHeight2);
	}

	public int cellIndexAt(final int engineX, final int engineY) {
		return super.getCellAt(engineX, engineY);
	}

	// 第三步 对于每个小格子图块号找图片并输出
	@Override
	protected void drawTileRegion(final Graphics g, final int offsetX1, final int offsetY1,
			final int offsetX2, final int offsetY2, final int tilePixelW_WrapX,
			final int tilePixelH_WrapY) {
		final int tileIndex = 0;
		final int tilePixelW = tileWidth;
		final int tilePixelH = tileHeight;

		// Draw positions wrap inside the target area: with a wrap of 240 and 16-pixel tiles, 224
		// plus 16 resets to 0.
		final int drawPosX = offsetX1 % tilePixelW_WrapX;
		int drawPosY = offsetY1 % tilePixelH_WrapY;

		int tilesPerRow = this.tilesPerRow;
		for (int engineY = offsetY1; engineY <= offsetY2; engineY += tilePixelH) {
			int drawPosX_ = drawPosX;
			for (int engineX = offsetX1; engineX <= offsetX2; engineX += tilePixelW) {
				g.setClip(drawPosX_, drawPosY, tilePixelW, tilePixelH);
				for (int layIdx = 0; layIdx < layerCount; layIdx++) {
					if (layIdx == 0) {
						// Only the first layer clears the cell, so later layers draw over earlier
						// ones.
						RandomUtil.fillRect(g, drawPosX_, drawPosY, tilePixelW, tilePixelH, 0);
					}
					int imgTileIndex = -1;
					imgTileIndex = getTileIndex(layIdx, engineX, engineY);

					if (imgTileIndex == -1) // 图块号 ，==-1：不画
					{
						continue;
					}
					int imgIndex = 0;
					// 第三步。1 选择对应的TileMap对象
					final int resourceId = spriteForCell(engineX, engineY, tileWidth2, tileHeight2).getImageKey(imgTileIndex >> 12);

					currentImage = (Image) imageCache.get(new Integer(resourceId));
					// The low 8 bits give the tile's position within the image sheet.
					imgIndex = imgTileIndex & 0XFF;
					final int transform = imgTileIndex & 0XFFF;
					if (currentImage == null) {
						System.out.println("缺少PNG：" + (imgTileIndex >> 12));
					} else {
						// If the image is missing, tilesPerRow keeps its previous value.
						tilesPerRow = currentImage.getWidth() / tilePixelW;
					}
					// 第三步。2 对应的PNG，画对应的小格子图形
					drawImageRegion(g, currentImage, imgIndex % tilesPerRow * tilePixelW, imgIndex / tilesPerRow * tilePixelH, // start x/y
							tilePixelW, tilePixelH, // size
							drawPosX_, drawPosY, transform);
				}
				// Cell number is column plus row times mapColumns, counted in tiles of this map.
				drawObjects(g, engineX / tilePixelW + engineY / tilePixelH * mapColumns, drawPosX_,
						drawPosY, tilePixelW, tilePixelH);
				drawPosX_ += tilePixelW;
				if (drawPosX_ >= tilePixelW_WrapX) {
					drawPosX_ = 0;
				}
			}
			drawPosY += tilePixelH;
			if (drawPosY >= tilePixelH_WrapY) {
				drawPosY = 0;
			}
		}
	}

	@Override
	public void drawCell(final Graphics g, final int engineX, final int engineY) {
		final TileMap sprite = TileMap.spriteForCell(engineX * tileWidth, engineY
				* tileHeight, tileWidth2, tileHeight2);

		// The sub-map needs this map's scroll offset to draw at the right place.
		sprite.setOffset(offsetX, offsetY);
		sprite.drawCellAtRaw(g, engineX, engineY);
	}

	public void drawCellAtRaw(final Graphics g, final int engineX, final int engineY) {
		super.drawCell(g, engineX, engineY);
	}

	@Override
	public boolean updateCellState(final int engineX, final int engineY) {
		final int ox = engineX * tileWidth;
		final int oy = engineY * tileHeight;
		// Cells per sub-map: with tileWidth2 160 and tileWidth 16, modX is 10, so cell 23 maps to
		// sub-map column 2, local cell 3.
		final int modX = tileWidth2 / tileWidth;
		final int modY = tileHeight2 / tileHeight;
		final TileMap sprite = TileMap.spriteForCell(ox, oy, tileWidth2, tileHeight2);
		return sprite.isCellSolidRaw(engineX % modX, engineY % modY);
	}

	public boolean isCellSolidRaw(final int engineX, final int engineY) {
		return super.updateCellState(engineX, engineY);
	}

}
