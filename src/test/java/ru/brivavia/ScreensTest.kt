package ru.brivavia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.Single
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.about.AboutActivity
import ru.brivavia.about.licenses.LicensesActivity
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.announcements.GetAnnouncements
import ru.brivavia.auth.AcceptRegistrationAgreement
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.GetAgreementText
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.companion.CompanionAuthActivity
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.phone.companies.SelectCompanyActivity
import ru.brivavia.auth.phone.countries.CountriesCodesActivity
import ru.brivavia.auth.restore.RestorePasswordActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.chats.single.selection.ChatSelectionActivity
import ru.brivavia.chat.chats.single.settings.edit.RenameChatActivity
import ru.brivavia.chat.chats.single.settings.participants.ChatParticipantsActivity
import ru.brivavia.chat.share.ShareActivity
import ru.brivavia.clearer.DataClearActivity
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.debug.DebugActivity
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.event.list.EventListType
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.event.my.EventsMyActivity
import ru.brivavia.event.participants.ParticipantsActivity
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.event.type.EventsTypeActivity
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.fullscreenimage.docs.FullscreenDocsActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.GroupFolderActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.group.modify.ModifyGroupActivity
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.main.post.EditPostActivity
import ru.brivavia.main.profile.EditProfileActivity
import ru.brivavia.main.profile.reward.RewardInfoActivity
import ru.brivavia.main.settings.SettingsActivity
import ru.brivavia.main.settings.email.EmailSettingsActivity
import ru.brivavia.main.settings.notifications.NotificationsBlockActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.profile.user.badge.GiveThanksActivity
import ru.brivavia.publications.announcements.AnnouncementViewActivity
import ru.brivavia.publications.by_label.PublicationsListByLabelActivity
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.publications.publication.photo.AttachPhotoActivity
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.publications.publication.user.PickUserActivity
import ru.brivavia.publications.publication.user.toViewModel
import ru.brivavia.publications.video.VideoPlayerActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.references.WebViewActivity
import ru.brivavia.splash.SplashActivity
import ru.team.R

/**
 * Every screen of the manifest opens on its own, from the intent the app builds for it with the stand-in's seed ids,
 * and shows its views: a text it loads or always shows. (EmptyMediaActivity has no views: the photo, video and file
 * repositories start it for the system pickers with an intent only they build.)
 */
class ScreensTest : AppTest() {

    /** A screen, a text it must show once laid out (null: any content), and the intent the app builds for it. */
    private class Screen(val name: String, val shows: String?, val routes: Boolean = false, val intent: () -> Intent)

    private val app get() = RuntimeEnvironment.getApplication()
    private val base get() = server.baseUrl

