/*
 * Registration screen: it collects a first name, last name and health card number from text fields
 * and a date of birth from three spinners, then posts them with device details and the push
 * channel ID through CATCClient. The channel ID is kept in the channel field and read again
 * whenever the activity starts or resumes, and on each ACTION_UPDATE_CHANNEL local broadcast while
 * the activity is resumed. While a request is pending, the form's direct children are disabled and
 * a progress bar is shown. The Rx callbacks run on the main thread, restore the form, and turn the
 * server's error code into a continue dialog or an error Snackbar. Choosing Continue stores a
 * state preference and moves on to the authentication screen.
 */
package com.belmeza.catcconnect.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmeza.catcconnect.BuildConfig;
import com.belmeza.catcconnect.CATCClient;
import com.belmeza.catcconnect.R;
import com.belmeza.catcconnect.adapter.JSONAdapter;
import com.belmeza.catcconnect.model.Device;
import com.belmeza.catcconnect.model.Preference;
import com.urbanairship.UAirship;
import com.urbanairship.util.UAStringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

public class RegisterPageActivity extends AppCompatActivity {

    /**
     * The activity itself as a Context, so the anonymous observer and listener classes below can
     * reach it without qualifying this.
     */
    private Context c = this;
    /**
     * Holds the registration request subscription and is cleared in onDestroy, so a reply that
     * arrives after the screen is gone is dropped instead of touching its views.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Anchor for every Snackbar; set in onCreate to the content view after setContentView.
     */
    private View rootView;
    /**
     * Latest push channel ID, or empty until one is available; it is sent twice in the request, as
     * apnDeviceId and as uaChannelId.
     */
    private String channel = "";
    private static final String TAG = RegisterPageActivity.class.getSimpleName();

    /**
     * Attaches a watcher to each of the three validated text fields, so editing a field clears the
     * error a failed validation put on it.
     */
    private void addObserverTextWatcher() {
        EditText editText1 = findViewById(R.id.editTextFirstName);
        EditText editText2 = findViewById(R.id.editTextLastName);
        EditText editText3 = findViewById(R.id.editTextHealthCard);
        editText1.addTextChangedListener(new MyTextWatcher(editText1));
        editText2.addTextChangedListener(new MyTextWatcher(editText2));
        editText3.addTextChangedListener(new MyTextWatcher(editText3));
    }

