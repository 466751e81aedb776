/*
 * Gates app opening behind the system BiometricPrompt. isAvailable reports whether weak biometrics
 * are usable or the device has a secure lock screen. prompt shows the dialog and calls onResult
 * with true only on success, and with false on an authentication error or when showing the prompt
 * throws.
 */
package it.alvatix.authenticator.lock

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import it.alvatix.authenticator.R

/** Biometric / device-credential app-open gate. */
object AppLock {

    /**
     * Allowed-authenticator mask that accepts either a weak biometric or the device PIN, pattern
     * or password.
     */
    private const val BIOMETRIC_OR_CREDENTIAL = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun isAvailable(activity: FragmentActivity): Boolean {
        val mgr = BiometricManager.from(activity)
        val canBio = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A null KeyguardManager counts as no device credential.
        val deviceCred = km?.isDeviceSecure == true
        return canBio || deviceCred
    }

    fun prompt(activity: FragmentActivity, onResult: (Boolean) -> Unit) {
        val mgr = BiometricManager.from(activity)
        val combinedOk = mgr.canAuthenticate(BIOMETRIC_OR_CREDENTIAL) ==
            BiometricManager.BIOMETRIC_SUCCESS
        // If the combined mask is not usable here, only weak biometrics are requested. That also
        // decides whether a negative button is needed below.
        val authenticators = if (combinedOk) BIOMETRIC_OR_CREDENTIAL else BiometricManager.Authenticators.BIOMETRIC_WEAK

        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onResult(true)
            }

            // onAuthenticationFailed is not overridden, so an unmatched fingerprint leaves the
            // prompt open. Only terminal errors, such as the user cancelling, report false.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onResult(false)
            }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.locked_title))
            .setSubtitle(activity.getString(R.string.locked_sub))
            .setAllowedAuthenticators(authenticators)
        // A negative button is only allowed when device credentials are not accepted.
        if (authenticators == BiometricManager.Authenticators.BIOMETRIC_WEAK) {
            info.setNegativeButtonText(activity.getString(R.string.cancel))
        }
        // Any exception from building the prompt info or showing the prompt is reported as a
        // failed unlock instead of escaping to the caller.
        runCatching { prompt.authenticate(info.build()) }
            .onFailure { onResult(false) }
    }
}
