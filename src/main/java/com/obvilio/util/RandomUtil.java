/*
 * Shared game helpers kept in static state: a random source, a degree-indexed sine table scaled by
 * 1024, font metrics, drawing for text, windows, lists, digit sprites and bars on a 240x320
 * screen, a translucent mask image, MIDI music and save slots. The static initializer fills the
 * sine table and font metrics when the class loads, and init loads the sprites that the cursor,
 * tab, digit and bar routines draw from. playMusic, setSoundEnabled and setVolume share the music
 * state and can each close and restart the single Player through startPlayer. Save slots are
 * serialized by SaveState's singleton and stored through one RecordStorage.
 */
package com.obvilio.util;

import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.game.GameConfig;
import com.obvilio.game.SaveState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * 游戏公用工具：随机数、三角函数表、字体、文字/窗口/列表/数字的绘制、半透明遮罩、音乐、存档位
 */
public final class RandomUtil {
	private RandomUtil() {
	}

	/**
	 * One generator shared by all callers; reseed resets it from the clock.
	 */
	private static final Random rnd = new Random();
	/** sin(0..359度) x1024 */
	private static final int[] sinTable = new int[360];

	public static Font font;
	public static int lineHeight = 16;
	public static int charWidth = 14;
	/** 弹出列表、选项的行高 */
	public static int lineSpacing;
	public static int rowSpacing;
	public static final int digitBase = 10;
	public static int digitWidth = 8;

	/** 界面图块(125)、主菜单文字(126)、面板动画(111)、提示气泡(93)、菜单开场(110) */
	public static Sprite uiSprite;
	public static Sprite menuSprite;
	public static Animation panelAnimation;
	public static Animation hintAnimation;
	public static int hintFrame;
	public static Animation stageAnimation;
	/** 数字图块(127)：0-9、10-19 两套数字，20/21 格挡/闪避字样 */
	private static Sprite digitSprite;

	/** 过场黑边外侧的渐变线 */
	public static int[] barColors = { 0xE8C878, 0xA08040, 0x584020 };
	/** 开场竖排文字，逗号分列 */
	public static String introLines = "人间百年,不过一梦,林夕与镜花,一段仙缘,就此展开";
	/** 存档位信息的文字颜色 */
	public static int slotInfoStyle = 0;

	/**
	 * Reused by setMask so rebuilding the mask does not allocate a new 76800-int array each time.
	 */
	private static final int[] maskPixels = new int[240 * 320];
	/**
	 * Last ARGB value put into the mask; setMask compares against it to skip rebuilding.
	 */
	private static int maskColor;
	private static Image mask;

	private static Player player;
	/**
	 * -1 means no track is selected, in which case startPlayer creates nothing.
	 */
	private static int musicIndex = -1;
	private static int musicLoops;
	private static boolean soundOn;
	private static int volume = 80;

	private static final RecordStorage store = new RecordStorage();

	/** 软键编码 -> 左、右软键文字 */
	private static final int[] keyCodes = { 1, 2, 3, 4, 5, 6, 7, 21, 31, 51, 61 };
	/**
	 * Two labels per code: entry 2*i is the left soft key and entry 2*i+1 the right, so the 11
	 * codes need 22 labels; code 3 (index 2) gives "使用" on the left and "返回" on the right.
	 */
	private static final String[] keyLabels = { "", "返回", "菜单", "", "使用", "返回", "确定", "返回",
			"合成", "返回", "确定", "返回", "", "返回", "确定", "返回", "", "返回", "选择", "返回", "", "返回" };

