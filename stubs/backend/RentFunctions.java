// Stand-in for the server's rent part: the charge function (billing, refused unless a test set Billing.paid) and the
// database triggers the app relies on after its own writes: a new rent books space on its dumpster, a review of the
// dumpster completes the rent and updates the dumpster's rate, a review of the dumpee updates the dumpee's rate.
package backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RentFunctions {

    private RentFunctions() {}

    static void install() {
        FirebaseFunctions.handlers.put("charge", data -> charge((JSONObject) data));
        FirebaseDatabase.writeObservers.add(RentFunctions::onWrite);
    }

    /** Charges the payer for a rent; on success records it in both users' transactions and the owner's balance. */
    private static HashMap<String, Object> charge(JSONObject params) throws Exception {
        if (!Billing.paid) {
            return Backend.result(false, "The payment was refused.");
        }
        FirebaseUser payer = FirebaseAuth.getInstance().getCurrentUser();
        String ownerId = params.optString("dumpsterUserId");
        if (payer == null || ownerId.isEmpty() || !FirebaseDatabase.read("users/" + ownerId).exists()) {
            return Backend.result(false, "The owner does not exist.");
        }
        double amount = Double.parseDouble(params.getString("amount"));

        HashMap<String, Object> nonce = new HashMap<>();
        JSONObject paymentNonce = params.optJSONObject("paymentNonce");
        if (paymentNonce != null) {
            for (Iterator<String> keys = paymentNonce.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!paymentNonce.isNull(key)) nonce.put(key, String.valueOf(paymentNonce.get(key)));
            }
        }
        HashMap<String, Object> transaction = new HashMap<>();
        transaction.put("userId", payer.getUid());
        transaction.put("dumpster", params.optString("dumpsterId"));
        transaction.put("paymentNonce", nonce);
        transaction.put("price", String.format(java.util.Locale.US, "%.2f", amount));
        transaction.put("time", System.currentTimeMillis());

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("transactions/users/" + payer.getUid()).push().setValue(transaction);
        root.child("transactions/dumpsters/" + ownerId).push().setValue(transaction);

        DataSnapshot balance = FirebaseDatabase.read("users/" + ownerId + "/balance");
        HashMap<String, Object> update = new HashMap<>();
        update.put("currentValue", number(balance.child("currentValue")) + amount);
        update.put("allValue", number(balance.child("allValue")) + amount);
        update.put("allwithDraw", number(balance.child("allwithDraw")));
        root.child("users/" + ownerId + "/balance").updateChildren(update);
        return Backend.result(true, "Paid.");
    }

    private static void onWrite(String path) {
        String[] p = path.split("/");
        if (p.length == 2 && p[0].equals("rents")) {
            onRent(p[1]);
        } else if (p.length == 4 && p[0].equals("reviews") && p[1].equals("dumpsters")) {
            onDumpsterReview(p[2], p[3]);
        } else if (p.length == 4 && p[0].equals("reviews") && p[1].equals("dumpee")) {
            onDumpeeReview(p[2], p[3]);
        }
    }

    // A new rent: the dumpster lists it and has its size less available.
    private static void onRent(String rentId) {
        DataSnapshot rent = FirebaseDatabase.read("rents/" + rentId);
        String dumpsterId = (String) rent.child("dumpsterId").getValue();
        if (dumpsterId == null) return;
        DataSnapshot dumpster = FirebaseDatabase.read("dumpsters/" + dumpsterId);
        if (!dumpster.exists() || dumpster.hasChild("rents/" + rentId)) return;
        HashMap<String, Object> update = new HashMap<>();
        update.put("rents/" + rentId, true);
        update.put("availableSize", number(dumpster.child("availableSize")) - number(rent.child("dumpSize")));
        FirebaseDatabase.getInstance().getReference().child("dumpsters/" + dumpsterId).updateChildren(update);
    }

    // The dumpee reviewed the dumpster: the rent is complete and the dumpster's rate is the average of its reviews.
    private static void onDumpsterReview(String dumpsterId, String reviewId) {
        DataSnapshot review = FirebaseDatabase.read("reviews/dumpsters/" + dumpsterId + "/" + reviewId);
        DataSnapshot rent = FirebaseDatabase.read("rents/" + review.child("rentId").getValue());
        if (!rent.exists() || !FirebaseDatabase.read("dumpsters/" + dumpsterId).exists()) return;
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        HashMap<String, Object> update = new HashMap<>();
        update.put("reviewId", reviewId);
        update.put("completeDate", System.currentTimeMillis());
        root.child("rents/" + rent.getKey()).updateChildren(update);
        root.child("dumpsters/" + dumpsterId + "/rate").setValue(rate("reviews/dumpsters/" + dumpsterId));
    }

    // The owner reviewed the dumpee: the rent keeps the review and the dumpee's rate is the average of their reviews.
    private static void onDumpeeReview(String dumpeeId, String reviewId) {
        DataSnapshot review = FirebaseDatabase.read("reviews/dumpee/" + dumpeeId + "/" + reviewId);
        DataSnapshot rent = FirebaseDatabase.read("rents/" + review.child("rentId").getValue());
        if (!rent.exists() || !FirebaseDatabase.read("users/" + dumpeeId).exists()) return;
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("rents/" + rent.getKey() + "/dumpeeReviewId").setValue(reviewId);
        root.child("users/" + dumpeeId + "/dumpeeRate").setValue(rate("reviews/dumpee/" + dumpeeId));
    }

    // {rate, numbers}: the average totalRate of the reviews under the path, and how many there are.
    private static Map<String, Object> rate(String reviewsPath) {
        double sum = 0;
        int count = 0;
        for (DataSnapshot review : FirebaseDatabase.read(reviewsPath).getChildren()) {
            sum += number(review.child("totalRate"));
            count++;
        }
        HashMap<String, Object> rate = new HashMap<>();
        rate.put("rate", count == 0 ? 0 : sum / count);
        rate.put("numbers", count);
        return rate;
    }

    private static double number(DataSnapshot value) {
        Object v = value.getValue();
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }
}
