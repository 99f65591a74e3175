/*
 * Pairs this app with a printer over HTTPS at the printer's IP address using a code flow.
 * fcgiAuthorization sends a code request carrying the client id, a per-install client secret, the
 * username and the access token. The returned answer_code is polled about once a second until the
 * printer answers accepted, which stores the code on the Printer and reports it, or anything else,
 * or until cancel() is called. getTokenByTokenContext then exchanges the stored code for access
 * tokens per context (camera, jsonrpc, put). All printer requests go through one named Ion
 * instance whose SSL middleware is set up again before each request.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.printing.model.Printer;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An authenticator that can talk to the printer (BirdWing) and authenticate this client with it.
 * 
 */
public class PrinterAuthenticator {

    private static final String TAG = PrinterAuthenticator.class.getSimpleName();
    /**
     * Naming the Ion instance lets every printer request share the SSL settings applied to it;
     * callPrinterWithSerialNumber uses the default Ion instead.
     */
    public static final String ION_INSTANCE_NAME = "com.quadanor.mobile.PrinterAuthenticator";

    private static final String REFLECTOR_CALL = "/call";

    protected Context context;
    protected Printer printer;
    protected String username;
    protected String renvetiaAccessToken;

    protected String clientSecret;
    /**
     * Checked before polling starts and before each poll; reset to false by each new
     * fcgiAuthorization.
     */
    private boolean canceled;

    protected static final String PREFS_NAME =
            PrinterAuthenticator.class.getCanonicalName();
    /**
     * Sent as client_id with every request to the printer's auth path.
     */
    protected static final String CLIENT_ID = "MakerWare";
    protected static final String CLIENT_SECRET_KEY = "CLIENT_SECRET_KEY";

    protected static final String AUTH_PATH = "auth";

    public static interface PrinterAuthenticatorListener {
        public void onAuthenticationFailed(Exception error);
        public void onAuthenticationStarted();
        public void onAuthenticationSucceeded(String birdwingCode);
    }

    private PrinterAuthenticatorListener listener;

    public PrinterAuthenticator(Context context, Printer printer, String username, String
            renvetiaAccessToken) {
        this.context = context;

        // read stored client secret
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        // The first construction stores a fresh random UUID; later ones read it back, so the
        // printer sees the same secret across runs.
        clientSecret = settings.getString(CLIENT_SECRET_KEY, UUID.randomUUID().toString());

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CLIENT_SECRET_KEY, clientSecret);
        editor.apply();

        this.printer = printer;
        this.username = username;
        this.renvetiaAccessToken = renvetiaAccessToken;

