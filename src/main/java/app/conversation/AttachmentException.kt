package app.conversation

import app.conversation.model.Attachment

/**
 * Thrown to indicate that an error occurred uploading an attachment.
 * Includes the attachment that failed to upload.
 */
class AttachmentException(val attachment: Attachment) : Throwable()