    /**
     * Fills the year, month and day spinners from string-array resources. getSpinnerDate takes the
     * month from the selected position rather than its text, so the month array must be in
     * calendar order.
     */
    private void createSpinners() {
        Spinner spinner1 = findViewById(R.id.spinnerYear);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource
                (this, R.array.year_array, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);

        Spinner spinner2 = findViewById(R.id.spinnerMonth);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource
                (this, R.array.month_array, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);

        Spinner spinner3 = findViewById(R.id.spinnerDay);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource
                (this, R.array.day_array, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
    }

    @NonNull
    private String getEditTextFirstName() {
        return ((EditText)findViewById(R.id.editTextFirstName)).getText().toString();
    }

    @NonNull
    private String getEditTextHealthCard() {
        return ((EditText)findViewById(R.id.editTextHealthCard)).getText().toString();
    }

    @NonNull
    private String getEditTextLastName() {
        return ((EditText)findViewById(R.id.editTextLastName)).getText().toString();
    }

    private ProgressBar getProgressBar() {
        return findViewById(R.id.progressBar1);
    }

    /**
     * Builds the date of birth as year-month-day: year and day are the selected item text, and
     * month is the 1-based position. For example, year 1990, the third month and day 7 give
     * 1990-3-7, with no zero padding.
     */
    private String getSpinnerDate() {
        String year = ((Spinner)findViewById(R.id.spinnerYear)).
                getSelectedItem().toString();
        int x = ((Spinner)findViewById(R.id.spinnerMonth)).getSelectedItemPosition() + 1;
        String month = Integer.toString(x);

        String day = ((Spinner)findViewById(R.id.spinnerDay)).
                getSelectedItem().toString();

        return year + "-" + month + "-" + day;
    }

    /**
     * Reads the current channel ID from the Urban Airship push manager and stores an empty string
     * in place of a null or empty value, so the request map never receives null.
     */
    private void refreshChannelId()
    {
        String s = UAirship.shared().getPushManager().getChannelId();
        channel = UAStringUtil.isEmpty(s) ? "" : s;
    }

    /**
     * Registers the channel-update receiver, then reads the ID once, so a value assigned while the
     * receiver was unregistered is still picked up. Called from onCreate and onResume; onPause
     * unregisters.
     */
    private void registerLocalBroadcastManager() {
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_CHANNEL");
        broadcastManager.registerReceiver(channelIdUpdateReceiver, intentFilter);
        refreshChannelId();
    }

    /**
     * Disables only the direct children of the register layout, so the form cannot be edited or
     * submitted again while a request is pending; views nested deeper keep their state.
     */
    private void setViewDisabled() {
        ConstraintLayout rl = findViewById(R.id.register);
        for ( int i = 0; i < rl.getChildCount(); i++ ) {
            rl.getChildAt(i).setEnabled(false);
        }
    }

    /**
     * Undoes setViewDisabled; called from onError and onNext once a request ends.
     */
    private void setViewEnabled() {
        ConstraintLayout rl = findViewById(R.id.register);
        for ( int i = 0; i < rl.getChildCount(); i++ ) {
            rl.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Shows an error on the first-name layout and returns false when the field is empty or only
     * whitespace; otherwise it removes any error. The trim applies only to this check, because
     * register sends the untrimmed text.
     */
    private boolean validateFirstName() {
        TextInputLayout textInputLayout = findViewById(R.id.textLayout1);
        if (getEditTextFirstName().trim().isEmpty()) {
            textInputLayout.setError("Enter your first name");
            return false;
        }
        else {
            textInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The same check as validateFirstName, applied to the health card field and textLayout3.
     */
    private boolean validateHealthCard() {
        TextInputLayout textInputLayout = findViewById(R.id.textLayout3);
        if (getEditTextHealthCard().trim().isEmpty()) {
            textInputLayout.setError("Enter health card number");
            return false;
        }
        else {
            textInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The same check as validateFirstName, applied to the last name field and textLayout2.
     */
    private boolean validateLastName() {
        TextInputLayout textInputLayout = findViewById(R.id.textLayout2);
        if (getEditTextLastName().trim().isEmpty()) {
            textInputLayout.setError("Enter your last name");
            return false;
        }
        else {
            textInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Clears the error on the input layout of the field it is attached to as soon as that field's
     * text changes; the other two callbacks do nothing.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;
        /**
         * These views are looked up when the watcher is built, which happens in onCreate after
         * setContentView, so they already exist.
         */
        TextInputLayout textLayout1 = findViewById(R.id.textLayout1);
        TextInputLayout textLayout2 = findViewById(R.id.textLayout2);
        TextInputLayout textLayout3 = findViewById(R.id.textLayout3);
        private MyTextWatcher(View view) {

            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) { //allows us to find out which view has been edited, then hide the error from that view.
            switch (view.getId()) {
                case R.id.editTextFirstName:
                    textLayout1.setErrorEnabled(false);
                    break;
                case R.id.editTextLastName:
                    textLayout2.setErrorEnabled(false);
                    break;
                case R.id.editTextHealthCard:
                    textLayout3.setErrorEnabled(false);
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Reads the channel ID again on each ACTION_UPDATE_CHANNEL local broadcast received while
     * registered.
     */
    private final BroadcastReceiver channelIdUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshChannelId();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById below, since every one of them searches this layout.
        setContentView(R.layout.activity_register_page);
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Created before anything can subscribe; register adds each request to it.
        compositeDisposable = new CompositeDisposable();
        addObserverTextWatcher();
        createSpinners();
        registerLocalBroadcastManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Stops channel updates while paused; onResume registers the receiver again and rereads
        // the ID.
        broadcastManager.unregisterReceiver(channelIdUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerLocalBroadcastManager();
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
     * Click handler for the register button. Validation runs in the order first name, last name,
     * health card and stops at the first failure because of the short-circuit &&, so only that
     * field shows its error.
     */
    public void register(View view) {
        if (validateFirstName() && validateLastName() && validateHealthCard()) {

            ProgressBar progressBar = getProgressBar();
            // Shown before the connectivity check and hidden again at once if the device is
            // offline.
            progressBar.setVisibility(View.VISIBLE);

            if (!Device.isConnected(c)) {
                progressBar.setVisibility(View.INVISIBLE);
                Snackbar mySnack = Snackbar.make(rootView,
                        "Your device is offline, please check Wi-Fi and mobile data", Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                View sbView = mySnack.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                mySnack.show();
                // Returns before the form is disabled, so the user can submit again once back
                // online.
                return;
            }

            setViewDisabled();

            // Request body: device details from Device, the untrimmed form values, the date from
            // getSpinnerDate, and the channel ID, which is empty if none has arrived yet.
            Map<String, String> requestMap = new HashMap<>();
            requestMap.put("appVersion", BuildConfig.APP_VERSION);
                    requestMap.put("deviceId", Device.getAndroidID(getApplicationContext()));
                    requestMap.put("deviceType", Device.getDeviceType(c));
                    requestMap.put("firstName", getEditTextFirstName());
                    requestMap.put("lastName", getEditTextLastName());
                    requestMap.put("healthCard", getEditTextHealthCard());
                    requestMap.put("dateofBirth", getSpinnerDate());
                    requestMap.put("apnDeviceId", channel);
                    requestMap.put("uaChannelId", channel);

            // The call runs on the io scheduler and its callbacks on the main thread, so the
            // callbacks can change views directly.
            compositeDisposable.add(CATCClient.getInstance()
                    .register(requestMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                            // Only hides the progress bar; the form is re-enabled in onNext or
                            // onError.
                            Log.d(TAG,"In onComplete()");
                            ProgressBar progressBar = getProgressBar();
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d(TAG,"In onError()");
                            ProgressBar progressBar = getProgressBar();
                            progressBar.setVisibility(View.INVISIBLE);
                            // Re-enables the form so the user can correct the input and submit
                            // again.
                            setViewEnabled();

                            Snackbar mySnack;
                            // Time-outs show "Timed out"; every other failure that is not an
                            // HTTP error, I/O or not, shows "Network error".
                            if (e instanceof HttpException) {
                                // Retrofit raises HttpException for a non-2xx response, so the
                                // Snackbar shows that status, for example HttpException: 503.
                                int statusCode = ((HttpException) e).code();
                                Log.d("###statusCode = ", Integer.toString(statusCode));
                                mySnack = Snackbar.make(rootView,
                                        "HttpException:  " + statusCode, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = mySnack.getView();
                                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                                mySnack.show();
                            }
                            else if (e instanceof SocketTimeoutException) {
                                mySnack = Snackbar.make(rootView,
                                        "Timed out", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = mySnack.getView();
                                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                                mySnack.show();
                            }
                            else {
                                mySnack = Snackbar.make(rootView,
                                        "Network error", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = mySnack.getView();
                                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                                mySnack.show();
                            }


                        }

                        @Override
                        public void onNext(String response) {

                            Log.d(TAG,"In onNext()");
                            ProgressBar progressBar = getProgressBar();
                            progressBar.setVisibility(View.INVISIBLE);
                            setViewEnabled();

                            // The response body carries its own error code. 00000, 00300 and 00404
                            // all open the same dialog with the server's message, 00301 shows a
                            // mismatch message, and any other code shows Unknown Error.
                            String errorCode = JSONAdapter.getErrorCode(response);
                            if (errorCode.equals("00000") ||
                                    errorCode.equals("00300") ||
                                    errorCode.equals("00404"))
                            {
                                final String messageText = JSONAdapter.getErrorMessage(response);
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterPageActivity.this);

                                // Get the layout inflater
                                LayoutInflater inflater = getLayoutInflater();

                                // Inflate and set the layout for the dialog
                                builder.setView(inflater.inflate(R.layout.dialog, null))
                                        // Add action buttons
                                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Sets the state preference to 1, opens the
                                                // authentication screen and finishes this one, so
                                                // Back does not return to the form.
                                                Preference.savePreference(c.getApplicationContext(), "state", "1");
                                                Intent intent = new Intent(RegisterPageActivity.this, AuthenticationPageActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                final AlertDialog dialog = builder.create();
                                 // observeOn already puts this callback on the main thread, so
                                 // runOnUiThread runs the block immediately.
                                 runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.show();
                                        // Looked up only after show(), because the dialog's custom
                                        // layout is attached to it when it is shown.
                                        TextView textView = dialog.findViewById(R.id.textView1);
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setText(messageText);
                                    }
                                });

                            }
                            else if(errorCode.equals("00301")) {
                                // Reached for code 00301 only, meaning the submitted details were
                                // rejected as not matching.
                                Snackbar mySnack = Snackbar.make(rootView,
                                        "Registration information does not match our records", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = mySnack.getView();
                                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                                mySnack.show();
                            }
                            else {
                                // Any code not listed above, including an empty one, ends here.
                                Snackbar mySnack = Snackbar.make(rootView,
                                        "Unknown Error", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = mySnack.getView();
                                sbView.setBackgroundColor(ContextCompat.getColor(c, R.color.error));
                                mySnack.show();
                            }
                        }
                    }));

        }
    }
}
