/*
 * Presents the main publications feed: it picks which feed to show (recommended, own, all or
 * followed), shows a cached copy first and then loads fresh posts and announcements, pages further
 * posts on demand and runs delete, like, download and edit actions. Every background call is added
 * to subscriptions and its result handled on uiScheduler before it reaches the view. loadMoreUrl
 * and isNoMoreData hold the paging state that loadStartData, loadPublications and
 * reloadPublications share. Each fresh page is also written to publicationsBase, the cache
 * loadFromDatabase reads at start.
 */
package ru.brivavia.publications

import androidx.collection.LongSparseArray

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import ru.brivavia.announcements.GetAnnouncements
import ru.brivavia.auth.GetMyUser
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.files.DownloadFile
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class MainPublicationsListPresenter(private val view: View,
                                    private val getMyUser: GetMyUser,
                                    private val getUserPublications: GetUserPublications,
                                    private val getAllPublications: GetAllPublications,
                                    private val getMyFollowingPublications: GetMyFollowingPublications,
                                    private val getRecommendedPublications: GetRecommendedPublications,
                                    private val updateFeedType: UpdateFeedType,
                                    private val deletePublication: DeletePublication,
                                    private val changePostLike: ChangePostLike,
                                    changePollVote: ChangePollVote,
                                    private val getEditedPost: GetEditedPost,
                                    private val downloadFile: DownloadFile,
                                    private val savePostStartRequestType: SavePostStartRequestType,
                                    private val getPostStartRequestType: GetPostStartRequestType,
                                    private val getAnnouncements: GetAnnouncements,
                                    @UiThread private val uiScheduler: Scheduler
) : BasePublicationsPresenter(view, changePollVote, uiScheduler) {

    /**
     * Set once a response arrives with no loadMoreUrl; after that loadPublications makes no
     * request and hands the view an empty list.
     */
    private var isNoMoreData = false

    /**
     * Paging cursor passed to every feed request: null asks for the first page, and after a
     * response null means the feed is used up.
     */
    private var loadMoreUrl: String? = null
    /**
     * The setter persists each assignment through savePostStartRequestType, including the ones
     * that only restore the stored value at start, so one start() writes it twice.
     */
    internal var publicationsType = PublicationsType.RECOMMENDED
        private set(value) {
            field = value
            savePostStartRequestType()
        }
    lateinit var publicationsBase: PublicationsBase

    /**
     * Keyed by post id; a key is present while a like request for that post is running, and the
     * value itself is not read here.
     */
    private var likeChangeBlocks = LongSparseArray<Boolean>()

    /**
     * Both chains start together and run independently, so the cached list is usually shown first
     * and then replaced by the network result.
     */
    override fun start() {
        loadFromDatabase()
        loadStartData()
    }

    /**
     * getEditedPost takes no post id, so the emitted post is applied only if its id matches
     * postId; any other post is ignored.
     */
    fun changeClosedPublication(postId: Long, adapterPos: Int) {
        subscriptions += getEditedPost.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                               if (it.id == postId) {
                                   view.changePost(adapterPos, it)
                               }
                           }, Timber::e)
    }

    /**
     * Resets paging so the next request fetches the first page again; the cached copy is not
     * reloaded.
     */
    fun reloadStartData() {
        isNoMoreData = false
        loadMoreUrl = null
        view.clearReadMoreStates()
        loadStartData()
    }

    /**
     * The server is told about the new feed first; only on success does the view switch and the
     * list reload, so a failure leaves the current feed in place.
     */
    fun handlePublicationsTypeUpdate(publicationsType: PublicationsType) {
        subscriptions += updateFeedType.execute(UpdateFeedType.Params(publicationsType.toCanonicalName()))
                .observeOn(uiScheduler)
                .subscribe({
                               view.updatePublicationsType(publicationsType)
                               reloadPublications(publicationsType)
                           }, ::processError)
    }

    /**
     * Assigning publicationsType here also saves it, and the new PublicationsBase is keyed by the
     * feed's canonical name, so each feed type keeps its own cache.
     */
    private fun reloadPublications(publicationsType: PublicationsType) {
        this.publicationsType = publicationsType
        publicationsBase = PublicationsBase("KEY_MAIN_PUBLICATIONS",
                                            publicationsType.toCanonicalName())
        isNoMoreData = false
        loadMoreUrl = null
        loadPublications()
    }

    /**
     * Shows whatever is cached for the stored feed type with isOffline true and no announcement
     * data; errors are only logged.
     */
    private fun loadFromDatabase() {
        subscriptions += getPostStartRequestType.execute(null)
                .flatMap {
                    publicationsType = PublicationsType.parse(it)
                    // publicationsBase is lateinit and is assigned only here, in loadStartData and
                    // in reloadPublications.
                    // loadPublications before either runs fails with
                    // UninitializedPropertyAccessException.
                    publicationsBase = PublicationsBase("KEY_MAIN_PUBLICATIONS",
                                                        publicationsType.toCanonicalName())
                    getMyUser.execute(null)
                }
                .flatMap { user ->
                    myUser = user
                    getOfflinePublications()
                }
                .observeOn(uiScheduler)
                .subscribe({
                               Timber.i("Loaded offline publications")

                               view.onStartDataLoaded(myUser, it.posts ?: listOf(), publicationsType, null, null, true)
                           }, Timber::e)

    }

    /**
     * Reads the stored feed type, loads the user, then fetches announcements and the first page
     * together; zip fails as a whole if either request fails, and the error goes to processError.
     */
    private fun loadStartData() {
        subscriptions += getPostStartRequestType.execute(null)
                .flatMap {
                    publicationsType = PublicationsType.parse(it)
                    publicationsBase = PublicationsBase("KEY_MAIN_PUBLICATIONS",
                                                        publicationsType.toCanonicalName())
                    getMyUser.execute(null)
                }
                .flatMap { user ->
                    myUser = user

                    Single.zip(getAnnouncements.execute(GetAnnouncements.Params()),
                               getPublications(),
                               BiFunction<List<AnnouncementSource>, PostsData, Pair<List<AnnouncementSource>, PostsData>> { sources, publications -> sources to publications })
                }
                .observeOn(uiScheduler)
                .subscribe({
                               // A first page without a next link already marks the feed as
                               // exhausted.
                               loadMoreUrl = it.second.loadMoreUrl
                               if (loadMoreUrl == null) {
                                   isNoMoreData = true
                               }

                               // The last source without a group holds the admin announcements
                               val groupSource = it.first.lastOrNull { it.groupDetail == null }
                               // Sources with a group go to the view as sources, while the admin
                               // source's announcements go in the stories slot.
                               val groupSources = it.first.filter { it.groupDetail != null }
                               Timber.i("Admin: ${groupSource?.announcements}")
                               Timber.i("GroupSources: ${it.first}")

                               view.onStartDataLoaded(myUser,
                                                      it.second.posts ?: listOf(),
                                                      publicationsType,
                                                      groupSources,
                                                      groupSource?.announcements,
                                                      false)
                               // The fresh first page overwrites the cached one for this feed
                               // type.
                               publicationsBase.savePublicationsResponse(it.second).subscribe()
                           }, ::processError)
    }

    /**
     * Called for the next page; it reads loadMoreUrl, so it continues from wherever the previous
     * response stopped.
     */
    fun loadPublications() {
        if (isNoMoreData) {
            view.showMorePublications(listOf())
            return
        }

        subscriptions += getPublications()
                .observeOn(uiScheduler)
                .subscribe({
                               loadMoreUrl = it.loadMoreUrl

                               if (loadMoreUrl == null) {
                                   isNoMoreData = true
                               }

                               view.showMorePublications(it.posts ?: listOf())
                               // Each later page is also written to the cache for this feed type.
                               publicationsBase.savePublicationsResponse(it).subscribe()
                           }, ::processError)
    }

    fun deletePublication(postId: Long, adapterPos: Int) {
        subscriptions += deletePublication.execute(DeletePublication.Params(postId))
                .observeOn(uiScheduler)
                .subscribe({
                               view.deletePublication(adapterPos)
                           }, ::processError)
    }

    /**
     * Optimistic like toggle: the view changes at once and is reverted if the request fails. A
     * post id still in likeChangeBlocks means a request is running, so repeated taps are dropped.
     */
    fun changeLikeState(post: Post, adapterPos: Int) {
        if (likeChangeBlocks.indexOfKey(post.id) >= 0) {
            return
        }
        likeChangeBlocks.put(post.id, true)

        // The current state is read before any change, so it describes what the request must undo.
        // For example, true means the view turns to unliked and ChangePostLike receives true.
        val isLiked = LikesProcessor.isLikedByMe(myUser.id, post)
        val newPost = changeViewLikeState(post, adapterPos, isLiked)

        subscriptions += changePostLike.execute(ChangePostLike.Params(isLiked, post))
                .observeOn(uiScheduler)
                .doAfterTerminate {
                    // doAfterTerminate runs after both success and error, so the id is handed to
                    // removeChangeBlock either way and the post accepts taps again.
                    removeChangeBlock(likeChangeBlocks, post.id)
                }
                .subscribe({

                           }, {
                               Timber.e(it)
                               // Reverts from newPost, the changed copy, by passing the opposite
                               // flag. For example, with isLiked true the view first went to
                               // unliked, and here it goes back to liked.
                               changeViewLikeState(newPost, adapterPos, !isLiked)
                           })
    }

    /**
     * The third argument to proceedLikeChange is the negation of isLiked, the state the post
     * should show afterwards; the copy replaces the post at adapterPos.
     */
    private fun changeViewLikeState(post: Post, adapterPos: Int, isLiked: Boolean): Post {
        val newPost = post.copy(likes = LikesProcessor.proceedLikeChange(myUser, post, !isLiked))
        view.changePost(adapterPos, newPost)
        return newPost
    }

    /**
     * Success needs no view update; failures go to processError.
     */
    fun downloadFile(sourceUrl: String, filename: String) {
        subscriptions += downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe({

                           }, ::processError)
    }

    /**
     * Builds the request for the current feed type, passing the paging cursor. MY also reads
     * myUser.id, which loadStartData assigns before it first calls this.
     */
    private fun getPublications(): Single<PostsData> {
        return when (publicationsType) {
            PublicationsType.RECOMMENDED -> getRecommendedPublications.execute(GetRecommendedPublications.Params(loadMoreUrl))
            PublicationsType.MY -> getUserPublications.execute(GetUserPublications.Params(myUser.id, loadMoreUrl))
            PublicationsType.ALL -> getAllPublications.execute(GetAllPublications.Params(loadMoreUrl))
            PublicationsType.FOLLOWING -> getMyFollowingPublications.execute(GetMyFollowingPublications.Params(
                    loadMoreUrl))
        }
    }

    /**
     * Reads the cache for the feed type that publicationsBase was last built for.
     */
    private fun getOfflinePublications(): Single<PostsData> {
        return publicationsBase.getPublicationsResponse()
    }

    /**
     * Stores the feed type's id, which getPostStartRequestType returns and PublicationsType.parse
     * reads at the next start; failures are only logged.
     */
    private fun savePostStartRequestType() {
        subscriptions += savePostStartRequestType.execute(SavePostStartRequestType.Params(
                publicationsType.id))
                .observeOn(uiScheduler)
                .subscribe({

                           }, Timber::e)
    }

    /**
     * The screen this presenter drives; onStartDataLoaded receives both the cached result with
     * isOffline true and the network result with isOffline false.
     */
    interface View : BasePublicationsPresenter.View {

        fun showMorePublications(publications: List<Post>)
        fun onStartDataLoaded(user: User,
                              publications: List<Post>,
                              publicationsType: PublicationsType,
                              sources: List<AnnouncementSource>?,
                              stories: List<Announcement>?,
                              isOffline: Boolean)

        fun clearReadMoreStates()
        fun changePost(adapterPos: Int, post: Post)
        fun deletePublication(adapterPos: Int)

        fun loadSourcesAndStories(sources: List<AnnouncementSource>?, stories: List<Announcement>?)
        fun updatePublicationsType(publicationsType: PublicationsType)
    }

}
