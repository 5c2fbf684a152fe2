// Stand-in for AppIntro's activity base (com.github.paolorotolo.appintro.AppIntro): a small replacement written from the app's calls.
// Slides sit in a ViewPager; the bar below has Skip, a page counter and Next/Done, built in code.
package com.github.paolorotolo.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

abstract class AppIntro : AppCompatActivity() {

    private val slides = ArrayList<Fragment>()
    private lateinit var pager: ViewPager
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var counter: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager(this).apply {
            id = PAGER_ID
            @Suppress("DEPRECATION")
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int) = slides[position]
                override fun getCount() = slides.size
            }
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = updateControls()
            })
        }
        skipButton = Button(this).apply {
            // The button labels are fixed Russian text here, whereas the library takes its skip,
            // next and done labels from its string resources.
            text = "Пропустить"
            setOnClickListener { currentSlide()?.let { onSkipPressed(it) } }
        }
        nextButton = Button(this).apply {
            setOnClickListener {
                if (isLastSlide()) currentSlide()?.let { onDonePressed(it) } else pager.currentItem = pager.currentItem + 1
            }
        }
        // Position shows as a "current / total" number here, whereas the library shows dot
        // indicators by default.
        counter = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x33000000)
            addView(skipButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(counter, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(nextButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        setContentView(FrameLayout(this).apply {
            addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        updateControls()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyDataSetChanged()
        updateControls()
    }

    open fun onSkipPressed(currentFragment: Fragment) {}

    open fun onDonePressed(currentFragment: Fragment) {}

    private fun currentSlide(): Fragment? = slides.getOrNull(pager.currentItem)

    private fun isLastSlide() = pager.currentItem >= slides.size - 1

    private fun updateControls() {
        nextButton.text = if (isLastSlide()) "Готово" else "Далее"
        skipButton.visibility = if (isLastSlide()) View.INVISIBLE else View.VISIBLE
        counter.text = if (slides.isEmpty()) "" else "${pager.currentItem + 1} / ${slides.size}"
    }

    private companion object {
        const val PAGER_ID = 0x00a1b2c3
    }
}
