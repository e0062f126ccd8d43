/*
 * From the main menu, picks item 1 and checks that it sets exitRequested and that the GameMIDlet
 * stops being the current MIDlet.
 */
package cn.valnevel.app;

import static cn.valnevel.app.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksForThePortalThenEndsTheGame() throws Exception {
        startAtMenu();
        press('8', '5');
        assertTrue((Boolean) get(game, "exitRequested"));
        waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 3000);
    }
}
