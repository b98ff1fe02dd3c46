/*
 * Tests MviViewModel with PointReducer, whose state is a Point whose x counts "add" actions.
 * bind() wraps a model in an MviView that appends each rendered x and each received event to
 * lists, and binds it to a freshly resumed activity. The config runs io work on
 * Dispatchers.Unconfined and uses an exception handler that records the reducer name and exception
 * message. Tests cover events delivered once across a rebind, saving and restoring state through a
 * parcelled Bundle, errors rethrown rather than delivered, and background failures reaching the
 * handler.
 */
package com.melvinia.common.mvi

import android.graphics.Point
import android.os.Bundle
import android.os.Parcel
import androidx.fragment.app.FragmentActivity
import com.melvinia.common.coroutines.AppCoroutineScope
import com.melvinia.common.coroutines.DispatcherProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MviViewModelTest {

    /**
     * shouldRethrow decides whether the view model throws this error or hands it to the view as an
     * event.
     */
    class Failure(override val exception: Throwable, private val rethrow: Boolean) : MviError {
        override fun shouldRethrow() = rethrow
    }

    /** "add" moves the point right, "fail" fails in the background, anything else comes back as an event. */
    class PointReducer(config: MviCoroutineConfig) : MviReducer<Any, Point, Any>(config) {
        /**
         * This name is what the exception handler receives; the last test expects "point".
         */
        override val reducerName = "point"
        override val initialState = Point()
        /**
         * "add" sets x to the previous x plus one and y to 0, so Point(2, 0) becomes Point(3, 0);
         * "fail" throws IllegalStateException("offline") inside runAsync, whose result lambda does
         * nothing.
         */
        override fun reduce(action: Any, previousState: Point) = when (action) {
            "add" -> Point(previousState.x + 1, 0).postState()
            "fail" -> runAsync(action = { error("offline") }) {}
            else -> action.postEvent()
        }
    }

    private val rendered = mutableListOf<Int>()
    private val reacted = mutableListOf<Any>()
    private val handled = mutableListOf<Pair<String, String?>>()
    private val dispatchers = object : DispatcherProvider {
        // Unconfined starts io work at once on the calling thread rather than on another pool.
        override fun io() = Dispatchers.Unconfined
    }
    private val config = MviCoroutineConfig(dispatchers, AppCoroutineScope(dispatchers), object : MviCoroutineExceptionHandler {
        override fun handleException(reducerName: String, context: CoroutineContext, exception: Throwable) {
            handled += reducerName to exception.message
        }
    })

    /**
     * The default creates a fresh model; passing an existing one stands for a new view over the
     * same model.
     */
    private fun bind(model: MviViewModel<Any, Point, Any> = MviViewModel(PointReducer(config))) =
        object : MviView<Any, Point, Any> {
            override val viewModel = model
            override fun render(state: Point) { rendered += state.x }
            override fun reactTo(event: Any) { reacted += event }
        }.apply { bindLifecycleOwner(Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) }.viewModel

    @Test
    fun publishesStatesAndEachEventOnce() {
        val model = bind()
        listOf("add", "add", "hello").forEach(model::interpret)
        // Two adds leave x at 2, and "hello" falls to the else branch and comes out as an event.
        assertEquals(2, rendered.last())
        assertEquals(listOf("hello"), reacted)

        bind(model) // a new view, as after a configuration change, gets the state but not the event again
        // The new view renders the current state once more (x 2) while the earlier event is not
        // handed to it.
        assertEquals(listOf(2, 2), rendered.takeLast(2))
        assertEquals(listOf("hello"), reacted)
    }

    @Test
    fun savesAndRestoresTheStateThroughABundle() {
        val first = bind()
        repeat(3) { first.interpret("add") }
        // The Bundle goes through a Parcel and back, as saved state would, and Point's class
        // loader is needed to read the Point out of it.
        val saved = Parcel.obtain().run {
            writeBundle(Bundle().also(first::saveViewState))
            setDataPosition(0)
            readBundle(Point::class.java.classLoader)!!
        }

        val second = bind()
        // An empty bundle holds no saved state, so the initial Point() with x 0 remains.
        second.restoreViewState(Bundle()) // nothing saved: the state stays
        assertEquals(0, second.viewStates.value!!.viewState.x)
        second.restoreViewState(saved)
        assertEquals(Point(3, 0), second.viewStates.value!!.viewState)
        // Restoring also renders the restored state.
        assertEquals(3, rendered.last())
    }

    @Test
    fun errorsMeantToBeRethrownAreThrownInsteadOfDelivered() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val thrown = mutableListOf<Throwable>()
        // The thread's uncaught exception handler catches what the model throws for the fatal
        // error; the previous handler is put back in finally so later tests are not affected.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> thrown += e }
        try {
            val model = bind()
            val shown = Failure(IllegalStateException("shown"), rethrow = false)
            val fatal = Failure(IllegalStateException("fatal"), rethrow = true)
            model.interpret(shown)
            model.interpret(fatal)
            // Both Failures fall to the reducer's else branch and are posted as events, but only
            // the one not meant to be rethrown reaches reactTo; the other reaches the uncaught
            // handler as its own exception.
            assertEquals(listOf(shown), reacted)
            assertSame(fatal.exception, thrown.single())
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }

    @Test
    fun aFailedBackgroundActionReachesTheHandlerWithTheReducerName() {
        bind().interpret("fail")
        // The handler is called once, with the reducer's name and the message of the exception
        // thrown in the background.
        assertEquals(listOf("point" to "offline"), handled)
    }
}
