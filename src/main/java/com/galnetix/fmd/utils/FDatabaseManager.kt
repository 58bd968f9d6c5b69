/*
 * Wraps Firebase Realtime Database, Firebase Auth and Firebase callable functions behind one
 * manager for user profiles, dumpster listings, rents, reviews, transaction history, payments and
 * identity checks. Direct writes go to paths built from the root reference and the root-key
 * fields. Operations such as deleting a dumpster or accepting, declining, cancelling or reporting
 * a rent are instead sent as JSON parameters to named cloud functions. Many calls report through a
 * (success, message) callback, often by handing it to a listener object. Live feeds use paired
 * observe and remove methods that share the query and listener fields, so each remove must follow
 * its matching observe on the same instance.
 */
package com.galnetix.fmd.utils

import android.net.Uri

import com.esafirm.imagepicker.model.Image
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.galnetix.fmd.models.Balance
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.FilterOptions
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.models.TransactionHistory
import com.galnetix.fmd.models.UserCreditCardModel

import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in user is read from FirebaseAuth on every call; the only mutable fields are the
 * cached observer queries and their listeners.
 */
class FDatabaseManager {

    /**
     * Queries are cached so the remove methods detach a listener from the same Query object it was
     * added to; a non-null query is reused by the next observe call rather than rebuilt.
     */
    private var queryFilteredDumpsters: Query? = null
    private var queryMyDumpsters: Query? = null
    private var queryMyRents: Query? = null

    /**
     * Holds only the latest listener from observeDumpsterChange, so observing a second dumpster
     * replaces the one that can later be removed.
     */
    private var dumpsterChangeListener: ValueEventListener? = null

    /**
     * Each observe call overwrites its listener field, so after repeated observe calls only the
     * most recent listener can be detached by the matching remove method.
     */
    private var childListenerMyRents:ChildEventListener? = null
    private var childListenerMyDumpsters:ChildEventListener? = null
    private var childListenerFilteredDumpsters:ChildEventListener? = null

    companion object {
        fun getInstance(): FDatabaseManager = FDatabaseManagerCompanionInstanceClosure()
    }

    /**
     * Kotlin initializes this object on first access, so INSTANCE is created once and only when
     * Holder is first touched.
     */
    internal object Holder { val INSTANCE = FDatabaseManager() }
    /**
     * Root of the database; every path in this class is built relative to it with slash-separated
     * strings such as users/<uid>.
     */
    private val mDatabaseRef: DatabaseReference = FirebaseDatabase.getInstance().reference
    private val mFunctions: FirebaseFunctions = FirebaseFunctions.getInstance()

    /**
     * Top-level node names; the review and transaction paths further down are written as literals
     * instead.
     */
    private val usersRootKey = "users"
    private val phoneEmailRootKey = "phone_emails"
    private val dumpsterRootKey = "dumpsters"
    private val rentRootKey = "rents"

    /**
     * The function is looked up by name and called with the JSON params, and complete is handed to
     * separate failure and success listener objects, so what reaches complete is decided by those
     * objects.
     */
    private fun callCloudFunction(function: String,
                                  params:JSONObject,
                                  complete: (Boolean, String?) -> Unit) {
        mFunctions.getHttpsCallable(function)
                .call(params)
                .addOnFailureListener(FDatabaseManagerCallCloudFunctionFailureClosure(complete))
                .addOnSuccessListener(FDatabaseManagerCallCloudFunctionSuccessClosure(complete))
    }


    //region User Profile

