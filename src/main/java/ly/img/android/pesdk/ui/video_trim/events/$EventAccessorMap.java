/*
 * Builds this module's class-to-accessor registry by reusing the shared map from the core events
 * module. It forces the other modules' registries to load first, then adds entries for the trim
 * panel and the trim slider. Every module writes into one HashMap, so a lookup from any module
 * sees all registered accessors.
 */
package ly.img.android.pesdk.ui.video_trim.events;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.$VideoTrimToolPanel_EventAccessor;
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel;
import ly.img.android.pesdk.ui.widgets.$TrimSlider_EventAccessor;
import ly.img.android.pesdk.ui.widgets.TrimSlider;

@SuppressWarnings("all")
public final class $EventAccessorMap {
    // Shared mapping of classes to their event accessors
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.classAccessorsMap;

    static {
        // Touch the other modules' maps so their static initializers register their accessors
        ly.img.android.events.$EventAccessorMap.classAccessorsMap.size();
        ly.img.android.pesdk.ui.events.$EventAccessorMap.classAccessorsMap.size();
        ly.img.android.pesdk.backend.video_core.events.$EventAccessorMap.classAccessorsMap.size();
        ly.img.android.pesdk.backend.text.events.$EventAccessorMap.classAccessorsMap.size();

        // The map is keyed by listener class, and put replaces any accessor already stored for
        // that class.
        classAccessorsMap.put(VideoTrimToolPanel.class, $VideoTrimToolPanel_EventAccessor.class);
        classAccessorsMap.put(TrimSlider.class, $TrimSlider_EventAccessor.class);
    }
}
