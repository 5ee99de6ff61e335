/*
 * Hex-encodes SHA-1, SHA-256 and MD5 digests of strings and byte arrays with
 * java.security.MessageDigest. When the algorithm is unavailable, the SHA helpers log the error
 * and return the unhashed input as text, while toMd5 lets NoSuchAlgorithmException propagate.
 * Every hex output has two lowercase digits per byte.
 */
package com.elvelin.felis.core.util

import com.elvelin.felis.base.utils.logger

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.toSha1Hash(): String {
    var result = this
    try {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(this.toByteArray())
        result = convertToHexString(md.digest())
    } catch (e: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA1 hash", e)
    }
    return result
}

fun String.toSha256Hash(): String {
    var result = this
    try {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(this.toByteArray())
        result = convertToHexString(md.digest())
    } catch (e: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA256 hash", e)
    }
    return result
}

fun ByteArray.toSha1Hash(): String {
    // The fallback decodes the raw bytes as UTF-8 text.
    var result = this.toString(charset = Charsets.UTF_8)
    try {
        val md = MessageDigest.getInstance("SHA-1")
        val digest = md.digest(this)
        result = convertToHexString(digest)
    } catch (e: NoSuchAlgorithmException) {
        logger().error("Error occurred when calculating SHA1 hash", e)
    }
    return result
}

@Throws(NoSuchAlgorithmException::class)
fun String.toMd5(): String {
    val md5Digest = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return md5Digest.joinToString("") { "%02x".format(it) }
}

private fun convertToHexString(bytes: ByteArray): String {
    val hexString = StringBuilder()
    for (b in bytes) {
        // Masking with 0xff turns a negative byte such as -1 into 255 ("ff") rather than the
        // sign-extended "ffffffff". A one-digit result, such as "a" for 10, gets a leading 0
        // below.
        val hex = Integer.toHexString(b.toInt() and BYTE_FF)
        if (hex.length == 1) {
            hexString.append('0')
        }
        hexString.append(hex)
    }
    return hexString.toString()
}

private const val BYTE_FF = 0xff
