/*
 * Parses the participants string as JSON into UserViewModel objects with Gson, then tells its View
 * to show them or the empty state.
 */
package ru.brivavia.event.participants

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.group.modify.addparticipant.UserViewModel

class ParticipantsPresenter(private val view: View, val serializedArray: String, val type: ParticipantsType) : SubscriptionsPresenter() {

    var array: List<UserViewModel> = arrayListOf()

    private fun deserializeArray() {
        // The anonymous TypeToken subclass keeps the element type that erasure drops, so Gson
        // builds UserViewModel items, not maps.
        val type = object : TypeToken<List<UserViewModel>>() {}.type
        array = Gson().fromJson(serializedArray, type)
    }

    override fun start() {
        deserializeArray()

        if (array.isNotEmpty()) {
            view.showParticipants(array)
        } else {
            view.switchToEmpty()
        }
    }

    interface View {

        fun showParticipants(array: List<UserViewModel>)

        fun switchToEmpty()

        fun showError(message: String)

    }
}
