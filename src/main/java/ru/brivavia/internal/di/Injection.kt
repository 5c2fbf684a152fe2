/*
 * Acts as a hand-written service locator: each provide function builds a use case or data source
 * and wires it to the repositories, network APIs, schedulers and serializers it needs, so callers
 * pass in only a Context or an Activity. Most providers build fresh objects on every call, and
 * some, such as provideLogout, fan out into several other providers. A few objects live in fields
 * instead: lazily created strong singletons (network settings, the notification and messenger data
 * sources, the connection service), weak-reference caches that last only while something holds the
 * object, and a global bus. The context-based singletons keep whatever Context reached them first,
 * and every repository that takes schedulers gets the one shared rxSchedulers field.
 */
package ru.brivavia.internal.di

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference

import ru.brivavia.about.BuildInfoDataSource
import ru.brivavia.about.GetBuildInfo
import ru.brivavia.aliases.AliasNetworkGateway
import ru.brivavia.aliases.GetDudeAlias
import ru.brivavia.aliases.GetFileAlias
import ru.brivavia.aliases.GetGroupAlias
import ru.brivavia.announcements.AnnouncementsDataSource
import ru.brivavia.announcements.GetAnnouncements
import ru.brivavia.announcements.GetGroupAnnouncements
import ru.brivavia.announcements.ReadAnnouncement
import ru.brivavia.auth.AcceptRegistrationAgreement
import ru.brivavia.auth.AcceptUpdatedAgreement
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.AuthNetworkGateway
import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.CompleteConfirmPhone
import ru.brivavia.auth.CountryCodeDataSource
import ru.brivavia.auth.FilterCountryCodes
import ru.brivavia.auth.GetAgreementText
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.GetCountryCodes
import ru.brivavia.auth.GetMyUser
import ru.brivavia.auth.GetUserLoginData
import ru.brivavia.auth.LoginByCompanion
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.auth.Logout
import ru.brivavia.auth.RegisterUser
import ru.brivavia.auth.RestorePassword
import ru.brivavia.auth.SaveUserLoginData
import ru.brivavia.auth.SignUpExisting
import ru.brivavia.auth.StartConfirmPhone
import ru.brivavia.base.gson.ThreeTenGsonAdapter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.about.BuildInfoRepository
import ru.brivavia.data.alias.AliasRepository
import ru.brivavia.data.announcement.AnnouncementRepository
import ru.brivavia.data.auth.AuthNetworkApi
import ru.brivavia.data.auth.AuthRepository
import ru.brivavia.data.auth.countries.CountryCodeRepository
import ru.brivavia.data.databases.GroupsBase
import ru.brivavia.data.databases.NotificationsBase
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.data.device.file.FileRepository
import ru.brivavia.data.device.photo.PhotoRepository
import ru.brivavia.data.device.video.VideoRepository
import ru.brivavia.data.events.EventsRepository
import ru.brivavia.data.feed.LastChosenFeedRepository
import ru.brivavia.data.feedback.FeedbackRepository
import ru.brivavia.data.files.FilesNetworkApi
import ru.brivavia.data.group.GroupsRepository
import ru.brivavia.data.group.notifications.GroupNotificationsRepository
import ru.brivavia.data.logs.LogsRepository
import ru.brivavia.data.message.MessageRepository
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.notifications.IsDeviceRegisteredForPushNotification
import ru.brivavia.data.notifications.NotificationsRepository
import ru.brivavia.data.notifications.RegisterDeviceForPushNotification
import ru.brivavia.data.notifications.SetDeviceRegisteredStatusForPushNotification
import ru.brivavia.data.notifications.UnregisterDeviceForPushNotification
import ru.brivavia.data.publications.PublicationsNetworkApi
import ru.brivavia.data.publications.PublicationsRepository
import ru.brivavia.data.rewards.RewardRepository
import ru.brivavia.data.settings.SettingsRepository
import ru.brivavia.data.settings.email.EmailSettingsRepository
import ru.brivavia.data.topics.AutocompleteTopicsUseCase
import ru.brivavia.data.topics.TopicsRepository
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.data.users.UsersRepository
import ru.brivavia.data.wiki.WikiNetworkApi
import ru.brivavia.device.CompressVideosFromSharing
import ru.brivavia.device.FileDataSource
import ru.brivavia.device.HandleFileFromSharing
import ru.brivavia.device.HandlePhotosFromSharing
import ru.brivavia.device.LoadPhotosFromGallery
import ru.brivavia.device.LoadVideosFromGallery
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PhotoDataSource
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.device.VideoDataSource
import ru.brivavia.events.ChangeEventAttendanceStatus
import ru.brivavia.events.EventDataSource
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetMyEvents
import ru.brivavia.events.GetNearEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.feed.GetLastChosenFeed
import ru.brivavia.feed.LastChosenFeedSource
import ru.brivavia.feed.SaveLastChosenFeed
import ru.brivavia.feedback.FeedbackDataSource
import ru.brivavia.feedback.SendFeedbackUseCase
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.FilesNetworkGateway
import ru.brivavia.files.GetDocs
import ru.brivavia.files.GetReferences
import ru.brivavia.files.GetTempFileLink
import ru.brivavia.files.GetWiki
import ru.brivavia.files.UploadFiles
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.ChangeJoinGroupState
import ru.brivavia.group.CreateGroupUseCase
import ru.brivavia.group.GetLoadedDocsInFullscreen
import ru.brivavia.group.GroupAutoComplete
import ru.brivavia.group.GroupsDataSource
import ru.brivavia.group.JoinGroup
import ru.brivavia.group.LoadAllGroups
import ru.brivavia.group.LoadGroup
import ru.brivavia.group.LoadMyGroups
import ru.brivavia.group.SaveLoadedDocsInFullscreen
import ru.brivavia.group.notifications.BlockGroupNotification
import ru.brivavia.group.notifications.GetGroupNotificationState
import ru.brivavia.group.notifications.GroupNotificationsDataSource
import ru.brivavia.group.notifications.UnblockGroupNotification
import ru.brivavia.logs.LogsDataSource
import ru.brivavia.main.popups.GooglePlayController
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.GetUnreadMessages
import ru.brivavia.messenger.GetUsersInstalledMessenger
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.messenger.ObserveUnreadMessengerNotificationsCount
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.GetUnreadNotificationsCount
import ru.brivavia.notifications.LoadNotifications
import ru.brivavia.notifications.NotificationsDataSource
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.notifications.ReadAllNotification
import ru.brivavia.notifications.ReadNotification
import ru.brivavia.publications.ChangeCommentLike
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.publications.CreatePublicationUseCase
import ru.brivavia.publications.CreateRepostPublication
import ru.brivavia.publications.DeleteComment
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.EditAnnouncement
import ru.brivavia.publications.EditPublication
import ru.brivavia.publications.EditPublicationComment
import ru.brivavia.publications.FollowUser
import ru.brivavia.publications.GetAllPublications
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetGroupPublications
import ru.brivavia.publications.GetMoreComments
import ru.brivavia.publications.GetMyFollowingPublications
import ru.brivavia.publications.GetPlainComment
import ru.brivavia.publications.GetPostStartRequestType
import ru.brivavia.publications.GetPublication
import ru.brivavia.publications.GetPublicationWithPlainText
import ru.brivavia.publications.GetPublicationsByTopicLabel
import ru.brivavia.publications.GetRecommendedPublications
import ru.brivavia.publications.GetUser
import ru.brivavia.publications.GetUserPublications
import ru.brivavia.publications.LoadNews
import ru.brivavia.publications.PublicationsDataSource
import ru.brivavia.publications.PublicationsNetworkGateway
import ru.brivavia.publications.SaveEditedPost
import ru.brivavia.publications.SavePostStartRequestType
import ru.brivavia.publications.SendPublicationComment
import ru.brivavia.publications.UpdateFeedType
import ru.brivavia.rewards.GetRewardUseCase
import ru.brivavia.rewards.GetRewardsForSend
import ru.brivavia.rewards.RewardsDataSource
import ru.brivavia.settings.email.EmailSettingsDataSource
import ru.brivavia.settings.email.GetEmailSettingsUseCase
import ru.brivavia.settings.email.SetEmailSettingsUseCase
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.settings.push.SettingsDataSource
import ru.brivavia.topic.TopicsDataSource
import ru.brivavia.users.GetMyFollowingUsers
import ru.brivavia.users.InviteUserViaChat
import ru.brivavia.users.UpdateMyPhone
import ru.brivavia.users.UsersDataSource
import ru.brivavia.utils.FrescoSmallCacheFetcher
import ru.brivavia.utils.RxBus
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.CompositeImageHelper
import ru.brivavia.utils.rx.RxSchedulersProvider
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.wiki.WikiNetworkGateway

