/*
 * Holds the name of the app's own C2D_MESSAGE permission as a constant.
 */
package ru.ralvavio.iam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.ralvavio.iam.permission.C2D_MESSAGE";
    }
}
