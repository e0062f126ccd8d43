/*
 * Models one moving shot. setType fixes its size and remaining hits, setSlot then places it on one
 * of three rows and builds its trail, and update moves the body, head and trail by speed each
 * tick. setType must come before setSlot, since setSlot reads width and type. After setDestroyed,
 * update stops moving the shot and runs a three-tick sequence on phase before isDone turns true.
 */
package cn.valnevel.app;

public final class Projectile {
//子弹	
		private int type = 0;
		private int x;
		private int y;
		private int width;
		private int height;
		private int slot = 0;
		private int speed = 0;
		private int remaining = 1;
		private boolean paused = false;
		/**
		 * Counts 3, 2, 1 while paused: hide and save type, restore it, then hide and finish; later
		 * ticks only decrement it.
		 */
		private int phase = 3;
		private int savedType = 0;
		private boolean finished = false;
		private boolean alive = true;
		
		
		//终止子弹，参数不起作用
		public final void setActive(boolean active) {
			alive = false;
		}

		public final boolean isActive() {
			return alive;
		}
		

		//暂停子弹，参数不起作用
		public final void setDestroyed(boolean flag) {
			paused = true;
		}


		public final boolean isDone() {
			return finished;
		}
		
		
		public final void setType(int t) {
			switch (type = t) {
			case 1:
				width = 23;
				height = 30;
				remaining = 1;
				break;
			case 2:	
				width = 25;
				height = 40;
				// Type 2 needs two takeHit calls before getHealth reaches 0.
				remaining = 2;
				break;
			case 3:
				remaining = 1;	
				width = 29;
				height = 70;
				break;
			case 4:
			case 5:
			case 6:					
				remaining = 1;				
				width = 30;
				height = 30;				
				break;
			}
		}
		
		public final int getType() {
			return type;
		}	
		
		
		public final int getHealth() {
			return remaining;
		}
		
		
		public final void takeHit() {
			remaining--;
		}
		
		private int headX;
		private int headY;
		private int segmentCount;
		public int[][] trail;
		
		
		public final void setSlot(int s) {
		
			switch (slot = s) {				
			//上箭轨道
			case 0:
				setPosition(GameCanvas.originX + 56+150, GameCanvas.originY-80);
				
				break;
			//中箭轨道
			case 1:
				setPosition(GameCanvas.originX + 56+150, GameCanvas.originY-80+25);	
			
				break;
			//下箭轨道
			case 2:
				setPosition(GameCanvas.originX + 56+150, GameCanvas.originY-80+50);					
			
				break;
			}
			// Type 2 sits 10 px higher than its row.
			if (type == 2) {
				setPosition(x, y - 10);
			}
			
			headX=GameCanvas.originX + 56+150+width/2-10;
			headY=GameCanvas.originY-80-70-80;
			// For slot 0 and a type other than 2, y - 10 - headY is 140; 140 / 5 is 28, shifting
			// left gives 56, and adding 16 makes 72 trail points.
			segmentCount=((y - 10 -headY)/5<<1)+2+14;
			trail=new int[segmentCount][2];
			for(int i = 0; i < segmentCount; i++) {
				trail[i][0]=GameCanvas.originX + 56+150+width/2-2;
				// All points share one x and step down 5 px from originY - 260.
				trail[i][1]=GameCanvas.originY-80-70-80+10 + i*5-40;
			}			
			
		}
		
		public final int getSlot() {
			return slot;
		}
		
		private void setPosition(int _x, int _y) {
			this.x = _x;
			this.y = _y;
		}

		public final int getX() {			
			return x;
		}

		public final int getY() {
			return y;
		}

		public final int getBallWidth() {
			return width;
		}

		public final int getBallHeight() {
			return height;
		}
		
		public final void setSpeed(int s) {
			speed = s;
		}

		
		//子弹进行移动
		public final void knockBack() {
			// knockBack always moves 25 px and ignores speed.
			headX = headX + 25;
			x=x+25;
			for(int i = 0; i < segmentCount; i++) {
				trail[i][0]=trail[i][0]+25;	
			}		
		}
		
		
		
		public final void update() {
			
			//暂停后分三步处理：隐藏、恢复、再隐藏并结束；暂停期间不移动
			if (paused) {
				switch (phase) {
				case 1:
					
					type = 0;
					finished = true;
					break;

				case 2:					
					type = savedType;					
					break;

				case 3:
					savedType = type;
					type = 0;
					break;

				}			

				phase--;
				return;
			}
			
			headX = headX + speed;
			x=x + speed;
			for(int i = 0; i < segmentCount; i++) {
				trail[i][0]=trail[i][0]+speed;	
			}
			
		}

}
