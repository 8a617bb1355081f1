/*
 * A factory that fetches the VideoCompositionSettings model from the context's state handler anew
 * on every call instead of keeping a reference to it.
 */
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TrimSliderVideoCompositionSettingsObservable(
    private val stateHandlerContext: StateHandlerContext
) : () -> StateObservable {
    override fun invoke(): StateObservable = stateHandlerContext.stateHandler.getStateModel(VideoCompositionSettings::class.java)
}
