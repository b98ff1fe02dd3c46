/*
 * Checks that SingleLiveEvent and EventFlow wrap values in Event objects that EventObserver passes
 * on only once. Every observer appends to the shared received list, so a repeated delivery would
 * show up as an extra entry. The tests also check that EventFlow values set back to back all reach
 * a waiting collector, and that a value posted or given before anyone observes reaches the first
 * observer.
 */
package com.melvinia.common.lifecycle

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.melvinia.common.coroutines.EventFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OneShotEventTest {
    private val received = mutableListOf<String>()

    /**
     * EventObserver hands over only the unwrapped content of events not yet handled.
     */
    private fun LiveData<Event<String>>.observe() = observeForever(EventObserver { received += it })

    @Test
    fun singleLiveEventAndEventFlowDeliverAnEventOnce() {
        val single = SingleLiveEvent<String>()
        val flow = EventFlow<String>()
        // The flow is turned into LiveData so both sources can be observed the same way.
        val streams = listOf(single.event, flow.event.asLiveData())
        streams.forEach { it.observe() }

        single.setValue("single")
        flow.value = "flow"
        // These observers receive the stored events, but both are already handled, so received
        // keeps only two entries.
        streams.forEach { it.observe() } // later observers find the events handled

        assertEquals(listOf("single", "flow"), received)
        assertEquals("reading the value does not consume it", "flow", flow.value)

        val waiting = EventFlow<String>()
        // peekContent reads without marking the event handled, so this collector sees every value
        // regardless of other consumers.
        CoroutineScope(Dispatchers.Main).launch { waiting.event.collect { received += it.peekContent() } }
        // Idling the main looper starts the collector and lets it suspend on the flow before any
        // value is set.
        shadowOf(Looper.getMainLooper()).idle()
        // Three values set with no idling in between; after the idle all three must arrive in
        // order, after the first two entries from the earlier part.
        listOf("a", "b", "c").forEach { waiting.value = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("events set before the collector runs all reach it", listOf("a", "b", "c"), received.drop(2))
    }

    @Test
    fun anEventSentBeforeAnyoneObservesReachesTheFirstObserver() {
        val single = SingleLiveEvent<String>()
        // postValue from another thread queues the value on the main looper, and the idle delivers
        // it before any observer is attached.
        Thread { single.postValue("posted") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        single.event.observe()
        // The constructor value serves as the initial event and goes to the first observer.
        EventFlow("replayed").event.asLiveData().observe()

        assertEquals(listOf("posted", "replayed"), received)
    }
}
