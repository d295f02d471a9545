/*
 * Robolectric tests of territories. Draft polygons are drawn by long presses in boundary mode.
 * Reps, pickup day and the bad-zone flag are assigned, and territories are saved and deleted,
 * through each polygon's popup menu. The tests then check the GeoFencePoly rows and change-log
 * entries that result. The helpers call the layers' handlers directly with null view points and
 * pick popup items by title, with idle() after every step before state is read. One test exercises
 * GeoFencePoly's containment and size without launching the app.
 */
package com.sm.trackit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polygon;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Drawing a territory in boundary mode, and editing the stored ones from their
 * polygons.
 */
public class TerritoryTest extends AppTestBase {
	/**
	 * A point the tests treat as lying inside the stored territory gf-1; it is also inside gf-2,
	 * which the last test adds.
	 */
	static final LatLong INSIDE_GF1 = new LatLong(44.924, -93.31);

	/**
	 * Collects every Polygon layer on the map except the draft tempnewPoly, so the counts below
	 * only see stored territories.
	 */
	List<Polygon> polygons() {
		List<Polygon> found = new ArrayList<>();
		for (Layer layer : activity.mapManager.getLayerManager().getLayers())
			if (layer instanceof Polygon && layer != activity.mapManager.tempnewPoly)
				found.add((Polygon) layer);
		return found;
	}

