// Stand-in for the server's rent request part: the acceptRequest and declinedRequest functions an owner calls on a
// dumpee's rent. Each checks that the dumpster and the dumpee it is given exist, and answers from that.
package backend;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONObject;

import java.util.HashMap;

public final class RequestFunctions {

    private RequestFunctions() {}

    static void install() {
        FirebaseFunctions.handlers.put("acceptRequest", data -> answer((JSONObject) data, "accepted"));
        FirebaseFunctions.handlers.put("declinedRequest", data -> answer((JSONObject) data, "declined"));
    }

    private static HashMap<String, Object> answer(JSONObject params, String done) {
        if (!exists("dumpsters", params.optString("dumpsterId"))) {
            return Backend.result(false, "The dumpster does not exist.");
        }
        if (!exists("users", params.optString("dumpeeKey"))) {
            return Backend.result(false, "The dumpee does not exist.");
        }
        return Backend.result(true, "The request is " + done + ".");
    }

    private static boolean exists(String root, String key) {
        return !key.isEmpty() && !key.contains("/") && FirebaseDatabase.read(root + "/" + key).getValue() != null;
    }
}
