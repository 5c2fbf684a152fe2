package ru.brivavia.publications

object Publication {

    /**
     * Which page of comments the server returns together with a post; mode is the wire value.
     */
    enum class CommentsMode(val mode: String) {
        LAST_PAGE("LAST_PAGE")
    }
}
