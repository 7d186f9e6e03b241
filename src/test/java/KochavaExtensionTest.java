/*
 * Checks that KochavaExtension, after initialize, gives a new context on every createContext call,
 * even for the same type, and that the context offers no functions.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREContext;
import com.kochava.androidshim.KochavaExtension;

import org.junit.Test;

public class KochavaExtensionTest {
    @Test
    public void everyCallGivesANewContextWithNoFunction() {
        KochavaExtension extension = new KochavaExtension();
        extension.initialize();
        FREContext first = extension.createContext("a");
        assertNotSame(first, extension.createContext("a"));
        assertTrue(first.getFunctions().isEmpty());
    }
}
