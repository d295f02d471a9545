/*
 * Drives the contract dialog of MainActivity under Robolectric and checks what saving and printing
 * produce. A test selects a house through mapGeoManager, opens the dialog with the Contract
 * button, fills or reads its fields by view id, and then inspects the customer, contract,
 * promotion-link and change-log rows that saving writes. For printing, each test first points the
 * system property zebra.output at a fresh temporary file, and printer output is read back from
 * that file. choosePrinter must run before any print so that a bonded device's address is stored
 * in the activity preferences. printed then polls the file until an expected piece of output
 * appears.
 */
package com.sm.trackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contract of the selected house, printing it, and printing the rep's card.
 */
public class ContractTest extends AppTestBase {
	/**
	 * Temporary file that receives printer output for the current test; a new one is created
	 * before every test.
	 */
	File zebra;

	/**
	 * The property must be set before any print is requested, and a fresh file per test keeps one
	 * test's output out of the next.
	 */
	@Before
	public void printerOutput() throws Exception {
		zebra = File.createTempFile("zebra", ".txt");
		System.setProperty("zebra.output", zebra.getPath());
	}

	/**
	 * Clears the property and deletes the file so that no later test writes into or reads this
	 * test's output.
	 */
	@After
	public void clearPrinterOutput() {
		System.clearProperty("zebra.output");
		zebra.delete();
	}

