/*
 * Looks up the details of a printer at a user-entered IP address by opening a TCP connection over
 * Wi-Fi, sending a JSON-RPC handshake and passing the decoded PrinterStatusResult to a listener.
 * startCheck(String) stores the address and, on a new thread, requests a Wi-Fi network; when one
 * becomes available, the process is bound to it and getBotDetails blocks until the MINA session
 * closes, then releases the connector and the binding. BotDetailsSessionHandler writes the
 * handshake when the session opens and closes the session after the first reply or error. Both
 * listener callbacks are posted to the main looper, so they reach the UI thread whichever thread
 * produced them.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.quadanor.api.printing.codec.JSONCodecFactory;
import com.quadanor.api.printing.model.Printer;
import com.quadanor.api.printing.model.PrinterStatusResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ManualPrinterIdentifier {

    private static final String TAG = ManualPrinterIdentifier.class.getSimpleName();
    /**
     * Fixed TCP port the handshake is sent to at the given address.
     */
    public static final int DETAILS_PORT = 9999;
    /**
     * Set by startCheck(String) and read later on another thread by getBotDetails.
     */
    private String ipAddress;
    private PrinterStatusListener printerStatusListener;

    private Context mContext;


    /**
     * Queries the details of a printer at a manually given IP address.
     */
    public ManualPrinterIdentifier(Context context) {
        mContext = context;
    }

    private void startCheck() {
        // A null or empty address is reported through the listener at once and no thread is
        // started.
        if (ipAddress == null || ipAddress.length() == 0) {
            handleException(new Exception("no ip address"));
            return;
        }
        // setNetworkWifi itself returns quickly; the blocking connection work runs later on the
        // thread that delivers onAvailable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setNetworkWifi();
            }
        }).start();
    }

    public void startCheck(String address) {
        ipAddress = address;
        startCheck();
    }
    private void setNetworkWifi(){
        // If running Android Lollipop it is possible to force traffic over Wi-Fi without using deprecated methods :)
        if (Build.VERSION.SDK_INT >= 21) {
            final ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The request asks for a Wi-Fi transport, so the lookup waits until such a network is
            // available.
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Binding the process sends all of its new sockets, including the
                        // connector's, over this Wi-Fi network until setDefaultNetworkState clears
                        // it.
                        manager.bindProcessToNetwork(network);
                    } else {
                        // This method has been deprecated in favor of bindProcessToNetwork in Marshmallow
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // Connection failures are already reported inside getBotDetails; anything else
                    // thrown here is only printed.
                    try {
                        getBotDetails();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    // Unregistered after one lookup so that a later change in availability does
                    // not repeat it.
                    manager.unregisterNetworkCallback(this);
                }
            });
        }
    }

    private void setDefaultNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            // Passing null removes the binding, returning the process to the system's default
            // network.
            manager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= 21) {
            // This method has been deprecated in favor of bindProcessToNetwork in Marshmallow
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    private void getBotDetails() {
        Log.d(TAG, "getBotDetails");
        NioSocketConnector connector = new NioSocketConnector();
        // Gives up connecting after 10 seconds, which surfaces as a failed connect future.
        connector.setConnectTimeoutMillis(10000);
        // The codec is added before the logger, so incoming bytes are decoded into
        // PrinterStatusResult before they are logged, and outgoing maps are logged before they are
        // encoded.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new JSONCodecFactory(PrinterStatusResult.class)));
        connector.getFilterChain().addLast("logger", new LoggingFilter());

        connector.setHandler(new BotDetailsSessionHandler());
        connector.getSessionConfig().setReuseAddress(true);

        ConnectFuture future;
        IoSession session = null;
        try {
        	Log.i(TAG, "trying to connect");
            // getByName also resolves a host name, and getSession throws when the connect failed,
            // which sends that case to the catch and to the listener.
            future = connector.connect(new InetSocketAddress(InetAddress.getByName(ipAddress),DETAILS_PORT));
            future.awaitUninterruptibly();
            session = future.getSession();
        } catch (Exception e) {
            Log.w(TAG, "bot details Failed to connect.");
            e.printStackTrace();
            handleException(e);
        }

        if(session != null) {
            // Blocks until the handler closes the session after its first reply or an error.
            session.getCloseFuture().awaitUninterruptibly();
        }
        Log.i(TAG, "broadcast session done; closing");
        // Reached on success and on failure alike, so the connector is always disposed and the
        // network binding reset.
        connector.dispose();
        setDefaultNetworkState();
    }

    private void handleException(final Exception e) {
        if (printerStatusListener != null) {
            // Posts to the main looper because this can be called from a MINA I/O thread or the
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ManualPrinterIdentifier.this.printerStatusListener.onException(e);
                }
            });
        }
    }

    private void handlePrinterUpdated(final PrinterStatusResult printerResult) {
        if (printerStatusListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the result field of the response, the Printer, is handed to the
                    // listener.
                    ManualPrinterIdentifier.this.printerStatusListener.onPrinterStatusUpdated(printerResult.result);
                }
            });
        }
    }

    public static interface PrinterStatusListener {
        public void onPrinterStatusUpdated(Printer printer);
        public void onException(Exception e);
    }

    public PrinterStatusListener getPrinterStatusListener() {
        return printerStatusListener;
    }

    public void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        this.printerStatusListener = printerStatusListener;
    }

    //
    // The handler which manages the IoSession for the MINA library
    // Converts incoming responses into matching java object instances
    //
    private class BotDetailsSessionHandler extends IoHandlerAdapter {
        private final String TAG = BotDetailsSessionHandler.class.getSimpleName();

        private BotDetailsSessionHandler() {
            Log.i(TAG, "Session constructor");
        }
        
        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            Log.i(TAG, "sessionIdle");
        }

        @Override
        public void sessionOpened(IoSession session) {
            Log.i(TAG, "session opened");
            // LinkedTreeMap keeps insertion order, so the request fields are kept in the order
            // they are put.
            Map<String, Object> request = new LinkedTreeMap<String, Object>();
            Map<String, Object> params = new LinkedTreeMap<String, Object>();
            params.put("username", "conveyor");
            params.put("host_version", "PUT_A_REAL_VERSION_HERE");
            request.put("params", params);
            request.put("jsonrpc", "2.0");
            request.put("method", "handshake");
            // A single request with id 0; the session is closed after the first reply, so replies
            // are not matched by id.
            request.put("id", 0);
            session.write(request);
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            Log.i(TAG, "sessionCreated");
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            Log.i(TAG, "Session closed...");
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            Log.i(TAG, "messageSent: " + message);
        }
        
        @Override
        public void messageReceived(IoSession session, Object message) {
            Log.i(TAG, "message received " + message );
            // Closing here, whatever the message type, releases the wait on the close future in
            // getBotDetails.
            session.close(true);

            if (!(message instanceof PrinterStatusResult)) {
                Log.w(TAG, "wrong class!");
                handleException(new Exception("wrong class in response!" + message));
                return;
            }

            handlePrinterUpdated((PrinterStatusResult) message);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Log.w(TAG, "exception caught " + cause);
            // Closing on error likewise ends the wait in getBotDetails, and the cause is wrapped
            // for the listener.
            session.close(true);
            handleException(new Exception("exception caught", cause));
        }
    }
}
