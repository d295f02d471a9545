/*
 * Robolectric tests of the upload and email menus against the server object, whose tables are read
 * back, and the outbox file, which holds every mail it writes. Each test builds local or server
 * rows, triggers a menu item or button, then waits with waitFor or waitForToast, because uploads
 * and mails finish on other threads. The helpers read the status line, press dialog buttons by
 * their text and read a contract's emailed flag.
 */
package com.sm.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploading the queued changes, sending contract emails, email info and e-contracts.
 */
public class UploadTest extends AppTestBase {
	/**
	 * The five change-log types under which one of each kind of upload is queued.
	 */
	static final int[] TYPES = { ChangeLog.TYPE_CUSTOMER, ChangeLog.TYPE_CONTRACT, ChangeLog.TYPE_MAPPOINT,
			ChangeLog.TYPE_PROMOCONTRACTS, ChangeLog.TYPE_GEOFENCE };

	/**
	 * Iterates the server's synchronized row list under its lock, because the server's handler
	 * threads can add rows while the test reads.
	 */
	boolean onServer(String table, String key, String id) {
		List<JSONObject> rows = server.rows(table);
		synchronized (rows) {
			for (JSONObject row : rows)
				if (row.optString(key).equals(id))
					return true;
		}
		return false;
	}

	String status() {
		return ((TextView) activity.findViewById(R.id.txt_status)).getText().toString();
	}

	/**
	 * Empty text when no mail has been written yet, so contains and startsWith checks fail instead
	 * of throwing.
	 */
	String outboxText() throws Exception {
		return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Presses whichever of the latest dialog's positive or negative buttons carries the text, then
	 * idles; a text on neither button fails the test.
	 */
	static void click(String button) {
		AlertDialog dialog = latestDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
			if (dialog.getButton(which).getText().toString().equals(button)) {
				dialog.getButton(which).performClick();
				idle();
				return;
			}
		throw new AssertionError("no button " + button);
	}

	static String title() {
		return shadowOf(latestDialog()).getTitle().toString();
	}

	static int emailedCustomer(String contract) {
		return Contract.getContract(MainActivity.dh, Contract.KEY_CONTRACTUUID, contract)._emailsentCustomer;
	}

	@Test
	public void uploadSendsEveryQueuedChangeAndEmptiesTheLog() {
		launch("rep-1");
		DatabaseHandler dh = MainActivity.dh;
		// One row of each uploadable kind is created locally: house, customer, contract, promotion
		// and a three-point territory. _conttype 1 is one of the two contract types the server's
		// sendEcontracts mails.
		MapGeoPoint house = MapGeoPoint.FindorCreateGeoPoint(dh, "", "", true, "gc-1", "city-1", 44.93, -93.30, "rep-1");
		house.street_name = "Upton Ave S";
		Customer cus = Customer.FindorCreateCustomer(dh, house, "rep-1", true);
		Customer.addCustomer(dh, cus);
		MapGeoPoint.addGeoPoint(activity, dh, house);
		Contract cont = Contract.FindorCreateContract(dh, cus._UUID, "rep-1", true);
		cont._conttype = 1;
		Contract.addContract(dh, cont, true);
		String promo = UUID.randomUUID().toString();
		promocontracts.addPromo(dh, new promocontracts(promo, cont.UUID, "promo-1"), true);
		GeoFencePoly zone = new GeoFencePoly("gf-new", "gc-1", "city-1",
				"{\"selectedPolyDayWeek\":\"Monday\",\"selectedPolySalesRepCount\":0,\"badzone\":false}",
				"[3,{\"id\":0,\"polylat\":44.93,\"polylon\":-93.32},{\"id\":1,\"polylat\":44.93,\"polylon\":-93.31},"
						+ "{\"id\":2,\"polylat\":44.92,\"polylon\":-93.31}]", "");
		zone.SavetoDatabase(dh, zone);

		menu(R.id.menu_upload);
		// FindSpecifics gives null when a type has nothing queued, so the log is empty once every
		// type returns null.
		waitFor("change log emptied", () -> {
			for (int type : TYPES)
				if (ChangeLog.FindSpecifics(dh, type) != null)
					return false;
			return true;
		});
		waitFor("counts shown", () -> status().endsWith(
				"To upload: 0 customers, 0 houses, 0 contracts, 0 promotions, 0 territories"));
		// Each row is looked up by the server's key column: gf_UUID for geoFence, UUID for the
		// others.
		assertTrue(onServer("customer", "UUID", cus._UUID));
		assertTrue(onServer("geoPoint", "UUID", house.mapUUID));
		assertTrue(onServer("contract", "UUID", cont.UUID));
		assertTrue(onServer("promocontracts", "UUID", promo));
		assertTrue(onServer("geoFence", "gf_UUID", "gf-new"));
		waitFor("e-contract notice", () -> ShadowToast.showedToast("E-Contracts uploaded: send them with Send E-Contracts"));
	}

	@Test
	public void aRefusedUploadKeepsItsChangeLogEntry() {
		launch("rep-1");
		DatabaseHandler dh = MainActivity.dh;
		// A customer with an empty UUID. The server's addItem answers "missing UUID" for an empty
		// key, which is the text the expected toast ends with. The entry with an empty _itemUUID
		// stays queued and is counted as 1 customer.
		Customer.addCustomer(dh, new Customer("", "No Key", "", "", "", "rep-1", ""));

		menu(R.id.menu_upload);
		waitForToast("Upload failed: missing UUID");
		assertEquals("", ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_CUSTOMER)[0]._itemUUID);
		waitFor("counts shown", () -> status().endsWith(
				"To upload: 1 customers, 0 houses, 0 contracts, 0 promotions, 0 territories"));
		assertFalse(onServer("customer", "UUID", ""));
	}

