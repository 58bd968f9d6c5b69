/*
 * Process-wide singleton holding app state, reached through getInstance. The FCM token, user type
 * and remembered dumpee and dumpster logins live in default SharedPreferences, and they are read
 * through the stored mContext. updateContext or loadBaseData therefore has to run before those
 * properties are used. loadBaseData also fills the in-memory list of US states that the validation
 * and abbreviation helpers search. Those helpers compare names and codes ignoring case. Location,
 * current user and option lists are plain in-memory fields.
 */
package com.galnetix.fmd.utils

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.login.model.Login
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.USAState

import se.simbio.encryption.Encryption

class AppManager {
    companion object {
        /**
         * Holder is a Kotlin object, so the instance is created on first access and is the same
         * object on every call.
         */
        fun getInstance(): AppManager = Holder.INSTANCE
    }

    /**
     * Every preference-backed property reads and writes through this context.
     */
    private var mContext: Context?  = null
    fun updateContext(context: Context) {
        this.mContext = context
    }

    private val FCM_TOKEN = "fcmToken"
    var fcmToken: String?
    set(value) {
        // A null token is ignored. A non-null one is saved locally and also sent to
        // FDatabaseManager.
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        value?.let {
            val editor = prefs.edit()
            editor.putString(FCM_TOKEN, it)
            editor.apply()
            FDatabaseManager.getInstance().updateUserFCMToken(it)
        }
    }

    get() {
        // Returns null when no token has been saved.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(FCM_TOKEN, null)
    }

    private val USER_TYPE = "userType"
    var userType: UserType
    set(value) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        val editor = prefs.edit()
        // Stored by enum name so that the getter can turn it back with valueOf.
        editor.putString(USER_TYPE, value.name)
        editor.apply()
    }

    get() {
        return try {
            // When nothing is stored, the result is DUMPSTER. When the stored string names no
            // constant, valueOf throws and the catch returns DUMPEE.
            val valueString = PreferenceManager.getDefaultSharedPreferences(mContext).getString(USER_TYPE, UserType.DUMPSTER.name)
            UserType.valueOf(valueString)
        } catch (e: Exception) {
            UserType.DUMPEE
        }
    }

    /**
     * Empty until loadBaseData runs, so every lookup below fails before then.
     */
    var states = listOf<USAState>()
    var wasteTypes = listOf("Household", "Yard", "Construction", "Concrete", "Metal")
    var additionalOptions = listOf("In progress")
    var currentLocation: LatLng? = null
    var currentUser: CustomUser? = null

    fun loadBaseData(context: Context) {
        updateContext(context)
        // Reads the whole raw resource into one string; use closes the reader afterwards.
        val jsonString = context.resources.openRawResource(R.raw.state_cities).bufferedReader().use { it.readText() }
        // Replaces the previous list instead of adding to it.
        this.states = Gson().fromJson(jsonString, Array<USAState>::class.java).toList()
    }

    /**
     * Matches a state by full name or by code, ignoring case. A state named "Texas" with code "TX"
     * accepts "texas" and "tx". Empty input returns false.
     */
    fun isValidState(stateString: String) : Boolean {
        if (TextUtils.isEmpty(stateString)) {
            return false
        }
        var findState: USAState? = null
        for (state in states) {
            if (state.name.equals(stateString, true) || state.code.equals(stateString, true)) {
                findState = state
                break
            }
        }
        return findState != null
    }

    private fun usaState(stateString: String?): USAState? {
        if (TextUtils.isEmpty(stateString)) {
            return null
        }
        var findState: USAState? = null
        for (state in states) {
            if (state.name.equals(stateString, true) || state.code.equals(stateString, true)) {
                findState = state
                break
            }
        }
        return findState
    }

    /**
     * The city has to equal one of the matched state's cities, ignoring case. An unknown state or
     * an empty city returns false.
     */
    fun isValidStateAndCity(stateString: String, cityString: String) : Boolean {
        val state = usaState(stateString)
        if (state == null || TextUtils.isEmpty(cityString)) {
            return false
        }
        var findState: String? = null
        for (city in state.cities) {
            if (city.equals(cityString, true)) {
                findState = city
                break
            }
        }
        return findState != null
    }

    /**
     * Matches by full name only, so passing a code such as "TX" returns "", the same as an empty
     * or unknown name.
     */
    fun abbreviation(stateString: String) : String {
        if (TextUtils.isEmpty(stateString)) {
            return ""
        }
        var state = ""
        for (item in states) {
            if (item.name.equals(stateString, true)) {
                state = item.code
                break
            }
        }
        return state
    }

    /**
     * Each alias has its own preference keys and its own encryption setup, so dumpee and dumpster
     * logins are kept apart.
     */
    var dumpeeUser: Login?
    set(value) {
        saveCredential(value, Constants.DUMPEEALIAS, mContext)
    }

    get() {
        return getLoginCredential(Constants.DUMPEEALIAS, mContext)
    }

    var dumpsterUser: Login?
    set(value) {
        saveCredential(value, Constants.DUMPSTERALIAS, mContext)
    }

    get() {
        return getLoginCredential(Constants.DUMPSTERALIAS, mContext)
    }

    private val PASSWORD = "password"
    private val USERNAME = "rememberMeName"

    // The user name is kept as is; the password is stored encrypted, and a login without one removes it.
    private fun saveCredential(value: Login?, alias: String, context: Context?) {
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Built from the same alias-derived arguments as in getLoginCredential, which lets
            // that method decrypt what is written here.
            val encryption = Encryption.getDefault(alias, alias + PASSWORD, ByteArray(16))
            val editor = prefs.edit()
            // Keys join the package name, the alias and a suffix, for example packageName +
            // "DumpeeAlias" + "rememberMeName".
            editor.putString(context.packageName + alias + USERNAME, value?.userName)
            editor.putString(context.packageName + alias + PASSWORD, value?.password?.let { encryption.encrypt(it) })
            editor.apply()
        }
    }

    /**
     * Returns null when there is no context. It also returns null when reading or decrypting
     * throws. The returned user name can be null when none was saved.
     */
    private fun getLoginCredential(alias: String, context: Context?): Login? {
        context?.let {
            try {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val encryption = Encryption.getDefault(alias, alias + PASSWORD, ByteArray(16))
                val password = prefs.getString(context.packageName + alias + PASSWORD, "")
                val userName = prefs.getString(context.packageName + alias + USERNAME, null)
                return Login(userName, encryption.decrypt(password), alias)
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * The lint suppression covers the Context that the singleton keeps in mContext.
     */
    private object Holder { @SuppressLint("StaticFieldLeak") val INSTANCE = AppManager() }
}
