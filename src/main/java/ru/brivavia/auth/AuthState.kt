/*
 * Lists the next steps an authentication call can lead to, each subclass carrying only the data
 * its step needs, such as phone number and server url.
 */
package ru.brivavia.auth

sealed class AuthState {
    /**
     * Field-less subclasses like this are plain classes, so each instance is distinct; test them
     * with is, not ==.
     */
    class ShowNotRegisteredText : AuthState()

    class RegisterUser(val phoneNumber: String, val url: String): AuthState()

    /**
     * @param policyAccepted false if policy is not accepted
     */
    class SkipRegistration(val phoneNumber: String, val url: String, val policyAccepted: Boolean?) : AuthState()

    class GoToAcceptPolicy(val phoneNumber: String, val url: String): AuthState()

    class LoginViaEmail : AuthState()

    /**
     * @param getNewAppTokenUrl may be null
     */
    class LoginViaSms(val url: String, val getNewAppTokenUrl: String?) : AuthState()

    class GetToken(
        val url: String,
        val confirmationId: String
    ) : AuthState()

    class CreateCompany(val phoneNumber: String, val url: String) : AuthState()

    class ChoseCompany(val phoneNumber: String) : AuthState()

    class GoToBrowser(val url: String) : AuthState()

    /**
     * Go to BrivaVia Companion UI
     */
    class LoginViaCompanion : AuthState()
}
