// Stand-in for Firebase's FirebaseUser: one in-memory account; it is also what getCurrentUser() returns, so changes show at once.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    String password;
    private String displayName;
    private Uri photoUrl;
    boolean emailVerified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Puts a verification mail for this user in FirebaseAuth.outbox(). */
    public Task<Void> sendEmailVerification() {
        FirebaseAuth.outbox.add(new FirebaseAuth.Mail(email, FirebaseAuth.Mail.VERIFY_EMAIL));
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A null name or photo keeps the old value in this stub, while Firebase clears a field
        // that was set to null.
        if (request.displayName != null) displayName = request.displayName;
        if (request.photoUri != null) photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }

    /**
     * Any password is accepted here, whereas Firebase refuses weak ones and may require a recent
     * sign-in.
     */
    public Task<Void> updatePassword(String password) {
        this.password = password;
        return Tasks.forResult(null);
    }
}
