// Stand-in for the B4J runtime library: a list.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.util.ArrayList;

/**
 * Wraps an ArrayList created by Initialize; Sort compares elements as Comparable.
 */
public class List extends AbsObjectWrapper {
    @SuppressWarnings("unchecked")
    java.util.List<Object> list() {
        return (java.util.List<Object>) object;
    }

    public void Initialize() {
        object = new ArrayList<Object>();
    }

    public void Add(Object o) {
        list().add(o);
    }

    public Object Get(int i) {
        return list().get(i);
    }

    public int getSize() {
        return list().size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void Sort(boolean ascending) {
        list().sort((a, b) -> ((Comparable) a).compareTo(b) * (ascending ? 1 : -1));
    }
}
