package ru.brivavia.chat.people

import ru.brivavia.internal.di.Injection

/**
 * Холдер для хранения информации о том, какие пользователи онлайн. Хранит список `id`
 * онлайн пользователей и рассылает обновления их статуса через глобальную шину.
 */
class OnlineUsersHolder private constructor() {
    init {
        // Instances are never created: the private constructor throws, so all state and methods
        // live in the companion object.
        throw IllegalStateException("No instances!")
    }

    companion object {
        private val onlineUsersIds: MutableList<Long> = mutableListOf()

        fun isOnline(userId: Long) = onlineUsersIds.contains(userId)

        fun setUsers(ids: List<Long>) {
            onlineUsersIds.clear()
            onlineUsersIds.addAll(ids)
            // Default arguments give id ALL_USERS (-1) and isOnline false, so listeners should
            // treat this event as "reload every status".
            Injection.provideGlobalBus().send(UserStatusUpdate())
        }

        fun userNowOnline(id: Long) {
            // The guard sends an event only on a real change and keeps ids unique.
            if(!onlineUsersIds.contains(id)) {
                onlineUsersIds.add(id)
                Injection.provideGlobalBus().send(UserStatusUpdate(id, true))
            }
        }

        fun userNowOffline(id: Long) {
            if(onlineUsersIds.contains(id)) {
                onlineUsersIds.remove(id)
                Injection.provideGlobalBus().send(UserStatusUpdate(id, false))
            }
        }
    }

    class UserStatusUpdate (
        val id: Long = ALL_USERS,
        private val isOnline: Boolean = false
    ) {
        companion object {
            // id, означающий обновление статуса всех пользователей сразу
            val ALL_USERS = -1L
        }
    }
}
