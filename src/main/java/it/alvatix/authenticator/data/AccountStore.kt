package it.alvatix.authenticator.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import org.json.JSONArray

/**
 * Storage account con cifratura a riposo.
 * EncryptedSharedPreferences usa AES-256 con chiave nell'Android Keystore:
 * i secret TOTP non finiscono mai in chiaro su disco.
 */
class AccountStore(context: Context) {

    // Context applicativo, usato per aprire le SharedPreferences.
    private val appCtx = context.applicationContext

    // Le prefs si aprono al PRIMO accesso, non al costruttore: EncryptedSharedPreferences
    // decifra con MasterKey/Keystore, operazione lenta.
    private val prefs: SharedPreferences by lazy { buildPrefs() }

    private fun buildPrefs(): SharedPreferences = try {
        createEncrypted()
    } catch (e: Exception) {
        // Prefs non apribili: si svuota il file, si cancella la MasterKey nel
        // Keystore e si riapre da zero.
        appCtx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit()
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            if (ks.containsAlias(MASTER_KEY_ALIAS)) ks.deleteEntry(MASTER_KEY_ALIAS)
        }
        createEncrypted()
    }

    private fun createEncrypted(): SharedPreferences {
        val masterKey = MasterKey.Builder(appCtx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appCtx,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun all(): List<Account> = try {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).map { Account.fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    fun upsert(account: Account) {
        // Se esiste già un account per lo stesso phone+host, sostituiscilo (re-pairing)
        val list = all().filterNot { it.phone == account.phone && it.host == account.host }.toMutableList()
        list.add(account)
        saveAll(list)
    }

    fun remove(id: String) = saveAll(all().filterNot { it.id == id })

    /** Aggiorna solo l'etichetta ("Nome telefono") di un account esistente. */
    fun rename(id: String, label: String) {
        saveAll(all().map { if (it.id == id) it.copy(label = label.trim()) else it })
    }

    fun find(id: String): Account? = all().firstOrNull { it.id == id }

    private fun saveAll(list: List<Account>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_FILE = "alvatix_accounts"
        private const val KEY = "accounts_v1"
        private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }
}
