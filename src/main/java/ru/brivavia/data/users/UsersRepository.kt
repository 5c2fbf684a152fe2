/*
 * Wraps the user REST endpoints in Rx streams of domain models. Each method gets a call from the
 * UserService built at construction and passes it through RestApi.prepareRequest. It then maps the
 * response objects to models with the toModel extensions at the end of the file, and most methods
 * subscribe on the injected io scheduler. Paged user lists share one mapper that keeps the
 * server's hasMore flag. No request starts until a caller subscribes.
 */
package ru.brivavia.data.users

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.threeten.bp.LocalDate

import ru.brivavia.Image
import ru.brivavia.base.DataPage
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.UserService
import ru.brivavia.group.GroupParticipants
import ru.brivavia.network.response.ListUsersResponse
import ru.brivavia.network.response.UserResponse
import ru.brivavia.network.response.group.GroupParticipantsResponse
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

/**
 * Implements UsersDataSource over a single service instance shared by every method.
 */
class UsersRepository(private val rxSchedulers: RxSchedulers) : UsersDataSource {

    private val usersService = RestApi.createService(UserService::class.java)
    /**
     * Converts every user in the response and keeps response.hasMore. For example, three users
     * with hasMore true give a DataPage of three models with hasMore true. getUsers, getFollowing
     * and getFollowers all use it.
     */
    private val usersToPageMapper: (ListUsersResponse) -> DataPage<User> = { response ->
        response.users.map { it.toModel() }
            .let { DataPage(it, response.hasMore) }
    }

    /**
     * Completable.fromSingle drops the response value, so callers see only completion or an error.
     */
    override fun followUser(userId: Long): Completable =
        Completable.fromSingle(
            RestApi.prepareRequest(usersService.followUser(userId))
                .subscribeOn(rxSchedulers.io)
        )

    override fun unFollowUser(userId: Long): Completable =
        Completable.fromSingle(
            RestApi.prepareRequest(usersService.unFollowUser(userId))
                .subscribeOn(rxSchedulers.io)
        )

