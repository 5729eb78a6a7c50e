/*
 * Pause menu screen. In state 0 it draws a six-entry list, moves a wrapping selection with
 * up/down, and on confirm dispatches the selected index to the shared GameState: resume, open
 * tasks, or show one of several screens. State 1 instead draws two wrapped text blocks from
 * detailLines. Back pops this screen off the owning ScreenManager. Keys are read from the
 * GameState singleton and cleared after each handled press. Layout fields come from a 240x320
 * screen and RandomUtil.uiSprite part sizes, and init recomputes the volume-bar width on each
 * entry.
 */
package com.obvilio.other;

import com.obvilio.engine.Animation;
import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public class GameMenu implements Screen, Listener {
    
    /**
     * Extra vertical spacing in pixels, added between the two detail text blocks in paint and to
     * titleHeight for textOffset.
     */
    private static final int GAP = 5;
    private static final int[] menuCommands = {3, 4, 7, 8, 9, 15, 16, 17, 18,
                                               25, 26, 27, 30, 35, 36, 40, 42,
                                               43, 50, 51, 52, 53, 54, 55, 60,
                                               61, 62, 63, 64, 65, 66, 70, 71,
                                               72, 73, 74, 75, 80, 81, 82, 83,
                                               84, 85};
    /**
     * Single title entry passed to drawTitle; setup takes itemCount from its length, so itemCount
     * is 1.
     */
    private static final String[] labels = {GameConfig.paramG2};
    private int menuX;
    private int menuY;
    private int itemCount;
    private int selected;
    private int state;
    private boolean active = false;
    /**
     * Entry order must match the case numbers on selected in update: index 0 resumes and 1 to 5
     * run the other actions there; up/down wrap over this array's length.
     */
    String[] menuItems = {"继续游戏", "帮助", "声音", "任务", "返回主菜单", "退出游戏"};
    SaveState gameData;
    private GameState gameCore;
    private ScreenManager owner;
    private int volumeBarWidth;
    private int menuWidth;
    private int menuRight;
    private int centerY;
    private int menuHeight;
    private int rightEdge;
    private int hintY;
    private int screenMidY;
    private int textOffset;
    private int scrollOffset;
    private int titleHeight;
    private int innerWidth;
    private int footerHeight;
    private int panelTop;
    private int panelHeight;
    private int panelBottom;
    private String[] detailLines;
    MenuScreen subMenu;
    private int volume;
    private boolean pending = false;
    private boolean visible = false;

    private EffectSprite[] unitViews;
    private Animation[] unitEngines;
    
    /**
     * setup reads RandomUtil.uiSprite part sizes, so that sprite must be loaded before a GameMenu
     * is built.
     */
    public GameMenu(ScreenManager owner) {
        this.owner = owner;
        this.gameCore = GameState.getInstance();
        this.setup();
    }
    
           
    /**
     * The title is drawn after the switch, so it sits over whatever the current state drew.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
    	switch(state)
    	{
    	case 0:
	    RandomUtil.drawFrame(g,false, false,false,"","");
	    // The list is centered on x 120, half the 240-pixel width, starts at y 64 and highlights
	    // the selected row.
	    RandomUtil.drawList(g, 120, 64, menuItems,RandomUtil.lineHeight, selected ,Graphics.TOP | Graphics.HCENTER);
	    RandomUtil.drawSoftKeys(g, 6);
	    break;
    	case 1:
    		RandomUtil.drawFrame(g,false, false, false, "", "");
    		RandomUtil.drawWrappedText(g, detailLines[0], 20,50, RandomUtil.lineHeight, RandomUtil.lineHeight+GAP, RandomUtil.charWidth, 0);
    		// The second block starts one line plus GAP below the first; its height of 320 -
    		// 2*lineHeight + GAP lets it fill most of the screen.
    		RandomUtil.drawWrappedText(g, detailLines[1], 20,50+RandomUtil.lineHeight+GAP, RandomUtil.lineHeight, 320-RandomUtil.lineHeight*2+GAP, RandomUtil.charWidth, 0);
    		RandomUtil.drawSoftKeys(g, 61);
    		break;
    	}
    	RandomUtil.drawTitle(g, state, labels);
    }
    
    
    
    
    /**
     * With titleHeight 24 and footerHeight 16 this gives panelHeight 64, textOffset 29, centerY
     * 92, panelBottom 124, hintY 109, rightEdge 216 and innerWidth 192.
     */
    private void initLayout() {
        this.unitEngines = new Animation[2];
        this.unitViews = new EffectSprite[2];
        this.titleHeight = 24;
        this.footerHeight = 16;
        this.panelTop = 60;
        this.panelHeight = 80 - this.footerHeight;
        this.textOffset = this.titleHeight + GAP;
        this.centerY = this.panelTop + this.panelHeight / 2;
        this.rightEdge = 240 - this.titleHeight;

        this.panelBottom = this.panelTop + this.panelHeight;
        this.hintY = this.panelTop + this.panelHeight - 15;
        this.screenMidY = 160;
        this.innerWidth = 240 - this.titleHeight * 2;
    }
    
    /**
     * Confirm is tested before back, and back before direction keys, so only one action runs per
     * frame.
     */
    public void update() {
    	GameState gameState = GameState.getInstance();
    	if(gameState.isConfirmPressed())
    	{
    	    switch(state)
    	    {
            case 0:
                switch(selected)
                {
                    case 0:
                        this.gameCore.resume();
                        break;
                    case 1:
                        this.gameCore.showScreen(10);
                        break;
                    case 2:
                        this.gameCore.showScreen(24);
                        break;
                    case 3:
                        this.gameCore.prepareTasks();
                        this.gameCore.openTasks();
                        break;
                    case 4:
                        this.gameCore.showScreen(27);
                        break;
                    case 5:
                        this.gameCore.showScreen(26);
                        break;
                    default:
                        
                        break;
                    
                }
            	break;

    	    }
    	    // Cleared after dispatch so the same press is not handled again next frame.
    	    gameState.clearKeys();
    		return ;
    	}
    	if(gameState.isBackPressed())
    	{
    		switch(state)
    		{
    		default:
    			exitMenu();
    			break;
    		}
    		gameState.clearKeys();
    		return ;
    	}
    	// The key code is read before clearKeys wipes it; 1 is up and 7 is down.
    	int key = gameState.getKey();
    	gameState.clearKeys();
        switch(key)
        {
    	case 1: // up
    		switch(state)
    		{
    		case 0:
    	        // Wraps: from 0 the selection goes to 5, the last of the six entries.
    	        selected--;
    	        if(selected < 0)
    	        	selected = menuItems.length-1;
    			break;
    		}
    		break;
    	case 7: // down
    		switch(state)
    		{
    		case 0:
    	        selected++;
    	        if(selected > menuItems.length-1)
    	        	selected = 0;
    	        break;
    		}
    		break;
        }
    }
    
    /**
     * Resets only titleHeight, footerHeight, panelTop and panelHeight; centerY, panelBottom and
     * hintY keep the values initLayout computed from panelTop 60, while this sets panelTop to 53.
     */
    private void resetLayout() {
    	titleHeight = 24;
    	footerHeight = 16;
        panelTop = 53;

        panelHeight = 80 - footerHeight;

    }

    
    private final void exitMenu() {
        this.owner.pop();
    }
    
    /**
     * Called on each entry; volumeBarWidth scales part 41's width by volume/80, multiplying first
     * so integer division keeps precision, e.g. width 100 and volume 40 give 50.
     */
    public void init() {
        this.state = 0;
        this.volume = RandomUtil.getVolume();
        this.volumeBarWidth = RandomUtil.uiSprite.partWidth(41) * this.volume / 80;

        this.resetLayout();
    }
    
    /**
     * Example: if part 2 is 30 high, menuWidth = 320 - 30 - 26 + 13 = 277 and menuRight = 320 -
     * 277 - 5 = 38. resetLayout runs after initLayout, so panelTop ends at 53.
     */
    private void setup() {
        this.state = 0;
        this.menuX = 24;
        this.menuWidth = 320 - RandomUtil.uiSprite.partHeight(2) - 26 + 13;
        this.menuRight = (320 - this.menuWidth) - 5;
        this.initLayout();
        this.gameData = SaveState.getInstance();

        
        this.itemCount = labels.length;
        this.menuY = 120 - RandomUtil.uiSprite.partWidth(41) / 2;
       
        // paint's state 1 reads indices 0 and 1, so this array needs two entries.
        this.detailLines = new String[] {
        		GameConfig.paramT2, GameConfig.paramT2
        };
        this.resetLayout();
    }
    
    /**
     * Listener callback: drops the sub-menu reference and resets the scroll offset.
     */
    public void onDismiss() {
        subMenu = null;
        scrollOffset = 0;
    }

    /**
     * Every state takes the default branch, so any choice just clears the sub-menu and the scroll
     * offset.
     */
    public void onChoice(int index) {
        subMenu = null;
        switch(this.state){
            default:
                scrollOffset = 0;
            return;
        }
    }

}
