package ru.brivavia.messenger

/**
 * Number of messenger pushes received since the user last opened the messenger.
 */
data class SavedPushes(val count: Int)
