/*
 * Carries one Printer in its result field.
 */
package com.quadanor.api.printing.model;

public class PrinterStatusResult {
    public Printer result;
}
