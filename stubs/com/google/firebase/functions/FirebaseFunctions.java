// Stand-in for Firebase's FirebaseFunctions: callable functions answered by handlers registered here instead of a server.
package com.google.firebase.functions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFunctions {

    /** Answers one function: gets the data the app passed (a JSONObject or null), returns the result (the app reads a HashMap) or throws to fail the call. */
    public interface Handler {
        Object call(Object data) throws Exception;
    }

    /** Hook for the backend stand-in: function name -> handler. */
    public static final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private static final FirebaseFunctions instance = new FirebaseFunctions();

    static {
        backend.Backend.install();
    }

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
