package com.renvetia.exception;

// Signals that a request returned no results
public class EmptySearchResultsException extends  Exception {

    /**
     * The message is fixed; callers cannot attach details of the request.
     */
    public EmptySearchResultsException() {
        super("Error: No Results");
    }
}