	@Test
	public void everyUploadFinishesWhenItsLoggedRowsAreGone() {
		launch("rep-1");
		DatabaseHandler dh = MainActivity.dh;
		// Each type gets a log entry for an id with no row behind it: "gone-" plus the type.
		for (int type : TYPES)
			ChangeLog.AddNew(dh, type, "gone-" + type);
		List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
		// Records each reported errorcount; the list is synchronized because reports can arrive on
		// several threads.
		LoadingComplete lc = (errorcount, count, message, total) -> codes.add(errorcount);

		Customer.FindChangedCustomers(activity, dh, activity.mh, lc);
		MapGeoPoint.FindChangedMapPoints(activity, dh, activity.mh, lc);
		Contract.FindChangedContract(activity, dh, activity.mh, lc);
		promocontracts.FindChangedPromos(activity, dh, activity.mh, lc);
		GeoFencePoly.FindChangedGeoFence(activity, dh, activity.mh, lc, "");
		// All five calls must report errorcount 99, one per type.
		waitFor("five finished uploads", () -> Collections.frequency(codes, 99) == 5);
	}

	@Test
	public void sendEmailsMailsTheContractToTheCustomerAndMarksIt() throws Exception {
		launch("rep-1");
		download();
		// updateContract with true on the downloaded con-1 makes it the one contract the
		// send-emails menu finds.
		Contract.updateContract(MainActivity.dh, Contract.getContract(MainActivity.dh, "UUID", "con-1"), true);

		menu(R.id.menu_sendemails);
		// Two dialogs follow: first the count, then a confirmation naming the customer, the email
		// and the contract. The contract is marked only once the mail has gone through.
		assertEquals("Found: 1 Contracts To Send", title());
		click("Send!");
		assertEquals("Send contract: Jane Doe jane.doe@example.com con-1 to customer?", title());
		click("Yes");
		waitFor("contract marked emailed", () -> emailedCustomer("con-1") == 1);
		// The subject matches what the server's sendcontract_customer.php writes.
		assertTrue(outboxText().contains("To: jane.doe@example.com\nSubject: Your service contract con-1\n"));
	}

