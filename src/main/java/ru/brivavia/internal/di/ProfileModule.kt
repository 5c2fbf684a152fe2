/*
 * Builds the use cases for the own profile screen; the update and avatar upload use cases both get
 * the users data source from Injection, and the context parameter is passed on only to GetMyUser.
 */
package ru.brivavia.internal.di

import android.content.Context

import ru.brivavia.auth.GetMyUser
import ru.brivavia.users.UpdateMyUser
import ru.brivavia.users.UploadMyUserAvatar

/**
 * Use cases of the own profile editing screen.
 */
object ProfileModule {

    fun provideGetMyUser(context: Context): GetMyUser = Injection.provideGetMyUser(context)

    fun provideUpdateMyUser(context: Context): UpdateMyUser = UpdateMyUser(Injection.provideUsersDataSource())

    fun provideUpdateMyUserAvatar(context: Context): UploadMyUserAvatar =
        UploadMyUserAvatar(Injection.provideUsersDataSource())
}
