/*
 * Adds an onCompleted overload that also passes the total result count.
 */
package com.quadanor.api.model;

import com.koushikdutta.async.future.FutureCallback;

public interface SearchFutureCallback<T> extends FutureCallback {
    void onCompleted(Exception e, T result, int numResults);
}
