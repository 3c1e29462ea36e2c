/*
 * Gson model for one doctor record, mapping each JSON key to the public field of the same name.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DoctorData implements Serializable {
    @SerializedName("address")
    public String address;
    @SerializedName("city")
    public String city;
    @SerializedName("doctor_id")
    public int doctor_id;
    @SerializedName("hospital")
    public String hospital;
    /**
     * DoctorListAdapter shows the badge only for 1; any other value, or 0 when the key is missing,
     * hides it.
     */
    @SerializedName("is_whd_video")
    public int is_whd_video;
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("name")
    public String name;
    @SerializedName("photo")
    public String photo;
    @SerializedName("pincode")
    public String pincode;
    @SerializedName("speciality")
    public String speciality;

}
