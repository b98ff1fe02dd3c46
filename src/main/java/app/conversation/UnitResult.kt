package app.conversation

/** Result of a simple operation that either succeeds or fails. */
internal sealed class UnitResult {
    /**
     * A single shared instance, since success carries no data.
     */
    object Success : UnitResult()
    data class Error(val throwable: Throwable) : UnitResult()
}
