/*
 * Gives BigImageView a determinate progress bar, inflated from a layout, that shows percentage
 * updates. getView must run before onProgress. Until it does, the bar field is null and updates
 * are dropped.
 */
package ru.brivavia.fullscreenimage

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.piasy.biv.indicator.ProgressIndicator
import com.github.piasy.biv.view.BigImageView
import ru.team.R
import timber.log.Timber

/**
 * Progress bar indicator
 */
class ProgressBarIndicator(val context: Context): ProgressIndicator {

    private var progressBar: ProgressBar? = null

    override fun getView(parent: BigImageView): View {
        val view = LayoutInflater.from(context).inflate(R.layout.circle_indeterminate_progress_bar, parent, false)
        (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
        progressBar = view.findViewById(R.id.progressBar) as ProgressBar
        // A max of 100 matches the 0..100 range that onProgress accepts.
        progressBar!!.max = 100
        progressBar!!.isIndeterminate = false
        return progressBar!!
    }

    override fun onProgress(progress: Int) {
        // Values outside the range, for example -1 or 150, are ignored rather than clamped.
        if (progress in 0..100) {
            progressBar?.let {
                it.progress = progress
                Timber.d("onProgress = $progress")
            }
        }
    }

    /**
     * Start and finish need no action because the bar only reflects progress values.
     */
    override fun onFinish() {
    }

    override fun onStart() {
    }
}
