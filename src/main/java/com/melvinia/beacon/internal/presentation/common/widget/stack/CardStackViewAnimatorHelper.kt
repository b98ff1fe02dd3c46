package com.melvinia.beacon.internal.presentation.common.widget.stack

/**
 * A card of a stack that tells whether it should animate in.
 */
interface CardStackViewAnimatorHelper {
    /**
     * Asked by a card stack before it animates this card in.
     */
    fun shouldAnimate(): Boolean
}
