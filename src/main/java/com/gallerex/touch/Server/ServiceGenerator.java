package com.gallerex.touch.Server;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the Interfaces package. The server address is the setting
 * server.url: a system property of that name, else the classpath resource server.properties.
 * Callbacks run on the main looper, as the screens change views in them.
 */
public class ServiceGenerator {
    private static OkHttpClient client;
    private static Retrofit retrofit;

    public static <S> S createService(Class<S> serviceClass) {
        return getRetrofit().create(serviceClass);
    }

    private static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            client = new OkHttpClient();
            // Lenient, so the plain Integer and String answers read as well as objects.
            Gson gson = new GsonBuilder().setLenient().create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit;
    }

    private static String getBaseUrl() {
        String url = System.getProperty("server.url");
        if (url == null || url.isEmpty()) {
            Properties properties = new Properties();
            try (InputStream in = ServiceGenerator.class.getClassLoader().getResourceAsStream("server.properties")) {
                if (in != null)
                    properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Can not read server.properties", e);
            }
            url = properties.getProperty("server.url");
        }
        if (url == null || url.isEmpty())
            throw new IllegalStateException("No server.url setting");
        // Retrofit resolves the scripts' names against the address, which must end with '/'.
        return url.endsWith("/") ? url : url + "/";
    }
}