	@Test
	public void eContractsGetNoEmailAndARefusedEmailLeavesTheContractUnmarked() throws Exception {
		launch("rep-1");
		download();
		DatabaseHandler dh = MainActivity.dh;
		// A contract with _conttype 1 for cust-x is queued as well, yet the menu still finds
		// nothing to send.
		Contract econ = Contract.FindorCreateContract(dh, "cust-x", "rep-1", true);
		econ._conttype = 1;
		Contract.addContract(dh, econ, true);
		menu(R.id.menu_sendemails);
		assertEquals("NO Contracts Found to Send Emails!", title());

		Customer cus = Customer.getCustomer(dh, "cust-1");
		// For an empty email the server's sendcontract_customer.php answers "no customer email
		// address" without writing any mail. So the test expects the error toast, an unmarked
		// contract and no outbox file.
		cus._email = "";
		Customer.addCustomer(dh, cus);
		Contract.updateContract(dh, Contract.getContract(dh, "UUID", "con-1"), true);
		menu(R.id.menu_sendemails);
		assertEquals("Found: 1 Contracts To Send", title());
		click("Send!");
		click("Yes");
		waitFor("refusal", () -> ShadowToast.showedToast("ERROR sending email"));
		assertEquals(0, emailedCustomer("con-1"));
		assertFalse(outbox.exists());
	}

	@Test
	public void anEmailThatCannotGoOutIsReportedAsFailed() throws Exception {
		launch("rep-1");
		downloadAndChooseCity();
		DatabaseHandler dh = MainActivity.dh;
		Contract.updateContract(dh, Contract.getContract(dh, "UUID", "con-1"), true);
		// Deleting cust-1 straight from the local database makes the send fail with a data-missing
		// toast and leaves the contract unmarked.
		dh.db.delete("customer", "UUID = ?", new String[] { "cust-1" });
		menu(R.id.menu_sendemails);
		click("Send!");
		click("Yes");
		waitForToast("Can't Send Email - customer or contract data missing");
		assertEquals(0, emailedCustomer("con-1"));

		// Restores cust-1 from the server's first customer row, parsed again from its text so the
		// local object does not share the server's row.
		Customer.addCustomer(dh, new Customer(new JSONObject(server.rows("customer").get(0).toString())));
		// A server on a free port that replies 200 with no body. Pointing webAddress at it makes
		// Email Info for the house at 44.9245, -93.3105 get an empty reply.
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		silent.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		silent.start();
		MainActivity.webAddress = "http://127.0.0.1:" + silent.getAddress().getPort() + "/";
		activity.mapManager.tileRendererLayer.onTap(new LatLong(44.9245, -93.3105), null, null);
		idle();
		activity.findViewById(R.id.but_EmailInfo).performClick();
		waitForToast("No reply from server");
		silent.stop(0);
	}

	@Test
	public void emailInfoGoesOnlyToAStoredCustomer() throws Exception {
		launch("rep-1");
		downloadAndChooseCity();

		// 44.924, -93.3105 is a house with no saved customer, so the button only shows a toast;
		// 44.9245, -93.3105 is the house with a stored customer, and the mail goes out.
		activity.mapManager.tileRendererLayer.onTap(new LatLong(44.924, -93.3105), null, null);
		idle();
		activity.findViewById(R.id.but_EmailInfo).performClick();
		idle();
		assertEquals("No customer saved at this house", ShadowToast.getTextOfLatestToast());

		activity.mapManager.tileRendererLayer.onTap(new LatLong(44.9245, -93.3105), null, null);
		idle();
		activity.findViewById(R.id.but_EmailInfo).performClick();
		waitForToast("Email Sent Successfully");
		// The server's sendinfo_email.php builds this subject from street number, street name,
		// city and zip.
		assertTrue(outboxText().startsWith(
				"To: jane.doe@example.com\nSubject: Service information for 4905 Abbott Ave S, Minneapolis 55410\n"));
	}

	@Test
	public void sendEContractsMailsTheServersUnsentEContracts() throws Exception {
		// con-e is an unsent e-contract (conttype 1, emailed_cust 0), added on the server before
		// launch.
		server.rows("contract").add(new JSONObject().put("UUID", "con-e").put("customer_UUID", "cust-1")
				.put("conttype", 1).put("emailed_cust", 0).put("final_price", 20.5));
		launch("rep-1");

		menu(R.id.menu_econtracts);
		// String.valueOf turns a null latest toast into "null", so polling before any toast
		// appears does not throw.
		waitFor("result", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("E-Contracts: success"));
		assertTrue(outboxText().contains("To: jane.doe@example.com\nSubject: Please sign your electronic contract con-e\n"));
	}
}
