package ru.brivavia.publications.delegates

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import ru.brivavia.publications.delegates.PublicationDelegate.Holder
import ru.brivavia.publications.delegates.ViewMoreBindHelper.Type
import ru.team.R

/**
 * Cuts one text block of a list item to [MAX_LINES] lines ending in "… Подробнее". A tap on the cut
 * text opens the post; "Подробнее" expands it in place (remembered per post until [clearStates]), and
 * "Свернуть" cuts it again and scrolls the list back to the item.
 */
class ViewMoreHelper(
    private val context: Context,
    private val type: Type,
    private val processor: ViewMoreProcessor
) {

    /**
     * Gives the helper the holder's text view of a [Type], the text bound to it and the id of the
     * bound post, so a layout pass that finishes after the holder was rebound is skipped.
     */
    interface ViewMoreProcessor {
        fun getTextView(holder: Holder, type: Type): TextView
        fun getText(holder: Holder, type: Type): String?
        fun setText(holder: Holder, text: String, type: Type)
        fun getId(holder: Holder): Long
        fun setId(holder: Holder, id: Long)
    }

    private val expandedIds = HashSet<Long>()

    fun clearStates() = expandedIds.clear()

    /**
     * Call after [title] has been bound to the text view: the cut is made once the view is laid out.
     */
    fun makeTextViewResizable(holder: Holder, title: String, id: Long, onOpen: () -> Unit, onScroll: () -> Unit) {
        processor.setId(holder, id)
        processor.setText(holder, title, type)
        val textView = processor.getTextView(holder, type)
        val fullText = textView.text
        textView.post {
            if (processor.getId(holder) == id && processor.getText(holder, type) == title) {
                if (id in expandedIds) showExpanded(textView, fullText, id, onOpen, onScroll)
                else showCut(textView, fullText, id, onOpen, onScroll)
            }
        }
    }

    private fun showCut(textView: TextView, fullText: CharSequence, id: Long, onOpen: () -> Unit, onScroll: () -> Unit) {
        val layout = textView.layout ?: return
        if (layout.lineCount <= MAX_LINES) return
        val more = context.getString(R.string.label_view_more)
        val lastLine = MAX_LINES - 1
        val end = maxOf(layout.getLineStart(lastLine), layout.getLineEnd(lastLine) - more.length - ELLIPSIS.length)
        val text = SpannableStringBuilder(fullText.subSequence(0, end).trimEnd())
        // Added after the text's own link spans, so a tap on a link still opens the link.
        text.setSpan(span(false, onOpen), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append(ELLIPSIS).appendLink(more) {
            expandedIds += id
            showExpanded(textView, fullText, id, onOpen, onScroll)
        }
        textView.text = text
    }

    private fun showExpanded(textView: TextView, fullText: CharSequence, id: Long, onOpen: () -> Unit, onScroll: () -> Unit) {
        textView.text = SpannableStringBuilder(fullText).append(" ").appendLink(context.getString(R.string.label_view_less)) {
            expandedIds -= id
            textView.text = fullText
            textView.post { showCut(textView, fullText, id, onOpen, onScroll) }
            onScroll()
        }
    }

    private fun SpannableStringBuilder.appendLink(text: String, action: () -> Unit): SpannableStringBuilder {
        val start = length
        append(text)
        setSpan(span(true, action), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    private fun span(isLink: Boolean, action: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = action()

        // Only the links take the link colour; the tappable text keeps its look.
        override fun updateDrawState(ds: TextPaint) {
            if (isLink) ds.color = ds.linkColor
        }
    }

    companion object {
        private const val MAX_LINES = 6
        private const val ELLIPSIS = "… "
    }
}
