package com.zenrario.videojoiner.network;

import app.config.api.ApiUrls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each call builds a fresh Retrofit and OkHttp client; nothing is cached between services.
 */
public class ServiceGenerator {
    public static <S> S createService(Class<S> serviceClass, final String authToken) {

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(ApiUrls.getBaseUrl());
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.c();
        Gson gson = gsonBuilder.create();
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.d(3, TimeUnit.MINUTES);
        httpClient.J(3, TimeUnit.MINUTES);
        httpClient.I(3, TimeUnit.MINUTES);
        // The header interceptor is chosen once, so a different token needs a new service from
        // createService.
        if (authToken != null) {
            httpClient.a(chain -> {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.d("Auth-Token", authToken);
                requestBuilder.a("Request-Token", ApiUrls.getRequestToken());
                requestBuilder.a("Content-Type", "application/x-www-form-urlencoded");
                requestBuilder.a("Accept", "application/json");
                // Reapplying the original method and body leaves the request unchanged apart from
                // its headers.
                requestBuilder.method(original.method(), original.body());
                original = requestBuilder.build();
                return chain.proceed(original);
            });

        } else {
            httpClient.a(chain -> {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.d("Request-Token", ApiUrls.getRequestToken());
                requestBuilder.a("Content-Type", "application/x-www-form-urlencoded");
                requestBuilder.a("Accept", "application/json");
                requestBuilder.method(original.method(), original.body());
                original = requestBuilder.build();
                return chain.proceed(original);
            });
        }
        OkHttpClient client = httpClient.build();
        // Retrofit uses this client, with its interceptor, for every call on the returned service.
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }
}
