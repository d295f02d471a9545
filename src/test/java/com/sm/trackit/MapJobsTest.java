/*
 * Runs the map jobs of MainActivity: loading a company and city, nearby loading, geo-type filters,
 * search, find-address, adding houses by long press, the log list and switching map files. The
 * helpers read markers from the mapsforge layer manager, tap a marker at a pixel offset, and find
 * the list view inside a dialog's view tree, so the tests check what a user would see rather than
 * only the state in mapGeoManager.
 */
package com.sm.trackit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.shadows.ShadowToast;

/**
 * The map jobs, driven from MainActivity.
 */
public class MapJobsTest extends AppTestBase {

	/**
	 * Only layers that are TappableMarker are collected; the tile renderer and other layers are
	 * skipped.
	 */
	static List<TappableMarker> markers(MainActivity a) {
		List<TappableMarker> found = new ArrayList<TappableMarker>();
		for (Layer layer : a.mapManager.getLayerManager().getLayers())
			if (layer instanceof TappableMarker)
				found.add((TappableMarker) layer);
		return found;
	}

	/**
	 * Matches a marker by exact LatLong equality and returns null if no marker sits at that
	 * position.
	 */
	static TappableMarker markerAt(MainActivity a, LatLong at) {
		for (TappableMarker m : markers(a))
			if (m.getLatLong().equals(at))
				return m;
		return null;
	}

	/** Taps the marker dx pixels right of its centre. */
	static boolean tap(TappableMarker m, double dx) {
		// The marker's own point is mapped to pixel (100,100) and the tap is placed dx pixels to
		// its right. The return value says whether the marker took the tap.
		boolean taken = m.onTap(m.getLatLong(), new Point(100, 100), new Point(100 + dx, 100));
		idle();
		return taken;
	}

