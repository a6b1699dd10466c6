/*
 * Shows every SCREENS row as a tile and starts that row's activity when its tile is tapped. Each
 * row pairs an activity class (index 0) with its title string resource (index 1). ScreenAdapter
 * reads both by adapter position, so row order is tile order and adding a screen means adding a
 * row. onCreate looks up R.id.recycler only after super.onCreate, so the dashboard_main layout set
 * by the setContentView() override must already hold that view.
 */
package com.garravel.characters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's main screen: a grid of its screens; a tap opens one. */
public class AndromoDashboardActivity extends AndromoActivity {

	/** The screens, each with its title. */
	static final Object[][] SCREENS = {
		{Audio61455.class, R.string.Audio61455_activity_title},
		{Audio61520.class, R.string.Audio61520_activity_title},
		{Audio61521.class, R.string.Audio61521_activity_title},
		{Audio61523.class, R.string.Audio61523_activity_title},
		{Audio61524.class, R.string.Audio61524_activity_title},
		{Audio61525.class, R.string.Audio61525_activity_title},
		{Audio61526.class, R.string.Audio61526_activity_title},
		{Audio61527.class, R.string.Audio61527_activity_title},
		{Audio61528.class, R.string.Audio61528_activity_title},
		{Audio61529.class, R.string.Audio61529_activity_title},
		{Audio61530.class, R.string.Audio61530_activity_title},
		{Audio61531.class, R.string.Audio61531_activity_title},
		{Audio61532.class, R.string.Audio61532_activity_title},
		{Audio61533.class, R.string.Audio61533_activity_title},
		{Audio61534.class, R.string.Audio61534_activity_title},
		{Audio61535.class, R.string.Audio61535_activity_title},
		{Audio61536.class, R.string.Audio61536_activity_title},
		{Website281422.class, R.string.Website281422_activity_title},
		{Website735998.class, R.string.Website735998_activity_title},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tiles are placed by ColumnGridLayoutManager, given this activity and 2; how many tiles
		// there are and their order come from SCREENS through ScreenAdapter.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recyclerView.setAdapter(new ScreenAdapter());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_main);
	}

	private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Passing false leaves attaching the tile to RecyclerView; parent is given only so the
			// tile's layout params are resolved against it.
			View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false);
			// An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; it caches no
			// views, so each bind looks up title_text again.
			return new RecyclerView.ViewHolder(tile) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			((TextView) holder.itemView.findViewById(R.id.title_text)).setText((Integer) SCREENS[position][1]);
			// Holders are recycled, so each bind replaces the click listener; the captured
			// position is the one this tile was bound for.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The row's class object becomes the intent's target, so tile 0 opens
					// Audio61455 and the last tile opens Website735998.
					startActivity(new Intent(AndromoDashboardActivity.this, (Class<?>) SCREENS[position][0]));
				}
			});
		}

		@Override
		public int getItemCount() {
			// One tile per row: 19 with the rows above.
			return SCREENS.length;
		}
	}
}
