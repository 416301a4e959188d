/*
 * Checks that Messages.getString("x") returns the key wrapped in exclamation marks, as "!x!".
 */
package oracle.dbtools.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void missingKeyIsMarked() {
        assertEquals("!x!", Messages.getString("x"));
    }
}
