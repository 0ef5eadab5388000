/*
 * Small helpers for views built in code: dp turns density-independent pixels into whole pixels.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.util.TypedValue

object Ui {
    fun dp(c: Context, n: Int): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), c.resources.displayMetrics))
}
