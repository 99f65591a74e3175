/*
 * Robolectric tests of the API client's rules. They cover how the Gson from Ion's default instance
 * reads server JSON, the Parcelable round trip of Thing and ThingCopy, and how ApiFutureCallback
 * turns an Ion response into an error or a result. A Recorder subclass captures what the callback
 * hands on. The app's broadcasts, read through the Robolectric shadow, show whether a status signs
 * the user out.
 */
package com.quadanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.ResponseServedFrom;
import com.quadanor.api.exception.UnauthorizedException;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.RenvetiaApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

    /**
     * Mixes boolean forms, 1 and the string "true", with a timestamp carrying a numeric offset, a
     * nested creator, and an image whose featured preview size must come back as the large image
     * URL.
     */
    private static final String THING_JSON = "{\"id\":5,\"name\":\"Gear\",\"is_liked\":1,\"is_collected\":\"true\","
            + "\"like_count\":3,\"added\":\"2024-05-01T10:00:00+0000\","
            + "\"creator\":{\"id\":2,\"name\":\"ada\",\"thumbnail\":\"https://img/a.png\"},"
            + "\"default_image\":{\"id\":9,\"sizes\":[{\"type\":\"preview\",\"size\":\"featured\",\"url\":\"https://img/9.png\"}]}}";

    private RenvetiaApp app;
    private Gson gson;

    @Before
    public void setUp() {
        app = (RenvetiaApp) RuntimeEnvironment.getApplication();
        // Uses the Gson from Ion's default instance, so the JSON is read the way the app's Ion
        // requests read it.
        gson = Ion.getDefault(app).configure().getGson();
    }

    /**
     * writeParcelable records the object's class name, so the read after rewinding rebuilds the
     * concrete type. That is how a ThingCopy can come back even though it is read as a Thing.
     */
    private static <T> T roundTrip(T parcelable, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((android.os.Parcelable) parcelable, 0);
        parcel.setDataPosition(0);
        T read = parcel.readParcelable(creator.getClass().getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void sharedGsonReadsServerBooleansAndDates() {
        Thing thing = gson.fromJson(THING_JSON, Thing.class);
        assertTrue(thing.isLiked());
        assertTrue(thing.isCollected());
        // The expected epoch milliseconds match the added timestamp with its +0000 offset applied.
        assertEquals(1714557600000L, thing.getAddedDate().getTime());
        // 0 reads as false, and the string "yes" is not taken as true.
        Thing unliked = gson.fromJson("{\"is_liked\":0,\"is_collected\":\"yes\"}", Thing.class);
        assertFalse(unliked.isLiked());
        assertFalse(unliked.isCollected());
    }

    @Test
    public void thingAndCopySurviveParcelWithCreatorMakerAndImage() {
        Thing thing = roundTrip(gson.fromJson(THING_JSON, Thing.class), Thing.CREATOR);
        assertEquals(5, thing.getId());
        assertEquals("ada", thing.getCreator().getName());
        assertEquals("https://img/9.png", thing.getImageHolder().getLargeImageURL());
        assertEquals(1714557600000L, thing.getAddedDate().getTime());

        // Embeds the same thing JSON, so the inner thing and its creator can be checked after the
        // trip. The empty sizes list must still parcel.
        ThingCopy copy = gson.fromJson("{\"id\":7,\"thing\":" + THING_JSON + ",\"maker\":{\"id\":3,\"name\":\"bob\"},"
                + "\"default_image\":{\"id\":11,\"sizes\":[]}}", ThingCopy.class);
        Thing read = roundTrip(copy, ThingCopy.CREATOR);
        // Read back through a Thing-typed path, so this check shows that the subtype survives.
        assertTrue(read instanceof ThingCopy);
        ThingCopy readCopy = (ThingCopy) read;
        assertEquals(7, readCopy.getId());
        assertEquals("bob", readCopy.getMaker().getName());
        assertEquals("Gear", readCopy.getThing().getName());
        assertEquals("ada", readCopy.getThing().getCreator().getName());
        assertEquals(11, readCopy.getImageHolder().getId());
    }

    /** Records what ApiFutureCallback hands on. */
    private static class Recorder extends ApiFutureCallback<String> {
        /**
         * Left null until onComplete runs, so a null here after a call means the callback passed
         * null.
         */
        Exception error;
        String result;

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onComplete(Exception e, String result, HeadersResponse headers) {
            this.error = e;
            this.result = result;
        }
    }

    /**
     * Builds an Ion response with the given status, parse error and result; the request is null
     * and the headers are empty.
     */
    private static Response<String> response(int code, Exception parseError, String result) {
        return new Response<String>(null, ResponseServedFrom.LOADED_FROM_NETWORK,
                new HeadersResponse(code, "status " + code, new Headers()), parseError, result);
    }

    @Test
    public void apiCallbackMergesErrorsAndTurnsStatusesIntoExceptions() {
        Recorder ok = new Recorder();
        // A 200 with no errors passes the result through unchanged.
        ok.onCompleted(null, response(200, null, "body"));
        assertNull(ok.error);
        assertEquals("body", ok.result);

        Exception transport = new java.io.IOException("down");
        Recorder failed = new Recorder();
        // A transport failure with no response is handed on as the very same exception object.
        failed.onCompleted(transport, null);
        assertSame(transport, failed.error);

        Exception parse = new IllegalStateException("bad json");
        Recorder unparsed = new Recorder();
        // A parse error inside a 200 response is reported as the error.
        unparsed.onCompleted(null, response(200, parse, null));
        assertSame(parse, unparsed.error);

        Recorder serverError = new Recorder();
        serverError.onCompleted(null, response(500, null, "partial"));
        // A 500 becomes an exception whose message carries the code, the partial body is dropped,
        // and unlike a 401 no broadcast is sent.
        assertTrue(serverError.error.getMessage().contains("500"));
        assertNull(serverError.result);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void unauthorizedStatusSignsOut() {
        Recorder unauthorized = new Recorder();
        // A 401 gives an UnauthorizedException and sends exactly one SIGNOUT broadcast.
        unauthorized.onCompleted(null, response(401, null, null));
        assertTrue(unauthorized.error instanceof UnauthorizedException);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.quadanor.action.SIGNOUT", sent.get(0).getAction());
    }
}
