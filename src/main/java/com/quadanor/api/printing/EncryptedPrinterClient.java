/*
 * Connects to a printer at its IP address on port 12309 over an SSL-filtered Apache MINA socket,
 * asks it for a one-time token with a JSON-RPC method chosen by the session type, and passes
 * replies to one AuthenticationClientListener on the main thread. Each connect runs on its own
 * thread that blocks until the session closes. Commands are built as LinkedTreeMaps and wrapped by
 * sendMethod in a JSON-RPC 2.0 envelope, and sendMessage reconnects up to three times when there
 * is no live session. The session, retry counter, listener and latest notification are shared
 * between caller threads, the connect thread and MINA's handler. setListener must be called before
 * the session opens, or the session is closed at once.
 */
package com.quadanor.api.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.quadanor.api.printing.codec.PrinterClientCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class EncryptedPrinterClient extends Observable implements PrinterClientInterface {

    public static final String TAG = EncryptedPrinterClient.class.getSimpleName();
    /**
     * Printer port that connectSocket dials, always paired with the printer's IP address.
     */
    public static final int SSL_PORT = 12309;

    /**
     * Communication protocol constants
     */
    private int retryCount = 0;
    /**
     * Milliseconds retrySocketConnection waits after launching a reconnect; the connector's own
     * timeout is the separate 30000 ms set in connectSocket.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private Printer printer;
    private AuthenticationClientListener authenticationClientListener;
    /**
     * Written by messageReceived on a MINA thread and read by sendLoadFilamentCommand to choose
     * between a standalone load and a process method.
     */
    private PrinterNotification latestPrinterNotification;
    private Bitmap latestCameraBitmap;
    /**
     * Null until a connect succeeds and reset to null at the start of every connect; sendMessage
     * treats null or disconnected as "reconnect first".
     */
    private IoSession session;
    private String renvetiaToken;

    /**
     * Broadcast Receiver
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Authentication
     */
    private String username;
    private Context context;
    private SessionValidation sessionType;

    /**
     * sessionOpened maps kAuthorize, kReauthorize and kWifiFreAuthorize to RPC method names;
     * kFcgiAuth and kAuthenticate fall to the default branch and leave the method null.
     */
    public enum SessionValidation {
        kFcgiAuth,
        kAuthorize,
        kReauthorize,
        kWifiFreAuthorize,
        kAuthenticate
    }

    /**
     * Registered for the "broadcast_one_time_token" action when a session opens; it forwards the
     * "one_time_token" extra to the listener of the client PrinterManager holds, which need not be
     * this instance.
     */
    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Receiver received token");
            if (PrinterManager.getInstance().getEncryptedPrinterClient() != null) {
                PrinterManager.getInstance().getEncryptedPrinterClient().authenticationClientListener.onTokenReceived(intent.getStringExtra("one_time_token"));
                // Unregisters the enclosing client's receiver, so one registration handles one
                // token; sessionOpened registers it again on the next session.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
                Log.d(TAG, "Unregister receiver");
                if (authenticationClientListener!=null ) {
                    authenticationClientListener.onDisconnected();
                }
            }
        }
    }

    /**
     * Event listeners
     */
    public interface AuthenticationClientListener {
        public void onConnected();

        public void onDisconnected();

        public void onStateNotificationReceived(PrinterStateNotification printerStateNotification);

        public void onSystemNotificationReceived(PrinterSystemNotification printerSystemNotification);

        public void onException(Exception e);

        public void onTokenReceived(String oneTimeToken);

        public void onUnknownMessageReceived(Object message);

        public void onJSONRPCErrorReceived(int errorCode);
    }

    /**
     * Only stores state; nothing connects until start or startSetupProcess, and the token receiver
     * is created once here but registered per session.
     */
    public EncryptedPrinterClient(Context context, Printer printer, String username, String renvetiaToken, SessionValidation sessionType) {
        super();
        this.context = context;
        this.printer = printer;
        this.username = username;
        this.renvetiaToken = renvetiaToken;
        this.sessionType = sessionType;
        broadcastReceiver = new TokenReceiver();
        retryCount = 0;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    /**
     * Every call makes a new thread and a new connector, so calling twice opens two independent
     * connections, the second overwriting session.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        }).start();
    }

    private void connectSocket() {
        NioSocketConnector connector = new NioSocketConnector();
        // 30-second limit on the TCP connect, independent of the 3000 ms pause used between
        // retries.
        connector.setConnectTimeoutMillis(30000L);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PrinterClientCodecFactory()));
        connector.getFilterChain().addLast("logger", new LoggingFilter());
        // addFirst puts SSL before the codec in MINA's chain, so outgoing maps are encoded to
        // bytes first and then encrypted, and incoming bytes are decrypted before decoding.
        connector.getFilterChain().addFirst("sslfilter", getSSLFilter());
        connector.setHandler(new SessionHandler());
        connector.getSessionConfig().setReuseAddress(true);
        session = null;
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(InetAddress.getByName(this.printer.getIpAddress()), SSL_PORT));
            // getSession throws if the connect failed, so a failure lands in the catch and reaches
            // the listener as onException while session stays null.
            future.awaitUninterruptibly();
            session = future.getSession();
        } catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
        if (session != null) {
            // Keeps this thread alive for the whole session; only after close is the connector
            // disposed.
            session.getCloseFuture().awaitUninterruptibly();
        }
        Log.i(TAG, "session done; closing connector");
        connector.dispose();
    }

    /**
     * Runs on the caller's thread: launches a new connect thread, then sleeps 3000 ms to let it
     * finish before the caller tries to send again, and counts the attempt.
     */
    private void retrySocketConnection() {
        start();
        try {
            Thread.sleep(CONNECT_TIMEOUT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        retryCount++;
    }

    @Override
    public PrinterNotification getLatestPrinterNotification() {
        return latestPrinterNotification;
    }

    /**
     * The method name comes from sessionOpened; the fixed id lets this request be told apart from
     * other requests.
     */
    private void getOneTimeToken(String methodType, String username, String renvetiaToken) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("username", username);
        params.put("quadanor_token", renvetiaToken);
        sendMethod(methodType, params, 65546L);
    }

    /**
     * Sent as a process method, so the Wi-Fi fields sit one level down inside a nested params map.
     */
    public void sendSetWifiConnection(String pathService, String password, String SSIDName){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("service_path", pathService);
        params.put("password", password);
        params.put("ssid", SSIDName);
        sendProcessMethod("connect", params, 65543L);
    }

    /**
     * Same request without an "ssid" entry.
     */
    public void sendSetWifiConnection(String pathService, String password){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("service_path", pathService);
        params.put("password", password);
        sendProcessMethod("connect", params, 65543L);
    }

    public void sendChangeName(String name){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("machine_name", name);
        sendProcessMethod("change_machine_name", params, 0);
    }

    @Override
    public void sendRetry(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        sendProcessMethod("retry", params, 0);
    }

    /**
     * Same as start: opens a fresh connection on a background thread.
     */
    @Override
    public void startSetupProcess() {
        start();
    }

    @Override
    public void sendCancelFilament(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "stop_filament");
        sendMethod("process_method", params);
    }

    @Override
    public void sendAcknowledgeErrorCommand(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "acknowledge_failure");
        sendMethod("process_method", params);
    }

    @Override
    public void sendAcknowledgeCompleteCommand(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "acknowledge_completed");
        sendMethod("process_method", params);
    }

    @Override
    public void sendBuildPlateClearedCommand(){
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "build_plate_cleared");
        sendMethod("process_method", params);
    }

    @Override
    public void sendLoadFilamentCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        if (latestPrinterNotification == null || latestPrinterNotification.getCurrentProcess() == null) {
            // No process running: start a standalone load on the first tool
            params.put("tool_index", 0);
            params.put("temperature_settings", null);
            sendMethod("load_filament", params);
        } else {
            params.put("method", "load_filament");
            sendMethod("process_method", params);
        }
    }

    @Override
    public void sendSkip() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "skip");
        sendMethod("process_method", params, 0);
    }

    @Override
    public void sendBack() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "back");
        sendMethod("process_method", params, 0);
    }

    @Override
    public void sendRequestCameraStart() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        // Goes through the no-trap path: without a live session the request is dropped with no
        // reconnect and no onException.
        sendMethodNoTrapException("request_camera_stream", params, 65533L);
    }

    @Override
    public void sendRequestCameraStop() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        sendMethodNoTrapException("end_camera_stream", params, 65534L);
    }

    @Override
    public void sendPrintAgainCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        sendMethod("print_again", params);
    }

    @Override
    public void sendCancelCommand(int errorId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        sendMethod("cancel", params);
    }

    /**
     * Unlike the no-argument version, this sends the top-level "acknowledged" method with the
     * error id instead of a process method.
     */
    public void sendAcknowledgeErrorCommand(int errorId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("error_id", errorId);
        sendMethod("acknowledged", params, 0);
    }

    @Override
    public void sendContinueProcessCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "continue_process");
        sendMethod("process_method", params, 0);
    }

    /**
     * Nests the call one level deeper than the other process commands, e.g. sendChangeName("Lab")
     * sends method "process_method" with params
     * {"method":"change_machine_name","params":{"machine_name":"Lab"}}, jsonrpc "2.0", id 0.
     */
    private void sendProcessMethod(String method, LinkedTreeMap<String, Object> params, long id) {
        LinkedTreeMap<String, Object> processParam = new LinkedTreeMap<>();
        processParam.put("method", method);
        processParam.put("params", params);
        sendMethod("process_method", processParam, id);
    }

    /**
     * LinkedTreeMap keeps insertion order, so the envelope's keys iterate as method, params,
     * jsonrpc, id.
     */
    private void sendMethod(String method, LinkedTreeMap<String, Object> params, long id) {
        LinkedTreeMap<String, Object> fullMessage = new LinkedTreeMap<>();
        fullMessage.put("method", method);
        fullMessage.put("params", params);
        fullMessage.put("jsonrpc", "2.0");
        fullMessage.put("id", id);
        sendMessage(fullMessage);
    }

    private void sendMethod(String method, LinkedTreeMap<String, Object> params) {
        sendMethod(method, params, 0L);
    }

    private void sendMethodNoTrapException(String method, LinkedTreeMap<String, Object> params, long id) {
        LinkedTreeMap<String, Object> fullMessage = new LinkedTreeMap<>();
        fullMessage.put("method", method);
        fullMessage.put("params", params);
        fullMessage.put("jsonrpc", "2.0");
        fullMessage.put("id", id);
        sendMessageNoTrapException(fullMessage);
    }

    /**
     * No retry path: silently skips the write when there is no connected session.
     */
    private void sendMessageNoTrapException(LinkedTreeMap message) {
        Log.v(TAG, "sendMessage " + message);
        if (this.session != null && this.session.isConnected()) {
            this.session.write(message);
        }
    }

    /**
     * With no session, each pass reconnects and recurses: retryCount 0→1→2→3, then the fourth pass
     * reports "Authentication session is not connected" and resets the count to 0, blocking the
     * caller about 9 seconds in total.
     */
    private void sendMessage(LinkedTreeMap message) {
        Log.d(TAG, "send message: " + message);
        if (this.session != null && this.session.isConnected()) {
            this.session.write(message);
        } else {
            if (retryCount < 3) {
                retrySocketConnection();
                sendMessage(message);
            } else {
                handleException(new Exception("Authentication session is not connected"));
                retryCount = 0;
            }
        }
    }

    /**
     * Joins each message down the cause chain, one per line, e.g. a wrapper "exception caught"
     * around "Connection reset" gives "exception caught\nConnection reset\n"; a null message adds
     * "null".
     */
    public static String getExceptionMessageChain(Throwable throwable) {
        String result = "";
        while (throwable != null) {
            result += throwable.getMessage() + "\n";
            throwable = throwable.getCause();
        }
        return result;
    }

    /**
     * Exceptions are dropped when no listener is set.
     */
    private void handleException(Exception e) {
        if (authenticationClientListener != null) {
            authenticationClientListener.onException(e);
        }
    }

    @Override
    public Bitmap getLatestCameraBitmap() {
        return latestCameraBitmap;
    }

    /**
     * setChanged must come before notifyObservers or Observable skips the notification; observers
     * get a null argument and read the bitmap through getLatestCameraBitmap.
     */
    @Override
    public void setLatestCameraBitmap(Bitmap currentBitmap) {
        this.latestCameraBitmap = currentBitmap;
        setChanged();
        notifyObservers(null);
    }

    /**
     * Session handler
     */
    class SessionHandler extends IoHandlerAdapter {

        /**
         * Shadows the outer TAG so handler logs carry the nested class name.
         */
        private final String TAG = EncryptedPrinterClient.class.getSimpleName() + "." + SessionHandler.class.getSimpleName();

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            Log.i(TAG, "sessionIdle " + status);
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            Log.i(TAG, "sessionCreated");
        }

        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG, "session opened with: " + printer.getIpAddress());

            // A session without a listener has nowhere to deliver results, so it is closed before
            // any token request is sent.
            if (authenticationClientListener == null) {
                Log.w(TAG, "authentication client listener not connected.");
                session.close(true);
                return;
            }

            authenticationClientListener.onConnected();
            // Cleared again in sessionClosed, so the flag tracks whether an encrypted session is
            // open.
            PrinterManager.getInstance().setIsUsingEncryptedClient(true);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // Registered on every session open; TokenReceiver unregisters it when a token
            // broadcast arrives.
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("broadcast_one_time_token"));

            String method = null;

            switch (sessionType) {
                case kAuthorize: method = "authorize"; break;
                case kReauthorize: method = "reauthorize"; break;
                case kWifiFreAuthorize: method = "wifi_fre_authorize"; break;
                default: break;
            }

            getOneTimeToken(method, username, renvetiaToken);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.v(TAG, "Session closed...");
            PrinterManager.getInstance().setIsUsingEncryptedClient(false);
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            Log.v(TAG, "messageSent: " + message);
        }

        @Override
        public void messageReceived(IoSession session, final Object message) {
            Log.v(TAG, "message received " + message);
            if (sessionType != SessionValidation.kWifiFreAuthorize) {
                // Only the Wi-Fi setup flow keeps the session open after a reply
                session.close(true);
            }

            // Stores the notification on this MINA thread before dispatch, so
            // getLatestPrinterNotification is updated even without a listener.
            if (message instanceof RPCResponseHolder) {
                RPCResponseHolder messageHolder = (RPCResponseHolder) message;
                if (messageHolder.printerResponse instanceof PrinterSystemNotification) {
                    latestPrinterNotification = (PrinterSystemNotification) messageHolder.printerResponse;
                } else if (messageHolder.printerResponse instanceof PrinterStateNotification) {
                    latestPrinterNotification = (PrinterStateNotification) messageHolder.printerResponse;
                }
            }

            if (authenticationClientListener != null) {
                // Listener callbacks run on the UI thread after this method returns, through a new
                // main-looper Handler per message.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(message instanceof RPCResponseHolder)) {
                            authenticationClientListener.onUnknownMessageReceived(message);
                        } else {
                            final RPCResponseHolder holder = (RPCResponseHolder) message;
                            if (holder.printerResponse instanceof PrinterSystemNotification) {
                                authenticationClientListener.onSystemNotificationReceived((PrinterSystemNotification) holder.printerResponse);
                            } else if (holder.printerResponse instanceof PrinterStateNotification) {
                                authenticationClientListener.onStateNotificationReceived((PrinterStateNotification) holder.printerResponse);
                            } else if (holder.hasError()) {
                                // The error map's "code" entry is read through its string form, so
                                // it must be plain integer text for parseInt.
                                int code = Integer.parseInt(holder.getError().get("code").toString());

                                authenticationClientListener.onJSONRPCErrorReceived(code);
                            } else {
                                Log.d(TAG, "Unknown message received");
                            }
                        }
                    }
                });
            } else {
                Log.w(TAG, "authentication client listener not connected.");
                session.close(true);
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable e) {
            Log.w(TAG, "exception caught " + e + ", " + getExceptionMessageChain(e));
            e.printStackTrace();
            session.close(true);
            handleException(new Exception("exception caught", e));
        }
    }

    /**
     * Builds a client-mode SslFilter from an SSLContext with a custom trust manager; failures
     * become IllegalStateException, which connectSocket calls outside its try, so it ends the
     * connect thread without reaching the listener.
     */
    private SslFilter getSSLFilter() {
        try {
            SSLContext sslc = SSLContext.getInstance("SSL");
            sslc.init(null, new TrustManager[]{new X509TrustManager() {

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] certs, String authType)
                        throws java.security.cert.CertificateException {
                }

                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] certs, String authType)
                        throws java.security.cert.CertificateException {
                }
            }}, new SecureRandom());
            SslFilter sslFilter = new SslFilter(sslc);
            sslFilter.setUseClientMode(true);
            return sslFilter;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must be set before the session opens; sessionOpened closes the session when this is still
     * null.
     */
    public void setListener(AuthenticationClientListener listener) {
        this.authenticationClientListener = listener;
    }

    /**
     * Parcelable holder of the token string; Gson binds the field to the JSON key
     * "one_time_token", and the parcel carries just that one string.
     */
    public static class OneTimeToken implements Parcelable {
        @SerializedName("one_time_token")
        public String oneTimeToken;

        protected OneTimeToken(Parcel in) {
            oneTimeToken = in.readString();
        }

        public static final Creator<OneTimeToken> CREATOR = new Creator<OneTimeToken>() {
            @Override
            public OneTimeToken createFromParcel(Parcel in) {
                return new OneTimeToken(in);
            }

            @Override
            public OneTimeToken[] newArray(int size) {
                return new OneTimeToken[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(oneTimeToken);
        }

        public String getToken() {
            return oneTimeToken;
        }

        @Override
        public String toString() {
            return oneTimeToken;
        }
    }
}
