// Stand-in for the host editor's VideoState. The player is a device: nothing plays here, the state only
// records play/pause and the seek position and fires their events.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class VideoState : StateObservable() {
    var isPlaying = false
        private set

    var previewPlayTimeInNano = 0L
        private set

    var resultFramePresentationTimeInNano = 0L
        private set

    var seekTimeInNano = 0L
        set(value) {
            field = value
            previewPlayTimeInNano = value
            resultFramePresentationTimeInNano = value
            dispatchEvent("VideoState.PRESENTATION_TIME")
        }

    val durationInNano: Long
        get() = stateHandler[VideoCompositionSettings::class].durationInNano

    fun startVideo() {
        isPlaying = true
        dispatchEvent("VideoState.VIDEO_START")
    }

    fun stopVideo() {
        isPlaying = false
        dispatchEvent("VideoState.VIDEO_STOP")
    }

    /** Seeking is the player's work, a device that is not here. */
    fun startSeek(fromTrimHandle: Boolean) {}

    fun stopSeek() {}
}