    fun updateUserName(firstName: String, lastName: String?,
                       complete: (Boolean, String?) -> Unit) {
        // With no signed-in user the method returns without calling complete.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Rejects only when both names are empty; a missing last name on its own is allowed.
            if (firstName.isEmpty() && lastName.isNullOrEmpty())
                return complete(false, null)
            // Example: ("Ann", null) gives "Ann " trimmed to "Ann"; ("", "Lee") gives " Lee"
            // trimmed to "Lee".
            val fullName = "$firstName ${lastName.orEmpty()}".trim()
            // The Auth display-name update is started but not awaited, so complete reflects only
            // the database write below.
            user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(fullName).build())
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .updateChildren(mapOf("firstName" to firstName, "lastName" to lastName))
                    .addOnSuccessListener(FDatabaseManagerUpdateUserNameClosure(complete))
                    .addOnFailureListener { complete(false, it.message) }
        }
    }

    fun updatePassword(password: String, complete: (Boolean, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The hash is computed before the Auth call, and only this hashed value, not the plain
            // password, is written to the user node.
            val hashPassword = HashUtils.passwordHash(password)
            user.updatePassword(password).addOnSuccessListener {
                // The database write starts only after Auth accepts the new password, so the
                // stored hash is not touched for a rejected password.
                mDatabaseRef
                        .child("$usersRootKey/${user.uid}")
                        .updateChildren(mapOf("password" to hashPassword))
                        .addOnSuccessListener {
                            // Success is reported only once both the Auth update and the database
                            // write have succeeded.
                            complete(true, null)
                        }
            }.addOnFailureListener { complete(false, it.message) }
        }
    }

    fun resetPassword(email: String) {
        // No callback is attached, so callers get no result or error from the reset request.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
    }

    fun updateUserPhoto(path: String, complete: (Boolean, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // The photo is uploaded first; the Auth profile and the database are touched only when
            // the upload succeeds with a URL.
            FStorageManager.getInstance().uploadProfilePhoto(path, user.uid) { success, url, error ->
                if (success && url != null) {
                    // These two writes are not awaited; complete below reports the upload result
                    // only.
                    user.updateProfile(UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(url)).build())
                    mDatabaseRef
                            .child("$usersRootKey/${user.uid}")
                            .updateChildren(mapOf("profilePhoto" to url))
                }
                // Called for both outcomes, passing on the upload's success flag and error.
                complete(success, error)
            }
        }
    }

    fun updateUserCreditCard(creditCard: UserCreditCardModel) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // updateChildren on the creditCard child merges the given keys and leaves other card
            // fields in place; there is no callback, and nothing happens without a signed-in user.
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .child("creditCard")
                    .updateChildren(creditCard.toMapForUpdate())
        }
    }

    fun updateBalance(balance: Balance) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Same merge pattern as the credit card, scoped to the balance child.
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .child("balance")
                    .updateChildren(balance.toMapForUpdate())
        }
    }

    fun updateUserEnable() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Only ever writes true, and no result is reported.
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .updateChildren(mapOf("enabled" to true))
        }
    }

    fun updateUserSetting(dumpsterSize: String, wasteType: String, complete: (Boolean, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Merges the two settings fields, leaving any other children of settings untouched.
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .child("settings")
                    .updateChildren(mapOf(
                            "dumpsterSize" to dumpsterSize,
                            "wasteType" to wasteType
                    ))
                    .addOnFailureListener(FDatabaseManagerUpdateUserSettingFailureClosure(complete))
                    .addOnSuccessListener(FDatabaseManagerUpdateUserSettingSuccessClosure(complete))
        } else {
            // Unlike the earlier profile methods, a missing user is reported back through
            // complete.
            complete(false, "Not authorized.")
        }
    }

    fun updateUserFilterOptions(option: FilterOptions, complete: (Boolean, String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        // The flag is cleared on the caller's object before the user check, so it is false
        // afterwards even when the call ends as not authorized.
        option.newUser = false
        if (user != null) {
            mDatabaseRef
                    .child("$usersRootKey/${user.uid}")
                    .child("filterOptions")
                    .updateChildren(option.toMap())
                    .addOnFailureListener(FDatabaseManagerUpdateUserFilterOptionsFailureClosure(complete))
                    .addOnSuccessListener(FDatabaseManagerUpdateUserFilterOptionsSuccessClosure(complete))
        } else {
            complete(false, "Not authorized.")
        }
    }

    fun getUserInformation(uid: String, complete: (CustomUser?) -> Unit) {
        // Reads once through getSingleValue; the uid need not belong to the signed-in user.
        val query = mDatabaseRef.child("$usersRootKey/$uid")
        query.getSingleValue(FDatabaseManagerGetUserInformationClosure(complete))
    }

    fun getEmailFromPhoneNumber(phoneNumber: String, complete: (String?) -> Unit) {
        // The phone number is used verbatim as a key under phone_emails, so it must match the
        // stored format exactly.
        val query = mDatabaseRef.child("$phoneEmailRootKey/$phoneNumber")
        query.getSingleValue(FDatabaseManagerGetEmailFromPhoneNumberClosure(complete))
    }

    fun updateUserFCMToken(token: String?) {
        val user = FirebaseAuth.getInstance().currentUser
        val uid = user?.uid
        // Writes only when both a signed-in uid and a non-null token exist; otherwise the call
        // does nothing.
        if (uid != null && token != null) {
            mDatabaseRef.child("$usersRootKey/$uid")
                    .updateChildren(mapOf("fcmToken" to token))
        }
    }

    fun checkEmail(email: String, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("email", email)
        // Existence is checked server-side by the checkExistMail function rather than by reading
        // the users node.
        callCloudFunction("checkExistMail", params, complete)
    }

    //endregion


    //region Dumpster

    fun addDumpster(dumpster: Dumpster, complete: (Boolean, String?) -> Unit) {
        // push() on the root only generates a unique, time-ordered key on the client; nothing is
        // written at the root itself.
        val key = mDatabaseRef.push().key
        if (key != null) {
            // The key is set on the object before setValue, so the stored dumpster carries its own
            // key, which updateDumpster and the other dumpster calls use as its path.
            dumpster.key = key
            mDatabaseRef
                    .child("$dumpsterRootKey/$key")
                    .setValue(dumpster, FDatabaseManagerAddDumpsterClosure(complete, key))
        } else {
            complete(false, "Can't add dumpster")
        }
    }

    fun updateDumpster(dumpster: Dumpster, complete: (Boolean, String?) -> Unit) {
        // Merges toMapForUpdate() into the existing node, so fields absent from that map keep
        // their stored values.
        mDatabaseRef.child("$dumpsterRootKey/${dumpster.key}")
                .updateChildren(dumpster.toMapForUpdate(),
                        FDatabaseManagerUpdateDumpsterClosure(complete))
    }

    fun deleteDumpster(dumpster: Dumpster, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("dumpsterId", dumpster.key)
        // Deletion runs in the deleteDumpster cloud function; only the key is sent.
        callCloudFunction("deleteDumpster", params, complete)
    }

    fun addImageUrl(dumpsterId: String, fileName: String, url: String, index: Int) {
        // The index becomes a child key, so indexes 0, 1, 2 give images/0, images/1, images/2, and
        // writing an existing index overwrites that entry.
        mDatabaseRef.child("$dumpsterRootKey/$dumpsterId/images/$index")
                .setValue(mapOf("url" to url, "fileName" to fileName))
    }

    fun dumpsterEnable(enable: Boolean, dumpsterKey: String, complete: ((Boolean, String?) -> Unit)?) {
        // Only the enable flag is merged; observeDumpsters lists dumpsters whose enable equals
        // true, so setting false removes this one from that feed.
        mDatabaseRef.child("$dumpsterRootKey/$dumpsterKey")
                .updateChildren(mapOf("enable" to enable),
                        FDatabaseManagerDumpsterEnableClosure(complete))
    }

    fun updateImages(dumpsterKey: String, images: List<Image>, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("dumpsterId", dumpsterKey)
        val array = JSONArray()
        // Every image is sent, by then uploaded, so the stored list becomes the given one
        images.forEach {
            val image = JSONObject()
            // The image's path is what is sent as its url.
            image.put("url", it.path)
            image.put("fileName", it.name)
            array.put(image)
        }
        // An empty list skips the cloud call and reports success, so stored images are left
        // unchanged rather than cleared.
        if (array.length() > 0) {
            params.put("images", array)
            callCloudFunction("updateDumpsterImages", params, complete)
        } else {
            complete(true, null)
        }
    }

    fun getDumpsterInformation(dumpsterId: String,
                               complete: (Dumpster?, String?) -> Unit) {
        val query = mDatabaseRef.child("$dumpsterRootKey/$dumpsterId")
        query.getSingleValue(FDatabaseManagerGetDumpsterInformationClosure(complete))
    }

    fun observeMyDumpster(userId: String,
                          added: (Dumpster) -> Unit,
                          changed: (Dumpster) -> Unit,
                          removed: (Dumpster) -> Unit) {

        // When a query already exists, the userId passed here is not used until
        // removeObserveForMyDumpster clears it.
        if (queryMyDumpsters == null)
            // Matches dumpsters whose userId child equals the given id; a Realtime Database query
            // can order and filter on only one child.
            queryMyDumpsters = mDatabaseRef.child(dumpsterRootKey).orderByChild("userId").equalTo(userId)
        childListenerMyDumpsters = FDatabaseManagerObserveMyDumpsterClosure(added, changed, removed)
        // Adding again without removing attaches another listener to the same query, so both keep
        // firing.
        queryMyDumpsters?.addChildEventListener(childListenerMyDumpsters!!)
    }

    fun removeObserveForMyDumpster() {

        if (childListenerMyDumpsters != null) {
            queryMyDumpsters?.removeEventListener(childListenerMyDumpsters!!)
        }
        // Clearing the query makes the next observe call build a fresh one for whatever userId it
        // receives.
        queryMyDumpsters = null
    }

    fun observeMyRents(userId: String,
                       userType: UserType,
                       added: (Rent) -> Unit,
                       changed: (Rent) -> Unit,
                       removed: (Rent) -> Unit) {

        if (queryMyRents == null) {
            // DUMPSTER matches rents on userId and DUMPEE on dumpeeId; any other type returns
            // without observing, but only while no query is cached.
            val userIdAttribute = when (userType) {
                UserType.DUMPSTER -> {
                    "userId"
                }
                UserType.DUMPEE -> {
                    "dumpeeId"
                }
                else -> return
            }
            queryMyRents = mDatabaseRef.child(rentRootKey).orderByChild(userIdAttribute).equalTo(userId)
        }

        // The closure receives this manager and the callbacks in the order changed, added,
        // removed, unlike the dumpster observers.
        childListenerMyRents = FDatabaseManagerObserveMyRentsClosure(this, changed, added, removed)
        queryMyRents?.addChildEventListener(childListenerMyRents!!)
    }

    /**
     * Mirrors removeObserveForMyDumpster, so a later observe call can switch to another user or
     * user type.
     */
    fun removeObserveForMyRents() {
        if (childListenerMyRents != null) {
            queryMyRents?.removeEventListener(childListenerMyRents!!)
        }
        queryMyRents = null
    }

    fun observeDumpsters(added: (Dumpster) -> Unit,
                         changed: (Dumpster) -> Unit,
                         removed: (Dumpster) -> Unit) {
        if (queryFilteredDumpsters == null)
            // Only enabled dumpsters are listed; toggling enable moves a dumpster into or out of
            // this feed as child added or removed events.
            queryFilteredDumpsters = mDatabaseRef.child(dumpsterRootKey).orderByChild("enable").equalTo(true)
        childListenerFilteredDumpsters = FDatabaseManagerObserveDumpstersClosure(this, added, changed, removed)
        queryFilteredDumpsters?.addChildEventListener(childListenerFilteredDumpsters!!)
    }

    fun removeObserveForFilteredDumpster() {
        if (queryFilteredDumpsters != null) {
            // The query is kept, so a later observeDumpsters reuses it; the listener is unwrapped
            // with !!, so it must be set whenever the query is.
            queryFilteredDumpsters!!.removeEventListener(childListenerFilteredDumpsters!!)
        }
    }

    fun observeDumpsterChange(dumpsterId: String, changed: (Dumpster) -> Unit) {
        dumpsterChangeListener = FDatabaseManagerObserveDumpsterChangeClosure(changed)
        // A value listener fires with the whole node when attached and again after every change
        // beneath it, not once per child.
        mDatabaseRef.child(dumpsterRootKey).child(dumpsterId).addValueEventListener(dumpsterChangeListener!!)
    }

    fun removeObserveDumpsterChange(dumpsterId: String) {
        // Must receive the same dumpsterId as the observe call, since the listener is removed from
        // the path built here, and observeDumpsterChange must have run first because the stored
        // listener is unwrapped with !!.
        mDatabaseRef.child(dumpsterRootKey).child(dumpsterId).removeEventListener(dumpsterChangeListener!!)
    }

    //endregion


    //region Rent

    fun createRent(rent: Rent, complete: (Boolean, String?) -> Unit) {
        // Same key-first pattern as addDumpster: the generated key is stored in the rent before it
        // is written under rents/<key>.
        val key = mDatabaseRef.push().key
        if (key != null) {
            rent.key = key
            mDatabaseRef
                    .child("$rentRootKey/$key")
                    .setValue(rent, FDatabaseManagerCreateRentClosure(complete, key))
        } else {
            complete(false, "Can't add dumpster")
        }
    }

    fun addRentImage(rentId: String, imageFileName: String, downloadUrl: String, index: Int) {
        // Indexed like dumpster images: each index is its own child, and reusing an index
        // overwrites it.
        mDatabaseRef.child("$rentRootKey/$rentId/rentImages/$index")
                .setValue(mapOf("url" to downloadUrl, "fileName" to imageFileName))
    }

    fun addReportImage(dumpsterId: String, imageFileName: String, downloadUrl: String, index: Int) {
        // Report images go under rents/dumpsters/<dumpsterId>, keyed by dumpster rather than by
        // rent id; the same node receives ratedDumpee in the dumpee review overload below.
        mDatabaseRef.child("$rentRootKey/dumpsters/$dumpsterId/reportImages/$index")
                .setValue(mapOf("url" to downloadUrl, "fileName" to imageFileName))
    }

    fun acceptRent(dumpster: Dumpster, price: Double,
                   dumpeeUid: String,
                   complete: (Boolean, String?) -> Unit) {

        // Acceptance and the agreed price are applied by the acceptRequest cloud function; the
        // dumpee is identified by uid under the dumpeeKey parameter.
        val params = JSONObject()
        params.put("dumpsterId", dumpster.key)
        params.put("price", price)
        params.put("dumpeeKey", dumpeeUid)
        callCloudFunction("acceptRequest", params, complete)
    }

    fun declineRent(dumpster: Dumpster, dumpeeUid: String, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("dumpsterId", dumpster.key)
        params.put("dumpeeKey", dumpeeUid)
        // Sends the same identifiers as acceptRent, without a price.
        callCloudFunction("declinedRequest", params, complete)
    }

    fun getRentInformation(rentId: String, complete: (Rent?, String?) -> Unit) {
        val query = mDatabaseRef.child("$rentRootKey/$rentId")
        query.getSingleValue(FDatabaseManagerGetRentInformationClosure(complete))
    }

    fun reportRent(dumpster: Dumpster, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("dumpsterId", dumpster.key)
        callCloudFunction("reportRent", params, complete)
    }

    fun cancelRent(dumpster: Dumpster, isDumpster: Boolean, complete: (Boolean, String?) -> Unit) {
        val params = JSONObject()
        params.put("dumpsterId", dumpster.key)
        // The caller's role picks between two cloud functions that take the same dumpsterId
        // parameter.
        val s = if (isDumpster) "cancelRentByDumpster" else "cancelRentByDumpee"
        callCloudFunction(s, params, complete)
    }

    fun completeAndReview(rent: Rent, review: Review, complete: (Boolean, String?) -> Unit) {
        // push() on the review list generates the new child's key locally, so the key is known
        // before anything is written.
        val ratingQuery = mDatabaseRef.child("reviews/dumpsters/${rent.dumpsterId}").push()
        if (ratingQuery.key != null) {
            // Storing the key in the review makes the written record carry its own id.
            review.key = ratingQuery.key!!
        }
        ratingQuery.setValue(review, FDatabaseManagerCompleteAndReviewClosure(complete))
    }

    fun writeReviewForDumpee(dumpeeId: String, review: Review, complete: (Boolean, String?) -> Unit) {
        val ratingQuery = mDatabaseRef.child("reviews/dumpee/$dumpeeId").push()
        if (ratingQuery.key != null) {
            review.key = ratingQuery.key!!
        }
        ratingQuery.setValue(review, FDatabaseManagerWriteReviewForDumpeeClosure(complete))
    }

    fun getAllReviews(dumpster: Dumpster, complete: (List<Review>?, String?) -> Unit) {
        val query = mDatabaseRef.child("reviews/dumpsters/${dumpster.key}")
        query.getSingleValue(FDatabaseManagerGetAllReviewsClosure(complete))
    }

    fun getReview(dumpsterId: String, reviewId: String, complete: (Review?, String?) -> Unit) {
        getReview("reviews/dumpsters/$dumpsterId/$reviewId", complete)
    }

    fun getDumpeeReview(dumpeeId: String, reviewId: String, complete: (Review?, String?) -> Unit) {
        getReview("reviews/dumpee/$dumpeeId/$reviewId", complete)
    }

    /**
     * Both public getReview variants above differ only in the path they build and pass here.
     */
    private fun getReview(path: String, complete: (Review?, String?) -> Unit) {
        val query = mDatabaseRef.child(path)
        query.getSingleValue(FDatabaseManagerGetReviewClosure(complete))
    }

    fun completeAndReview(dumpster: Dumpster, dumpeeId: String, review: Review, complete: (Boolean, String?) -> Unit) {
        // Unlike the rent overload, the review's own key is not set before writing.
        val ratingQuery = mDatabaseRef.child("reviews/dumpee/$dumpeeId").push()
        ratingQuery.setValue(review, FDatabaseManagerCompleteAndReviewClosure(complete))

        // Records the new review key on this dumpster's rent node; this write runs alongside the
        // review write, and complete does not wait for it.
        val rentRef = mDatabaseRef.child("/$rentRootKey/dumpsters/${dumpster.key}")
        rentRef.updateChildren(mapOf("ratedDumpee" to ratingQuery.key))
    }

    fun getAllReviews(dumpee: CustomUser, complete: (List<Review>?, String?) -> Unit) {
        val query = mDatabaseRef.child("reviews/dumpee/${dumpee.uid}")
        // Shares the result closure with the dumpster overload; only the path differs.
        query.getSingleValue(FDatabaseManagerGetAllReviewsClosure(complete))
    }

    fun getReview(dumpee: CustomUser, rateId: String, complete: (Review?, String?) -> Unit) {
        // Reads the same path as getDumpeeReview(dumpee.uid, rateId).
        val query = mDatabaseRef.child("reviews/dumpee/${dumpee.uid}/$rateId")
        query.getSingleValue(FDatabaseManagerGetReviewClosure(complete))
    }

    fun getTransactionHistory(userId: String, complete: (List<TransactionHistory>?, String?) -> Unit) {
        // The branch uses the app-wide user type from AppManager rather than a parameter, so
        // userId must belong to that type.
        val userType = AppManager.getInstance().userType
        val query = when (userType) {
            UserType.DUMPSTER -> {
                mDatabaseRef.child("transactions/dumpsters/$userId")
            }
            UserType.DUMPEE -> {
                mDatabaseRef.child("transactions/users/$userId")
            }
            else -> {
                // Any other user type reports (null, null): no history and no error message.
                complete(null, null)
                return
            }
        }
        query.getSingleValue(FDatabaseManagerGetTransactionHistoryClosure(complete))
    }

    //endregion


    //region Payment Handling

    private fun braintreeRequest(function: String, params: JSONObject?,
                                 complete: (Boolean, Any?) -> Unit) {
        // Same call shape as callCloudFunction but with an Any? result slot, so non-string
        // payloads can reach complete; params may be null.
        mFunctions.getHttpsCallable(function)
                .call(params)
                .addOnFailureListener(FDatabaseManagerBraintreeRequestFailureClosure(complete))
                .addOnSuccessListener(FDatabaseManagerBraintreeRequestSuccessClosure(complete))
    }

    fun getBraintreeClientToken(complete: (Boolean, String?) -> Unit) {
        // The String-typed callback is wrapped in a closure so it fits that wrapper's Any?
        // signature.
        braintreeRequest("getBraintreeClientToken", null, FDatabaseManagerGetBraintreeClientTokenClosure(complete))
    }

    fun checkout(params: JSONObject, complete: (Boolean, Any?) -> Unit) {
        braintreeRequest("checkout", params, FDatabaseManagerCheckoutClosure(complete))
    }

    fun charge(params: JSONObject, complete: (Boolean, Any?) -> Unit) {
        // A (Boolean, Any?) callback fits callCloudFunction's (Boolean, String?) parameter because
        // Kotlin function types accept callbacks with broader parameter types.
        callCloudFunction("charge", params, complete)
    }

    fun createCustomer(params: JSONObject, complete: (Boolean, Any?) -> Unit) {
        callCloudFunction("createCustomer", params, complete)
    }

    fun updateAccountCard(params: JSONObject, complete: (Boolean, String?) -> Unit) {
        callCloudFunction("updateaccountcard", params, complete)
    }

    fun transfer(params: JSONObject, complete: (Boolean, Any?) -> Unit) {
        callCloudFunction("transfer", params, complete)
    }

    fun retrieveStripeAccount(params: JSONObject, complete: (Boolean, HashMap<String, Any?>?) -> Unit) {
        // Calls the function directly instead of through callCloudFunction, so its own listener
        // objects can deliver a map result.
        mFunctions.getHttpsCallable("retrieveStripeAccount")
                .call(params)
                .addOnFailureListener(FDatabaseManagerRetrieveStripeAccountFailureClosure(complete))
                .addOnSuccessListener(FDatabaseManagerRetrieveStripeAccountSuccessClosure(complete))
    }

    //endregion


    //region Verify your Identity

    fun uploadDoc(params: JSONObject,
                  complete: (Boolean, String?) -> Unit) {
        // Goes through callFunctionReturnString, which checks the status field in the result.
        callFunctionReturnString(params, "uploadStripeDoc", complete)
    }

    private fun callFunctionReturnString(params: JSONObject,
                                         functionName: String,
                                         complete: (Boolean, String?) -> Unit) {
        // A call that succeeds at the transport level can still report false when the returned
        // status is not true.
        mFunctions.getHttpsCallable(functionName)
                .call(params)
                .addOnFailureListener(FDatabaseManagerCallFunctionReturnStringClosure(complete))
                .addOnSuccessListener {
                    processDataCallBack(it, complete)
                }
    }

    // Result map carries "status"; on success the payload is in "data", otherwise in "message"
    private fun processDataCallBack(callbackResult: HttpsCallableResult,
                                    complete: (Boolean, String?) -> Unit) {
        // A result that is not a map reports failure with no message.
        val resultData = callbackResult.data as? HashMap<String, Any?> ?: run {
            complete(false, null)
            return
        }

        // A missing or non-Boolean status counts as failure. Example: {status: true, data: "tok"}
        // gives complete(true, "tok"); {status: false, message: "bad"} gives complete(false,
        // "bad").
        val status = resultData["status"] as? Boolean
        if (status == true) {
            val data = resultData["data"] as String
            complete(true, data)
        } else {
            val message = resultData["message"] as String
            complete(false, message)
        }
    }

    fun verifyYourIdentity(params: JSONObject,
                           complete: (Boolean, String?) -> Unit) {
        // Same status handling as uploadDoc, through a different function name.
        callFunctionReturnString(params, "verifyStripeConnect", complete)
    }

    //endregion
}
