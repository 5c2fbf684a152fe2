/*
 * Renders one comment row in a delegate-based RecyclerView list. It inflates the comment layout,
 * wires click listeners that ignore repeat taps for a short delay and report the holder's adapter
 * position to Callback, and on bind fills the avatar, name, date, HTML body, reply icon, like
 * state, attachments and top divider. Each Holder owns two nested lists: one for images and video
 * previews, one for other files. Their item clicks are routed back to the same Callback. myUserId
 * and hasMoreComments are mutable fields set from outside and read on every bind, so reply
 * visibility, like colouring and dividers follow their values at bind time.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.graphics.Rect
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import timber.log.Timber

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.decorator.LineDividerDecorator
import ru.brivavia.base.extensions.CompatUtils
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.TextViewUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.brivavia.publications.LikesProcessor
import ru.brivavia.publications.Post
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.ThemeManager
import ru.team.R

/**
 * Claims only Post.Comment items from a list typed Any. context is used for inflation, vector
 * loading and colour lookup.
 */
class PublicationCommentDelegate(
	val context: Context,
	private val callback: Callback
) :
	AbsListItemAdapterDelegate<Post.Comment, Any, PublicationCommentDelegate.Holder>() {
	/**
	 * When true, the first comment sits at adapter position 2 instead of 1 and is drawn without
	 * either top line; read in bindTopDivider.
	 */
	internal var hasMoreComments = false
	private var inflater: LayoutInflater = LayoutInflater.from(context)

	/**
	 * Positions passed here are the holder's adapterPosition at click time, which is
	 * RecyclerView.NO_POSITION (-1) when the holder has no current adapter slot.
	 */
	interface Callback {
		fun onCommentClick(position: Int)
		fun onCommentUserClick(position: Int)
		fun onCommentLikeClick(position: Int)
		fun onReplyClick(position: Int)
		fun onImageAttachmentClick(images: List<Attachment>, pos: Int)
		fun onFileAttachmentClick(attachment: Attachment)
	}

	/**
	 * The nested adapters and their delegates are created once per holder and reused across
	 * rebinds.
	 */
	class Holder(itemView:View, callback: Callback) :
		RecyclerView.ViewHolder(itemView) {
		val vgRoot: ViewGroup = itemView.findViewById(R.id.vgRoot)
		val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
		val tvName: TextView = itemView.findViewById(R.id.tvName)
		val tvDate: TextView = itemView.findViewById(R.id.tvDate)
		val tvText: TextView = itemView.findViewById(R.id.tvText)
		val ivReply: ImageView = itemView.findViewById(R.id.ivReply)
		val tvLikesCount: TextView = itemView.findViewById(R.id.tvLikesCount)
		val viewFirstCommentTopLine: View = itemView.findViewById(R.id.viewFirstCommentTopLine)
		val viewTopLine: View = itemView.findViewById(R.id.viewTopLine)
		val rvImages: RecyclerView = itemView.findViewById(R.id.rvImages)
		private val adapterImages = DelegationAdapter()
		val rvFiles: RecyclerView = itemView.findViewById(R.id.rvFiles)
		private val adapterFiles = DelegationAdapter()

		init {
			initFilesRV(callback)
			initImagesRV(callback)
		}

		private fun initFilesRV(callback: Callback) {
			rvFiles.layoutManager = LinearLayoutManager(itemView.context)
			rvFiles.adapter = adapterFiles
			// The delegate reports a position inside adapterFiles; the item there is cast to
			// Attachment and forwarded.
			adapterFiles.delegatesManager.addDelegate(FileAttachmentDelegate(itemView.context, {
				adapterFiles.items[it].let { at ->
					callback.onFileAttachmentClick(at as Attachment)
				}
			}))
		}

		private fun initImagesRV(callback: Callback) {
			rvImages.layoutManager = LinearLayoutManager(itemView.context)
			rvImages.addItemDecoration(LineDividerDecorator(0, 1f, Rect(0, 0, 0, DimensionUtils.getDp(1f))))
			rvImages.adapter = adapterImages
			// Video attachments go to onFileAttachmentClick alone, while images go to
			// onImageAttachmentClick with the whole image list and the tapped index.
			adapterImages.delegatesManager.addDelegate(ImageAttachmentDelegate(itemView.context) { position ->
				(adapterImages.items as List<Attachment>).let {
					if (it[position].isVideo) {
						callback.onFileAttachmentClick(it[position])
					} else if (!it[position].isVideo) {
						callback.onImageAttachmentClick(it, position)
					}
				}
			})
		}

		/**
		 * Compared with equals, so rebinding with equal contents skips replaceAll and leaves the
		 * nested list untouched.
		 */
		internal fun setFilesData(data: List<Attachment>) {
			if (adapterFiles.items != data) {
				adapterFiles.replaceAll(data)
			}
		}

		internal fun setImagesData(data: List<Attachment>) {
			if (adapterImages.items != data) {
				adapterImages.replaceAll(data)
			}
		}
	}

	/**
	 * Stays -1 until set, so before that every author id other than -1 counts as someone else: the
	 * reply icon shows and likes are judged against -1.
	 */
	internal var myUserId: Long = -1L
	private val vectorLike = DrawableUtils.loadVector(R.drawable.ic_liked_inactive, context)
	private val vectorLikeAct = DrawableUtils.loadVector(R.drawable.ic_liked_active, context)

	override fun isForViewType(
		item: Any,
		items: MutableList<Any>,
		position: Int
	): Boolean {
		return item is Post.Comment
	}

	override fun onCreateViewHolder(parent: ViewGroup): Holder {
		val holder =
			Holder(
				inflater.inflate(
					R.layout.item_publication_comment,
					parent,
					false
				),
				callback
			)
		// Each listener ignores further clicks until the delay has passed
		holder.vgRoot.setOnClickListener(object : View.OnClickListener {
			private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
			private var notClicked = true

			// With several taps inside DEFAULT_DELAY_MS, only the first reaches the callback. Each
			// listener has its own flag, so tapping the root and the text in quick succession can
			// fire twice.
			override fun onClick(view: View) {
				if (notClicked) {
					notClicked = false
					Timber.d(" itemView.onClick")
					callback.onCommentClick(holder.adapterPosition)
					view.postDelayed({ notClicked = true }, delayMs)
				}
			}
		})
		// bindTitle makes tvText clickable, so it takes its own taps; this listener sends them to
		// onCommentClick just as the root does.
		holder.tvText.setOnClickListener(object : View.OnClickListener {
			private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
			private var notClicked = true

			override fun onClick(view: View) {
				if (notClicked) {
					notClicked = false
					Timber.d(" tvText.onClick")
					callback.onCommentClick(holder.adapterPosition)
					view.postDelayed({ notClicked = true }, delayMs)
				}
			}
		})
		// Only reports the tap: the count and icon change only when the item is bound again with
		// new like data.
		holder.tvLikesCount.setOnClickListener(object : View.OnClickListener {
			private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
			private var notClicked = true

			override fun onClick(view: View) {
				if (notClicked) {
					notClicked = false
					Timber.d(" tvLikesCount.onClick")
					callback.onCommentLikeClick(holder.adapterPosition)
					view.postDelayed({ notClicked = true }, delayMs)
				}
			}
		})
		holder.ivReply.setOnClickListener(object : View.OnClickListener {
			private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
			private var notClicked = true

			override fun onClick(view: View) {
				if (notClicked) {
					notClicked = false
					Timber.d(" ivReply.onClick")
					callback.onReplyClick(holder.adapterPosition)
					view.postDelayed({ notClicked = true }, delayMs)
				}
			}
		})
		return holder
	}

	/**
	 * payloads are ignored, so every bind redraws all parts of the row.
	 */
	override fun onBindViewHolder(
		item: Post.Comment,
		holder: Holder,
		payloads: MutableList<Any>
	) {
		ImageLoader.loadAsCircular(
			holder.ivAvatar,
			item.author.photoUrl,
			R.drawable.bg_members_placeholder
		)
		holder.tvName.text = item.author.fullName
		holder.tvDate.text = LocaleProvider.getFormattedDate(item.createdAt)

		bindTitle(holder.tvText, item.bodyHtml)
		bindReply(holder.ivReply, item)
		bindLikes(holder, item)
		bindAttachments(holder, item.attachedFiles)
		bindTopDivider(holder)
	}

	/**
	 * Hides the reply icon on the current user's own comments and shows it on all others.
	 */
	private fun bindReply(replyView: View, item: Post.Comment) {
		(item.author.id == myUserId).let {
			when {
				it -> {
					replyView.visibility = View.GONE
				}
				!it -> {
					replyView.visibility = View.VISIBLE
				}
			}
		}
	}

	/**
	 * Examples: hasMoreComments true and position 2 hides both lines; false and position 1 shows
	 * only viewFirstCommentTopLine; any other position shows only viewTopLine. The first branch is
	 * checked before the second, since both compare against the same index.
	 */
	private fun bindTopDivider(holder: Holder) {
		holder.itemView.let {
			// Position of the first comment in the list
			val index = if (hasMoreComments) 2 else 1
			when {
				hasMoreComments && holder.adapterPosition == index -> {
					holder.viewTopLine.visibility = View.GONE
					holder.viewFirstCommentTopLine.visibility = View.GONE
				}
				holder.adapterPosition == index -> {
					holder.viewTopLine.visibility = View.GONE
					holder.viewFirstCommentTopLine.visibility = View.VISIBLE
				}
				else -> {
					holder.viewTopLine.visibility = View.VISIBLE
					holder.viewFirstCommentTopLine.visibility = View.GONE
				}
			}
		}
	}

	/**
	 * A null body hides the view. Any non-null string, even an empty one, is shown as HTML with
	 * tappable links.
	 */
	private fun bindTitle(
		tvTitle: TextView,
		title: String?
	) {
		title.let {
			if (it == null) {
				tvTitle.visibility = View.GONE
			} else {
				tvTitle.visibility = View.VISIBLE
				tvTitle.text = CompatUtils.fromHtmlCompat(it)
				tvTitle.isClickable = true
				tvTitle.movementMethod = LinkMovementMethod.getInstance()
			}
		}
	}

	private fun bindLikes(
		holder: Holder,
		item: Post.Comment
	) {
		// A count of 3 shows "3"; a count of 0 or less clears the text so only the icon remains.
		item.likes.count.let {
			holder.tvLikesCount.text = if (it > 0) it.toString() else null
		}
		val isLikedByMe =
			LikesProcessor.isLikedByMe(myUserId, item)
		// Liked by the current user gives the accent colour and active vector; otherwise black_26
		// and the inactive vector.
		holder.tvLikesCount.setTextColor(if (isLikedByMe) ThemeManager.getAccentColor() else getColor(
			R.color.black_26
		))
		TextViewUtils.setDrawableLeft(
			holder.tvLikesCount,
			if (isLikedByMe) vectorLikeAct else vectorLike
		)
	}

	private fun getColor(@ColorRes colorId: Int): Int =
		ContextCompat.getColor(context, colorId)

	/**
	 * Splits attachments between the two nested lists and hides each list that ends up empty.
	 */
	private fun bindAttachments(
		holder: Holder,
		attachedFiles: Post.AttachedFiles?
	) {
		if (attachedFiles == null || attachedFiles.attachment.isEmpty()) {
			holder.rvFiles.visibility = View.GONE
			holder.rvImages.visibility = View.GONE
			return
		}

		val imagesAttach = mutableListOf<Attachment>()
		val fileAttach = mutableListOf<Attachment>()
		for (a in attachedFiles.attachment)
			// image is checked before videoPreview, and both kinds go to the image list. For
			// example, one attachment with an image, one with a video preview and one with neither
			// gives two image rows and one file row.
			when {
				a.image != null -> {
					imagesAttach.add(a)
				}
				a.videoPreview != null -> {
					imagesAttach.add(a)
				}
				else -> {
					fileAttach.add(a)
				}
			}


		// The lists are rebuilt on every bind, but the setters only replace adapter data when the
		// contents differ.
		val noImages = imagesAttach.isEmpty()
		if (noImages) {
			holder.rvImages.visibility = View.GONE
		} else if (!noImages) {
			holder.setImagesData(imagesAttach)
			holder.rvImages.visibility = View.VISIBLE
		}
		val filesVisible = fileAttach.isEmpty().not()
		when {
			filesVisible -> {
				holder.setFilesData(fileAttach)
				holder.rvFiles.visibility = View.VISIBLE
			}
			filesVisible.not() -> {
				holder.rvFiles.visibility = View.GONE
			}
		}
	}
}
