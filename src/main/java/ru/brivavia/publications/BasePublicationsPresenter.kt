/*
 * Base presenter that changes the user's poll vote optimistically: it updates the local poll state
 * and the view first, then runs ChangePollVote, and on failure applies the same change again to
 * undo it. voteChangeBlocks holds one entry per post with a request in flight, cleared on the UI
 * scheduler when the request ends. myUser is lateinit, so it must be set before any vote or author
 * check runs. Errors are logged and shown to the view unless the message contains "paper".
 */
package ru.brivavia.publications

import androidx.collection.LongSparseArray
import io.reactivex.Scheduler
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.Locale
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

abstract class BasePublicationsPresenter constructor(
    private val view: View,
    private val changePollVote: ChangePollVote,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {
    /**
     * Хранит айди постов, ответы на опросы которых сейчас меняются
     */
    protected var voteChangeBlocks = LongSparseArray<Boolean>()

    protected lateinit var myUser: User

    protected fun removeChangeBlock(changeBlocks: LongSparseArray<Boolean>, key: Long) {
        val index = changeBlocks.indexOfKey(key)
        if (index >= 0) changeBlocks.delete(changeBlocks.keyAt(index))
    }

    override fun start() {}

    fun changeVoteState(
        post: Post,
        clickedItem: Any,
        optionIndex: Int,
        adapterPosition: Int,
        pollOptionsManager: PollOptionsManager,
        isRepost: Boolean
    ) {
        // A repeated tap on the same post is ignored while its request is still running.
        if (voteChangeBlocks.indexOfKey(post.id) >= 0) return
        voteChangeBlocks.put(post.id, true)

        changeVote(post, clickedItem, optionIndex, adapterPosition, pollOptionsManager, isRepost)

        // This is read after the local change, and its negation becomes Params.isSelected, where
        // true leads to removeVote and false to addVote.
        val isSelected = pollOptionsManager.isSelected(clickedItem)
        subscriptions.add(
            changePollVote.execute(
                ChangePollVote.Params(
                    isSelected = !isSelected,
                    post = post,
                    optionIndex = optionIndex,
                    isRepost = isRepost
                )
            )
                .observeOn(uiScheduler)
                .doAfterTerminate { removeChangeBlock(voteChangeBlocks, post.id) }
                .subscribe(
                    Action { },
                    Consumer {
                        // Calling changeVote a second time with the same arguments is what rolls
                        // back the optimistic change when the request fails.
                        changeVote(post, clickedItem, optionIndex, adapterPosition, pollOptionsManager, isRepost)
                    }
                )
        )
    }

    protected fun changeVote(
        post: Post,
        clickedItem: Any,
        optionIndex: Int,
        adapterPosition: Int,
        pollOptionsManager: PollOptionsManager,
        isRepost: Boolean
    ) {
        pollOptionsManager.proceedVoteChange(clickedItem, optionIndex, myUser.id)
        view.changePollVotesCount(pollOptionsManager, adapterPosition, post, isRepost)
    }

    fun processError(error: Throwable) {
        Timber.e(error)
        // A null message gives null, which is not equal to false, so nothing is shown; only
        // non-null messages without "paper" reach the view.
        if (error.message?.toLowerCase(Locale.ROOT)?.contains("paper") == false)
            error.message?.let { view.showError(it) }
    }

    /**
     * This throws if myUser has not been set yet.
     */
    fun isAuthorMyUser(post: Post) = post.author.id == myUser.id

    fun isEditablePost(post: Post) = isAuthorMyUser(post) && post.isEditable

    interface View {
        fun showError(message: String?)
        fun showEmpty()
        fun changePollVotesCount(pollOptionsManager: PollOptionsManager, adapterPosition: Int, post: Post, isRepost: Boolean)
    }
}
