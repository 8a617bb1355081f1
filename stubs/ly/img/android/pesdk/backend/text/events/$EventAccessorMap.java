// Stand-in for a host editor module's event registry; it shares the one map of ly.img.android.events.
package ly.img.android.pesdk.backend.text.events;

import java.util.HashMap;

public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.classAccessorsMap;
}
