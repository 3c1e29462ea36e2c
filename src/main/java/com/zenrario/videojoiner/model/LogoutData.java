/*
 * Gson model for a response holding only a message and a numeric status code; ApiService also
 * returns it from updateVideoCount.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LogoutData implements Serializable {

    @SerializedName("msg")
    public String msg;
    @SerializedName("statuscode")
    public int statuscode;
}
