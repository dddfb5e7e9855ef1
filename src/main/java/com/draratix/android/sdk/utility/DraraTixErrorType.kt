/*
 * Names the kinds of error that are sent, by constant name, as a report's type.
 */
package com.draratix.android.sdk.utility

/**
 * The kinds of error that the SDK reports to the ad server.
 */
enum class DraraTixErrorType {
    HYPRErrorTypeCacheJournal
}
