package com.belmeza.catcconnect.service;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The server's calls under ezapi/. Each sends its map as query parameters, as getConfig does, and
 * hands back the raw reply.
 */
public interface RequestService {

    @GET("ezapi/authorize")
    Observable<String> authorize(@QueryMap Map<String, String> parameters);

    @GET("ezapi/deregister")
    Observable<String> deregister(@QueryMap Map<String, String> parameters);

    @GET("ezapi/getAlerts")
    Observable<String> getAlerts(@QueryMap Map<String, String> parameters);

    @GET("ezapi/help")
    Observable<String> help(@QueryMap Map<String, String> parameters);

    @GET("ezapi/register")
    Observable<String> register(@QueryMap Map<String, String> parameters);
}
