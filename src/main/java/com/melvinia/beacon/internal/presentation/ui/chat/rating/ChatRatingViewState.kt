/*
 * Holds the chat rating screen's state: status, assigned agent, chosen rating, feedback text and
 * feedback counter values. It derives display flags and the char-count colour from that state. It
 * implements Parcelable by hand: writeToParcel writes the fields in a fixed order and the private
 * creator reads them back in exactly that order, so both must change together.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import android.os.Parcel
import android.os.Parcelable
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.ui.R
import chat.event.ChatAuthor

internal data class ChatRatingViewState(
    val status: ChatRatingStatus = ChatRatingStatus.IDLE,
    val assignedAgent: ChatAuthor? = null,
    val rating: RatingType? = null,
    val feedback: String? = null,
    val submitButtonEnabled: Boolean = true,
    val remainingFeedbackChars: Int = 0,
    val hasReachedFeedbackMaxCountWarningThreshold: Boolean = false
) : Parcelable {

    enum class RatingType { POSITIVE, NEUTRAL, NEGATIVE }

    /**
     * False once the rating has been skipped or sent. For every other status the rating is treated
     * as still on screen.
     */
    private val ratingVisible: Boolean
        get() = status != ChatRatingStatus.RATING_SKIPPED && status != ChatRatingStatus.RATING_SENT

    /**
     * For example, feedback "ok" with no rating shows the hint while ratingVisible is true. Null
     * or empty feedback with a null rating hides it.
     */
    val showFeedbackHint: Boolean
        get() = ratingVisible && (feedback.isNotNullOrEmpty() || rating != null)

    val showFeedbackWarning: Boolean
        get() = status == ChatRatingStatus.ADDING_FEEDBACK_EXPANDED &&
            hasReachedFeedbackMaxCountWarningThreshold

    /**
     * A negative remaining count picks the error colour; for example, -3 after typing three
     * characters over the limit. Zero or more picks the warning colour.
     */
    val feedbackCharCountColor: Int
        get() = if (remainingFeedbackChars < 0) {
            R.color.hs_beacon_feedback_char_count_error_color
        } else {
            R.color.hs_beacon_feedback_char_count_warning_color
        }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // Enums travel as their names and are restored with valueOf, which throws if the name
            // no longer exists.
            writeString(status.name)
            writeSerializable(assignedAgent)
            // A 0/1 presence flag goes first because a null rating has no name to write. The
            // reader checks this int before reading any string.
            if (rating == null) writeInt(0) else {
                writeInt(1)
                writeString(rating.name)
            }
            writeString(feedback)
            // Booleans are stored as 1 or 0 ints and read back as "not zero".
            writeInt(if (submitButtonEnabled) 1 else 0)
            writeInt(remainingFeedbackChars)
            writeInt(if (hasReachedFeedbackMaxCountWarningThreshold) 1 else 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatRatingViewState> = ChatRatingViewStateCreator()

        private class ChatRatingViewStateCreator : Parcelable.Creator<ChatRatingViewState> {

            // Arguments follow the write order exactly. The status read uses !! because
            // writeToParcel always writes a non-null name there.
            override fun createFromParcel(parcel: Parcel) = ChatRatingViewState(
                ChatRatingStatus.valueOf(parcel.readString()!!),
                parcel.readSerializable() as ChatAuthor?,
                if (parcel.readInt() == 0) null else RatingType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<ChatRatingViewState?> = arrayOfNulls(size)
        }
    }
}
