/*
 * Connects a TrimSlider to three video events, each delivered on the main thread. Start-time and
 * video-list changes call updateVideoList, and presentation-time changes call onUpdateCurrentTime.
 * The name arrays tell the base event set which dispatch lane each event uses. add also refreshes
 * a newly registered slider when initStates already lists one of its events, so the slider does
 * not wait for the next event.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.events.$EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED;
import ly.img.android.events.$EventCall_VideoCompositionSettings_VIDEO_START_TIME;
import ly.img.android.events.$EventCall_VideoState_PRESENTATION_TIME;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("all")
@Deprecated
public class $TrimSlider_EventAccessor
    extends $EventSet
    implements
    $EventCall_VideoCompositionSettings_VIDEO_START_TIME.MainThread<ly.img.android.pesdk.ui.widgets.TrimSlider>,
    $EventCall_VideoState_PRESENTATION_TIME.MainThread<ly.img.android.pesdk.ui.widgets.TrimSlider>,
    $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED.MainThread<ly.img.android.pesdk.ui.widgets.TrimSlider>
{
    /**
     * These arrays are empty because the slider takes no events synchronously or on a worker
     * thread.
     */
    private static final String[] synchronyEventNames = new String[] {
    };
    private static final String[] mainThreadEventNames = new String[] {
        "VideoCompositionSettings.VIDEO_START_TIME",
        "VideoState.PRESENTATION_TIME",
        "VideoCompositionSettings.VIDEO_LIST_CHANGED",
    };
    private static final String[] workerThreadEventNames = new String[] {
    };

    @Override
    public synchronized void add(final Object rawObject) {
        final TrimSlider object = (TrimSlider) rawObject;
        super.add(object);

        // When initStates already holds the presentation time, the slider's time display is
        // refreshed at once on the main thread.
        if (initStates.contains("VideoState.PRESENTATION_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.onUpdateCurrentTime();
                }
            });
        }

        // Either event leads to the same refresh, so one updateVideoList call covers both and the
        // refresh does not run twice when both are listed.
        if (initStates.contains("VideoCompositionSettings.VIDEO_LIST_CHANGED")
        || initStates.contains("VideoCompositionSettings.VIDEO_START_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateVideoList();
                }
            });
        }
    }

    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }
    public String[] getWorkerThreadEventNames() {
        return workerThreadEventNames;
    }

    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_START_TIME_MAIN_TREAD(ly.img.android.pesdk.ui.widgets.TrimSlider object, boolean isRevert) {
        object.updateVideoList();
    }
    /**
     * isRevert is ignored, and each handler simply refreshes the slider from the current state.
     */
    @Override
    public void $callEvent_VideoState_PRESENTATION_TIME_MAIN_TREAD(ly.img.android.pesdk.ui.widgets.TrimSlider object, boolean isRevert) {
        object.onUpdateCurrentTime();
    }
    @Override
    public void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_MAIN_TREAD(ly.img.android.pesdk.ui.widgets.TrimSlider object, boolean isRevert) {
        object.updateVideoList();
    }
}
