package ru.brivavia.data.device.photo.errors

import ru.brivavia.ApplicationException

/**
 * The user refused a permission this time; the message says which.
 */
class PermissionDeniedException(message: String) : ApplicationException(message)
