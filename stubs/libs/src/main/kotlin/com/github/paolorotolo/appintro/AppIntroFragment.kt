// Stand-in for AppIntro's AppIntroFragment (com.github.paolorotolo.appintro): a small replacement written from the app's calls.
// One slide: title, image and description on the page's background colour, built in code.
package com.github.paolorotolo.appintro

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.model.SliderPage

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: Bundle()
        val context = inflater.context
        val pad = (32 * context.resources.displayMetrics.density).toInt()
        fun text(key: String, colorKey: String, size: Float) = TextView(context).apply {
            text = args.getCharSequence(key)
            setTextColor(args.getInt(colorKey))
            textSize = size
            gravity = Gravity.CENTER
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad * 2)
            setBackgroundColor(args.getInt(BG_COLOR))
            addView(text(TITLE, TITLE_COLOR, 24f).apply { setTypeface(typeface, Typeface.BOLD) })
            val image = args.getInt(DRAWABLE)
            if (image != 0) addView(ImageView(context).apply {
                setImageResource(image)
                setPadding(0, pad, 0, pad)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f))
            addView(text(DESCRIPTION, DESC_COLOR, 16f))
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val DESCRIPTION = "desc"
        private const val DRAWABLE = "drawable"
        private const val BG_COLOR = "bg_color"
        private const val TITLE_COLOR = "title_color"
        private const val DESC_COLOR = "desc_color"

        @JvmStatic
        fun newInstance(sliderPage: SliderPage): AppIntroFragment = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(TITLE, sliderPage.title)
                putCharSequence(DESCRIPTION, sliderPage.description)
                putInt(DRAWABLE, sliderPage.imageDrawable)
                putInt(BG_COLOR, sliderPage.bgColor)
                putInt(TITLE_COLOR, sliderPage.titleColor)
                putInt(DESC_COLOR, sliderPage.descColor)
            }
        }
    }
}
