package ru.brivavia.settings.push

/**
 * Настройки push-уведомлений.
 *
 */
data class AllSettings(
        val isPushEnabled: Boolean,
        val isVibrationEnabled: Boolean,
        val isSoundEnabled: Boolean,
        val isLEDEnabled: Boolean,
        var blockedChatsForNotifications: Set<String>
)
