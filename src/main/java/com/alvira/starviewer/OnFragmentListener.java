/*
 * Callbacks a fragment uses to report saved head settings and configuration changes to its host.
 */
package com.alvira.starviewer;

public interface OnFragmentListener {

    void OnSaveSettings(HeadSetting setting, int selection);
    void OnConfigurationChanged();
}
