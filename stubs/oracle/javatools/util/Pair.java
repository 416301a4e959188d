/*
 * Stand-in for the outside class oracle.javatools.util.Pair, which LazyNode uses: a plain pair of
 * two values with only the members the project calls.
 */
package oracle.javatools.util;

public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
