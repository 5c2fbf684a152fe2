/*
 * Binds eight expandable text blocks of a publication item into a PublicationDelegate.Holder, each
 * with its own ViewMoreHelper tagged by a Type. Each bind method passes the text to the
 * ViewMoreBinder, which fills or hides the matching TextView, and then asks it to update that
 * block's helper with the same text and a post id. The helpers call back into this class as their
 * ViewMoreProcessor. Through it they find the TextView for a Type, read or store that Type's text
 * in the holder, and read or store the holder's postId. clearViewMoreStates resets all eight
 * helpers together.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.widget.TextView
import ru.brivavia.publications.delegates.PublicationDelegate.Holder

class ViewMoreBindHelper(
    context: Context,
    private val delegate: ViewMoreBinder
) : ViewMoreHelper.ViewMoreProcessor {
    /**
     * This instance is passed as the processor to every helper. Callbacks from all eight helpers
     * therefore come to the when blocks below and are told apart only by the Type given here.
     */
    private val viewMoreHelperTitle = ViewMoreHelper(context, Type.TITLE, this)
    private val viewMoreHelperRepost = ViewMoreHelper(context, Type.REPOST_TITLE, this)
    private val viewMoreHelperBadge = ViewMoreHelper(context, Type.BADGE_DESCRIPTION, this)
    private val viewMoreHelperProblem = ViewMoreHelper(context, Type.IDEA_PROBLEM, this)
    private val viewMoreHelperSolution = ViewMoreHelper(context, Type.IDEA_SOLUTION, this)
    private val viewMoreHelperResults = ViewMoreHelper(context, Type.IDEA_RESULTS, this)
    private val viewMoreHelperAnnouncement = ViewMoreHelper(context, Type.ANNOUNCEMENT_TEXT, this)
    private val viewMoreHelperEventDescription = ViewMoreHelper(context, Type.EVENT_DESCRIPTION, this)

    /**
     * Each bind method below calls bindTextWithLinksOrHide before updateViewMoreHelper, with the
     * same text, so the view is filled or hidden before its helper is updated.
     */
    interface ViewMoreBinder {
        fun bindTextWithLinksOrHide(textView: TextView, text: String?)
        fun updateViewMoreHelper(
            viewMoreHelper: ViewMoreHelper,
            holder: PublicationDelegate.Holder,
            title: String?,
            id: Long,
            isRepostTitle: Boolean = false
        )
    }

    enum class Type {
        TITLE,
        REPOST_TITLE,
        BADGE_DESCRIPTION,
        IDEA_PROBLEM,
        IDEA_SOLUTION,
        IDEA_RESULTS,
        ANNOUNCEMENT_TEXT,
        EVENT_DESCRIPTION
    }

    /**
     * Calls clearStates on each of the eight helpers in turn. What that state holds is defined in
     * ViewMoreHelper.
     */
    internal fun clearViewMoreStates() {
        viewMoreHelperTitle.clearStates()
        viewMoreHelperRepost.clearStates()
        viewMoreHelperBadge.clearStates()
        viewMoreHelperProblem.clearStates()
        viewMoreHelperSolution.clearStates()
        viewMoreHelperResults.clearStates()
        viewMoreHelperAnnouncement.clearStates()
        viewMoreHelperEventDescription.clearStates()
    }

    /**
     * The helper is keyed by parentPostId when it is non-null, otherwise by id. For example,
     * parentPostId 42 with id 7 gives 42, and null with id 7 gives 7.
     */
    internal fun bindBadgeDescription(holder: Holder, title: String?, id: Long, parentPostId: Long?) {
        delegate.bindTextWithLinksOrHide(holder.tvBadgeDescription, title)
        delegate.updateViewMoreHelper(viewMoreHelperBadge, holder, title, parentPostId ?: id)
    }

    internal fun bindTitle(holder: Holder, title: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvTitle, title)
        delegate.updateViewMoreHelper(viewMoreHelperTitle, holder, title, id)
    }

    /**
     * This is the only bind method that passes isRepostTitle as true. The others use the default
     * of false.
     */
    internal fun bindRepostTitle(holder: Holder, title: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvRepostTitle, title)
        delegate.updateViewMoreHelper(viewMoreHelperRepost, holder, title, id, true)
    }

    internal fun bindProblem(holder: Holder, problem: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvProblem, problem)
        delegate.updateViewMoreHelper(viewMoreHelperProblem, holder, problem, id)
    }

    internal fun bindSolution(holder: Holder, solution: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvSolution, solution)
        delegate.updateViewMoreHelper(viewMoreHelperSolution, holder, solution, id)
    }

    internal fun bindResults(holder: Holder, results: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvResults, results)
        delegate.updateViewMoreHelper(viewMoreHelperResults, holder, results, id)
    }

    internal fun bindAnnouncementText(holder: Holder, text: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvAnnouncementText, text)
        delegate.updateViewMoreHelper(viewMoreHelperAnnouncement, holder, text, id)
    }

    internal fun bindEventDescription(holder: Holder, text: String?, id: Long) {
        delegate.bindTextWithLinksOrHide(holder.tvEventDescription, text)
        delegate.updateViewMoreHelper(viewMoreHelperEventDescription, holder, text, id)
    }

    /**
     * The when covers every Type with no else branch. Adding a Type entry therefore fails to
     * compile until a branch is added here, in getText and in setText.
     */
    override fun getTextView(holder: Holder, type: Type): TextView {
        return when (type) {
            Type.TITLE -> holder.tvTitle
            Type.REPOST_TITLE -> holder.tvRepostTitle
            Type.BADGE_DESCRIPTION -> holder.tvBadgeDescription
            Type.IDEA_PROBLEM -> holder.tvProblem
            Type.IDEA_SOLUTION -> holder.tvSolution
            Type.IDEA_RESULTS -> holder.tvResults
            Type.ANNOUNCEMENT_TEXT -> holder.tvAnnouncementText
            Type.EVENT_DESCRIPTION -> holder.tvEventDescription
        }
    }

    override fun getText(holder: Holder, type: Type): String? {
        return when (type) {
            Type.TITLE -> holder.title
            Type.REPOST_TITLE -> holder.repostTitle
            Type.BADGE_DESCRIPTION -> holder.badgeDescription
            Type.IDEA_PROBLEM -> holder.ideaProblem
            Type.IDEA_SOLUTION -> holder.ideaSolution
            Type.IDEA_RESULTS -> holder.ideaResults
            Type.ANNOUNCEMENT_TEXT -> holder.announcementText
            Type.EVENT_DESCRIPTION -> holder.eventDescription
        }
    }

    /**
     * Only non-null text can be stored here, while getText can return null. The holder field for
     * the given Type is overwritten.
     */
    override fun setText(holder: Holder, text: String, type: Type) {
        when (type) {
            Type.TITLE -> holder.title = text
            Type.REPOST_TITLE -> holder.repostTitle = text
            Type.BADGE_DESCRIPTION -> holder.badgeDescription = text
            Type.IDEA_PROBLEM -> holder.ideaProblem = text
            Type.IDEA_SOLUTION -> holder.ideaSolution = text
            Type.IDEA_RESULTS -> holder.ideaResults = text
            Type.ANNOUNCEMENT_TEXT -> holder.announcementText = text
            Type.EVENT_DESCRIPTION -> holder.eventDescription = text
        }
    }

    /**
     * There is one id per holder, not one per Type. All eight helpers share the postId field, so a
     * setId from any helper changes what getId returns to the others.
     */
    override fun getId(holder: Holder): Long {
        return holder.postId
    }

    override fun setId(holder: Holder, id: Long) {
        holder.postId = id
    }
}
