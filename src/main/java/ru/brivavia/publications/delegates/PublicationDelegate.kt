/*
 * Renders feed posts in a RecyclerView through an adapter delegate that accepts any Post and
 * inflates one of two layouts: a list card when a ListCallback is given, or a single-post view
 * otherwise. Click listeners are attached once per holder in onCreateViewHolder and read the
 * holder's current adapterPosition when they fire, then forward to Callback or ListCallback.
 * onBindViewHolder fills in author, date, likes and comments. It then either binds the first
 * shared message as a repost or binds the post's own type, attachments, wikis, cc users and link.
 * Expandable texts go through ViewMoreBindHelper, which calls back into bindTextWithLinksOrHide
 * and updateViewMoreHelper. Each Holder owns nested lists for images, files, poll options and
 * wikis.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import java.util.Locale

import kotlin.NoWhenBranchMatchedException

import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.temporal.ChronoField

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.fromHtmlCompat
import ru.brivavia.base.extensions.gone
import ru.brivavia.base.extensions.setDrawableLeft
import ru.brivavia.base.extensions.visible
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.PollOptionDelegate
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.brivavia.publications.images.EightImagesAttachmentDelegate
import ru.brivavia.publications.images.FiveImagesAttachmentDelegate
import ru.brivavia.publications.images.FourImagesAttachmentDelegate
import ru.brivavia.publications.images.ImageWithTokenBinder
import ru.brivavia.publications.images.AttachmentImageUriExtractor
import ru.brivavia.publications.images.NineImagesAttachmentDelegate
import ru.brivavia.publications.images.OneImageAttachmentDelegate
import ru.brivavia.publications.images.SevenImagesAttachmentDelegate
import ru.brivavia.publications.images.SixImagesAttachmentDelegate
import ru.brivavia.publications.images.TenImagesAttachmentDelegate
import ru.brivavia.publications.images.ThreeImagesAttachmentDelegate
import ru.brivavia.publications.images.TwoImagesAttachmentDelegate
import ru.brivavia.publications.publication.WikiDelegate
import ru.brivavia.publications.video.VideoPlayerActivity
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.ThemeManager
import ru.team.R

import timber.log.Timber

/**
 * The context is used for inflating, strings, colors and image loading. Passing a listCallback
 * switches every holder this delegate creates to list mode, which changes the layout, the click
 * targets, how image taps are handled and whether long texts are collapsed.
 */
