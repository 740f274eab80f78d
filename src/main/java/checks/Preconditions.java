/*
 * Parameter checks as Kotlin makes them: a null non-null parameter throws with its name, and
 * equality is null-safe.
 */
package checks;

public final class Preconditions {
    private Preconditions() {
    }

    public static void requireNonNullParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
