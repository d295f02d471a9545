/*
 * Checks the rules the map jobs rest on, using server rows added before launch. The distance test
 * widens its range by geo type and drops near-duplicate points. A moved GIS point reports its new
 * position. Taps prefer loaded houses, while SelectGeo's choice depends on the geo type it is
 * given. A marker takes only taps that land on its bitmap.
 */
package com.sm.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;

/**
 * The rules the map jobs rest on: DistanceTest's passes and dedupe, SelectGeo's lists and the
 * marker's tap area.
 */
public class MapRulesTest extends AppTestBase {

	/**
	 * Copies row 1 of the server table and gives it a new UUID and position. geotype is set only
	 * when it is not negative, so the GIS rows added with -1 carry none.
	 */
	void addRow(String table, String uuid, double lat, double lon, int geotype) throws Exception {
		JSONObject row = new JSONObject(server.rows(table).get(1).toString()).put("UUID", uuid).put("lat", lat)
				.put("lon", lon);
		server.rows(table).add(geotype < 0 ? row : row.put("geotype", geotype));
	}

	List<String> loaded() {
		List<String> uuids = new ArrayList<String>();
		for (MapGeoPoint g : activity.mapGeoManager.GeoPoints)
			uuids.add(g.mapUUID);
		return uuids;
	}

	@Test
	public void distanceTestWidensForCustomersAndNotHomeAndDropsPointsCloserThanATenThousandth()
			throws Exception {
		// Points 0.05 degrees from the houses are kept for geotypes 14 and 1 but dropped for
		// geotype 2. twin-of-3 and gis-twin-of-1 are dropped as near duplicates of house-3 and the
		// first GIS point, while gis-apart-from-1 is kept. gis-far is dropped, which leaves 12
		// loaded points.
		addRow("geoPoint", "far-14", 44.974, -93.31, 14);
		addRow("geoPoint", "far-1", 44.874, -93.31, 1);
		addRow("geoPoint", "far-2", 44.974, -93.31, 2);
		addRow("geoPoint", "twin-of-3", 44.92355, -93.30905, 2);
		addRow("gisPoints", "gis-twin-of-1", 44.92455, -93.31045, -1);
		addRow("gisPoints", "gis-apart-from-1", 44.9247, -93.3105, -1);
		addRow("gisPoints", "gis-far", 44.94, -93.31, -1);
		launch("rep-1");
		downloadAndChooseCity();
		List<String> uuids = loaded();
		assertEquals(12, uuids.size());
		assertTrue(uuids.containsAll(List.of("far-14", "far-1", "house-3", "gis-apart-from-1")));
		assertFalse(uuids.contains("far-2"));
		assertFalse(uuids.contains("twin-of-3"));
		assertFalse(uuids.contains("gis-twin-of-1"));
		assertFalse(uuids.contains("gis-far"));
	}

	@Test
	public void aGisPointMovedInPlaceGivesItsNewPosition() throws Exception {
		// A GIS point built from lat and lon reports that position, and UpdateGISPoint moves it so
		// getGeoPoint reports the new one.
		GISPoint p = new GISPoint(new JSONObject().put("lat", 44.92).put("lon", -93.31));
		assertEquals(new LatLong(44.92, -93.31), p.getGeoPoint());
		p.UpdateGISPoint(44.93, -93.32, "Jane Doe", 4905, "Abbott Ave S", "Minneapolis", "55410", 2, "gc-1", "city-1", "");
		assertEquals(new LatLong(44.93, -93.32), p.getGeoPoint());
	}

	@Test
	public void aTapPrefersLoadedHousesAndSelectGeoSearchesTheListOfItsGeoType() {
		launch("rep-1");
		downloadAndChooseCity();
		MapGeoPointManager m = activity.mapGeoManager;
		MapGeoPoint loaded = m.GeoPoints.get(loaded().indexOf("house-2"));
		// AddExistingPoint adds a separate copy of house-2 to NewGEOS and selects that copy.
		m.AddExistingPoint("house-2", activity.uss);
		MapGeoPoint added = m.NewGEOS.get(0);
		assertSame(added, m.selectedGeoPoint);

		// A short press at the shared position selects the loaded object, not the added copy.
		m.shortPress.SPG_callbackCall(added.getGeoPoint());
		assertSame(loaded, m.selectedGeoPoint);
		// With type 2, house-2 selects the added copy, and gis-1 finds nothing, so the selection
		// is left unchanged. With type 1, gis-1 is found and selected.
		m.SelectGeo(activity, "house-2", 2, activity.uss);
		assertSame(added, m.selectedGeoPoint);
		m.SelectGeo(activity, "gis-1", 2, activity.uss);
		assertSame(added, m.selectedGeoPoint);
		m.SelectGeo(activity, "gis-1", 1, activity.uss);
		assertEquals("gis-1", m.selectedGeoPoint.mapUUID);
		// An empty UUID with type -1 clears the selection and empties the address label.
		m.SelectGeo(activity, "", -1, activity.uss);
		assertNull(m.selectedGeoPoint);
		assertEquals("", ((TextView) activity.findViewById(R.id.txt_geo_address)).getText().toString());
	}

	@Test
	public void aMarkerTakesOnlyTapsOnItsBitmap() {
		launch("rep-1");
		downloadAndChooseCity();
		TappableMarker marker = MapJobsTest.markers(activity).get(0);
		// A tap 100 pixels right of the marker's point lies outside its bitmap and is refused, so
		// nothing is selected. A tap 10 pixels right is taken and selects the point at the
		// marker's position.
		assertFalse(MapJobsTest.tap(marker, 100));
		assertNull(activity.mapGeoManager.selectedGeoPoint);
		assertTrue(MapJobsTest.tap(marker, 10));
		assertEquals(marker.getLatLong(), activity.mapGeoManager.selectedGeoPoint.getGeoPoint());
	}
}
