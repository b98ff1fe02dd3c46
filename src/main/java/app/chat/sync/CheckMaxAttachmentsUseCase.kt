package app.chat.sync

/** A chat takes at most MAX_ATTACHMENTS files from the user. */
internal class CheckMaxAttachmentsUseCase {
    /**
     * Nine existing uploads give Ok; ten or more give LimitReached.
     */
    fun checkLimit(existingUploads: Int): Result = if (existingUploads < MAX_ATTACHMENTS) Result.Ok else Result.LimitReached

    enum class Result { Ok, LimitReached }

    companion object {
        const val MAX_ATTACHMENTS = 10
    }
}
