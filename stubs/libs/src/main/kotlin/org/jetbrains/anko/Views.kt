// Stand-in for anko's view helpers, listeners and layout DSL (org.jetbrains.anko): a small replacement written from the app's calls.
@file:Suppress("ClassName", "FunctionName")

package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

inline fun <reified T : View> View.find(id: Int): T = requireNotNull(findViewById<T>(id)) { "No view with id $id" }

/** Write-only: sets the same padding on all four sides. */
var View.padding: Int
    get() = throw UnsupportedOperationException("padding has no getter")
    set(value) = setPadding(value, value, value, value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) { background = value }

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

/** Write-only: sets the image from a drawable resource. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) = setImageResource(value)

/**
 * Reading gives currentTextColor in this stub, whereas anko's textColor getter throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
    setOnCheckedChangeListener { buttonView, isChecked -> l(buttonView, isChecked) }

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) = addTextChangedListener(__TextWatcher().apply(init))

class __TextWatcher : TextWatcher {
    private var before: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var on: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var after: ((Editable?) -> Unit)? = null

    fun beforeTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) { before = listener }
    fun onTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) { on = listener }
    fun afterTextChanged(listener: (Editable?) -> Unit) { after = listener }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { before?.invoke(s, start, count, after) }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { on?.invoke(s, start, before, count) }
    override fun afterTextChanged(s: Editable?) { after?.invoke(s) }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

fun Context.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    _LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; init() }

private fun <T : View> ViewGroup.add(view: T, init: T.() -> Unit): T {
    view.init()
    addView(view)
    return view
}

fun ViewGroup.textView(init: TextView.() -> Unit = {}): TextView = add(TextView(context), init)

fun ViewGroup.button(init: Button.() -> Unit = {}): Button = add(Button(context), init)

fun ViewGroup.imageView(init: ImageView.() -> Unit = {}): ImageView = add(ImageView(context), init)