/**
 * A Kotlin object, so there is a single instance, created on first access. Its properties are
 * initialized in declaration order at that point, before any provider body can run.
 */
object Injection {

    /**
     * Public and mutable. Assigning another Scheduler changes what later reads of this property
     * return, but code that already captured the old value keeps it. No provider here reads it;
     * the repositories get their schedulers from rxSchedulers instead.
     */
    @UiThread
    var uiScheduler: Scheduler = AndroidSchedulers.mainThread()

    /**
     * Weak cache for the ColorGenerator. It holds no strong reference, so once no caller keeps the
     * generator, the garbage collector may clear it and the next provideColorGenerator call builds
     * a new one. The field is null only before the first call.
     */
    private var colorGeneratorRef: WeakReference<ColorGenerator>? = null

    @Synchronized
    fun provideColorGenerator(context: Context) = colorGeneratorRef?.let {
        val cached = it.get()
        if (cached != null) {
            cached
        } else {
            val generator = ColorGenerator(context)
            colorGeneratorRef = WeakReference(generator)
            generator
        }
    } ?: let {
        // Reached only on the very first call. Later calls rebuild inside the let branch above,
        // using the context passed at that time.
        val generator = ColorGenerator(context)
        colorGeneratorRef = WeakReference(generator)
        generator
    }

    /**
     * Strong and created eagerly, so it is never collected. Because it is a public var, replacing
     * it affects only callers that ask provideGlobalBus afterwards; subscribers of the old bus
     * stay on the old one.
     */
    var globalBusInstance = RxBus<Any>()

    /**
     * Returns whatever bus the field holds at call time. ConnectionService captures the bus
     * current at its own creation and does not see a later replacement.
     */
    fun provideGlobalBus() = globalBusInstance

    /**
     * Holds the one ConnectionService once it is built. It is public and mutable: setting it back
     * to null makes the next provideConnectionService call build a new service, which reads the
     * user id afresh.
     */
    var instance: ConnectionService? = null

    // Double-checked locking: the service is created only once
    fun provideConnectionService(context: Context): ConnectionService = instance ?: synchronized(ConnectionService::class.java) {
        // Second check inside the lock: a thread that waited while another thread built the
        // service finds instance already set and returns it instead of building a second one.
        instance ?: let {
            // All constructor arguments are fixed here, once: the user id read now from a freshly
            // built AuthDataSource, the shared NetworkSettings, the current global bus and a plain
            // Gson. Later calls keep returning this service even if the logged-in user or the bus
            // changes, until instance is cleared.
            val localInstance = ConnectionService(
                provideAuthDataSource(context).myUserId(),
                provideNetworkSettings(context),
                provideGlobalBus(),
                Gson()
            )
            // Stored before returning so that both the unlocked read and the locked second check
            // find it on every later call.
            instance = localInstance
            localInstance
        }
    }

