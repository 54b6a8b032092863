/*
 * Immutable snapshot of chat progress published through ChatController's StateFlow.
 */
package pl.britezo.aitrainer.ai

data class ChatState(
    val status: ChatStatus = ChatStatus.IDLE,
    val text: String = "", val error: String? = null, val requestId: String? = null,
)
