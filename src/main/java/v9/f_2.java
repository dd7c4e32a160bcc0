/*
 * Gathers static array helpers from i_2 and from its superclass j_2 under one class. Each method
 * passes its arguments straight through and returns the delegate's result.
 */
package v9;

import java.util.List;

public final class f_2 extends j_2 {
    public f_2() {
    }

    public static List c(Object[] array) {
        return i_2.c(array);
    }

    /**
     * All index arguments go to i_2.d untouched; f_2 does no range checks of its own.
     */
    public static byte[] d(byte[] array, byte[] other, int i, int j, int k) {
        return i_2.d(array, other, i, j, k);
    }

    /**
     * The extra int n and Object o are forwarded as received, so any defaults come from i_2.f.
     */
    public static byte[] f(byte[] array, byte[] other, int i, int j, int k, int n, Object o) {
        return i_2.f(array, other, i, j, k, n, o);
    }

    public static Object[] g(Object[] array, Object[] other, int i, int j, int k, int n, Object o) {
        return i_2.g(array, other, i, j, k, n, o);
    }

    public static byte[] h(byte[] array, int i, int j) {
        return i_2.h(array, i, j);
    }

    public static Object[] i(Object[] array, int i, int j) {
        return i_2.i(array, i, j);
    }

    public static void j(byte[] array, byte value, int i, int j) {
        i_2.j(array, value, i, j);
    }

    public static void k(Object[] array, Object value, int i, int j) {
        i_2.k(array, value, i, j);
    }

    public static void l(Object[] array, Object value, int i, int j, int k, Object o) {
        i_2.l(array, value, i, j, k, o);
    }

    /**
     * Redeclaring o as static here hides j_2.o for calls made through f_2, but both run the same
     * code.
     */
    public static List o(Object[] array) {
        return j_2.o(array);
    }

    public static int q(Object[] array) {
        return j_2.q(array);
    }

    public static Object r(Object[] array, int i) {
        return j_2.r(array, i);
    }

    public static char t(char[] array) {
        return j_2.t(array);
    }

    public static Object u(Object[] array) {
        return j_2.u(array);
    }

    public static List v(Object[] array) {
        return j_2.v(array);
    }

    public static List w(Object[] array) {
        return j_2.w(array);
    }
}
