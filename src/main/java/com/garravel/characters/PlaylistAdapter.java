/*
 * Shows a Playlist's AudioItems in RecyclerView rows inflated from a layout the caller chooses.
 * Taps and context-menu creation on a row are passed to the two listeners, each with the row's
 * adapter position. setPlaylist swaps the data and redraws every row, and a null playlist shows no
 * rows. Each row's activated state follows playlist.isCurrentIndex, so the row layout can style
 * the current track.
 */
package com.garravel.characters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each track's title and description, the current track marked; taps go to the screen. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * The layout inflated for every row; it must contain TextViews with ids title_text and
	 * description_text, which onBindViewHolder looks up.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Positions in the old and new playlists can't be matched, so the whole list is redrawn.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder and read getAdapterPosition at tap time, so a
		// recycled holder reports the row it now shows; that position can be NO_POSITION (-1)
		// while the data is changing.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// No null check is needed here: getItemCount is 0 for a null playlist, so no row is bound.
		AudioItem item = playlist.getItem(position);
		((TextView) holder.itemView.findViewById(R.id.title_text)).setText(item.title);
		((TextView) holder.itemView.findViewById(R.id.description_text)).setText(item.description);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
