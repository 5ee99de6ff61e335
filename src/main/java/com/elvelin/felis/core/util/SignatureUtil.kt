/*
 * Reads the signing certificates of an installed package and turns each into a fingerprint string
 * with toSha1Hash.
 */
package com.elvelin.felis.core.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

object SignatureUtil {
    /** SHA-1 fingerprints (hex) of the certificates that signed [packageName]; empty if unknown. */
    fun getSignatures(context: Context, packageName: String): List<String> {
        val signatures: Array<Signature>? = try {
            // From API 28 signingInfo holds the signers, and apkContentsSigners gives those of the
            // current APK; signingInfo may be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager
                    .getPackageInfoCompat(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfoCompat(packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A package the package manager does not find gives null here, which becomes an empty
            // list below.
            null
        }
        return signatures.orEmpty().map { it.toByteArray().toSha1Hash() }
    }
}
