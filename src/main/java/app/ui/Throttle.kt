package app.ui

/**
 * Helper class to throttle code blocks.
 */
class Throttle(private val interval: Long = 1000) {
    private var lastRunTime: Long = 0

    /**
     * Run code throttled at the interval passed in the constructor.
     *
     * Example; with a Throttle instantiated with interval of 2000 the code block will only be
     * invoked every 2 seconds.
     */
    fun runThrottled(code: () -> Unit) {
        val currentTimeMillis = System.currentTimeMillis()
        // The first call always runs; later calls run only when strictly more than interval ms
        // have passed, timed from the last run that went through.
        if (lastRunTime == 0L || currentTimeMillis - lastRunTime > interval) {
            // Skipped calls leave the timestamp unchanged, so they never extend the wait.
            lastRunTime = currentTimeMillis
            code.invoke()
        }
    }
}
