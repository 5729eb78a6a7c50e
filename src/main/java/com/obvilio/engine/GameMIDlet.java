/*
 * Hosts the game screen and drives it from a thread started in the constructor. While the screen
 * reports it is running, the thread repaints it roughly every 100 ms. It also publishes a
 * frame-rate estimate in the static fps field.
 */
package com.obvilio.engine;

import com.obvilio.game.GameState;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable{
	private GameState gameScreen;
	protected Display display;
	public static int frameCount;
	public static int fps;
	public GameMIDlet(){//构造方法
		gameScreen = GameState.getInstance(this);
		display = Display.getDisplay(this);
		new Thread(this).start();
	}
	protected void pauseApp() {//暂停游戏
		gameScreen.hideNotify();
	}
	protected void startApp() {//游戏开始或恢复运行时由AMS调用
		display.setCurrent(gameScreen);
	}
	public void destroyApp(boolean arg0) {//销毁游戏
		display.setCurrent(null);
		notifyDestroyed();
	}
	public void run(){
		try{
		long start=System.currentTimeMillis();
		long milliseconds=100;
		frameCount=0;
		int loop=5;// 每次计算FPS的帧数
		long timer;
		fps=12;
		timer=System.currentTimeMillis();
		while(true){
			if(this.gameScreen!=null&&gameScreen.isRunning()){
				// 睡眠直到下一帧
				long elapsed=System.currentTimeMillis()-start;
				if(elapsed<milliseconds){
					// Sleeps four fifths of the remaining frame time; for example, 40 ms elapsed
					// gives a 48 ms sleep.
					Thread.sleep((milliseconds-elapsed)*4/5);
				}
				gameScreen.repaint();
				start=System.currentTimeMillis();
				// 计算FPS
				if(++frameCount==loop){
					// Averages over 5 frames: 5 frames in 500 ms gives 5*1000/500 = 10.
					fps=(int)(frameCount*1000/(start-timer));
					frameCount=0;
					timer=start;
				}
			}
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
