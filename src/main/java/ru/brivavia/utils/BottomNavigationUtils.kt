/*
 * Shows or removes a text badge on one item of a BottomNavigationView. showBadge calls removeBadge
 * first, so repeated calls replace the badge rather than stack copies, then adds the inflated
 * badge as an extra child of the item view.
 */
package ru.brivavia.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView

import ru.team.R

import timber.log.Timber

class BottomNavigationUtils {
    companion object {
        fun showBadge(context: Context, bottomNavigationView: BottomNavigationView, itemId: Int, value: String) {
            removeBadge(bottomNavigationView, itemId)
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            // Not attached here, because the badge is added to the item view below.
            val badge: View = LayoutInflater.from(context).inflate(R.layout.item_badge, bottomNavigationView, false)
            val badgeTextView = badge.findViewById<TextView>(ru.brivavia.app.R.id.badge_text_view)
            badgeTextView.text = value
            itemView.addView(badge)
        }

        fun removeBadge(bottomNavigationView: BottomNavigationView, itemId: Int) {
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            try {
                // The badge is taken to be the third child; with fewer children there is no badge,
                // so nothing is removed.
                if (itemView.childCount == 3)
                    itemView.removeViewAt(2)
            } catch (e: Exception) {
                Timber.e(e)
                Timber.i("Child count: ${itemView.childCount}")
            }
        }
    }
}
