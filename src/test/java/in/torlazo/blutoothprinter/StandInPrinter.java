package in.torlazo.blutoothprinter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in: a printer at Robolectric's Bluetooth socket. It keeps all that the app sends,
 * answers the version query with a firmware reply, and each GS v 0 raster image with
 * "SERIAL IMAGE PRINTING COMPLETED".
 */
class StandInPrinter extends Thread {

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<byte[]> rasters = new ArrayList<>();
	// Line feeds outside the images
	volatile int feeds;
	private final DataInputStream in;
	private final OutputStream out;

	StandInPrinter(BluetoothSocket socket) {
		in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		out = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				int b = take();
				if (b == '\n')
					feeds++;
				if (b != 0x1D)
					continue;
				b = take();
				if (b == 'I') {
					take();
					reply("\u0001\u0002\u0003FIRMWARE VERSION 1.2\u0000");
				} else if (b == 'v') {
					byte[] header = new byte[6];
					for (int i = 0; i < 6; i++)
						header[i] = (byte) take();
					int rowBytes = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
					int height = (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
					byte[] dots = new byte[rowBytes * height];
					in.readFully(dots);
					synchronized (this) {
						received.write(dots);
						rasters.add(dots);
					}
					reply("SERIAL IMAGE PRINTING COMPLETED");
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private int take() throws IOException {
		int b = in.readUnsignedByte();
		synchronized (this) {
			received.write(b);
		}
		return b;
	}

	void reply(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	synchronized String text() {
		return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	synchronized List<byte[]> rasters() {
		return new ArrayList<>(rasters);
	}
}
