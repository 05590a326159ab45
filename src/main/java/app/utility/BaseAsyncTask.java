/*
 * Shows a non-cancelable progress dialog on the main thread before the background work and hides
 * it after, so subclasses that override onPostExecute must call super to remove it.
 */
package app.utility;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

/**
 * Background work with a progress dialog over the given activity while it runs.
 */
public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {
    private final FragmentActivity activity;
    private ProgressDialogFragment progressDialog;

    public BaseAsyncTask(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // A failure to show is logged and the work still runs.
        try {
            progressDialog = new ProgressDialogFragment();
            progressDialog.setCancelable(false);
            progressDialog.show(activity.getSupportFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null)
            progressDialog.hide();
    }
}
