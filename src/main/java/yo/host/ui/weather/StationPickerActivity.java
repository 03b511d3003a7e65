/*
 * Lists the stations of a location found by the intent's "extra_location_id" and returns the
 * tapped one. The server-named station comes first, and the user's saved station follows only when
 * its id differs, so the list holds zero, one or two rows. The result carries provider "metar",
 * the station id and the station's JSON, which the caller can rebuild with StationInfo.fromJson.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import rs.lib.locale.Translation;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;

/**
 * Lists the stations known for the location named by "extra_location_id": the server's, and the
 * location's own if it is another. A tap returns it with RESULT_OK.
 */
public class StationPickerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Translation.translate("Weather station"));

		// The collection normalizes the id, so a bare number such as "123" finds the location
		// stored as "gn:123".
		LocationInfo locationInfo = LocationInfoCollection.geti().get(getIntent().getStringExtra("extra_location_id"));
		final ArrayList<StationInfo> stations = new ArrayList<>();
		StationInfo serverStation = locationInfo.getServerInfo().getStationInfo();
		StationInfo ownStation = locationInfo.getStationInfo();
		if (serverStation != null) stations.add(serverStation);
		// Equal ids mean the user kept the server's station, so it is listed once; a server "EGLL"
		// and an own "EGLL" give one row.
		if (ownStation != null && (serverStation == null || !ownStation.getId().equals(serverStation.getId()))) {
			stations.add(ownStation);
		}

		ArrayList<String> labels = new ArrayList<>();
		for (StationInfo station : stations) {
			labels.add(WeatherSettingsModel.describe(station));
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows and labels were built in the same order, so the tapped position indexes the
				// stations list directly.
				StationInfo station = stations.get(position);
				Intent data = new Intent();
				// The provider is set to "metar" whatever the station's type.
				data.putExtra("extraProviderId", "metar");
				data.putExtra("extraStationId", station.getId());
				data.putExtra("extraStationJson", station.toJson().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		setContentView(listView);
	}
}