	/**
	 * Finds the house by mapUUID among the loaded GeoPoints and selects it with SearchSelect on
	 * its index. If nothing matches, no selection is made and the assertion fails rather than
	 * opening a contract for another house.
	 */
	Dialog openContract(String house) {
		for (int i = 0; i < activity.mapGeoManager.GeoPoints.size(); i++)
			if (activity.mapGeoManager.GeoPoints.get(i).mapUUID.equals(house))
				activity.mapGeoManager.SearchSelect(i);
		idle();
		assertEquals(house, activity.mapGeoManager.selectedGeoPoint.mapUUID);
		activity.findViewById(R.id.but_Contract).performClick();
		idle();
		// The contract dialog is the most recent dialog once the Contract button's click has been
		// processed.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Works for any view that is a TextView; the text is copied to a String so later edits to the
	 * view do not change it.
	 */
	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void set(Dialog d, int id, String value) {
		((TextView) d.findViewById(id)).setText(value);
	}

	/**
	 * Returns the zero-based spinner position, which is what the contract stores for garbage,
	 * recycle and yard choices.
	 */
	static int selected(Dialog d, int id) {
		return ((Spinner) d.findViewById(id)).getSelectedItemPosition();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the promotion picker, flips the checked state of its first item and confirms with the
	 * positive button. A second call on the same contract therefore removes the promotion again,
	 * as the update test relies on.
	 */
	static void toggleFirstPromotion(Dialog d) {
		click(d, R.id.con_promos);
		AlertDialog promos = latestDialog();
		shadowOf(promos).clickOnItem(0);
		promos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Table and column are concatenated into the SQL, so they must be the class constants passed
	 * by the tests; only the value is bound as a parameter. The cursor is closed before the count
	 * is returned.
	 */
	static int count(String table, String column, String value) {
		Cursor c = MainActivity.dh.getDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + column + "=?",
				new String[] { value });
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Enables the shadow Bluetooth adapter and bonds exactly one device, so item 0 of the printer
	 * menu's list is that device. Choosing it must store its address under printerMAC.
	 */
	void choosePrinter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		menu(R.id.menu_printer);
		shadowOf(latestDialog()).clickOnItem(0);
		idle();
		assertEquals("00:11:22:33:44:55",
				activity.getPreferences(Context.MODE_PRIVATE).getString("printerMAC", ""));
	}

	/**
	 * Polls until the output contains last, then rereads the whole file, so the checks on the
	 * result see everything written up to that point.
	 */
	String printed(String last) {
		waitFor("printer output " + last, () -> read().contains(last));
		return read();
	}

	/**
	 * Returns an empty string while the file is absent, for example after zebra.delete(), so
	 * polling keeps waiting instead of failing. IO errors are rethrown unchecked so the method can
	 * be used inside a lambda.
	 */
	String read() {
		try {
			return zebra.exists() ? new String(Files.readAllBytes(zebra.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void contractForAHouseWithoutOneIsSavedReopenedAndUpdated() {
		launch("rep-1");
		downloadAndChooseCity();
		Dialog d = openContract("house-2");
		assertEquals("Pickup day: Tuesday", text(d, R.id.con_pickup));
		set(d, R.id.con_name, "Bob Buyer");
		set(d, R.id.con_phone, "612-555-0199");
		set(d, R.id.con_email, "bob@example.com");
		set(d, R.id.con_notes, "Gate code 12");
		((Spinner) d.findViewById(R.id.con_garbage)).setSelection(1);
		((Spinner) d.findViewById(R.id.con_recycle)).setSelection(1);
		idle();
		// Choosing position 1 in both the garbage and the recycle spinners gives a monthly price
		// of $30.00, which is saved as _final_price 30.
		assertEquals("Monthly price: $30.00", text(d, R.id.con_price));
		toggleFirstPromotion(d);
		assertEquals("1 Month Free", text(d, R.id.con_promotext));
		click(d, R.id.con_fdos);
		// The first-day-of-service control starts MyCalendar for a result; receiveResult plays
		// back the date it would return.
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyCalendar.class.getName(), calendar.getComponent().getClassName());
		shadowOf(activity).receiveResult(calendar, Activity.RESULT_OK,
				new Intent().putExtra("dateSelected", "3/2/2026 "));
		click(d, R.id.con_save);

		MapGeoPoint house = activity.mapGeoManager.selectedGeoPoint;
		Customer cus = Customer.getCustomer(MainActivity.dh, house.customerUUID);
		assertEquals("Bob Buyer", cus._name);
		assertEquals("612-555-0199", cus._phone);
		assertEquals("bob@example.com", cus._email);
		assertEquals("house-2", cus._geoUUID);
		Contract cont = Contract.getContract(MainActivity.dh, cus._UUID);
		assertEquals(30f, cont._final_price, 1e-6);
		assertEquals(3, cont.billFreq);
		assertEquals("3/2/2026 ", cont._fdos);
		assertEquals(1, cont._collection_day);
		assertEquals("1 Month Free", cont._promo_text);
		assertEquals("tier-2", cont._selected_garbage_tier);
		assertEquals("tier-3", cont._selected_rec_tier);
		promocontracts[] rows = promocontracts.FindPromos(MainActivity.dh, cont.UUID);
		assertEquals(1, rows.length);
		assertEquals("promo-1", rows[0].promo_UUID);
		// Ordered by change-log type: type 0 holds the customer, 1 the contract, 2 the house and 3
		// the promotion link. Each type must have exactly one entry after the save.
		String[] items = { cus._UUID, cont.UUID, "house-2", rows[0].UUID };
		for (int type = 0; type < 4; type++) {
			assertEquals(1, ChangeLog.FindSpecifics(MainActivity.dh, type).length);
			assertNotNull(ChangeLog.FindItem(MainActivity.dh, type, items[type]));
		}
		click(d, R.id.con_close);

		// Reopening the dialog must fill every field from the stored rows; the untouched yard
		// spinner stays at 0.
		d = openContract("house-2");
		assertEquals("Bob Buyer", text(d, R.id.con_name));
		assertEquals("612-555-0199", text(d, R.id.con_phone));
		assertEquals("bob@example.com", text(d, R.id.con_email));
		assertEquals(1, selected(d, R.id.con_garbage));
		assertEquals(1, selected(d, R.id.con_recycle));
		assertEquals(0, selected(d, R.id.con_yard));
		assertEquals("Gate code 12", text(d, R.id.con_notes));
		assertEquals("1 Month Free", text(d, R.id.con_promotext));
		assertEquals("First day of service: 3/2/2026 ", text(d, R.id.con_fdos));
		set(d, R.id.con_notes, "Gate code 34");
		// Toggling the first promotion again unchecks it, so after saving FindPromos returns null
		// rather than an empty array.
		toggleFirstPromotion(d);
		click(d, R.id.con_save);
		assertEquals("Gate code 34", Contract.getContract(MainActivity.dh, cus._UUID).notes);
		// The update must not add rows: there is still one contract for the customer, one customer
		// for the house and one change-log entry per type.
		assertEquals(1, count(Contract.TABLE_CONTRACTS, Contract.KEY_CONTRACT_CUSTUUID, cus._UUID));
		assertEquals(1, count(Customer.TABLE_CUSTOMER, Customer.KEY_CUSTOMER_GEOUUID, "house-2"));
		assertNull(promocontracts.FindPromos(MainActivity.dh, cont.UUID));
		for (int type = 0; type < 4; type++)
			assertEquals(1, ChangeLog.FindSpecifics(MainActivity.dh, type).length);
	}

	@Test
	public void printingSendsTheContractFormatsAndNeedsBluetooth() {
		launch("rep-1");
		downloadAndChooseCity();
		choosePrinter();
		Dialog d = openContract("house-2");
		set(d, R.id.con_name, "Bob Buyer");
		click(d, R.id.con_print);
		// The smallfeed print is what the test waits for; once it appears, the rest of the output
		// is checked.
		String out = printed("PRINT E:smallfeed.ZPL");
		assertTrue(out.contains("WRITE 00:11:22:33:44:55"));
		assertTrue(out.contains("^DFE:SampleRe.ZPL"));
		// Print fields are numbered keys under each format: 9 is the name typed into the dialog
		// and 10 is the house's address.
		assertTrue(out.contains("PRINT E:SampleRe.ZPL\n  9=Bob Buyer\n  10=4911 Abbott Ave S\n"));
		assertTrue(out.contains("  19=$20.50\n"));
		assertTrue(out.contains("  23=Tuesday\n"));
		assertTrue(out.contains("PRINT E:RofRRe.ZPL\n  100=Metro Waste Co\n"));
		assertTrue(out.contains("  103=Alex Rep\n"));
		// With the cancel box unchecked, no cancel-notice format is defined or printed.
		assertFalse(out.contains("CancelNotice"));

		// Deleting the file between jobs makes printed wait for the new job alone, because read
		// returns empty text until output recreates the file.
		zebra.delete();
		((CheckBox) d.findViewById(R.id.con_cancel)).setChecked(true);
		set(d, R.id.con_cancelcompany, "Old Hauler");
		click(d, R.id.con_print);
		out = printed("PRINT E:smallfeed.ZPL");
		assertTrue(out.contains("^DFE:CancelNotice.ZPL"));
		assertTrue(out.contains("PRINT E:CancelNotice.ZPL\n  300=Old Hauler\n"));

		zebra.delete();
		// With Bluetooth off, printing shows two toasts and writes nothing, so the deleted file
		// must still be absent.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(d, R.id.con_print);
		waitFor("bluetooth toast", () -> ShadowToast.showedToast("ENABLE BLUETOOTH ON DEVICE!!!"));
		waitForToast("Power Cycle Printer!");
		assertFalse(zebra.exists());
	}

	@Test
	public void printCardPrintsTheRepsCard() {
		launch("rep-1");
		downloadAndChooseCity();
		choosePrinter();
		menu(R.id.menu_printcard);
		String out = printed("PRINT E:BusCard.ZPL\n  200=Metro Waste Co\n  201=612-555-0100\n"
				+ "  202=Alex Rep\n  203=alex.rep@example.com\n  204=612-555-0101\n");
		assertTrue(out.contains("^DFE:BusCard.ZPL"));
		assertTrue(out.contains("IMAGE GCLogo.GRF"));
	}
}
