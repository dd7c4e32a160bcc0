/*
 * Exposes j0_2.b() through h0_2, returning the same Set unchanged.
 */
package v9;

import java.util.Set;

public final class h0_2 extends k0_2 {
    public h0_2() {
    }

    public static Set b() {
        return j0_2.b();
    }
}
