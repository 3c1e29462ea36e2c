/*
 * Gson model pairing a pincode string with its city name.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PinCodeData implements Serializable {
    @SerializedName("city")
    public String city;
    @SerializedName("pincode")
    public String pincode;
}
