/*
 * Keeps at most one progress dialog per helper. It is built on the first show with a loading
 * message and cannot be cancelled, and it is shown only if not already up, so repeated show calls
 * don't stack. Dismissing does nothing before the first show. The helper also opens a date picker
 * preset to today.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.support.annotation.StringRes;

import com.weldaza.points6.R;

import java.util.Calendar;

// One progress dialog per screen (show/dismiss are the same as the progress calls) and a date picker
public class DialogHelper {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        showProgressDialog();
    }

    public void dismiss() {
        dismissProgressDialog();
    }

    public boolean isShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_dialog_loading_message));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public DatePickerDialog showDatePickerDialog(@StringRes int title, DatePickerDialog.OnDateSetListener listener) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }
}
