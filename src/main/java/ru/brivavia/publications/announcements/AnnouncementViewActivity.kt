/*
 * Shows one or more announcements as timed story pages. The intent carries announcements
 * serialized as strings, onCreate decodes them and hands them to AnnouncementViewPresenter, and
 * the presenter then drives this view through addTabs, resetAnnouncement and finishedDisplaying.
 * Tapping the back or next areas forwards to the presenter, and the more button opens the full
 * publication. When the presenter reports that it is done, the activity returns the direction to
 * its caller and closes.
 */
package ru.brivavia.publications.announcements

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import kotlinx.android.synthetic.main.activity_announcement_view.*

import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.TextViewUtils
import ru.brivavia.base.views.StoryTab
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.utils.RandomGradient
import ru.brivavia.utils.ThemeManager

import timber.log.Timber

class AnnouncementViewActivity : BaseActivity(), AnnouncementViewPresenter.View {

    lateinit var presenter: AnnouncementViewPresenter
    /**
     * Original like text colors and compound drawables, kept so that an unliked announcement can
     * restore them after a liked one has replaced them.
     */
    private lateinit var defaultLikesColors: ColorStateList
    private lateinit var defaultLikesDrawables: Array<Drawable?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ru.team.R.layout.activity_announcement_view)
        // These are captured before the presenter is created, because resetAnnouncement reads them
        // and would fail on an uninitialized lateinit.
        defaultLikesColors = tvLikesCount.textColors
        defaultLikesDrawables = tvLikesCount.compoundDrawables

        // The single-announcement extra wins when present; otherwise the list extra must exist, or
        // the `!!` throws.
        val announcementInfo = if (intent.hasExtra(EXTRA_SINGLE_ANNOUNCEMENT)) listOf(Announcement.fromJson(intent.getStringExtra(EXTRA_SINGLE_ANNOUNCEMENT)))
        else intent.getStringArrayListExtra(EXTRA_LIST_ANNOUNCEMENT)!!.map { Announcement.fromJson(it) }
        presenter = AnnouncementViewPresenter(this,
                Injection.provideReadAnnouncement(),
                announcementInfo)
        presenter.start()

        setListeners()
    }

    fun setListeners() {
        // Each listener ignores taps until DELAY_MS after the last one it accepted, which stops
        // double taps from opening or stepping twice; the flag is reset by a task posted to the
        // tapped view.
        findViewById<Button>(R.id.btnViewMore).setOnClickListener(object : View.OnClickListener {
            val DELAY_MS = DEFAULT_DELAY_MS
            var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    openPost()
                    v.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })

        relativeLayoutBack.setOnClickListener(object : View.OnClickListener {
            val DELAY_MS = DEFAULT_DELAY_MS
            var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onPrevious()
                    v.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })

        relativeLayoutNext.setOnClickListener(object : View.OnClickListener {
            val DELAY_MS = DEFAULT_DELAY_MS
            var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onNext()
                    v.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })
    }

    internal fun openPost() {
        // Assumes the presenter has a current announcement; the `!!` throws if it is null.
        val announcement = presenter.currentAnnouncement!!
        startActivity(PublicationActivity.createIntent(this, announcement.id))
    }

    /**
     * Tabs before index are marked done and the rest cleared; then the current tab is restarted.
     * For example, with 3 tabs and index 1, tab 0 is activated, tabs 1 and 2 are inactivated, and
     * tab 1 is reset.
     */
    override fun resetAnnouncement(announcement: Announcement, index: Int) {
        for (i in 0 until index)
            (linearLayoutTabs.getChildAt(i) as StoryTab).setActivated()
        for (i in index until linearLayoutTabs.childCount)
            (linearLayoutTabs.getChildAt(i) as StoryTab).setInactivated()

        Timber.i("Children length: ${linearLayoutTabs.childCount}")
        (linearLayoutTabs.getChildAt(index) as StoryTab)
                .apply {
                    setInactivated()
                    reset()
                }

        ImageLoader.loadDrawable(imageViewPicture, announcement.largeUrl,
                RandomGradient.get())
        textViewTitle.text = announcement.title
        textViewDescription.text = announcement.text
        tvLikesCount.text = announcement.likesCount.toString()
        tvCommentsCount.text = announcement.commentsCount.toString()
        tvCount.text = announcement.viewsCount.toString()
        // Both branches set color and icon, so a page reused after a liked announcement never
        // keeps the accent styling.
        if (announcement.alreadyLiked) {
            tvLikesCount.setTextColor(ThemeManager.accentColor)
            TextViewUtils.setDrawableLeft(tvLikesCount,
                    DrawableUtils.loadVector(ru.team.R.drawable.ic_liked_active, tvLikesCount.context))
        } else {
            tvLikesCount.setTextColor(defaultLikesColors)
            // compoundDrawables is ordered left, top, right, bottom, matching this argument order.
            tvLikesCount.setCompoundDrawables(defaultLikesDrawables[0], defaultLikesDrawables[1],
                    defaultLikesDrawables[2], defaultLikesDrawables[3])
        }
        Timber.i("Announcement: $announcement")

        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
        }
    }

    /**
     * Tabs share the width by weight with zero base width. For example, length 4 gives each tab a
     * weight of 0.25, and the first three get an 8 px right gap. Tabs with an index below start
     * begin activated.
     */
    override fun addTabs(length: Int, start: Int) {
        Timber.i("Add tabs: $length, start: $start")
        for (i in 0 until length) {
            Timber.i("Adding tab: $i")
            val singleTab = StoryTab(this)
            if (i < start) {
                singleTab.setActivated()
            }
            val params = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f / length)
            // A single tab gets no margins at all.
            if (length > 1) {
                if (i == length - 1) {
                    params.setMargins(0, 0, 0, 0)
                } else {
                    params.setMargins(0, 0, 8, 0)
                }
            }
            singleTab.layoutParams = params
            linearLayoutTabs.addView(singleTab)
        }
    }

    /**
     * The direction value chosen by the presenter is handed back to the caller under EXTRA_GO_TO.
     */
    override fun finishedDisplaying(direction: Int) {
        val intent = Intent()
        intent.putExtra(EXTRA_GO_TO, direction)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter release its work when the screen goes away.
        presenter.onDisposed()
    }

    companion object {
        const val STORY_DURATION = 5L
        const val EXTRA_SINGLE_ANNOUNCEMENT = "EXTRA_SINGLE_ANNOUNCEMENT"
        const val EXTRA_LIST_ANNOUNCEMENT = "EXTRA_LIST_ANNOUNCEMENT"
        const val EXTRA_GO_TO = "EXTRA_GO_TO"

        fun toSingleAnnouncement(announcement: Announcement, context: Context): Intent {
            return Intent(context, AnnouncementViewActivity::class.java)
                    .apply {
                        // The receiver rebuilds this with Announcement.fromJson, so this relies on
                        // toString producing text that fromJson can parse.
                        putExtra(EXTRA_SINGLE_ANNOUNCEMENT, announcement.toString())
                    }
        }

        fun toAnnouncementsList(list: List<Announcement>, context: Context): Intent {
            return list.map { it.toString() }.run {
                Intent(context, AnnouncementViewActivity::class.java)
                        .apply {
                            // `this@run` is the mapped string list, copied into the ArrayList that
                            // the extra requires.
                            putStringArrayListExtra(EXTRA_LIST_ANNOUNCEMENT, ArrayList(this@run))
                        }
            }

        }
    }
}
