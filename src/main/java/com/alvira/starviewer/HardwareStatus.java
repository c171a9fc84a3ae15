/*
 * Hardware state values for a head; HeadInfo initialises status to hardwareOk.
 */
package com.alvira.starviewer;

enum HardwareStatus {
	hardwareOk,
	hardwareNeedLoad,
	hardwareUnknown,
	hardwareFailed,
	hardwareUnsupported,
}
