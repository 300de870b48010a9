/*
 * Plain JUnit tests, without Robolectric, of Calculations' DMS and speed formatting and of
 * RouteParser.ParseRoute. ParseRoute is fed Directions XML from temporary files instead of the
 * web. reply writes each reply to a file, and step builds the step elements that reply contains.
 */
package com.privovik.gpsnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.privovik.gpsnotes.geo.RouteParser;
import com.privovik.gpsnotes.utils.Calculations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns a file: URI that RouteParser opens in place of a web address; TemporaryFolder
	 * deletes the file after the test.
	 */
	private String reply(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	private static String step(double lat1, double lng1, double lat2, double lng2) {
		return "<step><start_location><lat>" + lat1 + "</lat><lng>" + lng1 + "</lng></start_location>"
				+ "<end_location><lat>" + lat2 + "</lat><lng>" + lng2 + "</lng></end_location></step>";
	}

	@Test
	public void dmsSignsSouthAndWestAndUnknownUnitsGiveNoSpeed() {
		Calculations c = new Calculations();
		// -12.5 is south; 0.5° × 60 = 30', leaving 00''.
		assertEquals("S 12° 30' 00''", c.convertToDMS(-12.5, "Lat"));
		// 0.4194° × 60 = 25.164', so 25'; then 0.164' × 60 = 9.84''.
		assertEquals("W 122° 25' 09.84''", c.convertToDMS(-122.4194, "Lon"));
		// Unit code 3 is unknown and gives an empty string, not an error.
		assertEquals("", c.speedToSystem(10, 3));
	}

	@Test
	public void routeKeepsEachPointOnceInOrder() throws Exception {
		// The steps chain 1,1 → 1,2 → 2,2 → 1,1. Each shared end repeats the next start, and the
		// closing 1,1 is already listed, so only three points remain in first-seen order.
		String url = reply("<DirectionsResponse><status>OK</status><route><leg>" + step(1, 1, 1, 2) + step(1, 2, 2, 2)
				+ step(2, 2, 1, 1) + "</leg></route></DirectionsResponse>");
		assertEquals(Arrays.asList(new LatLng(1, 1), new LatLng(1, 2), new LatLng(2, 2)), new RouteParser(url).ParseRoute());
	}

	@Test
	public void replyWithoutRouteGivesNoPoints() throws Exception {
		// A reply with no route gives null, not an empty list.
		assertNull(new RouteParser(reply("<DirectionsResponse><status>ZERO_RESULTS</status></DirectionsResponse>")).ParseRoute());
	}
}
