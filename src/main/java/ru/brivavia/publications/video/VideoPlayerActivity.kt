/*
 * Hosts an ExoPlayer and chooses a local or remote presenter from the intent extras. On each
 * resume the presenter is asked to generate the video, and it answers through one of four show
 * methods. Each show method builds an HLS or progressive source, with or without custom HTTP
 * headers, then prepares and plays it. The player listener reacts to the first READY state by
 * showing the main view and seeking to the remembered position. That position survives onStop and
 * recreation through videoPos and the saved-state bundle.
 */
package ru.brivavia.publications.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource

import java.util.HashMap

import kotlin.NoWhenBranchMatchedException

import kotlinx.android.synthetic.main.activity_video_player.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

import timber.log.Timber

class VideoPlayerActivity : BaseActivity(), LoadState, VideoPlayerPresenter.View {

    override val mainView: View
        get() = this.vgContainer

    /**
     * Built in setupVideoPlayer during onCreate, before any presenter callback can use it, and
     * released in onDestroy.
     */
    lateinit var player: SimpleExoPlayer

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    private lateinit var presenter: VideoPlayerPresenter
    /**
     * Playback position in milliseconds, applied by startPlaying; it is refreshed only when the
     * player is actually playing.
     */
    private var videoPos: Long = 0
    /**
     * Only this class's listener sets it to false, on the first READY state, so startPlaying's
     * seek runs at most once while it stays false.
     */
    var isPreparing: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        // Restores the position after recreation, for example on rotation; a fresh launch starts
        // at 0.
        if (savedInstanceState != null) {
            videoPos =
                savedInstanceState.getLong(STATE_VIDEO_POS)
        }
        // Must run before the presenter is created, because the show methods called from
        // generateVideo use player and vvVideo.
        setupVideoPlayer()
        Amplitude.getInstance().logEvent("Opened VideoPlayer")
        Timber.i("Opened VideoPlayerActiivty")

        // A missing extra counts as remote; only showLocal sets it to true.
        val isShowingLocal = intent.getBooleanExtra(IS_SHOWING_LOCAL, false)
        presenter = when {
            // showLocal stores the uri with toString, so parsing it back gives the same Uri.
            isShowingLocal -> LocalVideoPlayerPresenter(this, Injection.uiScheduler, Uri.parse(intent.getStringExtra(EXTRA_URL)))
            // Provider and auth token may be null when show was called with nulls; the file id and
            // URL come from show.
            !isShowingLocal -> VideoPlayerPresenter(this,
                Injection.provideGetTempFileLink(this),
                Injection.uiScheduler,
                intent.getStringExtra(EXTRA_PROVIDER),
                intent.getStringExtra(EXTRA_FILE_ID),
                intent.getStringExtra(EXTRA_URL),
                intent.getStringExtra(EXTRA_AUTH_TOKEN))
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun setupVideoPlayer() {
        player = SimpleExoPlayer.Builder(this).build()
        vvVideo.player = player
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // The first time the player reaches READY while preparing, the main view is shown
                // and playback jumps to videoPos; later READY transitions are ignored.
                if (isPreparing && playbackState == Player.STATE_READY) {
                    isPreparing = false
                    switchToMain(true)
                    startPlaying()
                }
            }

            // Any playback error switches to the error view, whose reload action calls
            // generateVideo again.
            override fun onPlayerError(error: ExoPlaybackException) {
                Timber.e("OnMediaPlayerErrorListener.onErrorImageChose: what: $error")
                showError(getString(R.string.video_player_error_play))
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The position is read only while the video is actually playing. Otherwise the position
        // recorded in onStop, or the restored one, is saved.
        if (vvVideo.player != null && vvVideo.player!!.isPlaying) {
            videoPos = vvVideo.player!!.currentPosition
        }
        outState.putLong(STATE_VIDEO_POS, videoPos)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return after onStop stopped the player, so the media
        // source is built and prepared again each time.
        presenter.generateVideo()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * The user agent string is fixed; this factory serves both the no-header remote paths and the
     * local uri path.
     */
    private fun getDataSource(): DefaultDataSourceFactory {
        return DefaultDataSourceFactory(this, "Example VideoView")
    }

    /**
     * Every data source the factory creates is a new DefaultHttpDataSource that receives each
     * header entry as a request property, so all HLS playlist and segment requests carry them.
     */
    private fun buildMediaSourceForHeadersM3U8(uri: Uri, headers: HashMap<String, String>): HlsMediaSource.Factory {
        Timber.i("Building media source")
        val dataSourceFactory = object : HttpDataSource.BaseFactory() {
            override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                    .createDataSource()
                headers.entries.forEach {
                    dataSourceFactory.setRequestProperty(it.key, it.value)
                }
                return dataSourceFactory
            }
        }

        return HlsMediaSource.Factory(dataSourceFactory)
    }

    /**
     * Same header-injecting factory as the HLS variant, but wrapped for a single progressive file
     * such as MP4.
     */
    private fun buildMediaSourceForOrdinary(uri: Uri, headers: HashMap<String, String>): ProgressiveMediaSource.Factory {
        Timber.i("Building media source")
        val dataSourceFactory = object : HttpDataSource.BaseFactory() {
            override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                    .createDataSource()
                headers.entries.forEach {
                    dataSourceFactory.setRequestProperty(it.key, it.value)
                }
                return dataSourceFactory
            }
        }
        return ProgressiveMediaSource.Factory(dataSourceFactory)
    }

