// Stand-in for the B4J JavaObject library: static fields of a class by reflection.
package anywheresoftware.b4j.object;

public class JavaObject {
    Class<?> type;

    public void InitializeStatic(String className) throws ClassNotFoundException {
        type = Class.forName(className);
    }

    public Object GetField(String name) throws ReflectiveOperationException {
        return type.getField(name).get(null);
    }
}
