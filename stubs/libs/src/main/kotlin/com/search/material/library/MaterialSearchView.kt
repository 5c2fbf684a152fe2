// Stand-in for com.search.material.library.MaterialSearchView: a small replacement written from the app's calls.
// A search bar (back, query field, progress, voice/clear) over a suggestions list; hidden until showSearch().
package com.search.material.library

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MaterialSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Same callbacks as the appcompat SearchView's listener, so one listener serves both. */
    interface OnQueryTextListener : SearchView.OnQueryTextListener

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
        fun onVoiceClicked()
    }

    private var queryListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null
    private var open = false
    private val dp = resources.displayMetrics.density

    private val backButton = iconButton(android.R.drawable.ic_media_previous) { closeSearch() }
    private val editText = EditText(context).apply {
        hint = "Поиск"
        setSingleLine()
        background = null
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val progress = ProgressBar(context).apply { visibility = GONE }
    private val voiceButton = iconButton(android.R.drawable.ic_btn_speak_now) { searchViewListener?.onVoiceClicked() }
    private val closeButton = iconButton(android.R.drawable.ic_menu_close_clear_cancel) {
        if (editText.text.isNullOrEmpty()) closeSearch() else editText.setText("")
    }
    private val suggestions = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        setBackgroundColor(Color.WHITE)
        visibility = GONE
    }
    private val searchLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = GONE
    }

    init {
        val bar = LinearLayout(context).apply {
            setBackgroundColor(Color.WHITE)
            minimumHeight = (56 * dp).toInt()
            gravity = android.view.Gravity.CENTER_VERTICAL
            val small = (40 * dp).toInt()
            addView(backButton, LinearLayout.LayoutParams(small, small))
            addView(editText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(progress, LinearLayout.LayoutParams((24 * dp).toInt(), (24 * dp).toInt()))
            addView(voiceButton, LinearLayout.LayoutParams(small, small))
            addView(closeButton, LinearLayout.LayoutParams(small, small))
        }
        searchLayout.addView(bar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        searchLayout.addView(suggestions, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(searchLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtons()
                queryListener?.onQueryTextChange(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        editText.setOnEditorActionListener { _, _, _ ->
            submit()
            true
        }
        updateButtons()
    }

    private fun iconButton(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        background = null
        setOnClickListener { onClick() }
    }

    private fun updateButtons() {
        val empty = editText.text.isNullOrEmpty()
        voiceButton.visibility = if (empty) VISIBLE else GONE
        closeButton.visibility = if (empty) GONE else VISIBLE
    }

    private fun submit() {
        queryListener?.onQueryTextSubmit(editText.text?.toString() ?: "")
    }

    private fun keyboard(show: Boolean) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show) imm.showSoftInput(editText, 0) else imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        queryListener = listener
    }

    fun setOnSearchViewListener(listener: SearchViewListener?) {
        searchViewListener = listener
    }

    /** Opens search when the toolbar's [menuItem] is tapped. */
    fun setMenuItem(menuItem: MenuItem) {
        menuItem.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        suggestions.adapter = adapter
        update()
    }

    /** Shows the suggestions list while search is open and the adapter has items. */
    fun update() {
        val count = suggestions.adapter?.itemCount ?: 0
        suggestions.visibility = if (open && count > 0) VISIBLE else GONE
    }

    fun showProgress() {
        progress.visibility = VISIBLE
    }

    fun hideProgress() {
        progress.visibility = GONE
    }

    fun setBackIcon(drawable: Drawable?) = backButton.setImageDrawable(drawable)

    fun setCloseIcon(drawable: Drawable?) = closeButton.setImageDrawable(drawable)

    fun setVoiceIcon(drawable: Drawable?) = voiceButton.setImageDrawable(drawable)

    fun setQuery(query: CharSequence?, submit: Boolean) {
        editText.setText(query)
        editText.setSelection(editText.length())
        if (submit && !query.isNullOrEmpty()) submit()
    }

    @get:JvmName("isSearchOpenValue")
    val isSearchOpen: Boolean
        get() = open

    fun isSearchOpen(): Boolean = open

    fun showSearch() {
        if (open) return
        open = true
        searchLayout.visibility = VISIBLE
        editText.requestFocus()
        keyboard(true)
        update()
        searchViewListener?.onSearchViewShown()
    }

    fun closeSearch() {
        if (!open) return
        open = false
        editText.setText("")
        clearFocus()
        searchLayout.visibility = GONE
        suggestions.visibility = GONE
        searchViewListener?.onSearchViewClosed()
    }

    override fun clearFocus() {
        keyboard(false)
        editText.clearFocus()
        super.clearFocus()
    }
}
