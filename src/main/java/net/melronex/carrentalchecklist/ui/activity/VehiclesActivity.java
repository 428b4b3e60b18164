/*
 * Lets the user pick a vehicle from the session's vehicle list, narrowing it by license plate as
 * they type in the search field. The activity is the search field's own text listener; each change
 * rebuilds the filtered list from ChecklistSession and refreshes the adapter. Picking a vehicle
 * returns its plate to the caller under the "vehicle" extra with RESULT_OK, while closing returns
 * RESULT_CANCELED.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.checklist.ChecklistSession;

import app.checklist.model.Vehicle;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.carrentalchecklist.R;

public class VehiclesActivity extends BaseActivity implements TextWatcher
{
	private CustomRecyclerView recyclerView;
	private VehicleAdapter adapter;
	/**
	 * Vehicles currently shown, in session order; the adapter reads this list directly.
	 */
	private ArrayList<Vehicle> vehicles;
	/**
	 * Index in the session's vehicle list of each entry in vehicles, kept in step with it.
	 */
	private ArrayList<Integer> positions;

	private void onVehicleSelected(View view, int position)
	{
		// Only vehicle rows (view type 0) can be selected; clicks on other row types are ignored.
		if (adapter.getItemViewType(position) != 0)
			return;

		hideKeyboard();
		Intent intent = new Intent();
		intent.putExtra("vehicle", vehicles.get(position).licensePlate);
		setResult(Activity.RESULT_OK, intent);
		finish();
		// Swaps the default exit animation for a slide-out; it is called right after finish() as
		// the platform expects.
		overridePendingTransition(R.anim.none, R.anim.slide_out);
	}

	public void onCloseClick(View view)
	{
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	public class VehicleAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder>
	{
		private final LayoutInflater inflater = LayoutInflater.from(VehiclesActivity.this);

		@Override
		public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int position)
		{
			if (getItemViewType(position) != 0)
				return;

			Vehicle vehicle = vehicles.get(position);

			((TextView)holder.itemView.findViewById(R.id.plate)).setText(vehicle.licensePlate);
			((TextView)holder.itemView.findViewById(R.id.type)).setText(vehicle.model);
		}

		@Override
		public CustomRecyclerView.PlainViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(parent, viewType);

			// Other view types keep the holder from the base adapter, and type 0 gets the vehicle
			// row layout.
			if (viewType == 0)
				holder = new CustomRecyclerView.PlainViewHolder(inflater.inflate(R.layout.view_vehicle, parent, false));

			return holder;
		}

		@Override
		public int getItemCount()
		{
			// Adds the vehicle rows to the rows the base adapter counts itself.
			return super.getItemCount() + vehicles.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vehicles);
		initViews();

		vehicles = new ArrayList<>();
		positions = new ArrayList<>();

		int index = 0;
		for (Vehicle vehicle : ChecklistSession.getInstance().vehicles)
		{
			vehicles.add(vehicle);
			positions.add(index);
			index++;
		}

		recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

		adapter = new VehicleAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setOnItemClickListener(this::onVehicleSelected);

		((EditText)findViewById(R.id.title_search)).addTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Filtering always starts again from the full session list, so deleting characters widens
		// the result.
		vehicles.clear();
		positions.clear();

		int index = 0;
		for (Vehicle vehicle : ChecklistSession.getInstance().vehicles)
		{
			// An empty query keeps every vehicle; otherwise the plate must contain the query
			// ignoring case, so "ab" matches "XAB-123".
			if (s == null ||
				s.length() == 0 ||
				vehicle.licensePlate.toLowerCase().contains(s.toString().toLowerCase()))
			{
				vehicles.add(vehicle);
				positions.add(index);
			}
			index++;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}
}
