/*
 * Loads a tile map from a packed resource, keeps its tile images in a static cache that every
 * instance shares, and draws the map through a static off-screen ring buffer. setLayer reads the
 * map's tile layers, its per-row encoded cell data and its image slots, by default mirrors them
 * horizontally, and then sizes the buffer. drawWithOffset repaints only the tile rows and columns
 * that scrolled into the buffer, then copies the buffer to the screen in up to four pieces. Each
 * tile entry packs an image slot in bits 12-15, flip flags in bits 8 and 9 and a tile number in
 * the low byte. Cell data answers walkability and start-layer queries, and sprites registered per
 * cell are drawn into the buffer right after that cell's tiles.
 */
package com.obvilio.engine;

import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameState;
import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图图层 — 负责加载地图数据、缓存瓦片图片、绘制和单元格查询。
 * <p>使用环形缓冲图增量重绘可见区域。</p>
 */
public class TileMapLayer {

    /** 视口宽度（像素），由构造函数传入 */
    public int viewWidth;

    /** 视口高度（像素），由构造函数传入 */
    public int viewHeight;

    /** 坐标偏移量 */
    public static int offsetX;
    /**
     * Both offsets are static, so all instances share one camera offset. drawWithOffset and
     * drawCellTiles read them, and setOffset bumps revision when they change.
     */
    public static int offsetY;

    /** 单元格类型数据，每行首字节为编码方式（0/1/2） */
    private byte[][] cellData;
    private byte[][] cellFlags;
    /** 单元格数据的格宽（像素） */
    public int cellWidth;
    /** 单元格数据的格高（像素） */
    public int cellHeight;

    /** 地图列数 */
    public int mapColumns;
    /** 地图行数 */
    public int mapRows;
    /** 瓦片宽度（像素） */
    public int tileWidth;
    /** 瓦片高度（像素） */
    public int tileHeight;

    private Image auxImage;
    private Image baseImage;

    /** 纹理在 PNG 中每行的图块数量 */
    public int tilesPerRow;

    private byte[] scratchBytes;

    private byte[] packedBytes;
    /** layerIndex 数组长度 */
    public static int slotCount = 9;

    /** 每层瓦片数据: tileLayers[层][瓦片索引], -1=空 */
    public short[][] tileLayers;
    /** 当前所需的瓦片图片索引列表 */
    public short[] tileIds;
    /** 瓦片图片缓存: key=图片ID, value=Image */
    public static Hashtable imageCache;
    public int[] layerIndex = new int[slotCount];
    /** 地图修订号：每次 offsetX/offsetY 变化时递增 */
    public int revision;
    /** 临时加载的瓦片图片引用 */
    Image currentImage;
    /** 地图总像素宽度 */
    public int pixelWidth;
    /** 地图总像素高度 */
    public int pixelHeight;
    /** 当前加载的层总数 */
    public int layerCount;
    /** 单格渲染起始绘制层 */
    private int startLayer;
    /** 加载时是否水平镜像地图 */
    private boolean mirrored;
    /** 缓存区域坐标（像素） */
    private static int cacheLeft, cacheTop, cacheRight, cacheBottom;

    /** 双缓冲缓存图片 → 上一次渲染结果，用于增量更新 */
    private static Image cacheBuffer;
    /** 缓冲区 Graphics 对象 */
    private static Graphics cacheGraphics;

    /** 切换地图时保留已缓存图片（仅生效一次） */
    private boolean keepCache;
    /** 当前加载的地图编号 */
    public int currentLayer;

    /** 对象网格: key=单元格索引(col+row*mapColumns), value=对象ID按十进制逐位编码 */
    Hashtable objectGrid;
    /** 对象映射表: key=对象ID, value=EffectSprite */
    Hashtable objectsById;

    /**
     * 构造函数。
     *
     * @param viewW 视口宽度（像素）
     * @param viewH 视口高度（像素）
     */
    public TileMapLayer(int viewW, int viewH) {
        this.viewWidth = viewW;
        this.viewHeight = viewH;
        // Creates the object tables that drawTileRegion looks up for every cell it paints.
        initMaps();
        // Mirroring is on by default, so a map loads flipped unless setMirrored(false) is called
        // before setLayer.
        mirrored = true;
        // The cache is static and created only once, so images loaded by one instance stay
        // available to later ones.
        if (imageCache == null) {
            imageCache = new Hashtable<Integer, Image>();
        }
    }

