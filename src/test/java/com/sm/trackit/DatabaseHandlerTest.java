/*
 * Checks the DatabaseHandler rules on a new handler for each test, opened over the Robolectric
 * application. It covers the replacing insert statement of MapGeoPoint, the return values of
 * AddData and UpdateItem, the exists and existsLatLon lookups, and the storage of GIS points in
 * gisdb rather than the main database.
 */
package com.sm.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	DatabaseHandler dh;

	@Before
	public void open() {
		dh = new DatabaseHandler(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a map-point row through the MapGeoPoint JSON constructor and CreateCV. Latitude,
	 * longitude and geotype are fixed so that existsLatLon can find the row; only UUID and name
	 * vary.
	 */
	static ContentValues house(String uuid, String name) throws Exception {
		return MapGeoPoint.CreateCV(new MapGeoPoint(new JSONObject().put("UUID", uuid).put("name", name)
				.put("lat", 44.9).put("lon", -93.3).put("geotype", 2)));
	}

	@Test
	public void replaceKeepsOneRowPerUuid() throws Exception {
		SQLiteStatement stmt = MapGeoPoint.getStatement(dh);
		MapGeoPoint.ExecuteStatement(stmt, house("h-1", "first"));
		MapGeoPoint.ExecuteStatement(stmt, house("h-1", "second"));
		MapGeoPoint.ExecuteStatement(stmt, house("h-2", "other"));
		MapGeoPoint[] rows = MapGeoPoint.getGeos(dh, MapGeoPoint.KEY_GEO_UUID, "h-1");
		assertEquals(1, rows.length);
		assertEquals("second", rows[0].name);
	}

	@Test
	public void addDataGivesTheRowIdAndUpdateItemTheRowsChanged() throws Exception {
		// UpdateItem returns 0 when no row matches. AddData returns a positive row id, and a
		// second AddData with the same UUID returns 0 or less instead of creating a second row.
		assertEquals(0, dh.UpdateItem(house("h-1", "x"), MapGeoPoint.TABLE_MAPGEO, MapGeoPoint.KEY_GEO_UUID, "h-1"));
		int id = dh.AddData(MapGeoPoint.TABLE_MAPGEO, house("h-1", "x"));
		assertTrue(id > 0);
		assertTrue(dh.AddData(MapGeoPoint.TABLE_MAPGEO, house("h-1", "duplicate")) <= 0);
		assertEquals(1, dh.UpdateItem(house("h-1", "y"), MapGeoPoint.TABLE_MAPGEO, MapGeoPoint.KEY_GEO_UUID, "h-1"));
		assertTrue(dh.exists(MapGeoPoint.TABLE_MAPGEO, MapGeoPoint.GetStringArray(), MapGeoPoint.KEY_GEO_UUID, "h-1"));
		// Coordinates are given as strings; "44.9" and "-93.3" must match the stored doubles.
		assertTrue(dh.existsLatLon(MapGeoPoint.TABLE_MAPGEO, MapGeoPoint.GetStringArray(), MapGeoPoint.KEY_GEO_LAT,
				"44.9", MapGeoPoint.KEY_GEO_LON, "-93.3"));
	}

	@Test
	public void gisPointsLiveInTheirOwnDatabase() throws Exception {
		GISPoint point = new GISPoint(new JSONObject().put("UUID", "gis-1").put("lat", 44.9).put("lon", -93.3));
		// The GIS insert runs between BeginTransaction and EndTransaction named with the GIS
		// table, and the point is read back through both GIS lookups.
		dh.BeginTransaction(GISPoint.TABLE_MAPGIS);
		SQLiteStatement stmt = MapGeoPoint.getGISStatement(dh);
		MapGeoPoint.ExecuteGISStatement(stmt, GISPoint.CreateCV(point));
		dh.EndTransaction(GISPoint.TABLE_MAPGIS);
		assertTrue(dh.checkGISexists(GISPoint.TABLE_MAPGIS, GISPoint.GetStringArray(), GISPoint.KEY_GEO_UUID, "gis-1"));
		assertEquals("gis-1", GISPoint.getGeo(dh, "gis-1").mapUUID);
		// The main database must have no gisPoints table; moveToFirst returns false on the empty
		// result.
		assertFalse(dh.db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'gisPoints'", null).moveToFirst());
	}
}
