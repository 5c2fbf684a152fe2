/*
 * Adapter delegate that shows each String item, read as a local file path, as a photo thumbnail
 * with a remove icon. Each bind starts an RxJava load that compresses and re-orients the image on
 * the io scheduler, then sets it on the main thread. Each holder keeps the Disposable of its own
 * load.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.onClick
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.utils.BitmapUtils
import ru.brivavia.base.utils.UriUtils
import ru.team.R
import java.io.File

class AttachedPhotosDelegate(val context: Context, val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<String, Any, AttachedPhotosDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Target size for the compression step, computed once per delegate.
     */
    private val width = DimensionUtils.getDp(48f)
    private val height = DimensionUtils.getDp(68f)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is String
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_attached_photo, parent, false)
        return Holder(view).apply {
            ivRemove.onClick {
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: String, holder: Holder, payloads: MutableList<Any>) {
        // Cancel the previous load for a recycled holder
        holder.subscription?.dispose()

        // In RxJava 2 a null from fromCallable becomes an error, and the empty error handler
        // swallows it. A path that cannot be resolved or compressed leaves the ImageView
        // unchanged.
        holder.subscription = Observable.fromCallable { getCompressedPhotoFile(item, width, height) }
                .subscribeOn(Schedulers.io())
                .map { Uri.fromFile(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ holder.ivPhoto.setImageURI(it) }, { })
    }

    /**
     * Returns null if UriUtils cannot map the file Uri to a path, or if compression yields
     * nothing. Otherwise the compressed file is rotated using the original path's orientation.
     */
    private fun getCompressedPhotoFile(photoPath: String, width: Int, height: Int): File? {
        val photoUri = Uri.fromFile(File(photoPath))
        val realPath = UriUtils.getPath(context, photoUri)?: return null

        return BitmapUtils.getCompressFileFromGallery(context, realPath, width,
                height)?.let { f -> BitmapUtils.rotateToCorrectOrientation(context, f, realPath) }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove)

        /**
         * Load handle for this holder; null until the first bind.
         */
        var subscription: Disposable? = null
    }
}
