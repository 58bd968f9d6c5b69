// Stand-in for Firebase's FirebaseAuth: email/password accounts kept in memory, with an outbox standing in for sent mails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** A mail the app had sent: who to, and which kind (VERIFY_EMAIL or RESET_PASSWORD). */
    public static class Mail {
        public static final String VERIFY_EMAIL = "verifyEmail";
        public static final String RESET_PASSWORD = "resetPassword";

        public final String email;
        public final String kind;

        Mail(String email, String kind) {
            this.email = email;
            this.kind = kind;
        }
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    static final List<Mail> outbox = new CopyOnWriteArrayList<>();

    private final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        com.google.firebase.messaging.FirebaseMessaging.start();
        return instance;
    }

    /** Test hook: every verification and password-reset mail sent so far, oldest first. */
    public static List<Mail> outbox() {
        return outbox;
    }

    /** Test hook: what opening the verification mail's link does; false when there is no such account. */
    public static boolean followVerificationLink(String email) {
        FirebaseUser user = instance.accounts.get(email);
        if (user == null) return false;
        user.emailVerified = true;
        return true;
    }

    /** Hook for the backend stand-in: whether an account uses this email. */
    public static boolean hasAccount(String email) {
        return instance.accounts.containsKey(email);
    }

    /** Test hook: no accounts, no mails, nobody signed in. */
    public static void reset() {
        instance.accounts.clear();
        instance.currentUser = null;
        outbox.clear();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no account with this email address."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is wrong."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Creates the account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already used by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
    }

    /** Puts a reset mail in the outbox. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no account with this email address."));
        }
        outbox.add(new Mail(email, Mail.RESET_PASSWORD));
        return Tasks.forResult(null);
    }
}
