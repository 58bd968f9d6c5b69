// Stand-in for the app's server (its cloud functions and database triggers): each part below registers
// the functions it answers in FirebaseFunctions.handlers and the triggers it runs in FirebaseDatabase.writeObservers.
package backend;

import java.util.HashMap;

public final class Backend {
    private static boolean installed;

    private Backend() {}

    /** Called by the Firebase stand-ins when they are first used; installs every part once. */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        RegistrationFunctions.install();
        RequestFunctions.install();
        RentFunctions.install();
        AccountFunctions.install();
        ListingFunctions.install();
    }

    /** The result shape the app reads: {status, message}. */
    static HashMap<String, Object> result(boolean status, String message) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("message", message);
        return result;
    }
}
