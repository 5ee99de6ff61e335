package com.elvelin.inventory.api.a11

import android.app.Activity
import android.content.Context

/**
 * A network adapter's page in the debug menu: its options (whose current values the tool keeps in
 * [values]) and the screens it can launch.
 */
abstract class A11AdapterTestTool(val options: List<Option>) {
    abstract val title: String
    abstract val adapterId: String
    abstract val description: String
    abstract val activityLaunchers: List<ActivityLauncher>

    private val optionValues: MutableMap<String, Value> = mutableMapOf()

    /** The current value of each option, by option id. */
    val values: Map<String, Value>
        get() = optionValues.toMap()

    /** Loads the tool's saved state; called when the debug menu starts. */
    abstract fun init(context: Context)

    /** The user changed the boolean option [key]. */
    abstract fun onBoolValueChanged(key: String, value: Value.Bool)

    protected fun updateOptionValue(id: String, value: Value) {
        optionValues[id] = value
    }

    sealed class Option {
        abstract val id: String

        data class BooleanOption(
            override val id: String,
            val label: String,
            val description: String,
        ) : Option()
    }

    sealed class Value {
        data class Bool(val v: Boolean) : Value()
    }

    class ActivityLauncher(val label: String, val action: (Activity) -> Unit)
}
