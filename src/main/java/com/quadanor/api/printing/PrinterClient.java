/*
 * Connects the app to one printer over an Apache MINA socket session and exchanges JSON-RPC 2.0
 * messages with it. The codec from PrinterClientCodecFactory turns those messages to and from
 * LinkedTreeMap requests and RPCResponseHolder replies. start() picks a token path: a stored
 * one-time token, reauthorization through EncryptedPrinterClient, or no token on older firmware.
 * startSession() then fetches an RPC token if needed and hands the connection to a background
 * BotConnectorThread, either to the printer's LAN address on PORT or to a relay address got from
 * the authenticator. SessionHandler authenticates when the session opens and turns each reply into
 * listener calls posted to the main looper, while callbacks waiting on a request id sit in
 * rpcCallbackMap until a reply, a timeout or the session closing. File uploads and camera frames
 * go over HTTP with Ion, using tokens from the authenticator.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.Layout;
import com.quadanor.api.printing.codec.PrinterClientCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterNotification;
import com.quadanor.api.printing.model.PrinterResponse;
import com.quadanor.api.printing.model.PrinterStateNotification;
import com.quadanor.api.printing.model.PrinterSystemNotification;
import com.quadanor.api.printing.model.RPCResponseHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observable;
import java.util.Random;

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

/**
 * Extends Observable only so observers hear about camera frames stored through
 * setLatestCameraBitmap; connection events and notifications reach the app through
 * PrinterClientListener, and some status changes through a local broadcast.
 */
public class PrinterClient extends Observable implements PrinterClientInterface {

    /**
     * Used only for direct LAN connections; relayed connections use relayPort instead.
     */
    public static final int PORT = 9999;
    /**
     * Delay after which a get_system_information callback registered by
     * sendGetSystemInformationCommandWithCallback is removed and failed with "Timed out" if no
     * reply with its id has arrived.
     */
    public static final int PRINTER_TIMEOUT_MILLIS = 20_000;

    /**
     * Every call this class makes into the listener is posted to the main looper, so
     * implementations run on the UI thread even though MINA delivers events on its own I/O
     * threads.
     */
    public interface PrinterClientListener {
        void onConnected();
        void onDisconnected();
        void onSystemNotificationReceived(PrinterSystemNotification printerNotification);
        void onStateNotificationReceived(PrinterStateNotification printerNotification);
        void onUnknownMessageReceived(Object object);
        void onException(Exception e);
    }

    private static final String TAG = PrinterClient.class.getSimpleName();

    private static final String REFLECTOR_PRINTERS = "/printers";

    /**
     * Its flags (authorized, on LAN, on reflector, API version, one-time token) decide which path
     * start() and startSession() take.
     */
    private Printer printer;
    /**
     * Stays null when the three-argument constructor is used; checkPrinterConfiguration then logs
     * instead of saving.
     */
    private PrinterManager printerManager;
    private Context context;
    private PrinterAuthenticator authenticator;

    /**
     * Guards start() against running twice; it is cleared whenever a connect fails, the session
     * closes, an I/O exception is caught or the connector thread ends, so start() can be called
     * again afterwards.
     */
    private boolean started;
    /**
     * Written by the connector thread once the connect completes and reset to null when that
     * thread finishes; the send methods check it before writing.
     */
    private IoSession session;
    private PrinterClientListener printerClientListener;
    /**
     * Sent as access_token in the authenticate request; while it is null, startSession on a LAN
     * printer first asks the authenticator for one.
     */
    private String rpcToken;

    /**
     * Pending RPC callbacks, keyed by the JSON-RPC id of the request that opened them.
     */
    private LinkedTreeMap <Integer, FutureCallback<RPCResponseHolder>> rpcCallbackMap;

    // currently, this is only used for "reflector" printers
    private String relayIPAddress;
    /**
     * relayIPAddress and relayPort come from splitting the relay's "host:port" string in
     * connectToPrinterViaReflector; relayPort stays 0 until such a string is parsed.
     */
    private int relayPort;
    /**
     * callId and clientCode are read from the same call object and passed to SessionHandler, which
     * sends them in the auth_packet once the relayed session opens.
     */
    private String callId;
    private String clientCode;

    /**
     * Cache the latest printer notification.
     */
    private PrinterNotification latestPrinterNotification;
    /**
     * Written directly by getCameraImage, which does not notify observers, and by
     * setLatestCameraBitmap, which does.
     */
    private Bitmap latestCameraBitmap;
    private boolean cameraRunning;

    /**
     * While true, the next notification that carries a current process has that process id saved
     * by saveJobIDForPrint, which clears this flag, so one id is saved per time the flag is set.
     */
    private boolean fetchJobIDForSlice;

    /**
     * Holds the client only while a reauthorization is running; its onDisconnected listener call
     * clears this field again.
     */
    private EncryptedPrinterClient encryptedPrinterClient;

    /**
     * The only constructor that sets printerManager, so checkPrinterConfiguration can persist
     * changes when this one is used.
     */
    public PrinterClient(Context context,
                         PrinterManager printerManager,
                         Printer printer,
                         PrinterAuthenticator authenticator) {
        this.printer = printer;
        this.printerManager = printerManager;
        this.context = context;
        this.authenticator = authenticator;
        rpcCallbackMap = new LinkedTreeMap<>();
    }

    /**
     * Leaves printerManager null; paths that save state through PrinterManager.getInstance() still
     * work, but checkPrinterConfiguration only updates the printer in memory.
     */
    public PrinterClient(Context context, Printer printer, PrinterAuthenticator authenticator) {
        this.printer = printer;
        this.context = context;
        this.authenticator = authenticator;
        rpcCallbackMap = new LinkedTreeMap<>();
    }