    /**
     * Builds a new helper on each call, but passes it the weakly cached ColorGenerator. Helpers
     * created while that generator is still held therefore all share the same one.
     */
    fun provideCompositeImageHelper(context: Context): CompositeImageHelper {
        return CompositeImageHelper(provideColorGenerator(context))
    }

    /**
     * A lazy strong singleton kept in the notifications field further down. The repository gets
     * rxSchedulers and the default SharedPreferences of the first context passed; later contexts
     * are ignored. There is no lock here, so calls from separate threads are not serialized. All
     * notification use cases below, and provideLogout, receive this same repository.
     */
    private fun notificationDataSource(context: Context): NotificationsDataSource {
        val notifications = notifications ?: let {
            val local = NotificationsRepository(
                rxSchedulers,
                PreferenceManager.getDefaultSharedPreferences(context)
            )
            notifications = local
            local
        }
        return notifications
    }

    /**
     * Weak cache for the ChatUpdateManager, following the same pattern as colorGeneratorRef.
     */
    private var chatUpdateManagerRef: WeakReference<ChatUpdateManager>? = null

    /**
     * Shares the Injection monitor with provideColorGenerator, so the two never run at the same
     * time. A manager rebuilt after the old one was collected is a separate object, and any state
     * held by the collected one is not carried over.
     */
    @Synchronized
    fun provideChatUpdateManager() = chatUpdateManagerRef?.let {
        val cached = it.get()
        if (cached != null) {
            cached
        } else {
            val manager = ChatUpdateManager()
            chatUpdateManagerRef = WeakReference(manager)
            manager
        }
    } ?: let {
        val manager = ChatUpdateManager()
        chatUpdateManagerRef = WeakReference(manager)
        manager
    }

    /**
     * Builds a new MessageRepository on each call. InviteUserViaChat and GetUnreadMessages
     * therefore each get their own instance.
     */
    fun provideMessageDataSource(): MessageDataSource {
        return MessageRepository()
    }

    /**
     * Weak cache for the Fresco fetcher, following the same pattern as the two caches above.
     */
    private var frescoSmallCacheFetcherRef: WeakReference<FrescoSmallCacheFetcher>? = null

    fun provideFrescoSmallCacheFetcher() = frescoSmallCacheFetcherRef?.let {
        if (it.get() != null) {
            frescoSmallCacheFetcherRef!!.get()!!
        } else {
            val fetcher = FrescoSmallCacheFetcher()
            frescoSmallCacheFetcherRef = WeakReference(fetcher)
            fetcher
        }
    } ?: let {
        val fetcher = FrescoSmallCacheFetcher()
        frescoSmallCacheFetcherRef = WeakReference(fetcher)
        fetcher
    }

    /**
     * Wires a fresh users data source and a fresh message data source; the context argument is not
     * passed on.
     */
    fun provideInviteUserViaChat(context: Context): InviteUserViaChat {
        return InviteUserViaChat(
            provideUsersDataSource(),
            provideMessageDataSource()
        )
    }

    /**
     * Backing field for provideMessengerDataSource. Nothing in this object resets it once it is
     * set, so every messenger use case and provideLogout share the repository it holds.
     */
    private var messengerDataSource: MessengerDataSource? = null

    /**
     * The first caller's context is the one the repository keeps for good. The !! on return holds
     * on this path because the field was either just assigned or was already non-null, and nothing
     * here clears it.
     */
    private fun provideMessengerDataSource(context: Context): MessengerDataSource {
        if (messengerDataSource == null) {
            messengerDataSource = MessengerRepository(
                context,
                Gson(),
                rxSchedulers,
                provideNetworkSettings(context)
            )
        }

        return messengerDataSource!!
    }

    /**
     * Builds a new EventsRepository on the shared schedulers for each call, so the event use cases
     * below never share a repository through this object.
     */
    private fun provideEventDataSource(): EventDataSource {
        return EventsRepository(rxSchedulers)
    }

    fun provideGetMyEvents(): GetMyEvents {
        return GetMyEvents(provideEventDataSource())
    }

    fun provideGetPastEvents(): GetPastEvents {
        return GetPastEvents(provideEventDataSource())
    }

    fun provideGetNearEvents(): GetNearEvents {
        return GetNearEvents(provideEventDataSource())
    }

    fun provideGetInvitedEvents(): GetInvitedEvents {
        return GetInvitedEvents(provideEventDataSource())
    }

    fun provideChangeEventAttendanceStatus(): ChangeEventAttendanceStatus {
        return ChangeEventAttendanceStatus(provideEventDataSource())
    }


    /**
     * getSystemService returns a nullable value, and casting it to the non-null
     * NotificationManager type throws if it is null. Callers therefore get either a manager or an
     * exception, never null.
     */
    fun provideNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Storage for notificationDataSource. It is declared after the function that uses it, which
     * works because function bodies only run once the object has been fully initialized.
     */
    private var notifications: NotificationsDataSource? = null

    /**
     * LoadNotifications and FetchNotifications wrap the same repository instance as every other
     * notification use case in this object.
     */
    fun provideLoadNotifications(context: Context): LoadNotifications {
        return LoadNotifications(notificationDataSource(context))
    }

