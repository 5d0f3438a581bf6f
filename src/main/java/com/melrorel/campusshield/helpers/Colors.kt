/*
 * Colour-int helpers. The top-level functions forward to Int extensions. Lightening and darkening
 * both pass through adjustColorBy and differ only in the sign they force on the percentage. The
 * offset grey is a near-white grey tinted toward the input's strongest channel.
 */
package com.melrorel.campusshield.helpers

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.min

/**
 * The plain forms of the colour extensions below, as most callers write them.
 */
@ColorInt @JvmName("offsetGreyOf")
fun getOffsetGrey(color: Int): Int = color.getOffsetGrey()

@ColorInt @JvmName("lightenColor")
fun lightenColorBy(color: Int, percentage: Float): Int = color.lightenColorBy(percentage)

@ColorInt @JvmName("darkenColor")
fun darkenColorBy(color: Int, percentage: Float): Int = color.darkenColorBy(percentage)

@ColorInt @JvmName("colorWithTransparency")
fun withTransparency(color: Int, alpha: Int): Int = color.withTransparency(alpha)

val Int.offsetGrey: Int
    @ColorInt @JvmName("offsetGreyProperty") get() = getOffsetGrey()

@ColorInt
fun Int.getOffsetGrey(): Int {
    val percentageR: Float = Color.red(this) / 255f
    val percentageG: Float = Color.green(this) / 255f
    val percentageB: Float = Color.blue(this) / 255f

    val alpha = Color.alpha(this)
    // A channel strictly greater than both others becomes 244 (0.96 × 255), and every other
    // channel becomes 239 (0.94 × 255). For example, RGB (200, 100, 50) gives (244, 239, 239),
    // while a tie such as (100, 100, 50) gives (239, 239, 239). Alpha is kept.
    val red = ((if (percentageR > percentageG && percentageR > percentageB)
        0.96
    else
        0.94 ) * 255).toInt()

    val green = ((if (percentageG > percentageR && percentageG > percentageB)
        0.96
    else
        0.94 ) * 255).toInt()

    val blue = ((if (percentageB > percentageR && percentageB > percentageG)
        0.96
    else
        0.94 ) * 255).toInt()

    return Color.argb(alpha, if (red > 0) red else 0, if (green > 0) green else 0, if (blue > 0) blue else 0)
}

@ColorInt
fun Int.lightenColorBy(percentage: Float): Int {
    // The absolute value is taken, so the sign of the argument is ignored: lighten always adds and
    // darken always subtracts.
    return this.adjustColorBy(Math.abs(percentage))
}

@ColorInt
fun Int.darkenColorBy(percentage: Float): Int {
    return this.adjustColorBy(Math.abs(percentage) * -1)
}

@ColorInt
fun Int.withTransparency(alpha: Int): Int {
    return this.adjustTransparencyBy(Math.abs(alpha))
}

@ColorInt
fun Int.adjustColorBy(percentage: Float = 30f): Int {
    // The percentage is added to each channel as a fraction of full scale. With 30, a channel of
    // 128 (about 0.502) becomes 0.802 × 255, which is 204; darkening by 30 gives 0.202 × 255,
    // which is 51. The min caps channels at 255, and the checks on the return line floor them at
    // 0.
    val percentage = percentage / 100

    val percentageR: Float = Color.red(this) / 255f
    val percentageG: Float = Color.green(this) / 255f
    val percentageB: Float = Color.blue(this) / 255f

    val alpha = Color.alpha(this)

    val red = (min(percentageR + percentage, 1f) * 255).toInt()
    val green = (min(percentageG + percentage, 1f) * 255).toInt()
    val blue = (min(percentageB + percentage, 1f) * 255).toInt()

    return Color.argb(alpha, if (red > 0) red else 0, if (green > 0) green else 0, if (blue > 0) blue else 0)
}

@ColorInt
fun Int.adjustTransparencyBy(alpha: Int = 255): Int {
    val percentageR: Float = Color.red(this) / 255f
    val percentageG: Float = Color.green(this) / 255f
    val percentageB: Float = Color.blue(this) / 255f

    val red = (min(percentageR, 1f) * 255).toInt()
    val green = (min(percentageG, 1f) * 255).toInt()
    val blue = (min(percentageB, 1f) * 255).toInt()

    return Color.argb(alpha, red, green, blue)
}
