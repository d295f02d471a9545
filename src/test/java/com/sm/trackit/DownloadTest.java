/*
 * Tests rep selection, the table download and the startup version check against the test server,
 * whose rows a test edits before launching. Download progress is observed by attaching a
 * TextWatcher to the status view that records every text set on it, in order. Background work
 * counts as finished only when MainActivity's requested and created task counters match and its
 * executor has no active thread. The counters are read under the MainActivity class lock.
 */
package com.sm.trackit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing the sales rep, downloading the tables and the version check at start.
 */
public class DownloadTest extends AppTestBase {

	/**
	 * Reads both counters in one block synchronized on MainActivity.class, so the pair comes from
	 * a single moment.
	 */
	private static int[] taskCounts() {
		synchronized (MainActivity.class) {
			return new int[] { MainActivity.requestedCount, MainActivity.createdCount };
		}
	}

	/**
	 * Every task queued on MainActivity.executor has started and none is running, nor was one
	 * queued meanwhile.
	 */
	private static boolean executorIdle() {
		// The counters are read twice. The executor is idle only if they are equal, no thread is
		// active, and they have not changed in between, which catches a task queued meanwhile. For
		// example, {3,3} followed by {4,3} is not idle.
		int[] counts = taskCounts();
		return counts[0] == counts[1] && ((ThreadPoolExecutor) MainActivity.executor).getActiveCount() == 0
				&& Arrays.equals(counts, taskCounts());
	}

