/*
 * Stand-in for the printer maker's SDK class, which can't be had: a small working replacement of
 * the members that LaunchActivity calls, over Android's own Bluetooth and graphics API.
 */
package com.balajihandheld.android.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothPrinter {

	private static final String TAG = "BluetoothPrinter";

	// Serial port profile
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States given to BluetoothStateListener
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	// Dots per line: 2 inch and 3 inch paper
	private static final int WIDTH_2INCH = 384;
	private static final int WIDTH_3INCH = 576;

	public interface BluetoothConnectionListener {
		void onDeviceConnected(String name, String address);

		void onDeviceDisconnected();

		void onDeviceConnectionFailed();
	}

	public interface OnDataReceivedListener {
		void onDataReceived(byte[] data, String message);
	}

	public interface OnDataSentListener {
		void onDataSent(byte[] data, String message);
	}

	public interface BluetoothStateListener {
		void onServiceStateChanged(int state);
	}

	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothConnectionListener connectionListener;
	private OnDataReceivedListener dataReceivedListener;
	private OnDataSentListener dataSentListener;
	private BluetoothStateListener stateListener;

	// The open link, null when there is none
	private volatile BluetoothSocket socket;
	// Counts connects and stops; events of an earlier one are dropped
	private volatile int session;
	private String connectedDeviceName;
	private boolean twoInch;

	public BluetoothPrinter(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isAvailable() {
		return adapter != null;
	}

	public boolean isBTOpen() {
		return adapter != null && adapter.isEnabled();
	}

	public void setBTP2INCH(boolean twoInch) {
		this.twoInch = twoInch;
	}

	public boolean isBTP2INCH() {
		return twoInch;
	}

	private int paperWidth() {
		return twoInch ? WIDTH_2INCH : WIDTH_3INCH;
	}

	public BluetoothDevice getDevByMac(String address) {
		return adapter.getRemoteDevice(address);
	}

	public BluetoothDevice getDevByName(String name) {
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (name.equals(device.getName()))
				return device;
		}
		throw new IllegalArgumentException("No paired device named " + name);
	}

	public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
		connectionListener = listener;
	}

	public void setOnDataReceivedListener(OnDataReceivedListener listener) {
		dataReceivedListener = listener;
	}

	public void setOnDataSentListener(OnDataSentListener listener) {
		dataSentListener = listener;
	}

	public void setBluetoothStateListener(BluetoothStateListener listener) {
		stateListener = listener;
	}

	private void setState(int state) {
		if (stateListener != null)
			stateListener.onServiceStateChanged(state);
	}

	// Opens the link off the main thread, then reads the printer until the link ends
	public void connect(final BluetoothDevice device) {
		stop();
		final int id = session;
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			public void run() {
				final BluetoothSocket link;
				try {
					link = device.createRfcommSocketToServiceRecord(SPP_UUID);
					link.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					handler.post(new Runnable() {
						public void run() {
							if (session != id)
								return;
							setState(STATE_NONE);
							if (connectionListener != null)
								connectionListener.onDeviceConnectionFailed();
						}
					});
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if (session != id) {
							close(link);
							return;
						}
						socket = link;
						connectedDeviceName = device.getName();
						setState(STATE_CONNECTED);
						if (connectionListener != null)
							connectionListener.onDeviceConnected(device.getName(),
									device.getAddress());
					}
				});
				read(link, id);
			}
		}).start();
	}

	private void read(BluetoothSocket link, final int id) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = link.getInputStream();
			int count;
			while ((count = in.read(buffer)) >= 0) {
				final byte[] data = Arrays.copyOf(buffer, count);
				handler.post(new Runnable() {
					public void run() {
						if (session == id && dataReceivedListener != null)
							dataReceivedListener.onDataReceived(data, new String(data,
									StandardCharsets.ISO_8859_1));
					}
				});
			}
		} catch (IOException e) {
			Log.e(TAG, "link lost", e);
		}
		// The printer ended the link
		handler.post(new Runnable() {
			public void run() {
				if (session != id)
					return;
				stop();
				setState(STATE_NONE);
				if (connectionListener != null)
					connectionListener.onDeviceDisconnected();
			}
		});
	}

	// Closes the link; no listener hears of it afterwards
	public void stop() {
		session++;
		BluetoothSocket link = socket;
		socket = null;
		connectedDeviceName = null;
		if (link != null)
			close(link);
	}

	private void close(BluetoothSocket link) {
		try {
			link.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	public String getConnectedDeviceName() {
		return connectedDeviceName;
	}

	public void sendDataToPrinter(byte[] data) {
		BluetoothSocket link = socket;
		if (link == null)
			return;
		try {
			link.getOutputStream().write(data);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
			return;
		}
		if (dataSentListener != null)
			dataSentListener.onDataSent(data, new String(data, StandardCharsets.ISO_8859_1));
	}

	// Prints the picture as a GS v 0 raster, one bit a dot, dark pixels printed
	public void imagePrint(Bitmap bitmap, boolean fitToPaper) {
		if (fitToPaper) {
			int width = paperWidth();
			int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		ByteArrayOutputStream raster = new ByteArrayOutputStream();
		raster.write(new byte[] { 0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8),
				(byte) height, (byte) (height >> 8) }, 0, 8);
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			byte[] row = new byte[rowBytes];
			for (int x = 0; x < width; x++) {
				int pixel = pixels[x];
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587
						+ Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) >= 128 && luminance < 128)
					row[x / 8] |= 0x80 >> (x % 8);
			}
			raster.write(row, 0, rowBytes);
		}
		sendDataToPrinter(raster.toByteArray());
	}

	public void imagePrint(String path, boolean fitToPaper) {
		imagePrint(BitmapFactory.decodeFile(path), fitToPaper);
	}

	// Draws the text black on white at the paper width, a line per "\n"
	public Bitmap convertUnicodeDataToImage(String text) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(28);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
		String[] lines = text.split("\n");
		Bitmap image = Bitmap.createBitmap(paperWidth(), lineHeight * lines.length,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], 0, i * lineHeight - metrics.ascent, paint);
		return image;
	}

	// Scales the picture to 2 inches high; keepRatio scales the width alike
	public Bitmap resizeImageHeightTo2Inch(Bitmap bitmap, boolean keepRatio) {
		int width = keepRatio ? bitmap.getWidth() * WIDTH_2INCH / bitmap.getHeight()
				: bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), WIDTH_2INCH, true);
	}
}
