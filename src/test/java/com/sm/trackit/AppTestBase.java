/*
 * Each test gets a fresh server on a free port and an unused outbox path from startServer. It then
 * calls launch, which stores the server address and the rep's UUID in MainActivity's preferences
 * before the activity is built, so that startup reads them. Helpers click menu items and dialog
 * list entries, and waitFor pumps the main looper while background work finishes. download and
 * downloadAndChooseCity chain these helpers into common set-up steps, and stopAll tears the
 * activity down before stopping the server.
 */
package com.sm.trackit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the server stand-in on a free port with its seed data and MainActivity pointed at it,
 * and drives the app as the rep would: menu items, dialog choices, waiting for the work that runs
 * on MainActivity.executor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected File outbox;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// The temp file is deleted at once so that only its unique path is kept, and the server is
		// handed a file name that does not exist yet.
		outbox = File.createTempFile("outbox", ".txt");
		outbox.delete();
		// Port 0 lets the system pick a free port, which is read back through getPort.
		server = new StubServer(0, "stubs/server/seed.json", outbox.getPath());
		server.start();
	}

	@After
	public void stopAll() {
		// controller stays null when a test never called launch.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}

	protected String serverAddress() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/**
	 * Starts the app for the rep, with the location and Bluetooth permissions granted.
	 */
	protected MainActivity launch(String rep) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT);
		// commit writes synchronously, so the values are in place when setup runs the activity's
		// onCreate.
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putString("webAddress", serverAddress()).putString("STOREDUUID", rep).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for 60 seconds at most.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each pass runs the tasks posted to the main looper, then sleeps 20 ms so other
			// threads can progress. The final idle after the loop runs whatever they posted last.
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the item of the latest dialog's list whose text starts with the given text.
	 */
	protected static void choose(String item) {
		AlertDialog dialog = latestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// The first entry whose text starts with the given text is clicked, so a prefix such as
		// "Minneapolis" also matches a longer label.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().startsWith(item)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		fail("no item " + item);
	}

	protected void download() {
		menu(R.id.menu_download);
		waitForToast("Download complete");
	}

	/**
	 * Downloads the server's tables, then chooses the company and city, which loads the houses
	 * near the map centre.
	 */
	protected void downloadAndChooseCity() {
		download();
		menu(R.id.menu_company);
		choose("Metro Waste Co");
		choose("Minneapolis");
	}
}
