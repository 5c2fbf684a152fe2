/*
 * Saves the current user's edited profile as one Completable. execute splits the full name, passes
 * every Params field in order to UsersDataSource.updateMyUser, and drops that call's result with
 * ignoreElement.
 */
package ru.brivavia.users

import io.reactivex.Completable
import org.threeten.bp.LocalDate
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.base.FullNameParser

/**
 * Saves the edited profile. The full name is split at its first space into first and last name;
 * null fields are left as they are on the server.
 */
class UpdateMyUser(private val usersDataSource: UsersDataSource) : CompletableUseCase<UpdateMyUser.Params>() {

    override fun execute(params: Params): Completable {
        // The last name is what remains after removing the parsed first name from the front and
        // trimming. If the parser gives "Иван" for "Иван Петров", removePrefix leaves " Петров",
        // and trim gives "Петров".
        val firstName = FullNameParser.parseFirstName(params.fullName)
        return usersDataSource.updateMyUser(firstName, params.fullName.removePrefix(firstName).trim(),
                params.subdivision, params.position, params.birthday?.toString(),
                params.phoneMobile, params.phoneWork, params.skype, params.googleTalk, params.twitter,
                params.vkUrl, params.facebookUrl, params.icq, params.roomLocation, params.about,
                params.hobby, params.education, params.workExperience, params.region)
                .ignoreElement()
    }

    class Params(val fullName: String,
                 val subdivision: String,
                 val position: String,
                 val birthday: LocalDate?,
                 val phoneMobile: String,
                 val phoneWork: String,
                 val skype: String,
                 val googleTalk: String,
                 val twitter: String,
                 val vkUrl: String?,
                 val facebookUrl: String?,
                 val icq: String,
                 val roomLocation: String,
                 val about: String,
                 val hobby: String,
                 val education: String,
                 val workExperience: String,
                 val region: String)
}
