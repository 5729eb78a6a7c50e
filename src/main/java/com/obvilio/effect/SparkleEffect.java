/*
 * Animates and draws 20 two-pixel sparkles inside a background band. getInstance builds one shared
 * instance and spawns every slot, so it must run before update and render. Each sparkle's vx and
 * vy are countdowns whose sign sets its direction of travel. Their absolute sum modulo 8 picks the
 * colour and decides when a dead sparkle may respawn.
 */
package com.obvilio.effect;

import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public class SparkleEffect {
	int width;//背景宽
	int height;//背景高
	int[] xs;//星星x轴坐标
	int[] ys;//星星y轴坐标
	int[] life;//星星生命值
	int[] vx;
	int[] vy;
	private static SparkleEffect instance;
	private int originX;
	private int top;
	private SparkleEffect(int backgroundWidth,int backgroundHeight){
		width=backgroundWidth;
		height=backgroundHeight;
		xs=new int[20];
		ys=new int[20];
		life=new int[20];
		vx=new int[20];
		vy=new int[20];
	}
	private void spawn(int n){
		// x is relative to the band's left edge; originX is added only when drawing.
		xs[n]=0+RandomUtil.nextInt(width,true);
		ys[n]=top+RandomUtil.nextInt(height,false);
		life[n]=40+RandomUtil.nextInt(20,true);
	}
	/**
	 * The size and position arguments take effect only on the first call; later calls return the
	 * existing instance unchanged.
	 */
	public static final SparkleEffect getInstance(int backgroundWidth,int backgroundHeight,int originX,int top){
		if(instance==null){
			instance=new SparkleEffect(backgroundWidth,backgroundHeight);
			instance.width=backgroundWidth;
			instance.height=backgroundHeight;
			instance.originX=originX;
			instance.top=top;
			for(int n=0;n<20;n++){
				instance.spawn(n);
			}
		}
		return instance;
	}
	public final void update(int originX,int top){
		this.originX=originX;
		this.top=top;
		for(int n=0;n<20;n++){
			//星星x轴向左或向右移动
			xs[n]=xs[n]+jitterX(3,n);
			//星星y轴向上或向下移动
			ys[n]=ys[n]+directionY(3,n);
			life[n]--;
			//改变星星上下移动的方向计数
			if(vy[n]>0){
				vy[n]--;
			}else if(vy[n]<0){
				vy[n]++;
			}else{
				vy[n]=RandomUtil.nextInt(22,false);
			}
			//判断星星是否死亡
			if(life[n]<=0&&((Math.abs(vy[n])+Math.abs(vx[n]))%8)>=4){
				spawn(n);
			}
			//改变星星左右移动的方向计数
			if(vx[n]>0){
				vx[n]--;
			}else if(vx[n]<0){
				vx[n]++;
			}else{
				vx[n]=RandomUtil.nextInt(22,false);
			}
			//星星超出区域时循环到另一端
			if(ys[n]<this.top){
				ys[n]=this.top+height;
			}
			else if(ys[n]>this.top+height){
				ys[n]=this.top;
			}
		}
	}
	//星星在x轴上向左或向右移动的像素
	private final int jitterX( int offset,int n){
		int vel=RandomUtil.nextInt(offset,true);
		if(vx[n]<0){
			vel=-vel;
		}
		else if(vx[n]==0){
			vel=0;
		}
		return vel;
	}
	//星星在y轴上移动的方向
	private final int directionY(int offset,int n){
		// The random value is discarded, so the vertical step is always -1, 0 or 1 pixel.
		RandomUtil.nextInt(offset,true);
		//正数表示向下落
		int direction=1;
		if(vy[n]<0){
			direction=-1;
		}
		else if(vy[n]==0){
			direction=0;
		}
		return direction;
	}
	public final void render(Graphics g){
		g.setClip(0,top,width,height);
		for(int n=0;n<20;n++){
			// Same phase test as the respawn gate.
			if((Math.abs(vy[n])+Math.abs(vx[n]))%8<4){
				g.setColor(0x93d1ce);//绘制浅青色
				g.fillRect(xs[n]-1+originX,ys[n]-1,2,2);
			}
			else{
				g.setColor(0xc9fdf0);//绘制淡绿色
				g.fillRect(xs[n]-1+originX,ys[n]-1,2,2);
			}
		}
	}
}