	/**
	 * Must be called before the action being observed. The returned list keeps filling as the
	 * status text changes, since the listener stays attached.
	 */
	private List<String> statuses() {
		final List<String> seen = new ArrayList<String>();
		((TextView) activity.findViewById(R.id.txt_status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		return seen;
	}

	/**
	 * Copies the server's first geoPoint row by printing and reparsing it, so edits do not alter
	 * that row; UUID, name and last_update are then overridden.
	 */
	private JSONObject house(String uuid, String name, String lastUpdate) throws Exception {
		return new JSONObject(server.rows("geoPoint").get(0).toString()).put("UUID", uuid).put("name", name)
				.put("last_update", lastUpdate);
	}

	@Test
	public void theChosenRepIsKeptForTheNextStart() {
		launch("rep-1");
		menu(R.id.menu_salesrep);
		// Before any download there are no reps to choose, so the menu only shows a toast.
		waitForToast("No sales reps: download first");
		download();
		menu(R.id.menu_salesrep);
		choose("Sam Seller");
		waitForToast("Sales Rep: Sam Seller");
		assertEquals("rep-2", activity.STOREDUUID);

		// A newly built activity must read rep-2 back from storage, since the old instance is
		// destroyed.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("rep-2", activity.STOREDUUID);
	}

	@Test
	public void downloadFillsEveryTableInPagesAndReloadsTheFilters() throws Exception {
		// The 150 bulk houses are spaced 0.0001 degrees apart in latitude. With the server's own
		// rows they make the 155 counted below, which means 5 rows were already there.
		for (int i = 0; i < 150; i++)
			server.rows("geoPoint").add(house("bulk-" + i, "Bulk " + i, "2026-01-01 00:00:00").put("lat", 44.8 + i * 1e-4));
		server.rows("promocontracts").add(new JSONObject().put("UUID", "pc-1").put("contract_UUID", "con-1")
				.put("promo_UUID", "promo-1").put("last_update", "2026-01-01 00:00:00"));
		launch("rep-1");
		assertEquals(0, activity.mapGeoManager._Geooptions.length);
		List<String> statuses = statuses();
		download();

		DatabaseHandler dh = MainActivity.dh;
		// Each entry gives a table, its key column and a key that must exist after the download;
		// geotypes is keyed by ID, geoFence by gf_UUID.
		String[][] rows = { { "geoPoint", "UUID", "house-1" }, { "customer", "UUID", "cust-1" },
				{ "contract", "UUID", "con-1" }, { "cities", "UUID", "city-1" }, { "cityspecific", "UUID", "cs-1" },
				{ "garbagecompany", "UUID", "gc-1" }, { "garbagetier", "UUID", "tier-4" }, { "geotypes", "ID", "14" },
				{ "salesmen", "UUID", "rep-2" }, { "promocontracts", "UUID", "pc-1" },
				{ "salesmen_permissions", "UUID", "perm-3" }, { "geoFence", "gf_UUID", "gf-1" },
				{ "promotions", "UUID", "promo-2" } };
		for (String[] row : rows)
			assertTrue(row[0], dh.exists(row[0], null, row[1], row[2]));
		assertEquals(155, DatabaseUtils.queryNumEntries(dh.db, "geoPoint"));
		assertEquals("Bulk 149", MapGeoPoint.getGeo(dh, "bulk-149").name);
		assertEquals("Jane Doe", MapGeoPoint.getGeo(dh, "house-1").name);
		assertEquals("2027-01-01", Contract.getContract(dh, "UUID", "con-1")._contract_until_date);
		assertNotNull(GISPoint.getGeo(dh, "gis-4"));
		// GIS points are counted in gisdb, the separate database, not in the main one.
		assertEquals(4, DatabaseUtils.queryNumEntries(dh.gisdb, "gisPoints"));
		assertEquals("Metro Waste Co", GarbageCompany.GetAllCompanies(dh).get(0)._name);

		// Rows come in pages of 100, so 155 rows give pages of 100 and 55. There is one progress
		// report between them, "100 of 155", and a final "downloaded: 155".
		long progress = statuses.stream().filter(s -> s.startsWith("Downloading geoPoint:")).count();
		assertEquals("one progress report between two pages of 100", 1, progress);
		assertTrue(statuses.toString(), statuses.contains("Downloading geoPoint: 100 of 155"));
		assertTrue(statuses.toString(), statuses.contains("geoPoint downloaded: 155"));
		assertArrayEquals(new String[] { "Customer", "Prospect", "Not Home" }, activity.mapGeoManager._Geooptions);
	}

	@Test
	public void aSecondDownloadFetchesOnlyRowsChangedSinceTheLastOne() throws Exception {
		launch("rep-1");
		download();
		String firstSync = activity.settings.getString("lastSync", "");
		assertFalse(firstSync.isEmpty());

		// The local rename of house-2 is stored, while house-1 (the first server row) and a new
		// house get a last_update far in the future. Only those 2 rows count as changed since
		// lastSync, no salesmen do, and house-2 keeps its local name.
		MapGeoPoint local = MapGeoPoint.getGeo(MainActivity.dh, "house-2");
		local.name = "Local Name";
		MapGeoPoint.addGeoPoint(activity, MainActivity.dh, local);
		server.rows("geoPoint").get(0).put("name", "Server Name").put("last_update", "2999-01-01 00:00:00");
		server.rows("geoPoint").add(house("house-new", "New House", "2999-01-01 00:00:00"));
		List<String> statuses = statuses();
		ShadowToast.reset();
		download();

		assertTrue(statuses.toString(), statuses.contains("geoPoint downloaded: 2"));
		assertTrue(statuses.toString(), statuses.contains("salesmen downloaded: 0"));
		assertEquals("Server Name", MapGeoPoint.getGeo(MainActivity.dh, "house-1").name);
		assertEquals("New House", MapGeoPoint.getGeo(MainActivity.dh, "house-new").name);
		assertEquals("Local Name", MapGeoPoint.getGeo(MainActivity.dh, "house-2").name);
		// The comparison is on strings: the new lastSync must not sort before the first.
		assertTrue(activity.settings.getString("lastSync", "").compareTo(firstSync) >= 0);
	}

	@Test
	public void aHouseNumberWithALetterDoesNotStopTheDownload() throws Exception {
		// A street number that is not purely numeric must not abort the download; the other houses
		// still arrive.
		server.rows("geoPoint").add(house("house-4900a", "Letter House", "2026-01-01 00:00:00").put("street_num", "4900A"));
		launch("rep-1");
		download();
		assertEquals("Jane Doe", MapGeoPoint.getGeo(MainActivity.dh, "house-1").name);
	}

	@Test
	public void aServerThatIsDownStopsTheDownload() {
		launch("rep-1");
		// With the server stopped, the first table, geoPoint, fails. Waiting for the executor to
		// go idle ensures the checks below see the final state.
		server.stop();
		menu(R.id.menu_download);
		waitFor("failure", () -> ShadowToast.showedToast("Download failed at geoPoint"));
		waitFor("background work", DownloadTest::executorIdle);

		assertEquals("Download failed at geoPoint",
				((TextView) activity.findViewById(R.id.txt_status)).getText().toString());
		assertFalse(ShadowToast.showedToast("Download complete"));
		// Nothing after the failure is stored: no lastSync, no salesmen (GetAllSalesMen returns
		// null) and no promotions.
		assertNull(activity.settings.getString("lastSync", null));
		assertNull(SalesMan.GetAllSalesMen(MainActivity.dh));
		assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.dh.db, "promotions"));
	}

	@Test
	public void theVersionCheckWarnsOfAnotherVersionOrNoServer() {
		launch("rep-1");
		// The version check runs in the background at launch; when the server's version matches,
		// no dialog appears.
		waitFor("version check", DownloadTest::executorIdle);
		assertNull(latestDialog());

		// Each relaunch follows destroying the previous activity. A different server version
		// brings a Wrong Version dialog, and a stopped server brings a No Connection dialog.
		controller.pause().stop().destroy();
		server.setVersion("2.0");
		launch("rep-1");
		waitFor("Wrong Version", () -> latestDialog() != null);
		assertEquals("Wrong Version", String.valueOf(shadowOf(latestDialog()).getTitle()));

		controller.pause().stop().destroy();
		server.stop();
		launch("rep-1");
		waitFor("No Connection", () -> "No Connection".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
	}
}
