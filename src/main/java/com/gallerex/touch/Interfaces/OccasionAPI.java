/*
 * Retrofit call that posts Token and date as multipart parts and decodes the reply into an
 * Occasion.
 */
package com.gallerex.touch.Interfaces;

import com.gallerex.touch.Entity.Occasion;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface OccasionAPI {
    @Multipart
    @POST("touch_get_date_occasion.php")
    Call<Occasion> getOccasion(
            @Part("Token") RequestBody token,
            @Part("date") RequestBody date);
}
