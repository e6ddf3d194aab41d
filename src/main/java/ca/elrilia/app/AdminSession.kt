package ca.elrilia.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The signed-in admin: holds the bearer token in EncryptedSharedPreferences and builds an
 * authenticated client.
 *
 * The token lives in a MutableState so the UI reacts as soon as it's set or cleared.
 */
class AdminSession(context: Context) {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "admin_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Read once at construction; later changes write prefs and then this state.
     */
    private val tokenState = mutableStateOf(prefs.getString("token", null))

    val token: String? get() = tokenState.value

    /**
     * Built anew on every read, so it always carries the current token.
     */
    val api: ChurchApi get() = ChurchApi(token = token)

    private fun set(token: String?) {
        tokenState.value = token
    }

    /**
     * Sign in with email + password, store the token. A 401 is mapped to one consistent message;
     * every other error passes through unchanged.
     */
    suspend fun signIn(email: String, password: String) {
        try {
            // A token-less ChurchApi() is used instead of call(), so a failed login never signs
            // out.
            val token = ChurchApi().login(email, password).first
            // apply() persists asynchronously; the in-memory state is updated right after.
            prefs.edit().putString("token", token).apply()
            set(token)
        } catch (e: ChurchApiException) {
            if (e.unauthorized) throw ChurchApiException(false, "That email and password don't match.")
            throw e
        }
    }

    /** Adopt a fresh token minted for the app. */
    fun adopt(token: String) {
        prefs.edit().putString("token", token).apply()
        set(token)
    }

    /** Rotate the password; the server returns a fresh token, adopted in place (stays signed in). */
    suspend fun changePassword(current: String, newPassword: String) {
        // Through call(), a 401 here signs the session out before rethrowing.
        val fresh = call { it.changePassword(current, newPassword) }
        prefs.edit().putString("token", fresh).apply()
        set(fresh)
    }

    /** Forget the session. */
    fun signOut() {
        prefs.edit().remove("token").apply()
        set(null)
    }

    /** Run [body] with this session's client; clear the session on a rejected token (401). */
    suspend fun <T> call(body: suspend (ChurchApi) -> T): T = try {
        body(api)
    } catch (e: ChurchApiException) {
        // Only 401s clear the session; other failures keep the token, and the exception always
        // propagates.
        if (e.unauthorized) signOut()
        throw e
    }
}
