/*
 * Holds a usage agreement's title, its text, and the URL for accepting it.
 */
package ru.brivavia.auth

data class UsageRules(val agreementTitle: String, val agreementText: String, val acceptUrl: String)
