package ca.elrilia.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The single state machine behind the account tab: email, then code, then signed in. It owns the
 * sign-in calls and the session token, and the tab is a thin view over it. There is a second way in
 * too: a password the donor sets themselves once signed in.
 */
class AccountState(
    private val ctx: Context,
    // A giving to show in place of the network, for previews.
    private val preview: Giving? = null,
    previewStep: Step? = null,
) {
    enum class Step { Email, Code, SignedIn }

    val token by lazy { DonorToken(ctx) }

    /**
     * A stored token counts as signed in without a network check; load() drops back to Email if
     * the server answers Unauthorized.
     */
    var step by mutableStateOf(
        previewStep ?: if (preview != null || token.read() != null) Step.SignedIn else Step.Email
    )
    var email by mutableStateOf("")
    var code by mutableStateOf("")
    var giving by mutableStateOf(preview)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    var password by mutableStateOf("")
    var usePassword by mutableStateOf(false)

    fun message(e: Throwable): String = when ((e as? AccountException)?.kind) {
        AccountError.TooMany -> "Too many codes asked for. Try again in an hour."
        AccountError.Invalid -> "That code doesn't match. Check the latest email."
        AccountError.Expired -> "That code has expired. Ask for a new one."
        AccountError.Unauthorized -> "Your session ended. Please sign in again."
        else -> "Couldn't reach Elrilia. Check your connection and try again."
    }

    private suspend fun run(block: suspend () -> Unit) {
        busy = true
        error = null
        try {
            block()
        } catch (e: Exception) {
            error = message(e)
        } finally {
            busy = false
        }
    }

    suspend fun sendCode() = run {
        // Moves to Code only if the request did not throw.
        DonorApi.requestCode(email.trim()); step = Step.Code
    }

    suspend fun verify() = run {
        token.save(DonorApi.verify(email.trim(), code))
        // Cleared only after verify succeeds, so a mistyped code stays in the field to correct.
        code = ""
        step = Step.SignedIn
        // load() catches its own failures and sets error itself, so a failed load here still
        // leaves the donor signed in.
        load()
    }

    /** Sign in with the password the donor set. */
    suspend fun passwordSignIn() {
        busy = true
        error = null
        try {
            token.save(DonorApi.passwordLogin(email.trim(), password))
            password = ""
            step = Step.SignedIn
            load()
        } catch (e: AccountException) {
            error = when (e.kind) {
                AccountError.TooMany -> "Too many tries. Wait 15 minutes, or sign in with a code."
                AccountError.Invalid -> "That email and password don't match. You can always sign in with a code."
                else -> message(e)
            }
        } catch (e: Exception) {
            error = message(e)
        } finally {
            busy = false
        }
    }

    /**
     * Set or change the password. Returns the message to show inline, or null once it is set.
     * Not wrapped in run, so busy and error are left untouched.
     */
    suspend fun changePassword(current: String, newPassword: String): String? {
        val session = token.read() ?: return message(AccountException(AccountError.Unauthorized))
        return try {
            // The call returns a new token, which replaces the current session.
            token.save(DonorApi.setPassword(session, current, newPassword))
            null
        } catch (e: AccountException) {
            when (e.kind) {
                AccountError.TooMany -> "Too many tries. Wait 15 minutes, or sign in with a code."
                AccountError.Current ->
                    "Enter your current password. Forgot it? Sign out, sign in with an emailed code, then set a new one within 15 minutes."
                AccountError.Weak -> "Use 12 to 200 characters."
                else -> message(e)
            }
        } catch (e: Exception) {
            message(e)
        }
    }

    suspend fun load() {
        if (preview != null) return // previews never touch the network
        val session = token.read()
        if (session == null) {
            step = Step.Email; return
        }
        try {
            giving = DonorApi.giving(session)
            error = null
        } catch (e: AccountException) {
            // A rejected session clears the token and returns to the email step instead of showing
            // an error.
            if (e.kind == AccountError.Unauthorized) signOut() else error = message(e)
        } catch (e: Exception) {
            error = message(e)
        }
    }

    fun signOut() {
        token.clear()
        giving = null
        step = Step.Email
    }

    /**
     * Sign-out happens only after the delete call returns, so a failed delete keeps the session
     * and shows the error. With no session nothing happens and no error is set.
     */
    suspend fun deleteAccount() = run {
        val session = token.read()
        if (session != null) {
            DonorApi.deleteAccount(session)
            signOut()
        }
    }
}
