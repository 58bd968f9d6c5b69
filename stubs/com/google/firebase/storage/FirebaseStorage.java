// Stand-in for Firebase's FirebaseStorage: files are kept under <java.io.tmpdir>/fmd-storage/.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "fmd-storage"));
    }
}
