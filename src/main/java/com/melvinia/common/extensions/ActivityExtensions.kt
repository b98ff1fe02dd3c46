/*
 * Finishes activities with a result, adds, replaces or shows fragments and dialogs by tag,
 * observes event LiveData and reads Intent extras. The fragment helpers reuse a fragment found
 * under the tag and call the factory only when none exists. The lazy helpers read nothing until
 * first access, so they can back properties declared before onCreate.
 */
package com.melvinia.common.extensions

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.viewbinding.ViewBinding
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.lifecycle.EventObserver

fun Activity.finishSuccess(data: Intent? = null) {
    setResult(Activity.RESULT_OK, data)
    finish()
}

fun Activity.finishCancel(data: Intent? = null) {
    setResult(Activity.RESULT_CANCELED, data)
    finish()
}

fun <T : Fragment> FragmentActivity.addFragment(
    containerViewId: Int,
    tag: String,
    addToBackStack: Boolean = true,
    newInstance: () -> T
) {
    val fragment = findFragmentByTag(tag) ?: newInstance()
    // A fragment already added under the tag is not committed again; a hidden one is shown
    // instead, with no back stack entry.
    if (!fragment.isAdded) {
        val transaction = supportFragmentManager.beginTransaction()
            .add(containerViewId, fragment, tag)
            .setReorderingAllowed(true)

        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    } else if (!fragment.isVisible) {
        supportFragmentManager.beginTransaction()
            .show(fragment)
            .commit()
    }
}

fun <T : Fragment> FragmentActivity.replaceFragment(
    containerViewId: Int,
    tag: String,
    addToBackStack: Boolean = true,
    newInstance: () -> T
) {
    val fragment = findFragmentByTag(tag) ?: newInstance()
    if (!fragment.isAdded) {
        // replace removes every fragment currently in the container before adding this one.
        val transaction = supportFragmentManager.beginTransaction()
            .replace(containerViewId, fragment, tag)
            .setReorderingAllowed(true)

        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    } else if (!fragment.isVisible) {
        supportFragmentManager.beginTransaction()
            .show(fragment)
            .commit()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> FragmentActivity.findFragmentByTag(tag: String): T? {
    // T is erased, so this cast never fails here; a fragment of another type fails only where the
    // result is used.
    return supportFragmentManager.findFragmentByTag(tag) as? T
}

fun <T> FragmentActivity.observeEvent(liveData: LiveData<Event<T>>, onEvent: (T) -> Unit) {
    // The activity is the lifecycle owner, so the observer is removed when the activity is
    // destroyed.
    liveData.observe(this, EventObserver {
        onEvent(it)
    })
}

fun <T : DialogFragment> FragmentActivity.showDialogFragment(tag: String, newInstance: () -> T) {
    val fragment = findFragmentByTag(tag) ?: newInstance()
    // Skipping a visible dialog avoids showing a second copy under the same tag.
    if (!fragment.isVisible) {
        fragment.show(supportFragmentManager, tag)
    }
}

inline fun <reified T> Activity.getExtra(key: String, defaultValue: T? = null): T? {
    // A missing key or a value of another type, such as an Int read as String, gives defaultValue.
    return intent?.extras?.get(key) as? T ?: defaultValue
}

inline fun <reified T: Any> Activity.requireExtra(key: String, defaultValue: T? = null, noinline errorMessage: (() -> String)? = null): T {
    val result: T? = intent?.requireExtra(key, defaultValue, errorMessage) ?: defaultValue

    // requireNotNull throws IllegalArgumentException when neither the extra nor defaultValue is
    // set.
    return requireNotNull(result, errorMessage ?: { "Required Activity extra is null!" })
}

inline fun <reified T> Activity.extra(key: String, defaultValue: T? = null) = lazy {
    intent?.extras?.get(key) as? T ?: defaultValue
}

inline fun <reified T: Any> Activity.extraNotNull(key: String, defaultValue: T? = null, noinline errorMessage: (() -> String)? = null) = lazy {
    requireExtra<T>(key, defaultValue, errorMessage)
}


fun <T : ViewBinding> FragmentActivity.viewBinding(factory: (LayoutInflater) -> T): Lazy<T> {
    // NONE skips locking, so access it only from the main thread, after the activity is attached.
    return lazy(LazyThreadSafetyMode.NONE) {
        factory(layoutInflater)
    }
}
