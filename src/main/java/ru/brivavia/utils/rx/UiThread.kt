package ru.brivavia.utils.rx

/** Marks the scheduler that delivers results on the main thread. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class UiThread
