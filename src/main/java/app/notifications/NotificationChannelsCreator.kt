package app.notifications

/** Creates the channels that the library's notifications are posted to. */
interface NotificationChannelsCreator {
    /**
     * Must run before posting. From Android 8, a notification posted to a channel that does not
     * exist is not shown.
     */
    fun createChannels()
}
