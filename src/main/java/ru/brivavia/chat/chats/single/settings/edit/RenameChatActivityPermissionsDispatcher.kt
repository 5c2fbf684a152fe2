/*
 * Runs the avatar-change action only when camera and storage read and write permissions are all
 * granted, and asks for them first otherwise. The activity must pass its permission results to the
 * handler below so the action resumes after approval.
 */
@file:JvmName("RenameChatActivityPermissionsDispatcher")

package ru.brivavia.chat.chats.single.settings.edit

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_ONAVATARCHANGECLICK = 8

private val PERMISSION_ONAVATARCHANGECLICK = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun RenameChatActivity.onAvatarChangeClickWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ONAVATARCHANGECLICK)) {
        onAvatarChangeClick()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ONAVATARCHANGECLICK, REQUEST_ONAVATARCHANGECLICK)
    }
}

fun RenameChatActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ONAVATARCHANGECLICK -> {
            // Any denied permission drops the action silently.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onAvatarChangeClick()
            }
        }
    }
}
