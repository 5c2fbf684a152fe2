package ru.brivavia.publications.publication.tag

/**
 * A topic as the picker shows it: title in the list, label returned as the pick.
 */
data class TopicViewModel(val title: String, val label: String)
