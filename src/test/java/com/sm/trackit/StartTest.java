/*
 * Robolectric checks of the first screen after launch("rep-1"): the map's bottom layer, the two
 * map files in app storage, the centre the map opens at and the visible filter and search views. A
 * second test sends a simulated GPS fix and an orientation event and checks that they reach the
 * map manager's marker and mapGeoManager. Both tests rely on the AppTestBase fields and helpers
 * activity, launch and idle.
 */
package com.sm.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The app starts on the map of the loaded map file, and follows the GPS and compass.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startsOnTheShippedMapCentredBySetCenter() {
		launch("rep-1");
		Layers layers = activity.mapManager.GetMapView().getLayerManager().getLayers();
		// Mapsforge draws layers in list order, so index 0 means the tile renderer is painted
		// first, beneath every marker and polygon overlay.
		assertSame(activity.mapManager.tileRendererLayer, layers.get(0));
		assertTrue(activity.getFileStreamPath("min.map").exists());
		assertTrue(activity.getFileStreamPath("wis.map").exists());
		LatLong center = activity.mapManager.getCenter();
		// A tolerance of 1e-3 degrees only asks the centre to land within a thousandth of a degree
		// of 44.924, -93.31.
		assertEquals(44.924, center.latitude, 1e-3);
		assertEquals(-93.31, center.longitude, 1e-3);
		assertTrue(activity.findViewById(R.id.but_GeoFilters).isShown());
		assertTrue(activity.findViewById(R.id.search_box).isShown());
	}

	@Test
	public void aLocationFixMovesTheGpsMarkerAndTheCompassTurnsIt() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added to the shadow SensorManager before launch, so it is
		// already present when the activity starts; the event further down is sent to whatever
		// listeners it has by then.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		launch("rep-1");

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.93);
		fix.setLongitude(-93.30);
		// The fix goes through the shadow LocationManager, and idle() runs before the marker and
		// gpsGEO are read.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		RotatingMarker marker = activity.mapManager.GPSmark;
		assertEquals(44.93, marker.getLatLong().latitude, 1e-9);
		assertEquals(-93.30, marker.getLatLong().longitude, 1e-9);
		assertTrue(activity.mapManager.getLayerManager().getLayers().contains(marker));
		assertEquals(44.93, activity.mapGeoManager.gpsGEO.Lat, 1e-9);
		// An Android Canvas starts with a save count of 1, so drawing the marker into this spare
		// 100x100 bitmap and still reading 1 shows that every save the draw made was restored.
		Canvas offMarker = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		marker.draw(null, (byte) 12, AndroidGraphicFactory.createGraphicContext(offMarker), new Point(0, 0));
		assertEquals(1, offMarker.getSaveCount());

		// For TYPE_ORIENTATION the first value is the azimuth in degrees. The 135 must arrive
		// unchanged in GPSRotate, and because no idle() follows, the listener has to store it
		// during this call.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 135, 0, 0 }).build());
		assertEquals(135, activity.mapGeoManager.GPSRotate, 1e-6);
	}
}
