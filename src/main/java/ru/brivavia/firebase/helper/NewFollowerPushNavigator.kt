/*
 * Opens the profile screen of the user whose id arrives in a new-follower push.
 */
package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.profile.user.UserProfileActivity

class NewFollowerPushNavigator : AbstractPushNavigator() {

    /**
     * Throws if "user_id" is missing (because of !!) or is not a valid Long (because of toLong).
     */
    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        notificationData[ARG_USER_ID]!!
                .toLong()
                .let {
                    context.startActivity(UserProfileActivity.createIntent(context, it))
                }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
    }
}
