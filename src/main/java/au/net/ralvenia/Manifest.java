/*
 * Holds the custom C2D_MESSAGE permission string as a constant.
 */
package au.net.ralvenia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="au.net.ralvenia.permission.C2D_MESSAGE";
    }
}
