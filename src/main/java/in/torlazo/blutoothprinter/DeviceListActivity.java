/*
 * Shows the Bluetooth adapter's bonded devices as a tappable list, each row the device name over
 * its address, and keeps the addresses in a second list filled in the same loop. A tap hands the
 * address at that row back as the EXTRA_DEVICE_ADDRESS extra with RESULT_OK and closes the screen.
 */
package in.torlazo.blutoothprinter;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// Lists the paired devices; the one tapped goes back to LaunchActivity
public class DeviceListActivity extends ListActivity {

	// Return Intent extra
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back leaves the result cancelled
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> devices = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices()) {
			devices.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}
		setListAdapter(devices);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// The row position indexes addresses directly because both lists got one entry per device
		// in the same order.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
