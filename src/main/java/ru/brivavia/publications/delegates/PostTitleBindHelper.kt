/*
 * Builds styled header text for posts. The first method colours a group name in the theme accent
 * and sets it in medium weight inside a resource phrase. The second joins assigned users as
 * @-prefixed names, styles everything from the first @ onward and, given a callback, makes each
 * name clickable. Both locate the inserted text by searching the formatted string.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import androidx.core.content.ContextCompat
import ru.brivavia.publications.Post
import ru.brivavia.utils.ThemeManager
import ru.team.R

class PostTitleBindHelper {

    fun getIntoGroupTitle(context: Context, title: String): SpannableStringBuilder {
        val str = context.getString(R.string.publications_into_group, title)
        // The spans cover the title where it first appears; e.g. a 5-character title found at 10
        // styles characters 10 to 15.
        val start = str.indexOf(title)
        val spannable = SpannableStringBuilder(str)
        val color = ForegroundColorSpan(ContextCompat.getColor(context, ThemeManager.getAccentColor()))
        spannable.setSpan(color, start, start + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val typefaceSpan = TypefaceSpan("sans-serif-medium")
        spannable.setSpan(typefaceSpan, start, start + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun getBadgeTitle(context: Context, assignedTo: List<Post.UserShortInfo>, callback: ((user: Post.UserShortInfo) -> Unit)? = null): SpannableStringBuilder? {
        if (assignedTo.isEmpty()) {
            return null
        }
        var to = ""
        // Puts a comma separator after each name except the last; e.g. names A and B give "@A,
        // @B".
        for (i in 0 until assignedTo.size - 1) {
            to += "@" + assignedTo[i].fullName + ", "
        }
        to += "@" + assignedTo[assignedTo.size - 1].fullName
        val str = context.getString(R.string.publications_badge_title, to)
        // Styling runs from the first @ to the end of the string, so any phrase text after the
        // names is styled too.
        val start = str.indexOf("@")
        val spannable = SpannableStringBuilder(str)
        spannable.setSpan(TypefaceSpan("sans-serif-medium"), start, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, ThemeManager.getAccentColor())), start, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        callback?.let {
            for (user in assignedTo) {
                val span = UserClickCallback(callback, user)
                // Users without a name get no clickable span; the span covers the first place the
                // name appears.
                val s = user.fullName ?: continue
                val st = str.indexOf(s)
                spannable.setSpan(span.span, st, st + s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    /**
     * Holds one span per user, so a click on a name passes that user back to the callback.
     */
    class UserClickCallback(callback: (user: Post.UserShortInfo) -> Unit, user: Post.UserShortInfo) {
        val span: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                callback.invoke(user)
            }

            // Left empty so the default link underline and colour are not applied.
            override fun updateDrawState(ds: TextPaint) {

            }
        }
    }
}
