/*
 * Hosts a group list screen and picks which GroupListFragment to show from the launching Intent.
 * onCreate inflates the layout and styles the search view. It then checks, in a fixed order, the
 * publish extra, the repost extra, a single ACTION_SEND by MIME type, ACTION_SEND_MULTIPLE by MIME
 * type, and finally falls back to a plain open. Each handle method reads EXTRA_STREAM or
 * EXTRA_TEXT and returns the matching fragment from a factory method. The companion builds the
 * Intents that reach the publish, repost and plain-open branches.
 */
package ru.brivavia.publications.groups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import com.search.material.library.MaterialSearchView

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.group.list.GroupListFragment
import ru.brivavia.group.list.MaterialSearchViewProvider
import ru.team.R

import timber.log.Timber

class GroupListActivity :
    BaseActivity(),
    MaterialSearchViewProvider {

    /**
     * Looked up on each access rather than stored, so it resolves against the layout set in
     * onCreate and is usable only after setContentView has run.
     */
    override val materialSearchView: MaterialSearchView get() {
        return findViewById(ru.brivavia.app.R.id.searchView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_list)
        findViewById<MaterialSearchView>(ru.brivavia.app.R.id.searchView).apply {
            setBackIcon(DrawableUtils.loadVector(R.drawable.ic_menu_arr_back, this@GroupListActivity))
            setCloseIcon(DrawableUtils.loadVector(R.drawable.ic_menu_search_close, this@GroupListActivity))
            setVoiceIcon(DrawableUtils.loadVector(R.drawable.ic_menu_mic, this@GroupListActivity))
        }

        // Order decides precedence: an Intent carrying both the publish and repost flags opens for
        // publishing, and only the presence of these extras is checked, not their boolean value.
        val fragment =
            if (intent.hasExtra(EXTRA_IS_FOR_PUBLISH_IN_GROUP)) {
                GroupListFragment.forPublishInGroup()
            } else {
                if (intent.hasExtra(EXTRA_IS_FOR_REPOST_IN_GROUP)) {
                    // A repost Intent without EXTRA_POST_ID passes -1 as the post id.
                    val postId = intent.getLongExtra(EXTRA_POST_ID, -1L)
                    GroupListFragment.forRepostInGroup(postId)
                } else {
                    if (intent?.action == Intent.ACTION_SEND) {
                        // Only an exact text/plain type takes the text path; any other text
                        // subtype, such as text/html, falls through to the document branch below.
                        if (TEXT_PREFIX == intent.type) {
                            handleSendText(intent)
                        } else {
                            if (intent.type?.startsWith(IMAGE_PREFIX) == true) {
                                handleSendImage(intent)
                            } else if (intent.type?.startsWith(VIDEO_PREFIX) == true) {
                                handleSendVideo(intent)
                            } else {
                                // Also reached when the type is null, because both startsWith
                                // checks then compare null with true and fail.
                                handleSendFile(intent)
                            }
                        }
                    } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE
                            && intent.type?.startsWith(IMAGE_PREFIX) == true) {
                        handleSendMultipleImages(intent)
                    } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE
                            && intent.type?.startsWith(VIDEO_PREFIX) == true) {
                        handleSendMultipleVideos(intent)
                    } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE) {
                        handleSendMultipleFiles(intent)
                    } else {
                        // Reached by forOpenGroup Intents, whose action is null, and by any other
                        // unmatched action.
                        justOpenBranch()
                    }
                }
            }

        // The fragment is added only on the first onCreate; on recreation the restored one is kept.
        if (savedInstanceState == null) {
            // Even when this is skipped, the branch above has already run, so justOpenBranch still
            // sets the action bar title after recreation.
            supportFragmentManager.beginTransaction()
                .replace(R.id.vgContainer, fragment)
                .commit()
        }
    }

    private fun justOpenBranch() : GroupListFragment {
        // Only the plain-open path sets a title; the publish, repost and share paths leave the
        // action bar title as it is.
        supportActionBar?.title = getString(R.string.groups_screen_title)

        return GroupListFragment.forOpenGroup()
    }

    private fun handleSendText(intent: Intent) : GroupListFragment {
        // If EXTRA_TEXT is absent, getStringExtra yields null and that null is passed to the
        // fragment.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        return GroupListFragment.forPublishInGroupText(text)
    }

    private fun handleSendImage(intent: Intent) : GroupListFragment {
        // The stream is kept as a plain Parcelable, not cast to Uri, and handed to the fragment as
        // it is.
        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupImage(imageUri)
    }

    private fun handleSendVideo(intent: Intent) : GroupListFragment {
        Timber.i("Handling video")
        val videoUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupVideo(videoUri)
    }

    private fun handleSendFile(intent: Intent) : GroupListFragment {
        val fileUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupDocument(fileUri)
    }

    private fun handleSendMultipleImages(intent: Intent) : GroupListFragment {
        // Yields null when EXTRA_STREAM is missing, and that null goes to the fragment factory.
        val imageUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupImages(imageUris)
    }

    private fun handleSendMultipleVideos(intent: Intent) : GroupListFragment {
        val videoUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupVideos(videoUris)
    }

    private fun handleSendMultipleFiles(intent: Intent) : GroupListFragment {
        val fileUris = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
        return GroupListFragment.forPublishInGroupDocuments(fileUris)
    }

    companion object {

        /**
         * These keys are private, so the flags can be set only through the factory methods below.
         */
        private const val EXTRA_IS_FOR_PUBLISH_IN_GROUP = "ru.team.extra.IS_FOR_PUBLISH_IN_GROUP"
        private const val EXTRA_IS_FOR_REPOST_IN_GROUP = "ru.team.extra.IS_FOR_REPOST_IN_GROUP"
        private const val EXTRA_POST_ID = "ru.team.extra.POST_ID"

        /**
         * TEXT_PREFIX is compared for equality, while IMAGE_PREFIX and VIDEO_PREFIX are matched as
         * leading text; for example, image/png matches image/.
         */
        const val TEXT_PREFIX = "text/plain"
        const val IMAGE_PREFIX = "image/"
        const val VIDEO_PREFIX = "video/"

        fun forOpenGroup(context: Context): Intent {
            return Intent(context, GroupListActivity::class.java)
        }

        fun forPublishInGroup(context: Context): Intent {
            return Intent(context, GroupListActivity::class.java)
                .putExtra(EXTRA_IS_FOR_PUBLISH_IN_GROUP, true)
        }

        /**
         * Sets both the flag and the id; onCreate reads the id only when the publish flag is
         * absent.
         */
        fun forRepostInGroup(context: Context, postId: Long): Intent {
            return Intent(context, GroupListActivity::class.java)
                .putExtra(EXTRA_IS_FOR_REPOST_IN_GROUP, true)
                .putExtra(EXTRA_POST_ID, postId)
        }
    }
}
