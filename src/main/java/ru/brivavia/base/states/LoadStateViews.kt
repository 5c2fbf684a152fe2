package ru.brivavia.base.states

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import ru.team.R

/*
 * The state-view builders of States.kt with the LoadState passed first instead of as receiver.
 */

fun addLoadAndErrorViews(loadStateContainer: LoadState, context: Context) = loadStateContainer.addLoadAndErrorViews(context)

fun createDefaultLoadView(loadStateContainer: LoadState, context: Context): View = loadStateContainer.createDefaultLoadView(context)

fun createDefaultErrorView(loadStateContainer: LoadState, context: Context, @StringRes btnTextRes: Int = R.string.data_loading_retry): View =
    loadStateContainer.createDefaultErrorView(context, btnTextRes)
