package presentation.articles

import kotlinx.coroutines.CancellationException

/** Neither docs nor messaging is enabled: the home has nothing to show. */
class ChatUnavailableException : Exception()

/** The cause given when a newer availability check cancels the one before it. */
class JobCancelledException : CancellationException()
