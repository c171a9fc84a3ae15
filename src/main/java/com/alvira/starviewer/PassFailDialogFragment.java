/*
 * Builds a dialog that shows the stored pass/fail limits, switches and the head's units, and lets
 * the user change them. Save copies the fields back into the same PassFailData, stores it through
 * a new ConfigurationManager and calls the host, which must implement OnFragmentListener. Close
 * drops the changes.
 */
package com.alvira.starviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

/**
 * Edits the pass/fail limits, saves them with ConfigurationManager and tells the host through
 * OnFragmentListener.OnConfigurationChanged.
 */
public class PassFailDialogFragment extends DialogFragment {

    /**
     * The units travel in the fragment arguments so they survive the fragment being recreated.
     */
    private static final String ARG_UNITS = "units";

    static PassFailDialogFragment newInstance(String units) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_UNITS, units);
        PassFailDialogFragment fragment = new PassFailDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh manager reads the stored values, so the dialog opens with whatever was last
        // saved.
        final ConfigurationManager configuration = new ConfigurationManager();
        final ConfigurationManager.PassFailData data = configuration.getPassFailData();
        String units = getArguments().getString(ARG_UNITS);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pass_fail, null);
        final CustomEditPassfail min = view.findViewById(R.id.passFailMin);
        final CustomEditPassfail max = view.findViewById(R.id.passFailMax);
        final Switch active = view.findViewById(R.id.passFailActive);
        final Switch beep = view.findViewById(R.id.passFailBeep);
        min.setLimit(getString(R.string.pass_fail_min), data.mPassFailMin, units);
        max.setLimit(getString(R.string.pass_fail_max), data.mPassFailMax, units);
        active.setChecked(data.mPassFailActive);
        beep.setChecked(data.mPassFailBeep);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_pass_fail)
                .setView(view)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Min and max are stored as entered, with no check that min is not above max.
                    data.mPassFailMin = min.getLimit();
                    data.mPassFailMax = max.getLimit();
                    data.mPassFailActive = active.isChecked();
                    data.mPassFailBeep = beep.isChecked();
                    configuration.setPassFailData(data);
                    ((OnFragmentListener) getActivity()).OnConfigurationChanged();
                })
                .create();
    }
}
