/*
 * Re-exposes static map helpers from e0_2 and an int helper from d0_2 on b0_2, returning each
 * delegate's result unchanged with no extra logic.
 */
package v9;

import java.util.Map;

public final class b0_2 extends g0_2 {
    public b0_2() {
    }

    public static int a(int i) {
        return d0_2.a(i);
    }

    public static Map d() {
        return e0_2.d();
    }

    public static Map e(u9.j_2... items) {
        return e0_2.e(items);
    }

    public static Map i(Iterable iterable) {
        return e0_2.i(iterable);
    }

    public static Map k(Map map) {
        return e0_2.k(map);
    }

    public static Map l(Map map) {
        return e0_2.l(map);
    }
}
