// Stand-in for the host editor's state model base: a model that fires its events through its StateHandler.
package ly.img.android.pesdk.backend.model.state.manager

abstract class StateObservable {
    lateinit var stateHandler: StateHandler
        internal set

    /** Fires [event], named as "Model.EVENT". */
    protected fun dispatchEvent(event: String) = stateHandler.notifyEvent(event)
}

/** Stand-in for the host editor's settings models, the ones a panel's history records. */
abstract class Settings<T : Settings<T>> : StateObservable()
