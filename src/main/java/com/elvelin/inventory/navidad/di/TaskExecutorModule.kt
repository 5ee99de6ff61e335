package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineScope

/** The SDK's long-lived scope is the task executor's (TaskExecutorService binds itself). */
@Module
internal object TaskExecutorModule {
    @Provides
    fun provideAppScope(taskExecutorService: TaskExecutorService): CoroutineScope = taskExecutorService.scope
}
