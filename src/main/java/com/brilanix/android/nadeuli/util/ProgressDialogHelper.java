/*
 * Shows a progress dialog built from the progress_dialog layout, with a bar, a count text and a
 * percent text. The progress and message setters post their work through a main-looper handler, so
 * worker threads can call them. setMax and show act directly on the caller's thread. initDialog
 * creates and shows the dialog, and setCancelable(false) stops back presses and outside touches
 * from closing it.
 */
package com.brilanix.android.nadeuli.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import com.brilanix.android.nadeuli.R;

public class ProgressDialogHelper {

    private TextView percentText;
    private TextView countText;
    private ProgressBar progressBar;
    private Handler handler;
    public AlertDialog dialog;

    private String messagePrefix = "";
    public int importedTrackId = -1;
    private int max = 100;

    public ProgressDialogHelper(Activity activity, boolean isIndeterminate, DialogInterface.OnClickListener cancelListener) {
        this.initDialog(activity, isIndeterminate, cancelListener);
    }

    private void initDialog(Activity baseActivity, boolean isIndeterminate, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        View dialogView = baseActivity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(dialogView);
        builder.setMessage("");

        // With no listener, the dialog has no Cancel button at all.
        if (cancelListener != null)
            builder.setNegativeButton("Cancel", cancelListener);

        dialog = builder.create();
        dialog.show();

        progressBar = dialog.findViewById(R.id.progress_bar);
        percentText = dialog.findViewById(R.id.progress_percent);
        countText = dialog.findViewById(R.id.progress_count);

        progressBar.setIndeterminate(isIndeterminate);
        if (isIndeterminate) {
            percentText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        }


        handler = new Handler(Looper.getMainLooper());
        dialog.setCancelable(false);
    }

    public ProgressDialogHelper(Activity activity, int max) {
        this.initDialog(activity, false, null);
        this.setMax(max);
    }

    public ProgressDialogHelper(Activity activity) {
        this.initDialog(activity, true, null);
    }

    /**
     * After timeout milliseconds, the showing check and the dismiss run on the main thread.
     * onTimedout runs even if the dialog was already closed, and any exception it throws is logged
     * instead of thrown.
     */
    public void dismissDelayed(int timeout, final Runnable onTimedout) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (onTimedout != null) {
                        onTimedout.run();
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }, timeout);
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public int getMax() {
        return max;
    }

    /**
     * messagePrefix is read at call time, so a later setMessagePrefix does not change messages
     * already posted. Each call replaces the dialog message rather than adding to it.
     */
    public void appendMessage(final String msg) {
        final String text = messagePrefix + msg ;
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(text);
            }
        });
    }

    public void setMessage(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(msg);
            }
        });
    }

    public void setProgress(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(count);
                countText.setText(String.format(Locale.ENGLISH, "%d/%d", count, max));
                // The percent is rounded to the nearest whole number: 1 of 3 gives (100 + 1) / 3 =
                // 33, and 2 of 3 gives (200 + 1) / 3 = 67. A max of 0 shows 0%. The long multiply
                // avoids int overflow for large counts.
                percentText.setText(String.format(Locale.ENGLISH, "%d%%", max > 0 ? (count * 100L + (max / 2)) / max : 0));
            }
        });

    }

    /**
     * Runs on the caller's thread instead of through the handler. The count and percent texts only
     * show the new max after the next setProgress.
     */
    public void setMax(int max) {
        this.max = max;
        progressBar.setMax(max);
    }

    public void setMessagePrefix(String msg) {
        // The prefix becomes a first line above the text of every later appendMessage call.
        this.messagePrefix = msg + "\n";
    }

    public void show() {
        dialog.show();
    }
}
