/*
 * Declares the Retrofit HTTP contract for items and events. Retrofit builds the implementation at
 * runtime, and each method returns a Call that does nothing until the caller runs execute or
 * enqueue; a given Call can run only once. Paths are relative, so they resolve against the base
 * URL of the Retrofit instance that creates this interface. Most calls carry a session value as a
 * part, field or query named "Token". Multipart methods send each RequestBody as a named form-data
 * part, form-encoded ones send map entries as fields, and the instance's converter turns replies
 * into the declared types.
 */
package com.gallerex.touch.Interfaces;

import com.gallerex.touch.Entity.CinemaEvent;
import com.gallerex.touch.Entity.ConcertEvent;
import com.gallerex.touch.Entity.ConferenceEvent;
import com.gallerex.touch.Entity.Event;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.RestaurantEvent;
import com.gallerex.touch.Entity.TripEvent;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ItemAPI {
    /**
     * The five add methods all post to touch_add_item.php with the same shared parts (Token, key,
     * title, description, location, start_date, range, publisher, access_type, Special) plus an
     * unnamed image part. They differ by at most one type-specific part, such as meal_mode here.
     * Because the image annotation has no name, the MultipartBody.Part passed in must be built
     * with its own form-data name, for example through MultipartBody.Part.createFormData.
     */
    @Multipart
    @POST("touch_add_item.php")
    Call<Integer> addRestaurant(
            @Part("Token") RequestBody token,
            @Part("key") RequestBody key,
            @Part("meal_mode") RequestBody mode ,
            @Part("title") RequestBody title ,
            @Part("description") RequestBody description ,
            @Part("location") RequestBody location ,
            @Part("start_date") RequestBody date ,
            @Part("range") RequestBody range ,
            @Part("publisher") RequestBody publisher ,
            @Part("access_type") RequestBody access_type ,
            @Part("Special") RequestBody special ,
            @Part MultipartBody.Part image);

    /**
     * Same request shape as addRestaurant, with presenter in place of meal_mode.
     */
    @Multipart
    @POST("touch_add_item.php")
    Call<Integer> addConference(
            @Part("Token") RequestBody token,
            @Part("key") RequestBody key,
            @Part("presenter") RequestBody presenter ,
            @Part("title") RequestBody title ,
            @Part("description") RequestBody description ,
            @Part("location") RequestBody location ,
            @Part("start_date") RequestBody date ,
            @Part("range") RequestBody range ,
            @Part("publisher") RequestBody publisher ,
            @Part("access_type") RequestBody access_type ,
            @Part("Special") RequestBody special ,
            @Part MultipartBody.Part image);

    /**
     * Carries film_name as its type-specific part.
     */
    @Multipart
    @POST("touch_add_item.php")
    Call<Integer> addCinema(
            @Part("Token") RequestBody token,
            @Part("key") RequestBody key,
            @Part("film_name") RequestBody filmName ,
            @Part("title") RequestBody title ,
            @Part("description") RequestBody description ,
            @Part("location") RequestBody location ,
            @Part("start_date") RequestBody date,
            @Part("range") RequestBody range,
            @Part("publisher") RequestBody publisher ,
            @Part("access_type") RequestBody access_type ,
            @Part("Special") RequestBody special ,
            @Part MultipartBody.Part image);

    /**
     * Sends only the shared parts and the image, with no type-specific part.
     */
    @Multipart
    @POST("touch_add_item.php")
    Call<Integer> addTrip(
            @Part("Token") RequestBody token,
            @Part("key") RequestBody key,
            @Part("title") RequestBody title ,
            @Part("description") RequestBody description ,
            @Part("location") RequestBody location ,
            @Part("start_date") RequestBody date,
            @Part("range") RequestBody range,
            @Part("publisher") RequestBody publisher ,
            @Part("access_type") RequestBody access_type ,
            @Part("Special") RequestBody special ,
            @Part MultipartBody.Part image);

    /**
     * Carries concert as its type-specific part.
     */
    @Multipart
    @POST("touch_add_item.php")
    Call<Integer> addConcert(
            @Part("Token") RequestBody token,
            @Part("key") RequestBody key,
            @Part("concert") RequestBody concert ,
            @Part("title") RequestBody title ,
            @Part("description") RequestBody description ,
            @Part("location") RequestBody location ,
            @Part("start_date") RequestBody date,
            @Part("range") RequestBody range,
            @Part("publisher") RequestBody publisher ,
            @Part("access_type") RequestBody access_type ,
            @Part("Special") RequestBody special ,
            @Part MultipartBody.Part image);


    /**
     * Page fetch over GET: the token and index go into the query string, and Retrofit omits a
     * query parameter whose String value is null.
     */
    @GET("touch_get_items.php")
    Call<List<Item>> getItems(@Query("Token") String token, @Query("index") String index);

    /**
     * This overload of getItems is chosen at compile time by argument type. Passing a Map calls
     * touch_get_items_of_ids.php as a form-encoded POST with one field per map entry. Retrofit
     * rejects a null map, or any null key or value in it, with an IllegalArgumentException while
     * building the request.
     */
    @FormUrlEncoded
    @POST("touch_get_items_of_ids.php")
    Call<List<Item>> getItems(@FieldMap Map<String, String> ids);

    /**
     * Fetches a single Item; the id travels as a multipart part, so callers must wrap it in a
     * RequestBody.
     */
    @Multipart
    @POST("touch_get_item.php")
    Call<Item> get(@Part("Token") RequestBody token, @Part("item_id") RequestBody id);


    /**
     * editTags, update_item and update_whole_item take free-form field maps, so the caller sets
     * the field names, not this interface.
     */
    @FormUrlEncoded
    @POST("touch_edit_tags.php")
    Call<Integer> editTags(
            @FieldMap Map<String,String> params);

    @FormUrlEncoded
    @POST("touch_update_item.php")
    Call<Integer> update_item(
            @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("update_whole_item.php")
    Call<Integer> update_whole_item(
            @FieldMap Map<String, String> params);

    /**
     * Deletion over GET: the id is a primitive int, so it is always present in the query string.
     */
    @GET("touch_delete_items.php")
    Call<Integer> delete(
            @Query("Token") String token,
            @Query("id") int id);

    /**
     * Lazy-loading page of home items; index is sent as a text part rather than a query, so each
     * page is a multipart POST.
     */
    @Multipart
    @POST("touch_get_home_items_by_lazy_loading.php")
    Call<List<Item>> getItemsOfHome(
            @Part("Token") RequestBody token,
            @Part("username") RequestBody username,
            @Part("index") RequestBody index);

    /**
     * Takes only the token and returns one Item rather than a list.
     */
    @Multipart
    @POST("item_get_most_visited_item.php")
    Call<Item> getMostVisitedItem(
            @Part("Token") RequestBody token);

    /**
     * increaseVisit and increaseReport share the same two parts, Token and itemID, and differ only
     * in endpoint; each returns the reply as an Integer.
     */
    @Multipart
    @POST("item_increase_visit.php")
    Call<Integer> increaseVisit(
            @Part("Token") RequestBody token,
            @Part("itemID") RequestBody itemId);

    @Multipart
    @POST("item_increase_report.php")
    Call<Integer> increaseReport(
            @Part("Token") RequestBody token,
            @Part("itemID") RequestBody itemId);

    @POST("touch_get_suggestion_list.php")
    Call<List<Item>> getSuggestionItems(
            @Query("Token") String token);


    //////////////////////////////////////////////////////////////////////////
    // --------------------------------------------------------------------//
    // ------------------------------ EVENTS ------------------------------//
    // ------------------------------------------------------------------//
    /////////////////////////////////////////////////////////////////////


    //EVENT
    @GET("touch_get_general_event.php")
    Call<Event> general_getEvent(
            @Query("Token") String token,
            @Query("key") String key,
            @Query("id") int id);


    // CINEMA
    @Multipart
    @POST("touch_get_cinema_event.php")
    Call<CinemaEvent> cinema_getEvent(
            @Part("Token") RequestBody token,
            @Part("event_id") RequestBody event_id);


    /**
     * Each typed event getter posts the same two parts, Token and event_id, to its own endpoint
     * and decodes the reply into the matching class, here RestaurantEvent.
     */
    @Multipart
    @POST("touch_get_restaurant_event.php")
    Call<RestaurantEvent> restaurant_getEvent(
            @Part("Token") RequestBody token,
            @Part("event_id") RequestBody event_id);

    /**
     * Trip variant of the same two-part event request.
     */
    @Multipart
    @POST("touch_get_trip_event.php")
    Call<TripEvent> trip_getEvent(
            @Part("Token") RequestBody token,
            @Part("event_id") RequestBody event_id);

    /**
     * Concert variant of the same two-part event request.
     */
    @Multipart
    @POST("touch_get_concert_event.php")
    Call<ConcertEvent> concert_getEvent(
            @Part("Token") RequestBody token,
            @Part("event_id") RequestBody event_id);

    /**
     * Conference variant of the same two-part event request.
     */
    @Multipart
    @POST("touch_get_conference_event.php")
    Call<ConferenceEvent> conference_getEvent(
            @Part("Token") RequestBody token,
            @Part("event_id") RequestBody event_id);


}
