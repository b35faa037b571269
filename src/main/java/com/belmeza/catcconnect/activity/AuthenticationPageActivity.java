/*
 * Lets the user submit a security token to finish registering with the server. logIn validates the
 * field, checks connectivity and disables the form's controls. It then sends appVersion, deviceId
 * and securityToken through CATCClient.authorize on an I/O thread and handles the reply on the
 * main thread. A reply code of "00000" saves state "2" and the token, then opens MainActivity two
 * seconds later; other codes and failures show a red Snackbar and re-enable the form. onDestroy
 * clears compositeDisposable, and typing in the token field clears any validation error.
 */
package com.belmeza.catcconnect.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.belmeza.catcconnect.BuildConfig;
import com.belmeza.catcconnect.CATCClient;
import com.belmeza.catcconnect.R;
import com.belmeza.catcconnect.adapter.JSONAdapter;
import com.belmeza.catcconnect.model.Device;
import com.belmeza.catcconnect.model.Preference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

public class AuthenticationPageActivity extends AppCompatActivity {

    private static final String TAG = AuthenticationPageActivity.class.getSimpleName();
    private Context c = this;

    /**
     * Created in onCreate and holds the authorize subscription; logIn relies on it being non-null.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * The activity's content view, used as the anchor for every Snackbar; set in onCreate after
     * setContentView.
     */
    private View rootView;

    /**
     * Must run after setContentView, because both the EditText lookup here and the watcher's own
     * field initializer call findViewById.
     */
    private void addObserverTextWatcher() {
        EditText editTextSecurityToken = findViewById(R.id.editTextSecurityToken);
        editTextSecurityToken.addTextChangedListener(new MyTextWatcher(editTextSecurityToken));
    }

    @NonNull
    private String getEditTextSecurityToken() {
        // Leading and trailing whitespace is removed, so the trimmed text is what gets validated,
        // sent and stored.
        return ((EditText) findViewById(R.id.editTextSecurityToken)).getText().toString().trim();
    }

    private ProgressBar getProgressBar() {
        return findViewById(R.id.progressBar2);
    }

    private void requestFocus(View view) {
    }