	static {
		for (int i = 0; i < 360; i++) {
			// Rounds half up to the nearest integer: sin 30° gives exactly 512, and sin 45° gives
			// 724.08, which becomes 724.
			sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
		try {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			lineHeight = font.getHeight();
			charWidth = font.charWidth('\u4e00');
		} catch (Exception e) {
			// 没有显示设备时保留默认度量
		}
		// Set after the font metrics so both spacings follow the real font height, 18 with the
		// default of 16.
		lineSpacing = rowSpacing = lineHeight + 2;
	}

	/** 载入常驻的界面图片，开始时调用一次 */
	public static void init() {
		uiSprite = Sprite.load(125, 1);
		menuSprite = Sprite.load(126, 1);
		digitSprite = Sprite.load(127, 1);
		panelAnimation = Animation.load(111, 1);
		hintAnimation = Animation.load(93, 1);
		stageAnimation = Animation.load(110, 1);
		// Stays at the default 8 if the digit sprite failed to load.
		if (digitSprite != null) {
			digitWidth = digitSprite.partWidth(0);
		}
	}

	// ---------------------------------------------------------------- 随机数、三角函数

	/** positive 为 true 时返回 0..n-1，否则 -(n-1)..n-1 */
	public static int nextInt(int n, boolean positive) {
		if (n <= 0) {
			return 0;
		}
		// Java's % keeps the dividend's sign, so r lies in -(n-1)..n-1, and abs folds it into
		// 0..n-1; with n = 5, a draw of -7 gives -2, or 2 when positive is set.
		int r = rnd.nextInt() % n;
		return positive ? Math.abs(r) : r;
	}

	public static void reseed() {
		rnd.setSeed(System.currentTimeMillis());
	}

	/** 角度制，结果放大 1024 倍 */
	public static int sin(int deg) {
		// The double modulo also maps negative angles: -30 % 360 is -30, plus 360 gives 330, and
		// 330 % 360 stays 330.
		return sinTable[(deg % 360 + 360) % 360];
	}

	public static int cos(int deg) {
		// cos x equals sin(x + 90), so cos 0 reads sin 90, which is 1024.
		return sin(deg + 90);
	}

	// ---------------------------------------------------------------- 文字

	public static int getPadding() {
		return 4;
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s != null) {
			g.setFont(font);
			g.drawString(s, x, y, anchor);
		}
	}

	public static void drawBorderedString(Graphics g, String s, int x, int y, int anchor, int borderColor, int textColor) {
		// The four copies shifted one pixel left, right, up and down, with the text drawn over
		// them last, give a one-pixel outline.
		g.setColor(borderColor);
		drawString(g, s, x - 1, y, anchor);
		drawString(g, s, x + 1, y, anchor);
		drawString(g, s, x, y - 1, anchor);
		drawString(g, s, x, y + 1, anchor);
		g.setColor(textColor);
		drawString(g, s, x, y, anchor);
	}

