/*
 * Reads packed resource files and big-endian numbers for the game. A packed file starts with an
 * unsigned 16-bit entry count, then one 8-byte table row per entry (a signed 32-bit offset from
 * the start of the file, then a length), then the entry data. loadResource streams to one entry by
 * skipping forward, while extract does the same lookup on bytes already in memory. loadResource
 * and readBytes return null rather than throwing when the file is missing or a read fails, and the
 * string, text and PNG loaders pass that null on. The stream helpers throw EOFException at end of
 * data instead of returning -1.
 */
package com.obvilio.util;

import com.obvilio.engine.TileMapLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源读取：/res 下的打包文件（*.bin）和大端序数值。
 * <p>打包格式：u16 条目数; 每条 (s32 文件内偏移, s32 长度); 条目数据。</p>
 */
public final class DataReader {

	private DataReader() {
	}

	/** 打包文件第 i 条的输入流（整条读入内存），不存在返回 null */
	public static InputStream openResource(final String path, final int i) {
		final byte[] data = loadResource(path, i);
		return (data == null) ? null : new ByteArrayInputStream(data);
	}

	/** 打包文件第 i 条的全部字节，不存在返回 null */
	public static byte[] loadResource(final String path, final int i) {
		final InputStream in = DataReader.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			// Masked so the count is unsigned: a stored 0x8000 means 32768 entries, not a negative
			// number that would reject every index.
			final int count = readShort(in) & 0xFFFF;
			if (i < 0 || i >= count) {
				return null;
			}
			// The 2-byte count has been consumed, so skipping i rows of 8 bytes lands on row i;
			// for i = 3 that skips 24 bytes and the stream sits at byte 26.
			skipFully(in, i * 8);
			final int offset = readInt(in);
			final int length = readInt(in);
			// Offsets count from the start of the file, but the stream is already 2 + i*8 + 8
			// bytes in, so only the difference is skipped; for i = 3 and offset 100 the stream is
			// at 34 and skips 66.
			skipFully(in, offset - (2 + i * 8 + 8));
			final byte[] data = new byte[length];
			readFully(in, data);
			return data;
		} catch (final IOException e) {
			return null;
		} finally {
			// Runs on every path, including the early null return for an out-of-range index.
			close(in);
		}
	}

	/** 整个文件的字节，不存在返回 null */
	public static byte[] readBytes(final String path) {
		final InputStream in = DataReader.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read reports no more data.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (final IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/** 内存中打包数据的第 i 条，不存在返回 null */
	public static byte[] extract(final byte[] container, final int i) {
		if (container == null || container.length < 2) {
			return null;
		}
		final int count = readValue(container, 0, 2) & 0xFFFF;
		if (i < 0 || i >= count) {
			return null;
		}
		// Row i starts at byte 2 + i*8, and its length field follows four bytes later at 6 + i*8;
		// both are read as signed values.
		final int offset = readValue(container, 2 + i * 8, 4);
		final int length = readValue(container, 6 + i * 8, 4);
		final byte[] data = new byte[length];
		System.arraycopy(container, offset, data, 0, length);
		return data;
	}

	/** 第 i 条按 UTF-8 解码的文字，不存在返回 null */
	public static String readString(final String path, final int i) {
		final byte[] data = loadResource(path, i);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (final IOException e) {
			// Falls back to the platform default encoding if UTF-8 is not supported.
			return new String(data);
		}
	}

	/**
	 * 分页文字（帮助、关于）。文字按 '\n' 分行，state 记录分页信息：
	 * [0] 总行数, [1] 每页行数, [2] 页数, [3] 首行 y, [4] 行距。
	 */
	public static String loadText(final String path, final int i, final int[] state) {
		final String text = readString(path, i);
		int lines = 0;
		if (text != null && text.length() > 0) {
			lines = 1;
			// Counts one line for non-empty text plus one per newline that is not the final
			// character, so "a\nb\n" gives 2 lines and a trailing newline adds no empty page line.
			for (int k = text.indexOf('\n'); k >= 0; k = text.indexOf('\n', k + 1)) {
				if (k < text.length() - 1) {
					++lines;
				}
			}
		}
		// With the default 16-pixel line height: step 20, top 44, bottom 284, so 240 / 20 = 12
		// lines per page, and 25 lines make (25 + 11) / 12 = 3 pages.
		final int step = RandomUtil.lineHeight + 4;
		// 标题栏以下开始，页码行以上结束
		final int top = (RandomUtil.lineHeight << 1) + 12;
		final int bottom = 320 - (RandomUtil.lineHeight << 1) - 4;
		int perPage = (bottom - top) / step;
		if (perPage < 1) {
			perPage = 1;
		}
		state[0] = lines;
		state[1] = perPage;
		state[2] = (lines + perPage - 1) / perPage;
		state[3] = top;
		state[4] = step;
		return text;
	}

	/** 打包文件第 i 条图片（不替换调色板） */
	public static Image loadImage(final String path, final int i) {
		return TileMapLayer.loadPackedImage(path, i, -1);
	}

	/** 普通 PNG 文件，不存在返回 null */
	public static Image loadImage(final String path) {
		final byte[] data = readBytes(path);
		if (data == null) {
			return null;
		}
		try {
			// createImage throws IllegalArgumentException for data it cannot decode; that case
			// returns null like a missing file.
			return Image.createImage(data, 0, data.length);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	public static byte readByte(final InputStream in) throws IOException {
		final int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	public static short readShort(final InputStream in) throws IOException {
		final int hi = readByte(in) & 0xFF;
		final int lo = readByte(in) & 0xFF;
		// Big-endian: the first byte is the high byte. The cast keeps the sign, so callers mask
		// with 0xFFFF when they need an unsigned value.
		return (short) ((hi << 8) | lo);
	}

	public static int readInt(final InputStream in) throws IOException {
		final int hi = readShort(in) & 0xFFFF;
		final int lo = readShort(in) & 0xFFFF;
		// Each half is masked before combining so a negative low short cannot sign-extend over the
		// high 16 bits.
		return (hi << 16) | lo;
	}

	public static boolean readBoolean(final InputStream in) throws IOException {
		return readByte(in) != 0;
	}

	/** 字节数组 pos 处 size（1/2/4）字节的大端有符号数 */
	public static int readValue(final byte[] d, final int pos, final int size) {
		switch (size) {
		case 1:
			// A single byte is returned sign-extended; any size other than 1 or 2 reads four
			// bytes.
			return d[pos];
		case 2:
			return (short) (((d[pos] & 0xFF) << 8) | (d[pos + 1] & 0xFF));
		default:
			return ((d[pos] & 0xFF) << 24) | ((d[pos + 1] & 0xFF) << 16) | ((d[pos + 2] & 0xFF) << 8)
					| (d[pos + 3] & 0xFF);
		}
	}

	/** 跳过一段带 s32 长度前缀的数据 */
	public static void skipHeader(final InputStream in) throws IOException {
		skipFully(in, readInt(in));
	}

	private static void skipFully(final InputStream in, int n) throws IOException {
		while (n > 0) {
			// skip may move fewer bytes than asked, or none; when it reports none, one byte is
			// read instead, so end of stream raises EOFException rather than looping forever.
			final long skipped = in.skip(n);
			if (skipped > 0) {
				n -= (int) skipped;
			} else {
				readByte(in);
				--n;
			}
		}
	}

	public static void readFully(final InputStream in, final byte[] data) throws IOException {
		int pos = 0;
		while (pos < data.length) {
			// read may return fewer bytes than requested, so the loop continues until the array is
			// full; -1 before that means the data is truncated.
			final int n = in.read(data, pos, data.length - pos);
			if (n < 0) {
				throw new EOFException();
			}
			pos += n;
		}
	}

	private static void close(final InputStream in) {
		try {
			// A close failure is ignored because the data has already been read.
			in.close();
		} catch (final IOException e) {
		}
	}
}
