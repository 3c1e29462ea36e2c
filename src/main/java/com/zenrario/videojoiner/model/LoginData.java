/*
 * Gson model for the login response: a message, a status code and a nested Data record with the
 * auth token, user identity, doctor count and profile fields.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginData implements Serializable {
    @SerializedName("data")
    public Data data;
    @SerializedName("msg")
    public String msg;
    @SerializedName("statuscode")
    public int statuscode;


    /**
     * Non-static inner class, so each instance is tied to an enclosing LoginData.
     */
    public class Data implements Serializable {
        @SerializedName("auth_token")
        public String auth_token;
        @SerializedName("name")
        public String name;
        @SerializedName("uid")
        public String uid;
        @SerializedName("user_name")
        public String user_name;
        /**
         * An int, so it reads as 0 when the key is missing.
         */
        @SerializedName("doctor_count")
        public int doctor_count;
        @SerializedName("me_grade")
        public String me_grade;
        @SerializedName("me_hq")
        public String me_hq;
        @SerializedName("me_region")
        public String me_region;
        @SerializedName("manager_name")
        public String manager_name;

    }
}
