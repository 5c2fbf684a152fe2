/*
 * Loads remote and local images into image views or caller-supplied Glide targets through the
 * Glide library, resolving placeholders from either a resource id or a drawable. Calls for a
 * non-empty URL that need authorization wrap the URL in a GlideUrl carrying the
 * RequestTokenInterceptor header, and calls for an empty URL fall back to the plain loaders below
 * without the header. The view-based token loaders decode to a Bitmap in a CustomTarget, so they
 * can optionally composite an overlay bitmap through BitmapDataUtils before setting the result.
 * All calls hold no state of their own; each builds a fresh RequestOptions and Glide request.
 */
package ru.brivavia.data.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import ru.brivavia.R
import ru.brivavia.utils.BitmapDataUtils
import timber.log.Timber
import java.io.File

object ImageLoader {

    /**
     * Method that loads bitmap from [url] into [imageView] as a circular image,
     * using [placeholderDrawable] or else [placeholderId] as a placeholder
     */
    fun loadAsCircular(
        imageView: ImageView,
        url: String?,
        placeholderId: Int? = null,
        placeholderDrawable: Drawable? = null
    ) {
        // An explicit drawable wins over the resource id; with both null, no placeholder or error
        // image is shown.
        val placeholder: Drawable? = placeholderDrawable ?: getPlaceholder(imageView.context, placeholderId)
        val options = RequestOptions()
            .placeholder(placeholder)
            .transforms(CenterCrop())
            .dontAnimate()

        Glide.with(imageView.context)
            .asBitmap()
            .load(url)
            .apply(options)
            .error(placeholder)
            .into(object : BitmapImageViewTarget(imageView) {
                // Only successful loads pass through here, so the placeholder and error drawables
                // appear as given, not circled.
                override fun setResource(resource: Bitmap?) {
                    val circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(imageView.context.resources, resource)
                    circularBitmapDrawable.isCircular = true
                    imageView.setImageDrawable(circularBitmapDrawable)
                    Timber.i("User: I've set image, $url")
                }
            })
    }

    /**
     * Headers are lazy, so the header value is read when Glide performs the request; the same URL
     * string with this header yields a GlideUrl that Glide can use as its cache key.
     */
    fun createUrlWithToken(url: String): GlideUrl {
        Timber.i("Need token header: ${RequestTokenInterceptor.NEED_TOKEN_HEADER}")
        Timber.i("Value: ${RequestTokenInterceptor.VALUE}")
        return GlideUrl(
            url, LazyHeaders.Builder()
                .addHeader(RequestTokenInterceptor.NEED_TOKEN_HEADER, RequestTokenInterceptor.VALUE)
                .build()
        )
    }

