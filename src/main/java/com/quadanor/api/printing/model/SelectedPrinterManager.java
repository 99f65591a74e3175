/*
 * Subclass of Printer that adds no members of its own.
 */
package com.quadanor.api.printing.model;

public class SelectedPrinterManager extends Printer {
}
