/*
 * Keeps the vote state of one poll: a mutable list of options with their counts and voter ids,
 * plus a SelectableItemsManager that tracks which option row holds the user's choice. setPollData
 * must run before anything else, because both lateinit fields are set only there.
 * proceedVoteChange toggles a vote locally and redraws the poll adapter. changePollVotesCount then
 * puts the updated options into a copied Post in the feed adapter, using the shared post's poll
 * when the item is a repost.
 */
package ru.brivavia.publications

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.SelectableItemsManager
import ru.brivavia.publications.delegates.PublicationDelegate

class PollOptionsManager(val adapterPoll: DelegationAdapter) {
    private lateinit var options: MutableList<Post.PollOption>

    private lateinit var itemSelectManager: SelectableItemsManager


    fun setPollData(options: MutableList<Post.PollOption>) {
        this.options = options
        // Options are keyed by optionIndex as a Long, and any other item maps to -1.
        itemSelectManager = SelectableItemsManager(adapterPoll, {
            (it as? PollOptionDelegate.Option)
                ?.optionIndex
                ?.toLong()
                ?: -1
        })
    }


    fun changePollVotesCount(
        adapter: DelegationAdapter,
        adapterPosition: Int,
        post: Post,
        isRepost: Boolean
    ) {
        if (isRepost) {
            // A repost shows the poll of its first shared message, so the new options go there and
            // the outer post is rebuilt around a copied shared-message list. Nothing is replaced
            // when that message has no poll.
            val sharedPost = post.sharedMessages.data[0]
            sharedPost.pollData?.let {
                val pollData = Post.PollData(
                    it.mainHtml,
                    options,
                    it.allowAddOptions
                )
                val sharedMessages = Post.SharedMessages(
                    sharedPost.sharedMessages.count,
                    arrayListOf(sharedPost.copy(pollData = pollData))
                )
                adapter.replaceWithPayload(post.copy(sharedMessages = sharedMessages), adapterPosition, PublicationDelegate.VOTES_COUNT_PAYLOAD)
            }

        } else {
            post.pollData?.let {
                Post.PollData(it.mainHtml, options, it.allowAddOptions)
            }?.let { post.copy(pollData = it) }
                ?.let { adapter.replaceWithPayload(it, adapterPosition, PublicationDelegate.VOTES_COUNT_PAYLOAD) }
        }
    }


    /**
     * For example, 3 votes against a leader with 4 gives 3.0 / 4 * 100 = 75. When no option has
     * any votes, the division yields NaN, and toInt turns that into 0.
     */
    fun getProgress(item: PollOptionDelegate.Option): Int {
        return ((options[item.optionIndex].votes.count).toDouble() / getOptionWithMaxVotes().votes.count * 100).toInt()
    }

    private fun getOptionWithMaxVotes(): Post.PollOption {
        return options.maxBy { it.votes.count }!!
    }

    fun proceedVoteChange(
        clickedItem: Any,
        optionIndex: Int,
        myUserId: Long
    ) {
        // A tap on the option that is already selected withdraws the vote, and any other tap adds
        // a vote to the tapped option. The whole adapter is redrawn because every row's percentage
        // depends on the maximum.
        if (isSelected(clickedItem)) {
            removeMyVote(optionIndex, myUserId)
            itemSelectManager.deselect(clickedItem)
            adapterPoll.notifyDataSetChanged()
        } else {
            addMyVote(optionIndex, myUserId)
            select(clickedItem)
            adapterPoll.notifyDataSetChanged()
        }
    }


    fun isSelected(item: Any): Boolean {
        return itemSelectManager.isSelected(item)
    }

    fun select(item: Any) {
        itemSelectManager.select(item)
    }


    private fun removeMyVote(optionIndex: Int, myUserId: Long) {
        val option = options[optionIndex]

        // Builds a fresh voter list instead of changing the old one, so the previous PollOption
        // stays as it was. The count drops by one, and the first occurrence of myUserId is
        // removed.
        val newOption = option.let {
            val index = it.votes.userIds.indexOf(myUserId)
            Post.PollVote(
                it.votes.count - 1,
                ArrayList<Long>().let {
                    it.addAll(option.votes.userIds); it
                }.apply { removeAt(index) }
            )
        }
            .let { Post.PollOption(option.text, it) }
        replaceOption(optionIndex, newOption)
    }


    private fun addMyVote(optionIndex: Int, myUserId: Long) {
        val option = options[optionIndex]

        val newOption = option.let {
            Post.PollVote(
                it.votes.count + 1,
                ArrayList<Long>().let {
                    it.addAll(option.votes.userIds); it
                }.apply { add(myUserId) }
            )
        }
            .let { Post.PollOption(option.text, it) }
        replaceOption(optionIndex, newOption)
    }

    /**
     * Putting the option back at the same index keeps optionIndex keys and row positions aligned.
     */
    private fun replaceOption(optionIndex: Int, newOption: Post.PollOption) {
        options.removeAt(optionIndex)
        options.add(optionIndex, newOption)
    }
}
