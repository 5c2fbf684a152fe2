/*
 * Turns a toggle button into a switch between own groups and all groups. Each constructor
 * registers the button as its own checked-change listener, so every check flip updates curState
 * and then forwards the new value to the optional stateChangeListener.
 */
package ru.brivavia.group.list

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.ToggleButton

class GroupButtonToggle : ToggleButton, CompoundButton.OnCheckedChangeListener {

    enum class State {
        MY_GROUPS,
        ALL_GROUPS
    }

    /**
     * Defaults to MY_GROUPS, which matches the unchecked state. It is updated by onCheckedChanged.
     */
    var curState: State = State.MY_GROUPS
    var stateChangeListener: StateChangeListener? = null

    interface StateChangeListener {

        fun onStateChanged(state: State)

    }

    constructor(context: Context?) : super(context) {
        setOnCheckedChangeListener(this)
    }

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setOnCheckedChangeListener(this)
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        setOnCheckedChangeListener(this)
    }

    constructor(
        context: Context?,
        attributeSet: AttributeSet?,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attributeSet, defStyle, defStyleRes) {
        setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        // Checked maps to ALL_GROUPS and unchecked to MY_GROUPS. The state is stored before
        // notifying, so the listener can read the same value from curState.
        curState = if (isChecked) State.ALL_GROUPS else State.MY_GROUPS
        stateChangeListener?.onStateChanged(curState)
    }
}
