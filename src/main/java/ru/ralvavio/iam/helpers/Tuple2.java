/*
 * A pair of two final, public values that compares by content, created through the constructor or
 * the static newInstance factory.
 */
package ru.ralvavio.iam.helpers;

public class Tuple2<T1, T2> {
    public final T1 value1;
    public final T2 value2;

    public Tuple2(T1 value1, T2 value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    /**
     * Two tuples are equal when both components are equal, with null matching only null. The
     * instanceof check accepts any Tuple2 whatever its type arguments, so the unchecked cast only
     * feeds the equals calls and cannot fail.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = obj == this;

        if (!result) {
            if (!(obj instanceof Tuple2)) {
                result = false;
            } else {
                @SuppressWarnings("unchecked")
                Tuple2<T1, T2> tuple = (Tuple2<T1, T2>) obj;
                if (value1 == null ? tuple.value1 != null : !value1.equals(tuple.value1)) {
                    result = false;
                } else if (value2 == null ? tuple.value2 != null : !value2.equals(tuple.value2)) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Lets callers omit the type arguments, which are inferred from the two values.
     */
    public static <T1, T2>Tuple2<T1, T2> newInstance(T1 value1, T2 value2) {
        return new Tuple2<T1, T2>(value1, value2);
    }
}
