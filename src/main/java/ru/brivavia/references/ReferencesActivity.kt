/*
 * Hosts a single ReferencesFragment in vgContainer and logs an analytics event each time it is
 * created. createFormIntent adds a form id extra so that the fragment opens that reference
 * directly; createIntent leaves the extra out, so the full list loads instead.
 */
package ru.brivavia.references

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.team.R

class ReferencesActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_references)
    Amplitude.getInstance().logEvent("Opened References")

//    starts fragment with appearing of certain form by using FORM_ID
    val fragment =
      if (intent.hasExtra(EXTRA_FORM_ID)) {
        // The -1 default is never used because the extra was checked first; it matches the
        // fragment's own meaning of "no form".
        val formId = intent.getLongExtra(EXTRA_FORM_ID, -1)
        ReferencesFragment.newFormInstance(formId)
      } else ReferencesFragment.newInstance()

    supportFragmentManager.beginTransaction()
      .replace(R.id.vgContainer, fragment)
      .commit()
  }

  companion object {
    private const val EXTRA_FORM_ID = "EXTRA_FORM_ID"

    fun createIntent(context: Context): Intent = Intent(context, ReferencesActivity::class.java)

    fun createFormIntent(context: Context, formId: Long) =
      Intent(context, ReferencesActivity::class.java)
        .putExtra(EXTRA_FORM_ID, formId)
  }
}
