/*
 * Lists the publication feed kinds, each with a numeric id, a display string resolved through the
 * app instance, and a canonical name looked up by id in feedNames.
 */
package ru.brivavia.publications

import ru.brivavia.MainApp
import ru.team.R

enum class PublicationsType private constructor(val id: Int, private val stringId: Int) {
    MY(0, R.string.publications_my),
    ALL(1, R.string.publications_all),
    FOLLOWING(2, R.string.publications_following),
    RECOMMENDED(3, R.string.publications_recommended);


    override fun toString(): String {
        return MainApp.instance.getString(stringId)
    }

    fun toCanonicalName(): String {
        // feedNames is indexed by id, so MY and ALL both yield "AllPublic".
        return feedNames[id]
    }

    companion object {


        var feedNames = arrayOf("AllPublic", "AllPublic", "Following", "Recommended")
        private val DEFAULT = RECOMMENDED

        /**
         * Unknown ids fall back to RECOMMENDED.
         */
        fun parse(id: Int): PublicationsType {
            return PublicationsType.values()
                .firstOrNull { it.id == id } ?: DEFAULT
        }

        fun getByCanonicalName(name: String): PublicationsType {
            // indexOf takes the first match, so "AllPublic" maps back to MY and never to ALL.
            return PublicationsType.values()[feedNames.indexOf(name)]
        }
    }

}
