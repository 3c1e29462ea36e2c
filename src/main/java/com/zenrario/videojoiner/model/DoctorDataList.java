/*
 * Gson model for the doctor list response: the doctor records plus a message, a status code, a
 * bearer token, a project id and four boolean flags, each false when its key is absent.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DoctorDataList implements Serializable {
    @SerializedName("data")
    public ArrayList<DoctorData> doctorDataArrayList = new ArrayList<>();

    @SerializedName("msg")
    public String msg;
    @SerializedName("statuscode")
    public int statuscode;
    @SerializedName("bearer_token")
    public String bearer_token;
    @SerializedName("project_id")
    public String project_id;
    @SerializedName("is_universal_format")
    public boolean is_universal_format;
    @SerializedName("is_server_upload_video")
    public boolean is_server_upload_video;
    @SerializedName("is_universal_format_delete")
    public boolean is_universal_format_delete;
    @SerializedName("is_compress_format")
    public boolean is_compress_format;
}
