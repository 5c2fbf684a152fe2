package ru.brivavia.group

import android.view.View

import com.google.android.material.snackbar.Snackbar

import ru.team.R

/**
 * Offers the current user to join the open group shown on screen; the action runs listener.
 */
object JoinGroupSnackbar {

    fun make(view: View, duration: Int, listener: View.OnClickListener): Snackbar =
        Snackbar.make(view, R.string.group_join_snackbar_message, duration)
            .setAction(R.string.group_action_join, listener)
}
