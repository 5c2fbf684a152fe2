/*
 * Lets a screen expose its MaterialSearchView to other components through one read-only property.
 */
package ru.brivavia.group.list

import com.search.material.library.MaterialSearchView

interface MaterialSearchViewProvider {
    val materialSearchView: MaterialSearchView
}
