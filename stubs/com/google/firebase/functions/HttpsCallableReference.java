// Stand-in for Firebase's HttpsCallableReference: calls the handler registered in FirebaseFunctions.handlers, on the main looper.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            FirebaseFunctions.Handler handler = FirebaseFunctions.handlers.get(name);
            if (handler == null) {
                source.setException(new Exception("function '" + name + "' is not available here"));
                return;
            }
            try {
                source.setResult(new HttpsCallableResult(handler.call(data)));
            } catch (Exception e) {
                // The handler's own exception reaches the app as is; Firebase wraps call failures
                // in FirebaseFunctionsException.
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
