/*
 * Where a picked image comes from: the camera or the gallery.
 */
package ru.brivavia.data.device.photo

enum class ImageSource {
    CAMERA,
    GALLERY
}
