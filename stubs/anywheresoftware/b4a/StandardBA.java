// Stand-in for the B4J runtime library: the BA of a console program.
package anywheresoftware.b4a;

public class StandardBA extends BA {
    public StandardBA(String packageName, String className, Object activity) {
    }
}
