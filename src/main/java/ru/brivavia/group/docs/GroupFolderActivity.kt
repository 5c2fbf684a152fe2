/*
 * Hosts GroupDocsFragment for one folder, taking the folder id and title from its launch intent.
 */
package ru.brivavia.group.docs

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.team.R

class GroupFolderActivity : BaseActivity() {
    companion object {
        private const val EXTRA_FOLDER_ID = "ru.team.extra.EXTRA_FOLDER_ID"
        private const val EXTRA_FOLDER_TITLE = "ru.team.extra.EXTRA_FOLDER_TITLE"

        /**
         * onCreate reads these extras back, and the title becomes the action bar title.
         */
        fun createIntent(context: Context, folderId: Long, title: String): Intent {
            val intent = Intent(context, GroupFolderActivity::class.java)
            intent.putExtra(EXTRA_FOLDER_ID, folderId)
            intent.putExtra(EXTRA_FOLDER_TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_folder)
        Amplitude.getInstance().logEvent("Opened GroupFolder")
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate. A missing id extra falls back to 0.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.vgContainer, GroupDocsFragment.ofFolder(intent.getLongExtra(EXTRA_FOLDER_ID, 0)))
                .commit()
        }
        // Runs on each onCreate, including recreation, and sets a null title if the extra is
        // absent.
        supportActionBar?.title = intent.getStringExtra(EXTRA_FOLDER_TITLE)
    }

}
