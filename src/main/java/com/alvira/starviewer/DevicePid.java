/*
 * Maps each known device model to its numeric product ID, which getValue returns.
 */
package com.alvira.starviewer;

enum DevicePid
{
	vega(0x334),
	sla(0x500),
	starBright(0x346),
	juno(0x777),
	junoPlus(0x502),
	starBright_1919r(0xe346);
	
	private final int pid;

	DevicePid(int _pid)
	{
		pid = _pid;
	}

	public int getValue()
	{
		return pid;
	}
}
