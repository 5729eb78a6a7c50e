/*
 * Checks the engine's loaders against the game's own data after the MIDP host is started once.
 * Animation ids 0 to 299 must load with their sprites and frame boxes, and the UI sprite sheets
 * must have their parts. Battle maps and the scene 0 map must report their size and walkable
 * cells, and a map file the test writes itself must be read cell by cell. Drawing checks paint on
 * a 240 x 320 image that blank() fills with 0x123456, then ask changed() whether any pixel in a
 * rectangle now differs from that colour.
 */
package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.MidpHost;

/** Loads the shipped placeholder sprites, animations and maps through the engine loaders and draws them. */
public class ResourceLoadingTest {

	/**
	 * Images and loaders need the host running, so it is started once before any test of the
	 * class.
	 */
	@BeforeClass
	public static void emulator() {
		MidpHost.start();
	}

	@Test
	public void everyAnimationLoadsWithItsSpriteAndDrawsAVisiblePart() {
		// Each id is loaded with second argument 2. Every animation needs at least 50 frames, and
		// every frame needs a length of at least 4 and a box whose left is below its right and
		// whose top is above its bottom.
		for (int id = 0; id < 300; id++) {
			final Animation animation = Animation.load(id, 2);
			assertNotNull("animation " + id, animation);
			assertNotNull("sprite of animation " + id, animation.getSprite());
			assertTrue(animation.getFrameCount() >= 50);
			for (int child = 0; child < animation.getFrameCount(); child++) {
				assertTrue(animation.getFrameLength(child) >= 4);
				assertTrue("box of " + id, animation.getBoxLeft(child) < animation.getBoxRight(child)
						&& animation.getBoxTop(child) < animation.getBoxBottom(child));
			}
		}
		// Animation 93 is drawn at (120, 160), and the checked 16 x 16 square starts 8 px left of
		// and 16 px above that point, covering x 112..127 and y 144..159.
		final Image screen = blank();
		Animation.get(93).drawFrame(screen.getGraphics(), 120, 160, 3, 3, 0);
		assertTrue(changed(screen, 112, 144, 16, 16));
	}

	@Test
	public void animationIdMinusOneIsNoneAndLowerIdsAreShiftedBy256() {
		// get(56 - 256) is get(-200), and it must return the very object that load(56, 2)
		// returned.
		assertNull(Animation.get(-1));
		assertSame(Animation.load(56, 2), Animation.get(56 - 256));
	}

	@Test
	public void uiSheetsHaveTheirPartsAndASecondPalette() {
		final Sprite ui = Sprite.load(125, 1);
		assertNotNull(ui);
		// Part 41 must be wider than part 3. Sheets 126 and 127 are loaded before get() is asked
		// for them.
		assertTrue(ui.partWidth(41) > ui.partWidth(3));
		assertTrue(ui.partWidth(46) > 0);
		assertNotNull(Sprite.load(126, 1));
		assertTrue(Sprite.get(126).partHeight(25) > 0);
		assertNotNull(Sprite.load(127, 1));
		assertTrue(Sprite.get(127).partWidth(31) > 0);

		final Image screen = blank();
		// With TOP | HCENTER, x = 120 is the part's centre, so the checked rectangle starts half a
		// part-width to the left, at y = 128.
		ui.drawFrame(screen.getGraphics(), 120, 128, 41, Graphics.TOP | Graphics.HCENTER);
		assertTrue(changed(screen, 120 - ui.partWidth(41) / 2, 128, ui.partWidth(41), ui.partHeight(41)));
		final Image second = blank();
		// Some pixel of a part-4-sized rectangle whose top-left is the draw point (10, 10) must
		// change.
		ui.drawFrameFlipped(second.getGraphics(), 10, 10, 4, 1, 0);
		assertTrue(changed(second, 10, 10, ui.partWidth(4), ui.partHeight(4)));
	}

	@Test
	public void battleMapsCoverOneScreenAndAreWalkable() {
		// Each of maps 40, 80 and 89 loads into a layer sized for the 240 x 320 view and must
		// measure exactly one screen, with every cell walkable and of type 0.
		final int[] maps = { 40, 80, 89 };
		for (int i = 0; i < maps.length; i++) {
			final TileMapLayer layer = new TileMapLayer(240, 320);
			layer.setLayer(maps[i]);
			assertEquals(240, layer.getPixelWidth());
			assertEquals(320, layer.getPixelHeight());
			for (int row = 0; row < layer.mapRows; row++) {
				for (int col = 0; col < layer.mapColumns; col++) {
					assertTrue(layer.isWalkable(col, row));
					// getCellAt takes pixel coordinates, so the cell indices are multiplied by the
					// cell size.
					assertEquals(0, layer.getCellAt(col * layer.cellWidth, row * layer.cellHeight));
				}
			}
			// After setLayer, the image for the layer's key 0 must be in the static imageCache,
			// keyed by a boxed Integer.
			assertNotNull(TileMapLayer.imageCache.get(new Integer(layer.getImageKey(0))));
		}
	}

