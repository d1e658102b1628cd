/*
 * Checks the static version helpers: which release strings count as supported, how a dotted
 * version is cut or zero-padded to a given number of dots, and how two versions compare once both
 * are brought to that number of dots.
 */
package oracle.upgrade;

import static oracle.upgrade.DbmsRegistryExtended.compareVersionToNdots;
import static oracle.upgrade.DbmsRegistryExtended.convertVersionToNdots;
import static oracle.upgrade.DbmsRegistryExtended.isVersionSupported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DbmsRegistryExtendedTest {

    @Test
    public void supportedVersions() {
        assertTrue(isVersionSupported("11.2.0.4.0"));
        assertTrue(isVersionSupported("12.1.0.2"));
        // A trailing newline after the release does not stop it from matching.
        assertTrue(isVersionSupported("12.2.0.1.0\n"));
        assertTrue(isVersionSupported("18.3.0.0.0"));
        assertFalse(isVersionSupported("12.1.0.1.0"));
        assertFalse(isVersionSupported("12.2"));
        assertFalse(isVersionSupported("19.3.0.0.0"));
        assertFalse(isVersionSupported(null));
    }

    @Test
    public void convertCutsAndPads() {
        assertEquals("10", convertVersionToNdots("10.2.0", 0));
        assertEquals("11.2.0.4", convertVersionToNdots("11.2.0.4.0", 3));
        // "11.2" has one dot, so two ".0" parts are added to reach three dots.
        assertEquals("11.2.0.0", convertVersionToNdots("11.2", 3));
        assertEquals("12.1", convertVersionToNdots("12.1", 1));
        assertNull(convertVersionToNdots(null, 2));
    }

    @Test
    public void compareAfterConverting() {
        // With 25 dots both sides are padded with zeros to the same length, so the extra trailing
        // zeros on the right make no difference.
        assertEquals(0, compareVersionToNdots("10.2.0", "10.2.0.0.0", 25));
        assertEquals(-1, compareVersionToNdots("11.2.0.4", "12.1", 3));
        // Parts compare as numbers, not as text: with one dot both versions stay whole, and 10
        // beats 9, giving 1.
        assertEquals(1, compareVersionToNdots("12.10", "12.9", 1));
        // With zero dots only the leading 18 is kept, so the differing minor parts are ignored.
        assertEquals(0, compareVersionToNdots("18.3", "18.5", 0));
    }
}
