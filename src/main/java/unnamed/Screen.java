package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public GameView manager;
    public String name;
    public int level;

    public volatile int state;

    private boolean savedLoadRequested = true;
    private boolean savedStartRequested = true;
    private boolean savedStopRequested = false;
    private boolean savedUnloadRequested = false;
    public boolean loadRequested = true;
    public boolean startRequested = true;
    public boolean resumeRequested = false;
    public boolean active = true;
    public boolean visible = true;
    public boolean suspendRequested = false;
    public boolean stopRequested = true;
    public boolean unloadRequested = true;
    public boolean removeRequested = false;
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

    public abstract void paint(final Graphics g);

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

    public void onKey(final int keyCode, long eventTime) {
    }

    public void onKeyRelease(final int keyCode, long eventTime) {
    }

    public void onKeysChanged(final boolean[] keys) {
    }

    public void onCommand(int id, final String label) {
    }

    /* Utilities */
    /**
     * @return the width
     */
    public final int getWidth() {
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
     * Saves loadRequested, startRequested, stopRequested and unloadRequested, sets loadRequested,
     * startRequested, resumeRequested, stopRequested and unloadRequested to false and
     * suspendRequested to true.
     */
    public final void pushFlags() {
        savedLoadRequested = loadRequested;
        savedStartRequested = startRequested;
        // resumeRequested is not saved: popFlags sets it.
        savedStopRequested = stopRequested;
        savedUnloadRequested = unloadRequested;
        loadRequested = false;
        startRequested = false;
        resumeRequested = false;
        suspendRequested = true;
        stopRequested = false;
        unloadRequested = false;
    }

    /**
     * Restores loadRequested, startRequested, stopRequested and unloadRequested to their saved
     * values, sets resumeRequested to true and suspendRequested to false.
     */
    public final void popFlags() {
        loadRequested = savedLoadRequested;
        startRequested = savedStartRequested;
        resumeRequested = true;
        suspendRequested = false;
        stopRequested = savedStopRequested;
        unloadRequested = savedUnloadRequested;
    }
}
