/*
 * Declares one callback through which an implementer reloads user information.
 */
package ru.brivavia.profile.user.information

interface UserInformationLoader {
	fun reloadUserInfo()
}