class PublicationDelegate(
    private val context: Context,
    internal val callback: Callback,
    internal val listCallback: ListCallback? = null
) :
    AbsListItemAdapterDelegate<Post, Any, PublicationDelegate.Holder>(),
    ViewMoreBindHelper.ViewMoreBinder {

    /**
     * Decided once at construction, so every holder created by this delegate uses the same mode
     * for its whole life.
     */
    private val isListOfPublications = listCallback != null
    private val postTitleBindHelper = PostTitleBindHelper()

    /**
     * Implemented by the list screen. Every position passed here is the holder's adapterPosition,
     * read at the moment of the click.
     */
    interface ListCallback {
        fun onItemMenuClick(v: View, position: Int)
        fun onPostClick(position: Int)
        fun scrollToPos(position: Int)
    }

    /**
     * Receives user actions in both modes. A Boolean isRepost argument tells whether the tap
     * concerned the shared message rather than the wrapping post.
     */
    interface Callback {

        fun onImageAttachmentClick(
            images: List<Attachment>,
            pos: Int
        )

        fun onFileAttachmentClick(attachment: Attachment)
        fun onPollOptionClick(
            clickedItem: Any,
            optionIndex: Int,
            adapterPosition: Int,
            pollOptionsManager: PollOptionsManager,
            isRepost: Boolean
        )

        fun onLikeClick(position: Int)
        fun onUserClick(position: Int)
        fun onUserClick(user: Post.UserShortInfo)
        fun onRepostClick(position: Int)
        fun onRepostUserClick(position: Int)
        fun onGroupClick(position: Int)
        fun onRepostGroupClick(position: Int)
        fun onAddEventToCalendarClick(position: Int)
        fun onAnnouncementImageClick(position: Int)
        fun onRepostAnnouncementImageClick(position: Int)
        fun onLinkClick(position: Int, isRepost: Boolean)
        fun onBadgeClick(position: Int, isRepost: Boolean)
        fun onWikiClick(wikiShort: AttachedWikiesShort)
    }

    companion object {
        /**
         * Passed as a change payload so that onBindViewHolder refreshes only the vote count text
         * and skips the full bind.
         */
        const val VOTES_COUNT_PAYLOAD = 1
    }

    private var inflater = LayoutInflater.from(context)

    /**
     * Icons are loaded once per delegate and reused by every holder, instead of being loaded on
     * each bind.
     */
    private val vectorComments = DrawableUtils.loadVector(R.drawable.ic_feed_comments, context)
    private val vectorLike = DrawableUtils.loadVector(R.drawable.ic_liked_inactive, context)
    private val vectorLikeAct = DrawableUtils.loadVector(R.drawable.ic_liked_active, context)
    private val vectorEventCalendar = DrawableUtils.loadVector(R.drawable.ic_post_calendar, context)
    private val vectorEventTime = DrawableUtils.loadVector(R.drawable.ic_post_time, context)
    private val vectorEventLocation = DrawableUtils.loadVector(R.drawable.ic_post_pin, context)

    /**
     * Captured at construction. Event dates are therefore compared with the year this delegate was
     * created in, not the year at bind time.
     */
    private val now = LocalDateTime.now()


    /**
     * Used for German when the event year differs from the captured year. Month names come from
     * LocaleProvider.monthMapDe rather than from the formatter's locale data. The year-less
     * variant below builds the same text without the year.
     */
    private val eventFullDateFormatterDe: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendPattern("E, ")
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, LocaleProvider.monthMapDe)
        .appendPattern(" yyyy")
        .appendPattern(", HH:mm")
        .toFormatter();

    private val eventDateFormatterDe: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendPattern("E, ")
        .appendPattern("d. ")
        .appendText(ChronoField.MONTH_OF_YEAR, LocaleProvider.monthMapDe)
        .appendPattern(", HH:mm")
        .toFormatter();


    /**
     * Used for languages other than German. Both pattern formatters fix their locale to
     * LocaleProvider.DEFAULT_LOCALE when the delegate is constructed.
     */
    private val eventFullDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("E, d MMM yyyy, HH:mm", LocaleProvider.DEFAULT_LOCALE)

    private val eventDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("E, d MMM, HH:mm", LocaleProvider.DEFAULT_LOCALE)

    /**
     * Stays -1 unless it is assigned from outside this class. It is compared with user ids in
     * bindLikes, through LikesProcessor, and in setPollData to decide what the current user has
     * liked or voted for.
     */
    internal var myUserId: Long = -1

    /**
     * A single collage placeholder drawable, shared by every announcement image load this delegate
     * starts.
     */
    private val placeholder: LayerDrawable = CollagePlaceholderCreator.create(context)

    /**
     * Receives this delegate as its binder, so its bind calls come back through
     * bindTextWithLinksOrHide and updateViewMoreHelper.
     */
    private val viewMore = ViewMoreBindHelper(context, this)

    /**
     * Forwards to ViewMoreBindHelper so the owner can drop whatever expansion state the helper
     * keeps.
     */
    internal fun clearViewMoreStates() = viewMore.clearViewMoreStates()

    /**
     * Accepts every Post regardless of position. Items of other types are left for other delegates
     * in the adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Post
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val layout = when {
            isListOfPublications -> R.layout.item_list_publication

            !isListOfPublications -> R.layout.item_single_publication
            else -> throw NoWhenBranchMatchedException()
        }
        val view = inflater.inflate(layout, parent, false)
        // The holder builds its nested lists from these callbacks. In list mode image taps go to
        // Callback, and in single mode the holder opens the viewers itself.
        val holder = Holder(view, callback, listCallback)
        // Listeners are set here, once per holder. They read adapterPosition when clicked, so a
        // recycled holder reports the item it currently shows, not the one it was created for.
        if (isListOfPublications) {

            // A tap anywhere on the card calls openPostFromList with isRepostTitle false, which
            // always ends in ListCallback.onPostClick.
            holder.itemView.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {

                openPostFromList(holder, false)
            })

            holder.ivMenu.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
                listCallback!!.onItemMenuClick(it, holder.adapterPosition)
            })
        } else {
            // In single mode only the repost title opens the shared message; the card itself gets
            // no click listener.
            holder.tvRepostTitle.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
                openPostFromList(holder, true)
            })
        }

        // Bound in both modes. With isRepostTitle true, a holder showing a repost opens the shared
        // message through onRepostClick.
        holder.tvRepostDate.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            openPostFromList(holder, true)
        })

        holder.tvLikesCount.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onLikeClick(holder.adapterPosition)
        })

        holder.tvName.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onUserClick(holder.adapterPosition)
        })
        holder.ivAvatar.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onUserClick(holder.adapterPosition)
        })
        holder.tvRepostName.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onRepostUserClick(holder.adapterPosition)
        })
        holder.ivRepostAvatar.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onRepostUserClick(holder.adapterPosition)
        })

        holder.ivEventAddToCalendar.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onAddEventToCalendarClick(holder.adapterPosition)
        })
        holder.ivAnnouncementImage.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onAnnouncementImageClick(holder.adapterPosition)
        })
        holder.ivRepostAnnouncementImage.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onRepostAnnouncementImageClick(holder.adapterPosition)
        })
        // The event row icons never change, so they are set once at creation rather than on each
        // bind.
        holder.tvEventDate.setDrawableLeft(vectorEventCalendar)
        holder.tvEventDuration.setDrawableLeft(vectorEventTime)
        holder.tvEventLocation.setDrawableLeft(vectorEventLocation)

        // Badge taps always report isRepost false, whether the badge belongs to the post or to a
        // shared message.
        holder.vgBadge.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onBadgeClick(holder.adapterPosition, false)
        })
        holder.tvIntoGroup.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onGroupClick(holder.adapterPosition)
        })
        holder.tvRepostIntoGroup.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onRepostGroupClick(holder.adapterPosition)
        })
        holder.vgLinkContainer.setOnClickListener(DelayedClickListener(DEFAULT_DELAY_MS) {
            callback.onLinkClick(holder.adapterPosition, false)
        })
        return holder

    }

    /**
     * Handles VOTES_COUNT_PAYLOAD. It reads poll data from the first shared message when the
     * holder was last bound as a repost, and from the post otherwise. Nothing changes when that
     * poll data is null. It relies on holder.isRepost having been set by an earlier full bind.
     */
    private fun changeVotesCount(item: Post, holder: Holder) {

        if (holder.isRepost) {
            item.sharedMessages.data[0].pollData?.let {
                bindVotesCount(holder, it)
            }
        } else
            item.pollData?.let {
                bindVotesCount(holder, it)
            }
    }

    /**
     * Shows the pin only when isPinned is true; null and false both hide it.
     */
    private fun bindIsPinned(item: Post, ivPinned: ImageView) {
        if (item.isPinned != null && item.isPinned == true) {
            ivPinned.visible()
        } else
            ivPinned.gone()
    }

    override fun onBindViewHolder(item: Post, holder: Holder, payloads: MutableList<Any>) {
        // When the payloads contain VOTES_COUNT_PAYLOAD, the method returns early. Every other
        // view keeps what the last full bind set.
        if (payloads.isNotEmpty() && payloads.contains(VOTES_COUNT_PAYLOAD)) {
            changeVotesCount(item, holder)
            return
        }

        bindIsPinned(item,holder.ivPinned)
        ImageLoader.loadAsCircular(
            holder.ivAvatar,
            item.author.photoUrl, R.drawable.bg_members_placeholder
        )
        holder.tvName.text = item.author.fullName
        holder.tvName.requestLayout()

        holder.tvDate.text = LocaleProvider.getFormattedDate(item.createdAt)
        // The comment total is shown as plain digits, including 0, unlike the like count.
        holder.tvCommentsCount.text = "${item.comments.count}"
        holder.tvCommentsCount.setDrawableLeft(vectorComments)

        bindLikes(holder, item)

        // bindRepost must run first. It binds the shared message's type, attachments, wikis and cc
        // users into the holder, and its result decides whether the post's own content is bound
        // below.
        val isRepost = bindRepost(holder, item)
        holder.isRepost = isRepost
        if (isRepost) {
            // For a repost, the wrapper's body becomes the main title and the link preview comes
            // from the shared message, not from the wrapper.
            viewMore.bindTitle(holder, item.bodyHtml, item.id)
            bindLink(holder, item.sharedMessages.data[0])
        } else {
            bindMessageType(holder, item, isRepost = false)
            bindAttachments(holder, item.attachedFiles)
            bindWikies(holder, item.attachedWikies)
            bindCcUsers(holder, item.ccUsers)
            bindLink(holder, item)
        }
        // Runs in both branches and also shows the shared message's group when isRepost is true.
        bindIntoGroup(holder, item, isRepost)

        // Single mode hides the menu and the comment counter on every bind.
        if (isListOfPublications)
            holder.ivMenu.visible()
        else {
            holder.ivMenu.gone()
            holder.tvCommentsCount.gone()

        }

    }

    /**
     * Shows the preview only when attachedLink is non-null. Each optional part is hidden when it
     * is empty, so a recycled holder never keeps the previous post's image, title or description.
     */
    private fun bindLink(holder: Holder, item: Post) {
        val link = item.attachedLink
        if (link != null) {
            holder.vgLinkContainer.visible()

            // With an image URL, the attachment icon serves as the placeholder while loading.
            // Without one, the image view is hidden.
            link.urlImage?.run {
                holder.ivLinkImage.visible()
                ImageLoader.loadWithTokenAndDrawable(
                    holder.ivLinkImage,
                    this,
                    ContextCompat.getDrawable(context, R.drawable.ic_feed_attachment),
                    null
                )
            } ?: run {
                holder.ivLinkImage.gone()
            }

            if (TextUtils.isEmpty(link.title)) {
                holder.tvLinkTitle.gone()
            } else {
                holder.tvLinkTitle.visible()
                holder.tvLinkTitle.text = link.title
            }

            // The host is null for strings without an authority, such as a bare path, and then
            // shows as empty text.
            holder.tvLinkHost.text = Uri.parse(link.url).host ?: ""

            if (TextUtils.isEmpty(link.description)) {
                holder.tvLinkDescription.gone()
            } else {
                holder.tvLinkDescription.visible()
                holder.tvLinkDescription.text = link.description
            }

        } else {
            holder.vgLinkContainer.gone()
        }
    }

    private fun bindIntoGroup(holder: Holder, item: Post, isRepost: Boolean) {
        // Both labels start hidden, so each one shows only when the bound post, or its shared
        // message, has a group id.
        holder.tvIntoGroup.gone()
        holder.tvRepostIntoGroup.gone()

        item.group?.id?.let { gId ->
            holder.tvIntoGroup.visible()
            holder.tvIntoGroup.text =
                postTitleBindHelper.getIntoGroupTitle(context, item.group?.title ?: "")
        }

        if (isRepost) {
            val sm = item.sharedMessages.data[0]
            sm.group?.id?.let { gId ->
                holder.tvRepostIntoGroup.visible()
                holder.tvRepostIntoGroup.text =
                    postTitleBindHelper.getIntoGroupTitle(context, sm.group?.title ?: "")

            }
        }

    }

    /**
     * Null and empty lists both hide the view. Otherwise each user becomes an HTML link built from
     * a string resource with the user's id and full name, and the links are joined by commas.
     */
    private fun bindCcUsers(holder: Holder, ccUsers: List<Post.UserShortInfo>?) {

        if (ccUsers.isNullOrEmpty()) {
            holder.tvCcUsers.gone()
        } else {
            holder.tvCcUsers.visible()

            val builder = StringBuilder()
            for (i in 0 until ccUsers.size) {
                val user = ccUsers[i]
                val ccUserLink =
                    context.getString(R.string.publications_href_to_user, user.id, user.fullName)
                builder.append(ccUserLink)
                // Skips the separator after the last entry. With three users, commas follow
                // indices 0 and 1 only, giving "A, B, C".
                if (i != ccUsers.size - 1)
                    builder.append(", ")
            }
            // Goes through the HTML path so the user links become clickable.
            bindTextWithLinksOrHide(holder.tvCcUsers, builder.toString())
        }
    }

    private fun bindMessageType(
        holder: Holder,
        item: Post,
        isRepost: Boolean,
        parentPostId: Long? = null
    ) {
        // Every type-specific view is hidden first, and only the branch below that matches
        // messageType turns its own views back on. Without this, a holder recycled from a poll or
        // an event would keep those views.
        holder.rvPoll.gone()
        holder.vgIdea.gone()
        holder.vgBadge.gone()
        holder.vgEvent.gone()
        holder.tvRepostBadgeTitle.gone()
        holder.tvBadgeTitle.gone()
        holder.ivEventAddToCalendar.gone()
        holder.tvCount.gone()
        holder.tvAnnouncementText.gone()
        holder.ivAnnouncementImage.gone()
        holder.ivRepostAnnouncementImage.gone()


        when (item.messageType) {
            Post.MessageType.IDEA -> {
                holder.vgIdea.visible()
                // With null ideaData the idea group is shown, but none of the idea texts or the
                // title is rebound.
                item.ideaData?.let { ideaData ->
                    viewMore.bindProblem(holder, ideaData.problem, item.id)
                    viewMore.bindSolution(holder, ideaData.solution, item.id)
                    viewMore.bindResults(holder, ideaData.results, item.id)
                    viewMore.bindTitle(holder, ideaData.title, item.id)
                }
            }
            Post.MessageType.BADGE -> {
                bindBadge(holder, item, isRepost, parentPostId)
                // Passes null for both title slots instead of the body; the body is used as the
                // badge description in bindBadge.
                viewMore.bindTitle(holder, null, item.id)
                viewMore.bindRepostTitle(holder, null, item.id)

            }
            Post.MessageType.POLL -> {

                holder.rvPoll.visible()

                // The title, options and vote total are bound only when pollData is non-null. The
                // poll list is made visible either way.
                item.pollData?.let { pollData ->
                    viewMore.bindTitle(holder, pollData.mainHtml, item.id)
                    holder.setPollData(pollData.options, myUserId)
                    bindVotesCount(holder, pollData)
                }
            }
            Post.MessageType.PUBLISHEREVENT -> {
                holder.vgEvent.visible()
                holder.ivEventAddToCalendar.visible()
                item.eventData?.let { eventData ->
                    holder.tvEventDate.text = getFormattedEventDate(eventData.datetime)

                    // Durations of 60 minutes or more are shown in whole hours by integer
                    // division. For example, 125 minutes gives 2 hours with the remaining 5
                    // minutes dropped, while 45 minutes stays in minutes.
                    if (eventData.durationMinutes > 59) {
                        val hours = eventData.durationMinutes / 60
                        // hours is used both to pick the plural form and as the format argument.
                        holder.tvEventDuration.text = context.resources.getQuantityString(
                            R.plurals.publications_event_duration_hours, hours, hours
                        )
                    } else {
                        holder.tvEventDuration.text = context.getString(
                            R.string.publications_event_duration_min, eventData.durationMinutes
                        )
                    }
                    holder.tvEventLocation.text = eventData.location
                    viewMore.bindEventDescription(holder, item.bodyHtml, item.id)
                    viewMore.bindTitle(holder, eventData.title, item.id)
                }
            }
            // For a repost the title goes to the repost title slot. Otherwise it goes to the main
            // title, and the vote count is hidden again.
            Post.MessageType.ANNOUNCEMENT -> {
                holder.tvAnnouncementText.visible()

                viewMore.bindAnnouncementText(holder, item.bodyHtml, item.id)
                if (isRepost)
                    viewMore.bindRepostTitle(holder, item.title, item.id)
                else {
                    holder.tvCount.gone()
                    viewMore.bindTitle(holder, item.title, item.id)
                }

                bindAnnouncementImage(isRepost, item, holder)

            }
            else -> {
                // Plain messages and every other type use the body HTML as the title.
                viewMore.bindTitle(holder, item.bodyHtml, item.id)
            }

        }
    }

    /**
     * Targets the repost or the main announcement image view. The view stays hidden, as
     * bindMessageType left it, when no large image URL exists.
     */
    private fun bindAnnouncementImage(isRepost: Boolean, item: Post, holder: Holder) {
        val ivImage = if (isRepost)
            holder.ivRepostAnnouncementImage
        else
            holder.ivAnnouncementImage

        item.announcementImages?.largeImage?.let { urlImage ->
            ivImage.visible()
            ImageLoader.loadWithTokenAndDrawable(
                ivImage,
                urlImage,
                placeholder,
                null
            )
        }

    }

    /**
     * Shows the badge group, loads the badge image with a group placeholder and binds the
     * description. When the helper builds a title from assignedTo, the title goes into the repost
     * or main badge slot; a null title leaves both slots hidden.
     */
    private fun bindBadge(holder: Holder, item: Post, isRepost: Boolean, parentPostId: Long? = null) {
        holder.vgBadge.visible()
        item.attachedBadge?.let { badge ->

            ImageLoader.loadAsCircular(
                holder.ivBadge, badge.urlImage, R.drawable.im_group_placeholder
            )
            viewMore.bindBadgeDescription(holder, item.bodyHtml, item.id, parentPostId)

            // Names in the title are clickable spans that report the tapped user directly, not a
            // list position.
            val clickListener = { user: Post.UserShortInfo -> callback.onUserClick(user) }

            postTitleBindHelper.getBadgeTitle(
                context, badge.assignedTo, clickListener
            )?.run {
                if (isRepost) {
                    holder.tvRepostBadgeTitle.visible()
                    holder.tvRepostBadgeTitle.text = this
                    // LinkMovementMethod is required for taps to reach the clickable spans in the
                    // text.
                    holder.tvRepostBadgeTitle.movementMethod =
                        LinkMovementMethod.getInstance()
                } else {
                    holder.tvBadgeTitle.visible()
                    holder.tvBadgeTitle.text = this
                    holder.tvBadgeTitle.movementMethod =
                        LinkMovementMethod.getInstance()
                }

            }

        }
    }

    /**
     * Sums the votes over all options and shows the total with a plural resource, using the sum
     * both to choose the plural form and as the argument. For example, option counts of 3, 0 and 2
     * give 5.
     */
    private fun bindVotesCount(
        holder: Holder,
        pollData: Post.PollData
    ) {
        var pollVotesCount = 0
        pollData.options.forEach { pollVotesCount += it.votes.count }
        holder.tvCount.visible()
        holder.tvCount.text = context.resources.getQuantityString(
            R.plurals.publications_votes_count,
            pollVotesCount, pollVotesCount
        )
    }

    /**
     * Uses the German builder formatters when the default locale's language is German and the
     * pattern formatters otherwise. In both cases the year-less variant is chosen when the event
     * year equals the captured year.
     */
    private fun getFormattedEventDate(datetime: OffsetDateTime): String {
        val localeDefault = LocaleProvider.DEFAULT_LOCALE
        val formatter = if (localeDefault.language == Locale("de").language) {
            if (datetime.year == now.year)
                eventDateFormatterDe
            else
                eventFullDateFormatterDe
        } else {
            if (datetime.year == now.year)
                eventDateFormatter
            else
                eventFullDateFormatter
        }
        // replaceFirstChar uppercases only the first character; the rest keeps the formatter's
        // casing.
        return datetime.format(formatter).replaceFirstChar { it.uppercaseChar() }
    }


    /**
     * Called by ViewMoreBindHelper and by bindCcUsers. Null clears and hides the view. Any other
     * string, including an empty one, is shown as parsed HTML with clickable links.
     */
    override fun bindTextWithLinksOrHide(
        textView: TextView,
        text: String?
    ) {
        if (text == null) {
            textView.text = null
            textView.gone()
        } else {
            textView.visible()
            textView.text = text.fromHtmlCompat()
            textView.isClickable = true
            textView.movementMethod = LinkMovementMethod.getInstance()
        }

    }

    /**
     * Long text is collapsed only in list mode and only for a non-null title; in single mode the
     * full text stays as bound. The helper gets two actions: one opens the post, where a repost
     * title picks the shared message, and the other asks the list to scroll to this holder's
     * current position.
     */
    override fun updateViewMoreHelper(
        viewMoreHelper: ViewMoreHelper,
        holder: Holder,
        title: String?,
        id: Long,
        isRepostTitle: Boolean
    ) {
        if (isListOfPublications)
            title?.run {
                viewMoreHelper.makeTextViewResizable(
                    holder, title, id,
                    { openPostFromList(holder, isRepostTitle) },
                    { listCallback?.scrollToPos(holder.adapterPosition) }
                )
            }
    }

    /**
     * Routes to onRepostClick only when the holder shows a repost and the tap came from a repost
     * title. Every other case opens the wrapper post through ListCallback, which must be non-null
     * for that path.
     */
    internal fun openPostFromList(holder: Holder, isRepostTitle: Boolean) {
        if (holder.isRepost) {
            if (isRepostTitle)
                callback.onRepostClick(holder.adapterPosition)
            else
                listCallback!!.onPostClick(holder.adapterPosition)
        } else
            listCallback!!.onPostClick(holder.adapterPosition)
    }

    /**
     * Zero likes shows empty text instead of 0. Whether the current user liked the post, as
     * decided by LikesProcessor from myUserId, picks both the text color and the heart icon.
     */
    private fun bindLikes(holder: Holder, item: Post) {
        val likesCount = item.likes.count
        holder.tvLikesCount.text =
            if (likesCount > 0) likesCount.toString() else ""
        val likedByMe = LikesProcessor.isLikedByMe(myUserId, item)
        Timber.i(ThemeManager.accentColor.toString())
        holder.tvLikesCount.setTextColor(
            if (likedByMe)
                ThemeManager.accentColor
            else
                getColor(R.color.black_26)
        )
        holder.tvLikesCount.setDrawableLeft(if (likedByMe) vectorLikeAct else vectorLike)
    }

    private fun getColor(colorId: Int): Int = ContextCompat.getColor(context, colorId)

    /**
     * Hidden first, then shown and filled only for a non-empty list, so recycled holders don't
     * keep old wikis.
     */
    private fun bindWikies(holder: Holder, attachedWikies: Post.AttachedWikies) {
        holder.rvWikies.gone()
        if (attachedWikies.data.isNotEmpty()) {
            holder.rvWikies.visible()
            holder.setWikiesData(attachedWikies.data)
        }
    }

    /**
     * Splits the attachments. Anything with an image or a video preview goes to the image collage,
     * and everything else goes to the file list. For example, two photos, a video with a preview
     * and a document give three images and one file.
     */
    private fun bindAttachments(holder: Holder, attachedFiles: Post.AttachedFiles) {
        val attachments = attachedFiles.attachment

        // No attachments hides both lists and shows the spacer, then returns early.
        if (attachments.isEmpty()) {
            holder.rvFiles.gone()
            holder.rvImages.gone()
            bindSpaceWithoutAttachment(holder, false)
            return
        }

        val images = mutableListOf<Attachment>()
        val files = mutableListOf<Attachment>()

        attachments.forEach { attachment ->
            when {
                attachment.image != null -> {
                    images.add(attachment)
                }
                attachment.videoPreview != null -> {
                    images.add(attachment)
                }
                else -> files.add(attachment)
            }
        }

        if (images.isEmpty())
            holder.rvImages.gone()
        else {
            // List mode and single mode use different setters, although both wrap the list as a
            // single collage item.
            if (isListOfPublications)
                holder.setListImagesData(images)
            else
                holder.setImagesData(images)
            holder.rvImages.visible()
        }

        // The spacer is hidden only when files exist. With images alone it stays visible.
        if (files.isNotEmpty()) {
            holder.setFilesData(files)
            holder.rvFiles.visible()
            bindSpaceWithoutAttachment(holder, true)
        } else {
            holder.rvFiles.gone()
            bindSpaceWithoutAttachment(holder, false)
        }


    }

    private fun bindSpaceWithoutAttachment(holder: Holder, withFiles: Boolean) {
        if (withFiles) {
            holder.spaceWithoutAttachment.gone()
        } else {
            holder.spaceWithoutAttachment.visible()
        }

    }

    /**
     * Only the first shared message is shown. Its title is keyed with the wrapper's id, and
     * parentPostId carries that id into the badge description binding. Returns true when a repost
     * was bound; otherwise it hides the repost group and returns false.
     */
    private fun bindRepost(holder: Holder, item: Post): Boolean {
        val sharedMessages = item.sharedMessages.data
        if (sharedMessages.isNotEmpty()) {
            val repost = sharedMessages[0]

            ImageLoader.loadAsCircular(
                holder.ivRepostAvatar,
                repost.author.photoUrl, R.drawable.bg_members_placeholder
            )
            holder.tvRepostName.text = repost.author.fullName
            holder.tvRepostDate.text = LocaleProvider.getFormattedDate(repost.createdAt)
            viewMore.bindRepostTitle(holder, repost.bodyHtml, item.id)

            bindMessageType(holder, repost, true, item.id)
            bindAttachments(holder, repost.attachedFiles)
            bindWikies(holder, repost.attachedWikies)
            bindCcUsers(holder, repost.ccUsers)
            holder.vgRepost.visible()
            return true
        } else {
            holder.vgRepost.gone()
        }
        return false
    }


    /**
     * Holds view references and the nested lists for one post layout. Each lookup result is used
     * without a null check, so both layouts need every id found here.
     */
    class Holder(
        itemView: View, callback: Callback,
        listCallback: ListCallback?
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * These text fields are assigned outside this class. Reading one before it is set throws
         * UninitializedPropertyAccessException.
         */
        lateinit var title: String

        lateinit var repostTitle: String

        lateinit var ideaProblem: String
        lateinit var ideaSolution: String
        lateinit var ideaResults: String

        lateinit var badgeDescription: String

        lateinit var eventDescription: String

        lateinit var announcementText: String

        /**
         * Set on every full bind. Read by openPostFromList, changeVotesCount and the poll click
         * handler.
         */
        var isRepost: Boolean = false

        val vgIdea = itemView.findViewById<ViewGroup>(R.id.vgIdea)
        val tvProblem = itemView.findViewById<TextView>(R.id.tvProblem)
        val tvSolution = itemView.findViewById<TextView>(R.id.tvSolution)
        val tvResults = itemView.findViewById<TextView>(R.id.tvResults)

        val vgEvent = itemView.findViewById<ViewGroup>(R.id.vgEvent)
        val tvEventDate = itemView.findViewById<TextView>(R.id.tvEventDate)
        val tvEventDuration = itemView.findViewById<TextView>(R.id.tvEventDuration)
        val tvEventLocation = itemView.findViewById<TextView>(R.id.tvEventLocation)
        val tvEventDescription = itemView.findViewById<TextView>(R.id.tvEventDescription)
        val ivEventAddToCalendar = itemView.findViewById<ImageView>(R.id.ivEventAddToCalendar)

        val rvPoll = itemView.findViewById<RecyclerView>(R.id.rvPollAnswers)
        /**
         * Each nested list owns an adapter created together with the holder, so holders never
         * share list contents.
         */
        private val adapterPoll = DelegationAdapter()

        val vgBadge = itemView.findViewById<ViewGroup>(R.id.vgBadge)
        val tvBadgeTitle = itemView.findViewById<TextView>(R.id.tvBadgeTitle)
        val ivBadge = itemView.findViewById<ImageView>(R.id.ivBadge)
        val tvBadgeDescription = itemView.findViewById<TextView>(R.id.tvBadgeDescription)

        val vgLinkContainer = itemView.findViewById<ViewGroup>(R.id.vgLinkContainer)
        val ivLinkImage = itemView.findViewById<ImageView>(R.id.ivLinkImage)
        val tvLinkTitle = itemView.findViewById<TextView>(R.id.tvLinkTitle)
        val tvLinkHost = itemView.findViewById<TextView>(R.id.tvLinkHost)
        val tvLinkDescription = itemView.findViewById<TextView>(R.id.tvLinkDescription)

        val ivAvatar = itemView.findViewById<ImageView>(R.id.ivAvatar)
        val tvName = itemView.findViewById<TextView>(R.id.tvName)
        val ivPinned = itemView.findViewById<ImageView>(R.id.ivPinned)
        val tvDate = itemView.findViewById<TextView>(R.id.tvDate)

        val ivMenu = itemView.findViewById<ImageView>(R.id.ivMenu)

        val tvIntoGroup = itemView.findViewById<TextView>(R.id.tvIntoGroup)

        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        val tvCcUsers = itemView.findViewById<TextView>(R.id.tvCcUsers)
        val tvCount = itemView.findViewById<TextView>(R.id.tvCount)
        val tvCommentsCount = itemView.findViewById<TextView>(R.id.tvCommentsCount)
        val tvLikesCount = itemView.findViewById<TextView>(R.id.tvLikesCount)

        val rvWikies = itemView.findViewById<RecyclerView>(R.id.rvWikies)
        private val adapterWikies = DelegationAdapter()

        val tvAnnouncementText = itemView.findViewById<TextView>(R.id.tvAnnouncementText)
        val ivAnnouncementImage = itemView.findViewById<ImageView>(R.id.ivAnnouncementImage)


        val vgRepost = itemView.findViewById<ViewGroup>(R.id.vgRepost)
        val tvRepostTitle = itemView.findViewById<TextView>(R.id.tvRepostTitle)
        val ivRepostAvatar = itemView.findViewById<ImageView>(R.id.ivRepostAvatar)
        val tvRepostName = itemView.findViewById<TextView>(R.id.tvRepostName)
        val tvRepostDate = itemView.findViewById<TextView>(R.id.tvRepostDate)
        val tvRepostBadgeTitle = itemView.findViewById<TextView>(R.id.tvRepostBadgeTitle)
        val ivRepostAnnouncementImage =
            itemView.findViewById<ImageView>(R.id.ivRepostAnnouncementImage)
        val tvRepostIntoGroup = itemView.findViewById<TextView>(R.id.tvRepostIntoGroup)

        val rvImages = itemView.findViewById<RecyclerView>(R.id.rvImages)
        private val adapterImages = DelegationAdapter()

        val spaceWithoutAttachment = itemView.findViewById<Space>(R.id.spaceWithoutAttachment)

        val rvFiles = itemView.findViewById<RecyclerView>(R.id.rvFiles)
        private val adapterFiles = DelegationAdapter()

        private lateinit var pollDelegate: PollOptionDelegate

        private var myUserId: Long = -1
        var postId: Long = -1

        /**
         * Created in initPollRV and shared with the poll delegate and the click callback, so
         * selection changes made anywhere reach the same adapter.
         */
        private lateinit var pollSelectManager: PollOptionsManager

        // Runs after all views above are found, so the lists can be set up.
        init {
            // With a ListCallback, image taps go to Callback. Without one, the holder opens the
            // video player or the fullscreen viewer itself.
            if (listCallback != null) {
                initImagesRV(callback, listCallback)
            } else {
                initImagesRV(callback)
            }
            initFilesRV(callback)
            initPollRV(callback)
            initWikiesRV(callback)


        }

        /**
         * Videos go to onFileAttachmentClick with only the tapped item. Other attachments go to
         * onImageAttachmentClick with the whole collage list and the tapped index.
         */
        private fun handleAttachmentClick(
            files: List<Attachment>, position: Int, callback: Callback
        ) {
            val attachment = files[position]
            Timber.i("Clicked on attachment ${attachment.id} (${attachment.type})")
            if (attachment.isVideo)
                callback.onFileAttachmentClick(attachment)
            else
                callback.onImageAttachmentClick(files, position)

        }

        /**
         * Registers ten collage delegates, One through Ten. They all share one binder, one
         * extractor and the same click routing through handleAttachmentClick.
         */
        private fun initImagesRV(callback: Callback, listCallback: ListCallback) {
            val context = itemView.context
            rvImages.layoutManager = LinearLayoutManager(context)
            rvImages.adapter = adapterImages

            val binder = ImageWithTokenBinder(context)
            val extractor = AttachmentImageUriExtractor()

            adapterImages.delegatesManager
                .addDelegate(
                    OneImageAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    TwoImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    ThreeImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    FourImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    FiveImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    SixImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    SevenImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    EightImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    NineImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })
                .addDelegate(
                    TenImagesAttachmentDelegate(
                        itemView.context, binder, extractor
                    ) { images, i ->
                        handleAttachmentClick(images, i, callback)
                    })

        }

        /**
         * Single-post variant. It adds a 1 dp bottom gap between rows and handles taps here
         * instead of forwarding them to Callback.
         */
        private fun initImagesRV(callback: Callback) {
            rvImages.layoutManager = LinearLayoutManager(rvImages.context)
            val verticalSpace = DimensionUtils.getDp(1f)
            rvImages.addItemDecoration(
                LineDividerDecorator(
                    0, 1f, Rect(0, 0, 0, verticalSpace)
                )
            )
            rvImages.adapter = adapterImages
            val binder = ImageWithTokenBinder(rvImages.context)
            val extractor = AttachmentImageUriExtractor()

            // Images open FullScreenActivity with the URL of every attachment in the list and the
            // tapped index. Each of those URLs must be non-null at that point.
            val listener = { images: List<Attachment>, i: Int ->
                val attachment = images[i]
                Timber.i("Clicked on attachment ${attachment.id} (${attachment.type})")
                if (attachment.isVideo) {
                    // Remote videos are streamed, anything else is played from a local uri
                    val intent = when (attachment.url?.contains("https://") == true) {
                        true -> {
                            VideoPlayerActivity.show(
                                rvImages.context,
                                attachment.id,
                                attachment.url!!,
                                attachment.providerType,
                                attachment.authToken
                            )
                        }
                        false -> {
                            // Any other URL is parsed as a local uri.
                            VideoPlayerActivity.showLocal(
                                rvImages.context,
                                Uri.parse(images[i].url)
                            )
                        }
                    }

                    rvImages.context.startActivity(intent)
                } else {
                    val images =
                        images.map { FullscreenData(it.url!!) } as ArrayList<FullscreenData>
                    val intent = FullScreenActivity.createIntent(
                        rvImages.context,
                        images, i,
                        false
                    )
                    rvImages.context.startActivity(intent)
                }

            }

            adapterImages.delegatesManager
                .addDelegate(
                    OneImageAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    TwoImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    ThreeImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    FourImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    FiveImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    SixImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    SevenImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    EightImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    NineImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )
                .addDelegate(
                    TenImagesAttachmentDelegate(
                        rvImages.context, binder, extractor, listener
                    )
                )

        }

        /**
         * The adapter holds one item, the whole attachment list, so the collage delegates receive
         * all images together. The item is replaced only when that wrapped list differs from the
         * current items.
         */
        internal fun setListImagesData(
            data: List<Attachment>
        ) {
            val newItems = listOf(data)
            if (adapterImages.items != newItems)
                adapterImages.replaceAll(newItems)
            Timber.i("Setting list data")
        }

        /**
         * Same one-item wrapping as setListImagesData; this one also logs the attachment count.
         */
        internal fun setImagesData(
            data: List<Attachment>
        ) {
            if (adapterImages.items != listOf(data))
                adapterImages.replaceAll(listOf(data))
            Timber.i("Setting data: ${data.size} attachments")
        }


        /**
         * Taps are resolved by index into the adapter's current items, which must all be
         * Attachments for the cast.
         */
        private fun initFilesRV(callback: Callback) {
            val context = itemView.context
            rvFiles.layoutManager = LinearLayoutManager(context)
            rvFiles.adapter = adapterFiles

            adapterFiles.delegatesManager
                .addDelegate(FileAttachmentDelegate(itemView.context, {
                    val attachment = adapterFiles.items[it] as Attachment
                    callback.onFileAttachmentClick(attachment)
                }))
        }

        /**
         * Skips replaceAll when the new list is equal to the one already shown.
         */
        internal fun setFilesData(data: List<Attachment>) {
            if (adapterFiles.items != data)
                adapterFiles.replaceAll(data)
        }

        private fun initPollRV(callback: Callback) {
            rvPoll.layoutManager = LinearLayoutManager(rvPoll.context)
            // Adds an 8 dp bottom gap between options. The following line turns off change
            // animations, so a selection change redraws an option in place without a crossfade;
            // the cast there expects a SimpleItemAnimator.
            val verticalSpace = DimensionUtils.getDp(8f)
            rvPoll.addItemDecoration(
                LineDividerDecorator(
                    0, 1f, Rect(0, 0, 0, verticalSpace)
                )
            )

            (rvPoll.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

            rvPoll.adapter = adapterPoll

            pollSelectManager = PollOptionsManager(adapterPoll)

            // A tap reports the option, the holder's current adapter position, the shared manager
            // and isRepost. The receiver then knows which post's poll was tapped and can update
            // the selection.
            pollDelegate = PollOptionDelegate(
                itemView.context, pollSelectManager
            ) {
                val option = adapterPoll.items[it] as PollOptionDelegate.Option
                callback.onPollOptionClick(
                    option, option.optionIndex, adapterPosition,
                    pollSelectManager, isRepost
                )
            }

            adapterPoll.delegatesManager.addDelegate(pollDelegate)
        }

        /**
         * Stores myUserId, then rebuilds the options only when the adapter items differ from the
         * list. The manager receives the raw options before any select call, matching options are
         * preselected, and only then are the items handed to the adapter.
         */
        internal fun setPollData(pollOptions: List<Post.PollOption>, myUserId: Long) {
            this.myUserId = myUserId
            if (adapterPoll.items != pollOptions) {

                pollSelectManager.setPollData(pollOptions.toMutableList())

                val items = arrayListOf<PollOptionDelegate.Option>()
                pollOptions.forEachIndexed { index, pollOption ->

                    val option = PollOptionDelegate.Option(pollOption.text, index)
                    items.add(option)

                    // For example, with myUserId 7, an option whose voter ids contain 7 starts out
                    // selected.
                    if (pollOption.votes.userIds.contains(myUserId))
                        pollSelectManager.select(option)
                }
                adapterPoll.replaceAll(items)
            }
        }


        /**
         * A wiki tap resolves the tapped index to an AttachedWikiesShort and forwards it to
         * Callback.
         */
        private fun initWikiesRV(callback: Callback) {
            rvWikies.layoutManager = LinearLayoutManager(rvWikies.context)
            rvWikies.adapter = adapterWikies

            adapterWikies.delegatesManager
                .addDelegate(WikiDelegate(itemView.context) {
                    val wiki = adapterWikies.items[it] as AttachedWikiesShort
                    callback.onWikiClick(wiki)
                })
        }

        /**
         * Skips replaceAll when the new list is equal to the one already shown.
         */
        internal fun setWikiesData(data: List<AttachedWikiesShort>) {
            if (adapterWikies.items != data)
                adapterWikies.replaceAll(data)
        }

    }

}

// Ignores clicks that arrive within delayMs of the last handled one.
private class DelayedClickListener(
    private val delayMs: Long,
    private val action: (View) -> Unit
) : View.OnClickListener {

    /**
     * Starts at 0, so the first click passes once elapsedRealtime has reached delayMs. Each
     * listener instance keeps its own time, so throttling applies per view, not across views.
     */
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        // elapsedRealtime is monotonic and keeps counting through sleep, so changes to the wall
        // clock don't affect the measured gap.
        val time = SystemClock.elapsedRealtime()
        // For example, with delayMs 500, a click at 1000 ms runs, one at 1300 ms is dropped (300 <
        // 500) without updating the time, and one at 1600 ms runs.
        if (time - lastClickTime < delayMs) return
        lastClickTime = time
        action(v)
    }
}
