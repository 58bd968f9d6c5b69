/*
 * Hex-encoded digests of strings and salted PBKDF2 password hashes, all built on the one private
 * hex encoder.
 */
package com.galnetix.fmd.utils

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object HashUtils {

    fun sha512(input: String) = hashString("SHA-512", input)
    fun sha256(input: String) = hashString("SHA-256", input)
    fun sha1(input: String) = hashString("SHA-1", input)

    /**
     * A stored password's hash: PBKDF2 with a random salt, as "iterations:salt:hash" in uppercase hex.
     */
    fun passwordHash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Asks for a 256-bit key, so the hash part is 64 hex characters and the salt part is 32.
        val spec = PBEKeySpec(password.toCharArray(), salt, PASSWORD_ITERATIONS, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return "$PASSWORD_ITERATIONS:${hex(salt)}:${hex(hash)}"
    }

    private const val PASSWORD_ITERATIONS = 10000

    private fun hashString(type: String, input: String): String {
        // Digest of the UTF-8 bytes of input; for example, SHA-256 gives 32 bytes, so 64 hex
        // characters.
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        return hex(bytes)
    }

    /**
     * Returns uppercase hex, two characters per byte.
     */
    private fun hex(bytes: ByteArray): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // toInt sign-extends negative bytes, and masking after the shift keeps only the high
            // nibble; for example, 0xAB gives 'A' and then 'B'.
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
