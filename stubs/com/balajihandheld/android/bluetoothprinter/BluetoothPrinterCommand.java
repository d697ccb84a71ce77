/*
 * Stand-in for the printer maker's SDK class, which can't be had: the ESC/POS bytes for the
 * commands that LaunchActivity sends.
 */
package com.balajihandheld.android.bluetoothprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothPrinterCommand {

	private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

	// GS I: the printer answers with its firmware reply
	public byte[] getPrinterVersionDetails() {
		return new byte[] { GS, 0x49, 0x41 };
	}

	public byte[] printSingleLineFeed() {
		return new byte[] { LF };
	}

	// ESC M selects font '1' or '2', then the text
	public byte[] printDataWithFont(byte font, String text) {
		return join(new byte[] { ESC, 0x4D, font }, text, new byte[0]);
	}

	// GS k 4: Code 39, ended by NUL
	public byte[] printCode39BarcodeHorizontally(String text) {
		return join(new byte[] { GS, 0x6B, 4 }, text, new byte[] { 0 });
	}

	private static byte[] join(byte[] head, String text, byte[] tail) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes(head);
		bytes.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
		bytes.writeBytes(tail);
		return bytes.toByteArray();
	}
}
