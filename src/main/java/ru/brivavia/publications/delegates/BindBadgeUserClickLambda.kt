/*
 * Works as a one-argument Kotlin function that passes the user picked from a badge straight to
 * delegate.callback.onUserClick; the Lambda base is given arity 1 to match.
 */
package ru.brivavia.publications.delegates

import ru.brivavia.publications.Post
import kotlin.jvm.internal.Lambda

internal class BindBadgeUserClickLambda(
    private val withHolder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate,
    private val item: Post,
    private val holder: PublicationDelegate.Holder,
    private val parentPostId: Long?,
    private val isRepost: Boolean
) : Lambda<Unit>(1), (Post.UserShortInfo) -> Unit {
    override fun invoke(user: Post.UserShortInfo) {
        delegate.callback.onUserClick(user)
    }
}
