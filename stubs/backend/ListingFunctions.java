// Stand-in for the server's listing part: updateDumpsterImages sets a listing's image list to the one the app sends,
// and deleteDumpster removes a listing, refused while the dumpster has rents.
package backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ListingFunctions {

    private ListingFunctions() {}

    static void install() {
        FirebaseFunctions.handlers.put("updateDumpsterImages", data -> updateDumpsterImages((JSONObject) data));
        FirebaseFunctions.handlers.put("deleteDumpster", data -> deleteDumpster((JSONObject) data));
    }

    /** The listing's images become the sent {url, fileName} entries, in their order. */
    private static HashMap<String, Object> updateDumpsterImages(JSONObject params) throws Exception {
        String path = "dumpsters/" + params.getString("dumpsterId");
        if (!FirebaseDatabase.read(path).exists()) {
            return Backend.result(false, "The dumpster does not exist.");
        }
        JSONArray sent = params.getJSONArray("images");
        List<HashMap<String, Object>> images = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            HashMap<String, Object> image = new HashMap<>();
            image.put("url", sent.getJSONObject(i).getString("url"));
            image.put("fileName", sent.getJSONObject(i).optString("fileName"));
            images.add(image);
        }
        FirebaseDatabase.getInstance().getReference().child(path + "/images").setValue(images);
        return Backend.result(true, null);
    }

    /** Removes the listing, unless it does not exist or has rents. */
    private static HashMap<String, Object> deleteDumpster(JSONObject params) throws Exception {
        String path = "dumpsters/" + params.getString("dumpsterId");
        DataSnapshot dumpster = FirebaseDatabase.read(path);
        if (!dumpster.exists()) {
            return Backend.result(false, "The dumpster does not exist.");
        }
        if (dumpster.hasChild("rents")) {
            return Backend.result(false, "This dumpster has rents, so it can't be deleted.");
        }
        FirebaseDatabase.getInstance().getReference().child(path).removeValue();
        return Backend.result(true, null);
    }
}
