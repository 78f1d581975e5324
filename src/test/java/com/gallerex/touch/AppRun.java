package com.gallerex.touch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gallerex.touch.Fragment.ProfileFragment;
import com.gallerex.touch.Management.MainActivity;
import com.gallerex.touch.Server.ServiceGenerator;
import com.gallerex.touch.Technical.Helper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server: starts the server in this JVM, runs the main
 * looper while the server answers, and starts the activities that the app itself asks for.
 */
public final class AppRun {
    private AppRun() {
    }

    /**
     * Starts what the device would have running before the app: the stand-in server, and the content
     * provider of the manifest (Picasso's), which Robolectric creates only when asked.
     */
    public static void start() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        try {
            server.Server.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a complete account through the app's own UserAPI, as RegisterFragment and CompleteProfileFragment
     * send it ("&" before the name), and signs this install in as it, as LoginFragment saves it. Gives the
     * username as the server keeps it.
     */
    public static String signUp(String name, String phone) throws java.io.IOException {
        start();
        String username = "&" + name;
        okhttp3.MediaType text = okhttp3.MediaType.parse("text/plain");
        com.gallerex.touch.Interfaces.UserAPI api = com.gallerex.touch.Server.ServiceGenerator.createService(com.gallerex.touch.Interfaces.UserAPI.class);
        String token = api.register(okhttp3.RequestBody.create(text, username), okhttp3.RequestBody.create(text, "password1"),
                okhttp3.RequestBody.create(text, phone), okhttp3.RequestBody.create(text, "pid_" + name)).execute().body().getToken();
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("username", username);
        params.put("name", name + " Full");
        params.put("Token", token);
        params.put("birthdate", "1990-0-1");
        params.put("gender", "MALE");
        api.update(params).execute();
        signIn(username, token);
        return username;
    }

    /** Saves the settings that a sign-in saves. */
    public static void signIn(String username, String token) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        com.gallerex.touch.Technical.Setting.saveSetting(context, "user_information_table", "username", username);
        com.gallerex.touch.Technical.Setting.saveSetting(context, "user_information_table", "password", "password1");
        com.gallerex.touch.Technical.Setting.saveSetting(context, "user_information_table", "login_status", "USER");
        com.gallerex.touch.Technical.Setting.saveSetting(context, "user_information_table", "token", token);
    }

    /** Runs the main looper until the condition holds or the time is up; says whether it holds. */
    public static boolean loopUntil(BooleanSupplier condition, long millis) {
        return loopUntil(condition, millis, Duration.ZERO);
    }

    /** As above, moving the looper's clock on by the step each round (for frames and delayed posts). */
    public static boolean loopUntil(BooleanSupplier condition, long millis, Duration step) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void loop(long millis) {
        loopUntil(() -> false, millis);
    }

    /** Asserts that the tap just made on `from` opened the user's profile in a new MainActivity. */
    public static void assertOpensProfile(Activity from, String username) {
        Activity profileHost = next(from);
        assertTrue(profileHost instanceof MainActivity);
        loop(300);
        android.app.Fragment shown = profileHost.getFragmentManager().findFragmentById(R.id.main_Activity_frame);
        assertTrue(shown instanceof ProfileFragment);
        assertEquals(username, shown.getArguments().getString("ID"));
    }

    /** A private field's value, for state that the app keeps out of reach. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app signed in and picks the bottom bar's tab, whose fragment is then shown. */
    public static MainActivity openTab(int tab, Class<? extends android.app.Fragment> fragment) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loop(300);
        Helper.mainactivity_bottombar.setCurrentItem(tab);
        loopUntil(() -> fragment.isInstance(main.getFragmentManager().findFragmentById(R.id.main_Activity_frame)), 5000);
        return main;
    }

    /** Starts the activity that the given one asked for last, as the system would, or gives null. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        Intent latest = intent; // Robolectric gives the most recent first; the older ones are dropped
        while (shadowOf(from).getNextStartedActivity() != null)
            ;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(latest.getComponent().getClassName());
            return Robolectric.buildActivity(type, latest).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown views under the root, in order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * For each test (as a @Rule): after the test, pauses the activities still in front (MainActivity's
     * 5 s timer stops on pause) and runs the main looper until the server's answers still on their way
     * have arrived, so that neither reaches into the next test's screens.
     */
    public static TestRule rule() {
        return new ExternalResource() {
            final Set<Activity> resumed = new HashSet<>();

            @Override
            protected void before() {
                RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity activity) {
                        resumed.add(activity);
                    }

                    public void onActivityPaused(Activity activity) {
                        resumed.remove(activity);
                    }

                    public void onActivityCreated(Activity activity, Bundle state) {
                    }

                    public void onActivityStarted(Activity activity) {
                    }

                    public void onActivityStopped(Activity activity) {
                    }

                    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                    }

                    public void onActivityDestroyed(Activity activity) {
                    }
                });
            }

            @Override
            protected void after() {
                for (Activity activity : new ArrayList<>(resumed))
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
                settle();
            }
        };
    }

    /**
     * Runs the main looper until no server answer is on its way and nothing is left to run, so that
     * views that an answer fills or wires (click listeners included) are ready.
     */
    public static void settle() {
        loopUntil(() -> callsRunning() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
    }

    /**
     * Until the returned handle is closed, the app's requests to the script whose body holds the text get
     * an HTTP 500 without a body, as from a failing server.
     */
    public static AutoCloseable serverError(String script, String text) throws ReflectiveOperationException {
        return intercepting(script, text, chain -> new okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1)
                .code(500).message("Server Error").body(okhttp3.ResponseBody.create(null, "")).build());
    }

    /** Until closed, the app's requests to the script fail as on a lost network; counts them. */
    public static AutoCloseable dropping(String script, AtomicInteger requests) throws ReflectiveOperationException {
        return intercepting(script, "", chain -> {
            requests.incrementAndGet();
            throw new java.io.IOException("network lost");
        });
    }

    /** Holds the answers to the app's requests to the script until closed, as a slow network would. */
    public static AutoCloseable holding(String script) throws ReflectiveOperationException {
        CountDownLatch release = new CountDownLatch(1);
        AutoCloseable slow = intercepting(script, "", chain -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
            return chain.proceed(chain.request());
        });
        return () -> {
            slow.close();
            release.countDown();
        };
    }

    /**
     * Until closed, the app's requests to the script whose body holds the text go to the step instead, through
     * a copy of ServiceGenerator's Retrofit whose client shares the real one's dispatcher (which settle() reads).
     */
    private static AutoCloseable intercepting(String script, String text, Interceptor step) throws ReflectiveOperationException {
        Field field = ServiceGenerator.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        retrofit2.Retrofit real = (retrofit2.Retrofit) field.get(null);
        OkHttpClient client = ((OkHttpClient) real.callFactory()).newBuilder().addInterceptor(chain -> {
            okio.Buffer body = new okio.Buffer();
            if (chain.request().body() != null)
                chain.request().body().writeTo(body);
            if (!chain.request().url().encodedPath().endsWith(script) || !body.readUtf8().contains(text))
                return chain.proceed(chain.request());
            return step.intercept(chain);
        }).build();
        field.set(null, real.newBuilder().client(client).build());
        return () -> field.set(null, real);
    }

    private static int callsRunning() {
        try {
            Field field = ServiceGenerator.class.getDeclaredField("client");
            field.setAccessible(true);
            OkHttpClient client = (OkHttpClient) field.get(null);
            return client == null ? 0 : client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