    fun provideFetchNotifications(context: Context): FetchNotifications {
        return FetchNotifications(notificationDataSource(context))
    }

    /**
     * Each call builds a new AnnouncementRepository on the shared schedulers, so the three
     * announcement use cases below each get their own.
     */
    private fun provideAnnouncementNetworkGateway(): AnnouncementsDataSource {
        return AnnouncementRepository(rxSchedulers)
    }

    fun provideGetAnnouncements(): GetAnnouncements {
        return GetAnnouncements(provideAnnouncementNetworkGateway())
    }

    fun provideGetGroupAnnouncements(): GetGroupAnnouncements {
        return GetGroupAnnouncements(provideAnnouncementNetworkGateway())
    }

    fun provideReadAnnouncement(): ReadAnnouncement {
        return ReadAnnouncement(provideAnnouncementNetworkGateway())
    }

    /**
     * AliasRepository takes no arguments, and each alias use case below gets a separate instance.
     */
    private fun provideAliasNetworkGateway(): AliasNetworkGateway {
        return AliasRepository()
    }

    fun provideGetGroupAlias(): GetGroupAlias {
        return GetGroupAlias(provideAliasNetworkGateway())
    }

    fun provideGetDudeAlias(): GetDudeAlias {
        return GetDudeAlias(provideAliasNetworkGateway())
    }

    fun provideGetFileAlias(): GetFileAlias {
        return GetFileAlias(provideAliasNetworkGateway())
    }

    /**
     * The upload, download, docs, temp-link and references use cases each get a new
     * FilesNetworkApi from provideFilesNetworkGateway.
     */
    fun provideUploadFiles(context: Context): UploadFiles {
        return UploadFiles(provideFilesNetworkGateway(context))
    }

    fun provideDownloadFile(context: Context): DownloadFile {
        return DownloadFile(provideFilesNetworkGateway(context))
    }

    /**
     * The context goes two ways: to provideNetworkSettings, which ignores it after its first call,
     * and directly to the new FilesNetworkApi, which receives the current one.
     */
    private fun provideFilesNetworkGateway(context: Context): FilesNetworkGateway {
        return FilesNetworkApi(
            rxSchedulers,
            provideNetworkSettings(context),
            context)
    }

    fun provideGetDocs(context: Context): GetDocs {
        return GetDocs(provideFilesNetworkGateway(context))
    }

    /**
     * Local user data goes through AuthDataSource and server calls go through AuthNetworkGateway.
     * Each auth provider wires whichever of the two its use case needs, and some wire both.
     */
    fun provideGetMyUser(context: Context): GetMyUser {
        return GetMyUser(provideAuthDataSource(context))
    }

    fun provideGetUserLoginData(context: Context): GetUserLoginData {
        return GetUserLoginData(provideAuthDataSource(context))
    }

    fun provideLoginByCompanion(context: Context): LoginByCompanion {
        return LoginByCompanion(provideAuthNetworkGateway(context))
    }

    fun provideSaveUserLoginData(context: Context): SaveUserLoginData {
        return SaveUserLoginData(provideAuthDataSource(context))
    }

    /**
     * Receives both auth paths, the singleton notification and messenger data sources, a fresh
     * publications data source, a fresh group-notifications data source and three base objects
     * built directly here with fixed string arguments. Because the notification and messenger
     * sources are the shared singletons, anything Logout does to them is seen by every other use
     * case holding them.
     */
    fun provideLogout(context: Context): Logout {
        return Logout(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            notificationDataSource(context),
            providePublicationsDataSource(context),
            provideBlockNotificationsDatasource(context),
            provideMessengerDataSource(context),
            GroupsBase("GROUPS_ALL"),
            NotificationsBase(),
            PublicationsBase("KEY_USER_PUBLICATIONS", "-1")
        )
    }

    /**
     * Each call builds a separate AuthRepository with its own plain Gson. The context is passed
     * straight through, unlike NetworkSettings, which keeps only the first context.
     */
    fun provideAuthDataSource(context: Context): AuthDataSource {
        return AuthRepository(
            context,
            Gson(),
            rxSchedulers
        )
    }

    fun provideSignUpInteractor(context: Context): RegisterUser {
        return RegisterUser(provideAuthNetworkGateway(context))
    }

    fun provideGetUnreadMessages(): GetUnreadMessages {
        return GetUnreadMessages(provideMessageDataSource())
    }

    /**
     * Backing field for provideNetworkSettings; it stays null until the first call.
     */
    private var networkSettings: NetworkSettings? = null

    /**
     * A lazy singleton with no lock: the first context wins and later ones are ignored. The auth
     * and files network APIs, the messenger repository and ConnectionService all reach this same
     * instance through here.
     */
    fun provideNetworkSettings(context: Context): NetworkSettings {
        return networkSettings ?: let {
            val settings = NetworkSettings(context)
            networkSettings = settings
            settings
        }
    }

    fun provideGooglePlayController(context: Context): GooglePlayController {
        return GooglePlayController(context)
    }

    /**
     * Builds a new AuthNetworkApi over the shared settings on each call, so every login, sign-up,
     * agreement and phone-confirmation use case gets its own.
     */
    private fun provideAuthNetworkGateway(context: Context): AuthNetworkGateway {
        return AuthNetworkApi(provideNetworkSettings(context), rxSchedulers)
    }

    fun providePhoneLoginInteractor(context: Context): LoginByPhone {
        return LoginByPhone(provideAuthNetworkGateway(context))
    }

    fun provideSignupExistingUser(context: Context): SignUpExisting {
        return SignUpExisting(provideAuthNetworkGateway(context))
    }

