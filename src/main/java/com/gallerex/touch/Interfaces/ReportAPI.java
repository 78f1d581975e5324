/*
 * Declares Retrofit calls for reports: adding one, listing an owner's reports, deleting by id, and
 * fetching a CountStatistic summary for an owner. The multipart calls send every value, including
 * Token and owner, as named RequestBody parts.
 */
package com.gallerex.touch.Interfaces;

import com.gallerex.touch.Entity.CountStatistic;
import com.gallerex.touch.Entity.Report;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ReportAPI {
    /**
     * picture is a named RequestBody part, so whatever the caller wraps is sent as that part's
     * content; no unnamed MultipartBody.Part is used here.
     */
    @Multipart
    @POST("touch_add_report.php")
    Call<Integer> add(
            @Part("Token") RequestBody token,
            @Part("owner") RequestBody owner,
            @Part("value") RequestBody value,
            @Part("sub_value") RequestBody sub_value,
            @Part("type") RequestBody type,
            @Part("picture") RequestBody picFilePath);

    @Multipart
    @POST("touch_get_reports.php")
    Call<List<Report>> get(
            @Part("Token") RequestBody token,
            @Part("owner") RequestBody owner);

    /**
     * Delete uses GET, with the token and the int id in the query string.
     */
    @GET("touch_delete_report.php")
    Call<Integer> delete(
            @Query("Token") String token,
            @Query("id") int id);

    @Multipart
    @POST("touch_get_counts.php")
    Call<CountStatistic> getAllCountsFromEveryTable(
            @Part("Token") RequestBody token,
            @Part("owner") RequestBody owner);

}
