package it.alvatix.authenticator.core

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP con timestep 30s, 6 cifre, HMAC-SHA1 e indice di troncamento dai 4 bit finali.
 *
 * Usa HMAC-SHA1 della JVM (javax.crypto) + decodifica Base32 RFC 4648 minimale.
 */
object Totp {
    private const val PERIOD = 30L
    private const val DIGITS = 6

    /** Codice corrente per il secret dato. */
    fun now(secret: String): String = atEpoch(secret, System.currentTimeMillis() / 1000L)

    fun atEpoch(secret: String, epochSeconds: Long): String {
        val counter = epochSeconds / PERIOD
        val key = base32Decode(secret)
        if (key.isEmpty()) return "------"

        val msg = ByteArray(8)
        var c = counter
        for (i in 7 downTo 0) { msg[i] = (c and 0xff).toByte(); c = c shr 8 }

        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(msg)

        val offset = hash[hash.size - 1].toInt() and 0x0f
        val bin = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
        var mod = 1
        repeat(DIGITS) { mod *= 10 }
        return (bin % mod).toString().padStart(DIGITS, '0')
    }

    /** Secondi che mancano alla prossima finestra TOTP. */
    fun secondsRemaining(): Int {
        val now = System.currentTimeMillis() / 1000L
        return (PERIOD - (now % PERIOD)).toInt()
    }

    /** Progresso 0f..1f della finestra corrente. */
    fun progress(): Float = (PERIOD - secondsRemaining()) / PERIOD.toFloat()

    /** Estrae il parametro `secret` da un URI otpauth://totp/...?secret=..., altrimenti restituisce l'URI. */
    fun secretFromOtpauth(uri: String): String {
        for (pair in uri.substringAfter('?', "").split('&')) {
            val kv = pair.split('=', limit = 2)
            if (kv.size == 2 && kv[0] == "secret") return kv[1]
        }
        return uri
    }

    private fun base32Decode(input: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val clean = input.uppercase().filter { it in alphabet }
        var buffer = 0
        var bits = 0
        val out = ArrayList<Byte>(clean.length * 5 / 8)
        for (ch in clean) {
            buffer = (buffer shl 5) or alphabet.indexOf(ch)
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out += ((buffer shr bits) and 0xff).toByte()
            }
        }
        return out.toByteArray()
    }
}
