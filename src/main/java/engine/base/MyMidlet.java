/*
 * Shows an EngineCanvas whose loop runs on a thread started in the constructor, before startApp
 * makes the canvas current. commandAction lazily builds a LOG form that carries clear and back
 * commands.
 */
package engine.base;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet implements CommandListener {
	private EngineCanvas canvas;
	private Form debugForm;
	private Command backCommand;
	private Command clearCommand;

	public MyMidlet() {
		Display.getDisplay(this);
		canvas = new EngineCanvas();
		new Thread(canvas).start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command command, Displayable disp) {
		util.Util.log(" commandAction     " + disp);
		// Commands act while the log form is current, or from any screen build the form while it is
		// not yet made; back returns to the canvas in full-screen mode.
		if (disp == debugForm || debugForm == null) {
			if (command == backCommand) {
				Display.getDisplay(this).setCurrent(canvas);
				canvas.setFullScreenMode(true);
			} else if (command == clearCommand || debugForm == null) {
				// The first command reaching here builds the form with both commands, creates each
				// Command once and registers this as its listener; later clear commands empty the
				// form.
				if (debugForm != null) {
					debugForm.deleteAll();
				} else {
					debugForm = new Form("LOG", null);
					// Commands exist only after the form is built, so neither backCommand nor
					// clearCommand can match before then.
					debugForm.addCommand(clearCommand == null ? (clearCommand = new Command("清除",
							Command.OK, 0)) : clearCommand);
					debugForm
							.addCommand(backCommand == null ? (backCommand = new Command("返回",
									Command.BACK, 0)) : backCommand);
					debugForm.setCommandListener(this);
					debugForm.deleteAll();
				}
			}
		}
	}

}
