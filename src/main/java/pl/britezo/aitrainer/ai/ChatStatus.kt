/*
 * Stages that an import or chat request passes through.
 */
package pl.britezo.aitrainer.ai

enum class ChatStatus { IDLE, IMPORTING, LOADING, GENERATING, COMPLETE, CANCELLED, FAILED }
