// Stand-in for the host editor's event call interface: the state handler calls it on the main thread.
package ly.img.android.events;

public interface $EventCall_VideoState_VIDEO_STOP {
    interface MainThread<T> {
        void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(T object, boolean isRevert);
    }
}
