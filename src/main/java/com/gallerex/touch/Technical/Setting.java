package com.gallerex.touch.Technical;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import co.ronash.pushe.Pushe;

import com.gallerex.touch.Entity.Item;
import com.gallerex.touch.Entity.User;
import com.gallerex.touch.Interfaces.ReportAPI;
import com.gallerex.touch.Interfaces.UserAPI;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Small shared helpers: stored settings, the device token, date text, and a few view and
 * notification utilities.
 */
public class Setting {

    private static final String USER_IMAGES = "http://media.example/Touch/User_Images/";
    private static final String EVENT_IMAGES = "http://media.example/Touch/Event_Images/";

    /**
     * Largest width or height, in pixels, that decodeImageReduced aims for.
     */
    private static final int REDUCED_IMAGE_SIZE = 500;

    // ------------------------------------------------------------------ settings

    /**
     * Each table is its own private SharedPreferences file; values are kept as strings.
     */
    public static String loadSetting(Context context, String table, String key, String defaultValue) {
        return context.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveSetting(Context context, String table, String key, String value) {
        context.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The token saved at login or sign-up, as a text/plain part; empty when none is saved.
     */
    public static RequestBody getDeviceToken(Context context) {
        return RequestBody.create(MediaType.parse("text/plain"), getDeviceToken_str(context));
    }

    public static String getDeviceToken_str(Context context) {
        return loadSetting(context, "user_information_table", "token", "");
    }

    /**
     * Applies the saved language ("en" when none) to the given resources, with its layout
     * direction.
     */
    public static void updateLocale(Context context, Resources resources) {
        Locale locale = new Locale(loadSetting(context, "configuration_table", "lang", "en"));
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // ------------------------------------------------------------------ time

    /**
     * Date only, as getTime(calendar, false).
     */
    public static String getTime(Calendar calendar) {
        return getTime(calendar, false);
    }

    /**
     * "year-month-day", plus " hour:minute" when withTime is set, numbers unpadded. The month is
     * Calendar.MONTH as it is (zero-based), the same form getTime(String, boolean) reads back, so
     * a stored start date round-trips. Times made elsewhere with a one-based month (the server's
     * report time stamps) must lower it before parsing, as Report_Adapter does.
     */
    public static String getTime(Calendar calendar, boolean withTime) {
        String text = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        if (withTime)
            text += " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        return text;
    }

    /**
     * Reads "year-month-day[ hour:minute[:second]]" as written by getTime(Calendar, boolean),
     * padded or not. Without withTime the time part is ignored and the result is that day's
     * midnight. Seconds are kept when the text has them.
     */
    public static Calendar getTime(String text, boolean withTime) {
        String[] parts = text.trim().split(" ");
        String[] date = parts[0].split("-");
        int hour = 0, minute = 0, second = 0;
        if (withTime && parts.length > 1) {
            String[] time = parts[1].split(":");
            hour = Integer.parseInt(time[0]);
            if (time.length > 1)
                minute = Integer.parseInt(time[1]);
            if (time.length > 2)
                second = Integer.parseInt(time[2]);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), hour, minute, second);
        return calendar;
    }

    /**
     * A stored date and time as the detail and edit screens show it: "2027-01-17 22:54", the
     * month one-based and every number padded.
     */
    public static String getShownTime(String text) {
        return getShownTime(getTime(text, true));
    }

    /** A picked date and time in the form getShownTime(String) gives. */
    public static String getShownTime(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.getTime());
    }

    /**
     * How far start is from now, as shown for an event's start: "in 3 days", "in 1 hour", or
     * "2 months ago" once it has passed. Months count as 30 days and years as 365.
     */
    public static String getDifferenceBetweenCalendars(Context context, Calendar start, Calendar now) {
        long diff = start.getTimeInMillis() - now.getTimeInMillis();
        boolean past = diff < 0;
        long minutes = Math.abs(diff) / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        long months = days / 30;
        long years = days / 365;

        String amount;
        if (years > 0) amount = quantity(years, "year");
        else if (months > 0) amount = quantity(months, "month");
        else if (days > 0) amount = quantity(days, "day");
        else if (hours > 0) amount = quantity(hours, "hour");
        else if (minutes > 0) amount = quantity(minutes, "minute");
        else return "now";

        return past ? amount + " ago" : "in " + amount;
    }

    private static String quantity(long number, String unit) {
        return number + " " + unit + (number == 1 ? "" : "s");
    }

    // ------------------------------------------------------------------ text

    /**
     * Short count: 950 stays "950", 1200 gives "1.2K", 1000 gives "1K", 2500000 gives "2.5M".
     * One decimal, rounded.
     */
    public static String getRoundedUnitedNumber(int number) {
        if (Math.abs(number) < 1000)
            return String.valueOf(number);
        String[] units = {"K", "M", "B"};
        int unit = -1;
        double value = number;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        double rounded = Math.round(value * 10) / 10.0;
        // 999950 rounds to 1000.0K, which is shown as 1M.
        if (Math.abs(rounded) >= 1000 && unit < units.length - 1) {
            rounded = Math.round(rounded / 100) / 10.0;
            unit++;
        }
        String text = rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
        return text + units[unit];
    }

    /**
     * Upper-cases the first letter of every space-separated word and lower-cases the rest:
     * "cinema" gives "Cinema", "PUBLIC" gives "Public", "john smith" gives "John Smith".
     */
    public static String toCamelCase(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return builder.toString();
    }

    /**
     * English letters, digits and underscore, starting with a letter, after an optional "&" (the
     * mark RegisterFragment puts before every name it sends, so a kept username passes too; the
     * rule username_note states).
     */
    public static boolean checkUsernameFormat(String username) {
        return username.matches("&?[A-Za-z][A-Za-z0-9_]*");
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Touch", text));
    }

    // ------------------------------------------------------------------ images

    /**
     * Decodes the file scaled down by a power of two, so that neither side is needlessly larger
     * than REDUCED_IMAGE_SIZE. Null when the file cannot be decoded.
     */
    public static Bitmap decodeImageReduced(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= REDUCED_IMAGE_SIZE && bounds.outHeight / (sampleSize * 2) >= REDUCED_IMAGE_SIZE)
            sampleSize *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static void setImageviewGray(ImageView imageView) {
        setSaturation(imageView, 0);
    }

    public static void setImageviewColorful(ImageView imageView) {
        setSaturation(imageView, 1);
    }

    private static void setSaturation(ImageView imageView, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    // ------------------------------------------------------------------ notifications

    /**
     * Files a report of the given type for user `to`, which their Reports tab shows. The fields
     * are the ones Report_Adapter reads for each type: FOLLOW_REQUEST carries the sender in value;
     * ATTEND_NEWS and MESSAGE_NEWS the sender in value and the item id in sub_value;
     * CAPACITY_NEWS the item id in value. The picture is the item's image for CAPACITY_NEWS and
     * the sender's picture otherwise. item may be null for FOLLOW_REQUEST and UPDATE_NEWS.
     */
    public static void sendNotification(Context context, Enums.NotificationSendType type, String from, String to, Item item) {
        final String value, subValue;
        switch (type) {
            case ATTEND_NEWS:
            case MESSAGE_NEWS:
                value = from;
                subValue = "" + item.getID();
                break;
            case CAPACITY_NEWS:
                value = "" + item.getID();
                subValue = "";
                break;
            case FOLLOW_REQUEST:
                value = from;
                subValue = "";
                break;
            default:
                value = "";
                subValue = "";
                break;
        }

        if (type == Enums.NotificationSendType.CAPACITY_NEWS) {
            addReport(context, type, to, value, subValue, EVENT_IMAGES + item.getImage());
            return;
        }

        ServiceGenerator.createService(UserAPI.class).get(getDeviceToken(context), text(from)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null)
                    addReport(context, type, to, value, subValue, USER_IMAGES + response.body().getPicture());
                else
                    MainActivity.log("Error while parse get sender for notification");
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                MainActivity.log("Error while get sender for notification");
            }
        });
    }

    private static void addReport(Context context, Enums.NotificationSendType type, String owner, String value, String subValue, String picture) {
        ServiceGenerator.createService(ReportAPI.class)
                .add(getDeviceToken(context), text(owner), text(value), text(subValue), text(type.toString()), text(picture))
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response.body() == null)
                            MainActivity.log("Error while parse add " + type + " report");
                        else if (response.body() != 0)
                            MainActivity.log("Error while add " + type + " report to database");
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        MainActivity.log("Error while add " + type + " report");
                    }
                });
    }

    /**
     * Pushes the message to user `to`'s device through the push service, addressed by the push id
     * the server keeps for that user, with the sender's username as the title.
     */
    public static void sendMessageNotification(Context context, String from, String to, String message) {
        ServiceGenerator.createService(UserAPI.class).get(getDeviceToken(context), text(to)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null)
                    Pushe.sendSimpleNotifToUser(context, response.body().getPushID(), from, message);
                else
                    MainActivity.log("Error while parse get receiver for message notification");
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                MainActivity.log("Error while get receiver for message notification");
            }
        });
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }
}
