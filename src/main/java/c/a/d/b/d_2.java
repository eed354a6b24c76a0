/*
 * Checked I/O exception that carries only a message string.
 */
package c.a.d.b;

import java.io.IOException;

public final class d_2 extends IOException {

    public d_2(String message) {
        super(message);
    }
}
