/*
 * Maps each group kind to its string value and finds a kind from that string.
 */
package ru.brivavia.group

enum class GroupType(val value: String) {
    OPEN("Public"),
    HIDDEN("PrivateVisible"),
    HIDDEN_PRIVATE("PrivateHidden");

    companion object {
        /**
         * Compares exactly and with case; a null or unknown value returns null.
         */
        fun parse(value: String?): GroupType? {
            values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return null
        }
    }
}
