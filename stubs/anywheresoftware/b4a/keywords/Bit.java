// Stand-in for the B4J runtime library: bit operations.
package anywheresoftware.b4a.keywords;

public class Bit {
    public static int Xor(int a, int b) {
        return a ^ b;
    }
}
