/*
 * Checked exception carrying a fixed message that no results came back.
 */
package com.quadanor.api.exception;

public class EmptySearchResultsException extends Exception{
    public EmptySearchResultsException() {
        super("Error: No Results");
    }
}
