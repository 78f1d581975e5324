/*
 * Declares the Retrofit HTTP contract for accounts, profiles, search and invitations. login and
 * both register overloads send no Token and return an IntTokenResult. The other calls either carry
 * a Token part or leave it to the caller's field map. Each returned Call runs only when executed
 * or enqueued, and only once. Multipart RequestBody values are sent as given, with their own media
 * type as the part's Content-Type.
 */
package com.gallerex.touch.Interfaces;

import com.gallerex.touch.Entity.EncryptedString;
import com.gallerex.touch.Entity.IntTokenResult;
import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.User;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UserAPI {
    @Multipart
    @POST("touch_login.php")
    Call<IntTokenResult> login(
            @Part("username") RequestBody username,
            @Part("password") RequestBody password);

    /**
     * The two register overloads are chosen by argument count. With an image part, the request
     * goes to touch_register.php; without it, to touch_register_no_image.php. The image
     * MultipartBody.Part must carry its own form-data name.
     */
    @Multipart
    @POST("touch_register.php")
    Call<IntTokenResult> register(
            @Part("username") RequestBody username,
            @Part("password") RequestBody password,
            @Part("phone") RequestBody phone,
            @Part("pushID") RequestBody pushID,
            @Part MultipartBody.Part image);

    /**
     * Same four text parts as the image overload, posted to a separate endpoint.
     */
    @Multipart
    @POST("touch_register_no_image.php")
    Call<IntTokenResult> register(
            @Part("username") RequestBody username,
            @Part("password") RequestBody password,
            @Part("phone") RequestBody phone,
            @Part("pushID") RequestBody pushID);

    @Multipart
    @POST("touch_get_profile.php")
    Call<User> get(
            @Part("Token") RequestBody Token,
            @Part("username") RequestBody username);

    /**
     * Form-encoded POST whose fields come straight from the map; a null key or value makes
     * Retrofit throw IllegalArgumentException before any network call.
     */
    @FormUrlEncoded
    @POST("touch_get_users_of_phones.php")
    Call<List<User>> getUsersOfPhones(
            @FieldMap Map<String,String> params);

    @Multipart
    @POST("touch_get_spec_post_number.php")
    Call<Integer> getSpecPostNumber(@Part("Token") RequestBody Token,
            @Part("username") RequestBody username);

    /**
     * Same map-driven form post as getUsersOfPhones, on another endpoint.
     */
    @FormUrlEncoded
    @POST("touch_get_people_with_ids.php")
    Call<List<User>> getPeople(
            @FieldMap Map<String, String> params);

    /**
     * Profile and header photo updates share one shape: two named text parts plus an unnamed file
     * part that must already carry its form-data name.
     */
    @Multipart
    @POST("touch_update_profile_photo.php")
    Call<Integer> updateProfilePhoto(
            @Part("Token") RequestBody token,
            @Part("username") RequestBody username,
            @Part MultipartBody.Part fileForUpload);

    @Multipart
    @POST("touch_update_profile_header_photo.php")
    Call<Integer> updateProfileHeaderPhoto(
            @Part("Token") RequestBody token,
            @Part("username") RequestBody username,
            @Part MultipartBody.Part fileForUpload);

    /**
     * The field names for the update come entirely from the caller's map.
     */
    @FormUrlEncoded
    @POST("touch_update_user.php")
    Call<Integer> update(
            @FieldMap Map<String, String> params);

    /**
     * The push ID is sent under the part name pusheID, spelled exactly as in the annotation.
     */
    @Multipart
    @POST("touch_delete_user.php")
    Call<Integer> delete(
            @Part("Token") RequestBody token,
            @Part("pusheID") RequestBody pushID);

    /**
     * Both contains-searches send the typed text in a part named str_ptrn; they differ in endpoint
     * and result type.
     */
    @Multipart
    @POST("touch_get_items_contains_tag.php")
    Call<List<Item>> getItemsContainsTag(
            @Part("Token") RequestBody Token,
            @Part("str_ptrn") RequestBody typed_tag);

    @Multipart
    @POST("touch_get_people_contains_id.php")
    Call<List<User>> getPeopleContainsID(
            @Part("Token") RequestBody Token,
            @Part("str_ptrn") RequestBody typed_id);

    /**
     * Sends two person identifiers as the parts toASkPerson and targetPerson, with that exact
     * casing.
     */
    @Multipart
    @POST("touch_moveFromQueueToMainAndAddToOtherMain.php")
    Call<Integer> moveFromQueueToMainAndAddToOtherMain(
            @Part("Token") RequestBody Token,
            @Part("toASkPerson") RequestBody toASkPerson,
            @Part("targetPerson") RequestBody targetPerson);

    /**
     * Returns an EncryptedString wrapper rather than a plain String, decoded by the converter.
     */
    @Multipart
    @POST("touch_generate_invite_code.php")
    Call<EncryptedString> generateInviteCode(
            @Part("Token") RequestBody Token,
            @Part("username") RequestBody username,
            @Part("phone") RequestBody invitedPhone);

    /**
     * The code travels in a part named Code with a capital C; the reply is an Integer.
     */
    @Multipart
    @POST("touch_update_adviser_code.php")
    Call<Integer> updateCodeAndGetStars(
            @Part("Token") RequestBody Token,
            @Part("username") RequestBody username,
            @Part("Code") RequestBody code);


}
