/*
 * Listener interface with callbacks for the measurement head detaching and attaching.
 */
package com.alvira.starviewer;

public interface CommDriverEvents {
    void HeadDetached();
    void HeadAttached();
}
