package ru.brivavia.group.modify

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.group.modify.addparticipant.UserViewModel

/**
 * The "add participant" row followed by the chosen participants.
 */
class ParticipantsAdapter : DelegationAdapter() {

    init {
        items.add(AddParticipantDelegate.AddParticipantItem())
    }

    fun getParticipants(): List<UserViewModel> = items.filterIsInstance<UserViewModel>()
}
