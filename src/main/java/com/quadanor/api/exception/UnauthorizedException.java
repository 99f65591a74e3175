/*
 * Checked exception carrying a fixed message that the user session is invalid.
 */
package com.quadanor.api.exception;

public class UnauthorizedException extends Exception {
    public UnauthorizedException() {
        super("Error: User session invalid");
    }
}
