/*
 * Turns conversation screen actions into view states and one-off view events. reduce sends each
 * action to a private handler, and most handlers launch on a shared scope: they post a loading
 * state on uiContext, run the use case and the mapping on ioContext, then post the result. Mapping
 * sorts threads newest first, expands chat transcripts into one UI item per event, flags the first
 * item and may fold middle items behind a preview. conversationId is set by loadConversation and
 * read by onResume and markThreadAsRead, so those depend on an earlier load.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.lifecycle.LifecycleOwner
import app.article.links.ArticleLinkResolver
import app.attachment.DownloadThreadAttachmentUseCase
import app.beacon.state.Author
import app.beacon.state.ConversationUi
import app.beacon.state.BeaconThreadUi
import app.conversation.ClearDraftUseCase
import app.conversation.ConversationNotifier
import app.conversation.ConversationResult
import app.conversation.FetchThreadsUseCase
import app.conversation.LoadConversationUseCase
import app.conversation.ThreadsResult
import app.conversation.ui.ConversationAction
import app.conversation.ui.ConversationState
import app.state.ViewAction
import app.state.ViewState
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Both coroutine contexts are constructor parameters with Main and IO defaults, so callers can
 * supply other dispatchers.
 */
internal class ConversationReducer(
    private val getConversationUseCase: LoadConversationUseCase,
    private val getConversationThreadsUseCase: FetchThreadsUseCase,
    private val markConversationThreadAsReadUseCase: ClearDraftUseCase,
    private val downloadThreadAttachmentUseCase: DownloadThreadAttachmentUseCase,
    private val clearConversationNotificationUseCase: ConversationNotifier,
    private val externalLinkHandler: ExternalLinkHandler,
    private val openLinkUseCase: ArticleLinkResolver,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  /**
   * Assigned only inside loadConversation's coroutine. onResume checks isInitialized first, but
   * markThreadAsRead reads it directly, so that action must come after a load.
   */
  lateinit var conversationId: String

  private val exceptionHandler: CoroutineExceptionHandler = ConversationExceptionHandler()
  /**
   * Adding the handler to GlobalScope means every coroutine launched here sends uncaught
   * exceptions to ConversationExceptionHandler, which posts a Failure state.
   */
  private val scope = GlobalScope + exceptionHandler

  /**
   * isLastMessage always starts false. toThreadItems sets it afterwards on the single newest item.
   */
  private fun ConversationThread.toThreadItem(): BeaconThreadUi {
    // Determine the Author of the thread
    val threadAuthor = this.resolveThreadAuthor()

    return BeaconThreadUi(
        id = this.id,
        body = this.body.orEmpty(),
        author = threadAuthor,
        createdAt = this.createdAt,
        attachments = this.attachments,
        customerViewed = if (threadAuthor != Author.Visitor) {
          this.customerViewed
        } else {
          // Do not show viewed received for visitor threads
          true
        },
        isLastMessage = false
    )
  }

  /**
   * The null check comes first, so the later branches can read createdBy through a smart cast. Any
   * non-self creator becomes a Customer built from its initials, name and image.
   */
  private fun ConversationThread.resolveThreadAuthor() = when {
    this.createdBy == null -> {
      Author.Bot
    }
    this.createdBy.isSelf -> {
      Author.Visitor
    }
    else -> {
      Author.Customer(
          this.createdBy.initials,
          this.createdBy.name,
          this.createdBy.image
      )
    }
  }

  /**
   * A preview carries no attachments and is always shown as viewed. A null id becomes an empty
   * string.
   */
  private fun ConversationThreadPreviewApi.toPreviewItem() = BeaconThreadUi(
      id = this.id ?: "",
      body = this.preview,
      author = this.resolveThreadAuthor(),
      createdAt = this.createdAt,
      attachments = emptyList(),
      customerViewed = true,
      isLastMessage = false
  )

  /**
   * Uses the same three-way rule as the ConversationThread version.
   */
  private fun ConversationThreadPreviewApi.resolveThreadAuthor() = when {
    this.createdBy == null -> {
      Author.Bot
    }
    this.createdBy.isSelf -> {
      Author.Visitor
    }
    else -> {
      Author.Customer(
          this.createdBy.initials,
          this.createdBy.name,
          this.createdBy.image
      )
    }
  }

  private fun TranscriptEvent.toTranscriptItem(
    threadId: String,
    agents: List<BeaconAgent>
  ): BeaconThreadUi {
    // Note: every event is mapped with the id of the thread it belongs to.

    val threadAuthor = if (this.author.isSelf.not()) {
      // Event author is anyone but the user; one missing from the agent list shows as the bot
      val agent = agents.firstOrNull { it.id == this.author.id }
      // Looks up a non-self author by id in the transcript's agent list. For example, an author id
      // of 7 with agents 3 and 5 renders as Author.Bot.
      if (agent == null) Author.Bot else Author.Customer(
          agent.initials,
          agent.name,
          agent.image
      )
    } else {
      // Event author is the user

      Author.Visitor
    }

    return BeaconThreadUi(
        id = threadId,
        body = body.orEmpty(),
        author = threadAuthor,
        createdAt = createdAt,
        attachments = attachments,
        customerViewed = true,
        isLastMessage = false
    )
  }

  /**
   * firstThread supplies the fallback title and subject here, and it is also passed on as the
   * preview item.
   */
  private fun ConversationApi.toConversationState(hasDraft: Boolean): ConversationUi {
    val threadInfo = ThreadInfo(
        id = id,
        title = firstThread?.createdAt?.formatForConversationTitle().orEmpty()
    )

    val threadItems = threads.items.toThreadItems()

    // Uses the server's total threadCount and the raw thread count of this page, not the number of
    // UI items after transcripts are expanded.
    val hasMoreThreads = Page.Utils.hasMorePages(threadCount, threads.items.size)

    return ConversationUi(
        subject = if (subject.isNullOrBlank()) {
          // If we do not have a subject - use the created at date
          firstThread?.createdAt?.formatForConversationTitle().orEmpty()
        } else {
          // A smart cast makes subject non-null here because the blank check failed.
          subject
        },
        threadInfo = threadInfo,
        threads = threadItems.buildListItems(
            firstThread,
            threadCount
        ),
        hasDraft = hasDraft,
        hasMoreThreads = hasMoreThreads,
        linkedArticleIds = linkedArticleIds
    )
  }

  /**
   * Maps the [ConversationThread] to the [ThreadUi]
   *
   * We support only two types of [ConversationThread]s.
   * 1. [ConversationType.MESSAGE]
   * 2. [ConversationType.CHAT]
   *
   * If we receive a [ConversationThread] whose type does not match either of those, it will be
   * automatically ignored
   *
   */
  private fun List<ConversationThread>.toThreadItems(): List<BeaconThreadUi> {
    // Items are appended in display order: newest thread first and, within a chat, newest event
    // first.
    val orderedThreadItems = mutableListOf<BeaconThreadUi>()
    // The comparator sorts newest first. For example, threads created at times 1, 3 and 2 come out
    // as 3, 2, 1.
    val sortedThreads = this.sortedWith(ConversationThreadComparator())

    sortedThreads.forEach { thread ->
      when (thread.type) {
        ConversationType.MESSAGE -> orderedThreadItems.add(thread.toThreadItem())
        // One chat thread can produce many UI items, each sharing the chat thread's id.
        ConversationType.CHAT -> {
          // Bail out early if thread.transcript happens to be null
          val transcript = thread.transcript ?: return@forEach
          val agents = transcript.agents

          // Sort events in order to be added to the thread items
          val sortedEvents = transcript.events.sortedWith(TranscriptEventComparator())

          sortedEvents.forEach { event ->
            val threadItem = event.toTranscriptItem(thread.id, agents)
            orderedThreadItems.add(threadItem)
          }
        }
        else -> return@forEach
      }
    }

    // Index 0 holds the newest item after sorting, so that item gets the isLastMessage flag. The
    // check skips lists with no items, such as a page holding only unsupported types.
    if (orderedThreadItems.isNotEmpty()) {
      orderedThreadItems[0] = orderedThreadItems[0].copy(isLastMessage = true)
    }

    return orderedThreadItems
  }

  class ConversationThreadComparator : Comparator<ConversationThread> {
    override fun compare(
      o1: ConversationThread,
      o2: ConversationThread
    ): Int {
      // The arguments are swapped, which reverses natural order so that later createdAt values
      // sort first.
      return compareValues(o2.createdAt, o1.createdAt)
    }
  }

  class TranscriptEventComparator : Comparator<TranscriptEvent> {
    override fun compare(
      o1: TranscriptEvent,
      o2: TranscriptEvent
    ): Int {
      // Sorts transcript events in the same descending order as ConversationThreadComparator.
      return compareValues(o2.createdAt, o1.createdAt)
    }
  }

  private fun List<BeaconThreadUi>.buildListItems(
    previewItem: ConversationThreadPreviewApi? = null,
    totalThreadCount: Int = 0
  ): List<ThreadListItem> {
    // Takes the larger of the loaded item count and the server total. For example, 8 items with a
    // threadCount of 25 gives 25, which is enough to show previews.
    val totalConversationCount = kotlin.math.max(this.size, totalThreadCount)

    // Previews show when there is a preview item and 20 or more items in the thread
    val shouldShowPreviews = previewItem != null && totalConversationCount >= 20

    // Tell the view whether the preview threads are shown
    postViewEvent(
        if (shouldShowPreviews) {
          ConversationViewEvent.ThreadsPreviewShown
        } else {
          ConversationViewEvent.ThreadsPreviewHidden
        }
    )

    // loadMoreThreads calls this with the defaults. previewItem is then null, so paging never
    // shows previews and posts ThreadsPreviewHidden every time.
    return if (shouldShowPreviews) {
      val threadListItems = mutableListOf<ThreadListItem>()
      val collapsedItems = mutableListOf<ThreadListItem.ThreadItem>()

      val items = this.map { ThreadListItem.ThreadItem(it) }

      // Indices 0 to 4 stay visible and the rest go into one collapsed group. For example, 12
      // items give 5 visible items, 7 collapsed ones and then the preview. The group is added even
      // when it is empty, such as with 3 items and a threadCount of 20.
      items.forEachIndexed { index, item ->
        if (index < 5) {
          threadListItems.add(item)
        } else {
          collapsedItems.add(item)
        }
      }
      threadListItems.add(ThreadListItem.CollapsedThreads(collapsedItems))
      // The !! cannot fail here because shouldShowPreviews is true only when previewItem is
      // non-null.
      threadListItems.add(ThreadListItem.ThreadItem(previewItem!!.toPreviewItem()))
      threadListItems

    } else {
      // We are re-building a list
      // This will not create a deep copy of each ThreadUi
      ArrayList(this.map { ThreadListItem.ThreadItem(it) })
    }
  }

  /**
   * Returns early until a conversation has been loaded. Otherwise, coming back to the screen
   * clears that conversation's notifications.
   */
  override fun onResume(owner: LifecycleOwner) {
    if (this::conversationId.isInitialized.not()) {
      return
    }

    // Clear all conversation related notifications
    clearConversationNotificationUseCase.cancelNotification(this.conversationId)
  }

  /**
   * previousState is not read. Any action not listed posts ViewState.Empty.
   */
  override fun reduce(action: ViewAction, previousState: ViewState) {
    when (action) {
      is ConversationAction.LoadConversation -> loadConversation(action.conversationId)
      is ConversationAction.LoadMoreThreads -> loadMoreThreads(action.conversationId, action.page)
      is ConversationAction.MarkThreadAsRead -> markThreadAsRead(action.threadId)
      is ConversationAction.HidePreview -> dispatchEvent(
          ConversationViewEvent.ThreadsPreviewHidden
      )
      is ConversationAction.DownloadAttachment -> downloadAttachment(
          action.threadId,
          action.attachment
      )
      is ConversationAction.HandleEmbeddedLink -> handleLink(action.url, action.params)
      else -> postViewState(ViewState.Empty)
    }
  }

  private fun loadConversation(conversationId: String) {
    // conversationId is assigned inside the coroutine rather than at call time, so a resume that
    // runs before the coroutine starts still finds it unset.
    scope.launch(uiContext) {
      // Load the conversation
      this@ConversationReducer.conversationId = conversationId

      // Clear all conversation related notifications
      clearConversationNotificationUseCase.cancelNotification(this@ConversationReducer.conversationId)

      // Post a Loading state back to the VM to notify we are working
      postViewState(ViewState.Loading)

      // Loading and mapping run on ioContext, including the preview event posted from
      // buildListItems. Only the resulting state is posted back on uiContext. Exceptions thrown by
      // the use case go to the scope's exception handler.
      postViewState(withContext(ioContext) {
        when (val result = getConversationUseCase.loadConversation(conversationId)) {
          is ConversationResult.Success -> {
            ConversationState.ConversationLoaded(
                result.conversation.toConversationState(result.hasDraft)
            )
          }
          is ConversationResult.Failure -> ConversationState.ConversationFailed(result.throwable)
        }
      })
    }
  }

  private fun loadMoreThreads(
    conversationId: String,
    page: Int
  ) {
    scope.launch(uiContext) {
      postViewState(ViewState.LoadingMore)

      // A paging error becomes FatalFailure, unlike the initial load, which posts
      // ConversationFailed.
      postViewState(withContext(ioContext) {
        when (val result = getConversationThreadsUseCase.fetchThreads(conversationId, page)) {
          is ThreadsResult.Success -> {
            ConversationState.ThreadsLoaded(
                result.threads.items.toThreadItems().buildListItems(),
                result.hasMore
            )
          }
          is ThreadsResult.Error -> ViewState.FatalFailure(result.throwable)
        }
      })
    }
  }

  private fun markThreadAsRead(threadId: String) {
    // Runs on ioContext and posts neither a state nor an event. It passes the stored
    // conversationId together with the given thread id.
    scope.launch(ioContext) {
      markConversationThreadAsReadUseCase.clearDraft(conversationId, threadId)
    }
  }

  private fun downloadAttachment(
    threadId: String,
    attachment: BeaconAttachment
  ) {
    // Posted before the launch, so the view learns the download has started before any IO runs.
    postViewEvent(ConversationViewEvent.DownloadingAttachment(attachment.filename))
    scope.launch(ioContext) {
      // Catching Throwable here keeps download errors away from the scope's handler. They are
      // reported as a failure event carrying the filename, not as a Failure state.
      try {
        val file = downloadThreadAttachmentUseCase.download(threadId, attachment)
        postViewEvent(ConversationViewEvent.AttachmentDownloaded(file))
      } catch (e: Throwable) {
        postViewEvent(ConversationViewEvent.AttachmentDownloadFailed(attachment.filename))
      }
    }
  }

  /**
   * Declared as an inner class so it can call the reducer's postViewState. It logs each exception
   * with Timber before turning it into ViewState.Failure.
   */
  inner class ConversationExceptionHandler :
      AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(
      context: CoroutineContext,
      exception: Throwable
    ) {
      Timber.e(exception, "CoroutineExceptionHandler Caught $exception")
      postViewState(ViewState.Failure(exception))
    }
  }

  companion object

  /**
   * Runs synchronously on the caller's thread with no coroutine. Articles and unresolved links
   * become view events, external links go straight to externalLinkHandler, and any other resolver
   * result is ignored.
   */
  private fun handleLink(
    url: String,
    params: Map<String, String>
  ) {
    val res = openLinkUseCase.resolve(url, params)

    if (res is ArticleLinkResolver.LinkTarget.LoadArticle) {
      dispatchEvent(ConversationViewEvent.OpenArticle(res.articleId))
    } else if (res is ArticleLinkResolver.LinkTarget.LoadExternalLink) {
      externalLinkHandler.open(res.url)
    } else if (res is ArticleLinkResolver.LinkTarget.Unresolved) {
      dispatchEvent(ConversationViewEvent.LinkUnresolved)
    }
  }
}
