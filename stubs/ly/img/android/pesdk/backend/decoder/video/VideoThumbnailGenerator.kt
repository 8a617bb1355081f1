// Stand-in for the host editor's thumbnail renderer, a device that is not here: each thumbnail is a plain
// solid bitmap of the asked size, its colour following the time, delivered on a worker thread.
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.graphics.Color
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.decoder.VideoSource

class VideoThumbnailGenerator private constructor() {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    class FrameRequest(val videoSource: VideoSource, val timeInNanoseconds: Long, val payload: Any?) : Closeable {
        lateinit var result: Bitmap

        @Volatile
        var isClosed = false
            private set

        override fun close() {
            isClosed = true
        }
    }

    /** Never calls [callback] inside this call; a closed request is never delivered. */
    fun requestThumbnail(
        source: VideoSource, timeInNanoseconds: Long, width: Int, height: Int, payload: Any?, callback: (FrameRequest) -> Unit
    ): Closeable? {
        if (worker.isShutdown || width <= 0 || height <= 0) return null
        val request = FrameRequest(source, timeInNanoseconds, payload)
        worker.execute {
            if (request.isClosed) return@execute
            val second = (timeInNanoseconds / 1_000_000_000L).toInt()
            request.result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.rgb(40 + second * 53 % 200, 60 + second * 97 % 180, 200 - second * 29 % 160))
            }
            if (!request.isClosed) callback(request)
        }
        return request
    }

    fun release() {
        worker.shutdownNow()
    }

    companion object {
        fun acquire() = VideoThumbnailGenerator()
    }
}
