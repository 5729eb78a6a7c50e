/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.common.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The purchase dialog: asks, shows "sending", then the result.
 * Keys are read from the listener once per paint and act only when the
 * key changes, so a key that stays latched does not act twice.
 */
public class FeeDialog {

    private static final int ASK = 0;
    private static final int SENDING = 1;
    private static final int RESULT = 2;

    private static final int KEY_CONFIRM = 0;
    private static final int KEY_BACK = 1;

    private final DialogListener listener;
    private final Font font;

    private int x;
    private int y;
    private int width;
    private int height;
    private int padX;
    private int padY;

    private String askText = "";
    private String sendingText = "";
    private String successText = "";
    private String failText = "";

    private int state = ASK;
    private boolean resultOk;
    private String resultText;
    private int lastCode;

    public FeeDialog(DialogListener listener, Font font) {
        this.listener = listener;
        this.font = font != null ? font : Font.getDefaultFont();
        // the key that opened the dialog must not answer it
        this.lastCode = listener.mapKeyToCode();
    }

    public void setBounds(int x, int y, int width, int height, int padX, int padY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padX = padX;
        this.padY = padY;
    }

    public void setTexts(String ask, String sending, String success, String fail) {
        this.askText = ask != null ? ask : "";
        this.sendingText = sending != null ? sending : "";
        this.successText = success != null ? success : "";
        this.failText = fail != null ? fail : "";
    }

    /** Back to the question page. */
    public void resetState() {
        state = ASK;
        resultText = null;
    }

    /** The purchase went through. */
    public void showSuccess(String message) {
        state = RESULT;
        resultOk = true;
        resultText = isEmpty(message) ? successText : message;
    }

    /** The purchase failed. */
    public void showMessage(String message) {
        state = RESULT;
        resultOk = false;
        resultText = isEmpty(message) ? failText : message;
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(0x102040);
        g.fillRect(x, y, width, height);
        g.setColor(0xC0C0C0);
        g.drawRect(x + padX / 2, y + padY / 2, width - padX - 1, height - padY - 1);
        g.setFont(font);
        g.setColor(0xFFFFFF);

        String text;
        String left;
        String right;
        switch (state) {
        case SENDING:
            text = sendingText;
            left = null;
            right = "返回";
            break;
        case RESULT:
            text = resultText;
            left = "确定";
            right = "返回";
            break;
        default:
            text = askText;
            left = "确定";
            right = "返回";
            break;
        }
        drawWrapped(g, text, x + padX * 2, y + padY * 2 + font.getHeight(), width - padX * 4);
        int bottom = y + height - padY;
        if (left != null) {
            g.drawString(left, x + padX, bottom, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, x + width - padX, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }

        int code = listener.mapKeyToCode();
        if (code != lastCode) {
            lastCode = code;
            handleKey(code);
        }
    }

    private void handleKey(int code) {
        switch (state) {
        case ASK:
            if (code == KEY_CONFIRM) {
                state = SENDING;
                // the answer may arrive inside this call
                listener.sendPurchaseSms();
            } else if (code == KEY_BACK) {
                listener.closeDialog();
            }
            break;
        case SENDING:
            if (code == KEY_BACK) {
                listener.closeDialog();
            }
            break;
        case RESULT:
            if (code == KEY_CONFIRM || code == KEY_BACK) {
                listener.onDialogChoice(resultOk);
            }
            break;
        default:
            break;
        }
    }

    private void drawWrapped(Graphics g, String text, int left, int top, int maxWidth) {
        if (text == null) {
            return;
        }
        int lineHeight = font.getHeight() + 2;
        int lineY = top;
        int start = 0;
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int w = font.charWidth(c);
            if (c == '\n' || (lineWidth + w > maxWidth && i > start)) {
                g.drawSubstring(text, start, i - start, left, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineHeight;
                start = c == '\n' ? i + 1 : i;
                lineWidth = c == '\n' ? 0 : w;
            } else {
                lineWidth += w;
            }
        }
        if (start < length) {
            g.drawSubstring(text, start, length - start, left, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
