/*
 * Serializable holder of a single int, kept in the public field name.
 */
package ru.ralvavio.iam;

import java.io.Serializable;

public class AppMenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public AppMenuItem(int name) {
        this.name = name;
    }

    public int name;
}
