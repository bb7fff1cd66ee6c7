/*
 * Stand-in for the phone's Nokia UI API class DeviceControl, which no registry serves. The
 * emulator has no backlight, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