	/** 按每行 perLine 个字（0 为不限）及换行符分行 */
	private static Vector wrap(String s, int perLine) {
		Vector v = new Vector();
		StringBuffer b = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			// The buffered line is flushed at a newline, or before appending once it already holds
			// perLine characters; "abcde" with perLine 2 becomes "ab", "cd", "e". Consecutive
			// newlines give empty lines.
			if (c == '\n' || perLine > 0 && b.length() == perLine) {
				v.addElement(b.toString());
				b.setLength(0);
			}
			if (c != '\n' && c != '\r') {
				b.append(c);
			}
		}
		if (b.length() > 0) {
			v.addElement(b.toString());
		}
		return v;
	}

	/** 在 (x,y) 起、高 areaH 的区域内折行绘制，放不下的行不画 */
	public static void drawWrappedText(Graphics g, String text, int x, int y, int lineH, int areaH, int charW, int color) {
		// Characters per line come from the screen width minus a margin of x on both sides; x = 10
		// and charW = 14 give 220 / 14 = 15.
		Vector v = wrap(text, (240 - 2 * x) / charW);
		g.setColor(color);
		// A line is drawn only if its bottom stays within areaH; with lineH 18 and areaH 60, three
		// lines fit.
		for (int i = 0; i < v.size() && (i + 1) * lineH <= areaH; i++) {
			drawString(g, (String) v.elementAt(i), x, y + i * lineH, 20);
		}
	}

	/** 从 start 起画 lines 行，每行 charsPerLine 个字 */
	public static void drawTextBlock(Graphics g, int x, int y, int charW, int lineH, String text, int start,
			int charsPerLine, int lines, int color) {
		g.setColor(color);
		// start moves by one line's worth of characters each pass, and the last slice is cut at
		// the end of the text.
		for (int k = 0; k < lines && start < text.length(); k++, start += charsPerLine) {
			drawString(g, text.substring(start, Math.min(start + charsPerLine, text.length())), x, y + k * lineH, 20);
		}
	}

	/** 打字效果：只画前 shown 个字，全部显示后返回 true */
	public static boolean drawTypedText(Graphics g, int x, int y, int charW, int lineH, String text, int shown,
			int charsPerLine, int color, int page) {
		int n = Math.min(shown, text.length());
		// shown is clamped to the text length, and the line count is the ceiling of n /
		// charsPerLine; 25 characters at 12 per line give 3 lines.
		drawTextBlock(g, x, y, charW, lineH, text.substring(0, n), 0, charsPerLine, (n + charsPerLine - 1) / charsPerLine, color);
		return shown >= text.length();
	}

	/** 竖排文字，自上而下画前 n 个字 */
	public static void drawVerticalChars(Graphics g, char[] cs, int x, int y, int n) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < n && i < cs.length; i++) {
			g.drawChar(cs[i], x, y + i * lineHeight, 17);
		}
	}

	public static void drawVerticalText(Graphics g, char[] cs, int x, int y) {
		drawVerticalChars(g, cs, x, y, cs.length);
	}

	/** 竖排的数字图块(127)，画前 n 个 */
	public static void drawDigits(Graphics g, int[] glyphs, int x, int y, int anchor, int n) {
		for (int i = 0; i < n && i < glyphs.length; i++) {
			digitSprite.drawFrame(g, x, y, glyphs[i], anchor);
			// Each glyph moves y down by its own height, so glyphs of different heights stack
			// without gaps.
			y += digitSprite.partHeight(glyphs[i]);
		}
	}

	/**
	 * 翻页文字：text 为 DataReader.loadText 的结果（行以 '\n' 分隔），画第 offset 行起的 perPage 行，
	 * 已到最后一页时返回 true
	 */
	public static boolean drawPage(Graphics g, String text, int offset, int perPage, int x, int y, int lineStep, int anchor) {
		// Splits only at newlines; 25 lines at 12 per page give true from offset 24, because 24 +
		// 12 reaches 25.
		Vector v = wrap(text, 0);
		for (int i = offset; i < offset + perPage && i < v.size(); i++) {
			drawString(g, (String) v.elementAt(i), x, y + (i - offset) * lineStep, anchor);
		}
		return offset + perPage >= v.size();
	}

	/** 对话文字按字数分页前去掉换行 */
	public static String formatText(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '\n' && s.charAt(i) != '\r') {
				b.append(s.charAt(i));
			}
		}
		return b.toString();
	}

	public static StringBuffer newBuffer() {
		return new StringBuffer();
	}

	// ---------------------------------------------------------------- 窗口、标题、软键、列表

	/** 菜单界面的整屏底板：list 画列表框，detail 画下方说明框，showLeft 时左上写 leftText，rightText 写在底部正中 */
	public static void drawFrame(Graphics g, boolean list, boolean detail, boolean showLeft, String leftText, String rightText) {
		// The clip is reset first so a clip left by earlier drawing cannot cut the frame; the dark
		// fill shows as a 4-pixel border around the light panel.
		g.setClip(0, 0, 240, 320);
		fillRect(g, 0, 0, 240, 320, 0x5A3A1E);
		fillRect(g, 4, 4, 232, 312, 0xF2E2B6);
		g.setColor(0xC8A060);
		if (list) {
			g.drawRect(40, 46, 160, 184);
		}
		if (detail) {
			// The box's bottom edge sits at 314 - lineHeight (298 for a 16-pixel font), keeping
			// one text line free above the bottom-centred rightText.
			g.drawRect(18, 232, 204, 82 - lineHeight);
		}
		g.setColor(0);
		if (showLeft) {
			drawString(g, leftText, 10, lineHeight + 14, 20);
		}
		drawString(g, rightText, 120, 318, 33);
	}

	/** 顶部标题栏，多个标题时左右有箭头 */
	public static void drawTitle(Graphics g, int index, String[] titles) {
		fillRect(g, 6, 6, 228, lineHeight + 6, 0x5A3A1E);
		drawBorderedString(g, titles[index], 120, 9, 17, 0, 0xFCFCEC);
		if (titles.length > 1) {
			// The arrows sit at the bar's vertical middle, 12 pixels beyond each end of the title
			// text.
			drawArrows(g, 120, 9 + lineHeight / 2, font.stringWidth(titles[index]) / 2 + 12, true, true);
		}
	}

	/** 横排分类标签，底边在 y，选中的用图块 selPart，其余用 part */
	public static void drawTabs(Graphics g, int index, String[] tabs, int x, int y, int selPart, int part) {
		for (int i = 0; i < tabs.length; i++) {
			int p = i == index ? selPart : part;
			int w = uiSprite.partWidth(p);
			// Anchor 36 is BOTTOM|LEFT, so each tab's bottom rests on y; the label's top is placed
			// so the text is vertically centred in the tab.
			uiSprite.drawFrame(g, x, y, p, 36);
			g.setColor(i == index ? 0xFFFFFF : 0);
			drawString(g, tabs[i], x + w / 2, y - (uiSprite.partHeight(p) + lineHeight) / 2, 17);
			x += w;
		}
	}

	public static void drawSoftKeys(Graphics g, int code) {
		// Every entry matching the code is drawn; a code that is not listed draws no labels.
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == code) {
				g.setClip(0, 0, 240, 320);
				drawBorderedString(g, keyLabels[2 * i], 2, 318, 36, 273, 0xFCFCEC);
				drawBorderedString(g, keyLabels[2 * i + 1], 238, 318, 40, 273, 0xFCFCEC);
			}
		}
	}

	/** (x,y) 左右各 spread 处的箭头 */
	public static void drawArrows(Graphics g, int x, int y, int spread, boolean left, boolean right) {
		drawArrows(g, x, y, spread, 0, left, right);
	}

	/** 同上，y 为高 h 的一行的顶边 */
	public static void drawArrows(Graphics g, int x, int y, int spread, int h, boolean left, boolean right) {
		// Moves y to the row's vertical middle; each triangle points outward, 6 pixels deep and 10
		// pixels tall.
		y += h / 2;
		g.setColor(0xFF7200);
		if (left) {
			g.fillTriangle(x - spread, y, x - spread + 6, y - 5, x - spread + 6, y + 5);
		}
		if (right) {
			g.fillTriangle(x + spread, y, x + spread - 6, y - 5, x + spread - 6, y + 5);
		}
	}

	/** 指针，尖端在 (x,y) */
	public static void drawCursor(Graphics g, int x, int y) {
		// Anchor 8|2 is RIGHT|VCENTER, so the part's right edge and vertical middle sit at (x, y).
		uiSprite.drawFrame(g, x, y, 11, 8 | 2);
	}

	/** 存档位的游戏时间（时:分），右边缘在 x */
	public static void drawSlotInfo(Graphics g, int x, int y, int hours, int minutes, int anchor, int style) {
		g.setColor(style);
		// Minutes below 10 are zero-padded, so 3 hours 5 minutes reads "时间 3:05"; OR-ing 8 forces
		// the RIGHT anchor.
		drawString(g, "时间 " + hours + (minutes < 10 ? ":0" : ":") + minutes, x, y, anchor | 8);
	}

	public static void drawList(Graphics g, int x, int y, String[] rows, int rowH, int sel, int anchor) {
		drawColoredList(g, x, y, rows, rowH, sel, anchor, null);
	}

	/** 选中行描边高亮，其余行用 colors[i]（无则黑色） */
	public static void drawColoredList(Graphics g, int x, int y, String[] rows, int rowH, int sel, int anchor, int[] colors) {
		// A null row draws nothing but still takes up its row height, and colors is indexed by
		// row, not by drawn line.
		for (int i = 0; i < rows.length; i++, y += rowH) {
			if (rows[i] == null) {
				continue;
			}
			if (i == sel) {
				drawBorderedString(g, rows[i], x, y, anchor, 0xFF7200, 0xFFFFFF);
			} else {
				g.setColor(colors == null ? 0 : colors[i]);
				drawString(g, rows[i], x, y, anchor);
			}
		}
	}

	// ---------------------------------------------------------------- 数字、血条

	/** 数字图块，右边缘在 x，返回左边缘；g 为 null 时只量宽度 */
	private static int number(Graphics g, int v, int x, int y, int partOffset, int palette) {
		// The sign is dropped, and the do-while makes 0 draw one "0" glyph; digits go right to
		// left, so 305 draws 5, 0, then 3, each moving x left by its width.
		v = Math.abs(v);
		do {
			int p = partOffset + v % 10;
			x -= digitSprite.partWidth(p);
			if (g != null) {
				digitSprite.drawFrameFlipped(g, x, y, p, palette, 0);
			}
			v /= 10;
		} while (v > 0);
		return x;
	}

	/** 飘字数字，右边缘在 x；style 为调色板（0 普通，1 伤害，2 回复） */
	public static void drawNumber(Graphics g, int x, int y, int value, int partOffset, int style) {
		number(g, value, x, y, partOffset, style);
	}

	/** 以 x 为中心的 "cur/max"（glyph 为分隔图块）；cur 为 -1 时只画 max */
	public static void drawNumber(Graphics g, int x, int y, int cur, int max, int partOffset, int glyph, int style) {
		// Passing a null Graphics only measures: number returns the left edge relative to 0, so
		// its negation is the width. With 8-pixel digits and separator, cur 12 and max 300 give w
		// = 24 + 8 + 16 = 48, and max's right edge is placed at x + 24.
		int w = -number(null, max, 0, 0, partOffset, 0);
		if (cur >= 0) {
			w += digitSprite.partWidth(glyph) - number(null, cur, 0, 0, partOffset, 0);
		}
		x = number(g, max, x + w / 2, y, partOffset, style);
		if (cur >= 0) {
			x -= digitSprite.partWidth(glyph);
			digitSprite.drawFrameFlipped(g, x, y, glyph, style, 0);
			number(g, cur, x, y, partOffset, style);
		}
	}

	/** 格挡(0)/闪避(1)字样，中心在 x */
	public static void drawLabel(Graphics g, int x, int y, int kind) {
		digitSprite.drawFrame(g, x, y, 20 + kind, 17);
	}

	/** 战斗面板上的数值，左边缘在 x */
	public static void drawValue(Graphics g, int x, int y, int cur, int max) {
		// Measures cur's width first so its left edge, not its right edge, lands at x.
		number(g, cur, x - number(null, cur, 0, 0, 0, 0), y, 0, 0);
	}

	/** 血条(1)/气条(2)/怒气条(3)：界面图块 54+type 按 cur/max 截取 */
	public static void drawValueWithIcon(Graphics g, int x, int y, int cur, int max, int type) {
		int p = 54 + type;
		// The visible width is proportional to cur / max: a 100-pixel part with cur 30 and max 120
		// shows 25 pixels; cur above max is clamped, and max 0 shows nothing.
		uiSprite.drawFrameClipped(g, x, y, p, 20, x, y, max > 0 ? uiSprite.partWidth(p) * Math.min(cur, max) / max : 0,
				uiSprite.partHeight(p));
		g.setClip(0, 0, 240, 320);
	}

	// ---------------------------------------------------------------- 遮罩、填充

	/** 遮罩颜色与不透明度(0..100) */
	public static void setMask(int rgb, int percent) {
		// The percentage becomes an alpha byte clamped to 0..255, with 50 giving 127, placed above
		// the low 24 bits of rgb.
		int c = Math.max(0, Math.min(255, percent * 255 / 100)) << 24 | rgb & 0xFFFFFF;
		// Rebuilding fills all 76800 pixels and creates a new image, so it only happens on the
		// first call or when the colour changes.
		if (c != maskColor || mask == null) {
			maskColor = c;
			for (int i = 0; i < maskPixels.length; i++) {
				maskPixels[i] = c;
			}
			mask = Image.createRGBImage(maskPixels, 240, 320, true);
		}
	}

	public static void drawMask(Graphics g, int x, int y, int w, int h) {
		drawOverlay(g, 0, 240, x, y, Math.min(w, 240), Math.min(h, 320), true);
	}

	/** 参数同 Graphics.drawRGB，源为 240x320 的遮罩 */
	public static void drawOverlay(Graphics g, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		if (mask != null) {
			// offset is turned into a source column (offset % scan) and row (offset / scan) inside
			// the 240-wide mask.
			g.drawRegion(mask, offset % scan, offset / scan, w, h, 0, x, y, 20);
		}
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	// ---------------------------------------------------------------- 音乐

	private static void closePlayer() {
		if (player != null) {
			try {
				// A failing stop is ignored so close still runs and the player is cleared.
				player.stop();
			} catch (Throwable e) {
			}
			player.close();
			player = null;
		}
	}

	private static void startPlayer() {
		// musicIndex is kept even when nothing starts, so a later setSoundEnabled or setVolume can
		// start the same track.
		if (!soundOn || volume == 0 || musicIndex < 0) {
			return;
		}
		try {
			InputStream in = RandomUtil.class.getResourceAsStream(GameConfig.musicFiles[musicIndex]);
			if (in != null) {
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.prefetch();
				// The loop count is set before start; -1 loops until stopped.
				player.setLoopCount(musicLoops);
				// The player is non-null and the volume non-zero here, so setVolume only adjusts
				// the VolumeControl and does not restart playback.
				setVolume(volume);
				player.start();
			}
		} catch (Throwable e) {
			// Any failure discards the partly built player and leaves the game silent.
			closePlayer();
		}
	}

	/** 播放 GameConfig.musicFiles[index]，loops 为 -1 时循环 */
	public static void playMusic(int index, int loops) {
		// The same track already playing is left alone, so re-entering a scene does not restart
		// its music.
		if (index == musicIndex && player != null && player.getState() == Player.STARTED) {
			return;
		}
		closePlayer();
		musicIndex = index;
		musicLoops = loops;
		startPlayer();
	}

	public static void stopMusic() {
		closePlayer();
		musicIndex = -1;
	}

	public static void reset() {
		stopMusic();
	}

	public static void setSoundEnabled(boolean on) {
		soundOn = on;
		// Switching on resumes the current track; switching off closes the player, and startPlayer
		// then returns at once.
		closePlayer();
		startPlayer();
	}

	public static boolean isSoundEnabled() {
		return soundOn;
	}

	public static int getVolume() {
		return volume;
	}

	/** 音量 0..80，0 为静音 */
	public static void setVolume(int v) {
		volume = v;
		// Without a player, or when muting, playback is rebuilt: v == 0 then only closes, and a
		// null player with sound on starts the current track.
		if (player == null || v == 0) {
			closePlayer();
			startPlayer();
		} else {
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				// Maps 0..80 onto the 0..100 scale of VolumeControl; 40 becomes 50.
				vc.setLevel(v * 100 / 80);
			}
		}
	}

	/** 光标移动的提示音 */
	public static void cursorMoved() {
		if (soundOn && volume > 0) {
			try {
				// MIDI note 84 for 30 ms at the scaled volume; a failing tone is ignored.
				Manager.playTone(84, 30, volume * 100 / 80);
			} catch (Throwable e) {
			}
		}
	}

	// ---------------------------------------------------------------- 存档位 0/1

	public static void saveSlot(int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SaveState.getInstance().save(new DataOutputStream(out));
		// A failed write throws with the slot's store name.
		if (!store.write(out.toByteArray(), i))
			throw new RuntimeException("rpg" + i);
	}

	public static boolean hasSlot(int i) {
		return store.read(i) != null;
	}

	public static boolean hasSaveData() {
		return hasSlot(0) || hasSlot(1);
	}

	/** 读存档位的预览：游戏时间两字节、队伍、剧情进度 */
	public static void readSlot(int i) {
		// The three previews are read in sequence from the same stream, so each one starts where
		// the previous left off.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.read(i)));
		SaveState s = SaveState.getInstance();
		s.loadPreviewPlayTime(in);
		s.loadPreviewParty(in);
		s.loadPreviewStory(in);
	}

	public static void loadSlot(int i) {
		byte[] data = store.read(i);
		if (data != null) {
			SaveState.getInstance().loadAll(new DataInputStream(new ByteArrayInputStream(data)));
		}
	}

	public static void resetData() {
		SaveState.getInstance().reset();
	}

	// ---------------------------------------------------------------- 编号范围

	/** 物品 1..49 */
	public static boolean isItemId(int id) {
		// Item ids end at 49, and mission ids start at 50 in isMissionId, so the two ranges never
		// overlap.
		return id > 0 && id < 50;
	}

	/** 任务物品 50..69 */
	public static boolean isMissionId(int id) {
		return id > 49 && id < 70;
	}
}
