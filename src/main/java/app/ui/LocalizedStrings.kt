/*
 * Supplies the text shown by the UI. Apart from updateLabels, each public method returns one
 * string, either read straight from the Android string resources or resolved through
 * getStringOrDefault, which weighs a bundled resource, a label from a LabelsConfigApi and a
 * hard-coded fallback. The labels object starts as a default LabelsConfigApi. It is replaced at
 * construction from the datastore's config when that config reports itself valid, and again on any
 * later updateLabels call. Getters read the current labels on every call, so nothing is cached.
 * Four chat methods put an agent name into their text with formatName, and two of them first swap
 * a null or blank name for a resource default.
 */
package app.ui

import android.content.res.Resources
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.LabelsConfigApi
import com.melvinia.beacon.internal.presentation.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * The resources are kept for every lookup, while datastore is a plain constructor parameter that
 * is used only in the init block and not stored.
 */
class LocalizedStrings(
    private val resources: Resources,
    datastore: BeaconDatastore
) {
    /**
     * Starts as a default-constructed instance, so getters work even when no valid config is
     * available; each getStringOrDefault call reads this field at call time.
     */
    private var labels = LabelsConfigApi()

    init {
        // The config is read once here; later config changes reach this object only through
        // updateLabels.
        datastore.configWithOverrides.let {
            // When the config is not valid, the default labels from the field initializer stay in
            // place.
            if (it.isValid()) {
                // Uses the same assignment path as outside callers, so construction and later
                // updates behave alike.
                updateLabels(it.labels)
            }
        }
    }

    /**
     * Replaces the whole labels object rather than merging fields. Strings already handed out are
     * not changed; only the next getter call sees the new labels.
     */
    fun updateLabels(labels: LabelsConfigApi) {
        this.labels = labels
    }

    //region Generic Errors
    fun requestErrorMessage(exception: Throwable): String {
        // Order matters: SocketTimeoutException is itself an IOException, so if the IOException
        // branch came first a timeout would get the network message. HttpException is not an
        // IOException and gets the server message; anything else, such as an
        // IllegalStateException, falls to the unknown message.
        val resId = when (exception) {
            is SocketTimeoutException -> R.string.hs_beacon_error_timeout
            is IOException -> R.string.hs_beacon_error_network
            is HttpException -> R.string.hs_beacon_error_server
            else -> R.string.hs_beacon_error_unknown
        }
        // Unlike getStringOrDefault, this lookup has no catch, so a missing resource throws
        // Resources.NotFoundException to the caller.
        return resources.getString(resId)
    }

    /**
     * The config and error getters here read only resources, so no configured label can change
     * their text.
     */
    fun configError(): String =
        resources.getString(R.string.hs_beacon_error_config)

    fun configErrorTitle(): String =
        resources.getString(R.string.hs_beacon_error_config_title)

    fun loadingMoreError(): String =
        resources.getString(R.string.hs_beacon_error_loading_more)

    fun openActivityNotFoundError(): String =
        resources.getString(R.string.hs_beacon_error_open_activity_not_found)

    fun openUnknownError(): String =
        resources.getString(R.string.hs_beacon_error_open_unknown)
    //endregion

    //region Form Field Labels
    fun subjectLabel(): String =
        resources.getStringOrDefault(labels.subjectLabel, R.string.hs_beacon_subject, "Subject")

    /**
     * Resolution example: if hs_beacon_message resolves to non-blank text, that text wins and
     * labels.messageLabel is ignored. If the resource is missing or blank and the label is null or
     * blank, the fallback "How can we help?" is returned.
     */
    fun messageLabel(): String =
        resources.getStringOrDefault(labels.messageLabel, R.string.hs_beacon_message, "How can we help?")

    fun emailLabel(): String =
        resources.getStringOrDefault(labels.emailLabel, R.string.hs_beacon_email_address, "Email address")

    fun nameLabel(): String =
        resources.getStringOrDefault(labels.nameLabel, R.string.hs_beacon_name, "Name")

    /**
     * Resource only, with no label or fallback, so a missing resource throws.
     */
    fun customFieldLeaveBlankOption(): String =
        resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)

    fun customFieldSelectOption(): String =
        resources.getString(R.string.hs_beacon_customfield_select_option)

    /**
     * fieldName is passed as a format argument, so the resource string is treated as a format
     * pattern that takes it.
     */
    fun customFieldRequiredError(fieldName: String): String =
        resources.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    //endregion

    //region Core UI
    fun getInTouch(): String =
        resources.getStringOrDefault(labels.getInTouch, R.string.hs_beacon_get_in_touch, "Get in touch")

    /**
     * Label, resource and fallback are tried in the order getStringOrDefault applies.
     */
    fun endChat(): String =
        resources.getStringOrDefault(labels.endChat, R.string.hs_beacon_chat_end, "End chat")

    /**
     * Resource only; the header is not configurable through labels.
     */
    fun endChatDialogHeader(): String =
        resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header)
    //endregion

    //region Help home/Top View
    fun howCanWeHelp(): String =
        resources.getStringOrDefault(labels.howCanWeHelp, R.string.hs_beacon_what_help_with, "How can we help?")
    //endregion

    //region Article/Knowledge Base
    fun relatedArticles(): String =
        resources.getStringOrDefault(labels.relatedArticles, R.string.hs_beacon_related_articles, "Related Articles")

    /**
     * The label field is continueEditing while the resource is named for continue writing; both
     * feed the same string.
     */
    fun continueEditing(): String =
        resources.getStringOrDefault(labels.continueEditing, R.string.hs_beacon_continue_writing, "Continue writing…")

    /**
     * Same three-way resolution as the other label-backed getters.
     */
    fun previousMessages(): String =
        resources.getStringOrDefault(labels.previousMessages, R.string.hs_beacon_previous_messages, "Previous messages")

    /**
     * Resource only.
     */
    fun noPreviousMessagesError(): String =
        resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found)

    /**
     * The long fallback is used only when both the resource and the label are missing or blank.
     */
    fun docsArticleErrorText(): String =
        resources.getStringOrDefault(
            labels.docsArticleErrorText,
            R.string.hs_beacon_error_article,
            "There was a problem retrieving this article. Please double-check your internet connection and try again."
        )

    /**
     * Shares R.string.hs_beacon_nothing_found with nothingFound, so whenever that resource
     * resolves both return the same text; their different fallbacks matter only when it is missing
     * or blank.
     */
    fun docsSearchEmptyText(): String =
        resources.getStringOrDefault(
            labels.docsSearchEmptyText,
            R.string.hs_beacon_nothing_found,
            "We couldn't find any articles that match your search."
        )

    /**
     * Label docsSearchErrorText backs the search error, distinct from docsArticleErrorText for a
     * single article.
     */
    fun docsSearchErrorText(): String =
        resources.getStringOrDefault(
            labels.docsSearchErrorText,
            R.string.hs_beacon_error_article_search,
            "There was a problem retrieving articles. Please double-check your internet connection and try again."
        )

    /**
     * See docsSearchEmptyText for the shared resource id.
     */
    fun nothingFound(): String =
        resources.getStringOrDefault(labels.nothingFound, R.string.hs_beacon_nothing_found, "Hmm…")

    /**
     * The fallback ends in "or" with no closing word; callers must supply whatever follows it.
     */
    fun tryBroaderTerm(): String =
        resources.getStringOrDefault(
            labels.tryBroaderTerm,
            R.string.hs_beacon_article_search_empty_try_broader_term,
            "Try searching a broader term, or"
        )

    /**
     * Resource only, like articleNotFound and articleNotFoundGoBack below.
     */
    fun articleErrorTitle(): String =
        resources.getString(R.string.hs_beacon_error_article_error_title)

    /**
     * Label-backed retry text.
     */
    fun tryAgain(): String =
        resources.getStringOrDefault(labels.tryAgain, R.string.hs_beacon_try_again, "Try again")

    /**
     * Resource only.
     */
    fun articleNotFound(): String =
        resources.getString(R.string.hs_beacon_error_article_not_found)

    /**
     * Resource only.
     */
    fun articleNotFoundGoBack(): String =
        resources.getString(R.string.hs_beacon_error_article_not_found_go_back)

    /**
     * The escalation getters below pair each label field with a resource of matching name.
     */
    fun escalationSearchTitle(): String =
        resources.getStringOrDefault(labels.escalationSearchTitle, R.string.hs_beacon_escalation_search_title, "Keep searching")

    fun escalationSearchText(): String =
        resources.getStringOrDefault(
            labels.escalationSearchText,
            R.string.hs_beacon_escalation_search_text,
            "Browse our help docs for an answer to your question"
        )

    fun escalationTalkTitle(): String =
        resources.getStringOrDefault(labels.escalationTalkTitle, R.string.hs_beacon_escalation_talk_title, "Talk to us")

    fun escalationTalkText(): String =
        resources.getStringOrDefault(
            labels.escalationTalkText,
            R.string.hs_beacon_escalation_talk_text,
            "Talk with a friendly member of our support team"
        )

    fun escalationThanksFeedback(): String =
        resources.getStringOrDefault(
            labels.escalationThanksFeedback,
            R.string.hs_beacon_escalation_thanks_feedback,
            "Thanks for the feedback"
        )

    /**
     * Label field is escalationWhatNext; the fallback is a question.
     */
    fun escalationWhatNext(): String =
        resources.getStringOrDefault(labels.escalationWhatNext, R.string.hs_beacon_escalation_whats_next, "What next?")

    fun addReply(): String =
        resources.getStringOrDefault(labels.addReply, R.string.hs_beacon_reply, "Add a reply")

    /**
     * The label field is sendAMessage, not sendAMessageTitle.
     */
    fun sendAMessageTitle(): String =
        resources.getStringOrDefault(labels.sendAMessage, R.string.hs_beacon_send_a_message_title, "Send a message")

    /**
     * Label-backed.
     */
    fun weAreOnIt(): String =
        resources.getStringOrDefault(labels.weAreOnIt, R.string.hs_beacon_we_are_on_it, "We're on it!")

    /**
     * The fallback sentence ends in plain text with no link markup.
     */
    fun cantFindAnswer(): String =
        resources.getStringOrDefault(
            labels.cantFindAnswer,
            R.string.hs_beacon_cant_find_any_articles,
            "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch"
        )

    fun escalationQuestionFeedback(): String =
        resources.getStringOrDefault(
            labels.escalationQuestionFeedback,
            R.string.hs_beacon_escalation_question_feedback,
            "Did this answer your question?"
        )

    /**
     * Label-backed response-time hint.
     */
    fun responseTime(): String =
        resources.getStringOrDefault(labels.responseTime, R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours")

    /**
     * Long fallback used only when the resource and the label are both missing or blank.
     */
    fun chatAvailabilityChangeMessage(): String =
        resources.getStringOrDefault(
            labels.chatAvailabilityChangeMessage,
            R.string.hs_beacon_chat_availability_change_message,
            "Our team's availability has changed and there's no longer anyone available to chat. Send us a message instead and we'll get back to you."
        )
    //endregion

    //region Notifications
    fun notificationChannelId(): String =
        resources.getString(R.string.hs_beacon_notification_channel_id)

    /**
     * Notification channel id and name come only from resources.
     */
    fun notificationChannelName(): String =
        resources.getString(R.string.hs_beacon_notification_channel_name)
    //endregion

    //region Message Form
    fun received(): String =
        resources.getStringOrDefault(labels.received, R.string.hs_beacon_received, "Received. ")

    /**
     * Label-backed, unlike the time formatting done elsewhere.
     */
    fun justNow(): String =
        resources.getStringOrDefault(labels.justNow, R.string.hs_beacon_just_now, "Just Now")

    /**
     * The fallback keeps its trailing space, and getStringOrDefault only checks for blankness,
     * never trims, so a label or resource with trailing spaces is returned as is.
     */
    fun lastUpdated(): String =
        resources.getStringOrDefault(labels.lastUpdated, R.string.hs_beacon_last_updated, "Last updated ")

    /**
     * Resource only.
     */
    fun replySent(): String =
        resources.getString(R.string.hs_beacon_reply_sent)
    //endregion

    //region Label Substitution
    fun searchLabel(): String =
        resources.getStringOrDefault(labels.searchLabel, R.string.hs_beacon_search, "Search")

    /**
     * Resource only.
     */
    fun continueTo(): String =
        resources.getString(R.string.hs_beacon_continue_to)

    /**
     * The method name differs from its sources: it reads labels.suggestedForYou and
     * hs_beacon_suggested_for_you, with fallback "Instant Answers".
     */
    fun articles(): String =
        resources.getStringOrDefault(labels.suggestedForYou, R.string.hs_beacon_suggested_for_you, "Instant Answers")

    /**
     * Reads labels.answer, in the singular.
     */
    fun answers(): String =
        resources.getStringOrDefault(labels.answer, R.string.hs_beacon_answers, "Answers")

    /**
     * Reads labels.wereHereToHelp while the fallback text is "Start a conversation".
     */
    fun getInTouchHeading(): String =
        resources.getStringOrDefault(labels.wereHereToHelp, R.string.hs_beacon_were_here_to_help, "Start a conversation")

    /**
     * Label-backed button caption.
     */
    fun messageButtonLabel(): String =
        resources.getStringOrDefault(labels.messageButtonLabel, R.string.hs_beacon_message_button, "Message")

    /**
     * The resource id is named for an estimated response and the label for a confirmation; both
     * feed this text.
     */
    fun messageConfirmationText(): String =
        resources.getStringOrDefault(
            labels.messageConfirmationText,
            R.string.hs_beacon_estimated_usually_response,
            "You'll receive an email reply within a few hours."
        )

    /**
     * The 10MB in the fallback is text only; no size check happens in this class.
     */
    fun attachmentSizeErrorText(): String =
        resources.getStringOrDefault(
            labels.attachmentSizeErrorText,
            R.string.hs_beacon_message_error_attachment_too_large,
            "Attachments may be no larger than 10MB"
        )

    /**
     * Label-backed upload failure text.
     */
    fun attachmentErrorText(): String =
        resources.getStringOrDefault(
            labels.attachmentErrorText,
            R.string.hs_beacon_sorry_attachment_failed,
            "There was a problem uploading your attachment. Please try again in a moment."
        )

    /**
     * Resource only, like invalidLinkTappedError below.
     */
    fun tooManyFilesError(): String =
        resources.getString(R.string.hs_beacon_message_error_too_many_files)

    /**
     * Resource only.
     */
    fun invalidLinkTappedError(): String =
        resources.getString(R.string.hs_beacon_message_error_invalid_link_tapped)

    /**
     * filename is a format argument of the resource, as in uploadingAttachmentError.
     */
    fun downloadingAttachmentError(filename: String): String =
        resources.getString(R.string.hs_beacon_message_error_downloading_attachment, filename)

    /**
     * filename is inserted by resource formatting.
     */
    fun uploadingAttachmentError(filename: String): String =
        resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)

    /**
     * The label field is attachAFile.
     */
    fun attachFileLabel(): String =
        resources.getStringOrDefault(labels.attachAFile, R.string.hs_beacon_add_attachment, "Attach a file")

    /**
     * ext is a format argument; this reads the message-form resource, while invalidExtensionError
     * reads the chat one.
     */
    fun invalidAttachmentExtensionError(ext: String): String =
        resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)

    /**
     * filename goes into the resource's format pattern.
     */
    fun attachmentDownloadingMessage(filename: String): String =
        resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)

    /**
     * Label-backed validation text.
     */
    fun emailValidationLabel(): String =
        resources.getStringOrDefault(labels.emailValidationLabel, R.string.hs_beacon_email_not_valid, "Please use a valid email address")

    /**
     * The label field is noTimeToWaitAround, without the Text suffix.
     */
    fun noTimeToWaitAroundText(): String =
        resources.getStringOrDefault(
            labels.noTimeToWaitAround,
            R.string.hs_beacon_no_time_to_wait_around,
            "No time to wait around? We usually respond within a few hours"
        )
    //endregion

    //region Inbox
    fun whatMethodWorks(): String =
        resources.getStringOrDefault(labels.whatMethodWorks, R.string.hs_beacon_what_method_works, "What channel do you prefer?")

    /**
     * The fallback ends with three dots rather than an ellipsis character.
     */
    fun addYourMessageHere(): String =
        resources.getStringOrDefault(labels.addYourMessageHere, R.string.hs_beacon_add_your_message_here, "Add your message here...")
    //endregion

    //region Beacon Chat
    fun chatHeading(): String =
        resources.getStringOrDefault(labels.chatHeadingTitle, R.string.hs_beacon_chat_heading, "Chat with our team")

    /**
     * The label field is chatHeadingSublabel.
     */
    fun chatSubHeading(): String =
        resources.getStringOrDefault(labels.chatHeadingSublabel, R.string.hs_beacon_chat_sub_heading, "We’ll be with you soon")

    /**
     * Resource only.
     */
    fun chatEmailHint(): String =
        resources.getString(R.string.hs_beacon_chat_email_hint)

    fun youLabel(): String =
        resources.getStringOrDefault(labels.you, R.string.hs_beacon_you, "You")

    /**
     * Resource only, like defaultAgentName, which is separate from agentNameIfMissing.
     */
    fun agentRepliedDefaultTitle(): String =
        resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)

    /**
     * Resource only.
     */
    fun defaultAgentName(): String =
        resources.getString(R.string.hs_beacon_chat_notification_default_agent_name)

    /**
     * Label-backed chat button caption.
     */
    fun chatButtonLabel(): String =
        resources.getStringOrDefault(labels.chatButtonLabel, R.string.hs_beacon_chat_button, "Chat")

    /**
     * Label-backed.
     */
    fun chatButtonDescription(): String =
        resources.getStringOrDefault(labels.chatButtonDescription, R.string.hs_beacon_chat_button_description, "Talk to our team in real-time")

    /**
     * The label field is beaconButtonChatMinimize.
     */
    fun minimizeChatLabel(): String =
        resources.getStringOrDefault(labels.beaconButtonChatMinimize, R.string.hs_beacon_chat_minimize, "Minimize chat")

    /**
     * Resource only.
     */
    fun retryTapMessage(): String =
        resources.getString(R.string.hs_beacon_chat_tap_to_retry)

    /**
     * The agent name is substituted into both the configured label and the fallback text before
     * resolution, and into the resource's text after it, so whichever wins contains the name.
     */
    fun chatRatingMessage(name: String?): String {
        // A null, empty or whitespace-only name becomes the agentNameIfMissing resource text
        // before any formatting.
        val agentName = agentNameOrDefault(name)
        // Trace: name null gives the missing-name resource text R, then formatName(R) is applied
        // to the label, the fallback and the winning string in turn.
        return resources.getStringOrDefault(
            labels.chatRatingLabel.formatName(agentName),
            R.string.hs_beacon_chat_rating_label,
            "How was your chat with {{ name }}?".formatName(agentName)
        ).formatName(agentName)
    }

    /**
     * Label-backed placeholder.
     */
    fun chatRatingCommentsPlaceholder(): String =
        resources.getStringOrDefault(
            labels.chatRatingCommentsPlaceholder,
            R.string.hs_beacon_chat_rating_comments_placeholder,
            "Any additional feedback?"
        )

    /**
     * Label-backed submit caption.
     */
    fun chatRatingButton(): String =
        resources.getStringOrDefault(labels.chatRatingButton, R.string.hs_beacon_chat_rating_button, "Submit")

    /**
     * Resource only; the skip button is not configurable.
     */
    fun chatRatingSkipButton(): String =
        resources.getString(R.string.hs_beacon_chat_rating_button_skip)

    /**
     * The label field carries a Callout part in its name, which the method name drops.
     */
    fun chatEndUnassignedHeading(): String =
        resources.getStringOrDefault(
            labels.chatEndUnassignedCalloutHeading,
            R.string.hs_beacon_chat_end_chat_unassigned_header,
            "Sorry about that"
        )

    /**
     * Label-backed unassigned-chat message.
     */
    fun chatEndUnassignedMessage(): String =
        resources.getStringOrDefault(
            labels.chatEndUnassignedCalloutMessage,
            R.string.hs_beacon_chat_end_chat_description_unassigned,
            "It looks like nobody made it to your chat. We'll send you an email response as soon as possible."
        )

    /**
     * Label-backed success heading.
     */
    fun chatEndCalloutHeading(): String =
        resources.getStringOrDefault(labels.chatEndCalloutHeading, R.string.hs_beacon_chat_end_chat_header_success, "All done!")

    /**
     * Label-backed.
     */
    fun chatEndCalloutMessage(): String =
        resources.getStringOrDefault(
            labels.chatEndCalloutMessage,
            R.string.hs_beacon_chat_end_chat_description_success,
            "A copy of this conversation will land in your inbox shortly"
        )

    /**
     * Label-backed link text.
     */
    fun chatEndCalloutLink(): String =
        resources.getStringOrDefault(labels.chatEndCalloutLink, R.string.hs_beacon_chat_end_call_out_link, "Return home")

    /**
     * The label field is chatEndWaitingCustomerMessage.
     */
    fun chatEndWaitingMessage(): String =
        resources.getStringOrDefault(
            labels.chatEndWaitingCustomerMessage,
            R.string.hs_beacon_chat_end_waiting_message,
            "Your question has been added to our email queue and we'll get back to you shortly."
        )

    /**
     * The getters from here to inactivityNotificationTitle read only resources.
     */
    fun chatEndedTitle(): String =
        resources.getString(R.string.hs_beacon_chat_ended_title)

    /**
     * Resource only.
     */
    fun chatMessageFailedError(): String =
        resources.getString(R.string.hs_beacon_chat_message_failed)

    /**
     * Resource only.
     */
    fun imageAttachmentDownloadLabel(): String =
        resources.getString(R.string.hs_beacon_chat_attachment_image_download)

    /**
     * Resource only.
     */
    fun imageAttachmentDownloading(): String =
        resources.getString(R.string.hs_beacon_chat_downloading_image_attachment)

    /**
     * Resource only.
     */
    fun imageAttachmentDownloadFailed(): String =
        resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)

    /**
     * Resource only.
     */
    fun maxAttachmentsReachedErrorMessage(): String =
        resources.getString(R.string.hs_beacon_chat_max_attachments_reached)

    /**
     * Resource only.
     */
    fun attachmentUploadErrorMessage(): String =
        resources.getString(R.string.hs_beacon_chat_attachment_upload_error)

    /**
     * Resource only.
     */
    fun chatDownloadErrorMessage(): String =
        resources.getString(R.string.hs_beacon_chat_download_error)

    /**
     * Resource only.
     */
    fun openChatNotificationLabel(): String =
        resources.getString(R.string.hs_beacon_chat_view_conversation)

    /**
     * Resource only.
     */
    fun inactivityNotificationTitle(): String =
        resources.getString(R.string.hs_beacon_chat_notification_inactivity_title)

    /**
     * Label-backed bot name.
     */
    fun chatbotName(): String =
        resources.getStringOrDefault(labels.chatbotName, R.string.hs_beacon_chat_bot_name, "Help Bot")

    /**
     * The label field is chatbotGreet.
     */
    fun chatbotGreeting(): String =
        resources.getStringOrDefault(
            labels.chatbotGreet,
            R.string.hs_beacon_chat_bot_greet,
            "Hi there! You can begin by asking your question below. Someone will be with you shortly."
        )

    /**
     * Label-backed email prompt.
     */
    fun chatbotPromptEmail(): String =
        resources.getStringOrDefault(
            labels.chatbotPromptEmail,
            R.string.hs_beacon_chat_bot_email_prompt,
            "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
        )

    /**
     * Label-backed.
     */
    fun chatbotGenericErrorMessage(): String =
        resources.getStringOrDefault(
            labels.chatbotGenericErrorMessage,
            R.string.hs_beacon_chat_bot_generic_error,
            "Something went wrong sending your message, please try again in a few minutes."
        )

    /**
     * The label field is chatbotInactivityPrompt.
     */
    fun chatbotInactivityPromptMessage(): String =
        resources.getStringOrDefault(
            labels.chatbotInactivityPrompt,
            R.string.hs_beacon_chat_bot_inactivity_prompt,
            "Since the chat has gone idle, I'll end this chat in a few minutes."
        )

    /**
     * Label-backed confirmation.
     */
    fun chatbotConfirmationMessage(): String =
        resources.getStringOrDefault(
            labels.chatbotConfirmationMessage,
            R.string.hs_beacon_chat_bot_confirm_message,
            "Thanks! Someone from our team will jump into the chat soon."
        )

    /**
     * The name is non-null and gets no blank fallback, unlike chatEndedMessage, so an empty name
     * goes into formatName as given.
     */
    fun chatbotAgentDisconnectedMessage(agentName: String): String {
        val defaultMessageText = """{{ name }} has disconnected from the chat. It’s possible they lost their internet connection,
so I’m looking for someone else to take over. Sorry for the delay!""".replace("\n", " ")

        // formatName is applied to the label, the fallback and the result, as in
        // chatRatingMessage.
        return resources.getStringOrDefault(
            labels.chatbotAgentDisconnectedMessage.formatName(agentName),
            R.string.hs_beacon_chat_bot_agent_disconnected_message,
            defaultMessageText.formatName(agentName)
        ).formatName(agentName)
    }

    /**
     * Resource only, like the notification getters below.
     */
    fun conversationNotificationDefaultUsersName(): String =
        resources.getString(R.string.hs_beacon_notification_default_users_name)

    /**
     * Resource only.
     */
    fun conversationNotificationDefaultAgentName(): String =
        resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name)

    /**
     * Resource only.
     */
    fun markAsReadActionLabel(): String =
        resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label)

    /**
     * Resource only.
     */
    fun replyActionLabel(): String =
        resources.getString(R.string.hs_beacon_notification_reply_action_label)

    /**
     * Resource only.
     */
    fun confirmEmailToViewConversations(): String =
        resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)

    /**
     * Resource only.
     */
    fun discard(): String =
        resources.getString(R.string.hs_beacon_discard)

    /**
     * This and conversationNotificationChannelId read the same resource id, so both return the
     * same channel id.
     */
    fun chatNotificationChannelId(): String =
        resources.getString(R.string.hs_beacon_chat_notification_channel_id)

    /**
     * Same resource as chatNotificationChannelId.
     */
    fun conversationNotificationChannelId(): String =
        resources.getString(R.string.hs_beacon_chat_notification_channel_id)

    /**
     * Resource only.
     */
    fun conversationNotificationDefaultTitle(): String =
        resources.getString(R.string.hs_beacon_conversation_notification_default_title)

    /**
     * Resource only.
     */
    fun showMore(): String =
        resources.getString(R.string.hs_beacon_conversation_show_more)

    /**
     * ext is a format argument of the chat-specific resource.
     */
    fun invalidExtensionError(ext: String): String =
        resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)

    /**
     * Label-backed.
     */
    fun viewAndUpdateMessage(): String =
        resources.getStringOrDefault(labels.viewAndUpdateMessage, R.string.hs_beacon_view_and_update, "You can view and update your message in")

    /**
     * Label-backed.
     */
    fun waitingForAnAnswer(): String =
        resources.getStringOrDefault(labels.waitingForAnAnswer, R.string.hs_beacon_waiting_answer, "Waiting for an answer")

    /**
     * The label field is ask.
     */
    fun askLabel(): String =
        resources.getStringOrDefault(labels.ask, R.string.hs_beacon_ask, "Ask")

    /**
     * As in chatRatingMessage, the name is put into the label and the fallback before one of them
     * is chosen, and into the resource's text after.
     */
    fun chatConnectedMessage(agentName: String): String =
        resources.getStringOrDefault(labels.chatConnected.formatName(agentName), R.string.hs_beacon_chat_connected, "Connected to {{ name }}".formatName(agentName)).formatName(agentName)

    /**
     * Unlike chatConnectedMessage, this accepts null and resolves a fallback name first.
     */
    fun chatEndedMessage(agentName: String?): String {
        // A null or blank name becomes the agentNameIfMissing text.
        val name = agentNameOrDefault(agentName)
        // formatName is applied to the label, the fallback and the resolved text.
        return resources.getStringOrDefault(
            labels.chatEnded.formatName(name),
            R.string.hs_beacon_chat_ended,
            "{{ name }} ended the chat".formatName(name)
        ).formatName(name)
    }
    //endregion

    //region Misc
    fun agentNameIfMissing(): String =
        resources.getString(R.string.hs_beacon_chat_agent_name_if_missing)

    /**
     * isNullOrBlank lets the compiler treat agentName as non-null in the first branch; "  " counts
     * as blank and takes the resource name.
     */
    private fun agentNameOrDefault(agentName: String?): String =
        if (!agentName.isNullOrBlank()) agentName else agentNameIfMissing()
    //endregion

    // Prefers the bundled resource string, then the configured label, then the fallback text.
    private fun Resources.getStringOrDefault(string: String?, resId: Int, default: String): String =
        try {
            // Resources.getString throws NotFoundException when the id does not resolve.
            getString(resId)
        } catch (e: Resources.NotFoundException) {
            // Turning the failure into null sends it through the same blank check as an empty
            // resource. Example: resource missing and label "  " returns the fallback.
            null
        }.takeIf { !it.isNullOrBlank() } ?: string?.takeIf { it.isNotBlank() } ?: default
}
