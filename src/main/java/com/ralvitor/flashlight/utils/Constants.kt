/*
 * Holds shared compile-time constants.
 */
package com.ralvitor.flashlight.utils

object Constants {
    /** Handed to the consent form. */
    const val PRIVACY_POLICY_URL = "https://www.example.com/privacy-policy"
}
