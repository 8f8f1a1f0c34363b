package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet with the three lifecycle states below; subclasses supply the strings and the canvas.
 * Each transition checks and sets state under the instance lock, then does its canvas work outside
 * that lock.
 */
public abstract class AppShell extends MIDlet
{

	public volatile int state = AppShell.STATE_DESTROYED;
	private GameView canvas;
	public LocalizedStrings strings;
	public MessageSource controller;
	private SoundManager soundManager;

	public AppShell()
	{
		createComponents();
	}

	/**
	 * Creates only the members that are still null, so a later call retries just the ones that
	 * failed. A throw skips the remaining creations and is only logged.
	 */
	private final synchronized void createComponents()
	{
		try
		{
			if (strings == null)
				strings = createStrings();
			if (controller == null)
				controller = createController();
			if (canvas == null)
				canvas = createCanvas();
		}
		catch (Throwable e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}

	public abstract LocalizedStrings createStrings();

	public abstract GameView createCanvas();

	public final MessageSource createController()
	{
		return null;
	}

	public final synchronized SoundManager getSoundManager()
	{
		if (soundManager == null)
		{
			soundManager = new SoundManager();
		}
		return soundManager;
	}

	public static final int STATE_ACTIVE = 1; //Active application.
	public static final int STATE_PAUSED = 2; //Paused application. 
	public static final int STATE_DESTROYED = 3; //The MIDlet application terminated.	

	/**
	 * Start the MIDlet. 
	 * If MIDlet paused make current and start and resume call; <br>
	 * If MIDlet active do nothing;<br>
	 * If MIDlet never started initialize components and start call.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		synchronized (this)
		{
			if (state == STATE_ACTIVE)
			{
				return;
			}
			else if (state == STATE_PAUSED)
			{
				if (canvas != null)
				{
					canvas.resumeAll();
				}
				state = STATE_ACTIVE;
			}
			// Both the paused path and the never-started path end here, and both go on to set the
			// display and start the loop.
			state = STATE_ACTIVE;
		}
		try
		{
			// Runs again here so anything that failed in the constructor gets another try before
			// the canvas is shown.
			createComponents();
			// Only the first start sets the canvas: setting it again on a resume would hide it and
			// pause the MIDlet anew.
			if (Display.getDisplay(this).getCurrent() == null)
				Display.getDisplay(this).setCurrent(canvas);
			canvas.startLoop();
		}
		catch (Throwable e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Pause the MIDlet.
	 * If MIDlet started pause the call.<br>
	 * If MIDlet paused no actions.<br>
	 * If MIDlet not started or destroyed do nothing
	 */
	public void pauseApp()
	{
		synchronized (this)
		{
			if (state == STATE_PAUSED || state == STATE_DESTROYED)
			{
				return;
			}
			else
			{
				state = STATE_PAUSED;
			}
		}
		try
		{
			if (canvas != null)
			{
				canvas.requestStop();
			}
		}
		catch (Throwable e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Destroy the application.
	 * If MIDlet destroyed do nothing.<br>
	 * If MIDlet started or paused request the GameView stop and the MessageSource flush call.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		synchronized (this)
		{
			if (state == STATE_DESTROYED)
			{
				return;
			}
			else
			{
				// Marked destroyed before stopping, so a repeated call returns early instead of
				// stopping twice.
				state = STATE_DESTROYED;
			}
		}
		try
		{
			if (canvas != null)
			{
				canvas.requestStop();
			}
			if (controller != null)
			{
				controller.requestFlush();
			}
		}
		catch (Throwable e)
		{
			System.err.println(e);
			e.printStackTrace();
		}
	}
}
