package ru.brivavia.utils.helpers

/**
 * Holds the [ColorGenerator] that colors the users' parts of a composite (group) image.
 */
class CompositeImageHelper(val colorGenerator: ColorGenerator)
