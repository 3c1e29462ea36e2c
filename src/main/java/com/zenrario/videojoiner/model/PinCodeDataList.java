/*
 * Gson model for a list of pincode records with a message and a status code; the list starts
 * empty, so a response without a data key gives no entries rather than null.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PinCodeDataList implements Serializable {
    @SerializedName("data")
    public ArrayList<PinCodeData> pinCodeDataArrayList = new ArrayList<>();

    @SerializedName("msg")
    public String msg;
    @SerializedName("statuscode")
    public int statuscode;
}
