package com.renvetia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.model.Thing;
import com.renvetia.RenvetiaApp;
import com.renvetia.activity.BaseActivity;
import com.renvetia.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helpers: the replacement server, reset for each test, and waiting for Ion's replies, which
 * arrive on the paused main looper.
 */
public class Server {

    public static StubServer server;

    /** What a callback got. */
    public static class Result<T> {
        public Exception error;
        public T value;
        volatile boolean done;
    }

    public static StubServer reset() throws Exception {
        server = StubServer.start();
        server.reset();
        app().getUserManager().deleteUserData();
        return server;
    }

    public static RenvetiaApp app() {
        return (RenvetiaApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, for 15 seconds at most. The looper's clock
     * moves on 10 ms a turn, so layout passes and short delays run as on a device.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for a reply");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a call with a callback and waits for it. */
    public static <T> Result<T> await(Consumer<FutureCallback<T>> call) {
        final Result<T> result = new Result<T>();
        call.accept(new FutureCallback<T>() {
            @Override
            public void onCompleted(Exception e, T value) {
                result.error = e;
                result.value = value;
                result.done = true;
            }
        });
        idleUntil(() -> result.done);
        return result;
    }

    /** A thing by its name, as the newest list on the server has it. */
    public static Thing thing(String name) {
        for (Thing t : await((FutureCallback<List<Thing>> cb) -> app().getApiClient().getNewestThings(1, 50, cb)).value) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        throw new AssertionError(name);
    }

    /** A fresh server with ada signed in, past the one-time notice as signing in leaves it. */
    public static void signedIn() throws Exception {
        reset();
        signIn("ada", "ada-secret-1");
        app().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putBoolean(BaseActivity.SHOW_ONE_TIME_NOTIFICATION, false).commit();
    }

    /** Signs in through the app's UserManager. */
    public static void signIn(String username, String password) {
        Result<?> result = await(cb -> app().getUserManager().signIn(username, password, (e, u) -> cb.onCompleted(e, u)));
        if (result.error != null) {
            throw new AssertionError(result.error);
        }
    }
}
