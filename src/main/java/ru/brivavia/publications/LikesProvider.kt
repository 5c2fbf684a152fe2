package ru.brivavia.publications

/**
 * Anything that carries likes: a post or a comment.
 */
interface LikesProvider {
    fun getItemLikes(): Post.Likes
}

val LikesProvider.itemLikes: Post.Likes
    get() = getItemLikes()
