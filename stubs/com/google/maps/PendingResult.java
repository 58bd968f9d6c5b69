// Stand-in for the Google Maps web services client's PendingResult: a request whose result goes to a callback.
package com.google.maps;

public interface PendingResult<T> {
    void setCallback(Callback<T> callback);

    interface Callback<T> {
        void onResult(T result);

        void onFailure(Throwable e);
    }
}