    /**
     * If building or preparing the HLS source throws IllegalArgumentException, the activity shows
     * a toast and closes instead of showing the error view.
     */
    override fun showHeadersM3U8(headers: HashMap<String, String>, url: Uri) {
        try {
            switchToMain(true)
            Timber.i("Showing video with headers")
            val mediaSource = buildMediaSourceForHeadersM3U8(url, headers).createMediaSource(url)
            player.setMediaSource(mediaSource, false)
            player.prepare()
            player.play()
        } catch (e: IllegalArgumentException) {
            onVideoShowError(url, e)
        }
    }

    /**
     * Unlike the HLS variant, this path has no IllegalArgumentException handling.
     */
    override fun showHeadersOrdinary(headers: HashMap<String, String>, url: Uri) {
        switchToMain(true)
        Timber.i("Showing video with headers")
        val mediaSource = buildMediaSourceForOrdinary(url, headers).createMediaSource(url)
        player.setMediaSource(mediaSource, false)
        player.prepare()
        player.play()
    }


    /**
     * HLS without headers uses the default data source factory; an IllegalArgumentException closes
     * the activity through onVideoShowError.
     */
    override fun showNoHeadersM3U8(url: Uri) {
        Timber.i("Showing video: $url")
        try {
            switchToMain(true)
            val dataSourceFactory = getDataSource()
            val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(url)
            Timber.i("Playing video")
            player.setMediaSource(hlsMediaSource, false)
            player.prepare()
            player.play()
        } catch (e: IllegalArgumentException) {
            onVideoShowError(url, e)
        }
    }

    /**
     * Path used by LocalVideoPlayerPresenter; the default data source factory can read local and
     * content uris as well as http ones.
     */
    override fun showNoHeadersOrdinary(uri: Uri) {
        switchToMain(true)
        val dataSourceFactory = getDataSource()
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        player.setMediaSource(videoSource, false)
        player.prepare()
        player.play()
    }

    /**
     * Logs the exception, shows a toast and finishes, so the user leaves the player rather than
     * seeing a retry option.
     */
    private fun onVideoShowError(url: Uri, e: IllegalArgumentException) {
        Timber.e(e)
        toast(R.string.video_player_error_play)
        finish()
    }

    /**
     * The seek comes before play so playback resumes at videoPos instead of the start; a bad
     * position is handled like a failed source.
     */
    private fun startPlaying() {
        try {
            vvVideo.player?.seekTo(videoPos)
            vvVideo.player?.play()
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
            toast(R.string.video_player_error_play)
            finish()
        }
    }

    /**
     * Retry from the error view simply asks the presenter for the video again.
     */
    override fun reloadAction() = presenter.generateVideo()

    /**
     * Stops the presenter first, records the position only while playing, then stops the player so
     * the next onResume prepares from scratch.
     */
    override fun onStop() {
        presenter.stop()
        if (vvVideo.player?.isPlaying == true) {
            videoPos = vvVideo.player!!.currentPosition
        }
        vvVideo.player?.stop()
        super.onStop()
    }

    /**
     * The player is released once here; no method may use it after this.
     */
    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    companion object {
        private const val IS_SHOWING_LOCAL = "IS_SHOWING_LOCAL"
        private const val EXTRA_FILE_ID = ".extra.FILE_ID"
        private const val EXTRA_URL = "extra.URL"
        private const val EXTRA_PROVIDER = "EXTRA_PROVIDER"
        private const val EXTRA_AUTH_TOKEN = "extra.AUTH_TOKEN"
        private const val STATE_VIDEO_POS = "STATE_VIDEO_POS"
        /**
         * Builds, but does not start, the intent for a remote video; the caller must pass it to
         * startActivity.
         */
        fun show(
            context: Context,
            fileId: String,
            url: String,
            provider: String?,
            authToken: String?
        ): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(EXTRA_FILE_ID, fileId)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_AUTH_TOKEN, authToken)
            intent.putExtra(EXTRA_PROVIDER, provider)
            intent.putExtra(IS_SHOWING_LOCAL, false)
            return intent
        }

        /**
         * Sets only the URL and the local flag, so the remote presenter's extras are absent for
         * local playback.
         */
        fun showLocal(context: Context, uri: Uri): Intent {
            return Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, uri.toString())
                putExtra(IS_SHOWING_LOCAL, true)
            }
        }
    }
}
