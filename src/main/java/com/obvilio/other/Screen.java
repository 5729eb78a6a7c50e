/*
 * Defines a screen that can initialize, update and paint itself onto an LCDUI Graphics.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public interface Screen {
    void update();

    void paint(Graphics graphics, int x, int y);

    void init();
}
