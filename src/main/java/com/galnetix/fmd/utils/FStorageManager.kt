/*
 * Uploads JPEG images to Firebase Storage under fixed folder layouts and reports the outcome
 * through a callback. The three public upload methods only build a storage path and pass it to
 * uploadImage. uploadImage starts the upload, optionally reports progress, and then asks for the
 * object's download URL. getInstance hands out one shared instance, and every upload works against
 * the single storage root reference it holds.
 */
package com.galnetix.fmd.utils

import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File

class FStorageManager {

    /**
     * Root reference of the default Firebase Storage bucket; every upload path is resolved against
     * it.
     */
    private val mStorageManager = FirebaseStorage.getInstance().reference

    // Folder Groups
    private val DUMPSTER_ROOT_KEY = "dumpsters"
    private val RENT_ROOT_KEY = "rents"
    private val USERS_ROOT_KEY = "users"
    private val VERIFY_DOC = "verify_documents"

    companion object {
        fun getInstance(): FStorageManager = Holder.INSTANCE
    }

    /**
     * INSTANCE is created the first time getInstance touches Holder, so the storage reference is
     * not fetched before then.
     */
    private object Holder {
        val INSTANCE = FStorageManager()
    }

    fun uploadDumpsterImage(localFilePath: String, dumpsterKey: String, fileName: String, progressHandler: ((Double) -> Unit)? = null, complete: (success: Boolean, url: String?, error: String?) -> Unit) {
        // For example, dumpsterKey "d1" and fileName "front" give "dumpsters/d1/front.jpg". The
        // ".jpg" is always appended, so a fileName that already has an extension ends up with two.
        val path = DUMPSTER_ROOT_KEY + "/" + dumpsterKey + "/" + fileName + ".jpg"
        uploadImage(path, localFilePath, progressHandler, complete)
    }

    fun uploadRentImage(localFilePath: String, rentId: String, userId: String,fileName: String, progressHandler: ((Double) -> Unit)? = null, complete: (success: Boolean, url: String?, error: String?) -> Unit) {
        val path = RENT_ROOT_KEY + "/" + rentId  + "/" + userId + "/" + fileName + ".jpg"
        uploadImage(path, localFilePath, progressHandler, complete)
    }

    fun uploadProfilePhoto(localFilePath: String, userId: String, complete: (success: Boolean, url: String?, error: String?) -> Unit) {
        // Each user has one fixed path, users/<userId>.jpg, so a new photo goes to the same object
        // as the previous one.
        val path = "$USERS_ROOT_KEY/$userId.jpg"
        uploadImage(path, localFilePath, null, complete)
    }

    private fun uploadImage(storagePath: String, localFilePath: String, progressHandler: ((Double) -> Unit)? = null, complete: (success: Boolean, url: String?, error: String?) -> Unit) {
        val file = Uri.fromFile(File(localFilePath))
        val storageReference = mStorageManager.child(storagePath)
        val metadata = StorageMetadata.Builder().setContentType("image/jpg").build()
        val uploadTask = storageReference.putFile(file, metadata)

        progressHandler?.let {
            uploadTask.addOnProgressListener { taskSnapshot ->
                val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                progressHandler(progress)
            }
        }

        uploadTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                // Throwing makes the chained task fail, so no download URL is requested and the
                // failure listener gets the error. The wrapper's message is the cause's toString.
                throw Exception(task.exception)
            }

            // Continue with the task to get the download URL
            storageReference.downloadUrl
        }.addOnFailureListener {
            // Only one of the two listeners fires, so complete runs once per upload, with either
            // the error message or the URL.
            complete(false, null, it.message)
        }.addOnSuccessListener { downloadUrl ->
            complete(true, downloadUrl.toString(), null)
        }
    }
}
