// Stand-in for the host editor's event call interface: the state handler calls it on the main thread.
package ly.img.android.events;

public interface $EventCall_TrimSettings_START_TIME {
    interface MainThread<T> {
        void $callEvent_TrimSettings_START_TIME_MAIN_TREAD(T object, boolean isRevert);
    }
}
