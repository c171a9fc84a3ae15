/*
 * Drives importing measurements from a device log over Bluetooth LE through three background tasks
 * and one dialog. startImportLog runs LogAsyncTask, which calls StartLog, records the available
 * line count and, on success, opens the count dialog. The dialog's first button launches
 * LogTakeMeasurementsAsyncTask to import the chosen number of lines and then swaps itself for a
 * "Save Log" button. That button runs FinishLogAsyncTask to close the log file and resumes
 * measuring. A LogAsyncTask failure and a failed launch of the import both show a toast and resume
 * measuring; a failed import only shows a toast.
 */
package com.alvira.starviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LogImport  {

    /**
     * Line count written by LogAsyncTask in the background and read by the count dialog's button;
     * startImportLog resets it to 0 first.
     */
    public int mLogMaxLines;
    BluetoothLeDriver mBluetoothLeDriver;
    MainActivity mMainActivity;

    public  LogImport (BluetoothLeDriver bluetoothLeDriver,MainActivity mainActivity){
        mMainActivity = mainActivity;
        mBluetoothLeDriver = bluetoothLeDriver;

    }

    public void startImportLog ()
    {
        try {
            mLogMaxLines = 0;
            LogAsyncTask logAsyncTask = new LogAsyncTask();
            logAsyncTask.execute();
        }
        catch (Exception ex){

        }
    }


    public void showLogDialog(final BluetoothLeDriver mBluetoothLeDriver) {
        final AlertDialog alertDialog;
        final EditText input = new EditText(mMainActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("100");
        // The negative button gets a null listener here and its real listener is attached after
        // show(). getButton returns null until the dialog is shown, and a listener set on the
        // Button itself keeps the dialog open on invalid input.
        alertDialog = new AlertDialog.Builder(mMainActivity)
                .setNegativeButton(R.string.get_log_measurements, null).create();
        alertDialog.setTitle(R.string.ns_menu_log);
        alertDialog.setView(input);
        alertDialog.setMessage(mMainActivity.getString(R.string.log_enter_number));
        // This button starts invisible and is revealed only after an import has been launched.
        // Clicking it closes the log file in the background, shows the success toast without
        // waiting for that task, and restarts measuring.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save Log",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FinishLogAsyncTask finishLogAsyncTask = new FinishLogAsyncTask();
                        finishLogAsyncTask.execute();
                        Toast.makeText(mMainActivity, "Save Log Succeeded", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        mMainActivity.StartMeasuring();
                    }
                });
        // Back presses and outside touches cannot dismiss the dialog, so it ends only through its
        // buttons or the failure path.
        alertDialog.setCancelable(false);
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editText = input.getText().toString();
                // A count is accepted only if StartLog reported a positive line count and the
                // field is not empty. The count must be in 1..32768 inclusive; one too long for
                // an int is out of that range too.
                if ((mLogMaxLines > 0) && !editText.equals("")) {
                    int inputNumber;
                    try {
                        inputNumber = Integer.parseInt(editText);
                    } catch (NumberFormatException e) {
                        inputNumber = 0;
                    }
                    if ((inputNumber > 0) && (inputNumber <= 32768)) {
                        try {
                            // Example: "250" passes the check and imports 250 lines. editText is
                            // parsed again here, giving the same value as inputNumber.
                            LogTakeMeasurementsAsyncTask logImportAsyncTask = new LogTakeMeasurementsAsyncTask(Integer.parseInt(editText));
                            logImportAsyncTask.execute();
                            // Once an import starts, the import button is hidden and Save Log is
                            // shown, so no second import can be launched from this dialog.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                        }
                        catch (Exception ex){
                            alertDialog.dismiss();
                            FinishLogAsyncTask finishLogAsyncTask = new FinishLogAsyncTask();
                            finishLogAsyncTask.execute();
                            Toast.makeText(mMainActivity, R.string.log_import_failed, Toast.LENGTH_LONG).show();
                            mMainActivity.StartMeasuring();
                        }

                    } else {
                        input.setError("please enter a number between 1-32768");
                    }
                } else {
                    input.setError("please enter a number between 1-32768");
                }
            }
        });
        // Initial state: only the import button is visible.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
    }

    /**
     * Imports mNumLines log lines in the background behind a non-cancelable progress dialog,
     * turning any exception into a false result and a toast.
     */
    private class LogTakeMeasurementsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private AlertDialog mDialog;
        private int mNumLines;

        public LogTakeMeasurementsAsyncTask(int numLines){
            mDialog = new ProgressDialog(mMainActivity);
            mNumLines = numLines;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(mMainActivity.getString(R.string.log_import_in_progress));
            mDialog.setTitle(R.string.ns_menu_log);
            mDialog.show();
            mDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
                try {
                    mBluetoothLeDriver.importFromLog(mNumLines);
                    return true;
                } catch (Exception e) {
                    Util.log(mMainActivity.getString(R.string.log_import_failed));
                    return false;
                }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                mDialog.dismiss();
            }
            else {
                mDialog.dismiss();
                Toast.makeText(mMainActivity, R.string.log_import_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the log file in the background; its result is not acted on.
     */
    private class FinishLogAsyncTask extends AsyncTask<Void, Void, Boolean> {
        public FinishLogAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mBluetoothLeDriver.closeLogFile();
                return true;
            } catch (Exception e) {
                Util.log(mMainActivity.getString(R.string.log_import_failed));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){

            }
            else {

            }
        }
    }


    /**
     * Starts logging and stores the available line count in mLogMaxLines. On success it opens the
     * count dialog, and on failure it shows a toast and measuring resumes.
     */
    private class LogAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private AlertDialog dialog;

        public LogAsyncTask() {
            dialog = new ProgressDialog(mMainActivity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(mMainActivity.getString(R.string.log_import_in_progress));
            dialog.setTitle(R.string.ns_menu_log);
            dialog.show();
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the UI thread; onPostExecute opens the count dialog only when this call
                // returned without throwing.
                mLogMaxLines = mBluetoothLeDriver.StartLog(mMainActivity);
                return true;
            } catch (Exception e) {
                Util.log(mMainActivity.getString(R.string.log_import_failed));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                dialog.dismiss();
                showLogDialog(mBluetoothLeDriver);
                Util.log(mMainActivity.getString(R.string.log_import_failed));
            }
            else{
                Toast.makeText(mMainActivity, R.string.log_import_failed, Toast.LENGTH_LONG).show();
                dialog.dismiss();
                mMainActivity.StartMeasuring();
            }
        }
    }
}
