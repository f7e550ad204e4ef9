/*
 * Produces random base-32 text from a secure random number below 2^bits, written without leading
 * zeros.
 */
package app.util

import java.math.BigInteger
import java.security.SecureRandom

object RandomToken {
    private val random = SecureRandom()

    fun randomString(bits: Int): String =
        BigInteger(bits, random).toString(32)
}
