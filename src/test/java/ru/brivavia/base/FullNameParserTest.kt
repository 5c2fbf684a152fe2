/*
 * Pins FullNameParser's split: the first word is the first name, and the rest keeps its leading
 * space so the two parts concatenate back to the input. A single word is returned as both names.
 */
package ru.brivavia.base

import org.junit.Assert.assertEquals
import org.junit.Test

class FullNameParserTest {

    @Test
    fun firstNameIsTheFirstWordAndLastNameTheRestWithItsSpace() {
        val fullName = "Иван Петров Сидорович"

        assertEquals("Иван", FullNameParser.parseFirstName(fullName))
        assertEquals(" Петров Сидорович", FullNameParser.parseLastName(fullName))
        assertEquals(fullName, FullNameParser.parseFirstName(fullName) + FullNameParser.parseLastName(fullName))
    }

    @Test
    fun aSingleWordIsBothNames() {
        assertEquals("Иван", FullNameParser.parseFirstName("Иван"))
        assertEquals("Иван", FullNameParser.parseLastName("Иван"))
    }
}
