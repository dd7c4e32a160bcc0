/*
 * Collects static collection helpers from v_2, m_2, n_2, o_2, r_2 and s_2 behind one class, l_2,
 * which extends v_2. Every method forwards its arguments in the same order and returns the
 * delegate's value, adding no checks, copying or defaults.
 */
package v9;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class l_2 extends v_2 {
    public l_2() {
    }


    /**
     * The trailing int j and Object o are forwarded unchanged along with the other arguments; l_2
     * supplies no values of its own.
     */
    public static String B(Iterable iterable, CharSequence first, CharSequence second, CharSequence third, int i, CharSequence fourth, fa.l_2 function, int j, Object o) {
        return v_2.B(iterable, first, second, third, i, fourth, function, j, o);
    }

    /**
     * Redeclaring this static hides v_2.C for calls through l_2, while running the same code.
     */
    public static Object C(List list) {
        return v_2.C(list);
    }

    public static List D(Collection collection, Iterable iterable) {
        return v_2.D(collection, iterable);
    }

    public static List E(Collection collection, Object element) {
        return v_2.E(collection, element);
    }

    public static Object F(Iterable iterable) {
        return v_2.F(iterable);
    }

    public static List H(Iterable iterable, Comparator comparator) {
        return v_2.H(iterable, comparator);
    }

    public static List K(Iterable iterable) {
        return v_2.K(iterable);
    }

    public static List M(Collection collection) {
        return v_2.M(collection);
    }

    public static Set N(Iterable iterable) {
        return v_2.N(iterable);
    }

    public static List O(Iterable iterable, Iterable other) {
        return v_2.O(iterable, other);
    }

    /**
     * Unlike most methods here, b comes from m_2 rather than v_2.
     */
    public static List b(Object element) {
        return m_2.b(element);
    }

    public static int e(List list, Comparable comparable, int i, int j, int k, Object o) {
        return n_2.e(list, comparable, i, j, k, o);
    }

    public static List f() {
        return n_2.f();
    }

    public static ka.c_2 g(Collection collection) {
        return n_2.g(collection);
    }

    public static int h(List list) {
        return n_2.h(list);
    }

    public static List i(Object... elements) {
        return n_2.i(elements);
    }

    public static List j(Object... elements) {
        return n_2.j(elements);
    }

    public static List k(Object... elements) {
        return n_2.k(elements);
    }

    public static List l(List list) {
        return n_2.l(list);
    }

    /**
     * Takes no arguments and returns nothing; any effect it has comes from n_2.n alone.
     */
    public static void n() {
        n_2.n();
    }

    public static int o(Iterable iterable, int i) {
        return o_2.o(iterable, i);
    }

    /**
     * Returns nothing, so any change it makes to the list comes from r_2.p acting on the list
     * passed in.
     */
    public static void p(List list) {
        r_2.p(list);
    }

    public static boolean r(Collection collection, Iterable iterable) {
        return s_2.r(collection, iterable);
    }

    public static boolean s(Collection collection, Object[] array) {
        return s_2.s(collection, array);
    }

    public static Object t(List list) {
        return s_2.t(list);
    }

    public static ma.d_2 u(Iterable iterable) {
        return v_2.u(iterable);
    }

    public static List v(List list, int i) {
        return v_2.v(list, i);
    }

    public static Object x(List list) {
        return v_2.x(list);
    }

    /**
     * Returns whatever Appendable v_2.z returns, with the same trailing int j and Object o
     * forwarded as given.
     */
    public static Appendable z(Iterable iterable, Appendable appendable, CharSequence first, CharSequence second, CharSequence third, int i, CharSequence fourth, fa.l_2 function, int j, Object o) {
        return v_2.z(iterable, appendable, first, second, third, i, fourth, function, j, o);
    }
}
