/*
 * Exercises DataReader against the files of /res. Container entries are read three ways (extract
 * from the whole file, loadResource, openResource) and must agree. Numbers are read big-endian and
 * signed, from a stream and from an array. Help text comes back with page metrics, and images load
 * from plain PNGs and from container entries. A missing file or an entry index past the end is
 * expected to give null rather than throw.
 */
package com.obvilio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.MidpHost;

public class DataReaderTest {

	/**
	 * Runs once before all tests of the class, ahead of any resource, font or image use.
	 */
	@BeforeClass
	public static void emulator() {
		MidpHost.start();
	}

	@Test
	public void entriesOfAContainerAreReadFromFileAndFromMemoryAlike() throws IOException {
		final byte[] whole = DataReader.readBytes("/res/data.bin");
		assertNotNull(whole);
		// data.bin holds 9 sections, indexes 0 to 8, so each must match however it is read, and
		// index 9 is one past the end.
		for (int i = 0; i < 9; i++) {
			final byte[] entry = DataReader.loadResource("/res/data.bin", i);
			assertNotNull(entry);
			assertArrayEquals(entry, DataReader.extract(whole, i));
			final InputStream in = DataReader.openResource("/res/data.bin", i);
			// One byte larger than the entry. A single read returning exactly entry.length shows
			// the stream ends with the entry rather than running on into the following bytes.
			final byte[] streamed = new byte[entry.length + 1];
			assertEquals(entry.length, in.read(streamed));
		}
		assertNull(DataReader.openResource("/res/data.bin", 9));
		assertNull(DataReader.openResource("/res/none.bin", 0));
		assertNull(DataReader.readBytes("/res/none.bin"));
	}

	@Test
	public void numbersAreBigEndianAndSigned() throws IOException {
		final InputStream in = new ByteArrayInputStream(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFE, 0x01, 0x02,
				0x03, 0x04, 0x00, 0x00, 0x00, 0x02, 0x55, 0x66, 0x77 });
		// 0xFE alone is -2, and 0xFF 0xFE as a signed short is also -2; the next four bytes give
		// 0x01020304.
		assertEquals(-2, DataReader.readByte(in));
		assertEquals(-2, DataReader.readShort(in));
		assertEquals(0x01020304, DataReader.readInt(in));
		// Whatever skipHeader consumes, the byte it leaves next must read as true.
		DataReader.skipHeader(in);
		assertTrue(DataReader.readBoolean(in));
		final byte[] d = { (byte) 0x80, 0x00, 0x00, 0x01 };
		// readValue sign-extends from the width asked for: 0x80 gives -128, 0x80 0x00 gives
		// -32768, and all four bytes give 0x80000001, a negative int.
		assertEquals(-128, DataReader.readValue(d, 0, 1));
		assertEquals(-32768, DataReader.readValue(d, 0, 2));
		assertEquals(0x80000001, DataReader.readValue(d, 0, 4));
	}

	@Test
	public void helpTextSpansPagesThatFitBetweenTitleAndPageNumber() {
		// loadText fills this array. The checks below use slot 0 as the line count, 1 as lines per
		// page, 3 as the top of the text and 4 as the line step; slot 2 is not checked.
		final int[] state = new int[5];
		final String help = DataReader.loadText("/res/string.bin", 0, state);
		assertNotNull(help);
		// The count equals the '\n'-separated lines, so loadText must not wrap any stored help
		// line further.
		assertEquals(help.split("\n").length, state[0]);
		assertTrue("help turns pages", state[0] > state[1]);
		assertTrue(state[1] > 0 && state[4] >= RandomUtil.lineHeight);
		// A full page, from state[3] down by state[1] steps of state[4], must fit in the 320-pixel
		// height with two line heights left over.
		assertTrue(state[3] + state[1] * state[4] <= 320 - 2 * RandomUtil.lineHeight);
		final String[] lines = help.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Each line must fit within 228 pixels of width in the shared font.
			assertTrue(lines[i], RandomUtil.font.stringWidth(lines[i]) <= 228);
		}
		// The same array is reused, and slot 0 must now hold the about text's own line count.
		final String about = DataReader.loadText("/res/string.bin", 1, state);
		assertEquals(about.split("\n").length, state[0]);
	}

	@Test
	public void imagesComeFromPlainPngsAndFromImageEntries() {
		final Image loading = DataReader.loadImage("/res/g1.png");
		// g1.png is a 240x160 picture and city.bin entry 0 a 480x160 image entry, so these widths
		// come straight from the resource files.
		assertEquals(240, loading.getWidth());
		final Image city = DataReader.loadImage("/res/city.bin", 0);
		assertEquals(480, city.getWidth());
		assertTrue(city.getHeight() <= 320);
		// logo.bin and logo1.bin each hold three image entries, indexes 0 to 2.
		for (int i = 0; i < 3; i++) {
			assertNotNull(DataReader.loadImage("/res/logo.bin", i));
			assertNotNull(DataReader.loadImage("/res/logo1.bin", i));
		}
		assertNull(DataReader.loadImage("/res/none.png"));
	}
}
