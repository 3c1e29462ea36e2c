/*
 * Retrofit declaration of the backend endpoints, all sent as POST: login, logout, fetching
 * doctors, adding a doctor, two forms of doctor update and a count update. Form-encoded methods
 * send each argument as a named field, while the multipart updateDoctor sends doctor_id as a part
 * next to an image part. ServiceGenerator.createService builds an implementation and adds the
 * request headers.
 */
package com.zenrario.videojoiner.network;

import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorDataList;
import com.zenrario.videojoiner.model.LoginData;
import com.zenrario.videojoiner.model.LogoutData;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    @FormUrlEncoded
    @POST("user/logIn")
    Call<LoginData> login(@Field("user_name") String user_name,
                          @Field("password") String password
    );


    @POST("user/logOut")
    Call<LogoutData> logOut();

    @FormUrlEncoded
    @POST("user/getDoctors")
    Call<DoctorDataList> getDoctors(@Field("start") String start, @Field("len") String len);

    @FormUrlEncoded
    @POST("user/addDoctor")
    Call<AddDoctorData> addDoctor(@Field("name") String name);

    @FormUrlEncoded
    @POST("user/updateDoctor")
    Call<AddDoctorData> updateDoctorCity(
            @Field("doctor_id") String doctor_id,
            @Field("city") String city,
            @Field("speciality") String speciality
    );

    @Multipart
    @POST("user/updateDoctor")
    Call<AddDoctorData> updateDoctor(@Part("doctor_id") RequestBody doctor_id,
                                     @Part MultipartBody.Part image
    );

    @FormUrlEncoded
    @POST("user/updateCountPledge")
    Call<LogoutData> updateVideoCount(@Field("doctor_id") String doctor_id, @Field("occasion") String occasion_id);

}
