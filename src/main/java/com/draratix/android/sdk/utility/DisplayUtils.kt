/*
 * Converts pixels to density-independent pixels, rounded: 1080 pixels at density 3.0 give 360.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtils {
    /**
     * @return [pixels] in density-independent pixels of the display
     */
    fun convertPixels(pixels: Int, context: Context): Int = (pixels / context.resources.displayMetrics.density).roundToInt()
}
