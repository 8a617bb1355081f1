// Stand-in for the host editor's StateHandlerContext: whatever holds the editor's StateHandler.
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerContext {
    val stateHandler: StateHandler
}

inline fun <reified T : StateObservable> StateHandlerContext.stateHandlerResolve(): T = stateHandler[T::class]
