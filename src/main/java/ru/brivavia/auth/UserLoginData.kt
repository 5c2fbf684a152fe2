package ru.brivavia.auth

/**
 * The network address and login of the last e-mail login, offered again on the login screen.
 */
data class UserLoginData(val netAddress: String, val login: String)
