package ru.brivavia.about.licenses

/**
 * A library used by the app: its name, its licence and the page the licence is read on.
 */
data class License(
    val title: String,
    val text: String,
    val url: String
)
