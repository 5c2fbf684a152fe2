/*
 * Wraps a scroll request as a no-argument function. Invoking it reads withHolder's adapter
 * position at call time and asks the delegate's listCallback, which must be set by then, to scroll
 * there.
 */
package ru.brivavia.publications.delegates

/**
 * Событие - скролл к позиции поста
 */
internal class ScrollToHolderAction(
    private val withHolder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate,
    private val title: String,
    private val viewMoreHelper: ViewMoreHelper,
    private val holder: PublicationDelegate.Holder,
    private val id: Long,
    private val isRepostTitle: Boolean
) : () -> Unit {
    override fun invoke() {
        delegate.listCallback!!.scrollToPos(withHolder.adapterPosition)
    }
}
