/*
 * Checks that GetVersionCode.main writes exactly 1.8.0 and a newline to standard output, by
 * swapping System.out for a buffer and restoring it in finally.
 */
import static org.junit.Assert.assertEquals;

import air.com.superplanet.luna.GetVersionCode;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GetVersionCodeTest {
    @Test
    public void printsOnlyTheVersion() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("1.8.0\n", printed.toString());
    }
}
