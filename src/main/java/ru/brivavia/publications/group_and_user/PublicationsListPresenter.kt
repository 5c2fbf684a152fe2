/*
 * Drives a list of publications for one user, one group, one topic label, or the news feed,
 * depending on which constructor argument is set. The start method shows the locally cached copy
 * from PublicationsBase and then asks the network for the first page, each time resolving myUser
 * first. The isStartDataLoaded flag keeps a late cache result from replacing the fresh page.
 * Paging follows loadMoreUrl, and a null URL marks the end. Likes change on screen before the
 * request; a per-post block stops repeat taps, and the change is reverted on failure.
 */
package ru.brivavia.publications.group_and_user

import androidx.collection.LongSparseArray

import io.reactivex.Scheduler
import io.reactivex.Single

import ru.brivavia.auth.GetMyUser
import ru.brivavia.data.databases.PublicationsBase
import ru.brivavia.files.DownloadFile
import ru.brivavia.publications.BasePublicationsPresenter
import ru.brivavia.publications.ChangePollVote
import ru.brivavia.publications.ChangePostLike
import ru.brivavia.publications.DeletePublication
import ru.brivavia.publications.GetEditedPost
import ru.brivavia.publications.GetGroupPublications
import ru.brivavia.publications.GetPublicationsByTopicLabel
import ru.brivavia.publications.GetUserPublications
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.LoadNews
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class PublicationsListPresenter(
        private val view: View,
        private val getMyUser: GetMyUser,
        private val getUserPublications: GetUserPublications,
        private val getGroupPublications: GetGroupPublications,
        private val getPublicationsByTopicLabel: GetPublicationsByTopicLabel,
        private val loadNews: LoadNews,
        private val deletePublication: DeletePublication,
        private val changePostLike: ChangePostLike,
        changePollVote: ChangePollVote,
        private val getEditedPost: GetEditedPost,
        private val downloadFile: DownloadFile,
        @UiThread private val uiScheduler: Scheduler,
        private val userId: Long? = null,
        private val groupId: Long? = null,
        private val label: String? = null,
        private val isNews: Boolean)
    : BasePublicationsPresenter(view, changePollVote, uiScheduler) {

    interface View : BasePublicationsPresenter.View {

        fun showMorePublications(publications: List<Post>)

        fun changePost(position: Int, post: Post)

        fun showLoadingDialog()
        fun dismissLoadingDialog()

        fun onPublicationDeleted(position: Int)

        fun clearReadMoreStates()

        fun onStartDataLoaded(user: User, publications: List<Post>)
    }

    // Key and id under which the offline copy of this list is stored
    private val publicationsKey: String
        get() = when {
            userId != null -> "KEY_USER_PUBLICATIONS"
            groupId != null -> "KEY_GROUP_PUBLICATIONS"
            else -> "KEY_TOPICS_PUBLICATIONS"
        }

    /**
     * Uses the same priority as the key: userId, then groupId, then label. With only isNews set,
     * label.toString() yields "null" and the key falls to the topics key.
     */
    private val publicationsId: String
        get() = userId?.toString() ?: groupId?.toString() ?: label.toString()

    /**
     * Built once when the presenter is created from the two getters above, so the cache slot is
     * fixed for the presenter's lifetime.
     */
    private var publicationsBase = PublicationsBase(publicationsKey, publicationsId)

    private var isNoMoreData = false
    private var isStartDataLoaded = false
    private var loadMoreUrl: String? = null

    /**
     * Holds the ids of posts whose like request is still running; only the presence of a key
     * matters.
     */
    private var likeChangeBlocks = LongSparseArray<Boolean>()

    override fun start() {
        // Cleared before both loads start so the cache result may show until the network result
        // arrives.
        isStartDataLoaded = false
        loadFromDatabase()
        loadStartData()
    }

    /**
     * The edited post is applied only when its id matches publicationId; any other post is
     * ignored.
     */
    fun changeClosedPublication(publicationId: Long, position: Int) {
        subscriptions.add(getEditedPost.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    if (it.id == publicationId) {
                        view.changePost(position, it)
                    }
                }, Timber::e))
    }

    fun reloadPublications() {
        isNoMoreData = false
        // With loadMoreUrl null, loadStartData asks for the first page again.
        loadMoreUrl = null

        view.clearReadMoreStates()
        loadStartData()
    }

    /**
     * A null next URL means the last page was reached, so later loadMorePublications calls make no
     * request.
     */
    private fun proceedLoadMoreUrl(loadMoreUrl: String?) {
        this.loadMoreUrl = loadMoreUrl
        if (loadMoreUrl == null) {
            isNoMoreData = true
        }
    }

    /**
     * myUser is set before the cache is read because onStartDataLoaded needs it. Nothing is shown
     * if the cache is empty or the network page already arrived.
     */
    private fun loadFromDatabase() {
        subscriptions.add(getMyUser.execute(null)
                .flatMap {
                    myUser = it
                    getOfflinePosts()
                }
                .observeOn(uiScheduler)
                .subscribe(
                        {
                            val publications = it.posts ?: emptyList()
                            if (publications.isNotEmpty() && !isStartDataLoaded)
                                view.onStartDataLoaded(myUser, publications)
                        },
                        ::processError))
    }

    private fun loadStartData() {
        subscriptions.add(getMyUser.execute(null)
                .flatMap {
                    myUser = it
                    getPosts()
                }
                .observeOn(uiScheduler)
                .subscribe({ data ->
                    isStartDataLoaded = true
                    // Set before the view update, so a scroll triggered by it already sees the
                    // next URL.
                    proceedLoadMoreUrl(data.loadMoreUrl)

                    val publications = data.posts ?: emptyList()
                    if (publications.isEmpty()) {
                        view.showEmpty()
                    } else {
                        view.onStartDataLoaded(myUser, publications)
                    }

                    // Every fetched response is handed to the cache, so the next start can show it
                    // offline.
                    publicationsBase.savePublicationsResponse(data).subscribe()
                }, ::processError))
    }

    fun loadMorePublications() {
        // The view still gets an empty result so it hears back for every load-more request.
        if (isNoMoreData) {
            view.showMorePublications(emptyList())
            return
        }

        // If this runs before the first page sets loadMoreUrl, the null URL requests the first
        // page.
        subscriptions.add(getPosts(loadMoreUrl)
                .observeOn(uiScheduler)
                .subscribe({ data ->
                    proceedLoadMoreUrl(data.loadMoreUrl)

                    val publications = data.posts ?: emptyList()
                    view.showMorePublications(publications)

                    publicationsBase.savePublicationsResponse(data).subscribe()
                }, ::processError))
    }

    private fun getOfflinePosts(): Single<PostsData> {
        return publicationsBase.getPublicationsResponse()
    }

    /**
     * Picks the source in order userId, groupId, label, news. If none is set, the exception is
     * thrown right away, not delivered through the Single.
     */
    private fun getPosts(loadMoreUrl: String? = null): Single<PostsData> {
        return userId?.let {
            getUserPublications.execute(GetUserPublications.Params(it, loadMoreUrl))

        } ?: groupId?.let {
            getGroupPublications.execute(GetGroupPublications.Params(it, loadMoreUrl))

        } ?: label?.let {
            getPublicationsByTopicLabel.execute(GetPublicationsByTopicLabel.Params(it, loadMoreUrl))

        } ?: if (isNews) {
            loadNews.execute(LoadNews.Params(loadMoreUrl))

        } else {
            throw IllegalArgumentException("userId / groupId / label / isNews is required")
        }
    }

    fun deletePublication(publicationId: Long, position: Int) {
        view.showLoadingDialog()
        // The loading dialog is dismissed after both success and error, since doAfterTerminate
        // runs in either case.
        subscriptions.add(deletePublication.execute(DeletePublication.Params(publicationId))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe({ view.onPublicationDeleted(position) }, ::processError))
    }

    fun changeLikeState(post: Post, position: Int) {
        // A second tap on the same post while its request runs is ignored; the block is removed
        // after the request ends either way.
        if (likeChangeBlocks.indexOfKey(post.id) >= 0) return
        likeChangeBlocks.put(post.id, true)

        val isMyLiked = LikesProcessor.isLikedByMe(myUser.id, post)

        // The view changes before the server answers. newPost is kept so a failure can be undone
        // from the shown state.
        val newPost = changeViewLikeState(post, position, isMyLiked)

        subscriptions.add(changePostLike.execute(ChangePostLike.Params(isMyLiked, post))
                .observeOn(uiScheduler)
                .doAfterTerminate {
                    removeChangeBlock(likeChangeBlocks, post.id)
                }
                .subscribe({ }, { e ->
                    Timber.e(e)
                    // Passing !isMyLiked with newPost flips the like back. For example, a liked
                    // post (true) was unliked on screen, and this call restores the like.
                    changeViewLikeState(newPost, position, !isMyLiked)
                }))
    }

    private fun changeViewLikeState(post: Post, position: Int, isMyLiked: Boolean): Post {
        // The third argument is the state after the change. A post liked by me (true) passes false
        // here.
        val likes = LikesProcessor.proceedLikeChange(myUser, post, !isMyLiked)

        val newPost = post.copy(likes = likes)
        view.changePost(position, newPost)

        return newPost
    }

    /**
     * On success the view is not told anything; only errors reach processError.
     */
    fun downloadFile(sourceUrl: String, filename: String) {
        subscriptions.add(downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe({ }, ::processError))
    }
}
