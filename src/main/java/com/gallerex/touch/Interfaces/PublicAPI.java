/*
 * Two Retrofit GET calls put the Token and either a month number or a date string into the URL
 * query, and read back a String and an Integer.
 */
package com.gallerex.touch.Interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PublicAPI {
    @GET("touch_get_public_user_profile_background.php")
    Call<String> getShowProfileBackground(@Query("Token") String token, @Query("month_number") int monthNumber);


    @GET("touch_is_spacial_day_alpha.php")
    Call<Integer> isSpecialDay_Alpha(@Query("Token") String token, @Query("today_date") String todayDate);
}
