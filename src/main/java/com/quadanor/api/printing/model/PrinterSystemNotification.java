/*
 * Adds no behavior to PrinterNotification beyond a private log tag.
 */
package com.quadanor.api.printing.model;

public class PrinterSystemNotification extends PrinterNotification {

    private static final String TAG = "PrinterSystemNotification";

}
