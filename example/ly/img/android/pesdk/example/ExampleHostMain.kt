/*
 * Builds the example activity under Robolectric, lets the main looper and the thumbnail worker
 * run, then prints the panel's time texts, play toggle state and trim range and writes the last
 * drawn frame to a PNG. settle is shared with VideoTrimTest, which calls it before reading pixels
 * that depend on thumbnails.
 */
package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import android.widget.ToggleButton
import java.io.File
import java.time.Duration
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.ui.video_trim.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the example host under Robolectric, prints what the panel shows and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h160dp-xhdpi")
class ExampleHostMain {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(VideoTrimExampleActivity::class.java).setup().get()
        // settle has to run before the views are read, so that updates posted to the main looper
        // have already reached them.
        val screenshot = settle(activity)
        val trim = activity.stateHandler[TrimSettings::class]
        val view = activity.panelView
        println("current time: " + view.findViewById<TextView>(R.id.currentTime).text)
        println("duration: " + view.findViewById<TextView>(R.id.duration).text)
        val toggle = view.findViewById<ToggleButton>(R.id.playPauseToggle)
        println("play/pause toggle: checked=${toggle.isChecked} (shows \"${toggle.text}\")")
        // Nanoseconds divided by 1e9 give seconds as a double, so the example's 2 s start prints
        // as 2.0 s.
        println("trim range: ${trim.startTimeInNanoseconds / 1e9} s to ${trim.endTimeInNanoseconds / 1e9} s")
        val file = File("target/video-trim-example.png")
        // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
        // working directory, and a missing target folder makes outputStream throw.
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
    }

    companion object {
        /** Runs the main looper and draws the window until the thumbnails, made on a worker thread, are in. */
        fun settle(activity: VideoTrimExampleActivity): Bitmap {
            val root = activity.window.decorView
            // The size comes from the decor view as laid out by setup(); a zero width or height
            // would make createBitmap throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            repeat(10) {
                // Each round advances the looper clock by 100 ms and runs the tasks due, draws,
                // which can start thumbnail requests, and then sleeps 30 ms of real time so the
                // worker can deliver them in time for the next round.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                root.draw(Canvas(bitmap))
                Thread.sleep(30)
            }
            return bitmap
        }
    }
}
