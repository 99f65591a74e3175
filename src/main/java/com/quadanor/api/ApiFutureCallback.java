package com.quadanor.api;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Response;
import com.quadanor.api.exception.UnauthorizedException;
import com.renvetia.receiver.LogoutReceiver;

/**
 * Joins Ion's two error channels (the transport error and the parse error inside the Response)
 * and turns an HTTP error status into an exception. A 401 also broadcasts the sign-out that
 * LogoutReceiver handles.
 */
public abstract class ApiFutureCallback<T> implements FutureCallback<Response<T>> {

    private final Context mContext;

    public ApiFutureCallback(Context context) {
        mContext = context;
    }

    public abstract void onComplete(Exception e, T result, HeadersResponse headers);

    @Override
    public void onCompleted(Exception e, Response<T> response) {
        T result = null;
        HeadersResponse headers = null;
        if (response != null) {
            headers = response.getHeaders();
            result = response.getResult();
        }
        if (e == null && headers != null && headers.code() >= 400) {
            result = null;
            if (headers.code() == 401) {
                e = new UnauthorizedException();
                LogoutReceiver.signOut(mContext);
            } else {
                e = new Exception("Error " + headers.code() + ": " + headers.message());
            }
        } else if (e == null && response != null) {
            e = response.getException();
        }
        onComplete(e, result, headers);
    }
}
