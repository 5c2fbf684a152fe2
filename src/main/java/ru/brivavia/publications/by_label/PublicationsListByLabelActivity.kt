/*
 * Shows publications for a label taken from the path of an ACTION_VIEW intent, titles the action
 * bar with the decoded label after a hash sign, and puts a list fragment in the container.
 */
package ru.brivavia.publications.by_label

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.amplitude.api.Amplitude
import ru.brivavia.base.BaseActivity
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.team.R
import timber.log.Timber

class PublicationsListByLabelActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list)
        Amplitude.getInstance().logEvent("Opened PublicationListByLabel")

        val label = getLabelFromActionViewIntent()
        if (label == null) {
            Timber.d("Not ACTION_VIEW. Something went very wrong.")
            finish()
            return
        }
        supportActionBar?.title = "#${Uri.decode(label)}"
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.vgContainer, PublicationsListFragment.ofLabel(label)).commit()
        }
    }

    private fun getLabelFromActionViewIntent(): String? {
        return if (Intent.ACTION_VIEW == intent.action) {
            // Drops the first character, the leading slash of the path; e.g. /news%20day gives
            // news%20day, still encoded, and only the title decodes it.
            intent.data?.encodedPath?.drop(1)
        } else null
    }
}
