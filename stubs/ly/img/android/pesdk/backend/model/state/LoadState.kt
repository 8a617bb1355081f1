// Stand-in for the host editor's LoadState: the loaded video.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class LoadState : StateObservable() {
    var videoSource: VideoSource? = null
}
