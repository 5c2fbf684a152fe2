package ru.brivavia.utils.helpers

import android.graphics.Rect
import ru.brivavia.base.decorator.LineDividerDecorator

/**
 * [LineDividerDecorator] with a whole-pixel band: [verticalSpacing] px of [color] below each item,
 * [outsetsRect] as its insets and the space around it.
 */
class ItemDividerDecorator(color: Int, verticalSpacing: Int, outsetsRect: Rect) :
    LineDividerDecorator(color, verticalSpacing.toFloat(), outsetsRect)
