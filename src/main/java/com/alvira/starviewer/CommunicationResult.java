/*
 * Lists the outcomes that a communication step can report through CommunicationException.
 */
package com.alvira.starviewer;

enum CommunicationResult
{
	ok, headNone, headUnsupported, deviceDisconnected, devicePermissionNotGranted, deviceUnsupported, deviceUnsupportedVersion, connectionError, saveConfiguration
};
