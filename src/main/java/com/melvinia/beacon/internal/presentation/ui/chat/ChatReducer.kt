/*
 * Turns chat screen actions and chat updates into view states and one-off effects for a support
 * chat. reduce hands each ChatAction to a handler. A handler either posts a copy of lastViewState
 * at once, or launches a use case on appCoroutineScope and posts the outcome when it finishes.
 * onStart feeds two LiveData streams back into reduce: stored chat events arrive as Events actions
 * and chat-state changes as StateUpdate actions, so remote updates follow the same path as user
 * actions. Handlers read lastViewState when they run, even after a suspension, so each copy builds
 * on whatever state was posted last.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.distinctUntilChanged
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.common.lifecycle.Event
import com.melvinia.common.lifecycle.EventObserver
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import chat.mapping.ChatEventRepository
import chat.mapping.ChatMapper
import app.chat.sync.DownloadAttachmentUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.LocalizedStrings
import chat.mapping.mapEvents
import app.chat.ChatEndInfo
import app.chat.HelpBot
import timber.log.Timber
import app.chat.sync.ChatAttachmentUploader
import app.chat.sync.ChatResetter
import app.chat.sync.ChatSystemMessenger
import app.chat.sync.ChatValidateEmailUseCase
import app.chat.sync.CheckMaxAttachmentsUseCase
import app.chat.sync.ClearChatNotificationUseCase
import app.chat.sync.CreateChatUseCase
import app.chat.sync.CustomerTypingUseCase
import app.chat.sync.HelpBotTypingUseCase
import app.chat.sync.InitChatUseCase
import app.chat.sync.SendChatMessageUseCase
import app.chat.sync.UserEndsChatUseCase
import util.exhaustive
import attachment.AttachmentInfo

/**
 * chatState supplies isChatActive, which handleSendMessage, endChat, requestEndChat,
 * sendCloseEvent and onStart read directly instead of taking it from the view state.
 */
