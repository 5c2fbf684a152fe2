/*
 * Base activity that applies the theme through ThemeManager on creation, binds a layout's toolbar
 * view as the action bar with an up button, and sends back presses to an optional listener. It
 * also keeps a queue of Runnables. runAction runs an action at once only between onPostResume and
 * onSaveInstanceState. At other times it queues the action until the next onPostResume runs the
 * queue in order.
 */
package ru.brivavia.base

import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.utils.ThemeManager
import ru.team.R

import timber.log.Timber

open class BaseActivity : AppCompatActivity() {

    var onBackPressedListener: OnBackPressedListener? = null

    var toolbar: Toolbar? = null
        protected set

    private var isCommitsAllowed = false
    private val actions = ArrayList<Runnable>()

    /**
     * Read from the activity's theme on first use and then cached, so later theme changes are not
     * seen.
     */
    internal val primaryToolbarColor by lazy {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.primaryToolbarColor, typedValue, true)
        typedValue.data
    }

    internal val collapsedToolbarColor by lazy {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.collapsedToolbarColor, typedValue, true)
        typedValue.data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Setting theme")
        ThemeManager.setTheme(this)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        Timber.i("Setting theme")
        ThemeManager.setTheme(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // If the layout has no view with id toolbar, or that view isn't a Toolbar, toolbar stays
        // null and bindToolbar does nothing.
        toolbar = findViewById<View>(R.id.toolbar) as? Toolbar
        bindToolbar()
    }

    override fun onBackPressed() {
        // A set listener replaces the default handling entirely; makeBackPressed lets the listener
        // fall through to the default.
        if (onBackPressedListener != null) onBackPressedListener!!.onBackPressed() else super.onBackPressed()
    }

    fun makeBackPressed() {
        super.onBackPressed()
    }

    override fun onDestroy() {
        onBackPressedListener = null
        super.onDestroy()
    }

    private fun bindToolbar() {
        if (toolbar == null) return
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayUseLogoEnabled(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            DisplayUtils.hideSoftKeyboard(this)
            // Goes through onBackPressed so that the up button obeys the same listener as the back
            // key.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isCommitsAllowed = false
    }

    override fun onPostResume() {
        super.onPostResume()
        isCommitsAllowed = true
        // An action that calls runAction here runs at once, because the flag is already true, so
        // the list isn't changed during the loop.
        for (i in actions) {
            i.run()
        }
        actions.clear()
    }

    fun runAction(action: Runnable) {
        if (isCommitsAllowed)
            action.run()
        else
            actions.add(action)
    }

}