    /**
     * Walks the cause chain and appends one line per throwable. For example, an exception with
     * message "closed" caused by one with message "reset" yields "closed\nreset\n"; a null message
     * appears as "null", and a null argument gives an empty string.
     */
    public static String getExceptionMessageChain(Throwable throwable) {
        String result = "";
        while (throwable != null) {
            result += throwable.getMessage() + "\n";
            throwable = throwable.getCause();
        }
        return result;
    }

    public boolean fetchingJobIDForSlice() {
        return fetchJobIDForSlice;
    }

    public Context getContext() {
        return context;
    }

    public void setFetchJobIDForSlice(boolean fetchJobIDForSlice) {
        this.fetchJobIDForSlice = fetchJobIDForSlice;
    }

    public PrinterNotification getLatestPrinterNotification() {
        return latestPrinterNotification;
    }

    /**
     * Unlike setLatestCameraBitmap, this setter does not notify observers.
     */
    public void setLatestPrinterNotification(PrinterNotification notification) {
        this.latestPrinterNotification = notification;
    }

    public Bitmap getLatestCameraBitmap() {
        return latestCameraBitmap;
    }

    /**
     * setChanged must come first, or Observable skips notifyObservers; the argument is null, so
     * observers read the frame through getLatestCameraBitmap.
     */
    public void setLatestCameraBitmap(Bitmap bitmap) {
        this.latestCameraBitmap = bitmap;
        setChanged();
        notifyObservers(null);
    }

    /**
     * Entry point for connecting; it requires an authorized printer and then takes one of three
     * token paths, each ending in startSession(), either at once or after reauthorization calls
     * start() again.
     */
    public void start() {
        if(started) {
            return;
        }

        // An unauthorized printer is reported through onException and started stays false, so
        // nothing else runs.
        if(!printer.isAuthorized()) {
            handleException(new Exception("Printer not authorized"));
            return;
        }

        // Set before any asynchronous step, so a second start() during token fetching,
        // reauthorization or connecting returns at once.
        started = true;

        // The one-time token is spent: it is copied into rpcToken, cleared on the printer and the
        // cleared state is saved before connecting, so a later start() cannot send it again.
        if (printer.getOneTimeToken() != null) {
            // Use the one-time token once, then drop it
            Log.d(TAG, "Has OTT");
            rpcToken = printer.getOneTimeToken();
            printer.setOneTimeToken(null);
            // Dropping the cached notification keeps status from an earlier session from showing
            // until the new session reports.
            latestPrinterNotification = null;
            PrinterManager.getInstance().saveState();
            startSession();
            return;
        }

        // On the reauthorization path started stays true; the onTokenReceived callback clears it
        // and calls start() again, which then finds the new one-time token.
        if (!printer.isApi17AndBelow()) {
            // No one-time token on newer firmware, so reauthorize
            Log.d(TAG, "Does not have token, and API is greater than 1.7. Need to Reauthorize");
            startReauthorization();
        } else {
            // Firmware is 1.7 or below
            Log.d(TAG, "No token, and firmware is 1.7 or below");
            // With a null token, startSession on a LAN printer fetches one from the authenticator
            // before connecting.
            rpcToken = null;
            latestPrinterNotification = null;
            startSession();
        }
    }

