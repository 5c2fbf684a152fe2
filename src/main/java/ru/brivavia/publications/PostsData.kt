package ru.brivavia.publications

/**
 * One page of posts; a non-null loadMoreUrl fetches the next page.
 */
data class PostsData(
    val posts: List<Post>,
    val loadMoreUrl: String?
)