    override fun getUser(id: Long): Single<User> =
        RestApi.prepareRequest(usersService.getUser(id))
            .map { it.user.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * A null page falls back to START_PAGE, so getUsers(null) asks for page 1.
     */
    override fun getUsers(page: Int?): Single<DataPage<User>> =
        RestApi.prepareRequest(usersService.getUsers(page ?: START_PAGE))
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    override fun search(substring: String): Single<List<User>> =
        RestApi.prepareRequest(usersService.searchUsers(substring))
            .map { it.users.map { user -> user.toModel() } }
            .subscribeOn(rxSchedulers.io)

    /**
     * Unlike getUsers, the page is forwarded as is, including null.
     */
    override fun getGroupParticipants(groupId: Long, page: Int?): Single<GroupParticipants> =
        RestApi.prepareRequest(usersService.getGroupParticipants(groupId, page))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * Loads the next participants page by the full URL taken from an earlier
     * GroupParticipants.loadMoreUrl.
     */
    override fun getMoreGroupParticipants(loadMoreUrl: String): Single<GroupParticipants> =
        RestApi.prepareRequest(usersService.getMoreGroupParticipants(loadMoreUrl))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * This chain subscribes on Schedulers.io() rather than rxSchedulers.io, so replacing the
     * injected schedulers does not move this call.
     */
    override fun getApiUrl(): Single<String> =
        RestApi.prepareRequest(
            usersService.getApiUrl()
        )
            .subscribeOn(Schedulers.io())
            .map {
                it.data
            }

    /**
     * No subscribeOn is applied here, so the thread is whatever the subscriber or prepareRequest
     * uses.
     */
    override fun markUserAsInvited(userId: Long): Completable =
        Completable.fromSingle(RestApi.prepareRequest(usersService.inviteUser(userId)))


    /**
     * The nullable fields (lastName, birthday, vkUrl, facebookUrl) go to the service as null. The
     * result is the user model built from the server's reply.
     */
    override fun updateMyUser(
        firstName: String, lastName: String?,
        subdivision: String, position: String,
        birthday: String?,
        phoneMobile: String, phoneWork: String,
        skype: String, googleTalk: String,
        twitter: String, vkUrl: String?,
        facebookUrl: String?,
        icq: String,
        roomLocation: String,
        about: String,
        hobby: String,
        education: String,
        workExperience: String,
        region: String
    ): Single<User> {
        // Every argument here is positional and almost all are Strings. Swapping two of them would
        // still compile and send values in the wrong fields, so the order must match the
        // UserService signature.
        val request = usersService.updateMyUser(
            firstName, lastName, subdivision, position, birthday,
            phoneMobile, phoneWork,
            skype,
            googleTalk,
            twitter, vkUrl,
            facebookUrl,
            icq,
            roomLocation,
            about,
            hobby,
            education,
            workExperience, region
        )
        return RestApi.prepareRequest(request)
            .map { it.user.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun updateMyPhone(phone: String): Single<User> {
       return RestApi.prepareRequest(usersService.updateMyPhone(phone))
           .map { it.user.toModel() }
           .subscribeOn(rxSchedulers.io)
    }


    override fun uploadMyUserAvatar(filePath: String): Completable {
        // The File and the multipart body are built inside fromCallable, so nothing is created
        // until subscription, on the io thread set below. A throw here becomes an error signal.
        val createMultiPartBody = Single.fromCallable {
            val file = File(filePath)
            // The body is always declared image/jpeg, whatever the file's real format.
            val requestFile = file.asRequestBody(MEDIA_TYPE_IMAGE)
            // A single form part named by MULTIPART_BODY_NAME, using the file's own name as its
            // filename.
            return@fromCallable MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(MULTIPART_BODY_NAME, file.name, requestFile)
                .build()
        }
        // flatMap passes the built body to the upload call. The subscribeOn below sits downstream
        // of the callable, so it also sets the thread for the callable.
        return Completable.fromSingle(
            RestApi.prepareRequest(createMultiPartBody.flatMap { usersService.updateMyUserAvatar(it) })
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Here the page is non-null, so the caller must choose it and there is no START_PAGE default.
     */
    override fun getFollowing(userId: Long, page: Int): Single<DataPage<User>> =
        RestApi.prepareRequest(usersService.getFollowing(userId, page))
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    override fun getFollowers(userId: Long, page: Int): Single<DataPage<User>> =
        RestApi.prepareRequest(usersService.getFollowers(userId, page))
            .map(usersToPageMapper)
            .subscribeOn(rxSchedulers.io)

    /**
     * Returns the whole list in one response, with no paging.
     */
    override fun getUsersInstalledMessenger(): Single<List<User>> =
        RestApi.prepareRequest(usersService.getUsersInstalledMessenger())
            .map { it.users.map { user -> user.toModel() } }
            .subscribeOn(rxSchedulers.io)

    companion object {
        private const val MULTIPART_BODY_NAME = "file"

        private val MEDIA_TYPE_IMAGE: MediaType = "image/jpeg".toMediaType()

        private const val START_PAGE = 1
    }
}

/**
 * Converts each user and copies loadMoreUrl unchanged, so a null URL stays null.
 */
fun GroupParticipantsResponse.toModel(): GroupParticipants = GroupParticipants(
    users = this.users.map { it.toModel() },
    loadMoreUrl = this.loadMoreUrl)

/**
 * Missing image URLs fall back to the photo fields. For example, thumbnail_url null and photo "a"
 * gives thumbnail "a". The large photo prefers photoX2, then photo. The model's photo and
 * photoX2 keep the raw thumbnail values without fallback.
 */
fun UserResponse.User.toModel(): User {
    // birth_date is parsed with LocalDate.parse, which expects ISO form such as "1990-05-17". Any
    // other format throws, and inside a repository map that throw reaches the subscriber as an
    // error. Null badges and null edit lists become empty lists, while contacts is read without a
    // null check.
    return User(
        id = this.id,
        login = this.login,
        isActive = this.is_active,
        avatar = Image(
            thumbnail_url ?: photo,
            thumbnail_x2_url ?: photoX2,
            photo_large_url ?: photoX2 ?: photo
        ),
        fullName = this.full_name,
        shortFullName = this.full_name_short,
        mainAlias = this.main_alias,
        birthday = this.birth_date?.let { LocalDate.parse(it) },
        reputation = User.Reputation(
            points = this.exp_points,
            level = this.exp_level
        ),
        info = User.Info(
            about = this.about_me,
            education = this.education,
            hobby = this.hobby,
            workExperience = this.work_experience,
            subdivision = this.subdivision_title,
            roomLocation = this.room_location,
            position = this.position,
            region = this.region
        ),
        contacts = User.Contacts(
            email = this.contacts.email,
            google_talk = this.contacts.google_talk,
            icq = this.contacts.icq,
            phone_mobile = this.contacts.phone_mobile,
            phone_work = this.contacts.phone_work,
            skype = this.contacts.skype,
            twitter = this.contacts.twitter
        ),
        badges = this.badges?.map { User.Badge(id = it.id, count = it.count, imageUrl = it.icon) }
            ?: emptyList(),
        editSettings = User.EditSettings(
            allow = this.allow_to_edit_fields ?: emptyList(),
            disallow = this.disallow_to_edit_fields ?: emptyList()
        ),
        isFollowedByCurrentUser = this.is_followed_by_current_user,
        defaultFeedType = this.default_feed_type,
        canUploadVideo = this.can_upload_video,
        photoX2 = this.thumbnail_x2_url,
        photo = this.thumbnail_url
    )
}