	/**
	 * The popup's listener is called directly with the matching item instead of clicking it.
	 * Titles are compared with contentEquals because getTitle gives a CharSequence. A title that
	 * is not in the menu fails the test with that title in the message.
	 */
	static void clickPopup(String title) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (title.contentEquals(item.getTitle())) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}

	/**
	 * Polygon.onTap returns true only when the polygon takes the tap. Only then is a popup
	 * expected, so the menu item is picked in that case alone. The result lets tests assert that a
	 * polygon declined a tap.
	 */
	boolean tap(Polygon p, LatLong at, String title) {
		boolean taken = p.onTap(at, null, null);
		idle();
		if (taken)
			clickPopup(title);
		return taken;
	}

	/**
	 * Looks for uuid among the change-log entries FindSpecifics returns for 5. That call gives
	 * null rather than an empty array when there are none, as the editing test asserts before its
	 * first save.
	 */
	static boolean loggedFor(String uuid) {
		ChangeLog[] log = ChangeLog.FindSpecifics(MainActivity.dh, 5);
		if (log != null)
			for (ChangeLog c : log)
				if (c._itemUUID.equals(uuid))
					return true;
		return false;
	}

	/**
	 * The long press goes to the tile renderer layer with null view points; in boundary mode each
	 * press adds one corner.
	 */
	void longPress(double lat, double lon) {
		activity.mapManager.tileRendererLayer.onLongPress(new LatLong(lat, lon), null, null);
		idle();
	}

	@Test
	public void drawingAndSavingATerritoryStoresItsRowPropertiesAndChange() {
		launch("rep-1");
		downloadAndChooseCity();
		menu(R.id.menu_boundary);
		// Boundary mode announces itself in the status line; only the prefix is checked.
		assertTrue(((TextView) activity.findViewById(R.id.txt_status)).getText().toString().startsWith("Boundary mode"));

		LatLong[] corners = { new LatLong(44.93, -93.32), new LatLong(44.93, -93.31), new LatLong(44.92, -93.31),
				new LatLong(44.92, -93.32) };
		// Three corners are not enough for a draft: tempnewPoly stays null until the fourth press,
		// and only then is it added to the layers.
		for (int i = 0; i < 3; i++)
			longPress(corners[i].latitude, corners[i].longitude);
		assertNull(activity.mapManager.tempnewPoly);
		longPress(corners[3].latitude, corners[3].longitude);
		Polygon draft = activity.mapManager.tempnewPoly;
		assertNotNull(draft);
		assertTrue(activity.mapManager.getLayerManager().getLayers().contains(draft));

		// 44.925, -93.315 is the middle of the four corners, so every tap lands inside the draft.
		tap(draft, new LatLong(44.925, -93.315), "Assign Sales Rep");
		choose("Sam Seller");
		tap(draft, new LatLong(44.925, -93.315), "Set Pickup Day");
		choose("Wednesday");
		tap(draft, new LatLong(44.925, -93.315), "Mark Bad Zone");
		tap(draft, new LatLong(44.925, -93.315), "Save To Server");

		// GetPolys returns gf-1 and the new row for city-1 and gc-1; the row that is not gf-1 is
		// the one just saved.
		GeoFencePoly saved = null;
		for (GeoFencePoly g : GeoFencePoly.GetPolys(MainActivity.dh, "city-1", "gc-1"))
			if (!g._UUID.equals("gf-1"))
				saved = g;
		assertNotNull(saved);
		// The stored points must equal the corners in the order they were pressed.
		assertArrayEquals(corners, GeoFencePoly.GetPoly(MainActivity.dh, saved._UUID).polyLatLongs);
		assertEquals(Arrays.asList("Sam Seller"), GeoFencePoly.GetSalesRep(saved));
		assertEquals("Wednesday", GeoFencePoly.GetWeekDay(saved));
		assertTrue(GeoFencePoly.GetBadZone(saved));
		assertTrue(loggedFor(saved._UUID));
		// Saving queues exactly one change-log entry and clears the draft. It leaves two polygons
		// on the map: gf-1 and the saved one.
		assertEquals(1, ChangeLog.FindSpecifics(MainActivity.dh, 5).length);
		assertNull(activity.mapManager.tempnewPoly);
		assertEquals(2, polygons().size());
	}

	@Test
	public void aRepWithoutPermissionAddsNoPoint() {
		launch("rep-2");
		downloadAndChooseCity();
		menu(R.id.menu_boundary);
		for (int i = 0; i < 4; i++)
			longPress(44.93 + i * 0.001, -93.32);
		// Each press by rep-2 is refused with a toast and leaves no point list, draft or point
		// markers behind.
		assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.mapManager.newPolyLatLons.isEmpty());
		assertNull(activity.mapManager.tempnewPoly);
		assertNull(activity.mapManager.poly_markers);
	}

	@Test
	public void editingAStoredTerritoryFromItsPolygonChangesItsRow() {
		launch("rep-1");
		downloadAndChooseCity();
		menu(R.id.menu_boundary);
		Polygon gf1 = polygons().get(0);

		// Before any edit nothing is logged; saving the untouched gf-1 is enough to queue it.
		assertNull(ChangeLog.FindSpecifics(MainActivity.dh, 5));
		assertTrue(tap(gf1, INSIDE_GF1, "Save To Server"));
		assertTrue(loggedFor("gf-1"));

		tap(gf1, INSIDE_GF1, "Assign Sales Rep");
		// The rep dialog opens with only Alex Rep, the territory's current rep, checked. Choosing
		// Sam Seller adds him, so both end up in the row in that order.
		ListView reps = latestDialog().getListView();
		for (int i = 0; i < reps.getCount(); i++)
			assertEquals(reps.getItemAtPosition(i).equals("Alex Rep"), reps.isItemChecked(i));
		choose("Sam Seller");
		tap(gf1, INSIDE_GF1, "Set Pickup Day");
		choose("Friday");
		tap(gf1, INSIDE_GF1, "Mark Bad Zone");

		GeoFencePoly row = GeoFencePoly.GetPoly(MainActivity.dh, "gf-1");
		assertEquals(Arrays.asList("Alex Rep", "Sam Seller"), GeoFencePoly.GetSalesRep(row));
		assertEquals("Friday", GeoFencePoly.GetWeekDay(row));
		assertTrue(GeoFencePoly.GetBadZone(row));

		// Delete keeps the row but sets its city and company to "-1". GetPolys for city-1 and gc-1
		// then returns null, while GetPoly by UUID still finds the four points.
		tap(gf1, INSIDE_GF1, "Delete");
		assertNull(GeoFencePoly.GetPolys(MainActivity.dh, "city-1", "gc-1"));
		row = GeoFencePoly.GetPoly(MainActivity.dh, "gf-1");
		assertEquals("-1", row.city_UUID);
		assertEquals("-1", row.garcom_UUID);
		assertEquals(4, row.polyLatLongs.length);
	}

	@Test
	public void aTerritoryWithoutRepsTakesADayAndBadZoneAndGivesItsSettings() throws Exception {
		// gf-1's properties are blanked on the server before launch, so the territory arrives with
		// no reps. Day and bad zone must still be stored, and GetPolyJSON adds one settings object
		// carrying the chosen day.
		server.rows("geoFence").get(0).put("gf_properties", "");
		launch("rep-1");
		downloadAndChooseCity();
		menu(R.id.menu_boundary);
		Polygon gf1 = polygons().get(0);
		tap(gf1, INSIDE_GF1, "Set Pickup Day");
		choose("Friday");
		tap(gf1, INSIDE_GF1, "Mark Bad Zone");

		GeoFencePoly row = GeoFencePoly.GetPoly(MainActivity.dh, "gf-1");
		assertEquals("Friday", GeoFencePoly.GetWeekDay(row));
		assertTrue(GeoFencePoly.GetBadZone(row));
		assertTrue(GeoFencePoly.GetSalesRep(row).isEmpty());
		ArrayList<JSONObject> settings = new ArrayList<>();
		GeoFencePoly.GetPolyJSON(row, settings);
		assertEquals(1, settings.size());
		assertEquals("Friday", settings.get(0).getString("selectedPolyDayWeek"));
	}

	@Test
	public void holdingZonesShowsTheStoredTerritories() {
		launch("rep-1");
		downloadAndChooseCity();
		assertTrue(polygons().isEmpty());
		View zones = activity.findViewById(R.id.but_Zones);

		// MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): the press at (1,1)
		// sets bHoldingDown and shows the one stored territory, whose first point is 44.9265,
		// -93.3135; the release at time 10 hides it again.
		zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertTrue(activity.bHoldingDown);
		assertEquals(1, polygons().size());
		assertEquals(new LatLong(44.9265, -93.3135), polygons().get(0).getLatLongs().get(0));

		zones.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertFalse(activity.bHoldingDown);
		assertTrue(polygons().isEmpty());
	}

	@Test
	public void polygonContainmentAndSize() {
		GeoFencePoly c = new GeoFencePoly("c", "gc-1", "city-1", "", "", "");
		// A U shape over latitude 0..3 and longitude 0..3, with a notch cut out for latitude 1..2
		// and longitude 1..3. (1.5, 0.5) lies in the base under the notch and (2.5, 2.5) in the
		// right arm. (1.5, 2) sits in the notch, (4, 1) beyond latitude 3 and (1.5, -0.5) below
		// longitude 0.
		List<LatLong> shape = Arrays.asList(new LatLong(0, 0), new LatLong(3, 0), new LatLong(3, 3), new LatLong(2, 3),
				new LatLong(2, 1), new LatLong(1, 1), new LatLong(1, 3), new LatLong(0, 3));
		GeoFencePoly.SetLatLongs(c, shape);
		// This Polygon has null paints and a null graphic factory; only its point list is used, to
		// check that the Polygon overload of Polycontains gives the same answers as the
		// GeoFencePoly one.
		Polygon p = new Polygon(null, null, null);
		p.getLatLongs().addAll(shape);
		LatLong[] inside = { new LatLong(0.5, 0.5), new LatLong(1.5, 0.5), new LatLong(2.5, 2.5) };
		LatLong[] outside = { new LatLong(1.5, 2), new LatLong(4, 1), new LatLong(1.5, -0.5) };
		for (LatLong l : inside) {
			assertTrue(l.toString(), GeoFencePoly.Polycontains(c, l));
			assertTrue(l.toString(), GeoFencePoly.Polycontains(p, l));
		}
		for (LatLong l : outside) {
			assertFalse(l.toString(), GeoFencePoly.Polycontains(c, l));
			assertFalse(l.toString(), GeoFencePoly.Polycontains(p, l));
		}
		// A territory with empty point data contains nothing, and one whose point data does not
		// parse has size 0.
		assertFalse(GeoFencePoly.Polycontains(new GeoFencePoly("e", "", "", "", "", ""), new LatLong(1, 1)));
		GeoFencePoly unparsed = new GeoFencePoly("u", "", "", "", "not json", "");
		GeoFencePoly.GetPolyParsed(unparsed);
		assertEquals(0, GeoFencePoly.GetPolySize(unparsed), 1e-9);
		// The expected sizes equal the latitude span plus the longitude span: 3 + 3 = 6 for the U,
		// and 2 (10..12) + 5 (20..25) = 7 for the triangle.
		assertEquals(6, GeoFencePoly.GetPolySize(c), 1e-9);
		GeoFencePoly.SetLatLongs(c, Arrays.asList(new LatLong(10, 20), new LatLong(12, 25), new LatLong(11, 21)));
		assertEquals(7, GeoFencePoly.GetPolySize(c), 1e-9);
	}

	@Test
	public void theSmallestTerritoryUnderATapTakesIt() throws Exception {
		// gf-2 is a smaller rectangle, latitude 44.923..44.925 and longitude -93.312..-93.309. It
		// lies inside gf-1 and also contains INSIDE_GF1.
		server.rows("geoFence").add(new JSONObject().put("gf_UUID", "gf-2").put("gf_garcom_UUID", "gc-1")
				.put("gf_city_UUID", "city-1")
				.put("gf_properties", "{\"selectedPolyDayWeek\":\"Monday\",\"selectedPolySalesRepCount\":0,\"badzone\":false}")
				.put("gf_polydata", "[4,{\"id\":0,\"polylat\":44.925,\"polylon\":-93.312},{\"id\":1,\"polylat\":44.925,"
						+ "\"polylon\":-93.309},{\"id\":2,\"polylat\":44.923,\"polylon\":-93.309},{\"id\":3,"
						+ "\"polylat\":44.923,\"polylon\":-93.312}]")
				.put("last_update", "2026-01-01 00:00:00"));
		launch("rep-1");
		downloadAndChooseCity();
		menu(R.id.menu_boundary);
		Polygon outer = null, inner = null;
		// The two polygons are told apart by gf-1's first point, at latitude 44.9265.
		for (Polygon p : polygons())
			if (p.getLatLongs().get(0).latitude == 44.9265)
				outer = p;
			else
				inner = p;
		assertNotNull(outer);
		assertNotNull(inner);

		// Where both cover the tap, the larger gf-1 declines and no popup has been shown at all.
		// gf-2 takes the tap, and only its row gets the bad-zone flag.
		assertFalse(outer.onTap(INSIDE_GF1, null, null));
		idle();
		assertNull(ShadowPopupMenu.getLatestPopupMenu());
		assertTrue(tap(inner, INSIDE_GF1, "Mark Bad Zone"));
		assertTrue(GeoFencePoly.GetBadZone(GeoFencePoly.GetPoly(MainActivity.dh, "gf-2")));
		assertFalse(GeoFencePoly.GetBadZone(GeoFencePoly.GetPoly(MainActivity.dh, "gf-1")));

		// Latitude 44.926 is north of gf-2's top edge at 44.925, so gf-2 declines and gf-1 takes
		// the tap.
		LatLong outerOnly = new LatLong(44.926, -93.313);
		assertFalse(inner.onTap(outerOnly, null, null));
		assertTrue(tap(outer, outerOnly, "Mark Bad Zone"));
		assertTrue(GeoFencePoly.GetBadZone(GeoFencePoly.GetPoly(MainActivity.dh, "gf-1")));
	}
}
