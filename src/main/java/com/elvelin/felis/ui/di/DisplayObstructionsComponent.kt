package com.elvelin.felis.ui.di

import android.app.Activity
import com.elvelin.felis.core.di.FelisCoreComponent
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import com.elvelin.felis.ui.obstructions.DisplayObstructionsImpl
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.obstructions.provider.AndroidApiObstructionsProvider
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import javax.inject.Scope

/** One instance per activity component. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope

/** The display obstructions of one activity, on top of felis' core. */
@ActivityScope
@Component(dependencies = [FelisCoreComponent::class], modules = [DisplayObstructionsModule::class])
interface DisplayObstructionsComponent {
    fun getDisplayObstructions(): DisplayObstructions

    @Component.Factory
    interface Factory {
        fun create(core: FelisCoreComponent, @BindsInstance activity: Activity): DisplayObstructionsComponent
    }
}

@Module
internal abstract class DisplayObstructionsModule {
    @Binds
    @ActivityScope
    abstract fun bindDisplayObstructions(impl: DisplayObstructionsImpl): DisplayObstructions

    // The provider that receives the window insets is the one asked for the obstructions.
    @Binds
    abstract fun bindObstructionProvider(provider: AndroidApiObstructionsProvider): ObstructionProvider
}
