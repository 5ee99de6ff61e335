package com.elvelin.felis.core.di.annotation

import javax.inject.Qualifier

/** The app-wide SharedPreferences of felis and the SDK. */
@Qualifier @Retention(AnnotationRetention.RUNTIME) annotation class AppPreferences

/** Dispatcher for disk work (preferences, files). */
@Qualifier @Retention(AnnotationRetention.RUNTIME) annotation class StorageCoroutineDispatcher

/** Dispatcher for CPU work. */
@Qualifier @Retention(AnnotationRetention.RUNTIME) annotation class DefaultCoroutineDispatcher

/** Process-wide scope on the main thread. */
@Qualifier @Retention(AnnotationRetention.RUNTIME) annotation class MainCoroutineScope

/** Process-wide scope on [DefaultCoroutineDispatcher]. */
@Qualifier @Retention(AnnotationRetention.RUNTIME) annotation class DefaultCoroutineScope
