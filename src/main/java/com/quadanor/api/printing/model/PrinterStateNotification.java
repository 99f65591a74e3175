package com.quadanor.api.printing.model;

public class PrinterStateNotification extends PrinterNotification {

    /**
     * If this printer is running a process and that process
     * is complete then return true
     */
    public boolean isPrintComplete() {
        // All three must hold: the complete flag, step "done", and progress of at least 100.
        PrinterResponse.Process process = getCurrentProcess();
        return (process != null && process.complete &&
                "done".equals(process.step) && process.progress >= 100);
    }

    public boolean isErrorNotification() {
        PrinterResponse.Process process = getCurrentProcess();
        // Any non-null process error counts.
        return process != null && process.error != null;
    }
}
