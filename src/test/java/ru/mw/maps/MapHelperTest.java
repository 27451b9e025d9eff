/*
 * Checks that MapHelper.getMetersFromDegrees gives 111125 metres for two points 1000000 E6 apart
 * in one coordinate.
 */
package ru.mw.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapHelperTest {
	@Test
	public void oneDegreeOfLatitudeIsAbout111125Metres() {
		assertEquals(111125, MapHelper.getMetersFromDegrees(37620000, 0, 37620000, 1000000));
	}
}
