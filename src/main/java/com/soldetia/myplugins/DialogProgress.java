/*
 * Builds the dialog once in the constructor and reuses it. show zeroes the bar before each
 * display, setProgress moves it, and the cancel button is the only user control that closes it.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;

import com.soldetia.crm.R;

/**
 * 下载进度对话框，进度 0-100，取消按钮通知 OnCancel
 */
public class DialogProgress {
    private final Dialog dialog;
    private final ProgressBar progressBar;

    public interface OnCancel {
        void onCancel();
    }

    public DialogProgress(Activity activity, final OnCancel onCancel) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_progress);
        // Not cancelable, so the back key cannot close the dialog without OnCancel being told.
        dialog.setCancelable(false);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closed.
                dialog.dismiss();
                onCancel.onCancel();
            }
        });
    }

    public void show() {
        // Resetting here keeps a reused dialog from opening at the last job's progress.
        progressBar.setProgress(0);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
