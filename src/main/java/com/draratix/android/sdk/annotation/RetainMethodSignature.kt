package com.draratix.android.sdk.annotation

/**
 * Marks a method that the SDK's JavaScript controller calls by name, so its signature must stay.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RetainMethodSignature
