/*
 * Declares a list-operation enum and a synchronized entry point over a private Printer list.
 */
package com.quadanor.api.printing.model;

import java.util.ArrayList;

public class PrintersList {

    public enum PRINTERS_LIST_OP {ADD, REMOVE, GET_ALL}

    private ArrayList<Printer> printers = new ArrayList<>();

    public PrintersList() {

    }

    public synchronized void performOperation(PRINTERS_LIST_OP op, Printer printer) {
    }

}
