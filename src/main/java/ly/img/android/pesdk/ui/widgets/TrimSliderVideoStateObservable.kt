/*
 * A factory that fetches the VideoState model from the context's state handler anew on every call
 * instead of keeping a reference.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TrimSliderVideoStateObservable(
    private val stateHandlerContext: StateHandlerContext
) : () -> StateObservable {
    override fun invoke(): StateObservable = stateHandlerContext.stateHandler.getStateModel(VideoState::class.java)
}
