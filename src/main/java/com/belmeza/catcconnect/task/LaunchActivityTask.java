/*
 * Runs CATCClient's getConfig for the activity on a background thread and then calls the listener
 * on the main thread. The listener must be set with setListener before the task finishes.
 */
package com.belmeza.catcconnect.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.belmeza.catcconnect.CATCClient;

/**
 * Starts the configuration fetch off the main thread, then tells its listener on the main thread.
 */
public class LaunchActivityTask extends AsyncTask<Void, Void, Void> {

    public interface LaunchActivityTaskCallback {
        void OnLaunchActivityTaskCompleted();
    }

    private Activity activity;
    private LaunchActivityTaskCallback listener;

    public LaunchActivityTask(Activity activity) {
        this.activity = activity;
    }

    public void setListener(LaunchActivityTaskCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only the configuration call runs here; the task returns no result.
        CATCClient.getInstance().getConfig(activity);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Calls the listener with no argument, so it gets no result from the task.
        listener.OnLaunchActivityTaskCompleted();
    }
}
