/*
 * Builds default load, error and empty views for a LoadState and registers them with its
 * cross-fade animator under the LOAD, ERROR and EMPTY keys. The error view stores its message text
 * view in tvErrorMessage so callers can fill it later, and its button calls reloadAction.
 * addLoadAndErrorViews can run only once per animator, since addState throws on a key it already
 * holds.
 */
package ru.brivavia.base.states

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import org.jetbrains.anko.button
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.team.R

fun LoadState.addLoadAndErrorViews(context: Context) {
    viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.LOAD, createDefaultLoadView(context))
    viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.ERROR, createDefaultErrorView(context))
    viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.EMPTY, createDefaultEmptyView(context))
}


fun LoadState.createDefaultLoadView(context: Context): View = ProgressBar(context, null, android.R.attr.progressBarStyle).apply {
    // The layout params are chosen by the class of mainView's parent so the ProgressBar can be
    // centered. Only FrameLayout and CoordinatorLayout get centered gravity.
    layoutParams = when (mainView.parent) {
        is FrameLayout -> {
            FrameLayout.LayoutParams(matchParent, wrapContent).also { it.gravity = Gravity.CENTER }
        }
        is CoordinatorLayout -> {
            CoordinatorLayout.LayoutParams(matchParent, wrapContent).also { it.gravity = Gravity.CENTER }
        }
        else -> {
            // Остальные варианты в данный момент не поддерживаются
            ViewGroup.MarginLayoutParams(matchParent, wrapContent)
        }
    }
}

/**
 * @param btnTextRes Resource id for the reload action text
 */
fun LoadState.createDefaultErrorView(context: Context, @StringRes btnTextRes: Int = R.string.data_loading_retry): View {
    return context.verticalLayout {
        lparams(matchParent, matchParent)
        gravity = Gravity.CENTER

        // tvErrorMessage is assigned as a side effect of building this view, so it holds this text
        // view only after this function has run.
        tvErrorMessage = textView {
            padding = DimensionUtils.getDp(16f)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.dark_text_primary))
        }

        button {
            lparams(wrapContent, wrapContent)
            text = context.getString(btnTextRes)
        }.setOnClickListener(object : View.OnClickListener {
            // Блокирует повторные нажатия до истечения задержки
            private var notClicked = true

            // notClicked belongs to this one listener, so a click that comes within
            // DEFAULT_DELAY_MS of the last accepted click is ignored.
            override fun onClick(view: View) {
                // Дефолтная реализация просто стартует загрузку еще раз
                if (notClicked) {
                    notClicked = false
                    reloadAction()
                    // View.postDelayed runs the reset on the main thread, which clears the lock
                    // after the delay.
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }
}

/**
 * The empty view shows an image with 32dp side margins above a fixed string; unlike the error
 * view, its text view is not exposed.
 */
fun LoadState.createDefaultEmptyView(context: Context): View = context.verticalLayout {
    lparams(matchParent, matchParent)
    gravity = Gravity.CENTER
    imageView {
        lparams(wrapContent, wrapContent) {
            leftMargin = DimensionUtils.getDp(32f)
            rightMargin = DimensionUtils.getDp(32f)
        }
        imageResource = R.drawable.robot
    }

    textView {
        padding = DimensionUtils.getDp(16f)
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(ContextCompat.getColor(context, R.color.dark_text_primary))
        text = context.getString(R.string.publications_empty_page)
    }
}