internal class ChatReducer(
    coroutineConfig: MviCoroutineConfig,
    override val reducerName: String,
    private val chatState: ChatEndInfo,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBot,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: ChatMapper,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: ChatAttachmentUploader,
    private val removeChatDataUseCase: ChatResetter,
    private val userEndsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatValidateEmailUseCase: ChatValidateEmailUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentHelper,
    private val downloadAttachmentUseCase: DownloadAttachmentUseCase,
    private val checkMaxAttachmentsUseCase: CheckMaxAttachmentsUseCase,
    private val clearChatNotificationUseCase: ClearChatNotificationUseCase,
    private val saveLineItemUseCase: ChatSystemMessenger,
    private val stringResolver: LocalizedStrings,
) : MviReducer<ChatAction, ChatViewState, ChatEffect>(coroutineConfig) {

    /**
     * Used by handleAgentUpdate to post agent results on the main dispatcher.
     */
    private val mainDispatcher = coroutineConfig.dispatcherProvider.main()

    /**
     * Each emission of the stored event list goes back through reduce as an Events action, which
     * updateMessages maps into view messages.
     */
    private val eventsObserver = Observer<List<ChatEventDao.EventFull>> {
        reduce(ChatAction.Events(it), lastViewState)
    }

    /**
     * distinctUntilChanged drops repeats of an equal chat state, so an unchanged state does not
     * trigger the same transition twice; each distinct state is wrapped in an Event for
     * stateObserver.
     */
    private val stateLiveData = Transformations.map(chatState.getStateLiveData().distinctUntilChanged()) { Event(it) }

    /**
     * Forwards each chat state from the Event as a StateUpdate action, which handleChatEvent turns
     * into a step.
     */
    private val stateObserver = EventObserver<ChatEndInfo.ChatViewState> {
        reduce(ChatAction.StateUpdate(it), lastViewState)
    }

    override val initialState: ChatViewState
        get() = ChatViewState.initial()

    /**
     * UploadStarted is posted before any work, and UploadDone only after the upload call returns.
     * Only AttachmentUploadException is turned into UploadFailed; any other exception ends the
     * coroutine with neither effect posted. A missing MIME type is sent as an empty string.
     */
    private fun uploadAttachment(uri: Uri) {
        appCoroutineScope.launch {
            try {
                postEvent(ChatEffect.UploadStarted)

                val attachment = attachmentHelper.createAttachment(uri)
                sendAttachmentUseCase.uploadAttachment(Uri.parse(attachment.uri), AttachmentInfo(attachment.name, attachment.file.size, attachment.file.mimeType.orEmpty()))

                postEvent(ChatEffect.UploadDone)
            } catch (exception: AttachmentUploadException) {
                postEvent(ChatEffect.UploadFailed(exception))
            }
        }
    }

    /**
     * A new chat only emits StartChat and leaves starting to the view. Otherwise agents are loaded
     * only while the state still equals the initial state, so after AGENTS_LOADED has been posted
     * a repeated StartRequest with isNew false does nothing.
     */
    private fun handleStartRequest(action: ChatAction.StartRequest) {
        if (action.isNew) {
            postEvent(ChatEffect.StartChat)
        } else {
            val freshInit = lastViewState == initialState
            if (freshInit) {
                initChat()
            }
        }
    }

    /**
     * A chat is created only when chatState reports no active chat and the view state has not
     * marked it started; the first message then becomes the subject of the new chat.
     */
    private fun handleSendMessage(message: String) {
        if (!chatState.isChatActive && !lastViewState.isChatStarted) {
            createChat(message)
        } else {
            sendMessage(message)
        }
    }

    /**
     * Sent is posted first, then isCreatingChat is set and cleared around creation, with both
     * states on step CHAT_CREATION_UPDATE. An optional message is sent with status SUBJECT before
     * the chat is created. endAfter is passed on to createChatUseCase; validateEmail passes true.
     * On any failure, isCreatingChat is cleared before chatErrorHandler runs, and errors it
     * reports through the callback end the chat through handleUnrecoverableError.
     */
    private fun createChat(message: String? = null, endAfter: Boolean = false) {
        appCoroutineScope.launch {
            postEvent(ChatEffect.Sent)
            try {
                postState(lastViewState.copy(step = ChatStep.CHAT_CREATION_UPDATE, isCreatingChat = true))

                message?.let { sendChatMessageUseCase(it, ChatEventStatus.SUBJECT) }

                helpBotTypingUseCase(true)
                createChatUseCase(endAfter)
                helpBotTypingUseCase(false)

                postState(lastViewState.copy(step = ChatStep.CHAT_CREATION_UPDATE, isCreatingChat = false))
            } catch (e: Throwable) {
                postState(lastViewState.copy(step = ChatStep.CHAT_CREATION_UPDATE, isCreatingChat = false))

                chatErrorHandler.handleChatCreationError(e) {
                    handleUnrecoverableError(it)
                }

                helpBotTypingUseCase(false)
            }
        }
    }

    /**
     * Logs the error and moves to ENDED with an Error end state; no chat data is removed here.
     */
    private fun handleUnrecoverableError(throwable: Throwable) {
        Timber.e(throwable, "ChatReducer unrecoverable exception caught: $throwable")
        postState(
            lastViewState.copy(
                step = ChatStep.ENDED,
                lastState = ChatViewState.EndInfoBase.Error(throwable)
            )
        )
    }

    /**
     * An empty list is ignored, so existing messages stay on screen. A non-empty list replaces all
     * messages with a fresh mapping, but only while the chat is in progress or not yet ended.
     */
    private fun updateMessages(list: List<ChatEventDao.EventFull>) {
        if (list.isNotEmpty()) {
            if (lastViewState.isInProgress || !lastViewState.isEnded) {
                postState(lastViewState.copy(step = ChatStep.MESSAGE, messages = mapEvents(list, mapper)))
            }
        }
    }

    /**
     * Runs only after the state has left its initial value and before it reaches an ended state,
     * so a repeated Finished update does not save the end line twice.
     */
    private fun handleEndChat(reason: ChatEndInfo.EndChatReason) {
        if (lastViewState != initialState && !lastViewState.isEnded) {

            // Transcript capture and previous messages are offered only when the user has an email
            // on file. For example, with no email both flags are false whatever the config says.
            val buildEndingState = {
                val userHasEmail = beaconDatastore.userHasEmail()
                val shouldCapture = userHasEmail && beaconDatastore.chatConfig.emailTranscriptEnabled
                val shouldShowPrevious = userHasEmail && beaconDatastore.enablePreviousMessages
                ChatViewState.EndInfoBase.EndInfo(shouldCapture, shouldShowPrevious)
            }

            // Set only for user and agent ends; every other reason passes null to
            // chatEndedMessage.
            var agentName: String? = null

            // Unassigned user ends and stale unassigned chats get fixed end states.
            // NO_AGENTS_AVAILABLE posts NoAgents and returns before any line is saved or any state
            // is posted.
            val endState: ChatViewState.EndInfoBase = when (reason) {
                ChatEndInfo.EndChatReason.USER_END_CHAT_UNASSIGNED -> ChatViewState.EndInfoBase.UserEnded
                ChatEndInfo.EndChatReason.STALE_UNASSIGNED -> ChatViewState.EndInfoBase.Stale
                ChatEndInfo.EndChatReason.USER_END_CHAT -> {
                    agentName = stringResolver.youLabel()
                    buildEndingState()
                }

                ChatEndInfo.EndChatReason.AGENT_END_CHAT -> {
                    agentName = lastViewState.agent?.name
                    buildEndingState()
                }

                ChatEndInfo.EndChatReason.NO_AGENTS_AVAILABLE -> {
                    postEvent(ChatEffect.NoAgents)
                    return
                }

                else -> buildEndingState()
            }

            // The end line is saved in its own coroutine, and its Job is kept so that
            // removeChatData can wait for it on the ended branch.
            val lineSaved = appCoroutineScope.launch {
                val systemMessage = stringResolver.chatEndedMessage(agentName)
                saveLineItemUseCase.sendLineItem(systemMessage)
            }

            // The rating screen is only offered when ratings are enabled and an agent took part in the chat.
            val newState = if (beaconDatastore.chatConfig.ratingsEnabled && endState is ChatViewState.EndInfoBase.EndInfo && lastViewState.agent != null) {
                // Rating path: the chat stays on RATE_CHAT with its data in place.
                lastViewState.copy(
                    step = ChatStep.RATE_CHAT,
                    isRatingVisible = true,
                    lastState = endState
                )
            } else {
                // Chat data is removed only on this branch, once the end line is saved, so that the
                // line does not land in the next chat. On the rating path the data is kept while
                // the rating screen is shown, and finishChat removes it afterwards.
                removeChatData(lineSaved)
                // Direct end: the step becomes ENDED with the chosen end state.
                lastViewState.copy(
                    step = ChatStep.ENDED,
                    lastState = endState
                )
            }

            // Posted at once, while the end line may still be saving.
            postState(newState)
        }
    }

    /**
     * Maps the download result to a single effect; a failure carries no detail to the view.
     */
    private fun handleDownloadAttachment(action: ChatAction.DownloadAttachment) {
        appCoroutineScope.launch {
            postEvent(
                when (val result = downloadAttachmentUseCase(action.attachment)) {
                    is DownloadAttachmentUseCase.DownloadResult.Success -> ChatEffect.DownloadSuccess(result.file)
                    is DownloadAttachmentUseCase.DownloadResult.Failure -> ChatEffect.DownloadFailed
                }
            )
        }
    }

    // Posted on the main thread, as the messages are, so that neither update copies a state the
    // other has just replaced.
    private suspend fun handleAgentUpdate(agentUpdateState: InitChatUseCase.AgentUpdate) = withContext(mainDispatcher) {

        // Loaded stores the available agents and Assigned stores the agent, each clearing
        // lastState; Assigned takes isConnected from allowAttachments. Error ends the chat as
        // unrecoverable.
        when (agentUpdateState) {
            is InitChatUseCase.AgentUpdate.Loaded -> {
                postState(
                    lastViewState.copy(
                        step = ChatStep.AGENTS_LOADED,
                        availableAgents = agentUpdateState.agents,
                        lastState = null
                    )
                )
            }

            is InitChatUseCase.AgentUpdate.Assigned -> {
                postState(
                    lastViewState.copy(
                        step = ChatStep.AGENT_ASSIGNED,
                        agent = agentUpdateState.agent,
                        isConnected = agentUpdateState.allowAttachments,
                        lastState = null
                    )
                )
            }

            is InitChatUseCase.AgentUpdate.Error -> {
                handleUnrecoverableError(agentUpdateState.error)
            }
        }
    }

    /**
     * Maps each chat state from chatState to a step. IdleState and InitialState post no state.
     */
    private fun handleChatEvent(change: ChatEndInfo.ChatViewState) {
        when (change) {
            is ChatEndInfo.ChatViewState.IdleState -> appCoroutineScope.launch { helpBot.onDeleted() }

            is ChatEndInfo.ChatViewState.MissingEmailState -> {
                // helpBot.onMissingEmail completes before the MISSING_EMAIL state is posted.
                appCoroutineScope.launch {
                    helpBot.onMissingEmail()
                    postState(
                        lastViewState.copy(
                            step = ChatStep.MISSING_EMAIL,
                            isCreatingChat = false,
                            isMissingEmail = true
                        )
                    )
                }
            }

            is ChatEndInfo.ChatViewState.CreatedState -> {
                // The ON_REMOTE state waits for helpBot.onRemote, but the synchronizer below
                // starts right away without waiting for it.
                appCoroutineScope.launch {
                    helpBot.onRemote()
                    postState(
                        lastViewState.copy(
                            step = ChatStep.ON_REMOTE,
                            isCreatingChat = false,
                            isMissingEmail = false
                        )
                    )
                }
                chatEventSynchronizerService.start()
            }

            is ChatEndInfo.ChatViewState.AwaitingAgentState -> {
                // With no agent yet the step is AWAITING_AGENT; if one was assigned, it is
                // AGENT_LEFT. The agent is cleared in both cases.
                val step = if (lastViewState.agent == null) ChatStep.AWAITING_AGENT else ChatStep.AGENT_LEFT
                postState(
                    lastViewState.copy(
                        step = step,
                        agent = null,
                        isCreatingChat = false,
                        isMissingEmail = false
                    )
                )
            }

            is ChatEndInfo.ChatViewState.Started -> {
                // The agent is mapped from the API model, and isConnected comes from the contact
                // form options rather than from an agent update.
                postState(
                    lastViewState.copy(
                        step = ChatStep.AGENT_ASSIGNED,
                        agent = mapper.toAuthorUiFromApi(change.agent),
                        isConnected = beaconDatastore.contactFormOptions.allowAttachments,
                        isMissingEmail = false
                    )
                )
            }

            is ChatEndInfo.ChatViewState.Finished -> {
                // Syncing stops before the end is handled.
                chatEventSynchronizerService.stop()
                handleEndChat(change.reason)
            }

            is ChatEndInfo.ChatViewState.InitialState -> Unit
        }
    }

    /**
     * Without an active chat, the chat is ended locally: data is removed and the step becomes
     * ENDED with Ended carrying isUserAction. userEndsChatUseCase is launched in both cases; with
     * an active chat it is the only thing done here.
     */
    private fun endChat(isUserAction: Boolean) {
        if (!chatState.isChatActive) {
            removeChatData()
            postState(
                lastViewState.copy(
                    step = ChatStep.ENDED,
                    lastState = ChatViewState.EndInfoBase.Ended(isUserAction)
                )
            )
        }

        appCoroutineScope.launch {
            userEndsChatUseCase()
        }
    }

    /**
     * Ends the chat and posts the ENDED step.
     */
    private fun finishChat() {
        // A chat whose end has already removed its data is not removed again, so that the removal
        // cannot reach the chat that follows.
        if (lastViewState.step != ChatStep.ENDED) removeChatData()
        postState(lastViewState.copy(step = ChatStep.ENDED))
    }

    /**
     * An active chat yields Closed and a chat in progress yields Closing. The non-null effect is
     * posted for the view to handle; only when neither applies is the chat ended here.
     */
    private fun requestEndChat(isUserAction: Boolean) {
        when {
            chatState.isChatActive -> ChatEffect.Closed
            lastViewState.isInProgress -> ChatEffect.Closing
            else -> null
        }?.let {
            postEvent(it)
        } ?: endChat(isUserAction)
    }

    /**
     * Errors are logged at debug level and dropped.
     */
    private fun sendCloseEvent() {
        appCoroutineScope.launch {
            // The close event is only sent while a chat is active.
            if (chatState.isChatActive) {
                try {
                    chatEventRepository.sendCloseEvent()
                } catch (throwable: Throwable) {
                    Timber.d("Ignoring error sending beacon close event: ${throwable.message}")
                }
            }
        }
    }

    /**
     * The limit is checked against existingUploads before resending. UploadDone is posted in
     * finally, so it follows UploadStarted, AttachmentLimit or a logged error alike.
     */
    private fun retryAttachment(clientId: String) {
        appCoroutineScope.launch {
            try {
                val result = checkMaxAttachmentsUseCase.checkLimit(lastViewState.existingUploads)

                val effect = when (result) {
                    CheckMaxAttachmentsUseCase.Result.Ok -> {
                        chatEventRepository.resend(clientId)
                        ChatEffect.UploadStarted
                    }

                    CheckMaxAttachmentsUseCase.Result.LimitReached -> ChatEffect.AttachmentLimit
                }

                postEvent(effect)
            } catch (throwable: Throwable) {
                Timber.e(throwable, "Couldn't send attachment with id: $clientId. Reason: ${throwable.message}")
            } finally {
                postEvent(ChatEffect.UploadDone)
            }
        }
    }

    /**
     * Calls initChatUseCase with true, then with false, and applies each result on the main
     * dispatcher. The help bot typing indicator covers both calls.
     */
    private fun initChat() {
        appCoroutineScope.launch {
            helpBotTypingUseCase(true)
            handleAgentUpdate(initChatUseCase(true))
            handleAgentUpdate(initChatUseCase(false))
            helpBotTypingUseCase(false)
        }
    }

    /**
     * A failed resend is only logged; no effect is posted.
     */
    private fun retryMessage(clientId: String) {
        appCoroutineScope.launch {
            try {
                chatEventRepository.resend(clientId)
            } catch (throwable: Throwable) {
                Timber.e(throwable, "Couldn't send message with id: $clientId. Reason: ${throwable.message}")
            }
        }
    }

    /**
     * Sent is posted at once, without waiting for the message to be delivered.
     */
    private fun sendMessage(message: String) {
        appCoroutineScope.launch {
            sendChatMessageUseCase(message)
        }

        postEvent(ChatEffect.Sent)
    }

    /**
     * When a job is given, the reset waits for it to complete. join returns whether that job
     * succeeded, failed or was cancelled, so the reset still runs.
     */
    private fun removeChatData(after: Job? = null) {
        appCoroutineScope.launch {
            after?.join()
            removeChatDataUseCase.resetChat()
        }
    }

    /**
     * Starts the customer typing signal in the background.
     */
    private fun startCustomerTyping() {
        appCoroutineScope.launch {
            customerTypingUseCase(true)
        }
    }

    /**
     * Stops the customer typing signal in the background.
     */
    private fun stopCustomerTyping() {
        appCoroutineScope.launch {
            customerTypingUseCase(false)
        }
    }

    /**
     * Valid creates the chat with no subject message and endAfter set to true; Invalid lets the
     * help bot respond. Any other result does nothing.
     */
    private fun validateEmail(email: String) {
        appCoroutineScope.launch {
            val result = chatValidateEmailUseCase(email)

            if (result == ChatValidateEmailUseCase.Result.Valid) {
                createChat(endAfter = true)
            } else if (result == ChatValidateEmailUseCase.Result.Invalid) {
                helpBot.onInvalidEmail()
            }
        }
    }

    /**
     * Posts AttachmentOk or AttachmentLimit based on the current existingUploads.
     */
    private fun checkAttachmentLimit() {
        appCoroutineScope.launch {
            val result = checkMaxAttachmentsUseCase.checkLimit(lastViewState.existingUploads)

            postEvent(
                when (result) {
                    CheckMaxAttachmentsUseCase.Result.Ok -> ChatEffect.AttachmentOk
                    CheckMaxAttachmentsUseCase.Result.LimitReached -> ChatEffect.AttachmentLimit
                }
            )
        }
    }

    /**
     * Both observers are bound to the owner's lifecycle. The chat notification is cleared on every
     * start.
     */
    override fun onStart(owner: LifecycleOwner) {
        chatEventRepository.observeEvents().observe(owner, eventsObserver)
        stateLiveData.observe(owner, stateObserver)

        // Start the synchronizer service to keep getting updates about the chat.
        // Can only be started when a chat is active
        if (chatState.isChatActive) {
            chatEventSynchronizerService.start()
        }

        clearChatNotificationUseCase()
    }

    /**
     * Hands each action to one handler and ignores previousState. EndChat always passes false as
     * isUserAction, while RequestEndChat forwards the flag from the action.
     */
    override fun reduce(action: ChatAction, previousState: ChatViewState) {
        when (action) {
            is ChatAction.StartRequest -> handleStartRequest(action)
            is ChatAction.StateUpdate -> handleChatEvent(action.value)
            is ChatAction.Events -> updateMessages(action.list)
            is ChatAction.SendMessage -> handleSendMessage(action.message)
            is ChatAction.RequestEndChat -> requestEndChat(action.isUserAction)
            is ChatAction.CheckLimit -> checkAttachmentLimit()
            is ChatAction.Upload -> uploadAttachment(action.uri)
            is ChatAction.DownloadAttachment -> handleDownloadAttachment(action)
            is ChatAction.RetryAttachment -> retryAttachment(action.id)
            is ChatAction.Retry -> retryMessage(action.id)
            is ChatAction.StartTyping -> startCustomerTyping()
            is ChatAction.StopTyping -> stopCustomerTyping()
            is ChatAction.EndChat -> endChat(false)
            is ChatAction.Close -> sendCloseEvent()
            is ChatAction.ValidateEmail -> validateEmail(action.email)
            is ChatAction.Finish -> finishChat()
        }.exhaustive
    }
}
