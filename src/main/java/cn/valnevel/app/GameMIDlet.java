/*
 * Starts the game once. The constructor publishes the instance, and the first startApp builds a
 * GameCanvas, starts it and makes it current; the started flag makes later startApp calls do
 * nothing, so the canvas keeps its state across pauses. pauseApp stops the MIDI player only if it
 * is playing, and setMuted writes both music flags in GameCanvas.
 */
package cn.valnevel.app;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏启动类
 *
 */
public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;    
    private static GameCanvas world;
    private static boolean started;

    public GameMIDlet() {
        instance = this;
    }


    public void startApp() {
        if (!GameMIDlet.started) {
            GameMIDlet.started = true;            
            world = new GameCanvas();
            world.startGame(-3,this,0);			
            Display.getDisplay(this).setCurrent(world);            
        }
    }

    public void pauseApp() { //游戏暂停时处理函数
        try {
        	//在暂定时停止声音
        	//如果声音是正常播放，则停止
        if (world.midiPlayer.getState() == Player.STARTED) {
            world.midiPlayer.stop();
        }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    //开出声音的开关
    public static void setMuted(boolean on) {
    	GameCanvas.musicOn=on;
    	GameCanvas.musicPlaying=on;
    }

}