    /**
     * The SMS-code login gets three collaborators: the network gateway, the local auth store and
     * the users data source. provideEmailLoginInteractor below wires the same three.
     */
    fun provideAuthCodeInteractor(context: Context): LoginBySmsCode {
        return LoginBySmsCode(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource()
        )
    }

    /**
     * Internal, so it is visible only within this module. Each call builds a new UsersRepository
     * that takes only the shared schedulers, and no context.
     */
    internal fun provideUsersDataSource(): UsersDataSource {
        return UsersRepository(
            rxSchedulers
        )
    }

    fun provideEmailLoginInteractor(context: Context): LoginByEmail {
        return LoginByEmail(
            provideAuthNetworkGateway(context),
            provideAuthDataSource(context),
            provideUsersDataSource()
        )
    }

    fun provideGetAvailableCompanies(context: Context): GetAvailableCompanies {
        return GetAvailableCompanies(provideAuthNetworkGateway(context))
    }

    /**
     * The messenger use cases here all wrap the single MessengerRepository, so whichever of them
     * is built first fixes the context that repository holds.
     */
    fun provideGetSavedMessengerPushes(context: Context): GetSavedMessengerPushes {
        return GetSavedMessengerPushes(provideMessengerDataSource(context))
    }

    fun provideSaveMessengerPushes(context: Context): SaveMessengerPushes {
        return SaveMessengerPushes(provideMessengerDataSource(context))
    }

    fun provideObserveUnreadMessengerNotificationsCount(context: Context): ObserveUnreadMessengerNotificationsCount {
        return ObserveUnreadMessengerNotificationsCount(provideMessengerDataSource(context))
    }

    /**
     * Reads users through the users data source rather than the messenger singleton, unlike the
     * messenger use cases around it.
     */
    fun provideGetUsersInstalledMessenger(): GetUsersInstalledMessenger {
        return GetUsersInstalledMessenger(provideUsersDataSource())
    }

    fun provideIsMessengerInstalledCheck(context: Context): CheckIsMessengerInstalled {
        return CheckIsMessengerInstalled(provideMessengerDataSource(context))
    }

    fun provideGetMessengerPackage(context: Context): GetMessengerPackage {
        return GetMessengerPackage(provideMessengerDataSource(context))
    }

    fun provideGetAgreementText(context: Context): GetAgreementText {
        return GetAgreementText(provideAuthNetworkGateway(context))
    }

    fun provideAcceptUpdatedAgreement(context: Context): AcceptUpdatedAgreement {
        return AcceptUpdatedAgreement(provideAuthNetworkGateway(context))
    }

    fun provideAcceptRegistrationAgreement(context: Context): AcceptRegistrationAgreement {
        return AcceptRegistrationAgreement(provideAuthNetworkGateway(context))
    }

    fun provideCheckUserLoggedIn(context: Context): CheckUserLoggedIn {
        return CheckUserLoggedIn(provideAuthDataSource(context))
    }

    /**
     * BuildInfoRepository takes no arguments and is rebuilt for each GetBuildInfo.
     */
    private fun provideBuildInfoDateSource(): BuildInfoDataSource {
        return BuildInfoRepository()
    }

    fun provideGetBuildInfo(): GetBuildInfo {
        return GetBuildInfo(provideBuildInfoDateSource())
    }

    /**
     * GetCountryCodes and FilterCountryCodes each get their own CountryCodeRepository, so they
     * share nothing through this object.
     */
    fun provideGetCountryCodes(context: Context): GetCountryCodes {
        return GetCountryCodes(
            provideCountryCodeDataSource(context)
        )
    }

    fun provideFilterCountryCodes(context: Context): FilterCountryCodes {
        return FilterCountryCodes(
            provideCountryCodeDataSource(context)
        )
    }

    /**
     * Public, and each call builds a new repository with a plain Gson, the given context and the
     * shared schedulers.
     */
    fun provideCountryCodeDataSource(context: Context): CountryCodeDataSource {
        return CountryCodeRepository(context, Gson(), rxSchedulers)
    }

    /**
     * Builds a new GroupsRepository on each call, so the group use cases, including the
     * fullscreen-docs pair further down, never share one through this object.
     */
    fun provideGroupDataSource(context: Context): GroupsDataSource {
        return GroupsRepository(rxSchedulers, Gson(), context)
    }

    fun provideLogsDataSource(): LogsDataSource {
        return LogsRepository(rxSchedulers)
    }

    /**
     * LoadMyGroups is the only group use case that also gets an AuthDataSource.
     */
    fun provideLoadMyGroups(context: Context): LoadMyGroups {
        return LoadMyGroups(provideGroupDataSource(context), provideAuthDataSource(context))
    }

    fun provideChangeJoinGroup(context: Context): ChangeJoinGroupState {
        return ChangeJoinGroupState(provideGroupDataSource(context))
    }

    fun provideLoadGroup(context: Context): LoadGroup {
        return LoadGroup(provideGroupDataSource(context))
    }

    fun provideJoinGroup(context: Context): JoinGroup {
        return JoinGroup(provideGroupDataSource(context))
    }

    fun provideLoadAllGroups(context: Context): LoadAllGroups {
        return LoadAllGroups(provideGroupDataSource(context))
    }

    /**
     * Reads the default SharedPreferences of the given context and is rebuilt on each call.
     * notificationDataSource also reads the default preferences, but it keeps its first
     * repository.
     */
    fun provideBlockNotificationsDatasource(context: Context): GroupNotificationsDataSource {
        return GroupNotificationsRepository(
            PreferenceManager.getDefaultSharedPreferences(context),
            rxSchedulers
        )
    }

