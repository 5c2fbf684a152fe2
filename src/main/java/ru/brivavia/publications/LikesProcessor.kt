/*
 * Computes like state for any LikesProvider: whether the current user's id is among its likers,
 * and a new Post.Likes after that user toggles a like.
 */
package ru.brivavia.publications

import ru.brivavia.users.User

object LikesProcessor {

    fun isLikedByMe(myUserId: Long, item: LikesProvider): Boolean {
        return item.itemLikes.users
                .map { it.id }
                .firstOrNull { it == myUserId } != null
    }

    fun proceedLikeChange(
            myUser: User,
            item: LikesProvider,
            isLikedByMe: Boolean
    ): Post.Likes {

        // The edits go to a copy, so the provider's own list is left as is.
        val users = ArrayList(item.itemLikes.users)
        val count: Long

        // isLikedByMe is the state being switched to: false removes the first entry with the
        // user's id and lowers the count, true appends the user's short info and raises it; a
        // count of 5 becomes 4 or 6. The count changes even when no entry matches.
        if (!isLikedByMe) {
            count = item.itemLikes.count - 1
            for (index in 0 until item.itemLikes.users.size) {
                if (users[index].id == myUser.id) {
                    users.removeAt(index)
                    break
                }
            }
        } else {
            val userShortInfo = Post.UserShortInfo(
                    myUser.id,
                    myUser.fullName,
                    myUser.avatar?.thumb,
                    myUser.avatar?.thumbX2,
                    myUser.mainAlias
            )
            users.add(userShortInfo)
            count = item.itemLikes.count + 1
        }
        return Post.Likes(
                count,
                users
        )
    }

}
