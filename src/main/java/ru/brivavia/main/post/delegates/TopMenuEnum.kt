/*
 * Names the kinds of top-menu entries a TopMenuItem can represent.
 */
package ru.brivavia.main.post.delegates

enum class TopMenuEnum {
    POST,
    ANNOUNCEMENT,
    AWARD
}
