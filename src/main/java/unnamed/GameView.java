package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main display of the game. It queues key events, actions and messages, and runs the frame loop that dispatches
 * them, updates the managed widgets and paints them to the screen.
 */
public abstract class GameView extends GameCanvas implements Runnable
{
	public final AppShell app; /// Application shell to which this canvas is bound

	private long frameDelay = 50L; /// Target frame period (in milliseconds)
	private volatile int state = 1; /// Current state of the game loop
	private volatile TimerTask timerTask; /// Scheduled task associated with the canvas
	private final int[] keyCodes = new int[10]; /// Buffer for holding the key events yet to be processed
	private final int[] keyTypes = new int[10]; /// Buffer for holding the types of the keys yet to be processed
	private final long[] keyTimes = new long[10]; /// Buffer for holding the timestamps of the keys yet to be processed
	private int keyCount = 0; /// Current size of the key queue

	private final boolean[] keyStates = new boolean[19]; /// Boolean set reflecting the current state of all keys
	private final String[] primaryLabels = new String[5]; /// Stack of labels for the left soft key
	private final String[] secondaryLabels = new String[5]; /// Stack of labels for the right soft key
	private int labelIndex = -1; /// Current entry in the label buffers
	private boolean stopAfterFirst = true; /// If true, key events go only to the first widget that accepts them

