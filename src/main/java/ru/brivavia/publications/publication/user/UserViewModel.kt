package ru.brivavia.publications.publication.user

/**
 * The user pickers share one parcelable view model with the group participant screens.
 */
typealias UserViewModel = ru.brivavia.group.modify.addparticipant.UserViewModel