    /** 设置坐标偏移量 */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        incrementRevision();
    }

    /** 重置缓存区域，下次绘制时整块重绘 */
    public void resetCache() {
        // drawWrapped tests only cacheLeft. A negative value there makes its next call repaint the
        // whole buffer instead of only the scrolled strips.
        cacheLeft = cacheTop = -1;
    }

    /** 获取地图总像素宽度 */
    public int getPixelWidth() {
        return pixelWidth;
    }

    /** 获取地图总像素高度 */
    public int getPixelHeight() {
        return pixelHeight;
    }

    /** 按偏移量加间距绘制视口 */
    public void drawWithOffset(Graphics g, int gap) {
        // The gap is added on both axes. This needs the cache buffer, which setLayer creates.
        drawWrapped(g, offsetX + gap, offsetY + gap, viewWidth, viewHeight);
    }

    /**
     * 获取指定像素坐标对应的单元格 ID。返回 30 表示超出范围。
     */
    public int getCellAt(int x, int y) {
        // Returns 0 until a map has been loaded.
        if (cellData == null) {
            return 0;
        }
        // The bounds use the tile-based pixel size, while the row and column come from cellWidth
        // and cellHeight.
        if (x >= 0 && y >= 0 && x < getPixelWidth() && y < getPixelHeight()) {
            int col = x / cellWidth;
            int row = y / cellHeight;
            if (row >= cellData.length) {
                return 0;
            }
            // Row marker 0 means the whole row is 0 and is stored as a single byte.
            if (cellData[row][0] == 0) {
                return 0;
            }
            // Marker 1 means one raw byte per column, starting at index 1.
            if (cellData[row][0] == 1) {
                return cellData[row][col + 1];
            }
            // Marker 2 means value/length pairs from index 2, with lengths read unsigned. Lengths
            // are summed until they cover col+1, and that pair's value is returned. For pairs
            // (5,3),(7,2), col 3 sums 3 and then 5 and returns 7, while cols 0-2 give 5.
            int i = 2;
            int j = 0;
            do {
                j += cellData[row][i + 1];
                if (cellData[row][i + 1] < 0) {
                    j += 256;
                }
                i += 2;
            } while (j < col + 1);
            return cellData[row][i - 2];
        }
        return 30;
    }

    /** 读取指定格坐标的单元格值，超出范围返回 30 */
    private final int readCell(int col, int row) {
        // Decodes rows the same way as getCellAt, but in cell coordinates. The bounds come from
        // mapColumns and mapRows, so cellData must hold mapRows rows.
        if (col >= 0 && row >= 0 && col < mapColumns && row < mapRows) {
            if (cellData[row][0] == 0) {
                return 0;
            }
            if (cellData[row][0] == 1) {
                return cellData[row][col + 1];
            }
            int i = 2;
            int j = 0;
            do {
                j += cellData[row][i + 1];
                if (cellData[row][i + 1] < 0) {
                    j += 256;
                }
                i += 2;
            } while (j < col + 1);
            return cellData[row][i - 2];
        }
        return 30;
    }

    /** 判断指定瓦片索引格坐标上是否为可通行格子 */
    public final boolean isWalkable(int col, int row) {
        // Returned bytes are sign-extended, so a stored 0xFF reads as -1, which equals (byte)
        // 0xFF.
        return readCell(col, row) == 0 || readCell(col, row) == 2 || readCell(col, row) == 4 || readCell(col, row) == 6
                || readCell(col, row) == (byte) 0xFF;
    }

    // --- 层索引计算 ---

    protected int getTileIndex(int layer, int px, int py) {
        // Entries follow the layout loadLayer reads: slot in bits 12-15, flip bits 0x100 and
        // 0x200, and the tile number in the low byte. -1 marks an empty cell.
        int tile = tileLayers[layer][(py / tileHeight) * mapColumns + px
                / tileWidth];
        // Values from -256 to -2 gain 256, and lower values come back unchanged. This keeps empty
        // cells empty after mirroring: -1 XOR 0x100 is -257, which becomes -1 here.
        if (tile < -1){
            tile = tile + 256;
        }
        if (tile < -1) {
            return tile - 256;
        }
        return tile;
    }

    /**
     * Sizes the static buffer to the view rounded up to whole tiles, plus one spare tile per axis.
     * With 16-pixel tiles, width 240 gives 256 and 250 gives 272. The buffer is built once and
     * kept across maps.
     */
    private void ensureCacheBuffer(int cameraW, int cameraH) {
        if (cacheBuffer == null) {
            int extraW;
            if (cameraW % tileWidth == 0) {
                extraW = cameraW + tileWidth;
            } else {
                extraW = cameraW - cameraW % tileWidth + (tileWidth << 1);
            }
            int extraH;
            if (cameraH % tileHeight == 0) {
                extraH = viewHeight + tileHeight;
            } else {
                extraH = cameraH - cameraH % tileHeight + (tileHeight << 1);
            }
            cacheBuffer = Image.createImage(extraW, extraH);
            cacheGraphics = cacheBuffer.getGraphics();
        }
        // Always forces a full repaint, since the buffer may still hold the previous map.
        resetCache();
    }

    /** 绘制瓦片区域到缓冲图（坐标按缓冲尺寸环绕） */
    protected void drawTileRegion(Graphics g, int left, int top, int right,
            int bottom, int cacheW, int cacheH) {
        int endY = 0;
        int step = tileWidth;
        int yStep = tileHeight;
        // Destination positions wrap by the buffer size, so the buffer works as a ring indexed by
        // world position modulo its size.
        int unitY = top % cacheH;
        int tileY = top;
        // Fallback tiles-per-row until an image is found. After that, the width of the last image
        // found decides it.
        int tilesInRow = tilesPerRow;
        while (tileY <= bottom) {
            int unitX = left % cacheW;
            // World coordinates also wrap by the map's pixel size.
            int worldY = tileY % pixelHeight;
            for (int tileX = left; tileX <= right; tileX += step) {
                int worldX = tileX % pixelWidth;
                // Clips to one tile so every layer and the sprites stay inside this cell.
                g.setClip(unitX, unitY, step, yStep);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer == 0) {
                        // Layer 0 first clears the cell, because the ring buffer still holds
                        // whatever was drawn at this position before.
                        RandomUtil.fillRect(g, unitX, unitY, step, yStep, 0);
                    }
                    int idx = getTileIndex(layer, worldX, worldY);
                    if (idx != -1) {
                        // The top nibble picks the image slot. flag keeps bits 8-11 for the flip
                        // test, and cellIdx keeps the low byte as the tile number inside the PNG.
                        int slot = idx >> 12;
                        int i = getImageKey(slot);
                        currentImage = (Image) imageCache.get(new Integer(i));
                        int flag = idx & 0xFFF;
                        int cellIdx = idx & 0xFF;
                        // A missing image is only logged, and drawImageRegion then draws nothing.
                        if (currentImage == null) {
                            System.out.println(new StringBuffer()
                                    .append("缺少PNG：").append(idx >> 12)
                                    .toString());
                        } else {
                            tilesInRow = currentImage.getWidth() / step;
                        }
                        int srcX = (cellIdx % tilesInRow) * step;
                        endY = (cellIdx / tilesInRow) * yStep;
                        drawImageRegion(g, currentImage, srcX, endY, step,
                                yStep, unitX, unitY, flag);
                    }
                }
                // Sprites are drawn after all layers so they sit above this cell's tiles. The key
                // matches registerObject's col + row * mapColumns.
                int objX = worldX / tileWidth;
                endY = worldY / tileHeight;
                drawObjects(g, objX + endY * mapColumns, unitX, unitY, step,
                        yStep);
                unitX += step;
                // Wraps back to buffer column 0 after stepping past the right edge.
                if (unitX >= cacheW) {
                    unitX = 0;
                }
            }
            unitY += yStep;
            if (unitY >= cacheH) {
                unitY = 0;
            }
            tileY += yStep;
        }
    }

    // --- 瓦片图块绘制 ---

    public void drawImageRegion(Graphics g, Image img, int srcX, int srcY,
            int w, int h, int dx, int dy, int flags) {
        // Maps the flip bits to MIDP Sprite transforms. 0x100 alone gives 2 (TRANS_MIRROR), 0x200
        // alone gives 1 (TRANS_MIRROR_ROT180, a vertical flip), and both give 3 (TRANS_ROT180).
        int trans = 0;
        if ((flags & 0x100) != 0) {
            trans = 2;
        }
        if ((flags & 0x200) != 0) {
            trans = 1;
        }
        if ((flags & 0x100) != 0 && (flags & 0x200) != 0) {
            trans = 3;
        }
        if (img == null) {
            System.out.println("空");
        } else if (srcX + w <= img.getWidth() && srcY + h <= img.getHeight()) {
            g.drawRegion(img, srcX, srcY, w, h, trans, dx, dy,
                    Graphics.LEFT | Graphics.TOP);
        }
    }


    /** 从 tileIds 中查找 PNG 图片 ID，不在其中返回 -1 */
    public int getImageKey(int i) {
        // Only the low 4 bits are used, so at most 16 slots can be addressed. Slots past the end
        // of tileIds give -1.
        i &= 0xF;
        if (i >= 0 && i < tileIds.length) {
            return tileIds[i];
        }
        return -1;
    }

    // --- 显示区域渲染 ---

    private final void drawCachedTile(Graphics g, int srcX, int srcY, int w,
            int h, int dstX, int dstY) {
        // Copies a w-by-h piece from buffer position (srcX, srcY) to screen position (dstX, dstY)
        // by clipping the target and shifting the whole buffer.
        g.setClip(dstX, dstY, w, h);
        g.drawImage(cacheBuffer, dstX - srcX, dstY - srcY,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Needs cacheBuffer, so setLayer must run first. It works in two stages: update the buffer for
     * the tile-aligned area that starts at visX/visY, then copy the buffer to the screen.
     */
    protected void drawWrapped(Graphics scr, int visX, int visY, int dispW,
            int dispH) {
        int cacheW = cacheBuffer.getWidth();
        int cacheH = cacheBuffer.getHeight();
        cacheGraphics.setClip(0, 0, cacheBuffer.getWidth(),
                cacheBuffer.getHeight());
        cacheGraphics.setColor(0xffffff);
        // With 16-pixel tiles and a 256-wide buffer, visX 37 gives left 32 and right 272. That is
        // sixteen tile columns, which exactly fill the buffer.
        int left = visX - visX % tileWidth;
        int top = visY - visY % tileHeight;
        int right = visX + cacheW - tileWidth - (visX + cacheW - tileWidth) % tileWidth;
        int bottom = visY + cacheH - tileHeight - (visY + cacheH - tileHeight) % tileHeight;
        // On the first draw after resetCache, everything is repainted and the covered area is
        // remembered.
        if (cacheLeft < 0) {
            drawTileRegion(cacheGraphics, left, top, right, bottom, cacheW, cacheH);
            cacheLeft = left;
            cacheTop = top;
            cacheRight = right;
            cacheBottom = bottom;
        } else {
            if (cacheLeft != left) {
                int startX = 0;
                int endX = 0;
                // Moving right repaints the columns past the old right edge, and moving left
                // repaints the columns before the old left edge. In both cases only rows
                // top..bottom are drawn.
                if (cacheLeft < left) {
                    startX = cacheRight + tileWidth;
                    endX = right;
                } else {
                    startX = left;
                    endX = cacheLeft - tileWidth;
                }
                drawTileRegion(cacheGraphics, startX, top, endX, bottom, cacheW, cacheH);
            }
            if (cacheTop != top) {
                int startY = 0;
                int endY = 0;
                if (cacheTop < top) {
                    startY = cacheBottom + tileHeight;
                    endY = bottom;
                } else {
                    startY = top;
                    endY = cacheTop - tileHeight;
                }
                // The new rows leave out the columns the horizontal pass already repainted, so
                // those tiles are not drawn twice.
                if (cacheLeft < left) {
                    drawTileRegion(cacheGraphics, left, startY, cacheRight, endY, cacheW, cacheH);
                } else if (cacheLeft > left) {
                    drawTileRegion(cacheGraphics, cacheLeft, startY, right, endY, cacheW, cacheH);
                } else {
                    drawTileRegion(cacheGraphics, left, startY, right, endY, cacheW, cacheH);
                }
                cacheTop = top;
                cacheBottom = bottom;
            }
            // Left and right are stored only after both passes, because the vertical pass still
            // needs the old cacheLeft and cacheRight.
            cacheLeft = left;
            cacheRight = right;
        }
        cacheGraphics.setClip(0, 0, cacheBuffer.getWidth(),
                cacheBuffer.getHeight());
        // Copy stage: the buffer positions of the view's top-left and bottom-right corners, modulo
        // the buffer size, decide whether the view wraps.
        left = visX % cacheW;
        top = visY % cacheH;
        int wrapX = (visX + dispW) % cacheW;
        int wrapY = (visY + dispH) % cacheH;
        // With no wrap on either axis, a single copy is enough.
        if (wrapX > left) {
            if (wrapY > top) {
                drawCachedTile(scr, left, top, dispW, dispH, 0, 0);
            } else {
                drawCachedTile(scr, left, top, dispW, dispH - wrapY, 0, 0);
                drawCachedTile(scr, left, 0, dispW, wrapY, 0, dispH - wrapY);
            }
        } else if (wrapY > top) {
            // Horizontal wrap example: a 256-wide buffer with visX 200 and dispW 240 gives left
            // 200 and wrapX 184. So 56 columns come from the buffer's right end and 184 from its
            // start.
            drawCachedTile(scr, left, top, dispW - wrapX, dispH, 0, 0);
            drawCachedTile(scr, 0, top, wrapX, dispH, dispW - wrapX, 0);
        } else {
            // With a wrap on both axes, the view is copied as four corner pieces.
            drawCachedTile(scr, left, top, dispW - wrapX, dispH - wrapY, 0, 0);
            drawCachedTile(scr, left, 0, dispW - wrapX, wrapY, 0, dispH - wrapY);
            drawCachedTile(scr, 0, top, wrapX, dispH - wrapY, dispW - wrapX, 0);
            drawCachedTile(scr, 0, 0, wrapX, wrapY, dispW - wrapX, dispH - wrapY);
        }
    }

    /** 释放 tileLayers 和 cellData 内存 */
    public void releaseResources() {
        // Drops the map arrays and images and sets the object tables to null through clearMaps,
        // then asks for garbage collection. The static image cache and the buffer are kept.
        int i;
        if (cellData != null) {
            int j = cellData.length;
            for (i = 0; i < j; i++) {
                cellData[i] = null;
            }
            cellData = null;
        }
        if (cellFlags != null) {
            int j = cellFlags.length;
            for (i = 0; i < j; i++) {
                cellFlags[i] = null;
            }
            cellFlags = null;
        }
        if (tileLayers != null) {
            int j = tileLayers.length;
            for (i = 0; i < j; i++) {
                tileLayers[i] = null;
            }
            tileLayers = null;
        }
        baseImage = null;
        scratchBytes = null;
        auxImage = null;
        packedBytes = null;
        clearMaps();
        System.gc();
    }

    public void drawCell(Graphics g, int px, int py) {
        // px and py are cell coordinates. The return value is not used, and cell types outside
        // updateCellState's switch keep the previous startLayer.
        updateCellState(px, py);
        if (isDrawable(px, py)) {
            drawCellTiles(g, px, py);
        }
    }

    /** 从起始层开始绘制 (px, py) 格子的瓦片层 */
    private final void drawCellTiles(Graphics g, int px, int py) {
        int w = tileWidth;
        int h = tileHeight;
        int drawX = px * w - offsetX;
        int drawY = py * h - offsetY;
        // Skips cells wholly outside the fixed rectangle 0-240 across and 0-320 down.
        if (drawX >= 240 || drawX + w <= 0 || drawY >= 320 || drawY + h <= 0) {
            return;
        }
        g.setClip(drawX, drawY, w, h);
        for (int layer = startLayer; layer < layerCount; layer++) {
            // drawX + offsetX equals px * tileWidth again, the cell's world pixel position.
            int idx = getTileIndex(layer, drawX + offsetX, drawY + offsetY);
            if (idx != -1) {
                int slot = idx >> 12;
                int key = getImageKey(slot);
                currentImage = (Image) imageCache.get(new Integer(key));
                int flag = idx & 0xFFF;
                int cellIdx = idx & 0xFF;
                int tilesW = currentImage.getWidth() / w;
                int srcX = (cellIdx % tilesW) * w;
                int srcY = (cellIdx / tilesW) * h;
                drawImageRegion(g, currentImage, srcX, srcY, w, h, drawX, drawY, flag);
            }
        }
    }

    /** 根据单元格类型设置起始绘制层，返回该格是否需要处理 */
    public boolean updateCellState(int px, int py) {
        // Types 2, 3, 4 and 7 start at layer 1, leaving out layer 0. Types 5 and 6 draw every
        // layer. Type 30, outside the map, returns true without changing startLayer.
        switch (getCellType(px, py)) {
            case 4:
            case 2:
            case 3:
            case 7:
                startLayer = 1;
                return true;
            case 5:
            case 6:
                startLayer = 0;
                return true;
            case 30:
                return true;
        }
        return false;
    }

    /** 判断单元格是否需要绘制（类型 4 不绘制） */
    public final boolean isDrawable(int px, int py) {
        switch (getCellType(px, py)) {
            case 4:
                return false;
            default:
                return true;
        }
    }

    /** 获取指定格坐标的单元格种类，超出范围返回 30 */
    public final int getCellType(int x, int y) {
        // Decodes rows the same way as readCell, with x and y as cell coordinates.
        byte[][] modenum = cellData;
        if (x < 0 || x >= mapColumns || y < 0 || y >= mapRows) {
            return 30;
        }
        if (modenum[y][0] == 0) {
            return 0;
        }
        if (modenum[y][0] == 1) {
            return modenum[y][x + 1];
        }
        int r = 0;
        int i = 2;
        do {
            r += modenum[y][i + 1];
            if (modenum[y][i + 1] < 0) {
                r += 256;
            }
            i += 2;
        } while (r < x + 1);
        return modenum[y][i - 2];
    }

    /** 像素坐标 → 格子列（负坐标时减一） */
    public final int toCellX(int c) {
        // Division truncates toward zero, so negative pixels need one less: -5 with 16-pixel tiles
        // gives -1 instead of 0.
        int r = c / tileWidth;
        return c < 0 ? r - 1 : r;
    }

    /** 像素坐标减一后换算为格子列（用于右边界） */
    public final int toCellXCeil(int c) {
        // Treats the right edge as exclusive: pixel 32 with 16-pixel tiles gives cell 1, not 2.
        --c;
        return c / tileWidth;
    }

    /** 像素坐标 → 格子行 */
    public final int toCellY(int c) {
        return c / tileHeight;
    }

    /** 像素坐标减一后换算为格子行（用于下边界） */
    public final int toCellYCeil(int c) {
        // Same exclusive-edge rule as toCellXCeil, applied to rows.
        --c;
        return c / tileHeight;
    }

    /** 判断是否为当前加载的地图编号 */
    public final boolean isCurrentLayer(int mapId, int frame) {
        // Only mapId is compared, and frame is ignored.
        return currentLayer == mapId;
    }

    /** 加载指定编号的地图并准备缓冲图 */
    public void setLayer(int idx) {
        // The order matters: the map must be loaded before ensureCacheBuffer, which divides by the
        // new tile size and resets the cache for a full repaint.
        currentLayer = idx;
        loadLayer(idx);
        ensureCacheBuffer(viewWidth, viewHeight);
    }

    private final void loadLayer(int idx) {
        try {
            // Map idx selects file idx / 10 and entry idx % 10. For example, 43 reads entry 3 of
            // /res/backtile4.bin.
            int levelA = idx / 10;
            int levelB = idx % 10;
            InputStream dis = DataReader.openResource(
                    new StringBuffer().append("/res/backtile").append(levelA).append(".bin").toString(), levelB);
            // Header: one skipped byte, columns and rows as shorts, tile width and height as
            // bytes, then the image slot list.
            DataReader.readByte(dis);
            mapColumns = DataReader.readShort(dis);
            mapRows = DataReader.readShort(dis);
            tileWidth = DataReader.readByte(dis);
            tileHeight = DataReader.readByte(dis);
            pixelWidth = tileWidth * mapColumns;
            pixelHeight = tileHeight * mapRows;
            int tilePoolSize = DataReader.readByte(dis);
            tileIds = new short[tilePoolSize];
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = DataReader.readShort(dis);
            }
            int i;
            // Unless keepCache is set, drops cached images this map does not list. keepCache is
            // one-shot and is cleared here.
            if (!keepCache) {
                Enumeration enu = imageCache.keys();
                while (enu.hasMoreElements()) {
                    Integer key = (Integer) enu.nextElement();
                    int keyNum = key.intValue();
                    boolean cleanFlag = true;
                    for (i = 0; i < tileIds.length; i++) {
                        if (tileIds[i] == keyNum) {
                            cleanFlag = false;
                            break;
                        }
                    }
                    if (cleanFlag) {
                        imageCache.remove(key);
                    }
                }
            } else {
                keepCache = false;
            }
            for (i = 0; i < tileIds.length; i++) {
                // Loads images that are not yet cached. Ids 0 and 8 are always reloaded, since
                // they are the ids whose group in resolveImageGroup depends on the map.
                if (imageCache.get(new Integer(tileIds[i])) == null || tileIds[i] == 8 || tileIds[i] == 0) {
                    levelA = tileIds[i] / 10;
                    levelB = tileIds[i] % 10;
                    Image img;
                    // The key equals tileIds[i] for non-negative ids. Group -2 loads the image
                    // directly, -1 goes through loadPackedImage without patching bytes, and 0 or
                    // more picks the data block to patch in.
                    int group = resolveImageGroup(idx, tileIds[i] % 10 + levelA * 10);
                    if (group < -1) {
                        img = DataReader.loadImage(
                                new StringBuffer().append("/res/backpng").append(levelA).append(".bin").toString(),
                                levelB);
                    } else {
                        img = loadPackedImage(
                                new StringBuffer().append("/res/backpng").append(levelA).append(".bin").toString(),
                                levelB, group);
                    }
                    imageCache.put(new Integer(tileIds[i]), img);
                }
            }
            // Each layer holds mapColumns * mapRows shorts in row-major order, followed by one
            // short that is read and discarded.
            layerCount = DataReader.readByte(dis);
            int layerSize = mapColumns * mapRows;
            tileLayers = new short[layerCount][layerSize];
            for (i = 0; i < layerCount; i++) {
                for (int j = 0; j < layerSize; j++) {
                    tileLayers[i][j] = DataReader.readShort(dis);
                }
                DataReader.readShort(dis);
            }
            cellWidth = DataReader.readByte(dis);
            cellHeight = DataReader.readByte(dis);
            // unitMark is the byte count of a marker-1 row, and unitLen is the number of rows.
            short unitMark = DataReader.readShort(dis);
            short unitLen = DataReader.readShort(dis);
            cellData = new byte[unitLen][];
            for (i = 0; i < unitLen; i++) {
                byte unitType = DataReader.readByte(dis);
                if (unitType == 0) {
                    cellData[i] = new byte[1];
                    cellData[i][0] = 0;
                } else if (unitType == 1) {
                    cellData[i] = new byte[1 + unitMark];
                    dis.read(cellData[i], 1, unitMark);
                    cellData[i][0] = 1;
                } else {
                    // Marker 2 rows hold an unsigned pair count, then that many value/length pairs
                    // stored from index 2, so index 1 goes unused.
                    int sum = DataReader.readByte(dis);
                    if (sum < 0){
                        sum += 256;
                    }
                    cellData[i] = new byte[(sum + 1) << 1];
                    dis.read(cellData[i], 2, sum << 1);
                    cellData[i][0] = 2;
                }
            }
            // Mirroring runs after all data is read, so the tiles and the cell rows flip together.
            if (mirrored) {
                tileLayers = reverseTileRows(tileLayers, mapColumns);
                cellData = reverseCellRows(cellData);
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 反向每个瓦片层中每行宽度的数据 */
    private short[][] reverseTileRows(short[][] layers, int colLen) {
        // Works in place on the given arrays and returns the same reference.
        short[][] tr = layers;
        for (int t = 0; t < tr.length; t++) {
            // Each row spans colLen entries, so reversing every span flips the map left to right.
            for (int u = 0; u < tr[t].length; u += colLen) {
                reverseShorts(tr[t], u, u + colLen - 1);
            }
        }
        // 切换每个瓦片的水平镜像标志
        for (int t = 0; t < tr.length; t++) {
            for (int u = 0; u < tr[t].length; u++) {
                // Toggling 0x100 mirrors each tile's image to match its new position.
                tr[t][u] = (short) (tr[t][u] ^ 0x100);
            }
        }
        return tr;
    }

    /** 将每行单元格数据按水平方向反转 */
    private byte[][] reverseCellRows(byte[][] rawData) {
        // Marker 0 rows are shared, marker 1 rows are reversed in place, and marker 2 rows get a
        // new array with their pairs in reverse order. Each pair moves whole, so every value keeps
        // its run length.
        byte[][] resolved = new byte[rawData.length][];
        for (int o = 0; o < resolved.length; o++) {
            switch (rawData[o][0]) {
                case 0:
                    resolved[o] = rawData[o];
                    break;
                case 1:
                    reverseBytes(rawData[o], 1, rawData[o].length - 1);
                    resolved[o] = rawData[o];
                    break;
                case 2:
                    resolved[o] = new byte[rawData[o].length];
                    resolved[o][0] = rawData[o][0];
                    for (int p = 2; p < rawData[o].length; p += 2) {
                        // Example: pairs (5,3),(7,2) at indices 2-5 become (7,2),(5,3).
                        resolved[o][p] = rawData[o][rawData[o].length - 2 - p + 2];
                        resolved[o][p + 1] = rawData[o][rawData[o].length - 1 - p + 2];
                    }
                    break;
                default:
                    break;
            }
        }
        return resolved;
    }

    /** 递增修订号 */
    private void incrementRevision() {
        ++revision;
    }

    /** 从资源包读取图片数据，可用指定数据块覆盖部分字节后创建图片 */
    public static Image loadPackedImage(String pngPath, int imgIndex, int blockIndex) {
        // Entry layout: a flag byte, one extra byte when the flag is positive, and a block count.
        // If there are blocks, an offset and a length shared by all of them follow, then the
        // blocks themselves. Last come the length and the bytes of the image file.
        InputStream dis = DataReader.openResource(pngPath, imgIndex);
        int len, i, offset = 0, blen = 0;
        byte[] block = null;
        try {
            boolean isIndexed = DataReader.readByte(dis) > 0;
            if (isIndexed) {
                DataReader.readByte(dis); // 跳过一个字节
            }
            byte indexBlocks = DataReader.readByte(dis);
            if (indexBlocks > 0) {
                offset = DataReader.readInt(dis);
                blen = DataReader.readInt(dis);
                // With a negative blockIndex, no block is kept and every block is skipped.
                if (blockIndex >= 0) {
                    block = new byte[blen];
                }
                for (i = 0; i < indexBlocks; i++) {
                    if (blockIndex == i) {
                        dis.read(block);
                    } else {
                        dis.skip(blen);
                    }
                }
            }
            len = DataReader.readInt(dis);
            byte[] data = new byte[len];
            dis.read(data);
            if (block != null) {
                // The chosen block overwrites blen bytes at offset before decoding, so one entry
                // can yield several image variants.
                System.arraycopy(block, 0, data, offset, blen);
                block = null;
            }
            Image img = Image.createImage(data, 0, len);
            dis.close();
            dis = null;
            data = null;
            return img;
        } catch (Exception e) {
            // Any failure returns null.
            return null;
        }
    }

    /** 原地反转 short 数组的 [start, end] 区间 */
    private void reverseShorts(short[] arr, int start, int end) {
        // XOR-swaps mirrored pairs up to the midpoint, and an odd middle element stays put. For
        // start 0 and end 2, only indices 0 and 2 swap.
        int tarStart = ((end - start + 1) >> 1) + start;
        for (int f = start; f < tarStart; f++) {
            arr[f] = (short) (arr[f] ^ arr[end - (f - start)]);
            arr[end - (f - start)] = (short) (arr[end - (f - start)] ^ arr[f]);
            arr[f] = (short) (arr[f] ^ arr[end - (f - start)]);
        }
    }

    /** 原地反转 byte 数组的 [tarStart, compressLength] 区间 */
    private void reverseBytes(byte[] imgCompressValue, int tarStart, int compressLength) {
        // Uses the same XOR swap as reverseShorts, with an inclusive end index.
        int length1 = ((compressLength - tarStart + 1) >> 1) + tarStart;
        for (int tarindex = tarStart; tarindex < length1; tarindex++) {
            imgCompressValue[tarindex] = (byte) (imgCompressValue[tarindex] ^ imgCompressValue[compressLength - (tarindex - tarStart)]);
            imgCompressValue[compressLength - (tarindex - tarStart)] = (byte) (imgCompressValue[compressLength - (tarindex - tarStart)] ^ imgCompressValue[tarindex]);
            imgCompressValue[tarindex] = (byte) (imgCompressValue[tarindex] ^ imgCompressValue[compressLength - (tarindex - tarStart)]);
        }
    }

    /** 根据地图号和标识计算应拆分的图片归属组号 */
    private int resolveImageGroup(int mapId, int key) {
        // Examples: key 0 on map 20 gives group 1, key 8 on map 20 gives -1, and any key other
        // than 0 and 8 gives -2.
        switch (key) {
            case 0:
                switch (mapId) {
                    case 18:
                    case 19:
                    case 43:
                        return 0;
                    case 20:
                    case 21:
                    case 22:
                    case 44:
                        return 1;
                }
                return -1;
            case 8:
                switch (mapId) {
                    case 18:
                    case 19:
                    case 43:
                        return 0;
                }
                return -1;
        }
        return -2;
    }

    /** 设置加载时是否水平镜像地图 */
    public void setMirrored(boolean mirror) {
        // Takes effect on the next setLayer.
        mirrored = mirror;
    }

    /** 设置切换地图时是否跳过缓存清理 */
    public void setKeepCache(boolean keep) {
        // Applies to the next loadLayer only, which clears it again.
        keepCache = keep;
    }

    /** 初始化对象网格和映射表 */
    private void initMaps() {
        objectGrid = new Hashtable(20 * 20);
        objectsById = new Hashtable(30);
    }

    /** 将 EffectSprite 注册到对象网格（按碰撞盒覆盖的每单元格） */
    public void registerObject(EffectSprite obj) {
        if (obj == null) {
            return;
        }
        boolean hasFirst = false;
        // Positions are shifted right by 10 bits to get pixels, then the current state's collision
        // box edges are added.
        int vMinX = (obj.posX >> 10) + obj.getEngine().getBoxLeft(obj.stateIndex);
        // The left edge is widened by one extra column.
        vMinX = vMinX / tileWidth - 1;
        int vMaxX = (obj.posX >> 10) + obj.getEngine().getBoxRight(obj.stateIndex);
        vMaxX = vMaxX / tileWidth;
        int vMinY = (obj.posY >> 10) + obj.getEngine().getBoxTop(obj.stateIndex);
        vMinY = vMinY / tileHeight;
        int vMaxY = (obj.posY >> 10) + obj.getEngine().getBoxBottom(obj.stateIndex);
        vMaxY = vMaxY / tileHeight;
        // Cells outside the map are skipped, and the sprite is added to objectsById only if at
        // least one cell was inside.
        for (int x = vMinX; x <= vMaxX; x++) {
            if (x >= 0 && x < mapColumns) {
                for (int y = vMinY; y <= vMaxY; y++) {
                    if (y >= 0 && y < mapRows) {
                        int cellIdx = x + y * mapColumns;
                        if (objectGrid.get(new Integer(cellIdx)) == null) {
                            // Ids are packed as decimal digits with the newest on top: slot 3 and
                            // then slot 5 in one cell gives 53.
                            objectGrid.put(new Integer(cellIdx), new Integer(obj.slotId));
                        } else {
                            Integer existing = (Integer) objectGrid.get(new Integer(cellIdx));
                            objectGrid.put(new Integer(cellIdx), new Integer(obj.slotId * 10 + existing.intValue()));
                        }
                        hasFirst = true;
                    }
                }
            }
        }
        if (hasFirst) {
            objectsById.put(new Integer(obj.slotId), obj);
        }
    }

    /** 清空对象网格和映射表 */
    public void clearMaps() {
        if (objectGrid != null) {
            objectGrid.clear();
            objectGrid = null;
        }
        if (objectsById != null) {
            objectsById.clear();
            objectsById = null;
        }
    }

    /** 绘制指定单元格网格键的所有对象（超出部分裁剪） */
    public void drawObjects(Graphics scr, int cellIdx, int baseX, int baseY, int dispW, int dispH) {
        // Digits are read from the lowest up, so 53 draws slot 3 and then slot 5, in registration
        // order. A 0 digit or an id missing from objectsById ends the loop.
        Object val = objectGrid.get(new Integer(cellIdx));
        if (val == null) {
            return;
        }
        int packedIds = (Integer) val;
        int slotId;
        for (slotId = packedIds % 10; slotId > 0; slotId = packedIds % 10) {
            Object pobj = objectsById.get(new Integer(slotId));
            if (pobj == null) {
                return;
            }
            EffectSprite spr = (EffectSprite) pobj;
            int mode = GameState.getInstance().mode;
            // Camera positions are shifted right by 10 to get pixels, then snapped down to whole
            // buffer sizes and negated. Camera x 600 with a 256-wide buffer gives -512.
            int cameraX = GameState.getCurrentScene().cameraX >> 10;
            int cameraY = GameState.getCurrentScene().cameraY >> 10;
            int snappedX = 0;
            int snappedY = 0;
            if (cameraX / cacheBuffer.getWidth() > 0) {
                snappedX = -(cacheBuffer.getWidth() * (cameraX / cacheBuffer.getWidth()));
            }
            if (cameraY / cacheBuffer.getHeight() > 0) {
                snappedY = -(cacheBuffer.getHeight() * (cameraY / cacheBuffer.getHeight()));
            }
            // Modes 1 and 2 draw the same way, and any other mode draws nothing.
            switch (mode) {
                case 1:
                    spr.drawClipped(scr, 0, 0, snappedX, snappedY, baseX, baseY, dispW, dispH);
                    break;
                case 2:
                    spr.drawClipped(scr, 0, 0, snappedX, snappedY, baseX, baseY, dispW, dispH);
                    break;
            }
            packedIds /= 10;
        }
    }
}
