/*
 * Checks the version string and release date CoreVersion reports, formatting the date as
 * year-month-day so the time of day plays no part.
 */
package jp.ac.calneria.sanken.sparql;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class CoreVersionTest {

    @Test
    public void versionAndDate() {
        CoreVersion version = new CoreVersion();
        assertEquals("1.1.0", version.getVersion());
        assertEquals("2013-10-10", new SimpleDateFormat("yyyy-MM-dd").format(version.getDate()));
    }
}
