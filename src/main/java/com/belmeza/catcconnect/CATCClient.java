/*
 * Wraps the app's HTTP calls to the server in one lazily created shared object. The constructor
 * builds a Retrofit service on the compile-time END_POINT with 60-second timeouts. authorize,
 * deregister, getAlerts, help and register hand their parameter maps straight to that service and
 * return the raw response body as an Observable<String> for callers to subscribe to. getConfig
 * works apart from Retrofit: it throttles itself through the stored "last_get_config" time, sends
 * its own OkHttp request to Globals.getEndPoint, and on success stores the parsed configuration
 * and the "service_url" preference.
 */
package com.belmeza.catcconnect;

import android.content.Context;
import android.util.Log;

import com.belmeza.catcconnect.adapter.JSONAdapter;
import com.belmeza.catcconnect.model.Config;
import com.belmeza.catcconnect.model.Device;
import com.belmeza.catcconnect.model.Preference;
import com.belmeza.catcconnect.service.RequestService;
import com.belmeza.catcconnect.values.Globals;

import io.reactivex.Observable;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CATCClient {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares one
     * RequestService.
     */
    private static CATCClient instance;
    private RequestService requestService;

    private CATCClient() {

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.writeTimeout(60, TimeUnit.SECONDS);

        // The scalars converter delivers each response as an unparsed String, and the RxJava2
        // adapter lets RequestService methods return Observables.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.END_POINT)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        requestService = retrofit.create(RequestService.class);
    }

    public static CATCClient getInstance() {
        if (instance == null) {
            instance = new CATCClient();
        }

        return instance;
    }

    // True when the two dates are more than one day apart
    private static boolean isMoreThanADayApart(Date date1, Date date2) {
        // 86,400,000 ms fits in an int. The test is strict: 25 hours apart (90,000,000 ms) gives
        // true, but exactly 24 hours gives false. The absolute value makes the order of the two
        // arguments irrelevant.
        final int MILLI_TO_DAY = 24 * 60 * 60 * 1000;
        System.out.println( Math.abs((date2.getTime() - date1.getTime()) ) > MILLI_TO_DAY);
        return Math.abs((date2.getTime() - date1.getTime())) > MILLI_TO_DAY;
    }

    public Observable<String> authorize(Map parameters) {
        return requestService.authorize(parameters);
    }

    public Observable<String> deregister(Map parameters) {
        return requestService.deregister(parameters);
    }

    public Observable<String> getAlerts(Map parameters) {
        return requestService.getAlerts(parameters);
    }

    /**
     * Fetches the server configuration at most about once a day. With no stored time it always
     * fetches, and if the stored time cannot be parsed it returns without fetching. Otherwise it
     * fetches only when the stored time is more than a day from now. The request runs
     * asynchronously, so this method returns before any result is stored.
     */
    public void getConfig(final Context context) {
        String dateStr = Preference.loadPreference(context, "last_get_config");
        if (dateStr != null) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            Date curDate = new Date();
            Date previousDate;
            try {
                previousDate = format.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }

            if (!isMoreThanADayApart(previousDate, curDate)) return;
        }

        // The URL comes from Globals rather than the Retrofit base URL. The request goes through a
        // new OkHttpClient with its default timeouts, not the 60-second client built in the
        // constructor.
        final String url = Globals.getEndPoint(context) + "/ezapi/getConfig";
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        httpBuilder.addQueryParameter("appVersion", BuildConfig.APP_VERSION);
        httpBuilder.addQueryParameter("deviceId", Device.getAndroidID(context));

        final String endPoint = httpBuilder.build().toString();
        Request request = new Request.Builder()
                .url(endPoint)
                .build();

        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                try {
                    String strResp = response.body().string();
                    String errCode = JSONAdapter.getErrorCode(strResp);
                    // Only this code leads to storing anything. Any other code leaves the stored
                    // time unchanged, so the next getConfig call fetches again.
                    if ("00000".equals(errCode)) {
                        JSONObject object = new JSONObject(strResp);
                        String strConfig = object.getString("configuration");
                        // The configuration value is a string with the JSON object between square
                        // brackets, and splitting on either bracket puts that object at index 1.
                        // For example, "x[{\"a\":1}]" splits into "x" and "{\"a\":1}".
                        String[] configParts = strConfig.split("\\[|\\]");
                        JSONObject config = new JSONObject(configParts[1]);
                        Config.setConfig(config);
                        Preference.savePreference(context, "service_url", config.getString("service_url"));
                        Date curDate = new Date();
                        DateFormat format = DateFormat.getDateTimeInstance();
                        // The time is saved last, after the config and service URL, so an
                        // exception in any earlier step of this block skips it and leaves the
                        // throttle unset.
                        Preference.savePreference(context, "last_get_config", format.format(curDate));
                    }

                } catch (Exception e) {
                    Log.e("SET CONFIG", e.getMessage(), e);
                }
            }
        });
    }

    public Observable<String> help(Map parameters) {
        return requestService.help(parameters);
    }

    public Observable<String> register(Map parameters) {
        return requestService.register(parameters);
    }

}
