/*
 * Builds a head description by parsing two device replies, HI first and then HT. The HI reply
 * yields a type code, a serial number, a fixed 12-character name and a hexadecimal status word
 * whose bits set capabilities. The HT reply can then override the type and mark the head
 * programmable or track-capable. Any reply the patterns do not match raises
 * CommunicationException.
 */
package com.alvira.starviewer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeadInfo  {
    String romVersionString;
    int romVersion;
    String headSerialNumber;
    String headName;
    HeadType headType;
    Boolean hasEnergyCapability;
    HardwareStatus status;
    Boolean hasTrackCapability = false;
    Boolean programmable;
    int maxTemprature;
    BeamTrackInfo mBeamTrackInfo = null;

    public BeamTrackInfo BeamTrackInfo() {
        return mBeamTrackInfo;
    }

    HeadInfo (HeadInfoResponses responses) throws CommunicationException {
        hasEnergyCapability = false;
        hasTrackCapability = false;
        headType = HeadType.headUnsupported;
        programmable = false;
        romVersion = 0;
        status = HardwareStatus.hardwareOk;
        maxTemprature = 0;

        // Matches "*", a two-letter type code, a serial, exactly 12 characters of name and the
        // status token, separated by whitespace.
        String sHead = "\\*\\s*(\\p{Alpha}{2})\\s+(\\S+)\\s+(.{12})\\s+(\\S+)";

        Util.log("HeadInfo. Responses.hiResponse=" + responses.hiResponse);
		Matcher matcher = Pattern.compile(sHead).matcher(responses.hiResponse);
		if (!matcher.find()) {
            Util.log("HeadInfo. bad response, Thread num =" + Thread.currentThread().getId());
			throw new CommunicationException();
		}
        for (int i = 0; i <= matcher.groupCount(); ++i) {
            Util.log("Regex[HI]. matcher.group[" + i + "] = " + matcher.group(i));
        }
		String head = matcher.group(1);
		if (head.equals("XX")) headType = HeadType.headNone;
		else if (head.equals("TH")) headType = HeadType.headTH;
		else if (head.equals("SI")) headType = HeadType.headPD;
		else if (head.equals("PY")) headType = HeadType.headPE;
		else if (head.equals("NJ")) headType = HeadType.headNJ;
		else if (head.equals("ZZ")) headType = HeadType.headUnsupported;
		else {
			headType = HeadType.headUnsupported;
		}
		headSerialNumber = matcher.group(2);
		headName = matcher.group(3).trim();
        // Status is hex: "12" gives 18, which has bit 2 (energy) and bit 16 set. A non-hex token
        // throws NumberFormatException.
        long status = Long.parseLong(matcher.group(4), 16);

		hasEnergyCapability = (status & 2) > 0;
		// Bit 16 only changes the type when the HI code gave headTH.
		if (headType == HeadType.headTH && (status & 16) > 0)
			headType = HeadType.headRP;

        Util.log("HeadInfo. Responses.htResponse=" + responses.htResponse);
        sHead = "\\*\\s*(\\p{Alpha}{2})";

		matcher = Pattern.compile(sHead).matcher(responses.htResponse);
		if (!matcher.find()) {
            Util.log("HeadInfo. HT bad response");
			throw new CommunicationException();
		}
        for (int i = 0; i <= matcher.groupCount(); ++i) {
            Util.log("Regex[HT]. matcher.group[" + i + "] = " + matcher.group(i));
        }
		head = matcher.group(1);
		// Only CP and BT change anything here; any other code keeps the type and flags derived
		// from HI.
		if (head.equals("CP")) {
            Util.log("HT=CP");
            headType = HeadType.headPyroCP;
            programmable = true;
		} else if (head.equals("BT")) {
            Util.log("HT=BT");
            headType = HeadType.headThermoBT;
            programmable = true;
            hasTrackCapability = true;
        }
    }
}
