package com.quadanor.api.printing;

import android.content.Context;

import com.quadanor.api.printing.model.Printer;

import java.util.HashMap;

/**
 * Keeps the signed-in user's remote printers, keyed by serial number. One instance serves one
 * username and token; a new pair replaces it.
 */
public class PrinterManager {

    private static PrinterManager instance;

    private final String username;
    private final String token;
    private HashMap<String, Printer> remotePrinters = new HashMap<String, Printer>();

    private PrinterManager(String username, String token) {
        this.username = username;
        this.token = token;
    }

    public static synchronized PrinterManager getInstance(Context context, String username, String token) {
        if (instance == null || !equal(instance.username, username) || !equal(instance.token, token)) {
            instance = new PrinterManager(username, token);
        }
        return instance;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public void setRemotePrinters(HashMap<String, Printer> remotePrinters) {
        this.remotePrinters = remotePrinters;
    }
}
