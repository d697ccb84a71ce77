/*
 * Drives a Bluetooth receipt printer from one Android screen: it connects to a device chosen in
 * DeviceListActivity, then sends text, barcode and image print jobs through a BluetoothPrinter
 * object built with printer commands from BluetoothPrinterCommand. Connection, sent-data and
 * received-data events come back through listener objects registered in onCreate, and the
 * received-data listener reads printer replies to store firmware, battery and current details in
 * GlobalVariables. Multi-image printing is paced by the printer itself: each "SERIAL IMAGE
 * PRINTING COMPLETED" reply triggers the next image, with caseForLogoAck and imageCount holding
 * the progress between replies. Most fields are static, so their values are shared by every
 * instance of the activity.
 */
package in.torlazo.blutoothprinter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.balajihandheld.android.bluetoothprinter.BluetoothPrinter;
import com.balajihandheld.android.bluetoothprinter.BluetoothPrinterCommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class LaunchActivity extends Activity {

	private static final String TAG = "LaunchActivity";

	// Raw data last sent to / received from the printer
	public static byte[] writeBuffer;
	public static byte[] readBuffer;

	// String form of the last sent / received data
	public static String writeString;
	public static String readString;

	// Declare Progress Bar
	public static ProgressDialog pd;

	// Create Bluetooth Printer Object
	private BluetoothPrinter bluetoothPrinter = null;

	// Create Bluetooth Printer Command object which contains the proper
	// character set to be sent to bluetooth printer
	private BluetoothPrinterCommand commands;

	// Bluetooth Device
	public static BluetoothDevice mDevice = null;
	/**
	 * Tells the completion handler in onDataReceived what to do after an image finishes: 1 means
	 * more queued images remain, 2 means the last queued image was just sent, and any other value
	 * (normally 0) means a stand-alone print whose progress dialog should close.
	 */
	int caseForLogoAck = 0;
	// Images to print
	public static Bitmap image1, image2, image3, image4, image5;
	/**
	 * Queue of receipt bitmaps for multi-image printing; multipleImagePrint reads it from the end
	 * toward index 0.
	 */
	public ArrayList<Bitmap> bitmapArrayList = new ArrayList<Bitmap>();
	/**
	 * Number of queued images not yet sent; it also serves as the index of the next bitmap once it
	 * has been decremented.
	 */
	public static int imageCount = 0;

	private static TextView textViewStatus;
	private static LinearLayout commandLayout, commandLayout2T, commandLayout3T;
	private static ToggleButton toggleButtonConnectDisconnect,
			toggleButtonPrinterType;
	private static Switch printerTypeSwitch;
	public static int PRINTER_TYPE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		// Method to initialize progress bar
		pd = new ProgressDialog(this);
		pd.setMessage("Please Wait");
		pd.setCancelable(false);

		// Get the status string controller
		textViewStatus = findViewById(R.id.tv_status);

		// Get the button layout
		commandLayout = findViewById(R.id.ll_button_layout);

		commandLayout2T = findViewById(R.id.ll_two_t);

		// lets hide the button layout
		toggleButtonPrinterType = findViewById(R.id.tb_printer_type);
		// The command buttons stay hidden until onDeviceConnected shows them, so no print command
		// can be pressed before a connection exists.
		commandLayout.setVisibility(LinearLayout.INVISIBLE);

		commandLayout2T.setVisibility(LinearLayout.INVISIBLE);
		commandLayout2T.setActivated(false);

		toggleButtonPrinterType.setEnabled(true);

		// Created Bluetooth Object
		bluetoothPrinter = new BluetoothPrinter(this);

		// finish() only schedules the activity to close; the rest of onCreate still runs after the
		// toast.
		if (!bluetoothPrinter.isAvailable()) {
			Toast.makeText(this, "Bluetooth is Not Available",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		// Initialize Bluetooth Commands Object
		commands = new BluetoothPrinterCommand();

		// Register listeners for bluetooth connection, data and state events
		initializeBluetoothListeners();

		// Setup for Initial State of Buttons
		toggleButtonConnectDisconnect = findViewById(R.id.tb_connect);

		toggleButtonConnectDisconnect
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {

						// Unchecking the toggle stops the printer connection and hides the
						// buttons; checking it opens the device picker, whose answer comes back in
						// onActivityResult as request code 1.
						if (!compoundButton.isChecked()) {
							bluetoothPrinter.stop();
							deinitializeDisplayComponents();
						} else {

							// Initialize intent to get the device list
							Intent intentDeviceListActivity = new Intent(
									LaunchActivity.this,
									DeviceListActivity.class);

							// Set activity to return values
							startActivityForResult(intentDeviceListActivity, 1);

						}
					}

				});

		// Starts in 2-inch mode; initializeDisplayComponents replaces this with the printer-type
		// toggle's state on every connection.
		bluetoothPrinter.setBTP2INCH(true);
	}

	/**
	 * Looks the printer up by its Bluetooth name and connects to it. Any lookup or connect failure
	 * is caught and shown as a toast, and the outcome of a connect that starts arrives later
	 * through bluetoothConnectionListener.
	 */
	public void connectToBluetoothPrinter(String preferredPrinter)
	{
        try {
            mDevice = bluetoothPrinter.getDevByName(preferredPrinter);
            bluetoothPrinter.connect(mDevice);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LaunchActivity.this, "BT Device Not Found", Toast.LENGTH_SHORT).show();
        }



	}

	// Initialize Bluetooth Listeners
	private void initializeBluetoothListeners() {

		bluetoothPrinter.setBluetoothConnectionListener(bluetoothConnectionListener);
		bluetoothPrinter.setOnDataReceivedListener(onDataReceivedListener);
		bluetoothPrinter.setOnDataSentListener(onDataSentListener);
		bluetoothPrinter.setBluetoothStateListener(bluetoothStateListener);
	}

	/**
	 * Asks the printer for its version details; the reply arrives through onDataReceivedListener,
	 * whose FIRMWARE VERSION branch stores the firmware string.
	 */
	public void initializeParameters() {

		bluetoothPrinter.sendDataToPrinter(commands
				.getPrinterVersionDetails());

	}

	// Enabling and disabling buttons
	private void initializeDisplayComponents() {
		commandLayout.setVisibility(LinearLayout.VISIBLE);
		commandLayout2T.setVisibility(LinearLayout.VISIBLE);
		commandLayout2T.setActivated(true);
		// The paper width is fixed from the toggle at connect time, and the toggle is then
		// disabled, so the width cannot change while a printer is connected.
		if (toggleButtonPrinterType.isChecked()) {
			bluetoothPrinter.setBTP2INCH(true);
		} else {
			bluetoothPrinter.setBTP2INCH(false);
		}

		toggleButtonPrinterType.setEnabled(false);
		textViewStatus = findViewById(R.id.tv_status);
		textViewStatus.setText("STATUS: ");

	}

	// Deinitializing Buttons
	private void deinitializeDisplayComponents() {
		commandLayout.setVisibility(LinearLayout.INVISIBLE);
		commandLayout2T.setVisibility(LinearLayout.INVISIBLE);
		commandLayout2T.setActivated(false);
		toggleButtonPrinterType.setEnabled(true);
		textViewStatus = findViewById(R.id.tv_status);
		textViewStatus.setText("STATUS: ");
	}

	// Ask the user to enable bluetooth when the activity starts
	@Override
	protected void onStart() {
		super.onStart();
		// Request code 2 handles the answer; if the user refuses to enable Bluetooth,
		// onActivityResult closes the activity.
		if (!bluetoothPrinter.isBTOpen()) {
			Intent enableAdapter = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableAdapter, 2);
		}

	}

	// This method is active on Application Destroy State
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothPrinter != null)
			bluetoothPrinter.stop();
		bluetoothPrinter = null;
	}

	// Handle results of device selection (1), bluetooth enabling (2) and
	// file selection (3)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {

				// The picker returns the device MAC address under EXTRA_DEVICE_ADDRESS, and a
				// result that is not RESULT_OK leaves the connection untouched.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// This local variable shadows the static mDevice, so the static field keeps
				// whatever connectToBluetoothPrinter last stored.
				BluetoothDevice mDevice = bluetoothPrinter.getDevByMac(address);

				bluetoothPrinter.connect(mDevice);
			}
			break;

		case 2:
			if (resultCode == Activity.RESULT_OK)
				Toast.makeText(LaunchActivity.this,
						"BLUETOOTH TURNED ON SUCCESSFULLY", Toast.LENGTH_SHORT)
						.show();
			else
				finish();
			break;

		case 3:
			// Request code 3 is the gallery pick from onClickImagePrint; the content URI is turned
			// into a file path before printing.
			if (resultCode == RESULT_OK) {

				// get the file path
				String filePath = getRealPathFromURI(data.getData());

				bluetoothPrinter.imagePrint(filePath, true);

			}
		}
	}

	// deal with bluetooth connection listeners
	BluetoothPrinter.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothPrinter.BluetoothConnectionListener() {
		// The buttons are shown and the status text set before the version query is sent, so the
		// UI reflects the connection even if no reply comes.
		public void onDeviceConnected(String name, String address) {

			initializeDisplayComponents();
			Log.d(TAG, "DEVICE NAME: " + name + " MAC: " + address);
			textViewStatus.setText("STATUS: CONNECTED TO " + name);
			initializeParameters();

		}

		// Only the status text changes here; the command buttons and the connect toggle keep their
		// current state.
		public void onDeviceDisconnected() {
			textViewStatus.setText("STATUS: DISCONNECTED");

		}

		public void onDeviceConnectionFailed() {
			textViewStatus.setText("STATUS: UNABLE TO CONNECT");

		}
	};

	// method to receive and process data from printer
	private BluetoothPrinter.OnDataReceivedListener onDataReceivedListener = new BluetoothPrinter.OnDataReceivedListener() {
		// Printer replies are routed by substring in a fixed order, and only the first matching
		// branch runs. For example, a reply containing both "BLUETOOTH" and "Battery Voltage"
		// falls into the earlier empty branch, and the battery value is not stored.
		public void onDataReceived(byte[] data, String message) {
			readBuffer = data;
			readString = message;
			Log.d("Response", message);

			// Each finished image gets a line feed. The next step is then chosen from
			// caseForLogoAck, after a 500 ms delay on a Handler bound to the current thread's
			// looper.
			if (message.contains("SERIAL IMAGE PRINTING COMPLETED")) {
				Handler mHandler = new Handler();
				boolean posted = mHandler.postDelayed(new Runnable() {

					public void run() {
						switch (caseForLogoAck) {
						// More images are queued: the line feed is sent, and the next image
						// follows 500 ms later, giving about one second between the completion
						// reply and the next image.
						case 1:
							bluetoothPrinter.sendDataToPrinter(commands
									.printSingleLineFeed());
							caseForLogoAck = 0;

							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									multipleImagePrint();
								}
							}, 500);

							break;
						// The last image of a batch has finished, so the progress dialog opened by
						// onClickMultipleElectionImagePrint is closed.
						case 2:
							bluetoothPrinter.sendDataToPrinter(commands
									.printSingleLineFeed());
							pd.dismiss();
							caseForLogoAck = 0;

							break;
						// Single prints, such as onClickSingleElectionImagePrint, leave
						// caseForLogoAck at 0 and end here.
						default:
							bluetoothPrinter.sendDataToPrinter(commands
									.printSingleLineFeed());
							caseForLogoAck = 0;
							pd.dismiss();
							break;
						}
					}
				}, 500);
				Log.d("PostDelay", String.valueOf(posted));
			} else if (message.contains("STATUS_READY")) {

			} else if (message.contains("FIRMWARE VERSION")) {
				// Copies the characters from index 3 up to a NUL or up to index 44, at most 42
				// characters, and uppercases them for the sample print header.
				String firmware = "";
				int index = 3;
				while (index < 45) {
					if (message.charAt(index) == '\0') {
						break;
					}
					firmware += message.charAt(index);
					index++;
				}
				GlobalVariables.setFirmware(firmware.toUpperCase());
			} else if (message.contains("PAPER")
					|| message.contains("PLATEN")
					|| message.contains("BLUETOOTH")) {

			} else if (message.contains("Battery Voltage")) {

				// Keeps only the first 23 characters of the reply, uppercased; the current and
				// assigned-current branches below use the same cut.
				GlobalVariables.setBattery(message.substring(0, 23)
						.toUpperCase());
				Toast.makeText(LaunchActivity.this, message, Toast.LENGTH_SHORT)
						.show();

			} else if (message.contains("Current flowing")) {

				GlobalVariables.setCurrent(message.substring(0, 23)
						.toUpperCase());
			} else if (message.contains("ASSIGNED CURRENT")) {

				GlobalVariables.setASSIGNED(message.substring(0, 23)
						.toUpperCase());
			}
		}
	};

	BluetoothPrinter.OnDataSentListener onDataSentListener = new BluetoothPrinter.OnDataSentListener() {
		public void onDataSent(byte[] data, String message) {
			writeBuffer = data;
			writeString = message;
		}
	};

	// Resolve a content URI to a file path
	private String getRealPathFromURI(Uri contentUri) {
		// Uses the first row's MediaStore DATA column as the file path; when the resolver returns
		// no cursor, the URI's own path is used.
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		if (cursor == null) {
			return contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String path = cursor.getString(idx);
			cursor.close();
			return path;
		}
	}

	public void onClickSamplePrint(View view) {
		if (bluetoothPrinter != null) {
			// The firmware and battery strings come from earlier printer replies, so they stay at
			// their GlobalVariables values until those replies have arrived.
			String dataToSend = "TEST PRINT \n" + "BT DEVICE - "
					+ bluetoothPrinter.getConnectedDeviceName().toString()
					+ "\n" + GlobalVariables.getFirmware() + "\n"
					+ GlobalVariables.getBattery() + "\n\n";
			bluetoothPrinter.sendDataToPrinter(commands.printDataWithFont(
					(byte) 50, dataToSend));

			// The same text is sent a second time, as a horizontal Code 39 barcode.
			bluetoothPrinter.sendDataToPrinter(commands
					.printCode39BarcodeHorizontally(dataToSend));
		}
	}

	

	public void onClickFont1Sample(View view) {
		String data = "";
		// Each 2-inch row is padded to exactly 24 characters, with no newline between rows, so the
		// column layout depends on that line width; the wider layout uses 36-character rows.
		if (bluetoothPrinter.isBTP2INCH()) {
			data += "     FONT1 SAMPLE     \n";
			data += "      BILL DETAILS      ";
			data += "========================";
			data += "PRODUCT NAME    RATE    ";
			data += "QTY                AMT  ";
			data += "========================";
			data += "XXXXXXXXXX     XXXXX.XX ";
			data += "XXXXXXXX.XX  XXXXXXX.XX ";
			data += "------------------------";
			data += "XXXXXXXXXX     XXXXX.XX ";
			data += "XXXXXXXX.XX  XXXXXXX.XX ";
			data += "------------------------";
			data += "XXXXXXXXXX     XXXXX.XX ";
			data += "XXXXXXXX.XX  XXXXXXX.XX ";
			data += "------------------------";
			data += "TOTAL      XXXXXXXXXX.XX";
			data += "\n";
			data += "        THANKYOU        ";
			data += "\n\n";
		} else {
			data += "            FONT1 SAMPLE            ";
			data += "            BILL DETAILS            ";
			data += "====================================";
			data += "XXX.XX  XXXXX         XXXXXXXXXX.XX ";
			data += "------------------------------------";

			data += "TOTAL              XXXXXXXXXXXXXX.XX";
			data += "\n";
			data += "              THANKYOU              ";
			data += "\n\n";

		}
		// This sample passes 49 to printDataWithFont, while the Font2 and test-print samples pass
		// 50.
		bluetoothPrinter.sendDataToPrinter(commands.printDataWithFont(
				(byte) 49, data));
	}

	public void onClickFont2Sample(View view) {
		String data = "";
		// Font2 rows are 32 characters wide on the 2-inch printer and 48 on the wider one, again
		// joined without newlines.
		if (bluetoothPrinter.isBTP2INCH()) {
			data += "          FONT2 SAMPLE          \n";
			data += "          BILL DETAILS          ";
			data += "================================";
			data += "PRODUCT NAME              RATE  ";
			data += "QTY      UNIT              AMT  ";
			data += "================================";
			data += "XXXXXXXXXXXXXX     XXXXXXXXX.XX ";
			data += "XXXX.XX  XXX       XXXXXXXXX.XX ";
			data += "--------------------------------";
			data += "XXXXXXXXXXXXXX     XXXXXXXXX.XX ";
			data += "XXXX.XX  XXX       XXXXXXXXX.XX ";
			data += "--------------------------------";
			data += "XXXXXXXXXXXXXX     XXXXXXXXX.XX ";
			data += "XXXX.XX  XXX       XXXXXXXXX.XX ";
			data += "--------------------------------";
			data += "TOTAL            XXXXXXXXXXXX.XX";
			data += "\n";
			data += "            THANKYOU            ";
			data += "\n\n";
		} else {
			data += "                  FONT2 SAMPLE                  ";
			data += "                  BILL DETAILS                  ";
			data += "================================================";
			data += "PRODUCT NAME                              RATE  ";
			data += "QTY       UNIT                             AMT  ";
			data += "================================================";
			data += "XXXXXXXXXXXXXXXXXXXXXXX        XXXXXXXXXXXXX.XX ";
			data += "XXXXX.XX  XXXXX            XXXXXXXXXXXXXXXXX.XX ";
			data += "------------------------------------------------";
			data += "XXXXXXXXXXXXXXXXXXXXXXX        XXXXXXXXXXXXX.XX ";
			data += "XXXXX.XX  XXXXX            XXXXXXXXXXXXXXXXX.XX ";
			data += "------------------------------------------------";
			data += "XXXXXXXXXXXXXXXXXXXXXXX        XXXXXXXXXXXXX.XX ";
			data += "XXXXX.XX  XXXXX            XXXXXXXXXXXXXXXXX.XX ";
			data += "------------------------------------------------";
			data += "TOTAL                    XXXXXXXXXXXXXXXXXXXX.XX";
			data += "\n";
			data += "                    THANKYOU                    ";
			data += "\n\n";
		}
		bluetoothPrinter.sendDataToPrinter(commands.printDataWithFont(
				(byte) 50, data));

	}

	public void onClickImagePrint(View view) {
		// The chosen picture comes back as request code 3
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type may be picked; the printer receives the picked file's path, not the URI.
		intent.setType("image/*");
		startActivityForResult(intent, 3);
	}

	// **** ELECTION SPECIFIC PRINT *****

	public void onClickSingleElectionImagePrint(View view) {
		// Progress dialog stays up until the completion reply reaches the default branch in
		// onDataReceived.
		pd.show();
		createElectionReceipt();
		// Only image1 prints, so the queue is left empty
		bitmapArrayList.clear();
		// createElectionReceipt builds all five bitmaps even though only the first one prints
		// here.
		bluetoothPrinter.imagePrint(image1, true);
	}

	/**
	 * Builds five receipt bitmaps that differ only in their first text line. Each receipt renders
	 * its Unicode text to an image and places the logo, resized to the 2-inch height, above it.
	 * All five are then appended to bitmapArrayList, which is not cleared here, so each caller
	 * clears it.
	 */
	public void createElectionReceipt() {
		String data = "प्रभाग क्रमांक:०१\nअनुक्रमांक:०१२३२\nबूथक्रमांक:१९३\nनाव:सुनील \nमतदानकेंद्र:स्वामी विवेकानंद\nविद्यालय खोली क्रमांक १२ अ\nमतदान दि.१२.१२.२०००\n";
		Bitmap image = bluetoothPrinter.convertUnicodeDataToImage(data);
		image1 = mergeTwoImages(
				bluetoothPrinter.resizeImageHeightTo2Inch(BitmapFactory.decodeResource(getResources(),
						R.drawable.votelogo), true), image);

		data = "प्रभाग क्रमांक:०२\nअनुक्रमांक:०१२३२\nबूथक्रमांक:१९३\nनाव:सुनील \nमतदानकेंद्र:स्वामी विवेकानंद\nविद्यालय खोली क्रमांक १२ अ\nमतदान दि.१२.१२.२०००\n";
		image = bluetoothPrinter.convertUnicodeDataToImage(data);
		image2 = mergeTwoImages(
				bluetoothPrinter.resizeImageHeightTo2Inch(BitmapFactory.decodeResource(getResources(),
						R.drawable.votelogo), true), image);

		data = "प्रभाग क्रमांक:०३\nअनुक्रमांक:०१२३२\nबूथक्रमांक:१९३\nनाव:सुनील \nमतदानकेंद्र:स्वामी विवेकानंद\nविद्यालय खोली क्रमांक १२ अ\nमतदान दि.१२.१२.२०००\n";
		image = bluetoothPrinter.convertUnicodeDataToImage(data);
		image3 = mergeTwoImages(
				bluetoothPrinter.resizeImageHeightTo2Inch(BitmapFactory.decodeResource(getResources(),
						R.drawable.votelogo), true), image);

		data = "प्रभाग क्रमांक:०४\nअनुक्रमांक:०१२३२\nबूथक्रमांक:१९३\nनाव:सुनील \nमतदानकेंद्र:स्वामी विवेकानंद\nविद्यालय खोली क्रमांक १२ अ\nमतदान दि.१२.१२.२०००\n";
		image = bluetoothPrinter.convertUnicodeDataToImage(data);
		image4 = mergeTwoImages(
				bluetoothPrinter.resizeImageHeightTo2Inch(BitmapFactory.decodeResource(getResources(),
						R.drawable.votelogo), true), image);

		data = "प्रभाग क्रमांक:०५\nअनुक्रमांक:०१२३२\nबूथक्रमांक:१९३\nनाव:सुनील \nमतदानकेंद्र:स्वामी विवेकानंद\nविद्यालय खोली क्रमांक १२ अ\nमतदान दि.१२.१२.२०००\n";
		image = bluetoothPrinter.convertUnicodeDataToImage(data);
		image5 = mergeTwoImages(
				bluetoothPrinter.resizeImageHeightTo2Inch(BitmapFactory.decodeResource(getResources(),
						R.drawable.votelogo), true), image);

		bitmapArrayList.add(image1);
		bitmapArrayList.add(image2);
		bitmapArrayList.add(image3);
		bitmapArrayList.add(image4);
		bitmapArrayList.add(image5);

	}

	public void onClickMultipleElectionImagePrint(View view) {
		pd.show();
		createElectionReceipt();
		// Five receipts give imageCount 5 before the chain starts.
		imageCount = bitmapArrayList.size();
		multipleImagePrint();
	}

	// Print the next queued image; the printer's completion message triggers
	// the following one
	public void multipleImagePrint() {
		// Tracing five images: the count drops to 4 and index 4 (image5) prints first, then each
		// completion reply prints index 3, 2, 1 and finally 0 (image1). On the call that reaches
		// 0, caseForLogoAck becomes 2 and the queue is cleared, and that last bitmap has already
		// been handed to imagePrint.
		caseForLogoAck = 1;
		if (imageCount > 0)
			imageCount--;
		bluetoothPrinter.imagePrint(bitmapArrayList.get(imageCount), true);
		if (imageCount == 0) {
			caseForLogoAck = 2;
			bitmapArrayList.clear();
		}

	}

	/**
	 * Stacks the second image under the first on a canvas the width of the first image, so any
	 * part of the second image beyond that width is cut off. For example, a 384x200 logo over a
	 * 384x300 text image gives a 384x500 ARGB_8888 bitmap.
	 */
	public Bitmap mergeTwoImages(Bitmap firstImage, Bitmap secondImage) {
		int width = firstImage.getWidth();
		int height = firstImage.getHeight() + secondImage.getHeight();

		Bitmap finalImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(finalImage);

		comboImage.drawBitmap(firstImage, 0f, 0f, null);
		comboImage.drawBitmap(secondImage, 0f, firstImage.getHeight(), null);

		return finalImage;
	}

	public Bitmap convertByteArrayToBitmap(byte[] image) {
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	BluetoothPrinter.BluetoothStateListener bluetoothStateListener = new BluetoothPrinter.BluetoothStateListener() {
		// Service state changes are received but ignored.
		public void onServiceStateChanged(int state) {
		}
	};



	/**
	 * Round-trips a drawable through PNG bytes before printing it, so the byte-array decoding path
	 * is the one that gets exercised; PNG is lossless, so the quality value of 100 has no effect.
	 */
	public void printByteArrayImage() {

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.pcepce);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		bluetoothPrinter.imagePrint(convertByteArrayToBitmap(byteArray), true);

	}

}
