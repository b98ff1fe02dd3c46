package com.melvinia.beacon.internal.domain.model

/** A chat attachment that could not be queued for upload. */
class AttachmentUploadException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
