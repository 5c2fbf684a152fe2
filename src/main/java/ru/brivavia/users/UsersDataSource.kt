/*
 * Declares the user operations the use cases rely on: reading users, followers, following and
 * group participants, following and unfollowing, invites, search, and editing the current user's
 * avatar, phone and profile. Operations that yield data return Single, and pure actions return
 * Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.base.DataPage
import ru.brivavia.group.GroupParticipants

interface UsersDataSource {
    /**
     * The page is nullable here, unlike in getFollowers and getFollowing, which always need one.
     */
    fun getUsers(page: Int?): Single<DataPage<User>>
    fun getUser(id: Long): Single<User>
    /**
     * Not paged: the whole result arrives as one list, and the same holds for search.
     */
    fun getUsersInstalledMessenger(): Single<List<User>>

    fun getApiUrl(): Single<String>
    fun getFollowers(userId: Long, page: Int): Single<DataPage<User>>
    fun getFollowing(userId: Long, page: Int): Single<DataPage<User>>
    fun followUser(userId: Long): Completable
    fun unFollowUser(userId: Long): Completable
    fun getGroupParticipants(groupId: Long, page: Int?): Single<GroupParticipants>
    fun markUserAsInvited(userId: Long): Completable
    fun search(substring: String): Single<List<User>>
    fun uploadMyUserAvatar(filePath: String): Completable
    fun updateMyPhone(phone: String): Single<User>
    /**
     * Takes every profile field at once, so callers pass each value, not just changed ones. A null
     * lastName, birthday, vkUrl or facebookUrl is left out of the request and stays as it was.
     */
    fun updateMyUser(firstName: String,
                     lastName: String?,
                     subdivision: String,
                     position: String,
                     birthday: String?,
                     phoneMobile: String,
                     phoneWork: String,
                     skype: String,
                     googleTalk: String,
                     twitter: String,
                     vkUrl: String?,
                     facebookUrl: String?,
                     icq: String,
                     roomLocation: String,
                     about: String,
                     hobby: String,
                     education: String,
                     workExperience: String,
                     region: String): Single<User>

    /**
     * Takes a full URL instead of a group id and page number.
     */
    fun getMoreGroupParticipants(loadMoreUrl: String): Single<GroupParticipants>
}
