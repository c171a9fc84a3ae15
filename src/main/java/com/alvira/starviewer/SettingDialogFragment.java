/*
 * Shows a parcelled copy of a HeadSetting as a single-choice list and keeps the chosen index in
 * mSelection. Settings that can be modified get a number field with a hint built from the
 * setting's wavelength limits. The Save button is added only for enabled settings; it checks a
 * typed wavelength, applies it to the copy, then passes the copy and the index to the host through
 * OnFragmentListener.
 */
package com.alvira.starviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shows one head setting, handed over as a Parcelable, and answers the host's
 * OnFragmentListener.OnSaveSettings with the chosen value.
 */
public class SettingDialogFragment extends DialogFragment {

    private static final String ARG_SETTING = "setting";
    /**
     * Starts at the setting's current index and changes with each tap in the list.
     */
    private int mSelection;

    static SettingDialogFragment newInstance(HeadSetting setting) {
        // The dialog works on a parcelled copy, so choosing sends nothing to the head.
        Parcel parcel = Parcel.obtain();
        setting.writeToParcel(parcel, 0);
        // The position is rewound so the copy is read from the start of what was just written.
        parcel.setDataPosition(0);
        HeadSetting copy = HeadSetting.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been built from it.
        parcel.recycle();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_SETTING, copy);
        SettingDialogFragment fragment = new SettingDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final HeadSettingData setting = getArguments().getParcelable(ARG_SETTING);
        mSelection = setting.CurrentIndex();
        // Always created, but shown only for modifiable settings; an empty field means no
        // wavelength change.
        final EditText wavelength = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(setting.Name())
                .setSingleChoiceItems(setting.Values().toArray(new String[0]), mSelection,
                        (dialog, which) -> mSelection = which)
                .setNegativeButton(R.string.close, null);
        if (setting.CanModify()) {
            wavelength.setInputType(InputType.TYPE_CLASS_NUMBER);
            wavelength.setHint(getString(R.string.wavelength_hint, setting.MinWavelenght(), setting.MaxWavelenght()));
            builder.setView(wavelength);
        }
        if (setting.Enabled()) {
            builder.setPositiveButton(R.string.save, (dialog, which) -> {
                String typed = wavelength.getText().toString();
                // With an empty field only the selection is sent; with min 400 and max 700, typing
                // 350 shows the hint as a toast and returns without calling the host.
                if (!typed.isEmpty()) {
                    int value = Integer.parseInt(typed);
                    if (value < setting.MinWavelenght() || value > setting.MaxWavelenght()) {
                        Toast.makeText(getActivity(), wavelength.getHint(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Modifies the copy, so the host sees a wavelength other than -1 and applies
                    // it in place of the index.
                    setting.Modify(value);
                }
                ((OnFragmentListener) getActivity()).OnSaveSettings(setting, mSelection);
            });
        }
        return builder.create();
    }
}
