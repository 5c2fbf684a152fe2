/*
 * Pages a growing list of full-screen images in a ViewPager, each page a BigImageView that loads
 * its image by URI and forwards taps to the click listener. addAll appends a batch and sets
 * whether a trailing progress page follows. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged makes the pager recreate its current pages.
 */
package ru.brivavia.fullscreenimage.docs

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import ru.brivavia.fullscreenimage.FullscreenData
import timber.log.Timber

internal class FullscreenDocsAdapter(val photos: MutableList<FullscreenData>, private val clickListener: ClickListener) : PagerAdapter() {

    val imagesCount: Int
        get() = photos.size

    private var needShowProgress = true

    /**
     * A null batch changes nothing, not even the progress flag; e.g. 5 images plus a batch of 3
     * with needShowProgress true gives a count of 9.
     */
    fun addAll(photos: List<FullscreenData>?, needShowProgress: Boolean) {
        if (photos != null) {
            this.photos.addAll(photos)
            this.needShowProgress = needShowProgress
            notifyDataSetChanged()
        }
    }

    // One extra page shows the loading progress while more images are expected
    override fun getCount() = if (needShowProgress) imagesCount + 1 else imagesCount

    /**
     * Each page's key is its view, so a view matches only the object instantiateItem returned for
     * it.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
        val photoView = BigImageView(viewGroup.context)
        photoView.isClickable = true
        photoView.setOnClickListener { clickListener.onPhotoClick() }

        // The extra progress page at position imagesCount gets an empty view with no image or
        // indicator.
        if (position < imagesCount) {
            photoView.showImage(Uri.parse(photos[position].imageUri))
            photoView.setProgressIndicator(ProgressPieIndicator())
        }

        // A failed addView is only logged, and the view is still returned as the page key.
        try {
            viewGroup.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        } catch (e: Exception) {
            Timber.e(e)
        }

        return photoView
    }

    override fun getItemPosition(`object`: Any) = POSITION_NONE

    interface ClickListener {
        fun onPhotoClick()
    }
}
