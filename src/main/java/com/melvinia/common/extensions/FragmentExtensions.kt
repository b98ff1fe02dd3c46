/*
 * Extension helpers that give a Fragment short access to resources, fragment transactions,
 * dialogs, arguments and view bindings. Resource getters hand off to the Context extensions
 * through requireContext, and the transaction and dialog helpers first look a fragment up by tag
 * so they can reuse it. Argument readers cast stored Bundle values to the requested reified type
 * and fall back to a default. The Fragment view binding delegate caches one binding per view and
 * clears it by observing the view lifecycle.
 */
package com.melvinia.common.extensions

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Like every resource getter here, this goes through requireContext, so it throws
 * IllegalStateException when the fragment is not attached.
 */
fun Fragment.color(@ColorRes resId: Int): Int = requireContext().color(resId)

fun Fragment.string(@StringRes resId: Int): String = requireContext().string(resId)

/**
 * The spread operator passes the caller's varargs through unchanged as format arguments.
 */
fun Fragment.string(
    @StringRes resId: Int,
    vararg formatArgs: Any?
): String = requireContext().string(resId = resId, formatArgs = *formatArgs)

fun Fragment.drawable(@DrawableRes res: Int): Drawable =
    requireContext().drawable(res)

/**
 * The color resource is first resolved to a color int by the Fragment color helper, and that int
 * then tints the drawable.
 */
fun Fragment.tintedDrawable(@DrawableRes drawableId: Int, @ColorRes colorId: Int): Drawable =
    requireContext().tintedDrawable(drawableId, color(colorId))

fun Fragment.getDimensionPixelSize(@DimenRes resId: Int): Int = requireContext().getDimensionPixelSize(resId)

fun Fragment.getDimension(@DimenRes resId: Int): Float = requireContext().getDimension(resId)

/**
 * Returns the result of [FragmentManager.findFragmentByTag] for this [Fragment]'s FragmentManager.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Fragment.findFragmentByTag(tag: String): T? = requireFragmentManager().findFragmentByTag(tag) as? T

/**
 * Returns the result of [FragmentManager.findFragmentByTag] for this [Fragment]'s child FragmentManager.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Fragment.findChildFragmentByTag(tag: String): T? = childFragmentManager.findFragmentByTag(tag) as? T

/**
 * Checks if the Fragment has not been added previously to this [FragmentManager].
 * If not previously added, performs a transition, otherwise shows it if it is hidden.
 */
fun <T : Fragment> Fragment.addFragment(
    @IdRes containerViewId: Int,
    tag: String,
    addToBackStack: Boolean = true,
    newInstance: () -> T
) {
    // newInstance is called only when the parent FragmentManager has no fragment with this tag.
    val currentFragment = findFragmentByTag<Fragment>(tag) ?: newInstance()

    // An unadded fragment is added; an added but not visible one is only shown; an already visible
    // one is left untouched.
    if (!currentFragment.isAdded) {
        requireFragmentManager()
            .beginTransaction()
            .add(containerViewId, currentFragment, tag)
            .setReorderingAllowed(true)
            .also { if (addToBackStack) it.addToBackStack(null) }
            .commit()
    } else if (!currentFragment.isVisible) {
        requireFragmentManager()
            .beginTransaction()
            .show(currentFragment)
            .commit()
    }
}

/**
 * Checks if the Fragment has not been added previously to this [FragmentManager].
 * If not previously added, performs a transition, otherwise shows it if it is hidden.
 */
fun <T : Fragment> Fragment.replaceFragment(
    @IdRes containerViewId: Int,
    tag: String,
    addToBackStack: Boolean = true,
    newInstance: () -> T
) {
    // Same flow as addFragment, except that replace first removes the fragments already in the
    // container.
    val currentFragment = findFragmentByTag<Fragment>(tag) ?: newInstance()

    if (!currentFragment.isAdded) {
        requireFragmentManager()
            .beginTransaction()
            .replace(containerViewId, currentFragment, tag)
            .setReorderingAllowed(true)
            .also { if (addToBackStack) it.addToBackStack(null) }
            .commit()
    } else if (!currentFragment.isVisible) {
        requireFragmentManager()
            .beginTransaction()
            .show(currentFragment)
            .commit()
    }
}