    /**
     * Only LAN printers are reauthorized; any other printer goes straight to startSession(), which
     * then takes the reflector or device-registration branch where rpcToken is not used.
     */
    private void startReauthorization() {
        if (!printer.isOnLAN()) {
            Log.d(TAG, "Cannot ReAuth reflector printer");
            startSession();
        } else {
            Log.d(TAG, "ReAuth local printer");
            // The reauthorizing client works with the authenticator's username and access token
            // and runs in the kReauthorize validation mode.
            encryptedPrinterClient =
                    new EncryptedPrinterClient(context,
                            printer,
                            authenticator.username,
                            authenticator.renvetiaAccessToken,
                            EncryptedPrinterClient.SessionValidation.kReauthorize);

            encryptedPrinterClient.setListener(
                    new EncryptedPrinterClient.AuthenticationClientListener() {
                        @Override
                        public void onConnected() {
                            // The manager holds this client only between its connect and
                            // disconnect callbacks.
                            PrinterManager.getInstance()
                                    .setEncryptedPrinterClient(encryptedPrinterClient);
                        }

                        @Override
                        public void onDisconnected() {
                            PrinterManager.getInstance()
                                    .setEncryptedPrinterClient(null);
                            // Detaching the listener and dropping the field means a later
                            // reauthorization builds a fresh client instead of reusing this one.
                            encryptedPrinterClient.setListener(null);
                            encryptedPrinterClient = null;
                        }

                        @Override
                        public void onTokenReceived(String token) {
                            Log.d(TAG, "Reauth OTT received");
                            // The received token is stored both as the printer's one-time token
                            // and through its second code setter.
                            printer.setOneTimeToken(token);
                            printer.setBirdwingCode(token);
                            // Clearing started lets the nested start() pass its guard; it then
                            // takes the one-time token branch and opens the session.
                            started = false;
                            start();
                        }

                        @Override
                        public void onSystemNotificationReceived(
                                PrinterSystemNotification notification) {
                            Log.d(TAG, "Notification received: " + notification);
                        }

                        @Override
                        public void onStateNotificationReceived(
                                PrinterStateNotification notification) {
                            Log.d(TAG, "Notification received: " + notification);
                        }

                        @Override
                        public void onUnknownMessageReceived(Object object) {
                            Log.d(TAG, "************Unknown message received*******************: " +
                                    object);
                        }

                        @Override
                        public void onJSONRPCErrorReceived(int errorCode) {
                            // Only error code 27 is acted on here; any other JSON-RPC error code
                            // from the reauthorizing client is ignored.
                            if (errorCode == 27) {
                                // Report the printer as not authenticated
                                latestPrinterNotification = new PrinterStateNotification();
                                latestPrinterNotification.setAuthenticatedState(false);
                                // Receivers of the status update broadcast are expected to read
                                // getLatestPrinterNotification, which now holds the
                                // unauthenticated state.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(
                                                "com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            e.printStackTrace();
                            // Reset before reporting, so the listener may call start() again from
                            // onException.
                            started = false;
                            handleException(e);
                        }
                    });

            encryptedPrinterClient.start();
        }
    }

    /**
     * close(true) closes at once without flushing queued writes; MINA then calls sessionClosed,
     * which fails pending RPC callbacks, and the connector thread's wait ends so it disposes the
     * connector.
     */
    public void stop() {
        if(!started) {
            return;
        }
        started = false;
        if(session != null) {
            session.close(true);
        }
    }

    /**
     * For a LAN printer without a token it fetches one and calls itself again, so the second pass
     * has a token and starts the connector; reflector printers go through the relay lookup, and
     * printers that are neither only get a log line.
     */
    private void startSession() {
        Log.d(TAG, "startSession");
        if(printer.isOnLAN()) {
            Log.d(TAG, "LAN printer management" + printer);
            if(rpcToken == null) {
                authenticator.getRPCToken(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String token) {
                        // Clearing started on a token failure lets the caller retry start().
                        if(e != null) {
                            started = false;
                            handleException(e);
                        } else {
                            rpcToken = token;
                            startSession();
                        }
                    }
                });
            } else {
                // connectToBot starts the BotConnectorThread, whose run() blocks until the session
                // closes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectToBot(false);
                    }
                }).start();
            }
        } else if(printer.isOnReflector()) {
            Log.d(TAG, "Reflector printer management: " + printer);
            connectToPrinterViaReflector(printer);
        } else {
            Log.d(TAG, "Device reg printer management: " + printer);
        }
    }

    // Allow self-signed cert....
    private SslFilter getSSLFilter() {
        SslFilter sslFilter = null;
        try{
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certificate,
                                               String authType) throws CertificateException {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certificate,
                                               String authType) throws CertificateException {
                }
            } }, new SecureRandom());

            sslFilter = new SslFilter(sslContext);
            sslFilter.setUseClientMode(true);
        } catch(Exception e){
            throw new IllegalStateException(e);
        }

        return sslFilter;
    }

    /**
     * Each call builds a new connector on a new thread; that thread stays alive for the whole
     * connection.
     */
    private void connectToBot(boolean useReflector) {
        new Thread(new BotConnectorThread(useReflector)).start();
    }

    // MessageObject
    private void sendMessage(LinkedTreeMap msg) {
        // Writes are not queued while disconnected: the message is dropped and "Not connected"
        // goes to onException. session.write returns without waiting, and the codec filter does
        // the encoding.
        Log.v(TAG, "sendMessage " + msg);
        if(session==null || !session.isConnected()) {
            handleException(new Exception("Not connected"));
        } else {
            session.write(msg);
        }
    }

    // MessageObject
    private void sendMessageNoTrapException(LinkedTreeMap msg) {
        // Same as sendMessage except that a missing or closed session drops the message without
        // telling the listener.
        Log.v(TAG, "sendMessage " + msg);
        if(session != null && session.isConnected()) {
            session.write(msg);
        }
    }

    /**
     * Always the first request on a direct session; its fixed id 123 is never put in
     * rpcCallbackMap, so its reply reaches only the listener path in messageReceived.
     */
    private void authenticateSession() {
        LinkedTreeMap msg = new LinkedTreeMap();
        LinkedTreeMap params = new LinkedTreeMap();

        params.put("access_token", rpcToken);
        msg.put("id", 123);
        msg.put("params", params);
        msg.put("jsonrpc", "2.0");
        msg.put("method", "authenticate");
        sendMessage(msg);
    }

    // ************* MESSAGES FOR REFLECTOR CONNECTIONS
    public void authenticateReflectorSession(String callID,
                                             String serialNumber,
                                             String clientCode) {
        // The auth_packet has no id member, which under JSON-RPC 2.0 makes it a notification that
        // expects no reply.
        LinkedTreeMap messageObject = new LinkedTreeMap();
        LinkedTreeMap params = new LinkedTreeMap();

        params.put("call_id", callID);
        params.put("printer_id", serialNumber);
        params.put("client_code", clientCode);

        messageObject.put("jsonrpc", "2.0");
        messageObject.put("method", "auth_packet");
        messageObject.put("params", params);
        sendMessage(messageObject);
    }

    /**
     * Every request sent through this overload carries id 0, so replies to these requests cannot
     * be told apart by id.
     */
    private void sendMethod(String methodName, LinkedTreeMap<String,Object> params) {
        sendMethod(methodName, params, 0);
    }

    private void sendMethod(String methodName, LinkedTreeMap<String,Object> params, long id) {
        LinkedTreeMap messageObject = new LinkedTreeMap();
        messageObject.put("method", methodName);
        messageObject.put("params", params);
        messageObject.put("jsonrpc", "2.0");
        messageObject.put("id", id);
        sendMessage(messageObject);
    }

    private void sendMethodNoTrapException(String methodName,
                                           LinkedTreeMap<String,Object> params,
                                           long id) {
        LinkedTreeMap messageObject = new LinkedTreeMap();
        messageObject.put("method", methodName);
        messageObject.put("params", params);
        messageObject.put("jsonrpc", "2.0");
        messageObject.put("id", id);
        sendMessageNoTrapException(messageObject);
    }

    /**
     * The callback is put in rpcCallbackMap under a random int id before the request is sent, so
     * even a fast reply finds it. A delayed task on the main looper fails it after
     * PRINTER_TIMEOUT_MILLIS if it is still there; both this task and messageReceived remove the
     * entry while holding the map's lock, so the callback gets either the reply or the timeout.
     */
    public void sendGetSystemInformationCommandWithCallback(final FutureCallback<RPCResponseHolder>
                                                                    callback) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        final int id = new Random().nextInt();
        rpcCallbackMap.put(id, callback);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (rpcCallbackMap) {
                    if (rpcCallbackMap.containsKey(id)) {
                        Log.i(TAG, "cancelling callback for " + id);
                        rpcCallbackMap.remove(id);
                        callback.onCompleted(new Exception("Timed out"), null);
                    }
                }
            }
        }, PRINTER_TIMEOUT_MILLIS);

        sendMethod("get_system_information", params, id);
    }

    /**
     * Uses the fixed id 65536 and registers no callback, so the reply reaches the app only through
     * the listener.
     */
    public void sendGetSystemInformationCommand() {
        sendMethod("get_system_information", new LinkedTreeMap<String, Object>(), 65536);
    }

    public void sendCancelCommand(int processId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        sendMethod("cancel", params);
    }

    /**
     * process_method requests act on the printer's current process; the step to take goes in
     * params under "method", here stop_filament, and each sends with id 0.
     */
    public void sendCancelFilament() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "stop_filament");
        sendMethod("process_method", params);
    }

    public void sendSkip() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "skip");
        sendMethod("process_method", params);
    }

    public void sendBack() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "back");
        sendMethod("process_method", params);
    }
    public void sendRetry() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "retry");
        sendMethod("process_method", params);
    }

    /**
     * Setup reuses the normal connection path.
     */
    public void startSetupProcess() {
        start();
    }

    public void sendBuildPlateClearedCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "build_plate_cleared");
        sendMethod("process_method", params);
    }

    /**
     * Sent only after the file's HTTP PUT has succeeded; filepath carries just the file's name,
     * the name it was uploaded under.
     */
    private void sendPrintCommand(String filePath) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("filepath", filePath);
        sendMethod("print", params);
    }

    /**
     * Asks the printer to print from the given URL; the request uses id 0 like the other
     * sendMethod calls without an id.
     */
    public void sendCloudSlicedPrint(String url) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();

        params.put("url", url);

        sendMethod("cloud_slice_print", params);

    }

    public void sendPrintAgainCommand() {
        sendMethod("print_again", new LinkedTreeMap<String, Object>());
    }

    /**
     * Sends process_method with method suspend; sendResumeCommand sends the matching resume.
     */
    public void sendPauseCommand(int processId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "suspend");

        sendMethod("process_method", params);
    }

    public void sendResumeCommand(int processId) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "resume");
        sendMethod("process_method", params);
    }

    /**
     * Camera start and stop use the non-reporting send, so toggling the camera while disconnected
     * raises no onException; they carry the fixed ids 65533 and 65534.
     */
    public void sendRequestCameraStart() {
        sendMethodNoTrapException("request_camera_stream", new LinkedTreeMap<String, Object>(),
                65533);
    }

    public void sendRequestCameraStop() {
        sendMethodNoTrapException("end_camera_stream", new LinkedTreeMap<String, Object>(),
                65534);
    }

    /**
     * The choice depends on the cached notification. With no notification or no current process it
     * sends a standalone load_filament with tool_index 0 and temperature_settings null; while a
     * process is running it sends process_method with method load_filament.
     */
    public void sendLoadFilamentCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        if (latestPrinterNotification == null || latestPrinterNotification.getCurrentProcess() == null) {
            params.put("tool_index", 0);
            params.put("temperature_settings", null);
            sendMethod("load_filament", params);
        } else {
            params.put("method", "load_filament");
            sendMethod("process_method", params);
        }
    }

    /**
     * This and the following queries each use their own fixed id and register no callback, so
     * replies come back only through the listener's notification calls.
     */
    public void sendLoadPrintTool() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("index", 0);
        sendMethod("load_print_tool", params, 65527L);
    }

    public void sendGetZOffset() {
        sendMethod("get_z_adjusted_offset", new LinkedTreeMap<String, Object>(), 65537L);
    }

    public void sendGetAvailableZOffset() {
        sendMethod("get_available_z_offset_adjustment",
                new LinkedTreeMap<String, Object>(),
                65538L);
    }

    /**
     * The float offset is put into params unchanged and sent with id 65539.
     */
    public void sendSetZOffset(float offset) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("offset", offset);
        sendMethod("set_z_adjusted_offset", params, 65539L);
    }

    public void sendZCalibrate() {
        sendMethod("calibrate_z_offset", new LinkedTreeMap<String, Object>(), 65540L);
    }

    public void sendHasZCalibrationRoutine() {
        sendMethod("has_z_calibration_routine", new LinkedTreeMap<String, Object>(), 65541L);
    }

    public void sendGetNetInfo() {
        sendMethod("network_state", new LinkedTreeMap<String, Object>(), 65532L);
    }

    public void sendGetDeferredWifiResult() {
        sendMethod("get_deferred_wifi_result", new LinkedTreeMap<String, Object>(), 65544L);
    }

    public void sendChangeMachineName(String machineName) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("machine_name", machineName);
        sendMethod("change_machine_name", params, 65545L);
    }

    public void sendGetReflectorStatus() {
        sendMethod("get_cloud_services_info", new LinkedTreeMap<String, Object>(), 65530L);
    }

    /**
     * The Boolean is sent as the enabled value, with id 65535.
     */
    public void setReflectorStatus(Boolean enabled) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("enabled", enabled);
        sendMethod("set_reflector_enabled", params, 65535L);
    }

    /**
     * Sets whether the filament_slip toolhead error is ignored, according to the ignored argument.
     */
    public void setFilamentErrorDetectionStatus(Boolean ignored) {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("error", "filament_slip");
        params.put("ignored", ignored);
        sendMethod("set_toolhead_error_visibility", params, 65529L);
    }

    /**
     * Lowering the build plate is done by the park method, with id 65528.
     */
    public void sendLowerBuildPlate() {
        sendMethod("park", new LinkedTreeMap<String, Object>(), 65528L);
    }

    /**
     * Mirrors sendLoadFilamentCommand: a standalone unload_filament on tool 0 when no current
     * process is cached, otherwise process_method with method unload_filament.
     */
    public void sendUnloadFilamentCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        if (latestPrinterNotification == null || latestPrinterNotification.getCurrentProcess() == null) {
            params.put("tool_index", 0);
            params.put("temperature_settings", null);
            sendMethod("unload_filament", params);
        } else {
            params.put("method", "unload_filament");
            sendMethod("process_method", params);
        }
    }

    /**
     * The acknowledge and continue commands below all go through process_method with id 0 and
     * differ only in the method name they send.
     */
    public void sendAcknowledgeErrorCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "acknowledge_failure");
        sendMethod("process_method", params);
    }

    public void sendAcknowledgeCompleteCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "acknowledge_completed");
        sendMethod("process_method", params);
    }

    public void sendContinueProcessCommand() {
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("method", "continue_process");
        sendMethod("process_method", params);
    }

    /**
     * Sends drm_print with the layout's id once the authenticator's token callback fires.
     */
    public void printStreamedLayout(final Layout layout) {
        authenticator.getRPCToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String token) {
                LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
                params.put("layout_id", layout.getId());
                sendMethod("drm_print", params);
            }
        });
    }

    /**
     * Sends library_print with the layout's id once the authenticator's token callback fires.
     */
    public void printLayout(final Layout layout) {
        authenticator.getRPCToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String token) {
                LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
                params.put("layout_id", layout.getId());
                sendMethod("library_print", params);
            }
        });
    }

    /**
     * Two steps: first a put token from the authenticator, then the private overload uploads the
     * file and, only after the upload succeeds, sends the print command. A token failure goes
     * straight to the callback.
     */
    public void printFile(final File file, final FutureCallback<Boolean> callback) {
        authenticator.getPutToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String token) {
                Log.d(TAG, "getPutToken.onCompleted " + e);
                if(e != null) {
                    callback.onCompleted(e, null);
                } else {
                    printFile(file, token, callback);
                }
            }
        });
    }

    private void printFile(final File file, String putToken, final FutureCallback<Boolean> callback) {
        Log.d(TAG, "printFile " + file);
        String path = "http://" + printer.getIpAddress() + "//current_thing/" + file.getName();
        Log.d(TAG, "path: " + path);
        path += "?token=" + putToken;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onCompleted(e, false);
            return;
        }

        // available() gives the body length passed to setStreamBody; for a freshly opened local
        // file this is its size in bytes.
        int len = 0;
        try {
            len = fileInputStream.available();
        } catch (IOException e) {
            callback.onCompleted(e, null);
            return;
        }

        Ion.with(context).load("PUT", path).onHeaders(new HeadersCallback() {
            @Override
            public void onHeaders(HeadersResponse headers) {
                Log.d("printFile", "headers: " + headers);
            }
        }).setStreamBody(fileInputStream, len).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String s) {
                Log.i(TAG, "print PUT completed: " + e + ", " + s);
                if(e != null) {
                    callback.onCompleted(e, null);
                } else {
                    // The caller hears of success before the print request is sent; if that
                    // request then cannot be written, the failure goes to onException.
                    callback.onCompleted(null, true);
                    sendPrintCommand(file.getName());
                }
            }
        });
    }


    // this method is in case we add new information to printer notifications
    public void checkPrinterConfiguration(PrinterSystemNotification systemNotification) {
        // A field is overwritten only when both the stored and the reported value are non-null and
        // they differ, so a null on either side keeps the stored value. Firmware versions are
        // first compared as strings, then copied one component at a time into the stored version
        // object. For example, stored 1.7.0 against reported 1.8.0 changes only minor to 8, sets
        // updated and saves.
        boolean updated = false;
        if (printer == null || systemNotification == null) {
            Log.e(TAG, "UNABLE TO CHECK PRINTER. PRINTER OR NOTIFICATION ARE NULL");
        } else {
            Log.d(TAG, "Checking Printer for upgrade");
            if (printer.getMachineName() != null && systemNotification.machineName != null) {
                if (!printer.getMachineName().equals(systemNotification.machineName)) {
                    // UPDATE MACHINE NAME
                    printer.setMachineName(systemNotification.machineName);
                    updated = true;
                }
            }

            if (printer.getApiVersion() != null && systemNotification.apiVersion != null) {
                if (!printer.getApiVersion().equals(systemNotification.apiVersion)) {
                    // UPDATE API VERSION
                    printer.setApiVersion(systemNotification.apiVersion);
                    updated = true;
                }
            }

            if (printer.getFirmwareVersion() != null && systemNotification.firmwareVersion != null) {
                if (!printer.getFirmwareVersion().toString().equals(
                        systemNotification.firmwareVersion.toString())) {
                    Printer.FirmwareVersion printerVersion = printer.getFirmwareVersion();
                    Printer.FirmwareVersion notificationVersion = systemNotification.firmwareVersion;
                    // UPDATE FW VERSION
                    if (printerVersion.major != null && notificationVersion.major != null) {
                        if (!printerVersion.major.equals(notificationVersion.major)) {
                            printerVersion.major = notificationVersion.major;
                            updated = true;
                        }
                    }
                    if (printerVersion.minor != null && notificationVersion.minor != null) {
                        if (!printerVersion.minor.equals(notificationVersion.minor)) {
                            printerVersion.minor = notificationVersion.minor;
                            updated = true;
                        }
                    }
                    if (printerVersion.bugfix != null && notificationVersion.bugfix != null) {
                        if (!printerVersion.bugfix.equals(notificationVersion.bugfix)) {
                            printerVersion.bugfix = notificationVersion.bugfix;
                            updated = true;
                        }
                    }
                }
            }

        }

        // Saves only when at least one field changed and a manager was supplied at construction.
        if (updated) {
            if (printerManager != null) {
                printerManager.saveState();
                Log.i(TAG, "PRINTER UPDATED>" + printer);
            } else {
                Log.e(TAG, "PrinterManager value was null when checking printer config");
            }
        }
    }

    /**
     * After a camera token it issues an HTTP GET to /camera with the token as a query parameter.
     * The response starts with four big-endian ints (protocol, width, height, format) followed by
     * the image data. Format 1 is YUY2, converted to JPEG at quality 100 and decoded; format 2 is
     * decoded as JPEG directly; any other format is only logged, and the callback is not called.
     */
    public void getCameraImage(final FutureCallback<Bitmap> callback) {
        authenticator.getCameraToken(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String token) {
                if (e != null) {
                    callback.onCompleted(e, null);
                } else {
                    String getPath = "http://" + printer.getIpAddress() + "/camera";
                    Ion.with(context)
                            .load(getPath)
                            .addQuery("token", token)
                            .asInputStream()
                            .setCallback(new FutureCallback<InputStream>() {
                                @Override
                                public void onCompleted(Exception e, InputStream result) {
                                    if(e != null) {
                                        callback.onCompleted(e, null);
                                    } else {
                                        // 1. protocol
                                        // 2. width
                                        // 3. height
                                        // 4. image format
                                        // 5. data -- could be YUV
                                        Bitmap convertedBitmap;
                                        DataInputStream dataInputStream =
                                                new DataInputStream(result);
                                        try {
                                            // The protocol value is read only to move past it.
                                            dataInputStream.readInt();
                                            int frameWidth = dataInputStream.readInt();
                                            int frameHeight = dataInputStream.readInt();
                                            int imageFormat = dataInputStream.readInt();

                                            // The rest of the stream is copied in 16 KiB chunks; a
                                            // read error is logged and whatever bytes arrived
                                            // before it are still decoded.
                                            ByteArrayOutputStream byteBuffer =
                                                    new ByteArrayOutputStream();
                                            int buffSize = 1024 * 16;
                                            byte[] buff = new byte[buffSize];
                                            int len = 0;
                                            try {
                                                while ((len = result.read(buff, 0, buff.length)) !=
                                                        -1) {
                                                    byteBuffer.write(buff, 0, len);
                                                }
                                                byteBuffer.flush();
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }

                                            byte[] jpgByte = byteBuffer.toByteArray();

                                            // YUY2 uses two bytes per pixel, so a 640 by 480 frame
                                            // needs 614400 bytes of payload for the conversion to
                                            // cover the whole Rect.
                                            if (imageFormat == 1) { // yuv
                                                YuvImage yuvImage = new YuvImage(jpgByte,
                                                        ImageFormat.YUY2, frameWidth, frameHeight,
                                                        null);
                                                ByteArrayOutputStream jpgStream = new
                                                        ByteArrayOutputStream();
                                                yuvImage.compressToJpeg(new Rect(0, 0, frameWidth,
                                                        frameHeight), 100, jpgStream);
                                                byte[] convertedByteArray =
                                                        jpgStream.toByteArray();
                                                convertedBitmap =
                                                        BitmapFactory.decodeByteArray(
                                                                convertedByteArray,
                                                                0,
                                                                convertedByteArray.length);
                                            } else if (imageFormat == 2) { // jpg
                                                convertedBitmap = BitmapFactory.decodeByteArray(
                                                        jpgByte, 0, jpgByte.length);
                                            } else {
                                                Log.e(TAG, "CAMERA IMAGE FORMAT " + imageFormat + " " +
                                                        "NOT SUPPORTED YET");
                                                return;
                                            }

                                            // The rotation depends on the machine type of the
                                            // manager's default printer, not on this client's
                                            // printer. Rotating by -90 swaps the sides, so 640 by
                                            // 480 becomes 480 by 640. An OutOfMemoryError or any
                                            // other failure here, such as a null type, leaves the
                                            // unrotated bitmap in place.
                                            try {
                                                Printer defaultPrinter =
                                                        PrinterManager.getInstance()
                                                                .getDefaultPrinter();
                                                String type =
                                                        defaultPrinter.getMachineType();
                                                if (type.equals(
                                                        Printer.PrinterTypeID.kReplicatorZ18.toString())) {

                                                    //apply rotation
                                                    Matrix matrix = new Matrix();
                                                    matrix.postRotate(-90);

                                                    convertedBitmap =
                                                            Bitmap.createBitmap(convertedBitmap,
                                                                    0,
                                                                    0,
                                                                    convertedBitmap.getWidth(),
                                                                    convertedBitmap.getHeight(),
                                                                    matrix,
                                                                    true);
                                                }
                                            } catch (OutOfMemoryError ex) {
                                                Log.e(TAG, "Out of memory error converting " +
                                                        "image to z18");
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error trying to convert image for " +
                                                        "z18");
                                            }

                                            // Stored directly in the field, so observers are not
                                            // notified of this frame.
                                            latestCameraBitmap = convertedBitmap;
                                            callback.onCompleted(null, convertedBitmap);
                                        } catch (IOException ex) {
                                            callback.onCompleted(ex, null);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Clearing the flag first means later notifications in the same session do not overwrite the
     * saved id; the id is stored under the key PREF_KEY_JOB_ID in the default shared preferences.
     */
    public void saveJobIDForPrint(long id) {
        setFetchJobIDForSlice(false);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("PREF_KEY_JOB_ID", id);
        editor.apply(); // apply is async, commit is not
    }

    /**
     * Runs one whole connection: builds a connector, connects, blocks until the session closes,
     * then disposes the connector and resets the shared state.
     */
    private class BotConnectorThread implements Runnable {

        boolean useReflector = false;

        BotConnectorThread(boolean reflect) {
            super();
            useReflector = reflect;
        }

        @Override
        public void run() {
            Log.d(TAG, "connectSocket " + (useReflector ? "reflector" : "LAN"));
            NioSocketConnector connector = new NioSocketConnector();

            // Relayed connects time out after 5 seconds, direct LAN connects after 30.
            if (useReflector) {
                connector.setConnectTimeoutMillis(5000L);
            } else {
                connector.setConnectTimeoutMillis(30000L);
            }

            // The codec is added before the logger, so incoming data is decoded before the logger
            // sees it, and outgoing messages pass the logger as objects before the codec encodes
            // them.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new
                    PrinterClientCodecFactory()));
            connector.getFilterChain().addLast("logger", new LoggingFilter());

            // The relay handler gets the call id, serial number and client code; if any of them is
            // null, SessionHandler falls back to the LAN authenticate request.
            if (useReflector) {
                connector.setHandler(new SessionHandler(callId,
                        printer.getSerialNumber(),
                        clientCode));
            } else {
                connector.setHandler(new SessionHandler());
            }

            connector.getSessionConfig().setReuseAddress(true);
            try {
                ConnectFuture future;
                if (useReflector) {
                    Log.i(TAG, "trying to connect with reflector: " + relayIPAddress + ":" +
                            relayPort);
                    // asynchronous connect; the result is awaited below
                    future = connector.connect(new InetSocketAddress(InetAddress.getByName(
                            relayIPAddress), relayPort));
                } else {
                    Log.i(TAG, "trying to connect without reflector: " + printer.getIpAddress()
                            + ":" + PORT);
                    future = connector.connect(new InetSocketAddress(InetAddress.getByName(
                            printer.getIpAddress()),
                            PORT));
                }
                // Waits for the connect to finish; if it failed, getSession throws and the catch
                // reports the error and clears started.
                future.awaitUninterruptibly();
                session = future.getSession();
            } catch (Exception e) {
                Log.w(TAG, "bot details Failed to connect." + e.getCause() +
                        ", Message: " + e.getMessage());
                e.printStackTrace();
                started = false;
                handleException(e);
            } finally {
                // Blocking on the close future keeps this thread alive for the whole session; once
                // it ends, the connector's I/O threads are released and session is cleared, so the
                // send methods report "Not connected".
                if (session != null) {
                    session.getCloseFuture().awaitUninterruptibly();
                }
                Log.i(TAG, "session done; closing connector");
                started = false;
                connector.dispose();
                session = null;
            }
        }
    }

    /**
     * MINA calls these methods on its I/O threads; each listener call is posted to the main
     * looper, and rpcCallbackMap is locked where replies can race with the timeout task.
     */
    class SessionHandler extends IoHandlerAdapter {

        private final String TAG = PrinterClient.class.getSimpleName() + "." +
                SessionHandler.class.getSimpleName();

        private boolean reflector = false;
        private String serialNumber = null;
        private String callId = null;
        private String clientCode = null;

        public SessionHandler() {
            super();
            reflector = false;
        }

        //this is to handle reflector subsequent connections
        public SessionHandler(String callID, String serNumber, String code) {
            super();
            if (callID == null || serNumber == null || code == null) {
                reflector = false;
            } else {
                reflector = true;
                callId = callID;
                serialNumber = serNumber;
                clientCode = code;
            }
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            Log.i(TAG, "sessionIdle " + status);
        }

        /**
         * The authentication message is written before onConnected is posted, so it goes out ahead
         * of any command the listener sends in response.
         */
        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG, "session opened");
            if (reflector) {
                authenticateReflectorSession(callId, serialNumber, clientCode);
            } else {
                authenticateSession();
            }

            if (printerClientListener != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        printerClientListener.onConnected();
                    }
                });
            }
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            Log.i(TAG, "sessionCreated");
        }

        /**
         * Every callback still waiting in rpcCallbackMap gets "Session closed" on the main thread,
         * and the map is then cleared so none of them fires again from a later reply or timeout.
         */
        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.v(TAG, "Session closed...");
            started = false;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (printerClientListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        printerClientListener.onDisconnected();
                    }
                });
            }

            for (final FutureCallback<RPCResponseHolder> futureCallback : rpcCallbackMap.values()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        futureCallback.onCompleted(new Exception("Session closed"), null);
                    }
                });
            }
            rpcCallbackMap.clear();
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            Log.v(TAG, "messageSent: " + message);
        }

        /**
         * Only RPCResponseHolder messages are matched against rpcCallbackMap; a matched callback
         * is posted with the reply and removed at once, so it fires a single time.
         */
        @Override
        public void messageReceived(IoSession session, Object message) {
            Log.v(TAG, "message received " + message);

            if (message instanceof RPCResponseHolder) {

                final RPCResponseHolder messageHolder = (RPCResponseHolder) message;
                synchronized (rpcCallbackMap) { // due to timeout runnable
                    if (rpcCallbackMap.containsKey(messageHolder.id)) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        final FutureCallback<RPCResponseHolder> futureCallback =
                                rpcCallbackMap.get(messageHolder.id);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                futureCallback.onCompleted(null, messageHolder);
                            }
                        });
                        rpcCallbackMap.remove(messageHolder.id);
                    }
                }

                // The cached notification is updated on the I/O thread before the listener
                // runnable runs, so getLatestPrinterNotification already returns it inside the
                // listener call.
                if (messageHolder.printerResponse instanceof PrinterSystemNotification) {
                    latestPrinterNotification =
                            (PrinterSystemNotification) messageHolder.printerResponse;
                } else if (messageHolder.printerResponse instanceof PrinterStateNotification) {
                    latestPrinterNotification =
                            (PrinterStateNotification) messageHolder.printerResponse;
                }
            }

            if (printerClientListener != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        RPCResponseHolder messageHolder = (RPCResponseHolder) message;
                        // errorCode stays -1 unless the reply's error object has an "error"
                        // member. A positive code replaces the notification's current process with
                        // a synthetic one whose step is "error" and whose error code is that
                        // value; for example, an error of 5 yields step "error" with code 5.
                        int errorCode = -1;
                        JsonObject error = messageHolder.getError();
                        if(error != null && error.has("error")) {
                            errorCode = error.get("error").getAsInt();
                        }
                        if (messageHolder.printerResponse instanceof PrinterSystemNotification) {
                            PrinterSystemNotification systemNotification =
                                    (PrinterSystemNotification) messageHolder.printerResponse;
                            if (errorCode > 0) {
                                PrinterResponse.Process dummyProcess = new PrinterResponse.Process();
                                PrinterResponse.Error dummyError = new PrinterResponse.Error();
                                dummyError.code = errorCode;
                                dummyProcess.error = dummyError;
                                dummyProcess.step = "error";
                                systemNotification.setCurrentProcess(dummyProcess);
                            }
                            // When a job id is awaited, the current process's id is saved,
                            // including the id of a synthetic error process.
                            if (fetchingJobIDForSlice()) {
                                PrinterResponse.Process printJob = systemNotification.getCurrentProcess();
                                if (printJob != null) {
                                    saveJobIDForPrint(printJob.id);
                                }
                            }
                            printerClientListener.onSystemNotificationReceived(systemNotification);
                        } else if (messageHolder.printerResponse instanceof PrinterStateNotification) {
                            PrinterStateNotification stateNotification =
                                    (PrinterStateNotification) messageHolder.printerResponse;
                            if (errorCode > 0) {
                                PrinterResponse.Process dummyProcess = new PrinterResponse.Process();
                                PrinterResponse.Error dummyError = new PrinterResponse.Error();
                                dummyError.code = errorCode;
                                dummyProcess.error = dummyError;
                                dummyProcess.step = "error";
                                stateNotification.setCurrentProcess(dummyProcess);
                            }
                            if (fetchingJobIDForSlice()) {
                                PrinterResponse.Process printJob = stateNotification.getCurrentProcess();
                                if (printJob != null) {
                                    saveJobIDForPrint(printJob.id);
                                }
                            }
                            printerClientListener.onStateNotificationReceived(stateNotification);
                        } else {
                            // Replies that carry neither notification type are passed through as
                            // the raw message.
                            printerClientListener.onUnknownMessageReceived(message);
                        }
                    }
                });
            }
        }

        /**
         * Closing the session immediately makes MINA call sessionClosed, which fails pending
         * callbacks, and ends the connector thread's wait; the cause is reported wrapped in a new
         * exception.
         */
        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Log.w(TAG, "exception caught " + cause + ", " + getExceptionMessageChain(cause));
            cause.printStackTrace();
            session.close(true);
            started = false;
            // Inform user...
            handleException(new Exception("exception caught", cause));
        }
    }

    /**
     * Does nothing when no listener is set. The listener is checked again inside the runnable
     * because it may be replaced or cleared before the main thread runs it.
     */
    private void handleException(final Exception e) {
        if(printerClientListener!=null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (printerClientListener != null) {
                        printerClientListener.onException(e);
                    }
                }
            });
        }
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinterClientListener(PrinterClientListener listener) {
        printerClientListener = listener;
    }

    private void connectToPrinterViaReflector(Printer printer) {
        authenticator.callPrinterWithSerialNumber(printer.getSerialNumber(),
                new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    Log.e(TAG, "callPrinterWithSerialNumber - " + e);
                    // Clearing started lets start() be retried after a failed call request.
                    started = false;
                    handleException(e);
                } else {
                    // Gson maps the JSON into nested LinkedTreeMaps, which is why the "call"
                    // member can be cast to one.
                    LinkedTreeMap<String, Object> map = new Gson().fromJson(result,
                            new TypeToken<LinkedTreeMap<String, Object>>() {}.getType());
                    LinkedTreeMap<String, Object> callMap =
                            (LinkedTreeMap<String, Object>) map.get("call");
                    // A reply without a call object is shown as a connection error: the cached
                    // notification is marked and the status update broadcast is sent.
                    if (callMap == null) {
                        Log.e(TAG, "callPrinterWithSerialNumber - json error>" + result);
                        latestPrinterNotification = new PrinterNotification();
                        latestPrinterNotification.setIsConnectionError(true);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.quadanor.api.BROADCAST_PRINTER_STATUS_UPDATE"));
                    } else {
                        String relay = (String) callMap.get("relay");
                        if (relay != null) {
                            String[] connectInfo = relay.split(":");
                            if (connectInfo.length == 2) {
                                relayIPAddress = connectInfo[0];
                                relayPort = Integer.parseInt(connectInfo[1]);
                                callId = (String) callMap.get("id");
                                clientCode = (String) callMap.get("client_code");
                                if (relayIPAddress != null &&
                                        relayPort > 0 &&
                                        callId != null &&
                                        clientCode != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectToBot(true);
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
