/*
 * Keeps the language, the app-lock flag and the site being connected in one private
 * SharedPreferences file. Writes use apply(), so they reach disk asynchronously. When no language
 * is stored it falls back to "ar", so isAr is true on a fresh install. wrap reads the stored
 * language to build a context whose locale and layout direction match it.
 */
package it.alvatix.authenticator.prefs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import java.util.Locale

/** Lightweight UI preferences: language + app-lock toggle, and the site being connected. */
object Prefs {
    private const val FILE = "alvatix_prefs"
    private const val KEY_LANG = "lang"
    private const val KEY_LOCK = "app_lock"
    private const val KEY_CONNECT = "connect_base"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- Language ----

    fun lang(context: Context): String =
        sp(context).getString(KEY_LANG, "ar") ?: "ar"

    fun setLang(context: Context, lang: String) {
        sp(context).edit().putString(KEY_LANG, lang).apply()
    }

    fun isAr(context: Context): Boolean = lang(context) == "ar"

    // ---- App lock ----

    fun lockEnabled(context: Context): Boolean =
        sp(context).getBoolean(KEY_LOCK, false)

    fun setLockEnabled(context: Context, value: Boolean) {
        sp(context).edit().putBoolean(KEY_LOCK, value).apply()
    }

    // ---- Site being connected in the browser ----

    fun connectBase(context: Context): String? = sp(context).getString(KEY_CONNECT, null)

    /**
     * Storing null removes the key, so connectBase then returns null.
     */
    fun setConnectBase(context: Context, base: String?) {
        sp(context).edit().putString(KEY_CONNECT, base).apply()
    }

    /**
     * Wrap [base] so it forces the persisted language and proper layout direction.
     */
    fun wrap(base: Context): Context {
        // setDefault changes the locale for the whole process, not just the returned context. The
        // configuration is copied first so base's own resources stay unchanged.
        val locale = Locale(lang(base))
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
