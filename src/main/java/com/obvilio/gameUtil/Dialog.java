/*
 * Runs one modal dialog at a time on a fixed 240 by 320 screen: talk boxes with a portrait and
 * typed text, option and list menus, short or timed messages, timed entry sequences, a stat table,
 * scrolling text or number columns, and a score table. A caller gets the shared instance with
 * getInstance(listener), calls one show method to set mode and layout fields, then calls render
 * once per frame. Each render draws the current mode and polls or clears keys through GameState.
 * When a mode finishes, confirm clears the text buffers and listener and then passes the selected
 * index to the listener. All modes share the same fields, such as caption, selected, tick and
 * endTime, so each show method must set every field its mode reads.
 */
package com.obvilio.gameUtil;

import com.obvilio.effect.SparkleEffect;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.other.ItemListScreen;
import com.obvilio.util.RandomUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Dialog {
    private IntListener listener;
    /**
     * Picks the branch in render; set only by the show methods, from 0 to 10.
     */
    private int mode;
    private int iconX;
    private int iconY;
    /**
     * Index handed to the listener by confirm; options and lists move it with keys, other modes
     * pass whatever value it last held.
     */
    private int selected;
    /**
     * Options and lists copy their strings into these five slots, so more than five entries makes
     * System.arraycopy throw.
     */
    private String[] items = new String[5];
    private int[] itemLines = new int[5];
    /**
     * Upper bound used when moving or forcing the selection; initOptions sets it to itemCount - 1
     * and showList to itemCount.
     */
    private int lastIndex;
    private int itemCount;
    private int rowStart;
    private int originY;
    private int width;
    private int totalHeight;
    private int textX;
    private int textY;
    private int rowHeight;
    private int charsPerLine;
    private String caption;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int captionX;
    private int captionY;
    private int boxX;
    private int boxY;
    private int lineCount;
    private int lineSpan;
    /**
     * Frames left for a timed message, decremented once per render call in updateMessage rather
     * than by wall-clock time.
     */
    private int timeout = 0;
    private boolean waitsForKey = false;
    private int cursorRowY;
    private int cursorLeft;
    private int cursorMid;
    private int cursorRight;
    private int cursorEnd;
    /**
     * Per-entry visible-frame budget for the timed entry sequence; itemCounter holds each entry's
     * frames since it started.
     */
    private int[] itemDelay;
    private int[] itemCounter;
    private int endTime;
    private int tick;
    private int elapsed;
    private int elapsedLimit;
    private int headerCount;
    private int[] itemIcons;
    private int cursor;
    private String[] entries;
    private int state;
    private int selectedRow;
    private int boxFrame;
    private String[] pageLines = new String[30];
    private int pageCount;
    private int pageIndex;
    private int pageEnd;
    private int pageX;
    private int pageFraction;
    private int bodyHeight;
    private int rowsPerPage;
    private int lineSpacing;
    private int lineStartY;
    private boolean scrollable;
    private String[] choiceLabels = new String[4];
    private String[] choiceValues = new String[4];
    private String choiceTitle;
    private String footer;
    private int titleX;
    private int titleY;
    private int labelX;
    private int valueX;
    private int priceX;
    private int markerX;
    private int choiceStartY;
    private int choiceRowHeight;
    private int iconId;
    private int iconFrame;
    /**
     * Chunks of the talk text from wrapText; more than 20 chunks overflows this array.
     */
    private String[] textLines = new String[20];
    private int textLineCount;
    private int textLine;
    /**
     * Number of characters passed to drawTypedText for the current chunk; grows by one each frame
     * and by five more on key 4.
     */
    private int charCursor;
    private boolean textDone;
    private int panelLeft;
    private int panelTop;
    private int panelHeight;
    private int panelWidth;
    private int linesPerPage;
    private int textInset;
    private int textBaseY;
    private int textCharsPerLine;
    private int textAlign;
    private String titleText;
    private int iconTextX;
    private int iconTextY;
    private int titleBarHeight;
    /**
     * While true, updateText still reveals characters but ignores keys, so the talk box cannot be
     * advanced or closed.
     */
    private boolean locked;
    /**
     * Single shared instance; every getInstance call replaces its listener, so the most recent
     * caller receives the result.
     */
    private static Dialog instance;
    private String[] scrollLines;
    private int[][] scoreNumbers;
    private boolean scrollDone;
    private int scrollTick;
    private int scrollX;
    private int scrollY;
    private int scrollMode;
    private SparkleEffect transition;
    private int scoreTop;
    private int scoreRowHeight;
    private int scoreLeft;
    private int scoreLabelX;
    private int scoreBonusX;
    private String[] scoreNames;
    private int[] scoreValues;
    private int[] scoreBonuses;
    private int scoreBarX;
    private int[] scoreColors;

    /**
     * Called once per frame: each mode draws first and then reads input or timers, so a confirm in
     * this frame happens after the frame's drawing. Modes 7 and 9 have no input step because their
     * draw methods count ticks and confirm by themselves.
     */
    public final void render(Graphics g) {
        switch (mode) {
            case 0:
                drawTalk(g);
                updateText();
                return;
            case 1:
                drawWrappedText(g);
                advancePage();
                return;
            case 2:
                drawTitle(g);
                handleMessageInput();
                return;
            case 3:
                drawOptions(g);
                handleOptionsInput();
                return;
            case 4:
                drawCaption(g);
                handleMessageInput();
                return;
            case 5:
                drawList(g);
                updateOptions();
                return;
            case 6:
                drawMessage(g);
                updateMessage();
                return;
            case 7:
                drawMenuEntries(g);
                return;
            case 8:
                drawScroll(g);
                updateScroll();
                return;
            case 9:
                drawChoices(g);
                return;
            case 10:
                drawScores(g);
                updateScores();
                return;
            default:
                return;
        }
    }

    /**
     * The listener is read into a local before release, because release sets the field to null.
     * The callback comes last, so it may safely call a show method and set up the next dialog on
     * this same instance.
     */
    private final void confirm() {
        IntListener current = this.listener;
        release();
        current.onStep(this.selected);
    }

    /**
     * Drops the listener, caption, score numbers, scroll lines and all text, page and item slots.
     * Fields like mode, selected and layout values stay as they were until the next show call.
     */
    public final void release() {
        this.listener = null;
        this.caption = null;
        this.scoreNumbers = null;
        this.scrollLines = null;
        for (int i = 0; i < 20; i++) {
            this.textLines[i] = null;
        }
        for (int i2 = 0; i2 < 30; i2++) {
            this.pageLines[i2] = null;
        }
        for (int i3 = 0; i3 < 5; i3++) {
            this.items[i3] = null;
        }
    }

    /**
     * Sets the draw colour and a full-screen clip; nothing is drawn here.
     */
    private final void clearBackground(Graphics g) {
        g.setColor(16645629);
        g.setClip(0, 0, 240, 320);
    }

    private final void resetInput() {
        GameState.getInstance().clearKeys();
    }

    public final void showOptions(String[] options) {
        initOptions(options, 2);
    }

    /**
     * Assumes options has at most five entries; lastIndex becomes one less than the count. Layout
     * must run after the copy because it measures the strings in items.
     */
    private final void initOptions(String[] options, int align) {
        this.mode = 3;
        this.selected = 0;
        this.itemCount = options.length;
        this.lastIndex = this.itemCount - 1;
        System.arraycopy(options, 0, this.items, 0, options.length);
        layoutItems(align);
        RandomUtil.setMask(3550053, 64);
        resetInput();
    }

    /**
     * Each item takes ceil(length / charsPerLine) lines. With charWidth 12, charsPerLine is (240 -
     * 24) / 12 = 18, so a 40-character item takes 2 whole lines plus 1 for the remainder, 3 in
     * all, and an empty string takes 0. The block height is the line total times rowHeight plus
     * padding above and below, and align places it through calcOffset. charWidth must be positive
     * or the division throws.
     */
    private final void layoutItems(int align) {
        this.charsPerLine = (240 - (12 << 1)) / RandomUtil.charWidth;
        this.textX = 25;
        this.rowHeight = RandomUtil.lineHeight;
        for (int i = 0; i < this.itemCount; i++) {
            this.itemLines[i] = this.items[i].length() / this.charsPerLine;
            if (this.items[i].length() % this.charsPerLine != 0) {
                this.itemLines[i]++;
            }
        }
        int totalLines = 0;
        for (int i2 = 0; i2 < this.itemCount; i2++) {
            totalLines += this.itemLines[i2];
        }
        int contentHeight = totalLines * this.rowHeight;
        this.rowStart = 0;
        this.width = 240;
        this.totalHeight = contentHeight + (RandomUtil.getPadding() << 1);
        this.originY = calcOffset(align, this.totalHeight);
        this.textY = this.originY + RandomUtil.getPadding();
    }

    /**
     * Maps 0 to the top, 1 to the vertical centre and 2 to the bottom of the 320-pixel screen; for
     * a 100-pixel block that gives 0, 110 and 220. Any other value falls back to the top.
     */
    private final int calcOffset(int align, int dimension) {
        switch (align) {
            case 0:
                return 0;
            case 1:
                return (320 - dimension) >> 1;
            case 2:
                return 320 - dimension;
            default:
                return 0;
        }
    }

    /**
     * Items are stacked, each advancing by its own line count, so row positions depend on
     * wrapping. The cursor y comes from summing the line counts of items 0 through selected, then
     * adding half a row; with line counts 1, 2 and 1 and selected 1, that sum is 3.
     */
    private final void drawOptions(Graphics g) {
        drawFrame(g);
        int lineY = this.textY;
        for (int i = 0; i < this.itemCount; i++) {
            RandomUtil.drawTextBlock(g, this.textX, lineY, RandomUtil.charWidth, this.rowHeight, this.items[i], 0, this.charsPerLine, this.itemLines[i], 16645629);
            lineY += this.itemLines[i] * this.rowHeight;
        }
        int linesBefore = 0;
        for (int i2 = 0; i2 < this.selected + 1; i2++) {
            linesBefore += this.itemLines[i2];
        }
        RandomUtil.drawCursor(g, this.textX, this.textY + (linesBefore * this.rowHeight) + (this.rowHeight >> 1));
    }

    /**
     * The key is read and then cleared at once, so a held key acts only once. Key 1 lowers the
     * selection with a floor of 0; key 7 raises it with a ceiling of lastIndex - 1; key 4
     * confirms.
     */
    private final void handleOptionsInput() {
        int keyState = GameState.getInstance().getKey();
        resetInput();
        switch (keyState) {
            case 1:
                this.selected = Math.max(0, this.selected - 1);
                return;
            case 4:
                confirm();
                return;
            case 7:
                this.selected = Math.min(this.lastIndex - 1, this.selected + 1);
                return;
            default:
                return;
        }
    }

    /**
     * With showList, lastIndex equals itemCount, so the back press picks the final entry: with
     * three entries, selected becomes 2 before confirm. Key code 4 confirms as well.
     */
    private final void updateOptions() {
        GameState game = GameState.getInstance();
        if (game.isBackPressed()) {
            this.selected = this.lastIndex - 1;
            confirm();
        } else if (game.isConfirmPressed()) {
            confirm();
        }
        int keyState = game.getKey();
        resetInput();
        switch (keyState) {
            case 1:
                this.selected = Math.max(0, this.selected - 1);
                return;
            case 4:
                confirm();
                return;
            case 7:
                this.selected = Math.min(this.lastIndex - 1, this.selected + 1);
                return;
            default:
                return;
        }
    }

    /**
     * timeout 0 with waitsForKey true makes updateMessage wait for key 4 or the skip press instead
     * of counting down.
     */
    public final void showMessage(String message) {
        this.timeout = 0;
        this.waitsForKey = true;
        this.mode = 6;
        layoutText(message);
        resetInput();
    }

    /**
     * The countdown runs one step per frame and closes when it drops below zero. With 3, the
     * values go 2, 1, 0, -1, so confirm happens on the fourth render call; 0 closes on the first.
     */
    public final void showTimedMessage(String message, int seconds) {
        this.timeout = seconds;
        this.waitsForKey = false;
        this.mode = 6;
        layoutText(message);
        resetInput();
    }

    /**
     * The run ends when tick passes endTime, which is derived from the first null entry. With
     * headerRows above zero, a null at index 3 gives 15 + 2 * 3 = 21 and a null at index 5 gives
     * 30 + 4 * 3 = 42. Without headers, each non-null entry overwrites endTime, so three non-null
     * entries leave 18 (from 20, then 15, then 18). With headerRows above zero, icon slots 0 to 4
     * are written on every pass, so entries needs at least five slots. Header rows show alone
     * until elapsed passes 15 + headerRows * 3.
     */
    public final void showMenuWithTimer(String[] entries, int headerRows) {
        this.mode = 7;
        this.cursor = 0;
        this.itemDelay = new int[entries.length];
        this.itemCounter = new int[entries.length];
        this.itemIcons = new int[entries.length];
        for (int i = 0; i < this.itemDelay.length; i++) {
            this.itemDelay[i] = 15;
            this.itemCounter[i] = 0;
            if (headerRows > 0) {
                this.itemIcons[0] = 5;
                this.itemIcons[1] = 6;
                this.itemIcons[2] = 7;
                this.itemIcons[3] = 5;
                this.itemIcons[4] = 5;
                if (entries[i] == null) {
                    if (i == 0) {
                        this.endTime = 0;
                        break;
                    } else if (i < 4 && i > 0) {
                        this.endTime = 15 + ((i - 1) * 3);
                        break;
                    } else {
                        this.endTime = 30 + ((i - 1) * 3);
                        break;
                    }
                }
            } else {
                this.itemIcons[i] = 6;
                if (entries[i] == null) {
                    if (i == 0) {
                        this.endTime = 0;
                        break;
                    } else {
                        this.endTime = 15 + ((i - 1) * 3);
                        break;
                    }
                } else if (i == 0) {
                    this.endTime = 20;
                } else {
                    this.endTime = 15 + ((i - 1) * 3);
                }
            }
        }
        this.elapsed = 0;
        this.tick = 0;
        this.elapsedLimit = this.itemDelay[0] + (headerRows * 3);
        this.cursorRowY = 15;
        this.cursorEnd = this.cursorRowY;
        this.cursorMid = this.cursorRowY;
        this.cursorLeft = this.cursorRowY;
        this.cursorRight = this.cursorRowY;
        this.entries = entries;
        this.state = 2;
        this.selectedRow = 0;
        this.headerCount = headerRows;
    }

    /**
     * Draws either the header rows or, once elapsed passes elapsedLimit, the remaining entries.
     * Rows are numbered from the start of the visible window, so the first non-header entry is
     * placed where the first header was. A null at index 0 closes at once; a null later just ends
     * the list.
     */
    private void drawMenuEntries(Graphics g) {
        int startIndex = 0;
        int endIndex = this.headerCount;
        if (this.headerCount > 0) {
            this.elapsed++;
            if (this.elapsed > this.elapsedLimit) {
                startIndex = this.headerCount;
                endIndex = this.itemDelay.length;
            }
        } else {
            endIndex = this.itemDelay.length;
        }
        int rendered = 0;
        for (int i = startIndex; i < endIndex; i++) {
            if (this.entries[i] == null) {
                if (i == 0) {
                    confirm();
                    return;
                }
                break;
            }
            if (startIndex > 0) {
                rendered = i - startIndex;
            } else {
                rendered = i;
            }
            // each entry appears after a staggered delay and disappears when its own timer runs out
            if (this.itemCounter[i]++ > rendered * 3 && --this.itemDelay[i] > 0) {
                RandomUtil.panelAnimation.drawFrame(g, 120, 106 + (rendered * 53), this.itemIcons[i], 0, 0);
                g.setClip(0, 0, 240, 320);
                RandomUtil.drawString(g, this.entries[i], 120, 96 + (rendered * 53), 16 | 1);
            }
        }
        // Counts every call, whether or not entries were drawn, so the whole run closes after
        // endTime + 1 frames.
        this.tick++;
        if (this.tick > this.endTime) {
            confirm();
        }
    }

    /**
     * Mode 2 draws the caption as a text block with lineCount (8 from initTextStyle) and lineSpan
     * passed through as its block arguments.
     */
    private final void drawTitle(Graphics g) {
        RandomUtil.drawTextBlock(g, this.captionX, this.captionY, RandomUtil.charWidth, RandomUtil.lineHeight, this.caption, 0, this.lineCount, this.lineSpan, 16645629);
    }

    /**
     * Only key 4 closes; every other key is read and discarded.
     */
    private final void handleMessageInput() {
        int keyState = GameState.getInstance().getKey();
        resetInput();
        switch (keyState) {
            case 4:
                confirm();
                return;
            default:
                return;
        }
    }

    /**
     * Panel frame and caption positions come from layoutText. With anchor HCENTER | TOP, the
     * caption's top edge sits 9 pixels above the frame's anchor point.
     */
    private final void drawMessage(Graphics g) {
        RandomUtil.panelAnimation.drawFrame(g, this.boxX, this.boxY, this.boxFrame, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        RandomUtil.drawString(g, this.caption, this.captionX, this.captionY, 1 | 16);
    }

    /**
     * The skip press closes the message in either variant. Keys are cleared after the callback so
     * the same press does not carry into whatever the listener shows next.
     */
    private final void updateMessage() {
        GameState game = GameState.getInstance();
        if (game.isSkipPressed()) {
            confirm();
            resetInput();
            return;
        }
        int keyState = game.getKey();
        resetInput();
        if (this.waitsForKey) {
            switch (keyState) {
                case 4:
                    confirm();
                    return;
                default:
                    return;
            }
        } else {
            this.timeout--;
            if (this.timeout < 0) {
                this.timeout = 0;
                confirm();
            }
        }
    }

    /**
     * Chooses a panel frame by text length: up to 5 characters gives frame 5, 6 to 8 gives 6, and
     * more than 8 gives 7. "Hello!" with 6 characters gets frame 6.
     */
    private void layoutText(String text) {
        this.caption = text;
        if (text.length() <= 5 || text.length() > 8) {
            if (text.length() > 8) {
                this.boxFrame = 7;
            } else {
                this.boxFrame = 5;
            }
        } else {
            this.boxFrame = 6;
        }
        this.boxX = 120;
        this.boxY = 106;
        this.captionX = 120;
        this.captionY = this.boxY - 9;
    }

    private final void initTextStyle() {
        this.lineCount = 8;
    }

    /**
     * Fixed columns for the stat table: labels at 60, values at 100, markers at 135 and prices at
     * 165, with rows starting at y 114.
     */
    private void initLayout() {
        this.titleX = 120;
        this.titleY = 64;
        this.labelX = 60;
        this.valueX = this.labelX + 40;
        this.markerX = this.labelX + 75;
        this.priceX = this.labelX + 105;
        this.choiceStartY = this.titleY + 50;
        this.choiceRowHeight = RandomUtil.rowSpacing;
    }

    /**
     * Reads a flat array: index 0 is the title, 1 to 4 are labels, 5 to 8 are values, and an
     * optional index 9 is the footer, so at least nine entries are needed. With endTime 18,
     * drawChoices confirms on the nineteenth frame, as tick goes above 18.
     */
    public final void showChoices(String[] choices) {
        this.mode = 9;
        this.footer = null;
        this.tick = 0;
        this.endTime = 18;
        this.choiceTitle = choices[0];
        for (int i = 0; i < this.choiceLabels.length; i++) {
            this.choiceLabels[i] = choices[i + 1];
        }
        for (int i2 = 0; i2 < this.choiceValues.length; i2++) {
            this.choiceValues[i2] = choices[i2 + 1 + this.choiceLabels.length];
        }
        if (choices.length > 9) {
            this.footer = choices[9];
        }
        resetInput();
    }

    /**
     * The panel frame behind the rows depends on whether a footer is present. Stat labels are
     * taken at indices 1, 3, 4 and 5 for rows 0 to 3.
     */
    private final void drawChoices(Graphics g) {
        clearBackground(g);
        int currentY = this.choiceStartY;
        RandomUtil.panelAnimation.drawFrame(g, 120, this.titleY + 8, 5, 0, 0);
        if (this.footer != null) {
            RandomUtil.panelAnimation.drawFrame(g, 120, this.choiceStartY + 38, 4, 0, 0);
        } else {
            RandomUtil.panelAnimation.drawFrame(g, 120, this.choiceStartY + 38, 25, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        RandomUtil.drawString(g, this.choiceTitle, this.titleX, this.titleY, 16 | 1);
        for (int i = 0; i < this.choiceLabels.length; i++) {
            RandomUtil.uiSprite.drawFrame(g, this.markerX, currentY, 11, 16 | 4);
            RandomUtil.drawBorderedString(g, GameConfig.statLabels[i == 0 ? 1 : i + 2], this.labelX, currentY, 4 | 16, 0, 16777215);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            RandomUtil.drawString(g, this.choiceLabels[i], this.valueX, currentY, 16 | 4);
            RandomUtil.drawString(g, this.choiceValues[i], this.priceX, currentY, 16 | 4);
            currentY += this.choiceRowHeight;
        }
        if (this.footer != null) {
            RandomUtil.drawString(g, this.footer, this.labelX, currentY, 16 | 4);
        }
        this.tick++;
        if (this.tick > this.endTime) {
            confirm();
        }
    }

    private final void drawWrappedText(Graphics g) {
        drawPagedText(g);
    }

    private final void drawPagedText(Graphics g) {
        clearBackground(g);
        String[] pageText = this.pageLines;
        int centerX = this.pageX + (this.pageFraction / 10);
        int y = this.lineStartY;
        int step = this.lineSpacing;
        int pageSize = this.rowsPerPage;
        if (this.pageIndex == 0 && this.scrollable) {
            pageSize = (this.bodyHeight - 12) / this.lineSpacing;
        }
        int currentPage = this.pageIndex * pageSize;
        int endPage = Math.min(currentPage + pageSize, this.pageCount);
        if (this.pageIndex == 0 && this.scrollable) {
            y -= 5;
            y += (RandomUtil.lineHeight / 2) + 5;
        }
        RandomUtil.panelAnimation.drawFrame(g, 120, 120, 4, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int drawY = y;
        // The loop stops on equality, so it needs currentPage not to exceed endPage.
        for (int i = currentPage; i != endPage; i++) {
            RandomUtil.drawString(g, pageText[i], 120, drawY, 16 | 1);
            drawY += step;
        }
    }

    /**
     * Each key 4 press moves one page forward, and the dialog closes when pageIndex reaches
     * pageEnd; other keys are discarded.
     */
    private final void advancePage() {
        int keyState = GameState.getInstance().getKey();
        resetInput();
        switch (keyState) {
            case 4:
                this.pageIndex++;
                if (this.pageIndex == this.pageEnd) {
                    confirm();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * captionX centres a width of lineCount characters inside the 120-pixel box: with charWidth 12
     * that is (120 - 96) / 2 + 60 = 72. captionY puts the line's centre at the screen's vertical
     * middle, 160. drawCaption itself centres on x 120 and uses only captionY.
     */
    public final void showCaption(String text) {
        this.mode = 4;
        this.dialogWidth = 120;
        this.dialogX = (240 - this.dialogWidth) / 2;
        this.captionX = this.dialogX + ((this.dialogWidth - (this.lineCount * RandomUtil.charWidth)) / 2);
        this.dialogHeight = RandomUtil.lineHeight * 3;
        this.captionY = 160 - (RandomUtil.lineHeight / 2);
        this.dialogY = (320 - this.dialogHeight) >> 1;
        this.caption = text;
        resetInput();
    }

    /**
     * Sides 1 and 2 put the portrait and name on the left (textAlign 2), and sides 3 and 4 on the
     * right (textAlign 4). Any other side keeps the previous alignment. A null title throws when
     * trim is called. The portrait animation is loaded up front, and the text is split before
     * startText points at the first chunk.
     */
    public final void showDialog(int portraitId, String title, String text, int frame, int side) {
        this.mode = 0;
        this.iconId = portraitId;
        this.titleText = title.trim();
        this.iconFrame = frame;
        switch (side) {
            case 1:
            case 2:
                this.textAlign = 2;
                break;
            case 3:
            case 4:
                this.textAlign = 4;
                break;
        }
        Animation.load(this.iconId, 2);
        wrapText(text);
        startText();
        resetInput();
        setLocked(false);
    }

    /**
     * Sets textLine to -1 so that advanceText's increment lands on chunk 0 with a fresh cursor.
     */
    private final void startText() {
        this.textLine = -1;
        advanceText();
    }

    private final boolean hasMoreText() {
        return this.textLine < this.textLineCount - 1;
    }

    private final void advanceText() {
        this.textLine++;
        this.charCursor = 0;
        this.textDone = false;
    }

    /**
     * Cuts the formatted text into fixed-size chunks of linesPerPage * textCharsPerLine
     * characters, without looking for word breaks. With 2 lines of 17 characters, a 40-character
     * text gives chunks 0-34 and 34-40. The do-while stores one empty chunk for empty text, so
     * textLineCount is never zero. Needs computeLayout to have run first.
     */
    private final void wrapText(String text) {
        String source = RandomUtil.formatText(text);
        this.textLineCount = 0;
        int length = source.length();
        int step = this.linesPerPage * this.textCharsPerLine;
        int start = 0;
        do {
            int end = Math.min(start + step, length);
            this.textLines[this.textLineCount++] = source.substring(start, end);
            start = end;
        } while (start < length);
    }

    /**
     * The panel is 3 * lineHeight + 15 pixels tall and sits at the bottom of the screen. Lines per
     * chunk work out to (2 * lineHeight + 8) / lineHeight, which is 2 for any lineHeight above 8.
     * With charWidth 12, the inset is 17 and each line holds (240 - 34) / 12 = 17 characters.
     */
    private final void computeLayout() {
        int gap = 2;
        int lineHeight = RandomUtil.lineHeight;
        int inset = 0;
        this.panelHeight = ((lineHeight * 3) + 6) + (gap << 1) + 5;
        this.panelTop = 320 - this.panelHeight;
        this.panelWidth = 240 - (inset << 1);
        this.panelLeft = inset;
        this.titleBarHeight = 3 + RandomUtil.lineHeight;
        this.iconTextX = this.panelLeft + RandomUtil.charWidth;
        this.iconTextY = this.panelTop + gap;
        this.linesPerPage = (this.panelHeight - this.titleBarHeight - 4) / RandomUtil.lineHeight;
        this.textBaseY = this.panelTop + gap + this.titleBarHeight;
        this.textInset = this.iconTextX + 5;
        this.textCharsPerLine = (240 - (this.textInset << 1)) / RandomUtil.charWidth;
    }

    /**
     * Draw order matters: the frame goes first so the portrait and text paint over it.
     */
    private final void drawTalk(Graphics g) {
        drawFrame(g);
        drawIcon(g);
        drawTextBody(g);
    }

    private void drawCaption(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        RandomUtil.drawString(g, this.caption, 120, this.captionY, 16 | 1);
    }

    /**
     * The selected row is drawn with a border in distinct colours and the others in plain black;
     * rows advance by rowSpacing from y 94.
     */
    private void drawList(Graphics g) {
        RandomUtil.panelAnimation.drawFrame(g, this.iconX, this.iconY, 15, 0, 0);
        g.setClip(0, 0, 240, 320);
        int lineY = this.textY;
        for (int i = 0; i < this.itemCount; i++) {
            if (this.selected == i) {
                RandomUtil.drawBorderedString(g, this.items[i], 120, lineY, 16 | 1, 16740864, 16777215);
            } else {
                g.setColor(0);
                RandomUtil.drawString(g, this.items[i], 120, lineY, 16 | 1);
            }
            lineY += this.rowHeight;
        }
    }

    /**
     * Masks the panel area, then draws six horizontal lines just above panelTop and one on the
     * bottom row of the screen. Six corner pieces from sprite 125 follow, three near each side
     * edge, placed by the part width and height of frame 4. The sprite is fetched on every call.
     */
    private final void drawFrame(Graphics g) {
        RandomUtil.drawMask(g, 0, this.panelTop, 240, this.panelHeight);
        g.setClip(0, 0, 240, 320);
        int inset = 12;
        int cornerOffset = 6;
        g.setColor(1254966);
        g.drawLine(inset, this.panelTop - 1, 240 - inset, this.panelTop - 1);
        g.setColor(11067135);
        g.drawLine(inset, this.panelTop - 2, 240 - inset, this.panelTop - 2);
        g.setColor(1254966);
        g.drawLine(inset, this.panelTop - 3, 240 - inset, this.panelTop - 3);
        g.setColor(4356570);
        g.drawLine(inset, this.panelTop - 4, 240 - inset, this.panelTop - 4);
        g.setColor(11067135);
        g.drawLine(inset, this.panelTop - 5, 240 - inset, this.panelTop - 5);
        g.setColor(1254966);
        g.drawLine(inset, this.panelTop - 6, 240 - inset, this.panelTop - 6);
        g.setColor(11067135);
        g.drawLine(inset, 319, 240 - inset, 319);
        Sprite sprite = Sprite.load(125, 2);
        sprite.drawFrameAt(g, sprite.partWidth(4), this.panelTop - cornerOffset, -2147483644);
        sprite.drawFrameAt(g, sprite.partWidth(4), this.panelTop + sprite.partHeight(4) - cornerOffset, -2147483643);
        sprite.drawFrameAt(g, sprite.partWidth(4), 324, -1073741820);
        sprite.drawFrameAt(g, 240 - sprite.partWidth(4), this.panelTop - cornerOffset, 4);
        sprite.drawFrameAt(g, 240 - sprite.partWidth(4), (this.panelTop + sprite.partHeight(4)) - cornerOffset, 5);
        sprite.drawFrameAt(g, 240 - sprite.partWidth(4), 324, 1073741828);
    }

    /**
     * An iconId of -1 skips the portrait but still draws the name. For the right side, the
     * portrait is drawn at x 240 with the top bit set on its frame index, and the name is
     * right-anchored at the same inset from the right edge as the left-side name.
     */
    private final void drawIcon(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.iconId != -1) {
            Animation icon = Animation.load(this.iconId, 2);
            switch (this.textAlign) {
                case 2:
                    icon.drawFrame(g, 3, this.panelTop - 5, this.iconFrame, 0, 0);
                    break;
                case 4:
                    icon.drawFrame(g, 240, this.panelTop - 5, this.iconFrame | 0x80000000, 0, 0);
                    break;
            }
        }
        switch (this.textAlign) {
            case 2:
                g.setClip(0, 0, 240, 320);
                g.setColor(16550916);
                RandomUtil.drawString(g, this.titleText, this.iconTextX, this.iconTextY, 4 | 16);
                return;
            case 4:
                g.setClip(0, 0, 240, 320);
                g.setColor(16550916);
                RandomUtil.drawString(g, this.titleText, 240 - this.iconTextX, this.iconTextY, 8 | 16);
                return;
            default:
                return;
        }
    }

    /**
     * Stores drawTypedText's result into textDone every frame, and updateText uses it to decide
     * whether key 4 finishes the chunk. Alignments 2 and 4 draw at textBaseY.
     */
    private final void drawTextBody(Graphics g) {
        int textOffset = this.textInset;
        switch (this.textAlign) {
            case 1:
                this.textDone = RandomUtil.drawTypedText(g, textOffset, 80 - (320 - this.textBaseY), RandomUtil.charWidth, RandomUtil.lineHeight, this.textLines[this.textLine], this.charCursor, this.textCharsPerLine, 16645629, this.textLine);
                return;
            case 2:
                this.textDone = RandomUtil.drawTypedText(g, textOffset, this.textBaseY, RandomUtil.charWidth, RandomUtil.lineHeight, this.textLines[this.textLine], this.charCursor, this.textCharsPerLine, 16645629, this.textLine);
                return;
            case 3:
                this.textDone = RandomUtil.drawTypedText(g, textOffset, 80 - (320 - this.textBaseY), RandomUtil.charWidth, RandomUtil.lineHeight, this.textLines[this.textLine], this.charCursor, this.textCharsPerLine, 16645629, this.textLine);
                return;
            case 4:
                this.textDone = RandomUtil.drawTypedText(g, textOffset, this.textBaseY, RandomUtil.charWidth, RandomUtil.lineHeight, this.textLines[this.textLine], this.charCursor, this.textCharsPerLine, 16645629, this.textLine);
                return;
            default:
                return;
        }
    }

    /**
     * One more character is revealed per frame, and key 4 adds five more. Once textDone is true,
     * key 4 moves to the next chunk, or closes the dialog after the last chunk. Keys are not
     * cleared here.
     */
    private final void updateText() {
        this.charCursor++;
        if (!this.locked) {
            switch (GameState.getInstance().getKey()) {
                case 4:
                    this.charCursor += 5;
                    if (this.textDone) {
                        if (hasMoreText()) {
                            advanceText();
                            return;
                        } else {
                            confirm();
                            return;
                        }
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    public final void setLocked(boolean value) {
        this.locked = value;
    }

    /**
     * Lazily creates the one instance; its constructor runs the layout once, so later show calls
     * reuse those measurements.
     */
    public static final Dialog getInstance(IntListener listener) {
        if (instance == null) {
            instance = new Dialog();
        }
        instance.setListener(listener);
        return instance;
    }

    private final void setListener(IntListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike initOptions, lastIndex is the full count here, and rows are placed at fixed positions
     * under the panel frame drawn at (120, 64).
     */
    public final void showList(String[] options, int dialogMode) {
        this.mode = 5;
        this.selected = 0;
        this.itemCount = options.length;
        this.lastIndex = this.itemCount;
        System.arraycopy(options, 0, this.items, 0, options.length);
        this.textX = 120;
        this.rowHeight = RandomUtil.rowSpacing;
        this.textY = 94;
        this.iconX = 120;
        this.iconY = 64;
        resetInput();
    }

    /**
     * computeLayout must run first, since wrapText and drawFrame depend on the panel and text
     * sizes it sets.
     */
    private Dialog() {
        computeLayout();
        initTextStyle();
        initLayout();
    }

    /**
     * Splits only on commas found after position 0. For "a,b" it gives ["a", "b"], for "a," it
     * gives ["a", ""], and for "a,,b" it stops at the leading comma of ",b" and gives ["a", ",b"].
     * The remainder is always added, so the result has at least one element.
     */
    public String[] splitCommas(String source) {
        Vector vector = new Vector();
        while (source.indexOf(",") > 0) {
            String sub = source.substring(0, source.indexOf(","));
            source = source.substring(sub.length() + 1, source.length());
            vector.addElement(sub);
        }
        vector.addElement(source);
        String[] names = new String[vector.size()];
        vector.copyInto(names);
        return names;
    }

    /**
     * Starts the text off-screen to the left by two character widths per line: three lines with
     * charWidth 12 start at -72. Creates a fresh transition effect that drawScroll renders behind
     * the text.
     */
    public final void showScroll(String str) {
        this.scrollTick = 0;
        this.mode = 8;
        this.scrollDone = false;
        this.scrollLines = splitCommas(str);
        this.scrollX = ((-this.scrollLines.length) * RandomUtil.charWidth) * 2;
        this.scrollY = 30;
        this.scrollMode = 0;
        this.transition = SparkleEffect.getInstance(240, 320, 0, 0);
        RandomUtil.setMask(3550053, 85);
    }

    /**
     * drawScroll takes the number path only when scrollLines is null or longer than 6; release
     * leaves scrollLines null. The transition field is left as it was.
     */
    public final void showScrollNumbers(int[][] ns) {
        this.scrollTick = 0;
        this.mode = 8;
        this.scrollDone = false;
        this.scrollMode = 1;
        this.scoreNumbers = ns;
        this.scrollX = 200;
        this.scrollY = 29;
    }

    /**
     * Three paths share the 35-frame reveal rhythm. Number columns and up to six text lines add
     * one full column every 35 ticks, drawing the current column partially with tick % 35. Longer
     * text slides right 2 pixels per frame instead. With three number arrays, tick 104 draws two
     * full columns plus column 2 at step 34; tick 105 marks the run done and draws all three.
     */
    public final void drawScroll(Graphics g) {
        if (this.transition != null) {
            RandomUtil.drawMask(g, 0, 0, 240, 320);
            this.transition.render(g);
            this.transition.update(0, 0);
        }
        if (this.scrollLines == null || this.scrollLines.length > 6) {
            if (this.scrollMode == 1) {
                int columnX = this.scrollX;
                if (!this.scrollDone) {
                    this.scrollTick++;
                    if (this.scrollTick / 35 > this.scoreNumbers.length - 1) {
                        this.scrollDone = true;
                    }
                }
                for (int i = 0; i < this.scrollTick / 35; i++) {
                    RandomUtil.drawDigits(g, this.scoreNumbers[i], columnX, this.scrollY, 16 | 8, 35);
                    columnX -= Sprite.get(127).partWidth(0) * 2;
                }
                if (!this.scrollDone) {
                    RandomUtil.drawDigits(g, this.scoreNumbers[this.scrollTick / 35], columnX, this.scrollY, 16 | 8, this.scrollTick % 35);
                }
            } else {
                // The sliding text wraps back to its start once it passes the right edge, and
                // scrollDone is set at that moment. Lines are laid out from the last to the first,
                // so the first line ends up furthest right.
                int baseX = this.scrollX;
                int offset = RandomUtil.charWidth;
                if (this.scrollX > 240) {
                    this.scrollDone = true;
                    this.scrollX = ((-this.scrollLines.length) * RandomUtil.charWidth) * 2;
                } else {
                    this.scrollX += 2;
                }
                for (int i2 = this.scrollLines.length - 1; i2 >= 0; i2--) {
                    RandomUtil.drawVerticalText(g, this.scrollLines[i2].toCharArray(), baseX + offset, 30);
                    offset += RandomUtil.charWidth * 2;
                }
            }
        } else {
            // Columns start at x 220 and step left by two character widths each, mirroring the
            // number columns.
            int lineX = 220;
            if (!this.scrollDone) {
                this.scrollTick++;
                if (this.scrollTick / 35 > this.scrollLines.length - 1) {
                    this.scrollDone = true;
                }
            }
            for (int i3 = 0; i3 < this.scrollTick / 35; i3++) {
                RandomUtil.drawVerticalChars(g, this.scrollLines[i3].toCharArray(), lineX, this.scrollY, 35);
                lineX -= RandomUtil.charWidth * 2;
            }
            if (!this.scrollDone) {
                RandomUtil.drawVerticalChars(g, this.scrollLines[this.scrollTick / 35].toCharArray(), lineX, this.scrollY, this.scrollTick % 35);
            }
        }
        // The soft key label is anchored BOTTOM | RIGHT at the screen corner.
        g.setClip(0, 0, 240, 320);
        RandomUtil.drawBorderedString(g, GameConfig.softKeyLabel, 240, 320, 32 | 8, 16777215, 255);
    }

    /**
     * Key 131072 closes any scroll mode. Text scrolls also close by themselves once done, but
     * number columns wait for that key.
     */
    private final void updateScroll() {
        switch (GameState.getInstance().getKey()) {
            case 131072:
                confirm();
                resetInput();
                break;
        }
        if (this.scrollDone && this.scrollMode != 1) {
            confirm();
        }
    }

    /**
     * The name, value, bonus and colour arrays are read by the same index, so each must be at
     * least as long as npcNames.
     */
    public void showScores(String[] npcNames, int[] exps, int[] killExp, int[] colors) {
        this.mode = 10;
        this.scoreLeft = 50;
        this.scoreLabelX = this.scoreLeft + 40;
        this.scoreBonusX = this.scoreLeft + 120;
        this.scoreTop = 50;
        this.scoreRowHeight = RandomUtil.rowSpacing;
        this.scoreNames = npcNames;
        this.scoreValues = exps;
        this.scoreBonuses = killExp;
        this.scoreBarX = this.scoreLeft + 80;
        this.scoreColors = colors;
    }

    /**
     * Each row draws a marker, then the bordered name, the value in black and the bonus in that
     * row's own colour, stepping by rowSpacing.
     */
    private final void drawScores(Graphics g) {
        clearBackground(g);
        int currentY = this.scoreTop;
        RandomUtil.panelAnimation.drawFrame(g, 120, this.scoreTop + 90, 24, 0, 0);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < this.scoreNames.length; i++) {
            RandomUtil.uiSprite.drawFrame(g, this.scoreBarX, currentY, 11, 16 | 4);
            RandomUtil.drawBorderedString(g, this.scoreNames[i], this.scoreLeft, currentY, 4 | 16, 0, 16777215);
            g.setColor(0);
            RandomUtil.drawString(g, "" + this.scoreValues[i], this.scoreLabelX, currentY, 16 | 4);
            g.setColor(this.scoreColors[i]);
            RandomUtil.drawString(g, "" + this.scoreBonuses[i], this.scoreBonusX, currentY, 16 | 4);
            currentY += this.scoreRowHeight;
        }
    }

    /**
     * Key 4 closes the table; key 131072 calls ItemListScreen.resetMode and keeps the table open.
     */
    private final void updateScores() {
        int keyState = GameState.getInstance().getKey();
        resetInput();
        switch (keyState) {
            case 4:
                confirm();
                break;
            case 131072:
                ItemListScreen.resetMode();
                break;
        }
    }
}
