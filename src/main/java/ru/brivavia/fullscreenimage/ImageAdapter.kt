/*
 * Shows a list of FullscreenData as ViewPager pages, one BigImageView per page. instantiateItem
 * asks Glide for a bitmap from the photo's imageUri, passed through
 * ImageLoader.createUrlWithToken, and writes it as a JPEG into the app's files directory named by
 * the URI's MD5. It then passes that file's URI to the page view. Taps on any page go to the one
 * ClickListener. Each page's view is also its key object, which isViewFromObject and destroyItem
 * depend on.
 */
package ru.brivavia.fullscreenimage

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import java.io.File
import java.io.FileOutputStream
import ru.brivavia.MainApp
import ru.brivavia.data.network.ImageLoader
import ru.team.R
import timber.log.Timber

class ImageAdapter(val photos: MutableList<FullscreenData>, val clickListener: ClickListener) : PagerAdapter() {

    interface ClickListener {
        fun onPhotoClick()
    }

    override fun getCount(): Int = photos.size

    /**
     * instantiateItem returns the view itself as the key, so an equality check is all the pager
     * needs.
     */
    override fun isViewFromObject(view: View, obj : Any) = view == obj

    override fun destroyItem(container: ViewGroup, position: Int, obj : Any) {
        container.removeView(obj as View)
    }

    /**
     * Save bitmap to application`s files. Internal method
     * @param finalBitmap image
     * @param fileId id
     * @return uri with saved image
     */
    private fun saveImage(finalBitmap: Bitmap, fileId: String): Uri {
        // The name comes from the caller, so the same photo URI always maps to the same file, and
        // a later load overwrites it.
        val file = File(MainApp.getInstance().filesDir, "$fileId.jpg")
        try {
            // use closes the stream even if compress or flush throws.
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Uri.fromFile(file)
    }

    override fun instantiateItem(viewGroup: ViewGroup, position : Int): Any {
        val imageView = BigImageView(viewGroup.context).apply {
            isClickable = true
            setOnClickListener{
                clickListener.onPhotoClick()
            }
        }
        val photo = photos[position]
        Timber.i("Photo url: ${photo.imageUri}")
        val requestOptions = RequestOptions().placeholder(R.drawable.ic_attach_file)
                .transform().dontAnimate()
        Glide
                .with(viewGroup.context)
                .asBitmap()
                .load(ImageLoader.createUrlWithToken(photo.imageUri))
                .apply(requestOptions)
                .error(R.drawable.ic_attach_file)
                .into(object: CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The MD5 of the URI gives a 32-character hex file name whatever the URI's
                        // length or characters.
                        val uri = saveImage(resource, photo.imageUri.getMd5())
                        Timber.i("Here is file uri: $uri")
                        imageView.showImage(uri)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setFailureImage(placeholder)
                    }
                })
        //setup progress indicator
        imageView.setProgressIndicator(ProgressPieIndicator())
        try {
            // If adding the view fails, the error is logged and the view is still returned as the
            // page key.
            viewGroup.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } catch (e: Exception) {
            Timber.e(e)
        }
        return imageView
    }

}
