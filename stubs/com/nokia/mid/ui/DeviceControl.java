/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves. Only the member
 * the game calls is here; the emulated phone has no lights to set, so the call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