    /** Runs [single] to its end while the main looper keeps running (the app's chains may post to it). */
    private fun <T : Any> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        waitUntil("a server answer") { result != null || error != null }
        return result ?: throw error!!
    }

    private fun logIn() = await(Injection.provideEmailLoginInteractor(app).execute(LoginByEmail.Params(
        NetworkSettings.Connection.getBaseCoreUrl(app.packageName), "ivanov@brivavia.example", "123456")).toSingleDefault(Unit))

    /** Opens each screen, waits until it shows what it should, draws it, and lists those that don't. */
    private fun check(screens: List<Screen>) {
        val failed = ArrayList<String>()
        for (s in screens) try {
            while (shadowOf(app).nextStartedActivity != null) Unit
            val before = ShadowDialog.getLatestDialog()
            val intent = s.intent()
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            var activity: Activity = Robolectric.buildActivity(cls, intent).setup().get()
            // A screen that only routes (a deep link, the launcher) is judged by the screen it opens
            if (s.routes) activity = next(activity)
            // A screen without views of its own asks in a dialog
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val dialog = { ShadowDialog.getLatestDialog()?.takeIf { it !== before && content.childCount == 0 } }
            val shown = { dialog()?.let { shownTexts(it.window!!.decorView) } ?: texts(activity) }
            try {
                waitUntil("${s.name} to show ${s.shows}") {
                    (dialog() != null || content.childCount > 0 && content.getChildAt(0).height > 0) &&
                        (s.shows == null || shown().any { s.shows in it })
                }
            } finally {
                println("${s.name} (${activity.javaClass.simpleName}): ${shown()} -> ${snapshot(activity, "screen-${s.name}")}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            failed += "${s.name}: $e"
        }
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }

    private fun shownTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun loginScreens() {
        val version = MainApp.getVersion()
        fun loginByPhone(phone: String) = await(Injection.providePhoneLoginInteractor(app).execute(LoginByPhone.Params(phone, null, null, version)))
        val sms = loginByPhone("+79990000002") as AuthState.GetToken
        // Ольга is in the directory but has not signed up: the server sends her to the rules, then to the sign-up
        val rules = (loginByPhone("+79990000004") as AuthState.GoToAcceptPolicy).url
        val accept = await(Injection.provideGetAgreementText(app).execute(GetAgreementText.Params(rules))).acceptUrl
        val signUp = (await(Injection.provideAcceptRegistrationAgreement(app).execute(AcceptRegistrationAgreement.Params("+79990000004", accept))) as AuthState.SkipRegistration).url
        check(listOf(
            Screen("phone-login", "Получить код") { PhoneLoginActivity.createIntent(app) },
            Screen("phone-signup-existing", "Введите код", routes = true) { PhoneLoginActivity.createIntentForSignUpExisting(app, "+79990000004", true, signUp) },
            Screen("email-login", "Забыли пароль?") { EmailLoginActivity.createIntent(app) },
            Screen("auth-code", "Введите код") { AuthCodeActivity.createIntent(app, sms.url, sms.confirmationId) },
            Screen("select-company", "Бривавиа") { SelectCompanyActivity.createIntent(app, "+79990000001") },
            Screen("countries", "Россия") { CountriesCodesActivity.createIntent(app) },
            Screen("restore-password", "Восстановить пароль") { RestorePasswordActivity.withAuthData(app, base, "ivanov@brivavia.example") },
            Screen("register", "Готово") { RegisterUserActivity.createIntent(app, signUp, "+79990000004", true) },
            Screen("agreement", "Правила") { AgreementActivity.createIntent(app, true, "+79990000004", rules) },
            Screen("fail-auth", "Не удалось войти") { FailActivity.createIntentFromAuth(app) },
            Screen("fail-sms", "Проблема со входом") { FailActivity.createIntentFromSms(app) },
            Screen("feedback", "+79990000001") { FeedbackActivity.createIntent(app, "+79990000001") },
        ))
    }

    @Test
    fun screensOfASignedInUser() {
        logIn()
        val chats = await(RestApi.prepareRequest(RestApi.createService(MessagesService::class.java).getActiveChats())).data!!
        val chat = chats.first { it.id == 600L }
        val events = await(Injection.provideGetNearEvents().execute(null))
        val event = events.flatMap { y -> y.months.flatMap { it.events } }.first()
        val members = await(Injection.provideGetGroupParticipants(app).execute(GetGroupParticipants.Params(10, null))).users.map { it.toViewModel() }
        val stories = await(Injection.provideGetAnnouncements().execute(GetAnnouncements.Params())).flatMap { it.announcements }
        val photo = FullscreenData("${base}api/v2/files/get/f-office", fileId = "f-office", fileName = "Новый офис.png")
        check(listOf(
            Screen("splash", null, routes = true) { SplashActivity.createIntent(app) },
            Screen("main", "Новый офис") { MainActivity.createIntent(app) },
            Screen("onboarding", "Далее") { OnboardingActivity.createIntent(app) },
            Screen("deeplink-group", "Продажи", routes = true) { DeeplinksActivity.createIntent(app, Uri.parse("${base}Groups/sales")) },
            Screen("group", "Продажи") { GroupActivity.createIntent(app, 10) },
            Screen("group-folder", "Шаблон презентации") { GroupFolderActivity.createIntent(app, 400, "Презентации") },
            Screen("wiki", "Регламент релизов") { WikiActivity.createIntent(app, 300, "Регламент релизов") },
            Screen("group-create", "Тип группы") { ModifyGroupActivity.create(app) },
            Screen("group-edit", null) { ModifyGroupActivity.edit(app, 10) },
            Screen("add-participant", "Алексей Смирнов") { AddParticipantActivity.navigate(app, true, ArrayList(members)) },
            Screen("user-profile", "Мария") { UserProfileActivity.createIntent(app, 2) },
            Screen("give-thanks", "Профессионал") { GiveThanksActivity.createIntent(app, 2, "Мария Петрова") },
            Screen("reward", "Спасибо") { RewardInfoActivity.createIntent(app, 1) },
            Screen("edit-profile", "Иван") { EditProfileActivity.createIntent(app) },
            Screen("settings", "Push-уведомления") { SettingsActivity.createIntent(app) },
            Screen("email-settings", "Мне ответили") { Intent(app, EmailSettingsActivity::class.java) },
            Screen("notifications-block", "Нравится моя публикация") { Intent(app, NotificationsBlockActivity::class.java) },
            Screen("publication", "дизайн") { PublicationActivity.createIntent(app, 100) },
            Screen("label", "дизайн") { Intent(Intent.ACTION_VIEW, Uri.parse("brivavia://label/дизайн"), app, PublicationsListByLabelActivity::class.java) },
            Screen("new-post", "Опубликовать в группе") { EditPostActivity.createPost(app) },
            Screen("edit-post", "Футбол") { EditPostActivity.editPost(app, 107) },
            Screen("attach-photo", "Сделать фото") { AttachPhotoActivity.getIntent(app) },
            Screen("pick-topic", null) { PickTopicActivity.navigate(app) },
            Screen("pick-user", "Мария Петрова") { PickUserActivity.navigate(app) },
            Screen("group-list", "Продажи") { GroupListActivity.forPublishInGroup(app) },
            Screen("announcement", "Новый офис") { AnnouncementViewActivity.toSingleAnnouncement(stories.first(), app) },
            Screen("announcements", "Новый офис") { AnnouncementViewActivity.toAnnouncementsList(stories, app) },
            Screen("fullscreen", null) { FullScreenActivity.createIntent(app, listOf(photo)) },
            Screen("fullscreen-docs", "Новый офис.png") { FullscreenDocsActivity.createIntent(app, listOf(photo)) },
            Screen("video", null) { VideoPlayerActivity.show(app, "f-football", "${base}api/v2/files/get/f-football", null, null) },
            Screen("events", "Приглашения") { EventsListActivity.createIntent(app) },
            Screen("events-my", event.title) { EventsMyActivity.createIntent(app, ArrayList(listOf(event))) },
            Screen("events-near", event.title) { EventsTypeActivity.createIntent(app, events, EventListType.NEAR) },
            Screen("event", event.title) { SingleEventActivity.createIntent(app, event) },
            Screen("event-participants", members.first().name) { ParticipantsActivity.createIntent(app, ArrayList(members), ParticipantsType.SURE) },
            Screen("chat", "Новые сообщения") { SingleChatActivity.openChat(app, chat) },
            Screen("chat-selection", "Команда продаж") { ChatSelectionActivity.getIntent(app, true) },
            Screen("chat-rename", "Команда продаж") { RenameChatActivity.getIntent(app, chats.first { it.id == 601L }) },
            Screen("chat-participants", "Алексей Смирнов") { ChatParticipantsActivity.getIntent(app, chats.first { it.id == 601L }) },
            Screen("share", null) { ShareActivity.createIntent(app) },
            Screen("references", "Сервисы") { ReferencesActivity.createIntent(app) },
            Screen("web-view", "Заявка на отпуск") { WebViewActivity.createIntent(app, "Заявка на отпуск", "${base}CustomForm/7", null, null, null, 1) },
            Screen("companion-auth", "Иван Иванов") { Intent(app, CompanionAuthActivity::class.java) },
            Screen("about", "Лицензии") { Intent(app, AboutActivity::class.java) },
            Screen("licenses", "RxJava") { LicensesActivity.createIntent(app) },
            Screen("debug", "Последние 10 логов") { DebugActivity.createIntent(app) },
            Screen("data-clear", app.getString(R.string.clear_data_clear_button)) { DataClearActivity.createIntent(app) },
        ))
    }
}
