package com.galnetix.fmd

import android.app.Activity
import android.preference.PreferenceManager
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.UserCreditCardModel
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.HashUtils
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.RuntimeEnvironment
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Test fixtures: fresh stand-ins, and accounts made through the calls the app's registration makes. */
object Accounts {
    /** Empties the database and the accounts, and the app's saved preferences. */
    fun reset() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        val context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        AppManager.getInstance().loadBaseData(context)
        AppManager.getInstance().currentUser = null
        // As the app's logout does: the last user's rent and dumpster queries are dropped.
        FDatabaseManager.getInstance().removeObserveForMyRents()
        FDatabaseManager.getInstance().removeObserveForMyDumpster()
    }

    /** Registers, names, enables, gives a card and verifies an account (each unless told not to), then signs out; returns its uid. */
    fun register(email: String, password: String = "secret1", phone: String = "(555) 123-4567",
                 firstName: String = "Ann", lastName: String = "Lee",
                 enabled: Boolean = true, withCard: Boolean = true, verified: Boolean = true): String {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, password)
        AppDriver.idle()
        val user = auth.currentUser!!
        user.sendEmailVerification()
        FirebaseDatabase.getInstance().reference.child("/users").child(user.uid)
                .setValue(CustomUser(email, Global.getPhoneNumber(phone)!!, HashUtils.passwordHash(password)))
        FDatabaseManager.getInstance().updateUserName(firstName, lastName) { _, _ -> }
        if (enabled) FDatabaseManager.getInstance().updateUserEnable()
        if (withCard) FDatabaseManager.getInstance().updateUserCreditCard(UserCreditCardModel("4242424242424242", "123", "12/30", null, true))
        AppDriver.idle()
        if (verified) FirebaseAuth.followVerificationLink(email)
        auth.signOut()
        return user.uid
    }

    /** Whether a stored "iterations:salt:hash" PBKDF2 password hash is the given password's. */
    fun hashMatches(stored: String, password: String): Boolean {
        val (iterations, salt, hash) = stored.split(":")
        val saltBytes = salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, iterations.toInt(), hash.length * 4)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded.joinToString("") { "%02X".format(it) } == hash
    }

    /** A returning user: signed in for the role, the app opens from its launcher on the role's main screen. */
    fun openAppAs(email: String, role: UserType, password: String = "secret1"): Activity {
        AppManager.getInstance().userType = role
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        AppDriver.idle()
        val splash = AppDriver.launch()
        return AppDriver.waitForNext(splash, 3000)!!
    }
}
