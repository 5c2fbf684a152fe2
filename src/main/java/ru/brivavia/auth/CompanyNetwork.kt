package ru.brivavia.auth

/**
 * @param title user-visible name
 * @param hostWithSubHost server address
 */
data class CompanyNetwork(val title: String, val hostWithSubHost: String)