    /**
     * Without an explicit placeholder id, ic_attach_file is shown while loading and on error.
     */
    fun loadWithToken(imageView: ImageView, url: String?, placeholder: Int? = null, overlay: Bitmap?) {
        val placeholderId = placeholder ?: R.drawable.ic_attach_file
        val options = RequestOptions()
            .placeholder(placeholderId)
            .transform()
            .dontAnimate()
        // Null or "" skips the token wrapper, which requires a non-null URL, and delegates with
        // the caller's placeholder; loadDrawable then applies its own ic_attach_file default, and
        // overlay is not forwarded.
        if (TextUtils.isEmpty(url)) {
            loadDrawable(imageView, url, placeholder)
        } else {
            val builder = Glide.with(imageView.context).asBitmap()
            builder.load(createUrlWithToken(url!!))
                .apply(options)
                .error(placeholderId)
                .into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // The overlay is composited only for preview URLs; other URLs show the
                        // decoded bitmap directly.
                        if (isPreviewImage(url)) {
                            Timber.i("I am here")
                            overlay?.let {
                                val output =
                                    BitmapDataUtils.overlay(resource, it)
                                imageView.setImageBitmap(output)
                            }
                        } else {
                            imageView.setImageBitmap(resource)
                        }
                    }

                    // Glide calls this when the request is cleared, so the view drops the bitmap
                    // it no longer owns.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setImageDrawable(placeholder)
                    }
                })
        }
    }

    /**
     * Drawable-placeholder variant whose overlay is applied to any URL, not just preview URLs.
     */
    fun loadWithTokenAndDrawable(imageView: ImageView, url: String?, placeholder:  Drawable? = null, overlay: Bitmap?) {
        val options = RequestOptions()
            .placeholder(placeholder)
            .transform()
            .dontAnimate()
        // An empty URL goes to load(ImageView, String?, Drawable?), which cannot overlay, so
        // overlay is dropped here.
        if (TextUtils.isEmpty(url)) {
            load(imageView, url, placeholder)
        } else {
            val builder = Glide.with(imageView.context).asBitmap()
            builder.load(createUrlWithToken(url!!))
                .apply(options)
                .error(placeholder)
                .into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        if (overlay != null) {
                            Timber.i("Overlaying")
                            val output = BitmapDataUtils.overlay(resource, overlay)
                            imageView.setImageBitmap(output)
                        } else {
                            imageView.setImageBitmap(resource)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setImageDrawable(placeholder)
                    }
                })
        }
    }

    /**
     * Case-sensitive substring test: "…/ShowVideoPreview?id=5" gives true, "…/showvideopreview"
     * gives false.
     */
    fun isPreviewImage(
        url: String
    ): Boolean = url.contains("ShowVideoPreview")

    /**
     * Because placeholder is typed Drawable?, the empty-URL branch resolves to the Drawable
     * overload of load.
     */
    fun loadWithToken(context: Context, target: SimpleTarget<Bitmap?>, url: String?, placeholder: Drawable? = null) {
        if (TextUtils.isEmpty(url)) {
            load(context, target, url, placeholder)
        } else {
            val options = RequestOptions()
                .placeholder(placeholder)
                .dontAnimate()

            val builder = Glide.with(context).asBitmap()
            builder.load(createUrlWithToken(url!!))
                .apply(options)
                .error(placeholder)
                .into(target)
        }
    }

    /**
     * The Int? placeholder makes the empty-URL branch resolve to the Int overload of load, which
     * repeats the ic_attach_file default.
     */
    fun loadWithTokenAndInt(context: Context, target: SimpleTarget<Bitmap?>, url: String?, placeholder: Int? = null) {
        if (TextUtils.isEmpty(url)) {
            load(context, target, url, placeholder)
        } else {
            val placeholderId = placeholder ?: R.drawable.ic_attach_file

            val options = RequestOptions()
                .placeholder(placeholderId)
                .dontAnimate()

            val builder = Glide.with(context).asBitmap()
            builder.load(createUrlWithToken(url!!))
                .apply(options)
                .error(placeholderId)
                .into(target)
        }
    }

    /**
     * Method that loads [uri] image and applies [placeholderId] as a
     * default placeholder
     */
    fun loadLocal(imageView: ImageView, uri: Uri, placeholderId: Int? = null) {
        // The same ic_attach_file drawable is used on error whatever placeholderId is, while the
        // loading placeholder is null when no id is given.
        val placeholder: Drawable? = getPlaceholder(imageView.context, placeholderId)
        val options = RequestOptions()
            .placeholder(placeholder)
            .dontAnimate()

        Glide.with(imageView.context)
            .load(File(uri.path))
            .error(R.drawable.ic_attach_file)
            .apply(options)
            .into(imageView)
    }

    /**
     * Method that loads bitmap from [url] and applies [placeholder] as a
     * default placeholder
     */
    fun loadDrawable(imageView: ImageView, url: String?, placeholder: Int? = null, overlay: Bitmap? = null) {
        // This resolved id is used only for the loading placeholder.
        val placeholderId = placeholder ?: R.drawable.ic_attach_file
        Timber.i("Overlay is not null: ${overlay != null}")
        val options = RequestOptions()
            .placeholder(placeholderId)
            .dontAnimate()

        // Unlike the token loaders, the URL goes to Glide unchanged, with no authorization header.
        Glide.with(imageView.context)
            .asBitmap()
            .load(url)
            .apply(options)
            .error(placeholder)
            .into(object : CustomTarget<Bitmap?>() {
                // Overlay is applied to every successful load when supplied, with no check on the
                // URL.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    if (overlay != null) {
                        Timber.i("Overlaying")
                        val output = BitmapDataUtils.overlay(resource, overlay)
                        imageView.setImageBitmap(output)
                    } else {
                        imageView.setImageBitmap(resource)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }
            })
    }

    /**
     * Method that loads image from [url] and applies [placeholder] as a
     * default placeholder
     */
    fun load(imageView: ImageView, url: String?, placeholder: Drawable? = null) {
        val options = RequestOptions()
            .placeholder(placeholder)
            .dontAnimate()

        // Loading straight into the ImageView lets Glide size the image to the view and manage the
        // request's lifecycle with it.
        Glide.with(imageView.context)
            .load(url)
            .error(placeholder)
            .apply(options)
            .into(imageView)
    }

    /**
     * Plain counterpart of loadWithToken(Context, …); with both optional placeholders omitted, a
     * call could match this and the Int overload alike, so callers pass a typed placeholder.
     */
    fun load(context: Context, target: SimpleTarget<Bitmap?>, url: String?, placeholder: Drawable? = null) {
        val options = RequestOptions()
            .placeholder(placeholder)
            .dontAnimate()

        Glide.with(context)
            .asBitmap()
            .error(placeholder)
            .load(url)
            .apply(options)
            .into(target)
    }

    /**
     * The null placeholder falls back to ic_attach_file, used for both the loading and the error
     * image.
     */
    fun load(context: Context, target: SimpleTarget<Bitmap?>, url: String?, placeholder: Int? = null) {
        val placeholderId = placeholder ?: R.drawable.ic_attach_file
        val options = RequestOptions()
            .placeholder(placeholderId)
            .dontAnimate()

        Glide.with(context)
            .asBitmap()
            .error(placeholderId)
            .load(url)
            .apply(options)
            .into(target)
    }

    /**
     * Method that gets a resulting drawable based on [placeholderId]
     */
    private fun getPlaceholder(context: Context, placeholderId: Int?): Drawable? {
        // A null id returns null, and Glide then shows no placeholder rather than failing.
        return if (placeholderId != null) {
            ContextCompat.getDrawable(context, placeholderId)
        } else {
            null
        }
    }

}
