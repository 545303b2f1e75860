/*
 * A MutableLiveData that reports the attached source's value when one is set, else the default
 * value, and keeps a map of registered sources.
 */
package app.ui

import androidx.lifecycle.B
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.collection.SafeIterableMap
import app.core.InitialValue
import app.remote.MapFunction

class MergedLiveData(val defaultValue: InitialValue?) : MutableLiveData<Any?>() {
    var currentSource: MutableLiveData<*>? = null
    var sources: SafeIterableMap<LiveData<Any?>, B<Any?>> = SafeIterableMap()
    val mapper = MapFunction(9)

    // Falls back to the default value while no source is attached
    override fun getValue(): Any? {
        val source = currentSource
        if (source == null) {
            return defaultValue
        }
        return source.value
    }

    /**
     * Each registered entry's value is added as a forever observer once this LiveData becomes
     * active; such observers are not tied to a lifecycle, so onInactive walks the same entries.
     */
    public override fun onActive() {
        for (entry in sources) {
            val value = entry.value
            value.a.observeForever(value)
        }
    }

    public override fun onInactive() {
        for (entry in sources) {
            entry.value.b()
        }
    }
}