    fun provideBlockGroupNotification(context: Context): BlockGroupNotification {
        return BlockGroupNotification(provideBlockNotificationsDatasource(context))
    }

    fun provideUnblockGroupNotification(context: Context): UnblockGroupNotification {
        return UnblockGroupNotification(provideBlockNotificationsDatasource(context))
    }

    fun provideCurBlockGroupNotificationStatus(context: Context): GetGroupNotificationState {
        return GetGroupNotificationState(provideBlockNotificationsDatasource(context))
    }

    /**
     * The photo, video and file repositories take the Activity itself rather than a plain Context.
     * Each provider below builds a new one for whichever activity is passed in.
     */
    fun providePhotoDataSource(activity: Activity): PhotoDataSource {
        return PhotoRepository(activity)
    }

    fun provideVideoDataSource(activity: Activity): VideoDataSource {
        return VideoRepository(activity)
    }

    fun provideFileDataSource(activity: Activity): FileDataSource {
        return FileRepository(activity)
    }

    /**
     * Photo use cases for sharing, the camera and the gallery all go through
     * providePhotoDataSource; the video and file use cases below follow the same shape.
     */
    fun provideHandlePhotosFromSharing(activity: Activity): HandlePhotosFromSharing {
        return HandlePhotosFromSharing(
            providePhotoDataSource(
                activity
            )
        )
    }

    fun provideCompressVideosFromSharing(activity: Activity): CompressVideosFromSharing {
        return CompressVideosFromSharing(
            provideVideoDataSource(
                activity
            )
        )
    }

    fun provideHandleFileFromSharing(activity: Activity): HandleFileFromSharing {
        return HandleFileFromSharing(
            provideFileDataSource(
                activity
            )
        )
    }

    fun provideMakePhotoByCamera(activity: Activity): MakePhotoByCamera {
        return MakePhotoByCamera(
            providePhotoDataSource(
                activity
            )
        )
    }

    fun provideMakeVideoByCamera(activity: Activity): MakeVideoByCamera {
        return MakeVideoByCamera(
            provideVideoDataSource(
                activity
            )
        )
    }

    fun providePickPhotosFromGallery(activity: Activity): PickPhotosFromGallery {
        return PickPhotosFromGallery(
            providePhotoDataSource(
                activity
            )
        )
    }

    fun provideLoadPhotosFromGallery(activity: Activity): LoadPhotosFromGallery {
        return LoadPhotosFromGallery(
            providePhotoDataSource(
                activity
            )
        )
    }

    fun providePickVideosFromGallery(activity: Activity): PickVideosFromGallery {
        return PickVideosFromGallery(
            provideVideoDataSource(
                activity
            )
        )
    }

    fun providePickFileFromSystem(activity: Activity): PickFileFromGallery {
        return PickFileFromGallery(
            provideFileDataSource(
                activity
            )
        )
    }

    fun provideLoadVideosFromGallery(activity: Activity): LoadVideosFromGallery {
        return LoadVideosFromGallery(
            provideVideoDataSource(
                activity
            )
        )
    }

    /**
     * The users use cases here wrap a new UsersRepository built from schedulers only; the context
     * argument is not passed on.
     */
    fun provideLoadUsersUseCase(context: Context): LoadUsersUseCase {
        return LoadUsersUseCase(
            provideUsersDataSource()
        )
    }

    fun provideAutompleteUsersUseCase(context: Context): AutocompleteUsersUseCase {
        return AutocompleteUsersUseCase(
            provideUsersDataSource()
        )
    }

    fun provideGetGroupParticipants(context: Context): GetGroupParticipants {
        return GetGroupParticipants(provideUsersDataSource())
    }

    /**
     * Group creation and adding participants each get their own GroupsRepository built from the
     * given context.
     */
    fun provideCreateGroupUseCase(context: Context): CreateGroupUseCase {
        return CreateGroupUseCase(
            provideGroupDataSource(context)
        )
    }

    fun provideAddParticipantsUseCase(context: Context): AddParticipantsUseCase {
        return AddParticipantsUseCase(
            provideGroupDataSource(context)
        )
    }

    /**
     * EmailSettingsRepository takes no arguments, unlike SettingsRepository below, which needs a
     * context and the schedulers.
     */
    private fun provideEmailSettingsDataSource(): EmailSettingsDataSource {
        return EmailSettingsRepository()
    }

    fun provideSetEmailSettings(): SetEmailSettingsUseCase {
        return SetEmailSettingsUseCase(provideEmailSettingsDataSource())
    }

    fun provideGetEmailSettings(): GetEmailSettingsUseCase {
        return GetEmailSettingsUseCase(provideEmailSettingsDataSource())
    }

    /**
     * Rebuilt on each call, so the get and set settings use cases hold separate repositories over
     * the same context.
     */
    private fun provideSettingsDataSource(context: Context): SettingsDataSource {
        return SettingsRepository(context, rxSchedulers)
    }

    fun provideGetAllSettingsUseCase(context: Context): GetAllSettingsUseCase {
        return GetAllSettingsUseCase(provideSettingsDataSource(context))
    }

    fun provideSetAllSettingsUseCase(context: Context): SetAllSettingsUseCase {
        return SetAllSettingsUseCase(provideSettingsDataSource(context))
    }

    /**
     * Publication use cases that talk to the server each get a new PublicationsNetworkApi. It
     * takes only the schedulers, not NetworkSettings.
     */
    fun provideCreatePublicationUseCase(): CreatePublicationUseCase {
        return CreatePublicationUseCase(
            providePublicationsNetworkGateway()
        )
    }

