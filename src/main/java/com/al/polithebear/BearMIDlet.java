/*
 * Entry MIDlet that gives the AppShell base a MainCanvas and a LocalizedStrings built with 1, and
 * leaves pausing and starting to the base class.
 */
package com.al.polithebear;

import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppShell;
import unnamed.GameView;
import unnamed.LocalizedStrings;
import unnamed.MainCanvas;

public class BearMIDlet extends AppShell {

	public final GameView createCanvas() {
		return new MainCanvas(this);
	}

	public final LocalizedStrings createStrings() {
		return new LocalizedStrings(1);
	}

	public final void pauseApp() {
		super.pauseApp();
	}

	public final void startApp() throws MIDletStateChangeException {
		super.startApp();
	}
}
