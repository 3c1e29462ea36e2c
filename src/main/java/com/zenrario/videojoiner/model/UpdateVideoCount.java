/*
 * Gson model for a video count response that uses success and message keys, with a nested data
 * object holding one doctor record: ids, name, the owning user's id, the video count and
 * timestamps kept as raw strings.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateVideoCount implements Serializable {


    @SerializedName("data")
    public Data data;

    @SerializedName("message")
    public String message;
    @SerializedName("success")
    public boolean success;

    public static class Data implements Serializable {
        @SerializedName("doctor")
        public Doctor doctor;
    }

    /**
     * Static nested, so it can be created without an UpdateVideoCount instance.
     */
    public static class Doctor implements Serializable{
        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("updated_at")
        public String updatedAt;
        @SerializedName("user_id")
        public int userId;
        @SerializedName("video_count")
        public int videoCount;
    }
}
