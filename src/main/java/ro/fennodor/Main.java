/*
 * The MIDlet's login screen: a form with a user field, a masked password field and a one-box
 * "secure" choice, which startApp puts on the display. Login passes the MIDlet, the form and the
 * three values to CanvasImgStream.start and shows the screen it returns. Help shows a HelpForm
 * that is given the form. Pausing and destroying do nothing.
 */
package ro.fennodor;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
	Form form = new Form("Remote access");
	TextField user = new TextField("User", "", 64, TextField.ANY);
	TextField password = new TextField("Password", "", 64, TextField.PASSWORD);
	/**
	 * With MULTIPLE and a single element this is one check box; login reads index 0.
	 */
	ChoiceGroup secure = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {"secure"}, null);

	Command login = new Command("Login", Command.OK, 1);
	Command help = new Command("Help", Command.HELP, 2);

	public Main() {
		form.append(user);
		form.append(password);
		form.append(secure);
		form.addCommand(login);
		form.addCommand(help);
		form.setCommandListener(this);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == login) {
			Display.getDisplay(this).setCurrent(CanvasImgStream.start(this, form, user.getString(),
					password.getString(), secure.isSelected(0)));
		} else if (c == help) {
			Display.getDisplay(this).setCurrent(new HelpForm(form, this));
		}
	}
}
