package attachment

/** The name, size and type of a file to send. */
data class AttachmentInfo(val name: String, val size: Long, val type: String)
