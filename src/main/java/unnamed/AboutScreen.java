package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the about image with a menu soft key
 */
public final class AboutScreen extends Screen implements Scene {

    private Image softKeyImage;
    private Image aboutImage;
    private int progress = 0;
    private int delay = 100;

    public static String[] infoTexts = new String[8];

    /**
     * Loads the about image and the soft key image
     */
    public final void load() {
        try {
            progress = 20;
            Thread.sleep(delay);
            aboutImage = Image.createImage("/about.jpg");
            progress = 70;
            Thread.sleep(delay);
            softKeyImage = Image.createImage("/softkey_menu_left.png");
            progress = 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty method because this screen not needs update
     */
    public final void update() {
    }

    /**
     * Draws the about image and the menu soft key
     */
    public final void paint(Graphics g) {
        g.drawImage(aboutImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        g.drawImage(softKeyImage, 0, this.getAvailableHeight() - softKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Switches to "Main Menu" on the left soft key
     */
    public final void onCommand(int key, String cmd) {
        if (key == -6) {
            // The byte payload sent to the Main Menu depends on returnMenu: 0 gives "15", 2 gives "16"
            // and anything else gives "17".
            if (((MainCanvas) manager).returnMenu == 0) {
                DialogManager.route(new Message(1, "Main Menu", "15"
                        .getBytes(), null), this, manager);
            } else if (((MainCanvas) manager).returnMenu == 2) {
                DialogManager.route(new Message(1, "Main Menu", "16"
                        .getBytes(), null), this, manager);
            } else {
                DialogManager.route(new Message(1, "Main Menu", "17"
                        .getBytes(), null), this, manager);
            }
            manager.closeNamedWidget(name);
        }

    }

    /**
     * Unloads all resources for this screen
     */
    public final void unload() {
        aboutImage = null;
        softKeyImage = null;
        System.gc();
    }

    /**
     * @return the progress
     */
    public final int getProgress() {
        return progress;
    }

}
