/*
 * Wraps a request to open a post as a no-argument function that can be stored and run later, and
 * invoking it passes holder and isRepostTitle to the delegate.
 */
package ru.brivavia.publications.delegates

/**
 * Событие - переход к посту
 */
internal class OpenPostAction(
    private val withHolder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate,
    private val title: String,
    private val viewMoreHelper: ViewMoreHelper,
    private val holder: PublicationDelegate.Holder,
    private val id: Long,
    private val isRepostTitle: Boolean
) : () -> Unit {
    override fun invoke() {
        delegate.openPostFromList(holder, isRepostTitle)
    }
}
