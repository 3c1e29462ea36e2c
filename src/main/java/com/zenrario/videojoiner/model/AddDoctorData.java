/*
 * Gson model for a response carrying one DoctorData record, a message and a numeric status code.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddDoctorData implements Serializable {
    @SerializedName("data")
    public DoctorData data;
    @SerializedName("msg")
    public String msg;
    @SerializedName("statuscode")
    public int statuscode;
}
