// Stand-in for the host editor's event call interface: the state handler calls it on the main thread.
package ly.img.android.events;

public interface $EventCall_VideoCompositionSettings_VIDEO_LIST_CHANGED {
    interface MainThread<T> {
        void $callEvent_VideoCompositionSettings_VIDEO_LIST_CHANGED_MAIN_TREAD(T object, boolean isRevert);
    }
}
