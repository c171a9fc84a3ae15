/*
 * Reads two response strings from a device into short name, firmware version, serial number and
 * full name. It throws CommunicationException if either response is empty, starts with neither '*'
 * nor '?', or does not match its pattern. The three Is...Device checks then test the start of
 * fullName, ignoring case.
 */
package com.alvira.starviewer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo 
{
	// For example: *OE V01.04
	// 'OE' - device short name
	// V01.04 firmware version
	String shortName;
	String fullName;
	String version;
	String serialNumber;

	DeviceInfo(String veResponse, String iiResponse) throws CommunicationException
	{
		// *  OE   V01.04
		Util.log("DeviceInfo. veResponse=" + veResponse);
		// Run before charAt(0), so an empty response throws CommunicationException instead of an
		// index error.
		if (veResponse.length() == 0) throw new CommunicationException();
		if (veResponse.charAt(0) != '*' && veResponse.charAt(0) != '?') throw new CommunicationException();
		// The version is the run of non-space characters after the two capitals, with or without
		// spaces between them.
		Pattern p = Pattern.compile("\\*\\s*([A-Z]{2})\\s*(\\S+)");
		Matcher m = p.matcher(veResponse);
		if (!m.find())
		{
			Util.log("DeviceInfo. veResponse. Failed");
			throw new CommunicationException();
		}

		shortName = m.group(1);
		version = m.group(2);
		Util.log("DeviceInfo. shortName=" + shortName);
		Util.log("DeviceInfo. version=" + version);
		
		// *  85632 OEM100 Quasar
		// *  93345 AR501-M
		if (iiResponse.length() == 0) throw new CommunicationException();
		if (iiResponse.charAt(0) != '*' && iiResponse.charAt(0) != '?') throw new CommunicationException();		
		// Needs three whitespace-separated tokens after '*': the first is skipped, the second
		// becomes serialNumber and the third fullName, so a response with only two tokens throws.
		p = Pattern.compile("\\*\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)"); 
		m = p.matcher(iiResponse);
		if (!m.find()) 
		{
			Util.log("DeviceInfo. iiResponse. Failed");
			throw new CommunicationException();
		}
		else
		{
			serialNumber = m.group(2);
			fullName = m.group(3);
			Util.log("DeviceInfo. serialNumber=" + serialNumber);
			Util.log("DeviceInfo. fullName=" + fullName);
		}
	}
		
	boolean IsQuasarDevice()
	{
		return fullName.toUpperCase().startsWith("QUASAR");
	}
	boolean IsArielDevice()
	{
		// Case-insensitive prefix test, so any full name starting with "ar" counts.
		return fullName.toUpperCase().startsWith("AR");
	}
	boolean IsJunoDevice()
	{
		return fullName.toUpperCase().startsWith("JUNO");
	}
}