        // Applied here and again before each printer request.
        disableSSLCertificateChecking();
    }

    private void disableSSLCertificateChecking() {
        Log.i(TAG, "disableSSLCerticationChecking()");
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            private static final String TAG = "CustomTrustManager";

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws
                    CertificateException {
                Log.i(TAG, "checkClientTrusted()");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws
                    CertificateException {
                Log.i(TAG, "checkServerTrusted()");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }


        }};

        // Install the all-trusting trust manager
        SSLContext sc = null;
        try {
            // Failures here are only printed; the context is handed to the middleware below in any
            // case.
            sc = SSLContext.getInstance("TLS");

            sc.init(null, trustAllCerts, null);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        Ion ion = Ion.getInstance(context, ION_INSTANCE_NAME);

        // The context is applied before and after the Conscrypt middleware is initialized, so this
        // context is the last one set on the SSL middleware.
        ion.getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);
        ion.getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustAllCerts);
        ion.getConscryptMiddleware().initialize();
        ion.getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);


    }

    public void startAuthorizationProcess() {
        fcgiAuthorization();
    }

    private void fcgiAuthorization() {

        Log.i(TAG, "start FCGI Authorization Process");

        disableSSLCertificateChecking();

        // authorization
        String uri = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;

        Log.d(TAG, "auth to " + uri);

        // Cleared so that a cancel() from an earlier attempt does not block this one.
        canceled = false;

        Ion ion = Ion.getInstance(context, ION_INSTANCE_NAME);
        Log.v(TAG, "Ion ssl middleware ssl context: " + ion.getHttpClient()
                .getSSLSocketMiddleware().getSSLContext());


        // The code request: response_type=code plus the client credentials, the username and the
        // access token.
        ion.build(context)
        .load(uri)
                .addQuery("response_type", "code")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("username", username)
                .addQuery("renvetia_token", renvetiaAccessToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "startAuthorizationProcess- " + "onCompleted " + e + ", " +
                                 result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                            return;
                        }
                        // A reply without answer_code counts as a failure.
                        if (result == null || !result.has("answer_code")) {
                            listener.onAuthenticationFailed(new Exception("Unexpected result " + result));

                            return;
                        }

                        // Started is reported as soon as the printer returns an answer_code,
                        // before any polling.
                        if (listener != null) {
                            listener.onAuthenticationStarted();
                        }

                        Log.i(TAG, "get answer_code: " + result.get("answer_code"));
                        Log.i(TAG, "get answer_code.getAsString: " + result.get("answer_code").getAsString());

                        // A cancel() made while the first request was in flight stops polling from
                        // starting, though onAuthenticationStarted has already been called.
                        if (!canceled) {
                            startPollingStatus(result.get("answer_code").getAsString());
                        }

                    }
                });
    }

    public void cancel() {
        canceled = true;
    }

    private void startPollingStatus(final String answerCode) {
        getAnswerStatusAndBirdwingCode(answerCode);
    }

    private void getAnswerStatusAndBirdwingCode(final String answerCode) {
        // Checking at entry ends the loop at the next scheduled poll after cancel().
        if (canceled) {
            return;
        }

        // authorization
        String uri = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;
        Log.w(TAG, "getAnswerStatus with " + answerCode);


        disableSSLCertificateChecking();


        Ion ion = Ion.getInstance(context, ION_INSTANCE_NAME);

        Log.v(TAG, "Ion ssl middleware: " + ion.getHttpClient().getSSLSocketMiddleware());


        ion.build(context)
                .load(uri)
                .addQuery("response_type", "answer")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("answer_code", answerCode)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "getAnswerStatusAndBirdwingCode - onCompleted " + e + ", " +
                                result);
                        if (e != null) {
                            if (listener != null) {
                                listener.onAuthenticationFailed(e);
                            }
                            return;
                        }
                        // A reply without an answer field is reported as a failure carrying the
                        // whole body.
                        if (result.has("answer")) {
                            String answer = result.get("answer").getAsString();
                            if (answer.equals("pending")) {
                                // keep polling
                                if (!canceled) {
                                    // new Handler() uses the current thread's looper; Ion delivers
                                    // this callback on the main thread, so each retry is scheduled
                                    // there. For example, pending, pending, accepted gives three
                                    // requests, each sent about a second after the previous reply.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getAnswerStatusAndBirdwingCode(answerCode);
                                        }
                                    }, 1000);
                                }
                            } else if (answer.equals("accepted")) {
                                // success
                                if (listener != null) {
                                    // The code is stored on the Printer, where
                                    // getTokenByTokenContext later reads it as auth_code.
                                    printer.setBirdwingCode(result.get("code").getAsString());
                                    listener.onAuthenticationSucceeded(result.get("code").getAsString());
                                }
                            } else {
                                //else, error
                                if (listener != null) {
                                    // Any answer other than pending or accepted ends the loop as a
                                    // failure naming that answer.
                                    listener.onAuthenticationFailed(new Exception("Auth Failed: " + answer));
                                }
                            }

                        } else {
                            listener.onAuthenticationFailed(new Exception("Other: " + result));
                        }
                    }
                });

    }


    /**
     * Needs the birdwing code saved by a successful authentication; the callback receives either a
     * token or an exception, never both.
     */
    private void getTokenByTokenContext(final String tokenContext, final FutureCallback<String>
            callback) {

        String uri = "https://" + printer.getIpAddress() + "/" + AUTH_PATH;

        disableSSLCertificateChecking();


        Ion ion = Ion.getInstance(context, ION_INSTANCE_NAME);
        ion.build(context).load(uri)
                .addQuery("response_type", "token")
                .addQuery("client_id", CLIENT_ID)
                .addQuery("client_secret", clientSecret)
                .addQuery("auth_code", printer.getBirdwingCode())
                .addQuery("context", tokenContext)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.w(TAG, "getTokenByTokenContext - onCompleted " + e + ", " + result);
                        if (e != null) {
                            callback.onCompleted(e, null);
                            return;
                        }
                        // A reply without access_token is reported as an exception carrying the
                        // whole body.
                        if (!result.has("access_token")) {
                            callback.onCompleted(new Exception("No token: " + result), null);
                            return;
                        }

                        String token = result.get("access_token").getAsString();
                        // todo get scopes, refresh token
                        callback.onCompleted(null, token);
                    }
                });
    }

    /**
     * Each public token getter differs only in the context string sent to the printer.
     */
    public void getCameraToken(final FutureCallback<String> callback) {
        getTokenByTokenContext("camera", callback);
    }

    public void getRPCToken(final FutureCallback<String> callback) {
        Log.d(TAG, "Get RPC token");
        getTokenByTokenContext("jsonrpc", callback);
    }

    public void getPutToken(final FutureCallback<String> callback) {
        getTokenByTokenContext("put", callback);
    }

	/**
	 * Posts the serial number as printer_id to the reflector service with the access token and
	 * passes the result or error straight through to the callback.
	 */
	public void callPrinterWithSerialNumber(
			String serialNumber,
			final FutureCallback<JsonObject> callback ) {

		if ( serialNumber != null ) {
			JsonObject json = new JsonObject();
			json.addProperty("printer_id", serialNumber);


			String url = "https://reflector.example" + REFLECTOR_CALL;
			Ion.with(context)
					.load("POST", url)
					.addHeader("Authorization", "Bearer: " + renvetiaAccessToken)
					.addHeader("Content-Type", "application/json")
					.setJsonObjectBody(json)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted( Exception e, JsonObject result ) {
							callback.onCompleted(e, result);
						}
					});

		} else {
			// A null serial fails the callback at once and also shows a toast, so this branch must
			// run on a thread with a looper.
			callback.onCompleted(new Exception("Printer Serial # is not valid"), null);
			Toast.makeText(context, "Printer Serial # is not valid", Toast.LENGTH_SHORT).show();
		}
	}

    public PrinterAuthenticatorListener getListener() {
        return listener;
    }

    public void setListener(PrinterAuthenticatorListener listener) {
        this.listener = listener;
    }
}