    fun provideCreateBadgePublicationUseCase(): CreateBadgePublicationUseCase {
        return CreateBadgePublicationUseCase(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetUserPublications(): GetUserPublications {
        return GetUserPublications(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetGroupPublications(): GetGroupPublications {
        return GetGroupPublications(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetAllPublications(): GetAllPublications {
        return GetAllPublications(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetRecommendedPublications(): GetRecommendedPublications {
        return GetRecommendedPublications(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetPublicationsByTopicLabel(): GetPublicationsByTopicLabel {
        return GetPublicationsByTopicLabel(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetMyFollowingPublications(): GetMyFollowingPublications {
        return GetMyFollowingPublications(
            providePublicationsNetworkGateway()
        )
    }

    fun provideUpdateFeedType(): UpdateFeedType {
        return UpdateFeedType(
            providePublicationsNetworkGateway()
        )
    }

    fun provideDeletePublication(): DeletePublication {
        return DeletePublication(
            providePublicationsNetworkGateway()
        )
    }

    fun providePostLikeChange(): ChangePostLike {
        return ChangePostLike(
            providePublicationsNetworkGateway()
        )
    }

    fun provideCommentLikeChange(): ChangeCommentLike {
        return ChangeCommentLike(
            providePublicationsNetworkGateway()
        )
    }

    /**
     * Following a user and loading user info go through the users data source, even though these
     * use cases live with the publication classes.
     */
    fun provideFollowUser(context: Context): FollowUser {
        return FollowUser(
            provideUsersDataSource()
        )
    }

    fun provideGetUserInfo(context: Context): GetUser {
        return GetUser(
            provideUsersDataSource()
        )
    }

    fun provideGetPublication(): GetPublication {
        return GetPublication(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetMoreComments(): GetMoreComments {
        return GetMoreComments(
            providePublicationsNetworkGateway()
        )
    }

    fun provideGetPlainComment(): GetPlainComment {
        return GetPlainComment(
            providePublicationsNetworkGateway()
        )
    }

    fun provideDeleteComment(): DeleteComment {
        return DeleteComment(
            providePublicationsNetworkGateway()
        )
    }

    /**
     * Sending a comment also gets an AuthDataSource alongside the gateway; editing a comment below
     * is wired the same way.
     */
    fun provideAddPublicationComment(context: Context): SendPublicationComment {
        return SendPublicationComment(
            providePublicationsNetworkGateway(), provideAuthDataSource(context)
        )
    }

    fun provideEditPublicationComment(context: Context): EditPublicationComment {
        return EditPublicationComment(
            providePublicationsNetworkGateway(), provideAuthDataSource(context)
        )
    }

    fun provideChangePollVote(): ChangePollVote {
        return ChangePollVote(
            providePublicationsNetworkGateway()
        )
    }

    /**
     * Public, so other code can also build a gateway directly; each call returns a new instance.
     */
    fun providePublicationsNetworkGateway(): PublicationsNetworkGateway {
        return PublicationsNetworkApi(
            rxSchedulers
        )
    }

    /**
     * Edited-post drafts and the post start request type go through PublicationsDataSource, which
     * is built from a context, rather than through the network gateway.
     */
    fun provideGetEditedPost(context: Context): GetEditedPost {
        return GetEditedPost(providePublicationsDataSource(context))
    }

    fun provideSaveEditedPost(context: Context): SaveEditedPost {
        return SaveEditedPost(providePublicationsDataSource(context))
    }

    fun provideGetPostStartRequestType(context: Context): GetPostStartRequestType {
        return GetPostStartRequestType(providePublicationsDataSource(context))
    }

    fun provideSavePostStartRequestType(context: Context): SavePostStartRequestType {
        return SavePostStartRequestType(providePublicationsDataSource(context))
    }

    /**
     * Uses a Gson built by passing a GsonBuilder through
     * ThreeTenGsonAdapter.registerOffsetDateTime, unlike the plain Gson() given to the other
     * repositories in this object.
     */
    fun providePublicationsDataSource(context: Context): PublicationsDataSource {
        return PublicationsRepository(
            context,
            ThreeTenGsonAdapter.registerOffsetDateTime(GsonBuilder()).create(),
            rxSchedulers
        )
    }

    fun provideTopicsDataSource(): TopicsDataSource {
        return TopicsRepository(rxSchedulers)
    }

    fun provideAutocompleteTopicsUseCase(): AutocompleteTopicsUseCase {
        return AutocompleteTopicsUseCase(
            provideTopicsDataSource()
        )
    }

    /**
     * Calls provideWikiDataSource, declared further down, which builds a new WikiNetworkApi on
     * each call.
     */
    fun provideGetWiki(): GetWiki {
        return GetWiki(
            provideWikiDataSource()
        )
    }

    /**
     * Builds a new LastChosenFeedRepository from the given context on each call; the get and save
     * use cases below each get their own.
     */
    fun provideLastChosenFeedSource(context: Context): LastChosenFeedSource {
        return LastChosenFeedRepository(
            context,
            rxSchedulers
        )
    }

    fun provideGetLastChosenFeed(context: Context): GetLastChosenFeed {
        return GetLastChosenFeed(provideLastChosenFeedSource(context))
    }

    fun provideSaveLastChosenFeed(context: Context): SaveLastChosenFeed {
        return SaveLastChosenFeed(provideLastChosenFeedSource(context))
    }

    fun provideWikiDataSource(): WikiNetworkGateway {
        return WikiNetworkApi(
            rxSchedulers
        )
    }

    fun provideGroupAutoComplete(context: Context): GroupAutoComplete {
        return GroupAutoComplete(
            provideGroupDataSource(context)
        )
    }

    /**
     * Each call builds a new RewardRepository, so the two reward use cases never share one.
     */
    private fun provideRewardDataSource(): RewardsDataSource {
        return RewardRepository(rxSchedulers)
    }

    fun provideGetRewardsForSend(): GetRewardsForSend {
        return GetRewardsForSend(provideRewardDataSource())
    }

    fun provideGetReward(): GetRewardUseCase {
        return GetRewardUseCase(provideRewardDataSource())
    }

    /**
     * Needs the current user from AuthDataSource as well as the users data source.
     */
    fun provideGetMyFollowingUsers(context: Context): GetMyFollowingUsers {
        return GetMyFollowingUsers(provideUsersDataSource(), provideAuthDataSource(context))
    }

    /**
     * These count, read and push-registration use cases all share the singleton from
     * notificationDataSource, the same repository that provideLogout receives.
     */
    fun provideGetUnreadNotificationsCount(context: Context): GetUnreadNotificationsCount {
        return GetUnreadNotificationsCount(notificationDataSource(context))
    }

    fun provideObserveUnreadNotificationsCount(context: Context): ObserveUnreadNotificationsCount {
        return ObserveUnreadNotificationsCount(notificationDataSource(context))
    }

    fun provideReadAllNotification(context: Context): ReadAllNotification {
        return ReadAllNotification(notificationDataSource(context))
    }

    fun provideReadNotification(context: Context): ReadNotification {
        return ReadNotification(notificationDataSource(context))
    }

    fun provideRegisterDeviceForPushNotification(context: Context): RegisterDeviceForPushNotification {
        return RegisterDeviceForPushNotification(notificationDataSource(context))
    }

    fun provideUnRegisterDeviceForPushNotification(context: Context): UnregisterDeviceForPushNotification {
        return UnregisterDeviceForPushNotification(notificationDataSource(context))
    }

    fun provideIsDeviceRegisteredForPushNotification(context: Context): IsDeviceRegisteredForPushNotification {
        return IsDeviceRegisteredForPushNotification(notificationDataSource(context))
    }

    fun provideSetDeviceRegisteredStatusForPushNotification(context: Context): SetDeviceRegisteredStatusForPushNotification {
        return SetDeviceRegisteredStatusForPushNotification(notificationDataSource(context))
    }

    /**
     * The get and save fullscreen-docs use cases go through separate GroupsRepository instances
     * built from the given context.
     */
    fun provideGetLoadedDocsInFullscreen(context: Context): GetLoadedDocsInFullscreen {
        return GetLoadedDocsInFullscreen(provideGroupDataSource(context))
    }

    fun provideSaveLoadedDocsInFullscreen(context: Context): SaveLoadedDocsInFullscreen {
        return SaveLoadedDocsInFullscreen(provideGroupDataSource(context))
    }

    /**
     * These editing and repost use cases each get a new network gateway, just like the other
     * server-side publication calls.
     */
    fun provideGetPostWithPlainText(): GetPublicationWithPlainText {
        return GetPublicationWithPlainText(providePublicationsNetworkGateway())
    }

    fun provideEditPublication(): EditPublication {
        return EditPublication(providePublicationsNetworkGateway())
    }

    fun provideEditAnnouncement(): EditAnnouncement {
        return EditAnnouncement(providePublicationsNetworkGateway())
    }

    fun provideCreateRepostPublication(): CreateRepostPublication {
        return CreateRepostPublication(providePublicationsNetworkGateway())
    }

    /**
     * Gets its own FilesNetworkApi, built with the shared NetworkSettings and the given context.
     */
    fun provideGetTempFileLink(context: Context): GetTempFileLink {
        return GetTempFileLink(provideFilesNetworkGateway(context))
    }

    /**
     * Builds its FeedbackRepository through provideFeedbackDataSource, which is public and can
     * also be called directly.
     */
    fun provideFeedback(context: Context): SendFeedbackUseCase {
        return SendFeedbackUseCase(provideFeedbackDataSource(context))
    }

    fun provideFeedbackDataSource(context: Context): FeedbackDataSource {
        return FeedbackRepository(context, rxSchedulers)
    }

    fun provideRestorePassword(context: Context): RestorePassword {
        return RestorePassword(provideAuthNetworkGateway(context))
    }

    /**
     * Updating the phone goes through the users data source, while starting and completing the
     * phone confirmation below go through the auth network gateway.
     */
    fun provideUpdateMyPhone(context: Context): UpdateMyPhone {
        return UpdateMyPhone(provideUsersDataSource())
    }

    fun provideStartConfirmPhone(context: Context): StartConfirmPhone {
        return StartConfirmPhone(provideAuthNetworkGateway(context))
    }

    fun provideCompleteConfirmPhone(context: Context): CompleteConfirmPhone {
        return CompleteConfirmPhone(provideAuthNetworkGateway(context))
    }

    /**
     * Follows the same wiring as the other file use cases: a new FilesNetworkApi over the shared
     * settings.
     */
    fun getReferences(context: Context): GetReferences {
        return GetReferences(provideFilesNetworkGateway(context))
    }

    /**
     * News loading gets its own PublicationsNetworkGateway, like the other server-side publication
     * use cases.
     */
    fun provideLoadNews(): LoadNews {
        return LoadNews(providePublicationsNetworkGateway())
    }

    /**
     * Declared last but initialized while the object is created, before any provider can run. No
     * property initializer above reads it; an initializer placed above that did read it would see
     * it still null. Every provider that needs schedulers passes this one instance.
     */
    val rxSchedulers: RxSchedulersProvider = RxSchedulersProvider()
}
