/*
 * States of an over-the-air update, from idle through password, download, install and finish to
 * failure or cancellation.
 */
package com.pelnelio.bgxpress;

public enum OTA_Status {
    Invalid,
    Idle,
    Password_Required,
    Downloading,
    Installing,
    Finishing,
    Finished,
    Failed,
    UserCanceled
}
