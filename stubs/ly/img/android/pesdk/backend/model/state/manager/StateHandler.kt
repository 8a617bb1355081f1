// Stand-in for the host editor's StateHandler: one instance per state model, and the event dispatch
// through the generated accessors named in ly.img.android.events.$EventAccessorMap.
package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.events.`$EventAccessorMap`
import ly.img.android.pesdk.utils.ThreadUtils

class StateHandler {
    private val models = HashMap<Class<*>, StateObservable>()
    private val accessors = HashMap<Class<*>, `$EventSet`>()
    private val firedEvents = LinkedHashSet<String>()

    @Suppress("UNCHECKED_CAST")
    fun <T : StateObservable> get(type: Class<T>): T = synchronized(models) {
        models.getOrPut(type) { type.getDeclaredConstructor().newInstance().also { it.stateHandler = this } } as T
    }

    operator fun <T : StateObservable> get(type: KClass<T>): T = get(type.java)

    fun <T : StateObservable> getStateModel(type: Class<T>): T = get(type)

    /** Registers [obj] with its class's accessor, which replays the events fired so far. */
    fun registerBindings(obj: Any) {
        val accessorClass = `$EventAccessorMap`.classAccessorsMap[obj.javaClass] ?: return
        val accessor = synchronized(accessors) {
            accessors.getOrPut(obj.javaClass) { accessorClass.getDeclaredConstructor().newInstance() as `$EventSet` }
        }
        synchronized(accessor) {
            accessor.initStates = synchronized(firedEvents) { HashSet(firedEvents) }
            accessor.add(obj)
        }
    }

    fun unregisterBindings(obj: Any) {
        synchronized(accessors) { accessors[obj.javaClass] }?.remove(obj)
    }

    /** Records [event] and calls it on the main thread for each registered object whose accessor names it. */
    fun notifyEvent(event: String) {
        synchronized(firedEvents) { firedEvents += event }
        ThreadUtils.runOnMainThread {
            val methodName = "\$callEvent_${event.replace('.', '_')}_MAIN_TREAD"
            for (accessor in synchronized(accessors) { accessors.values.toList() }) {
                if (event !in accessor.mainThreadEventNames) continue
                val method = accessor.javaClass.methods.first { it.name == methodName }
                for (obj in synchronized(accessor) { accessor.objects.toList() }) method.invoke(accessor, obj, false)
            }
        }
    }
}