	@Test
	public void sceneMapHasItsBlockedCellsWhereTheSceneWasDrawn() {
		final TileMapLayer layer = new TileMapLayer(240, 320);
		layer.setLayer(0);
		// The scene map is twice the screen each way. With 16 px cells that is 30 x 40 cells, so
		// the cell (15, 30) checked below lies inside it.
		assertEquals(480, layer.getPixelWidth());
		assertEquals(640, layer.getPixelHeight());
		// rows are mirrored on load: the rock stands at columns 11-18 of rows 16-19, the house at 2-7 of rows 3-6
		assertTrue(!layer.isWalkable(11, 16) && !layer.isWalkable(18, 19) && !layer.isWalkable(2, 3));
		// Pixel (176, 256) falls in cell (11, 16), which is blocked and of type 1. Pixel (304,
		// 256), in cell (19, 16) just right of the rock, is type 0.
		assertEquals(1, layer.getCellAt(11 * 16, 16 * 16));
		assertTrue(layer.isWalkable(10, 16) && layer.isWalkable(19, 19) && layer.isWalkable(15, 30));
		assertEquals(0, layer.getCellAt(19 * 16, 16 * 16));
	}

	@Test
	public void cellRowsOfOneBytePerCellAreReadCellByCell() throws Exception {
		// map 100 (backtile10.bin entry 0): 15 x 20 tiles of 16 px, one layer; cell rows of type 1, one byte a cell,
		// written right to left (rows are mirrored on load): column 0 blocked, the rest free
		final ByteArrayOutputStream map = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(map);
		out.writeByte(0);
		out.writeShort(15);
		out.writeShort(20);
		out.writeShort(0x1010); // tiles of 16 x 16
		out.writeByte(1); // one tile sheet: 0
		out.writeShort(0);
		out.writeByte(1); // one layer of tile 0, and its end mark
		// The loop runs to i <= 300, so it writes 300 tile shorts for the 15 x 20 grid plus one
		// more.
		for (int i = 0; i <= 15 * 20; i++)
			out.writeShort(0);
		// The cell section repeats the tile grid's size. Each of its 20 rows opens with the type
		// byte 1 and then has 15 cell bytes.
		out.writeShort(0x1010); // cells of 16 x 16, 15 to a row, 20 rows
		out.writeShort(15);
		out.writeShort(20);
		for (int row = 0; row < 20; row++) {
			out.writeByte(1);
			// Bytes go from column 14 down to 0, so the blocked byte is last in each row, and
			// mirroring on load puts it in column 0.
			for (int col = 14; col >= 0; col--)
				out.writeByte(col == 0 ? 1 : 0);
		}
		// The file goes into a res folder in the directory the test classes were loaded from.
		// deleteOnExit removes it when the JVM ends.
		final File res = new File(new File(ResourceLoadingTest.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()), "res");
		res.mkdirs();
		final File file = new File(res, "backtile10.bin");
		file.deleteOnExit();
		final DataOutputStream container = new DataOutputStream(new FileOutputStream(file));
		// The container holds a count of 1, the int 10, the map's byte length, and then the map
		// bytes themselves.
		container.writeShort(1);
		container.writeInt(10);
		container.writeInt(map.size());
		map.writeTo(container);
		container.close();

		final TileMapLayer layer = new TileMapLayer(240, 320);
		layer.setLayer(100);
		// Pixel (0, 80) is column 0, row 5, of type 1, and pixel (16, 80) is column 1, of type 0.
		// getCellType takes cell coordinates, and row 19 is the last row.
		assertEquals(1, layer.getCellAt(0, 5 * 16));
		assertEquals(0, layer.getCellAt(16, 5 * 16));
		assertEquals(1, layer.getCellType(0, 19));
		assertEquals(0, layer.getCellType(14, 19));
		assertTrue(!layer.isWalkable(0, 5) && layer.isWalkable(1, 5) && layer.isWalkable(14, 5));
	}

	/**
	 * Fills the whole image with one colour so that changed() can tell drawn pixels from the
	 * background.
	 */
	private static Image blank() {
		final Image image = Image.createImage(240, 320);
		final Graphics g = image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 240, 320);
		return image;
	}

	/**
	 * Reads the w x h rectangle at (x, y) with scan length w and masks off alpha, so a pixel
	 * counts only if its RGB differs. It returns on the first such pixel, and a zero width or
	 * height gives an empty array and false.
	 */
	private static boolean changed(final Image image, final int x, final int y, final int w, final int h) {
		final int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0x123456) {
				return true;
			}
		}
		return false;
	}
}
