/*
 * Runs a full-screen game loop on whatever thread executes run. Each pass samples the pressed key
 * and turns a new key code into an action: right soft key 98, left 99, otherwise the platform game
 * action. The pass then clears the per-frame key and touch flags, repaints unless hidden, and
 * sleeps to fill frameInterval ms. Input callbacks only record into static fields that run
 * consumes; hideNotify and showNotify stop or resume repainting and drop any held key.
 */
package engine.base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class EngineCanvas extends Canvas implements Runnable {
//画面 
	
	public static short screenWidth; //画布的宽度
	
	public static short screenHeight;//画布的高度
	
	private  static short initialHeight;//构造时取得的画布高度，用于判断sizeChanged是否需要更新尺寸
	 
    
	private static boolean paused;
	
	private static long frameStart;//单次画面循环开始时间    
    private static long frameElapsed;//单次画面循环总消耗时间    
    private static int frameCount;//循环计数
        
    
    
    private static String message = null;

    
    private static int action;//动作按键
    private static boolean pointerDown;//当前是否按下触摸屏    
    private static int pointerX;//当前触摸屏触动时的x坐标
    private static int pointerY;//当前触摸屏触动时的y坐标	
	private static boolean dragging;//是否处于拖动中 
	private static int dragX, dragY;//	当前拖动的坐标位置

    
    private static int frameInterval = 100;//每帧间隔（毫秒）
    private static int lastKey;//上次按下键，来判断是否停留
    private static int currentKey;//当前按下的虚拟键，为0表示无按键
    private static short holdTicks;//当前按键保持的帧数

    private static int softKeyLeft = -6;//左软键键值
    private static int softKeyRight = -7;//右软键键值
    
	public EngineCanvas() {
       
        
            // These calls are probes: their results are discarded and any exception they throw is
            // ignored.
            try {
                this.getGameAction(softKeyLeft);
            } catch (Exception e) {
            }
            try {
                this.getGameAction(6);
            } catch (Exception e) { 
            }
           
            
    	initialHeight = (short)getHeight();
    	setFullScreenMode(true);
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
    }

  
//实现线程应用，主要处理键盘按键动作
   	public final void run() {
    	
   
		while (true) {
			frameCount++;
			try {
				frameStart = System.currentTimeMillis();//线程开始时间
				   
				action = 0;
				// action is set only on the pass where the key differs from the last one; an
				// unchanged non-zero key adds to holdTicks instead.
				if (lastKey != currentKey) {
					lastKey = currentKey;
					action = mapKeyAction(currentKey);
					holdTicks = 0;
				} else if (currentKey != 0) {
					holdTicks++;
				} else {
					holdTicks = 0;
				}
				
				mapKeyAction(currentKey);
				mapKey(currentKey);
				if (action != 0) {
					mapKey(currentKey);
				}
				// Keys are cleared at the end of every frame, so each press yields one action; a key
				// pressed during the frame is kept for the next one.
				synchronized (this) {
					if (currentKey == lastKey) {
						currentKey = 0;
					}
				}
				lastKey = 0;
				//每帧消耗掉按下触摸屏的标志
				if ( pointerDown ) {
					pointerDown = false; 
				}
				if (!paused) {
					repaint();
					serviceRepaints();
				}
				// If a pass took 30 ms it sleeps 70, so passes start about 100 ms apart; a pass
				// over 100 ms does not sleep.
				if ((frameElapsed = System.currentTimeMillis()
						- frameStart) < frameInterval) {
					util.Util.sleep(frameInterval - frameElapsed);
				}
				// Recomputed so that frameElapsed includes the sleep.
				frameElapsed = System.currentTimeMillis() - frameStart;
				
			} catch (Exception e) {
			}
			

	}
	}
      
    protected final void sizeChanged(int i, int j) {
        super.sizeChanged(i, j);
        // Sizes are updated only while screenHeight still equals the height read before
        // full-screen mode was set; once they differ, later changes are ignored.
        if (initialHeight == screenHeight) {
            screenHeight = (short) j;
            screenWidth = (short) i;
        }
    }

	public final void paint(Graphics g) {
		if (paused)
			return;
    }
    public final void hideNotify() {
        paused = true;
        lastKey = currentKey = 0;
    }
    public final void showNotify() {
        paused = false;
        lastKey = currentKey = 0;
    } 
    /**
     * Synchronized on the canvas, the same monitor as the clearing block in run, so a press cannot
     * fall between that block's check and its reset.
     */
    public final synchronized void keyPressed(int i) {
        currentKey = i;
    }
    private int mapKey(int i) {
        if (i == 0) {
            return 0;
        }
        if (i == softKeyRight) {
            return 98;
        }
        if (i == softKeyLeft) {
            return 99;
        }
        return this.getGameAction(i);
    }
    public final void keyReleased(int i) {
        // Releasing a key other than the tracked one changes nothing.
        if (i == currentKey) {
            currentKey = 0;
            lastKey = 0;
        }
    }

	public final void keyRepeated(int keyCode) {}	
	
	
    private int mapKeyAction(int i) {
        if (i == 0) {
            return 0;
        }
        if (i == softKeyRight) {
            return 98;
        }
        if (i == softKeyLeft) {
            return 99;
        }
        return this.getGameAction(i);
    }

	protected final void pointerPressed(int x, int y) {		
		
		pointerDown = true;
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int i, int j){
		pointerDown = false;
		dragging = false;
	}

    protected final void pointerDragged(int x, int y) {
    	if ( !dragging ) {
	    	dragging = true;
    	}   	
    	dragX = x;
    	dragY = y;
    }    

}
