package e.i.b;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stand-in for the null-check helper the Java files import, handed on to Kotlin's own checks.
 */
public final class d_2 {
    private d_2() {
    }

    /** Null-safe equality. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Not-null check. */
    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Not-null check of an expression's value. */
    public static void c(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Not-null check of a parameter. */
    public static void d(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}
