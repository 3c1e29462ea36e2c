/*
 * Builds a Retrofit implementation of a given API interface on each call, with the base URL from
 * ApiUrls, a lenient Gson converter, three-minute timeouts and an interceptor that adds headers to
 * every request. When an auth token is given it also goes out as Auth-Token. Nothing is cached, so
 * each call makes a new OkHttpClient and Retrofit.
 */
package com.zenrario.videojoiner.network;

import app.api.constants.ApiUrls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
    public static <S> S createService(Class<S> serviceClass, final String authToken) {

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(ApiUrls.getBaseUrl());
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient mode lets Gson read some JSON that strict parsing rejects, such as unquoted
        // names or strings.
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Each limit applies on its own: a call may spend up to 3 minutes connecting and then up
        // to 3 more on each read or write wait.
        httpClient.connectTimeout(3, TimeUnit.MINUTES);
        httpClient.readTimeout(3, TimeUnit.MINUTES);
        httpClient.writeTimeout(3, TimeUnit.MINUTES);
        // The lambda captures the token, so every request from this service sends the same value.
        if (authToken != null) {
            httpClient.addInterceptor(chain -> {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                // header replaces an existing value with the same name, while addHeader below
                // appends another one.
                requestBuilder.header("Auth-Token", authToken);
                requestBuilder.addHeader("Request-Token", ApiUrls.getRequestToken());
                requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                requestBuilder.addHeader("Accept", "application/json");
                requestBuilder.method(original.method(), original.body());
                original = requestBuilder.build();
                return chain.proceed(original);
            });

        } else {
            httpClient.addInterceptor(chain -> {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.header("Request-Token", ApiUrls.getRequestToken());
                requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                requestBuilder.addHeader("Accept", "application/json");
                requestBuilder.method(original.method(), original.body());
                original = requestBuilder.build();
                return chain.proceed(original);
            });
        }
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }
}
