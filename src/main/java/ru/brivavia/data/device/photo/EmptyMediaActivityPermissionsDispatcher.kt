/*
 * Puts camera and gallery launches of EmptyMediaActivity behind runtime permissions. Each request
 * extension launches at once if every permission in its set is held. Otherwise it asks the system
 * with request code 0 for the camera or 1 for the gallery. The activity forwards the answer to
 * onRequestPermissionsResult, which uses that code to launch or to report a denial.
 */
@file:JvmName("EmptyMediaActivityPermissionsDispatcher")

package ru.brivavia.data.device.photo

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * The camera set includes write storage, so refusing either permission blocks the camera.
 */
private val PERMISSION_REQUESTCAMERAINTENT = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * The two request codes must differ so the result handler can tell the flows apart.
 */
private const val REQUEST_REQUESTCAMERAINTENT = 0

private val PERMISSION_REQUESTGALLERYINTENT = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_REQUESTGALLERYINTENT = 1

fun EmptyMediaActivity.requestCameraIntentWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_REQUESTCAMERAINTENT)) {
        requestCameraIntent()
    } else {
        // The request is asynchronous; the answer reaches
        // EmptyMediaActivity.onRequestPermissionsResult, which forwards it here.
        ActivityCompat.requestPermissions(this, PERMISSION_REQUESTCAMERAINTENT, REQUEST_REQUESTCAMERAINTENT)
    }
}

fun EmptyMediaActivity.requestGalleryIntentWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_REQUESTGALLERYINTENT)) {
        requestGalleryIntent()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_REQUESTGALLERYINTENT, REQUEST_REQUESTGALLERYINTENT)
    }
}

fun EmptyMediaActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {

    when (requestCode) {

        REQUEST_REQUESTCAMERAINTENT -> {

            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestCameraIntent()
            } else {
                // After a denial, if no permission in the set asks for a rationale, the system
                // will not prompt again, so it counts as "never ask again". Example: the user
                // ticks "don't ask again" for CAMERA, which leads to onNeverForCamera.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_REQUESTCAMERAINTENT)) {
                    onNeverForCamera()
                } else {
                    onPermissionDeniedForCamera()
                }
            }
        }

        REQUEST_REQUESTGALLERYINTENT -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestGalleryIntent()

            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_REQUESTGALLERYINTENT)) {
                    onNeverForPickPhotoFromGallery()
                } else {
                    onPermissionDeniedForPickPhotoFromGallery()
                }
            }
        }

        else -> {
        }
    }
}
