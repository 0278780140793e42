/*
 * Exposes one custom permission name, scoped under the application ID, as a constant.
 */
package com.selvario.quran_alkareem;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selvario.quran_alkareem.permission.C2D_MESSAGE";
    }
}
