/*
 * Holds one app-wide, insertion-ordered set of timeline events, so recording an event equal to one
 * already held changes nothing.
 */
package app.timeline

import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal object TimelineEventHistory {
    private val events = LinkedHashSet<TimelineEvent>()

    fun clear() {
        events.clear()
    }

    fun record(activity: TimelineEvent) {
        events.add(activity)
    }

    fun recent(): List<TimelineEvent> {
        val size = events.size
        // With 20 events, drop(5) keeps the newest 15, oldest first.
        return if (size > 15) events.drop(size - 15) else events.toList()
    }
}
