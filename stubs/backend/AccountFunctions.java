// Stand-in for the server's account part: the Stripe account functions behind the accounting and identity screens
// (createCustomer, retrieveStripeAccount, updateaccountcard, transfer, uploadStripeDoc, verifyStripeConnect). They are
// billing: no payment processor is reachable here, so each one refuses and nothing is paid, moved or verified.
package backend;

import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONObject;

public final class AccountFunctions {

    private AccountFunctions() {}

    static void install() {
        FirebaseFunctions.handlers.put("createCustomer", data ->
                Backend.result(false, "No payment account was opened for " + ((JSONObject) data).optString("email") + ": payments can't be made here."));
        FirebaseFunctions.handlers.put("retrieveStripeAccount", data ->
                Backend.result(false, "The payment account " + ((JSONObject) data).optString("stripeId") + " can't be looked up here."));
        FirebaseFunctions.handlers.put("updateaccountcard", data ->
                Backend.result(false, "The card was not added to the payment account " + ((JSONObject) data).optString("accountid") + ": payments can't be made here."));
        FirebaseFunctions.handlers.put("transfer", data ->
                Backend.result(false, String.format(java.util.Locale.US, "The withdrawal of $%.2f was refused: payments can't be made here.",
                        ((JSONObject) data).optDouble("amount", 0))));
        FirebaseFunctions.handlers.put("uploadStripeDoc", data ->
                Backend.result(false, "The document was not uploaded: payments can't be made here."));
        FirebaseFunctions.handlers.put("verifyStripeConnect", data ->
                Backend.result(false, "The identity of " + ((JSONObject) data).optString("firstName") + " "
                        + ((JSONObject) data).optString("lastName") + " was not sent for verification: payments can't be made here."));
    }
}
