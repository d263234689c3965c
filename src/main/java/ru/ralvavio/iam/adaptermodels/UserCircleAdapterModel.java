/*
 * Pairs a circle with a current and a nullable original membership flag.
 */
package ru.ralvavio.iam.adaptermodels;

import ru.ralvavio.iam.dbmodels.CircleModel;

public class UserCircleAdapterModel {
    public CircleModel circle;

    public boolean inCircle;

    public Boolean inCircleOriginal;
}
