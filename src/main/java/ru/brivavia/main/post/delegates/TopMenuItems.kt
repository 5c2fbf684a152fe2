/*
 * Defines the predefined top-menu entries; ALL holds POST then AWARD, and ANNOUNCEMENT has no
 * entry.
 */
package ru.brivavia.main.post.delegates

import ru.team.R

object TopMenuItems {

    val POST: TopMenuItem = TopMenuItem(TopMenuEnum.POST, R.drawable.ic_edit_filled, "Запись", true, R.color.post_new)
    val AWARD = TopMenuItem(TopMenuEnum.AWARD, R.drawable.ic_award_filled, "Награда", false, R.color.post_award)

    val ALL = listOf(POST, AWARD)

}
