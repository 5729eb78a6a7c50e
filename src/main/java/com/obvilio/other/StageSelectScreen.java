/*
 * Runs a stage-select screen: an intro animation plays once, then a six-column grid of two-button
 * columns is shown with a cursor over one column. The screen manager calls paint and update; paint
 * advances the intro and switches phase, and update reads GameState input to move the cursor, open
 * the chosen column or leave. Layout positions are computed once in the constructor from the size
 * of buttonIds.
 */
package com.obvilio.other;

import com.obvilio.game.GameState;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public class StageSelectScreen
    implements Screen
{

    private void initLayout()
    {
        columnCount = buttonIds.length;
        centerX = 120;
        centerY = 74;
        gridStartX = 33;
        // With six columns this is (180 - 132) / 5 = 9 by integer division, plus 22, giving 31. A
        // single-column table would divide by zero here.
        columnSpacing = 180 - 22 * columnCount;
        columnSpacing /= columnCount - 1;
        columnSpacing += 22;
        gridStartY = 18;
        // Gives (74 - 36) - 34 + 17 + 2 = 23, so the second row draws at y 41.
        rowSpacing = 74 - gridStartY * 2;
        rowSpacing = rowSpacing - 34 + 17;
        rowSpacing += 2;
        // Cursor sits 10 left of and 4 below the grid origin, at 23 and 22.
        cursorStartX = gridStartX - 10;
        cursorY = gridStartY + 4;
    }

    private final void resetState()
    {
        phase = 0;
        introFrame = 0;
        cursorIndex = 0;
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The x and y arguments are ignored; all positions come from the layout fields.
        switch(phase)
        {
            case 0:
                drawIntro(g);
                break;

            case 1:
                drawBackground(g);
                drawCursor(g);
                drawButtons(g);
                break;

            default:
                break;
        }
    }

    public final void update()
    {
        GameState gs = GameState.getInstance();
        // Confirm is checked before back, and each branch clears keys so the same press is not
        // handled again on the next update.
        if(gs.isConfirmPressed())
        {
            selectCurrent();
            gs.clearKeys();
            return;
        }
        if(gs.isBackPressed())
        {
            exitScreen();
            gs.clearKeys();
            return;
        }
        int key = gs.getKey();
        gs.clearKeys();
        // Only key codes 3 and 5 move the cursor; any other key is dropped once keys are cleared.
        switch(key)
        {
            case 3:
                moveCursorPrev();
                break;

            case 5:
                moveCursorNext();
                break;

            default:
                break;
        }
    }

    private final void exitScreen()
    {
        GameState gs = GameState.getInstance();
        gs.resume();
        gs.resetScreen();
    }

    private final void moveCursorNext()
    {
        cursorIndex++;
        // Wraps from the last column to the first, for example 5 to 0.
        if(cursorIndex >= columnCount)
            cursorIndex = 0;
    }

    private final void moveCursorPrev()
    {
        cursorIndex--;
        if(cursorIndex < 0)
            cursorIndex = columnCount - 1;
    }

    private final void selectCurrent()
    {
        // The index passed is the column, in the range 0 to columnCount - 1.
        controller.open(cursorIndex);
    }

    public final void init()
    {
        resetState();
    }

    public StageSelectScreen(ScreenManager context)
    {
        phase = 0;
        introFrame = 0;
        controller = context;
        initLayout();
    }

    private void drawBackground(Graphics g)
    {
        RandomUtil.stageAnimation.drawFrame(g, centerX, centerY, 1, 0, 0);
    }

    private void drawIntro(Graphics g)
    {
        short totalFrames = RandomUtil.stageAnimation.getFrameLength(0);
        RandomUtil.stageAnimation.drawFrame(g, centerX, centerY, 0, introFrame, 0);
        // The counter advances once per paint call, so the intro lasts as many paints as sequence
        // 0 has frames. Phase then stays 1 until init resets it.
        introFrame++;
        if(introFrame >= totalFrames)
            phase = 1;
    }

    private void drawButtons(Graphics g)
    {
        for(int i = 0; i < buttonIds.length; i++)
        {
            for(int j = 0; j < buttonIds[i].length; j++)
            {
                RandomUtil.uiSprite.drawFrame(g, gridStartX + i * columnSpacing, gridStartY + j * rowSpacing, buttonIds[i][j], 0x10 | 4);
            }

        }

    }

    private void drawCursor(Graphics g)
    {
        RandomUtil.uiSprite.drawFrame(g, cursorStartX + cursorIndex * columnSpacing, cursorY, 25, 0x10 | 4);
    }

    private ScreenManager controller;
    private int phase;
    private int introFrame;
    private int centerX;
    private int centerY;
    /**
     * Six columns of two frame ids each; column i draws at x 33 + 31i and row j at y 18 + 23j.
     */
    private static final int buttonIds[][];
    private int gridStartX;
    private int columnSpacing;
    private int gridStartY;
    private int rowSpacing;
    private int cursorStartX;
    private int cursorY;
    private int cursorIndex;
    private int columnCount;

    static 
    {
        buttonIds = new int[][] {
            {
                43, 44
            }, {
                45, 46
            }, {
                47, 48
            }, {
                49, 50
            }, {
                51, 52
            }, {
                53, 54
            }
        };
    }
}
