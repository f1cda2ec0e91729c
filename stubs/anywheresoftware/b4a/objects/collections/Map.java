// Stand-in for the B4J runtime library: a map that keeps the order of insertion.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper {
    @SuppressWarnings("unchecked")
    public java.util.Map<Object, Object> map() {
        return (java.util.Map<Object, Object>) object;
    }

    public void Initialize() {
        object = new LinkedHashMap<Object, Object>();
    }

    public Object GetDefault(Object key, Object defaultValue) {
        return map().getOrDefault(key, defaultValue);
    }

    public void Put(Object key, Object value) {
        map().put(key, value);
    }
}
