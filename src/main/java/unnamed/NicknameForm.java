/*
 * Shows a form that asks for a nickname of at most five chars, prefilled with "Empty", as soon as
 * it is constructed. The static labels must be set before construction, because the constructor
 * reads them. On OK, the trimmed text is stored on the MainCanvas, a "Score Page" message is
 * handled, and the display goes back to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NicknameForm implements CommandListener {

    public Form form;
    public TextField nameField;
    public GameView manager;
    public AppShell midlet;
    public Command backCommand;
    public Command okCommand;
    public static String formTitle;
    public static String fieldLabel;
    public static String okLabel;

    public NicknameForm(GameView manager, AppShell midlet) {
        this.manager = manager;
        form = new Form(formTitle);
        nameField = new TextField(fieldLabel, "Empty", 5, TextField.ANY);
        okCommand = new Command(okLabel, Command.OK, 0);
        backCommand = new Command("", Command.CANCEL, 0);
        form.append(nameField);
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        this.midlet = midlet;
        Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only OK is handled; the cancel command leaves the form showing.
        if (c.getCommandType() == Command.OK) {
            // manager must be a MainCanvas, otherwise the cast fails.
            final MainCanvas mca = (MainCanvas) manager;

            mca.setNickname(nameField.getString().trim());

            mca.handleMessage(Message.create("Score Page"));
            
            Display.getDisplay(midlet).setCurrent(manager);
        }

    }
}
