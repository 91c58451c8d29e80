/*
 * Base for background jobs that show a progress dialog while they run and a timed result dialog
 * afterward. A subclass sets context, titleResId and indeterminate before execute, sets success to
 * true when its work succeeds, and returns an info text that is put into the final message.
 * Progress is published as a pair of values, amount done and total. Cancelling the dialog cancels
 * the task.
 */
package com.ixverex.sales;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.Date;

/** AsyncTask that displays progress with a ProgressDialog. */
abstract class ProgressTask extends AsyncTask<String, Long, String> {

    protected boolean indeterminate;  // as opposed to percent progress
    protected boolean success;
    protected ProgressDialog progressDialog;
    protected Context context;
    protected int titleResId;
    private final int maxProgress = 100;
    private Date startTime;

    @Override
    protected void onPostExecute(String info) {
        progressDialog.dismiss();
        if (success) {
            // Elapsed seconds since onPreExecute; for example, 2500 ms gives 2.5, which is
            // formatted together with the info text.
            double duration = (new Date().getTime() - startTime.getTime())/1000.0;
            String message = String.format(context.getString(R.string.prog_finished), duration, info);
            AppUtils.showInfoDialog(context, titleResId, message);
        } else {
            String message = String.format(context.getString(R.string.prog_failed), info);
            AppUtils.showErrorDialog(context, titleResId, message);
        }
    }

    @Override
    protected void onProgressUpdate(Long ... progresses) {
        // progresses[0] is the amount done and progresses[1] the total; for example, 250 of 1000
        // gives 250 * 100 / 1000 = 25 percent.
        int progressPercent = (int) (progresses[0] * 100L / progresses[1]);
        progressDialog.setProgress(progressPercent);
    }

    @Override
    protected void onPreExecute() {
        startTime = new Date();
        // success is reset before each run, so it stays false unless the subclass sets it.
        success = false;

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(titleResId));
        progressDialog.setIcon(R.drawable.black_sync);
        progressDialog.setMessage(context.getString(R.string.running));

        if (indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(maxProgress);
            // A null number format hides the count text, leaving only the percent.
            progressDialog.setProgressNumberFormat(null);  // Android 3+
        }

        String cancel = context.getString(R.string.cancel);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button labeled cancel and the back-key cancel both call
                        // cancel(true), which interrupts the worker thread; after that, AsyncTask
                        // calls onCancelled instead of onPostExecute.
                        cancel(true);
                    }
                });
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });

        progressDialog.show();
    }

}
