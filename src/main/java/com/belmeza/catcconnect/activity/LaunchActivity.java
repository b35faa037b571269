/*
 * Shows a splash screen for three seconds, then runs LaunchActivityTask. When the task reports
 * completion through the callback, the activity opens the screen matching the stored "state"
 * preference: "0" for registration, "1" for token entry and "2" for the main screen.
 */
package com.belmeza.catcconnect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.belmeza.catcconnect.CATCClient;
import com.belmeza.catcconnect.R;
import com.belmeza.catcconnect.model.Preference;
import com.belmeza.catcconnect.task.LaunchActivityTask;

public class LaunchActivity extends AppCompatActivity implements LaunchActivityTask.LaunchActivityTaskCallback {

    /**
     * Delay in milliseconds before the background task starts: 3000 ms gives three seconds of
     * splash.
     */
    private static int SPLASH_TIME_OUT = 3000;
    protected Runnable postDelayedAction;

    private Context c = this;

    private void getConfig(Activity activity) {
        CATCClient.getInstance().getConfig(activity);
    }

    private void launchFunction() {
        String state = Preference.loadPreference(c.getApplicationContext(), "state");

        if ("0".equals(state)) {
            Intent intent = new Intent(this, RegisterPageActivity.class);
            startActivity(intent);
            finish();
        } else if ("1".equals(state)) {
            Intent intent = new Intent(this, AuthenticationPageActivity.class);
            startActivity(intent);
            finish();
        } else if ("2".equals(state)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Preference.savePreference(getApplicationContext(), "state", "0");
            launchFunction();
        }
    }

    /**
     * Interface method for LaunchActivityTask
     **/
    @Override
    public void OnLaunchActivityTaskCompleted() {
        launchFunction();
    }

    private final Handler handler = new Handler();
    private Runnable startBackgroundTasks = new Runnable() {
        @Override
        public void run() {
            LaunchActivityTask task = new LaunchActivityTask(LaunchActivity.this);
            task.setListener(LaunchActivity.this);
            task.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The task starts only after the splash delay, and onDestroy removes the pending runnable,
        // so leaving early never starts it.
        handler.postDelayed(startBackgroundTasks, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startBackgroundTasks);
    }

}