	private Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); /// Default font to use

	private final Vector messages = new Vector (); /// Message queue
	private final Vector pendingActions = new Vector (); /// Queue of pending actions

	private final Screen[] widgets = new Screen[8]; /// List of managed widgets
	private int widgetCount = 3; /// Current size of the widget list (slots 0 to 2 are reserved)

	private Graphics graphics; /// Core graphics to use
	public int backgroundColor = 0; /// Base backdrop color to use
	private Image backgroundImage = null; /// Optional backdrop image

	/**
	 * Pairs of key state indices: when the first (a digit key) is held, widgets in full-screen mode see the second (a
	 * direction or fire key) held instead.
	 */
	private static final int[][] keyPairs = {
		{ 4, 14 },
		{ 6, 15 },
		{ 2, 12 },
		{ 8, 13 },
		{ 5, 16 },
	};

	private boolean paused = false; /// Set while the canvas is hidden
	private long lastActivityTime; /// Timestamp of the last key activity (used for dimming lights)
	private long lastLightTime; /// Timestamp of the last lights-on (used for dimming lights)

	private int[][] dirtyRects = null; /// Rectangles to synchronize to the screen (null flushes the whole screen)

	public GameView (AppShell app)
	{
		super (false);
		this.app = app;
		setFullScreenMode (true);
	}

	/**
	 * Checks whether a given key event type means the key is held down (pressed or repeated).
	 * 
	 * @param type_
	 *            Type of event triggered on the button
	 */
	private static final boolean isPressMode (int type_)
	{
		switch (type_)
		{
			// Press (1) and repeat (2) mean held; release (3) means not held; any other type
			// throws.
			case 1:
				return true;
			case 2:
				return true;
			case 3:
				return false;
		}
		throw new IllegalArgumentException ();
	}

	/**
	 * Passes an event of the given type to the given widget (remapping the keys if the widget is in full-screen mode).
	 * 
	 * @param widget
	 *            Widget to dispatch the event to
	 * @param type_
	 *            Type of event that occurred
	 * @param keyCode_
	 *            Code of the key that triggered the event
	 * @param timeStamp_
	 *            Timestamp of the event
	 * @param keyStates_
	 *            Snapshot of the key states (if the event was not a single key press)
	 */
	public final void dispatch (Screen widget, int type_, int keyCode_, long timeStamp_, boolean[] keyStates_)
	{
		int keyCode__ = keyCode_;
		boolean[] keyStates__ = keyStates_;
		// Widgets in full-screen mode get the digit keys remapped to the direction and fire keys

		if (widget.fullScreen)
		{
			if (keyStates_ != null)
			{
				// Only the copy is remapped, so other widgets in the same dispatch still see the
				// original states.
				keyStates__ = mapKeyStates (keyStates_);
			} else
			{
				keyCode__ = mapKeyCode (keyCode_);
			}
		}

		// Soft key presses are passed as commands together with the current label

		if (type_ == 1 && labelIndex >= 0)
		{
			switch (keyCode__)
			{
				case -7:
					widget.onCommand (keyCode__,
									secondaryLabels[labelIndex]
					);
					return;
				case -6:
					widget.onCommand (keyCode__,
									primaryLabels[labelIndex]
					);
					return;
			}
		}

		// Process only the keys we are interested in

		switch (type_)
		{
			case 1:
				widget.onKey (keyCode__, timeStamp_);
				break;
			// Repeat events are accepted but not passed on to widgets.
			case 2:
				break;
			case 3:
				widget.onKeyRelease (keyCode__, timeStamp_);
				break;
			case -1:
				widget.onKeysChanged (keyStates__);
				break;
		}
	}

	/**
	 * Dispatches key events of the given type to the managed widgets.
	 * 
	 * @param type_
	 *            Type of event to process
	 * @param keyCodes_
	 *            Array of keys that triggered the event
	 * @param timeStamps_
	 *            Array of timestamps for the events
	 * @param count_
	 *            Number of relevant events in the array
	 * @param keyStates_
	 *            Snapshot of the key states (if the event was not a single key press)
	 */
	private final void dispatchKeys (int type_, int[] keyCodes_, long[] timeStamps_, int count_, boolean[] keyStates_)
	{
		for (int i = 0; i < widgets.length; i++)
		{
			// Skip slots 1 and 2, empty slots, widgets not taking input and widgets in state 1

			if (i == 1 || i == 2)
			{
				continue;
			}
			Screen widget = widgets[i];
			if (widget == null)
			{
				continue;
			}
			if (!widget.active)
			{
				continue;
			}
			if (widget.state == 1)
			{
				continue;
			}

			if (type_ == -1)
			{
				// A key-state dispatch has no key code or time, so minimum values are passed in
				// their place.
				dispatch (widget, type_, Integer.MIN_VALUE, Long.MIN_VALUE, keyStates_);
			} else
			{
				// Send all the key events in the queue to the widget

				for (int j = 0; j < count_; j++)
				{
					dispatch (widget, type_, keyCodes_[j], timeStamps_[j], keyStates_);
				}
			}

			// Stop after the first receiver if so configured, and always after widget 0

			if (stopAfterFirst)
			{
				return;
			} else if (i == 0)
			{
				return;
			}
		}
	}

	/**
	 * Passes the given array of "key pressed" events to the widgets.
	 * 
	 * @param keyCodes_
	 *            Array of keys that were pressed (if any)
	 * @param timeStamps_
	 *            Array of timestamps for all the relevant events
	 * @param count_
	 *            Number of relevant events in the array
	 */
	public final void dispatchPressed (int[] keyCodes_, long[] timeStamps_, int count_)
	{
		dispatchKeys (1, keyCodes_, timeStamps_, count_, null);
	}

	/**
	 * Passes the given array of "key repeated" events to the widgets.
	 * 
	 * @param keyCodes_
	 *            Array of keys that were pressed (if any)
	 * @param timeStamps_
	 *            Array of timestamps for all the relevant events
	 * @param count_
	 *            Number of relevant events in the array
	 */
	public final void dispatchRepeated (int[] keyCodes_, long[] timeStamps_, int count_)
	{
		dispatchKeys (2, keyCodes_, timeStamps_, count_, null);
	}

	/**
	 * Passes the given array of "key released" events to the widgets.
	 * 
	 * @param keyCodes_
	 *            Array of keys that were released (if any)
	 * @param timeStamps_
	 *            Array of timestamps for all the relevant events
	 * @param count_
	 *            Number of relevant events in the array
	 */
	public final void dispatchReleased (int[] keyCodes_, long[] timeStamps_, int count_)
	{
		dispatchKeys (3, keyCodes_, timeStamps_, count_, null);
	}

	/**
	 * Passes the given array of key pressed states to the widgets.
	 * 
	 * @param keyStates_
	 *            Array containing true for each key depressed
	 */
	public final void dispatchKeyStates (boolean[] keyStates_)
	{
		dispatchKeys (-1, null, null, 0, keyStates_);
	}

	/**
	 * Consumes the given messages. With method 2, messages without a target or with a target that is not a known
	 * widget are passed to handleMessage().
	 * 
	 * @param method_
	 *            Processing method (2 for fired messages, 1 for delivered ones)
	 * @param messages_
	 *            Array of messages
	 */
	private final void processMessages (int method_, Message[] messages_)
	{
		for (int i = 0; i < messages_.length; i++)
		{
			String target = messages_[i].getCurrent ();
			System.out.println ("");
			// Once we read the target information, we consider the message read and can advance the trail

			messages_[i].next ();

			if (target != null && target.length () > 0)
			{
				// Messages addressed to a known widget are only consumed here; with method 1 every
				// message is only advanced and dropped.
				if (findWidget (target) == null)
				{
					switch (method_)
					{
						case 2:
							handleMessage (messages_[i]);
							break;
					}
				}
			} else
			{
				switch (method_)
				{
					case 2:
						handleMessage (messages_[i]);
						break;
				}
			}

			// We clear the message from the array, now consumed

			messages_[i] = null;
		}
	}

	/**
	 * Processes the messages queued on this canvas.
	 * 
	 * @param messages_
	 *            Array of messages
	 */
	private final void fireMessages (Message[] messages_)
	{
		processMessages (2, messages_);
	}

	/**
	 * Processes the messages drained from the application's message source.
	 * 
	 * @param messages_
	 *            Array of messages
	 */
	private final void deliverMessages (Message[] messages_)
	{
		processMessages (1, messages_);
	}

	/**
	 * Hook method, called for fired messages that are not addressed to a known widget.
	 * 
	 * @param message_
	 *            Message that was fired
	 */
	public abstract void handleMessage (Message message_);

	/**
	 * Finds and returns the position of the given widget in the master widget list.
	 * 
	 * @param widgetName_
	 *            Name of the widget to search for
	 */
	public final int indexOf (String widgetName_)
	{
		// Run through the master list, positive match against the given name

		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.name.equals (widgetName_))
				{
					return i;
				}
			}
		}

		// No match found

		return -1;
	}

	/**
	 * Adds the given widget to the master list of widgets managed by this canvas.
	 * 
	 * @param widget_
	 *            Widget to add
	 */
	public final boolean addWidget (Screen widget_)
	{
		// No bounds check: with 8 slots and 3 reserved, a sixth added widget throws
		// ArrayIndexOutOfBoundsException after earlier ones have filled slots 3 to 7.
		widgets[widgetCount++] = widget_;
		widget_.manager = this;
		return true;
	}

	/**
	 * Closes the specified widget: clears its flags but for the stop, unload and remove requests.
	 * 
	 * @param widgetIndex_
	 *            Index of the widget to close
	 */
	private final boolean closeWidget (int widgetIndex_)
	{
		// If the index provided is too high, we cannot locate the widget

		if (widgetIndex_ >= widgetCount)
		{
			throw new ArrayIndexOutOfBoundsException ();
		}

		// Reset the flags on a non-null widget

		Screen widget;
		if ((widget = widgets[widgetIndex_]) == null)
		{
			return false;
		}
		widget.loadRequested = false;
		widget.startRequested = false;
		widget.resumeRequested = false;
		widget.active = false;
		widget.visible = false;
		widget.suspendRequested = false;
		widget.stopRequested = true;
		widget.unloadRequested = true;
		widget.removeRequested = true;

		return true;
	}

	/**
	 * Closes the widget based on its registered name.
	 * 
	 * @param widgetName_
	 *            Name of the widget to close
	 */
	public final boolean closeNamedWidget (String widgetName_)
	{
		// Look for the index of the widget named

		int widgetIndex;
		if ((widgetIndex = indexOf (widgetName_)) < 0)
		{
			return false;
		}

		// Close a non-null widget

		return closeWidget (widgetIndex);
	}

	/**
	 * Activates the widget with the given name by setting its flags.
	 * 
	 * @param widget_
	 *            Name of the widget being enabled
	 */
	public final Screen activateWidget (String widget_)
	{
		// If no widget has that name, there is nothing to do

		Screen widget;
		if ((widget = findWidget (widget_)) == null)
		{
			return null;
		}

		// We set the flags on the widget

		widget.loadRequested = true;
		widget.startRequested = true;
		widget.resumeRequested = false;
		widget.suspendRequested = false;
		widget.stopRequested = false;
		widget.unloadRequested = false;
		return widget;
	}

	/**
	 * Disables the widget with the given name by setting its flags.
	 * 
	 * @param widget_
	 *            Name of the widget being disabled
	 */
	public final Screen disableWidget (String widget_)
	{
		// If no widget has that name, there is nothing to do

		Screen widget;
		if ((widget = findWidget (widget_)) == null)
		{
			return null;
		}

		// We clear the flags on the given widget

		widget.loadRequested = false;
		widget.startRequested = false;
		widget.resumeRequested = false;
		widget.suspendRequested = false;
		widget.stopRequested = true;
		widget.unloadRequested = true;
		return widget;
	}

	/**
	 * Suspends the widget with the given name.
	 * 
	 * @param widget_
	 *            Name of the widget being stopped
	 */
	public final Screen suspendWidget (String widget_)
	{
		// If no widget has that name, there is nothing to do

		Screen widget;
		if ((widget = findWidget (widget_)) == null)
		{
			return null;
		}

		widget.pushFlags ();
		return widget;
	}

	/**
	 * Resumes the widget with the given name.
	 * 
	 * @param widget_
	 *            Name of the widget being resumed
	 */
	public final Screen resumeWidget (String widget_)
	{
		// If no widget has that name, there is nothing to do

		Screen widget;
		if ((widget = findWidget (widget_)) == null)
		{
			return null;
		}

		widget.popFlags ();
		return widget;
	}

	/**
	 * Searches the registered widgets for a widget with the given name.
	 * 
	 * @param widgetName_
	 *            Name of the widget to search for
	 */
	public final Screen findWidget (String widgetName_)
	{
		// We employ the index search routine

		int widget;
		if ((widget = indexOf (widgetName_)) < 0)
		{
			return null;
		}

		// If we get a positive index, we return the corresponding object

		return widgets[widget];
	}

	/**
	 * Starts a loading thread for each widget in state 1 whose loadRequested flag is set; the widget moves to state 2
	 * once loaded.
	 */
	private final void loadWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				// loadRequested is cleared before the thread starts, so one widget is loaded once
				// even while it remains in state 1 for several frames.
				if (widget.state == 1 && widget.loadRequested)
				{
					widget.loadRequested = false;
					(new Thread (new Runnable ()
					{
						private final Screen loadedWidget;

						{
							loadedWidget = widget;
						}

						public final void run ()
						{
							try
							{
								loadedWidget.load ();
							} catch (Throwable e)
							{
								System.err.println (e);
								e.printStackTrace ();
							}
							// State 2 is set even when load() threw, so a failed widget still
							// moves on through the states.
							loadedWidget.setState (2);
						}
					}
					)).start ();
				}
			}
		}
	}

	/**
	 * Unloads the widgets in state 6 or 7 whose unloadRequested flag is set, and returns them to state 1.
	 */
	private final void unloadWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.state == 6 || widget.state == 7)
				{
					if (widget.unloadRequested)
					{
						widget.unload ();
						widget.setState (1);
					}
				}
			}
		}
	}

	/**
	 * Removes the widgets after slot 2 that are in state 1 or 7 and whose removeRequested flag is set, shifting the rest down.
	 */
	private final void removeDeadWidgets ()
	{
		// Iterates downward so shifting the later entries down does not skip any widget; slots 0
		// to 2 are never removed.
		for (int i = widgetCount - 1; i > 2; i--)
		{
			if (widgets[i].state == 1 || widgets[i].state == 7)
			{
				if (widgets[i].removeRequested)
				{
					widgets[i] = null;

					// Cascade up the widgets by one

					for (int j = i; j < widgets.length - 1; j++)
					{
						widgets[j] = widgets[j + 1];
					}

					// Decrease the count on the managed widgets

					widgetCount--;
				}
			}
		}
	}

	/**
	 * Moves the widgets in state 2 or 6 whose startRequested flag is set to state 3.
	 */
	private final void startWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.startRequested)
				{
					switch (widget.state)
					{
						case 2:
							widget.setState (3);
							break;
						case 6:
							widget.setState (3);
							break;
					}
				}
			}
		}
	}

	/**
	 * Returns the name and state of the widget in each slot.
	 */
	public final String[][] describeWidgets ()
	{
		// Iterate over all the widgets

		String[][] widgetStates = new String[widgets.length][2];
		for (int i = 0; i < widgetStates.length; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				widgetStates[i][0] = widget.name;
				widgetStates[i][1] = "" + widget.state;
			}
		}

		// Return the result as a 2D array

		return widgetStates;
	}

	/**
	 * Moves the widgets in state 3, 4, 5 or 7 whose stopRequested flag is set to state 6.
	 */
	private final void stopWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.stopRequested)
				{
					switch (widget.state)
					{
						case 3:
							widget.setState (6);
							break;
						case 4:
							widget.setState (6);
							break;
						case 5:
							widget.setState (6);
							break;
						case 7:
							widget.setState (6);
							break;
					}
				}
			}
		}
	}

	/**
	 * Calls onEnter() on the widgets in state 7 whose resumeRequested flag is set, and clears that flag.
	 */
	public final synchronized void resumeWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.resumeRequested)
				{
					switch (widget.state)
					{
						case 7:
							widget.onEnter ();
							widget.restoreState ();
							widget.resumeRequested = false;
							break;
					}
				}
			}
		}
	}

	/**
	 * Calls onExit() on the widgets in state 3, 4 or 5 whose suspendRequested flag is set, moves them to state 7 and clears that
	 * flag.
	 */
	public final synchronized void suspendWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.suspendRequested)
				{
					switch (widget.state)
					{
						case 3:
							widget.onExit ();
							widget.setState (7);
							widget.suspendRequested = false;
							break;
						case 4:
							widget.onExit ();
							widget.setState (7);
							widget.suspendRequested = false;
							break;
						case 5:
							widget.onExit ();
							widget.setState (7);
							widget.suspendRequested = false;
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the widgets in state 3, 4 or 5 whose active flag is set, and moves them to state 4. Updating
	 * widget 0 ends the pass.
	 */
	public void updateWidgets ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				if (widget.active)
				{
					switch (widget.state)
					{
						case 3:
							widget.update ();
							widget.setState (4);
							// Updating widget 0 ends the pass, so the body widgets are not updated
							// that frame.
							if (i == 0)
							{
								return;
							}
							break;
						case 4:
							widget.update ();
							widget.setState (4);
							if (i == 0)
							{
								return;
							}
							break;
						case 5:
							widget.update ();
							widget.setState (4);
							if (i == 0)
							{
								return;
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Renders the given widget to the screen, if it has been updated or drawn before.
	 * 
	 * @param g
	 *            Graphics to use for painting
	 * @param widget
	 *            Widget to paint
	 */
	private final void drawWidget (Graphics g, Screen widget)
	{
		// We only draw non-NULL widgets whose visible flag is set

		if (widget == null)
		{
			return;
		}
		if (!widget.visible)
		{
			return;
		}
		switch (widget.state)
		{
			case 4:
			case 5:
				widget.paint (g);
				// State 5 marks a widget as drawn; updateWidgets moves it back to 4 on its next
				// update.
				widget.setState (5);
				return;
			default:
				return;
		}
	}

	/**
	 * Renders a single frame, composed of all the handset display elements.
	 * 
	 * @param g
	 *            Core graphics to draw on
	 */
	public void renderFrame (Graphics g)
	{
		// Perform the base clear

		g.setColor (backgroundColor);
		g.fillRect (0, 0, getWidth (), getHeight ());
		drawBackground (g);
		// Clears any translation left by earlier drawing so the body offset below is applied from
		// the origin.
		g.translate (-g.getTranslateX (), -g.getTranslateY ());
		Screen background = widgets[0];
		Screen top = widgets[1];
		Screen bottom = widgets[2];

		// Offset the body by the height of the top widget

		if (top != null)
		{
			g.translate (0, top.getAvailableHeight ());
		}
		// Levels 0 to 10 are painted in order, so higher levels appear above lower ones; widgets
		// on other levels are never painted.
		for (int i = 0; i <= 10; i++)
		{
			// Paint the widgets from slot 3 on, level by level

			for (int j = 3; j < widgetCount; j++)
			{
				if (widgets[j] != null)
				{
					if (widgets[j].level == i)
					{
						drawWidget (g, widgets[j]);
					}
				}
			}
		}

		// Widget 0 is painted over the body widgets

		drawWidget (g, background);
		// Widget 0 is drawn in the body's translated space; the reset puts the top widget at the
		// origin.
		g.translate (-g.getTranslateX (), -g.getTranslateY ());
		drawWidget (g, top);
		int softkeysHeight;

		// Draw the bottom widget at the bottom of the screen
		int textHeight = font.getHeight ();
		if (bottom != null)
		{
			// Places the bottom widget so its available height ends at the bottom edge, e.g. a 20
			// px bottom on a 320 px screen is drawn from y = 300.
			g.translate (0, getHeight () - bottom.getAvailableHeight ());
			drawWidget (g, bottom);
			softkeysHeight = Math.max (bottom.getAvailableHeight (), textHeight);
		}
	}

	private void drawBackground (Graphics g)
	{
		if (backgroundImage != null)
		{
			g.drawImage (backgroundImage, (getWidth () - backgroundImage.getWidth ()) / 2, (getHeight () - backgroundImage.getHeight ()) / 2,
							Graphics.TOP | Graphics.LEFT
			);
		}
	}

	/**
	 * Convenience method to get a reference to the top widget.
	 */
	public final Screen getTopWidget ()
	{
		return widgets[1];
	}

	/**
	 * Convenience method to get a reference to the bottom widget.
	 */
	public final Screen getBottomWidget ()
	{
		return widgets[2];
	}

	/**
	 * Returns the label for the given soft key.
	 * 
	 * @param key_
	 *            Key code of the soft key (-6 left, -7 right)
	 */
	public final String getLabel (int key_)
	{
		String[] labels = null;

		// We query the right string arrays based on the key

		switch (key_)
		{
			case -6:
				labels = primaryLabels;
				break;
			case -7:
				labels = secondaryLabels;
				break;
			default:
				throw new IllegalArgumentException ();
		}

		// Fetch the label, making sure there is one

		if (labelIndex >= 0)
		{
			if (labels[labelIndex] != null)
			{
				return labels[labelIndex];
			}
		}

		// Return the empty label on invalid calls

		return "";
	}

	/**
	 * Pushes a new pair of soft key labels.
	 * 
	 * @param leftLabel_
	 *            Left softkey label
	 * @param rightLabel_
	 *            Right softkey label
	 */
	public final void pushLabels (String leftLabel_, String rightLabel_)
	{
		// Five label slots: a sixth push without a pop throws ArrayIndexOutOfBoundsException after
		// labelIndex has already been raised.
		labelIndex++;
		primaryLabels[labelIndex] = leftLabel_;
		secondaryLabels[labelIndex] = rightLabel_;
	}

	/**
	 * Pop last softkey label pair (the index does not go below 0).
	 */
	public final void popLabel ()
	{
		// The index stops at 0, so the first pushed pair can't be popped and soft key commands
		// stay active after the first push.
		labelIndex--;
		if (labelIndex < 0)
		{
			labelIndex = 0;
		}
	}

	/**
	 * Resumes all managed widgets.
	 */
	public final void resumeAll ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				resumeWidget (widget.name);
			}
		}
	}

	/**
	 * Suspends all managed widgets.
	 */
	public final void suspendAll ()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Screen widget;
			if ((widget = widgets[i]) != null)
			{
				suspendWidget (widget.name);
			}
		}
	}

	/**
	 * Main game loop: each frame handles the pending actions, the lights, the widget states, the queued keys and
	 * messages, then updates and renders the widgets and sleeps for the rest of the frame period. An exit action ends
	 * the loop.
	 */
	public final void run ()
	{
		// States used by the loop: 2 and 3 while starting, 4 after the update, 5 after the render,
		// 6 while finishing, 1 when stopped.
		state = 2;
		state = 3;

		try
		{
			int[] fire = new int[10];
			int[] release = new int[10];
			int[] hold = new int[10];
			long[] fireTimes = new long[10];
			long[] releaseTimes = new long[10];
			long[] holdTimes = new long[10];
			boolean[] heldKeys = new boolean[19];
			int firings = 0;
			int releases = 0;
			int holds = 0;

			mainLoop: while (true)
			{
				try
				{
					// Track the time at which we started processing

					long startTime = System.currentTimeMillis ();

					int[] actions;

					// We buffer the pending actions so the queue is not locked while they are handled

					synchronized (this)
					{
						// The actions are copied and cleared under the lock; postAction can then
						// be called during handling without blocking or changing the loop's view.
						actions = new int[pendingActions.size ()];
						int p = 0;
						for (Enumeration e = pendingActions.elements (); e.hasMoreElements ();)
						{
							actions[p++] = ((Integer) e.nextElement ()).intValue ();
						}
						pendingActions.removeAllElements ();
					}
					for (int i = 0; i < actions.length; i++)
					{
						switch (actions[i])
						{
							case 1:
								// Exit request
								if (app.state == 2)
								{
									suspendAll ();
									suspendWidgets ();
								}
								// The labeled break leaves the frame loop at once; actions queued
								// after the exit request are never run.
								break mainLoop;
							default:
								// Any action other than 1 throws; the per-frame catch logs it and
								// skips the rest of that frame, and the actions already drained
								// are lost.
								throw new IllegalArgumentException ();
						}
					}
					// Lights off after 75 s without key activity, otherwise lights on again every 15 s

					if (System.currentTimeMillis () - lastActivityTime >= 75000L)
					{
						lastActivityTime = System.currentTimeMillis ();
						GameView.lightsOff ();
						lastLightTime -= 18000L;
					} else if (System.currentTimeMillis () - lastLightTime >= 15000L)
					{
						lastLightTime = System.currentTimeMillis ();
						GameView.lightsOn ();
					}
					// Initialize the widgets that need it to load their data

					loadWidgets ();

					startWidgets ();

					// Call onEnter() on the widgets waiting for it

					resumeWidgets ();

					firings = releases = holds = 0;

					// Separate the stored key events by type and update the key states

					synchronized (this)
					{
						// Events are applied in arrival order, so a press followed by a release of
						// the same key within one frame leaves its state false, while both events
						// are still dispatched.
						for (int i = 0; i < keyCount; i++)
						{
							// Types other than 1, 2 and 3 are not dispatched, but they still reach
							// isPressMode below, which throws for them.
							switch (keyTypes[i])
							{
								case 1:
									fire[firings] = keyCodes[i];
									fireTimes[firings++] = keyTimes[i];
									break;
								case 2:
									hold[holds] = keyCodes[i];
									holdTimes[holds++] = keyTimes[i];
									break;
								case 3:
									release[releases] = keyCodes[i];
									releaseTimes[releases++] = keyTimes[i];
									break;
							}
							// Key codes: -1 to -5 directions and fire, -6/-7 soft keys, 35 '#', 42 '*', 48 to 57 digits
							switch (keyCodes [i])
							{
								case -7:
									// isPressMode treats a repeat (type 2) as held, so a key stays
									// true from its press until its release event arrives.
									keyStates [18] = isPressMode (keyTypes [i]);
									break;
								case -6:
									keyStates [17] = isPressMode (keyTypes [i]);
									break;
								case -5:
									keyStates [16] = isPressMode (keyTypes [i]);
									break;
								case -4:
									keyStates [15] = isPressMode (keyTypes [i]);
									break;
								case -3:
									keyStates [14] = isPressMode (keyTypes [i]);
									break;
								case -2:
									keyStates [13] = isPressMode (keyTypes [i]);
									break;
								case -1:
									keyStates [12] = isPressMode (keyTypes [i]);
									break;
								case 35:
									keyStates [10] = isPressMode (keyTypes [i]);
									break;
								case 42:
									keyStates [11] = isPressMode (keyTypes [i]);
									break;
								case 48:
									keyStates [0] = isPressMode (keyTypes [i]);
									break;
								case 49:
									keyStates [1] = isPressMode (keyTypes [i]);
									break;
								case 50:
									keyStates [2] = isPressMode (keyTypes [i]);
									break;
								case 51:
									keyStates [3] = isPressMode (keyTypes [i]);
									break;
								case 52:
									keyStates [4] = isPressMode (keyTypes [i]);
									break;
								case 53:
									keyStates [5] = isPressMode (keyTypes [i]);
									break;
								case 54:
									keyStates [6] = isPressMode (keyTypes [i]);
									break;
								case 55:
									keyStates [7] = isPressMode (keyTypes [i]);
									break;
								case 56:
									keyStates [8] = isPressMode (keyTypes [i]);
									break;
								case 57:
									keyStates [9] = isPressMode (keyTypes [i]);
									break;
							}
						}

						// Take a snapshot of the current key states

						System.arraycopy (keyStates, 0, heldKeys, 0, heldKeys.length);

						// We clear the key event stack when the key capture has been completed
						keyCount = 0;
					}
					if (firings > 0)
					{
						dispatchPressed (fire, fireTimes, firings);
					}
					if (holds > 0)
					{
						dispatchRepeated (hold, holdTimes, holds);
					}
					if (releases > 0)
					{
						dispatchReleased (release, releaseTimes, releases);
					}
					dispatchKeyStates (heldKeys);

					Message[] messageQueue;

					// We buffer the queued messages so the queue is not locked while they are handled

					synchronized (this)
					{
						messageQueue = new Message[messages.size ()];
						messages.copyInto (messageQueue);
						messages.removeAllElements ();
					}
					if (messageQueue.length > 0)
					{
						fireMessages (messageQueue);
					}
					// Poll the message source associated with the app shell, if any

					MessageSource messageSource;
					if ((messageSource = app.controller) != null)
					{
						if ((messageQueue = messageSource.drain ()).length > 0)
						{
							deliverMessages (messageQueue);
						}
					}
					// Update the engine state

					updateWidgets ();
					state = 4;

					// With dirtyRects set, the whole frame is still rendered, but only those
					// rectangles (x, y, width, height) are flushed; with null the whole screen is
					// flushed.
					if (dirtyRects != null)
					{
						renderFrame (getGraphics ());
						for (int i = 0; i < dirtyRects.length; i++)
						{
							flushGraphics (dirtyRects[i][0], dirtyRects[i][1], dirtyRects[i][2], dirtyRects[i][3]);
						}
					} else
					{
						renderFrame (getGraphics ());
						flushGraphics ();
					}

					state = 5;

					// Call onExit() on the widgets waiting for it

					suspendWidgets ();

					stopWidgets ();

					unloadWidgets ();

					removeDeadWidgets ();

					// Sleep for the rest of the frame period, or just yield if the frame took too long

					long lloop = System.currentTimeMillis ();
					try
					{
						// Sleeps for the rest of frameDelay, e.g. a 20 ms frame sleeps 30 ms at
						// the 50 ms default; frames longer than frameDelay only yield.
						if (lloop -
										startTime < frameDelay)
						{
							Thread.sleep (frameDelay - (lloop - startTime));
							continue;
						}
						Thread.yield ();
					} catch (InterruptedException ie)
					{
						System.err.println (ie);
					}
				} catch (Throwable t)
				{
					// Log the error and go on with the next frame

					System.err.println (t);
					t.printStackTrace ();
				}
			}
		} catch (Throwable t)
		{
			// Mark the loop as finished and wake up any waiting threads

			synchronized (this)
			{
				// State 6 means another pass is already finishing the loop.
				if (state == 6)
				{
					return;
				}
				state = 6;
				notifyAll ();
			}

			unloadWidgets ();

			removeDeadWidgets ();

			// State 1 marks the loop as stopped after widgets in state 6 or 7 have been unloaded
			// and removed.
			state = 1;
			return;
		}

		// Mark the loop as finished and wake up any waiting threads

		synchronized (this)
		{
			if (state == 6)
			{
				return;
			}
			state = 6;
			notifyAll ();
		}

		unloadWidgets ();

		removeDeadWidgets ();

		state = 1;
	}

	/**
	 * Creates a game loop thread and launches it.
	 */
	public final void startLoop ()
	{
		// Start the loop thread

		new Thread (this).start ();
	}

	/**
	 * Queues an exit request for the main loop.
	 */
	public final void requestStop ()
	{
		// Trigger an exit from the main loop

		postAction (1);
	}

	/**
	 * Records a new key event with the given code and type, timestamped with the current time.
	 * 
	 * @param keyCode_
	 *            The specific key code tripped by the event
	 * @param keyType_
	 *            Type of event triggered on the key
	 */
	private final synchronized void recordKey (int keyCode_, int keyType_)
	{
		// Snapshot the current time and capture the key event

		lastActivityTime = System.currentTimeMillis ();
		// The buffers hold 10 events; an eleventh key event before the loop drains them throws
		// ArrayIndexOutOfBoundsException, which keyPressed, keyRepeated and keyReleased catch and
		// log, so that event is lost.
		keyCodes[keyCount] = keyCode_;
		keyTypes[keyCount] = keyType_;
		// We use the current system time to timestamp the event

		keyTimes[keyCount] = System.currentTimeMillis ();
		keyCount++;
	}

	/**
	 * Clears the pending key capture buffer and the key states.
	 */
	public final synchronized void clearKeys ()
	{
		keyCount = 0;
		for (int i = 0; i < keyStates.length; i++)
		{
			keyStates[i] = false;
		}
	}

	/**
	 * Logs a new keypress with the given code. See recordKey() for details.
	 * 
	 * @param keyCode_
	 *            Code of the key that was pressed
	 */
	public final void keyPressed (int keyCode_)
	{
		try
		{
			recordKey (keyCode_, 1);
		} catch (Throwable e)
		{
			System.err.println (e);
			e.printStackTrace ();
		}
	}

	/**
	 * Logs a new repeated (key held) key action with the given code. See recordKey() for details.
	 * 
	 * @param keyCode_
	 *            Code of the key that generated the event
	 */
	public final void keyRepeated (int keyCode_)
	{
		try
		{
			recordKey (keyCode_, 2);
		} catch (Throwable e)
		{
			System.err.println (e);
			e.printStackTrace ();
		}
	}

	/**
	 * Logs a new key release with the given code. See recordKey() for details.
	 * 
	 * @param keyCode_
	 *            Code of the key that was released
	 */
	public final void keyReleased (int keyCode_)
	{
		try
		{
			recordKey (keyCode_, 3);
		} catch (Throwable e)
		{
			System.err.println (e);
			e.printStackTrace ();
		}
	}

	/**
	 * Queues a message for processing in the next frame.
	 * 
	 * @param message_
	 *            Message to queue
	 */
	public final synchronized void postMessage (Message message_)
	{
		// Queue the message for processing in the event thread

		messages.addElement (message_);
	}

	/**
	 * Queues an action for processing in the next frame.
	 * 
	 * @param action_
	 *            Action to queue
	 */
	public final synchronized void postAction (int action_)
	{
		// Queue the action for processing in the event thread

		pendingActions.addElement (new Integer (action_));
	}

	/**
	 * Show notify event handler; if the canvas was hidden, cancels the scheduled task, restarts the application and
	 * clears the keys.
	 */
	public void showNotify ()
	{
		synchronized (this)
		{
			// Only a show after hideNotify restarts the application; the first show after
			// construction does nothing.
			if (!paused)
			{
				return;
			}
			paused = false;
		}
		if (timerTask != null)
		{
			timerTask.cancel ();
			timerTask = null;
		}
		try
		{
			app.startApp ();
		} catch (MIDletStateChangeException e)
		{
			e.printStackTrace ();
		}
		clearKeys ();
	}

	/**
	 * Hide notify event handler; sets the paused flag and pauses the application.
	 */
	public void hideNotify ()
	{
		synchronized (this)
		{
			paused = true;
		}
		app.pauseApp ();
	}

	/**
	 * Returns the graphics context for this canvas.
	 * 
	 * @return the canvases current graphics context
	 */
	public final Graphics getGraphics ()
	{
		// If the graphics context has not yet been initialized, we do so

		if (graphics == null)
		{
			// The graphics context is fetched once and reused for every frame.
			graphics = super.getGraphics ();
		}

		// Return the core graphics context for drawing to the backbuffer

		return graphics;
	}

	/**
	 * Return the width of the canvas in pixels.
	 * 
	 * @return width in pixels of the canvas
	 */
	public final int getWidth ()
	{
		// Return the width in pixels of the canvas

		return super.getWidth ();
	}

	/**
	 * Return the height of the canvas in pixels.
	 * 
	 * @return the height in pixels of the canvas
	 */
	public final int getHeight ()
	{
		// Return the height in pixels of the canvas

		return super.getHeight ();
	}

	public static void lightsOn ()
	{
		try
		{
			DeviceControl.setLights (0, 100);
		} catch (Exception e)
		{
			// Ignore failures to set the lights
		}

	}

	public static final void lightsOff ()
	{
		try
		{
			DeviceControl.setLights (0, 0);
		} catch (Exception e)
		{
			// Ignore failures to set the lights
		}

	}

	/**
	 * Maps the digit keys 2, 4, 5, 6 and 8 to the up, left, fire, right and down key codes.
	 */
	private int mapKeyCode (int keyCode_)
	{
		int keyCode = keyCode_;
		switch (keyCode_)
		{
			case 50:
				keyCode = -1;
				break;
			case 52:
				keyCode = -3;
				break;
			// Key 5 becomes the fire key code.
			case 53:
				keyCode = -5;
				break;
			case 54:
				keyCode = -4;
				break;
			case 56:
				keyCode = -2;
				break;
		}

		// We return the new key code if one was found, else the same code we received as an argument

		return keyCode;
	}

	/**
	 * Returns a copy of the key states in which each held digit key of keyPairs is replaced by its paired key.
	 */
	private boolean[] mapKeyStates (boolean[] keyStates_)
	{
		boolean[] keyStates = new boolean[keyStates_.length];
		System.arraycopy (keyStates_, 0, keyStates, 0, keyStates_.length);
		// Several digit keys can be held together; each sets its own paired key, e.g. holding 2
		// and 6 gives up and right at once.
		for (int i = 0; i < keyPairs.length; i++)
		{
			// If event on given key

			if (keyStates_ [keyPairs [i][0]])
			{
				// Set the paired key instead

				keyStates[keyPairs[i][1]] = true;

				// The digit is cleared so a full-screen widget sees only the paired key, not both.
				keyStates [keyPairs [i][0]] = false;
			}
		}
		return keyStates;
	}
}
