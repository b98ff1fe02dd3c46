package app.ui

/**
 * The brand colours that the library's views, adapters and notifications take.
 */
interface BeaconColors {
    fun getColor(): Int
    /**
     * Colour values are ints, the form Android views and notifications take.
     */
    fun setColor(color: Int)
    fun getTextColor(): Int
    fun getStatusBarColor(): Int
}
