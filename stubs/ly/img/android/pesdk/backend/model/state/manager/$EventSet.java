// Stand-in for the host editor's base of generated event accessors: it holds the registered objects.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

public abstract class $EventSet {
    /** The events fired before the latest add(), so that the accessor can replay them. */
    public Set<String> initStates = new HashSet<>();

    final Set<Object> objects = Collections.newSetFromMap(new IdentityHashMap<>());

    public synchronized void add(Object object) {
        objects.add(object);
    }

    public synchronized void remove(Object object) {
        objects.remove(object);
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();
}
