package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public GameView manager;
    public String name;
    public int level;

    public volatile int state;

    private boolean savedLeftKey = true;
    private boolean savedRightKey = true;
    private boolean savedCenterKey = false;
    private boolean savedAnimated = false;
    public boolean leftSoftKey = true;
    public boolean rightSoftKey = true;
    public boolean centerSoftKey = false;
    public boolean drawBackground = true;
    public boolean drawBorder = true;
    public boolean hidden = false;
    public boolean scrollable = true;
    public boolean animated = true;
    public boolean loops = false;
    public boolean fullScreen = true;
    private int savedState;

    /**
     * The name is the simple class name without its package, and the state starts at 1.
     */
    public Screen() {
        String className = this.getClass().getName();
        int idx = className.lastIndexOf('.');
        if (idx >= 0) {
            name = className.substring(idx + 1);
        } else {
            name = className;
        }
        state = 1;
    }

    public Screen(final String name) {
        state = 1;
        this.name = name;
    }

    /**
     * Loads the resources of this screen.
     */
    public void load() {
       }

    /**
     * Releases the resources of this screen.
     */
    public void unload() {
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Perform update and rendering.
     * 
     */
    public abstract void update();

    public abstract void paint2(final Graphics g);

    /* Program management */

    /**
     * State 7 marks a dismissing screen; it is final, and the state before it is kept for restoreState().
     */
    public final void setState(final int state) {
        if (this.state == 7) {
            return;
        }
        if (state == 7) {
            if (this.state != 7) {
                savedState = this.state;
            }
        }
        this.state = state;
    }

    public final void restoreState() {
        this.state = savedState;
    }

    public void onKey(final int keyCode, long deltaTime) {
    }

    public void onKeyRelease(final int keyCode, long deltaTime) {
    }

    public void onKeysChanged(final boolean[] keys) {
    }

    public void onCommand(int id, final String label) {
    }

    /* Utilities */
    /**
     * @return the width
     */
    public final int getWidth2() {
        if (manager == null) {
            return 0;
        }
        return manager.getWidth();
    }

    /**
     * @return the height left after the top and bottom bars
     */
    public final int getAvailableHeight() {
        if (manager == null) {
            return 0;
        }
        int h = manager.getHeight();
        
        Screen topbar = manager.getTopWidget();
        Screen bottombar = manager.getBottomWidget();
        
        if(topbar != null && topbar != this) {
        	h -= topbar.getAvailableHeight();
        }
        
        if(bottombar != null && bottombar != this) {
        	h -= bottombar.getAvailableHeight();
        }
        
        return h;
    }

    /**
     * Saves leftSoftKey, rightSoftKey, scrollable and animated, sets leftSoftKey, rightSoftKey, centerSoftKey,
     * scrollable and animated to false and hidden to true.
     */
    public final void pushFlags() {
        savedLeftKey = leftSoftKey;
        savedRightKey = rightSoftKey;
        // scrollable is stored in savedCenterKey, while centerSoftKey is not saved at all.
        savedCenterKey = scrollable;
        savedAnimated = animated;
        leftSoftKey = false;
        rightSoftKey = false;
        centerSoftKey = false;
        hidden = true;
        scrollable = false;
        animated = false;
    }

    /**
     * Restores leftSoftKey, rightSoftKey, scrollable and animated to their saved values, sets centerSoftKey to true
     * and hidden to false.
     */
    public final void popFlags() {
        leftSoftKey = savedLeftKey;
        rightSoftKey = savedRightKey;
        centerSoftKey = true;
        hidden = false;
        scrollable = savedCenterKey;
        animated = savedAnimated;
    }
}
