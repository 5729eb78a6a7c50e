/*
 * Stands in for the SMS billing SDK (feeLibs), which is not available.
 * Only the members the game's store (com.obvilio.game.StoreScreen) uses.
 */
package feeLibs.common.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "more games" panel: shows one of its items (picture and text);
 * left/right change the item, confirm asks the listener to open the
 * download page, back leaves the panel. Keys act only when they change.
 */
public class IntroPanel {

    private static final int KEY_CONFIRM = 0;
    private static final int KEY_BACK = 1;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 5;

    private final PanelListener listener;
    private final Font font;
    private final int width;
    private final int height;

    private String[] texts = new String[0];
    private Image[] images = new Image[0];
    private int index;

    private int textX;
    private int textY;
    private int anchor;

    private int textColor = 0xFFFFFF;
    private int backColor;

    private int lastCode;

    public IntroPanel(Object midlet, PanelListener listener, Font font, int width, int height) {
        this.listener = listener;
        this.font = font != null ? font : Font.getDefaultFont();
        this.width = width;
        this.height = height;
        // the key that opened the panel must not act on it
        this.lastCode = listener.mapKeyToCode();
    }

    public void setItems(String[] texts, Image[] images, int index) {
        this.texts = texts != null ? texts : new String[0];
        this.images = images != null ? images : new Image[0];
        this.index = (index >= 0 && index < this.texts.length) ? index : 0;
    }

    public void setPosition(int x, int y, int anchor) {
        this.textX = x;
        this.textY = y;
        this.anchor = anchor;
    }

    public void setColors(int textColor, int backColor, int unused1, int unused2) {
        this.textColor = textColor;
        this.backColor = backColor;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
        g.setFont(font);

        if (index < images.length && images[index] != null) {
            g.drawImage(images[index], width / 2, textY / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.setColor(textColor);
        if (index < texts.length && texts[index] != null) {
            drawWrapped(g, texts[index], textX, textY, width - textX * 2);
        }
        if (texts.length > 1) {
            g.drawString((index + 1) + "/" + texts.length, width / 2, height - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.drawString("下载", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);

        int code = listener.mapKeyToCode();
        if (code != lastCode) {
            lastCode = code;
            handleKey(code);
        }
    }

    private void handleKey(int code) {
        switch (code) {
        case KEY_CONFIRM:
            listener.openQqGameUrl();
            break;
        case KEY_BACK:
            listener.exitGame();
            break;
        case KEY_LEFT:
            if (texts.length > 0) {
                index = (index + texts.length - 1) % texts.length;
            }
            break;
        case KEY_RIGHT:
            if (texts.length > 0) {
                index = (index + 1) % texts.length;
            }
            break;
        default:
            break;
        }
    }

    private void drawWrapped(Graphics g, String text, int left, int top, int maxWidth) {
        if (maxWidth <= 0) {
            maxWidth = width;
        }
        int lineHeight = font.getHeight() + 2;
        int lineY = top;
        int start = 0;
        int lineWidth = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int w = font.charWidth(text.charAt(i));
            if (lineWidth + w > maxWidth && i > start) {
                g.drawSubstring(text, start, i - start, left, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineHeight;
                start = i;
                lineWidth = w;
            } else {
                lineWidth += w;
            }
        }
        if (start < length) {
            g.drawSubstring(text, start, length - start, left, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