	/**
	 * Depth-first search for the first ListView in a view tree, for dialogs whose list sits inside
	 * a custom layout rather than the AlertDialog's own list.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean panelShown() {
		return activity.findViewById(R.id.panel_geo).getVisibility() == View.VISIBLE;
	}

	@Test
	public void companyAndCityLoadTheCityForPermittedRepsOnly() {
		launch("rep-1");
		downloadAndChooseCity();
		// After the download and city choice, the activity reports gc-1 and city-1, and the city's
		// tier, promotion and fence lists are filled.
		assertEquals("gc-1", activity.getGCUUID());
		assertEquals("city-1", activity.getCTYUUID());
		Cities city = activity.selected_gc.supportedCities.get(activity.selected_gc.selectedcity_index);
		assertEquals(2, city.garbageTiers.size());
		assertEquals(1, city.recyleTiers.size());
		assertEquals(1, city.yardWasteTiers.size());
		assertEquals(2, city.promotions.size());
		assertEquals(1, activity.mapGeoManager.GeoFencePolys.size());
		// Markers can be fewer than loaded points: the nearby test below loads 9 points but shows
		// 5 markers.
		assertEquals(5, markers(activity).size());

		menu(R.id.menu_salesrep);
		choose("Sam Seller");
		menu(R.id.menu_company);
		choose("Metro Waste Co");
		// After switching to the second rep and choosing the company, that company's city list has
		// a single entry.
		ListAdapter cities = latestDialog().getListView().getAdapter();
		assertEquals(1, cities.getCount());
		assertEquals("Minneapolis", cities.getItem(0).toString());
	}

	@Test
	public void loadNearbyLoadsOnlyAroundTheMapCentre() {
		launch("rep-1");
		downloadAndChooseCity();
		// A centre far from the data loads nothing and shows a toast. A centre near the houses
		// loads 9 points, of which 5 get markers.
		activity.mapManager.SetCenter(new LatLong(45.5, -93.31));
		menu(R.id.menu_nearby);
		assertTrue(ShadowToast.showedToast("No Customer Data Near that location"));
		assertEquals(0, activity.mapGeoManager.GeoPoints.size());
		assertEquals(0, markers(activity).size());

		activity.mapManager.SetCenter(new LatLong(44.924, -93.31));
		menu(R.id.menu_nearby);
		assertEquals(9, activity.mapGeoManager.GeoPoints.size());
		assertEquals(5, markers(activity).size());
	}

	@Test
	public void filtersHideAGeoTypeAndAllShowsItAgain() {
		launch("rep-1");
		downloadAndChooseCity();
		// UpdateLocation loads the points around the given position before the filter dialog is
		// used.
		activity.mapGeoManager.UpdateLocation(MainActivity.dh, 44.93, -93.30, "");
		activity.findViewById(R.id.but_GeoFilters).performClick();
		idle();
		// Hiding the Not Home type removes the two houses numbered 4916 and 3010, leaving 3
		// markers and 3 search entries.
		choose("Not Home");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, markers(activity).size());
		assertEquals(3, activity.searchNames.size());
		for (SearchData name : activity.searchNames)
			assertFalse(name.searchString.contains("4916") || name.searchString.contains("3010"));

		activity.findViewById(R.id.but_GeoFilters).performClick();
		// The neutral button shows every type again, restoring 5 markers and 5 search entries.
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(5, markers(activity).size());
		assertEquals(5, activity.searchNames.size());
	}

	@Test
	public void searchNarrowsTheListAndSelectsTheChosenHouse() {
		launch("rep-1");
		downloadAndChooseCity();
		EditText box = activity.findViewById(R.id.search_box);
		ListView list = activity.findViewById(R.id.search_list);
		// Lower-case text matches the Beard Ave houses. The tests wait for the list count because
		// the list updates after the text changes rather than at once.
		box.setText("beard");
		waitFor("two Beard Ave houses", () -> list.getAdapter().getCount() == 2);
		box.setText("4922");
		waitFor("one house", () -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Clicking the single result selects house-4, fills the address panel and hides the result
		// list.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("house-4", activity.mapGeoManager.selectedGeoPoint.mapUUID);
		assertTrue(panelShown());
		assertEquals("4922 Beard Ave S, Minneapolis 55410", text(R.id.txt_geo_address));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void findAddressAddsAndSelectsTheChosenAddress() {
		launch("rep-1");
		downloadAndChooseCity();
		menu(R.id.menu_findaddress);
		AlertDialog dialog = latestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		assertEquals(9, list.getAdapter().getCount());
		int gis3 = 0;
		// The entry is found by UUID because the test does not rely on the order of the 9 entries.
		while (!((SearchData) list.getAdapter().getItem(gis3)).UUID.equals("gis-3"))
			gis3++;
		// Choosing a GIS address closes the dialog and adds a new point to NewGEOS. The point gets
		// a marker at its coordinates, is selected, and the map is centred on it.
		list.performItemClick(null, gis3, gis3);
		idle();
		assertFalse(dialog.isShowing());
		MapGeoPoint chosen = activity.mapGeoManager.selectedGeoPoint;
		assertEquals("gis-3", chosen.mapUUID);
		assertTrue(activity.mapGeoManager.NewGEOS.contains(chosen));
		assertTrue(panelShown());
		assertEquals("4920 Beard Ave S, Minneapolis 55410", text(R.id.txt_geo_address));
		assertNotNull(markerAt(activity, new LatLong(44.9232, -93.3083)));
		assertEquals(44.9232, activity.mapManager.getCenter().latitude, 1e-9);
	}

	@Test
	public void findAddressListsTheGisAddressesWhenNoHouseIsStored() {
		launch("rep-1");
		downloadAndChooseCity();
		// With every stored house deleted, only the 4 GIS addresses are listed.
		MainActivity.dh.db.delete("geoPoint", null, null);
		menu(R.id.menu_findaddress);
		assertEquals("Find Address", String.valueOf(shadowOf(latestDialog()).getTitle()));
		assertEquals(4, findList(latestDialog().getWindow().getDecorView()).getAdapter().getCount());
	}

	@Test
	public void longPressAddsAHouseTapsSelectItSaveStoresItAndTheNextKeepsItsMarker() {
		launch("rep-1");
		downloadAndChooseCity();
		LatLong spot = new LatLong(44.9262, -93.305);
		// A long press creates a new point at the pressed position, selects it, puts it in NewGEOS
		// and gives it a marker.
		activity.mapManager.tileRendererLayer.onLongPress(spot, null, null);
		idle();
		MapGeoPoint added = activity.mapGeoManager.selectedGeoPoint;
		assertEquals(spot, added.getGeoPoint());
		assertTrue(activity.mapGeoManager.NewGEOS.contains(added));
		TappableMarker marker = markerAt(activity, spot);
		assertNotNull(marker);

		// A tap on the map away from any marker clears the selection and hides the panel; tapping
		// the marker selects the very same object again.
		activity.mapManager.tileRendererLayer.onTap(new LatLong(44.9, -93.33), null, null);
		idle();
		assertNull(activity.mapGeoManager.selectedGeoPoint);
		assertFalse(panelShown());
		assertTrue(tap(marker, 0));
		assertSame(added, activity.mapGeoManager.selectedGeoPoint);
		assertTrue(panelShown());

		// Saving stores the point with type 2, the chosen company and city, and the current rep,
		// and logs it in the change log.
		activity.findViewById(R.id.but_Save).performClick();
		idle();
		MapGeoPoint row = MapGeoPoint.getGeo(MainActivity.dh, added.mapUUID);
		assertEquals(spot, row.getGeoPoint());
		assertEquals(2, row.type);
		assertEquals("gc-1", row.garcomUUID);
		assertEquals("city-1", row.cityUUID);
		assertEquals("rep-1", row.salesrepUUID);
		assertNotNull(ChangeLog.FindItem(MainActivity.dh, ChangeLog.TYPE_MAPPOINT, added.mapUUID));

		LatLong next = new LatLong(44.9258, -93.306);
		// A second long press must not remove the marker of the house saved before it.
		activity.mapManager.tileRendererLayer.onLongPress(next, null, null);
		idle();
		assertNotNull(markerAt(activity, next));
		assertNotNull(markerAt(activity, spot));
	}

	@Test
	public void logListsTheRepsHouses() {
		launch("rep-1");
		// Before the download the rep has no houses, so only a toast appears; afterwards rep-1's
		// log lists 4 houses.
		menu(R.id.menu_log);
		assertTrue(ShadowToast.showedToast("No houses for this sales rep"));
		download();
		menu(R.id.menu_log);
		ListView list = latestDialog().getListView();
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Jane Doe 4905 Abbott Ave S", text(row, R.id.textView_note));
		assertEquals("2026-01-01 00:00:00", text(row, R.id.textView_time));
		assertEquals("Alex Rep", text(row, R.id.textView_rep));
		assertEquals("44.92", text(row, R.id.textView_lat));
		assertEquals("-93.31", text(row, R.id.textView_lon));
		// The row icon is tinted green with a MULTIPLY colour filter.
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY),
				((ImageView) row.findViewById(R.id.imageView1)).getDrawable().getColorFilter());

		// The row view from above is passed back for reuse. A row map with no entries must still
		// leave the icon empty, so getView clears any drawable already on the view.
		LogAdapter noIcon = new LogAdapter(activity, R.layout.logspinner);
		noIcon.add(new HashMap<String, Object>());
		assertNull(((ImageView) noIcon.getView(0, row, list).findViewById(R.id.imageView1)).getDrawable());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mapsSwitchesTheMapFileAndRebuildsTheMap() throws Exception {
		launch("rep-1");
		MapView old = activity.mapManager.GetMapView();
		menu(R.id.menu_maps);
		// Choosing wis.map copies its bytes over loadedmap.map. A new MapView then replaces the
		// old one as the frame's first child, and the map is centred at 43.368, -88.72 inside the
		// new file's bounding box.
		choose("wis.map");
		assertArrayEquals(Files.readAllBytes(activity.getFileStreamPath("wis.map").toPath()),
				Files.readAllBytes(activity.getFileStreamPath("loadedmap.map").toPath()));
		FrameLayout frame = activity.findViewById(R.id.map_frame);
		assertNotSame(old, activity.mapManager.GetMapView());
		assertSame(activity.mapManager.GetMapView(), frame.getChildAt(0));
		assertEquals(-1, frame.indexOfChild(old));
		assertEquals(43.368, activity.mapManager.getCenter().latitude, 1e-9);
		assertEquals(-88.72, activity.mapManager.getCenter().longitude, 1e-9);
		assertTrue(activity.mapManager.tileRendererLayer.getMapDataStore().boundingBox().contains(43.368, -88.72));

		menu(R.id.menu_maps);
		// The map menu then lists 2 map files.
		assertEquals(2, latestDialog().getListView().getAdapter().getCount());
	}
}
