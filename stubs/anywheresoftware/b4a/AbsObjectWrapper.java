// Stand-in for the B4J runtime library: a wrapper that holds one object.
package anywheresoftware.b4a;

public abstract class AbsObjectWrapper {
    protected Object object;

    public Object getObject() {
        return object;
    }

    public static AbsObjectWrapper ConvertToWrapper(AbsObjectWrapper wrapper, Object o) {
        wrapper.object = o;
        return wrapper;
    }
}
