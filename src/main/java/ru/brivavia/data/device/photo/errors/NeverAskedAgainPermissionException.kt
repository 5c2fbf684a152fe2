package ru.brivavia.data.device.photo.errors

import ru.brivavia.ApplicationException

/**
 * The user refused a permission and asked not to be asked again; it can only be granted in the
 * system settings.
 */
class NeverAskedAgainPermissionException(message: String) : ApplicationException(message)
