package in.torlazo.blutoothprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	private BluetoothAdapter adapter;
	private BluetoothDevice printer1, printer2;
	private LaunchActivity activity;

	@Before
	public void pairTwoPrinters() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		printer1 = paired("00:11:22:33:44:01", "PRINTER-ONE");
		printer2 = paired("00:11:22:33:44:02", "PRINTER-TWO");
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer1, printer2)));
		GlobalVariables.setFirmware("");
		GlobalVariables.setBattery("");
		GlobalVariables.setCurrent("");
		GlobalVariables.setASSIGNED("");
	}

	@Test
	public void launchShowsControlsWithPrintButtonsHidden() {
		launch();
		assertEquals("STATUS: ", status());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tb_connect).getVisibility());
		assertTrue(activity.findViewById(R.id.tb_printer_type).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_button_layout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_two_t).getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndClosesOnRefusal() {
		shadowOf(adapter).setEnabled(false);
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			launch();
			ShadowActivity.IntentForResult request = shadowOf(activity)
					.getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
			assertEquals(2, request.requestCode);
			shadowOf(activity).receiveResult(request.intent, result, null);
			assertEquals(result != Activity.RESULT_OK, activity.isFinishing());
		}
		assertEquals("BLUETOOTH TURNED ON SUCCESSFULLY", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void noAdapterToastsAndCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch();
		assertEquals("Bluetooth is Not Available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectThroughDeviceList() throws IOException {
		launch();
		StandInPrinter printer = new StandInPrinter(socket());
		activity.findViewById(R.id.tb_connect).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent)
				.setup().get();
		ListView view = list.getListView();
		assertEquals(2, view.getCount());
		assertEquals("PRINTER-ONE\n00:11:22:33:44:01", view.getItemAtPosition(0));
		view.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent chosen = shadowOf(list).getResultIntent();
		assertEquals("00:11:22:33:44:02", chosen.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen);
		waitUntil(() -> printer.text().equals("\u001dIA"));
		assertEquals("STATUS: CONNECTED TO PRINTER-TWO", status());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_button_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_two_t).getVisibility());
		assertFalse(activity.findViewById(R.id.tb_printer_type).isEnabled());
	}

	@Test
	public void droppedAndFailedLinksShowInStatus() throws IOException {
		launch();
		connect("PRINTER-ONE");
		shadowOf(socket()).getInputStreamFeeder().close();
		waitUntil(() -> status().equals("STATUS: DISCONNECTED"));

		// Robolectric throws the connect exception for a closed socket, as this one now is
		shadowOf(socket()).setConnectException(new IOException("no printer"));
		activity.connectToBluetoothPrinter("PRINTER-ONE");
		waitUntil(() -> status().equals("STATUS: UNABLE TO CONNECT"));
	}

	@Test
	public void uncheckingConnectClosesTheLinkQuietly() throws Exception {
		launch();
		ToggleButton toggle = activity.findViewById(R.id.tb_connect);
		toggle.setChecked(true);
		StandInPrinter printer = connect("PRINTER-ONE");
		toggle.setChecked(false);
		assertFalse(socket().isConnected());
		assertEquals("STATUS: ", status());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_button_layout).getVisibility());
		assertTrue(activity.findViewById(R.id.tb_printer_type).isEnabled());

		printer.reply("Battery Voltage: 7.92 V  OK");
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", GlobalVariables.getBattery());
		assertEquals("STATUS: ", status());
	}

	@Test
	public void connectByNameFindsThePairedDevice() throws IOException {
		launch();
		connect("PRINTER-TWO");
		assertEquals("STATUS: CONNECTED TO PRINTER-TWO", status());
		activity.connectToBluetoothPrinter("PRINTER-THREE");
		assertEquals("BT Device Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printerRepliesLandInGlobalVariables() throws IOException {
		launch();
		StandInPrinter printer = connect("PRINTER-ONE");
		waitUntil(() -> GlobalVariables.getFirmware().equals("FIRMWARE VERSION 1.2"));
		printer.reply("Battery Voltage: 7.92 V  OK");
		waitUntil(() -> GlobalVariables.getBattery().equals("BATTERY VOLTAGE: 7.92 V"));
		assertEquals("Battery Voltage: 7.92 V  OK", ShadowToast.getTextOfLatestToast());
		printer.reply("Current flowing: 0.35 A now");
		waitUntil(() -> GlobalVariables.getCurrent().equals("CURRENT FLOWING: 0.35 A"));
		printer.reply("ASSIGNED CURRENT : 1.50 A set");
		waitUntil(() -> GlobalVariables.getASSIGNED().equals("ASSIGNED CURRENT : 1.50"));
	}

	@Test
	public void samplePrintNamesDeviceFirmwareAndBatteryThenBarcode() throws IOException {
		launch();
		StandInPrinter printer = connect("PRINTER-ONE");
		printer.reply("Battery Voltage: 7.92 V  OK");
		waitUntil(() -> !GlobalVariables.getBattery().isEmpty()
				&& !GlobalVariables.getFirmware().isEmpty());
		button(R.id.ll_button_layout, 0).performClick();
		String text = "TEST PRINT \nBT DEVICE - PRINTER-ONE\nFIRMWARE VERSION 1.2\n"
				+ "BATTERY VOLTAGE: 7.92 V\n\n";
		waitUntil(() -> printer.text().equals("\u001dIA\u001bM2" + text + "\u001dk\u0004" + text + "\0"));
	}

	@Test
	public void twoInchBillsInBothFonts() throws IOException {
		printBills(true, "\u001bM1     FONT1 SAMPLE     \n      BILL DETAILS      =",
				"\u001bM2          FONT2 SAMPLE          \n          BILL DETAILS          =");
	}

	@Test
	public void threeInchBillsInBothFonts() throws IOException {
		printBills(false, "\u001bM1            FONT1 SAMPLE                        BILL DETAILS            =",
				"\u001bM2                  FONT2 SAMPLE                                    BILL DETAILS                  =");
	}

	private void printBills(boolean twoInch, String font1Start, String font2Start) throws IOException {
		launch();
		((ToggleButton) activity.findViewById(R.id.tb_printer_type)).setChecked(twoInch);
		StandInPrinter printer = connect("PRINTER-ONE");
		button(R.id.ll_button_layout, 1).performClick();
		waitUntil(() -> printer.text().startsWith("\u001dIA" + font1Start)
				&& printer.text().endsWith("THANKYOU" + (twoInch ? "        " : "              ") + "\n\n"));
		button(R.id.ll_button_layout, 2).performClick();
		waitUntil(() -> printer.text().contains("\n\n" + font2Start)
				&& printer.text().endsWith("THANKYOU" + (twoInch ? "            " : "                    ") + "\n\n"));
	}

	@Test
	public void pickedImageFileIsPrintedAsRaster() throws IOException {
		launch();
		StandInPrinter printer = connect("PRINTER-ONE");
		button(R.id.ll_button_layout, 3).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, request.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());

		// Left half black, right half white
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				picture.setPixel(x, y, Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		File file = new File(activity.getCacheDir(), "picked.png");
		Files.write(file.toPath(), png.toByteArray());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		waitUntil(() -> printer.rasters().size() == 1);
		byte[] raster = printer.rasters().get(0);
		assertEquals(48 * 192, raster.length);
		assertTrue(dot(raster, 48, 10, 100));
		assertFalse(dot(raster, 48, 300, 100));
	}

	@Test
	public void singleElectionReceiptPrintsImage1ThenFeedsAndClosesDialog() throws IOException {
		List<byte[]> rasters = printReceipts(0, 1);
		assertEquals(1, rasters.size());
		assertTrue(printed(rasters.get(0), LaunchActivity.image1));
		// The green logo, then the Marathi text under it
		assertTrue(dot(rasters.get(0), 48, 192, 192));
		boolean textDrawn = false;
		for (int y = 400; y < LaunchActivity.image1.getHeight(); y++)
			textDrawn |= dot(rasters.get(0), 48, 40, y);
		assertTrue(textDrawn);
	}

	@Test
	public void multipleElectionReceiptsPrintFiveLastFirst() throws IOException {
		List<byte[]> rasters = printReceipts(1, 5);
		Bitmap[] images = { LaunchActivity.image5, LaunchActivity.image4, LaunchActivity.image3,
				LaunchActivity.image2, LaunchActivity.image1 };
		assertEquals(5, rasters.size());
		for (int i = 0; i < 5; i++)
			assertTrue("receipt " + i, printed(rasters.get(i), images[i]));
		assertFalse(printed(rasters.get(0), LaunchActivity.image1));
	}

	// Clicks an election print button and waits for the line feeds and the closed dialog
	private List<byte[]> printReceipts(int button, int feeds) throws IOException {
		launch();
		StandInPrinter printer = connect("PRINTER-ONE");
		button(R.id.ll_two_t, button).performClick();
		assertTrue(LaunchActivity.pd.isShowing());
		waitUntil(() -> printer.feeds == feeds && !LaunchActivity.pd.isShowing());
		assertTrue(activity.bitmapArrayList.isEmpty());
		return printer.rasters();
	}

	@Test
	public void bundledPictureIsPrintedAsRaster() throws IOException {
		launch();
		StandInPrinter printer = connect("PRINTER-ONE");
		activity.printByteArrayImage();
		waitUntil(() -> printer.rasters().size() == 1);
		byte[] raster = printer.rasters().get(0);
		// The 64 dot square picture with a dark square in its middle, scaled to 384 dots
		assertEquals(48 * 384, raster.length);
		assertTrue(dot(raster, 48, 192, 192));
		assertFalse(dot(raster, 48, 20, 20));
	}

	private void launch() {
		activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
	}

	private BluetoothDevice paired(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	// Robolectric hands every device the same socket
	private BluetoothSocket socket() throws IOException {
		return printer1.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private StandInPrinter connect(String name) throws IOException {
		StandInPrinter printer = new StandInPrinter(socket());
		activity.connectToBluetoothPrinter(name);
		waitUntil(() -> status().startsWith("STATUS: CONNECTED TO"));
		return printer;
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
	}

	private View button(int layout, int index) {
		return ((ViewGroup) activity.findViewById(layout)).getChildAt(index);
	}

	// Runs the main looper, delays included, until the condition holds
	private static void waitUntil(BooleanSupplier condition) {
		long end = System.nanoTime() + 30_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	private static boolean dot(byte[] raster, int rowBytes, int x, int y) {
		return (raster[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
	}

	// The raster holds the picture dot for dot, a dark pixel a printed dot
	private static boolean printed(byte[] raster, Bitmap picture) {
		int width = picture.getWidth(), rowBytes = (width + 7) / 8;
		if (raster.length != rowBytes * picture.getHeight())
			return false;
		int[] row = new int[width];
		for (int y = 0; y < picture.getHeight(); y++) {
			picture.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int p = row[x];
				boolean dark = Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000;
				if (dark != dot(raster, rowBytes, x, y))
					return false;
			}
		}
		return true;
	}
}