    /**
     * Each early return happens before the controls are disabled, so the form stays usable when
     * validation fails or the device is offline.
     */
    public void logIn(View view) {
        if (!validateToken()) {
            return;
        }

        final ProgressBar progressBar = getProgressBar();
        // The bar is shown before the connectivity check and hidden again on the offline path, so
        // it stays up only while a request is in flight.
        progressBar.setVisibility(View.VISIBLE);

        if (!Device.isConnected(c)) {
            progressBar.setVisibility(View.INVISIBLE);

            Snackbar snackbar = Snackbar.make(
                    rootView,
                    "Your device is offline, please check Wi-Fi and mobile data",
                    Snackbar.LENGTH_LONG
            ).setAction("Action", null);
            View sView = snackbar.getView();
            sView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
            snackbar.show();

            return;
        }

        // The controls stay disabled until onNext or onError re-enables them, which keeps the
        // direct children of the authentication layout from being used meanwhile.
        setViewDisabled();

        Map<String, String> map = new HashMap<>();
        map.put("appVersion", BuildConfig.APP_VERSION);
        map.put("deviceId", Device.getAndroidID(getApplicationContext()));
        map.put("securityToken", getEditTextSecurityToken());

        // subscribeOn moves the network call to an I/O thread, and observeOn brings the callbacks
        // back to the main thread, where views may be touched.
        compositeDisposable.add(CATCClient.getInstance().authorize(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        Log.d(TAG, "In onNext()");
                        getProgressBar().setVisibility(View.INVISIBLE);
                        setViewEnabled();

                        String errCode = JSONAdapter.getErrorCode(s);
                        // Only "00000" counts as success; "00405" gets the invalid-token message
                        // and any other code gets the generic one.
                        if (errCode.equals("00000")) {
                            JSONAdapter.getErrorMessage(s);
                            // State "2" is the value LaunchActivity routes to MainActivity, so
                            // later launches skip this token screen.
                            Preference.savePreference(c.getApplicationContext(), "state", "2");
                            Preference.savePreference(c.getApplicationContext(), "token", getEditTextSecurityToken());

                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "Thank you for registration",
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View sView = snackbar.getView();
                            sView.setBackgroundColor(ContextCompat.getColor(c, R.color.colorPrimary));
                            snackbar.show();

                            // The two-second delay leaves the Snackbar visible before the screen
                            // is replaced. finish removes this activity so Back does not return to
                            // it.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(AuthenticationPageActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);

                        } else if (errCode.equals("00405")) {
                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "The Security Token is not valid",
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View sView = snackbar.getView();
                            sView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                            snackbar.show();
                        } else {
                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "Unknown Error",
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View sView = snackbar.getView();
                            sView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                            snackbar.show();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        Log.d(TAG, "In onError()");
                        // Progress is hidden and the controls re-enabled before any message
                        // appears, so the user can retry whatever the failure was.
                        getProgressBar().setVisibility(View.INVISIBLE);

                        setViewEnabled();

                        // Time-outs show "Timed out"; every other failure that is not an HTTP
                        // error, I/O or not, shows "Network error".
                        if (t instanceof HttpException) {

                            // The HTTP status is shown as it is; for example, a 500 reply displays
                            // "HttpException:  500".
                            int statusCode = ((HttpException) t).code();
                            Log.d("###statusCode = ", Integer.toString(statusCode));

                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "HttpException:  " + statusCode,
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                            snackbar.show();

                        } else if (t instanceof SocketTimeoutException) {
                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "Timed out",
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                            snackbar.show();

                        } else {
                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    "Network error",
                                    Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                            snackbar.show();

                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "In onComplete()");
                        getProgressBar().setVisibility(View.INVISIBLE);
                    }
                }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_page);

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        compositeDisposable = new CompositeDisposable();

        addObserverTextWatcher();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing disposes the pending authorize call, so its callbacks never touch this
        // activity's views after destruction.
        compositeDisposable.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only direct children of the authentication layout are disabled; views nested inside them are
     * not walked.
     */
    private void setViewDisabled() {
        ConstraintLayout layoutAuthentication = findViewById(R.id.authentication);

        for (int i = 0; i < layoutAuthentication.getChildCount(); i++) {
            View view = layoutAuthentication.getChildAt(i);
            view.setEnabled(false);
        }
    }

    private void setViewEnabled() {
        ConstraintLayout layoutAuthentication = findViewById(R.id.authentication);

        for (int i = 0; i < layoutAuthentication.getChildCount(); i++) {
            View view = layoutAuthentication.getChildAt(i);
            view.setEnabled(true);
        }
    }

    /**
     * Example: input "   " trims to "" and shows "Enter the security token", while "abc" passes
     * and turns the error display off.
     */
    private boolean validateToken() {
        TextInputLayout textInputLayout = findViewById(R.id.textLayout);
        EditText editTextSecurityToken = findViewById(R.id.editTextSecurityToken);

        String securityTokenStr = getEditTextSecurityToken().trim();

        if (securityTokenStr.isEmpty()) {
            textInputLayout.setError("Enter the security token");
            requestFocus(editTextSecurityToken);
            return false;
        } else {
            textInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Clears the token field's error as soon as the user edits it, so a stale "Enter the security
     * token" message disappears.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        /**
         * Set when the watcher is constructed, through the outer activity's findViewById, so the
         * layout must already be in place.
         */
        TextInputLayout textInputLayout = findViewById(R.id.textLayout);

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            // Switching on the watched view's id lets one class serve several fields; only the
            // token field has an action.
            switch (view.getId()) {
                case R.id.editTextSecurityToken:
                    textInputLayout.setErrorEnabled(false);
                    break;

                default:
                    break;
            }
        }
    }
}
