/*
 * A Driver subclass that answers every command from a parsed Meter script and records what was
 * sent. Opening, sending and closing a connection all report success without doing anything.
 * StartMeasuring only builds the head, so head settings and reading parsing can be tested without
 * any activity or transport.
 */
package com.alvira.starviewer;

import com.alvira.starviewer.meter.Meter;

/**
 * A driver whose transport is the stand-in meter itself, for the rules under the drivers.
 */
class ScriptDriver extends Driver {
    /**
     * Package-visible so that tests can read the commands the driver sent.
     */
    final Meter meter;

    ScriptDriver(String script) {
        // No device object is passed, since the answers come from the script.
        super(null);
        meter = Meter.parse(script);
    }

    @Override
    protected String ExecuteCommand(String command) {
        // CRLF is appended, so each answer ends the way the identification answers in
        // ReadingRulesTest do.
        return meter.answer(command) + "\r\n";
    }

    @Override
    protected void CloseConnection() {
    }

    @Override
    protected boolean ExecuteContinuesSend() {
        return true;
    }

    @Override
    protected boolean InitConnection() {
        return true;
    }

    @Override
    public boolean IsDeviceAttached() {
        return true;
    }

    @Override
    public Boolean StartMeasuring() throws CommunicationException {
        // Only the head is built; no continuous stream is started.
        createHead();
        return true;
    }

    @Override
    public Object GetDevice() {
        return null;
    }

    @Override
    public void SetDevice(Object device) {
    }
}
