// Stand-in for redmadrobot inputmask's MaskedTextChangedListener: a small replacement written from the app's calls.
// Mask syntax: [0] digit, [9] optional digit, [A] letter, [a] optional letter, [_] letter or digit,
// [-] optional letter or digit; any other character is a literal inserted into the text.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.EditText

/**
 * The field argument is never used here. The library's listener keeps the field to set its text
 * and cursor, and also acts as the field's focus listener, which this class does not do.
 */
open class MaskedTextChangedListener(
    format: String,
    private val autocomplete: Boolean,
    field: EditText,
    private val listener: TextWatcher?,
    private val valueListener: ValueListener?
) : TextWatcher {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String)
    }

    private class Token(val char: Char, val slot: Boolean, val optional: Boolean = false) {
        fun accepts(c: Char) = when (char) {
            '0', '9' -> c.isDigit()
            'A', 'a' -> c.isLetter()
            else -> c.isLetterOrDigit()
        }
    }

    private class Result(val text: String, val cursor: Int, val value: String, val complete: Boolean)

    private val tokens: List<Token> = ArrayList<Token>().apply {
        var inSlot = false
        /**
         * Curly braces get no special meaning here and become literal characters, whereas the
         * library uses {} for fixed characters that also go into the extracted value.
         */
        for (c in format) when {
            c == '[' -> inSlot = true
            c == ']' -> inSlot = false
            inSlot && c in "09Aa_-" -> add(Token(c, true, c in "9a-"))
            else -> add(Token(c, false))
        }
    }

    private var editing = false

    private fun apply(text: String, cursor: Int): Result {
        val out = StringBuilder()
        val value = StringBuilder()
        var i = 0
        var t = 0
        var cursorOut = -1
        while (t < tokens.size) {
            if (cursorOut < 0 && i >= cursor) cursorOut = out.length
            val token = tokens[t]
            if (i >= text.length) {
                if (autocomplete && !token.slot) { out.append(token.char); t++; continue }
                break
            }
            if (!token.slot) {
                out.append(token.char)
                if (text[i] == token.char) i++
                t++
                continue
            }
            while (i < text.length && !token.accepts(text[i])) i++
            if (i >= text.length) break
            out.append(text[i])
            value.append(text[i])
            i++
            t++
        }
        if (cursorOut < 0 || cursor >= text.length) cursorOut = out.length
        val complete = tokens.subList(t, tokens.size).none { it.slot && !it.optional }
        return Result(out.toString(), cursorOut, value.toString(), complete)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        listener?.beforeTextChanged(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        listener?.onTextChanged(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        if (editing || s == null) return
        editing = true
        val selection = Selection.getSelectionEnd(s)
        val result = apply(s.toString(), if (selection < 0) s.length else selection)
        if (result.text != s.toString()) s.replace(0, s.length, result.text)
        Selection.setSelection(s, minOf(result.cursor, s.length))
        editing = false
        listener?.afterTextChanged(s)
        valueListener?.onTextChanged(result.complete, result.value)
    }
}
