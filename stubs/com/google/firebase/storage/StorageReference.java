// Stand-in for Firebase's StorageReference: a file under the local storage folder; its download URL is the http URL at which FirebaseStorage serves it.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the local file here at once; the returned task reports the result. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try {
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(file.length())));
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(new Exception("Upload of " + uri + " failed: " + e.getMessage())));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.exists()) return Tasks.forException(new Exception("Object does not exist at location."));
        try {
            return Tasks.forResult(Uri.parse(FirebaseStorage.getInstance().downloadUrl(file)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
