/*
 * Launches the engine MIDlet and checks that its EngineCanvas is current with a nonzero screen
 * size and a running frame loop, counted by frameCount. It then sends a command to check that the
 * debug form gets built.
 */
package engine.base;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.valnevel.app.Phone;

public class EngineMidletTest {

    static int frames() throws Exception {
        return Phone.getInt(EngineCanvas.class, "frameCount");
    }

    @Test
    public void launchShowsTheEngineCanvasFullScreenWithItsFrameLoopRunning() throws Exception {
        Phone.start("engine.base.MyMidlet");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof MyMidlet);
        Thread.sleep(300);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof EngineCanvas);
        assertTrue(EngineCanvas.screenWidth > 0 && EngineCanvas.screenHeight > 0);
        int before = frames();
        Thread.sleep(1000);
        int ran = frames() - before;
        // 1000 ms of 100 ms frames gives about 10. The range 5 to 12 allows for timing jitter.
        assertTrue("about ten 100 ms frames in a second: " + ran, ran >= 5 && ran <= 12);

        Displayable canvas = Display.getDisplay(midlet).getCurrent();
        ((MyMidlet) midlet).commandAction(new Command("x", Command.OK, 0), canvas);
        assertNotNull("a command before the log form exists builds it", Phone.get(midlet, "debugForm"));
    }
}
