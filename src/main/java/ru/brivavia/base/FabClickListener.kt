/*
 * Callback that receives the clicked view as fabView.
 */
package ru.brivavia.base

import android.view.View

interface FabClickListener {
    fun onFabClick(fabView: View)
}
