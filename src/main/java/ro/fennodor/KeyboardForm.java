/*
 * A text-entry screen that puts itself on the display as soon as it is built. Its OK command
 * copies the typed string into the canvas's keyboardEvent field, calls resume() on the canvas and
 * shows the canvas again.
 */
package ro.fennodor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class KeyboardForm extends Form implements CommandListener {
	private CanvasImgStream canvas = null;
	private Main main = null;

	TextField text = new TextField("Text", "", 255, TextField.ANY);
	Command ok = new Command("OK", Command.OK, 1);

	public KeyboardForm(CanvasImgStream canvas, Main main) {
		super("Keyboard");
		this.canvas = canvas;
		this.main = main;
		append(text);
		addCommand(ok);
		setCommandListener(this);
		Display.getDisplay(main).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Only OK is handled; any other command leaves this form on screen.
		if (c == ok) {
			canvas.keyboardEvent = text.getString();
			canvas.resume();
			Display.getDisplay(main).setCurrent(canvas);
		}
	}
}
