/*
 * Steps a sprite through numbered actions. setAction picks the action, its frame count and its
 * start frame. update, called once per tick, advances the frame on a delay counter, then sets the
 * source rectangle and hit anchor for the current action and frame. Actions 2 to 6 end by calling
 * setAction(1), and 7 does too unless GameCanvas.lives is 0; actions 1, 8 and 9 loop until changed
 * from outside. Static GameCanvas fields (finished, effectPending, showMiss, showHitEffect,
 * totalShots, lives) are read and written here, so that state is shared with the canvas.
 */
package cn.valnevel.app;

public final class Animator {
//游戏中的动画
	
	private int width, height, srcX, srcY, anchorX = 0;
	private int anchorY = 0;
	private int frameCount;
	private int frame;
	private int frameDelay = 1;
	/**
	 * With frameDelay 1 and the timer at 1, one tick takes the timer from 1 to 0 and the next
	 * takes it from 0 to -1, which advances the frame and resets the timer to 1, so a frame lasts
	 * frameDelay + 1 ticks.
	 */
	private int frameTimer = 1;
	private int loopCount = 1;
	/**
	 * Counts the extra passes for which the last frame of actions 2 to 5 is held; it is refilled
	 * from loopCount when it drops below 0.
	 */
	private int loopsLeft = 1;
	private boolean charged = false;
	
	/**
	 * True at construction and after setAction(1); the first update of actions 2 to 5 clears it,
	 * so each shot is counted once.
	 */
	private boolean firstTick = true;
	
	private int state = 0;
	
	public final void setCharged(boolean flag) {
		charged = flag;
	}
	
	//参数不起作用，总是设为第2帧
	public final void setFrame(int frame2) {
		
		
		frame = 2;
		
	}
	
	public final boolean isCharged() {
		return charged;
	}


	public final int getAction() {
		return state;
	}

	public final int getFrame() {
		return frame;
	}

	public final int getSrcX() {
		return srcX;
	}

	public final int getSrcY() {
		return srcY;
	}

	public final int getFrameWidth() {
		return width;
	}

	public final int getFrameHeight() {
		return height;
	}

	public final int getHitX() {
		return anchorX;
	}

	public final int getHitY() {
		return anchorY;
	}


	public final void setAction(int s) {
		// State is stored before the switch; a value with no case keeps the previous frameCount
		// and frame. Action 1 starts at frame 1, the others at frame 0.
		switch (state = s) {
		case 1:
			// A shot that set finished while effectPending is false is marked as a miss; finished
			// is cleared next, so this happens once per shot.
			if (GameCanvas.finished && !GameCanvas.effectPending) {
				GameCanvas.showMiss = true;						
				
			}
			firstTick = true;
			GameCanvas.finished = false;
			GameCanvas.showHitEffect = false;
			GameCanvas.effectPending = false;
			frameCount = 2;
			frame = 1;
			break;
		case 5:
			frameCount = 4;
			frame = 0;
			break;
		case 2:	
		case 3:
		case 4:
		case 7:
		case 8:
		case 9:					
			frameCount = 2;			
			frame = 0;
			
			break;
		case 6:	
			frameCount = 1;			
			frame = 0;
			break;
		}
		
	}

	public final void update() {
		
		switch (state) {
		case 2:
		case 3:
		case 4:
			// The first tick of a shot counts it and sets finished, which setAction(1) later reads
			// to decide showMiss.
			if (firstTick) {
				GameCanvas.totalShots++;
				GameCanvas.finished = true;
				firstTick = false;
			}
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				// With frameCount 2 and loopsLeft 1, frames go 0, 1, 2. The first reach of 3 puts
				// the frame back to 2 and loopsLeft to 0; the second reach drops loopsLeft to -1,
				// refills it and returns to action 1, so frame 2 shows for two advances.
				if (frame == frameCount + 1) {
		
		
					frame = frameCount;
					loopsLeft--;
					if (loopsLeft < 0) {
						loopsLeft = loopCount;
						setAction(1);
				}
			}
		}
		break;
		
		case 1:
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				if (frame == frameCount + 1) {				
					frame = 1;
				}
			}
			break;		
			