/**
 * Shows a new or existing [DialogFragment] by a given [tag]
 */
fun <T : DialogFragment> Fragment.showDialogFragment(
    tag: String,
    newInstance: () -> T
) {
    val currentFragment = findFragmentByTag<DialogFragment>(tag) ?: newInstance()

    // When a dialog with this tag is already visible, no second copy is shown.
    if (!currentFragment.isVisible) {
        currentFragment.show(requireFragmentManager(), tag)
    }
}

/**
 * Shows a new or existing child [DialogFragment] by a given [tag]
 */
fun <T : DialogFragment> Fragment.showChildDialogFragment(
    tag: String,
    newInstance: () -> T
) {
    // Lookup and showing both use the child FragmentManager, so the dialog belongs to this
    // fragment.
    val currentFragment = findChildFragmentByTag<DialogFragment>(tag) ?: newInstance()

    if (!currentFragment.isVisible) {
        currentFragment.show(childFragmentManager, tag)
    }
}

/**
 * Getters for values stored in [Fragment.getArguments].
 */

inline fun <reified T> Fragment.getArgument(key: String, defaultValue: T? = null): T? {
    // The safe cast turns a value of another type into null. For example, a stored Int 5 requested
    // as String gives defaultValue; missing arguments also give defaultValue.
    return arguments?.get(key).run { this as? T }
        ?: defaultValue
}

inline fun <reified T : Any> Fragment.requireArgument(
    key: String,
    defaultValue: T? = null,
    noinline errorMessage: (() -> String)? = null
): T {
    // With arguments present, a stored value of type T wins over defaultValue. If both are null,
    // requireNotNull throws IllegalArgumentException with the custom message or one naming the
    // key.
    arguments?.let { args ->
        return requireNotNull(args.get(key)?.run { this as? T } ?: defaultValue) {
            errorMessage?.invoke() ?: "Required Bundle extra with key: \"$key\" is null!"
        }
    }
    // Without arguments only the default value can satisfy the requirement
    return requireNotNull(defaultValue, errorMessage ?: { "Required Bundle extra is null!" })
}

/**
 * Arguments are read on first access and the result is then cached, so later changes to arguments
 * are not seen.
 */
inline fun <reified T> Fragment.argument(
    key: String,
    defaultValue: T? = null
): Lazy<T?> = lazy { getArgument(key, defaultValue) }

/**
 * A missing value throws only on first access, not when the property is declared.
 */
inline fun <reified T : Any> Fragment.argumentNotNull(
    key: String,
    defaultValue: T? = null,
    noinline errorMessage: (() -> String)? = null
): Lazy<T> = lazy { requireArgument<T>(key, defaultValue, errorMessage) }

fun <T : ViewBinding> Fragment.viewBinding(
    factory: (View) -> T
): ReadOnlyProperty<Fragment, T> = object : ReadOnlyProperty<Fragment, T>, DefaultLifecycleObserver {
    private var viewBinding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        viewBinding?.let { return it }

        // requireView throws if the fragment currently has no view.
        val view = requireView()
        return viewBinding ?: factory(view).also {
            val lifecycle = viewLifecycleOwner.lifecycle
            // Only a DESTROYED lifecycle fails this check. The binding is then still returned but
            // not cached, and no observer is added.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
                lifecycle.addObserver(this)
                viewBinding = it
            }
        }
    }

    // Called when the view lifecycle is destroyed, so the next view gets a fresh binding instead
    // of one bound to the old view.
    override fun onDestroy(owner: LifecycleOwner) {
        viewBinding = null
    }
}

fun <T : ViewBinding> DialogFragment.viewBinding(factory: (LayoutInflater) -> T): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE) {
        val inflater = this.layoutInflater
        factory(inflater)
    }
