/*
 * Finds printers on the local network over UDP, using only static state. sendBroadcastOn sends the
 * JSON text {"command":"broadcast"} from port 12309 to port 12307 at a given broadcast address.
 * startListening receives replies on port 12308, which the private constructor binds. It parses
 * each reply into a Printer and adds it to LANPrintersManager unless that serial is already there.
 * startListening blocks its calling thread, so stopListening has to be called from another thread.
 */
package com.quadanor.api.printing.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class LANPrintersDiscoverer {

    private static String TAG = LANPrintersDiscoverer.class.getSimpleName();
    private static boolean isListening;
    private static LANPrintersDiscoverer mInstance = null;
    private static boolean instantiated = false;
    private static DatagramSocket receivingSocket = null;
    private static byte[] broadcastMessage;
    private static final int SOCKET_BROADCAST_TIMEOUT = 3000;

    /**
     * The broadcast bytes are built before the socket is bound, so they exist even when binding
     * port 12308 throws; in that case receivingSocket stays null.
     */
    private LANPrintersDiscoverer() {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("command", "broadcast");
            broadcastMessage = json.toString().getBytes();
            receivingSocket = new DatagramSocket(12308);
            receivingSocket.setReuseAddress(true);
            instantiated = true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * static constructor
     *
     * @return the LANPrintersDiscoverer instance
     */
    public static LANPrintersDiscoverer getInstance() {
        if (!instantiated)
            instantiate();
        return mInstance;
    }

    /**
     * Instantiates the LANPrintersDiscoverer
     */
    private static void instantiate() {
        // The constructor runs at most once, while mInstance is still null. After that,
        // instantiated is set true whether or not the bind succeeded.
        if (mInstance == null) {
            mInstance = new LANPrintersDiscoverer();
            instantiated = true;
        }
    }

    /**
     * get LANPrintersDiscoverer state
     * @return true while the broadcast listener is running
     */
    public static boolean isListening() {
        return isListening;
    }

    public static void startListening() {
        // The flag is set before the loop, so a later call made while listening returns at once.
        if(!isListening) {
            isListening = true;
            if (!instantiated)
                instantiate();
            final int len = 8192;
            byte[] buffer = new byte[len];
            DatagramPacket listenPacket = new DatagramPacket(buffer, buffer.length);

            // The flag is checked only between packets, so after stopListening the loop ends once
            // the current blocking receive returns or throws. The text is built from only the
            // received length of the shared 8192-byte buffer.
            while (isListening) {
                try {
                    if (receivingSocket == null || receivingSocket.isClosed()) {
                        continue;
                    }
                    receivingSocket.receive(listenPacket);
                    String output = new String(buffer, 0, listenPacket.getLength());
                    // The org.json parse throws JSONException for text that is not a JSON object,
                    // so such packets are dropped before Gson reads them. Each caught exception is
                    // only printed, and the loop moves on.
                    JSONObject object =  new JSONObject(output);
                    JsonReader jsonReader = new JsonReader(new StringReader(output));
                    Gson gson = new Gson();
                    Printer printer = gson.fromJson(jsonReader, Printer.class);

                    if (!LANPrintersManager.getInstance().isPrinterWithSerialOnLAN(printer.getSerialNumber()))
                        LANPrintersManager.getInstance().addPrinter(printer);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (MalformedJsonException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            isListening = false;
        }
    }

    /**
     * stops the broadcast listener
     */
    public static void stopListening(){
        isListening = false;
    }


    /**
     * sends a LAN broadcast message asking for printers
     * on target network.
     * @param broadcastIP: broadcast IP of target network
     */
    public static synchronized void sendBroadcastOn(InetAddress broadcastIP) {
        // Synchronized so that two callers don't bind port 12309 at the same time. Each call opens
        // a socket, sends one packet and closes it.
        if (!instantiated)
            instantiate();
        try {
            DatagramChannel channel = DatagramChannel.open();
            DatagramSocket broadcastSocket = channel.socket();
            broadcastSocket.setBroadcast(true);
            broadcastSocket.setReuseAddress(true);
            broadcastSocket.bind(new InetSocketAddress(12309));
            channel.socket().setSoTimeout(SOCKET_BROADCAST_TIMEOUT);

            DatagramPacket sendPacket = new DatagramPacket(broadcastMessage, broadcastMessage.length, broadcastIP, 12307);
            broadcastSocket.send(sendPacket);
            broadcastSocket.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
}
