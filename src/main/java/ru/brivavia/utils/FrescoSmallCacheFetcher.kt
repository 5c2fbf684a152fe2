/*
 * Builds Fresco image requests that store results in the small image disk cache. A null URL
 * becomes Uri.EMPTY rather than a null source.
 */
package ru.brivavia.utils

import android.net.Uri
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class FrescoSmallCacheFetcher {

    fun requestFromUrl(imageUrl: String?): ImageRequest {
        val uri = imageUrl?.let { Uri.parse(it) } ?: Uri.EMPTY
        return ImageRequestBuilder.newBuilderWithSource(uri)
            .setCacheChoice(ImageRequest.CacheChoice.SMALL)
            .build()
    }
}
