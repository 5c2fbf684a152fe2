package ru.brivavia.topic

/**
 * A hashtag: label identifies it, title is the text shown.
 */
data class Topic(val label: String, val title: String)
