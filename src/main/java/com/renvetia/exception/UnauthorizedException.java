package com.renvetia.exception;

// Signals that the user's session is invalid
public class UnauthorizedException extends Exception {

    /**
     * Carries only a fixed message; no cause or status is attached.
     */
    public UnauthorizedException() {
        super("Error: User session invalid");
    }
}
