/*
 * Links VideoTrimToolPanel to the state handler's events. It declares five events, all delivered
 * on the main thread: video start and stop call updatePlayState, while presentation time and trim
 * start and end call updateTimeViews. add also replays state: when any of those events is already
 * in initStates, the matching update is posted to the main thread once, so a panel registered
 * after the state was set still shows it. The test that attaches a second panel to a state handler
 * whose seek time was set beforehand relies on this replay.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoState_PRESENTATION_TIME;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Generated accessor that routes VideoTrimToolPanel's five main-thread events and replays already-set
 * states when a panel is registered.
 */
@SuppressWarnings("all")
@Deprecated
public class $VideoTrimToolPanel_EventAccessor
    extends $EventSet
    implements
    $EventCall_VideoState_VIDEO_START.MainThread<ly.img.android.pesdk.ui.panels.VideoTrimToolPanel>,
    $EventCall_VideoState_VIDEO_STOP.MainThread<ly.img.android.pesdk.ui.panels.VideoTrimToolPanel>,
    $EventCall_VideoState_PRESENTATION_TIME.MainThread<ly.img.android.pesdk.ui.panels.VideoTrimToolPanel>,
    $EventCall_TrimSettings_START_TIME.MainThread<ly.img.android.pesdk.ui.panels.VideoTrimToolPanel>,
    $EventCall_TrimSettings_END_TIME.MainThread<ly.img.android.pesdk.ui.panels.VideoTrimToolPanel>
{
    /**
     * Empty: the panel takes no event synchronously or on a worker thread, only the main-thread
     * events listed below.
     */
    private static final String[] synchronyEventNames = new String[] {
    };
    /**
     * These strings must match the initStates checks in add and the five callEvent methods below;
     * an event left out here does not reach the panel.
     */
    private static final String[] mainThreadEventNames = new String[] {
        "VideoState.VIDEO_START",
        "VideoState.VIDEO_STOP",
        "VideoState.PRESENTATION_TIME",
        "TrimSettings.START_TIME",
        "TrimSettings.END_TIME",
    };
    private static final String[] workerThreadEventNames = new String[] {
    };

    @Override
    public synchronized void add(final Object rawObject) {
        // Any object other than a VideoTrimToolPanel makes this cast throw ClassCastException
        // before the panel is registered.
        final VideoTrimToolPanel object = (VideoTrimToolPanel) rawObject;
        super.add(object);

        // The events are grouped by the update they lead to, so each update is posted at most once
        // per add, even when several of its events are set.
        if (initStates.contains("VideoState.VIDEO_START")
        || initStates.contains("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updatePlayState();
                }
            });
        }

        // updateTimeViews reads the seek time and the trim, so any one of these three being set is
        // enough to replay it.
        if (initStates.contains("VideoState.PRESENTATION_TIME")
        || initStates.contains("TrimSettings.START_TIME")
        || initStates.contains("TrimSettings.END_TIME")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    object.updateTimeViews();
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
    public void $callEvent_VideoState_VIDEO_START_MAIN_TREAD(ly.img.android.pesdk.ui.panels.VideoTrimToolPanel object, boolean isRevert) {
        object.updatePlayState();
    }
    @Override
    public void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(ly.img.android.pesdk.ui.panels.VideoTrimToolPanel object, boolean isRevert) {
        object.updatePlayState();
    }
    @Override
    public void $callEvent_VideoState_PRESENTATION_TIME_MAIN_TREAD(ly.img.android.pesdk.ui.panels.VideoTrimToolPanel object, boolean isRevert) {
        object.updateTimeViews();
    }
    @Override
    public void $callEvent_TrimSettings_START_TIME_MAIN_TREAD(ly.img.android.pesdk.ui.panels.VideoTrimToolPanel object, boolean isRevert) {
        object.updateTimeViews();
    }
    @Override
    public void $callEvent_TrimSettings_END_TIME_MAIN_TREAD(ly.img.android.pesdk.ui.panels.VideoTrimToolPanel object, boolean isRevert) {
        object.updateTimeViews();
    }
}