		case 5:
			if (firstTick) {
				GameCanvas.totalShots++;					
				GameCanvas.finished = true;
				firstTick = false;
			}
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				// Action 5 holds frame 3 instead: frames go 1, 2, 3, the first reach of 4 drops
				// back to 3, the second refills loopsLeft and keeps 4, and reaching 5 returns to
				// action 1.
				if (frame == frameCount) {
					frame = frameCount - 1;
					loopsLeft--;
					if (loopsLeft < 0) {
						loopsLeft = loopCount;
						frame++;
					}
			}
			if (frame == frameCount + 1) {
				setAction(1);
			}
		}
		break;
		
		case 6:
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				if (frame == frameCount + 1) {
		
					setAction(1);
				}
			}
			break;

		case 7:
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				if (frame == frameCount + 1) {
					// With no lives left the frame is held at 2 and the action never ends by
					// itself; each later advance reaches 3 and is set back.
					if (GameCanvas.lives == 0) {
						frame = frameCount;		
					} else {
						
						setAction(1);
					}
					
				}
			}
			break;	
				
		case 8:		
		case 9:
			frameTimer--;
			if (frameTimer < 0) {
				frame++;
				frameTimer = frameDelay;
				if (frame == frameCount + 1) {
					frame = 1;
				}
			}
			break;					
		}
		
		// Anchors are reset every tick, so they are nonzero only on frame 2 of actions 2 to 4 and
		// frame 3 of action 5.
		anchorX = 0;
		anchorY = 0;
		switch(state) {
		case 1:
			switch (frame) {
				case 1:
					srcX=0;					
					srcY=10;					
					width=56;					
					height=66;
					break;
				case 2:
					
					srcX=127-70;					
					srcY=10;					
					width=125-70;					
					height=66;
					break;					
			}
					
			break;
			
		case 2:
			switch (frame) {
				case 1:
					srcX=183-70;					
					srcY=10;					
					width=230-170;					
					height=66;
					break;
				case 2:
					
					srcX=247-70;					
					srcY=10;					
					width=68;					
					height=66;
					anchorX=61;					
					anchorY=-53;
					break;					
			}		
			
			break;
		case 3:	
			switch (frame) {
				case 1:
					srcX=315-70;					
					srcY=10;					
					width=370-310;					
					height=66;
					break;
				case 2:
					
					srcX=377-70;					
					srcY=10;					
					width=75;					
					height=66;
					anchorX=73;					
					anchorY=-33;
					break;					
			}
			break;						
		case 4:		
			switch (frame) {
				case 1:
					srcX=457-70;					
					srcY=20;					
					width=522-457;					
					height=56;
					break;
				case 2:
					
					srcX=524-70;					
					srcY=20;					
					width=603-524;					
					height=56;
					anchorX=77;					
					anchorY=-16;
					break;					
			}
			break;		
		case 5:
			
			switch (frame) {
				case 1:
					srcX=1061-70;					
					srcY=0;					
					width=46;					
					height=76;
					break;
				case 2:
					
					srcX=1108-70;					
					srcY=0;					
					width=46;					
					height=76;
					anchorX=0;					
					anchorY=0;
					break;
				case 3:
					
					srcX=1176-70;					
					srcY=0;					
					width=79;					
					height=76;
					anchorX=78;					
					anchorY=-36;
					break;
				case 4:
					
					srcX=1256-70;					
					srcY=0;					
					width=1301-1256;					
					height=76;
					break;
					
			}
			break;
		case 6:
			
			srcX=1002-70;					
			srcY=10;					
			width=1061-1002;					
			height=66;
			break;				
		case 7:
			switch (frame) {
				case 1:					
					srcX=684-70;					
					srcY=13;					
					width=769-684;					
					height=63;
					break;
				case 2:					
					srcX=603-70;					
					srcY=32;					
					width=684-603;					
					height=44;
					break;					
			}			
			break;			
		case 8:
			switch (frame) {
				case 1:					
					srcX=769-70;					
					srcY=21;					
					width=827-769;					
					height=55;
					break;
				case 2:					
					srcX=830-70;					
					srcY=21;					
					width=888-830;					
					height=55;
					break;					
			}						
			break;			
		case 9:
			switch (frame) {
				case 1:					
					srcX=891-70;					
					srcY=3;					
					width=946-891;					
					height=73;
					break;
				case 2:					
					srcX=946-70;					
					srcY=3;					
					width=55;					
					height=73;
					break;					
			}						
			break;									
		}
		
	}

}
