// Stand-in for the server's registration part: the verifyPhoneNumber, verifyCode and checkExistMail functions, and the
// trigger that keeps phone_emails/<number> -> email for each users/<uid> record. SMS can't be sent here: each code goes
// to the outbox below and to standard output instead.
package backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegistrationFunctions {

    /** A text message the server would have sent: to which number, with which code. */
    public static final class Sms {
        public final String phoneNumber;
        public final String code;

        Sms(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }

    /** Every code "sent" so far, oldest first. */
    public static final List<Sms> outbox = new CopyOnWriteArrayList<>();

    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private RegistrationFunctions() {}

    static void install() {
        FirebaseFunctions.handlers.put("verifyPhoneNumber", data -> {
            String phoneNumber = ((JSONObject) data).getString("phoneNumber");
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phoneNumber, code);
            outbox.add(new Sms(phoneNumber, code));
            System.out.println("SMS to +" + phoneNumber + ": your verification code is " + code);
            return Backend.result(true, "A verification code was sent to +" + phoneNumber + ".");
        });
        FirebaseFunctions.handlers.put("verifyCode", data -> {
            JSONObject params = (JSONObject) data;
            String code = codes.get(params.getString("phoneNumber"));
            boolean success = code != null && code.equals(params.getString("code"));
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", success);
            result.put("message", success ? "Your phone number is verified." : "The code is wrong.");
            return result;
        });
        FirebaseFunctions.handlers.put("checkExistMail", data -> {
            boolean exists = FirebaseAuth.hasAccount(((JSONObject) data).getString("email"));
            return Backend.result(exists, exists ? "The email address is already in use." : "The email address is free.");
        });
        FirebaseDatabase.writeObservers.add(path -> {
            String[] keys = path.split("/");
            if (!keys[0].equals("users")) return;
            DataSnapshot users = FirebaseDatabase.read("users");
            for (DataSnapshot user : keys.length > 1 ? Collections.singletonList(users.child(keys[1])) : users.getChildren()) {
                Object email = user.child("email").getValue();
                Object phoneNumber = user.child("phoneNumber").getValue();
                if (email instanceof String && phoneNumber instanceof String && !((String) email).isEmpty()
                        && !((String) phoneNumber).isEmpty()
                        && !email.equals(FirebaseDatabase.read("phone_emails/" + phoneNumber).getValue())) {
                    FirebaseDatabase.getInstance().getReference().child("phone_emails").child((String) phoneNumber).setValue(email);
                }
            }
        });
    }
}
