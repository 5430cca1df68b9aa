/*
 * Binds each track of a Playlist to a row inflated from the given layout. Title and description
 * come from the track; an icon on the current row comes from the playlist's playback state. Taps
 * and context-menu requests go to the two listeners with the row's adapter position. The adapter
 * reads the playlist at bind time, so a change to its current index or state shows only after a
 * notify call such as the one in setPlaylist.
 */
package com.belletix.laguwajibnasionalindonesia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: title, description and, on the current
 * track, whether it plays or is paused. Taps and context menus go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null: getItemCount then reports 0 rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in size and current track.
		notifyDataSetChanged();
	}

	/**
	 * Null also for an out-of-range position, because Playlist.getItem checks the index.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Not attached here; RecyclerView adds the row itself.
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A missing or empty description is GONE, so it takes no space. It is set on each bind, so
		// a recycled row never keeps an old visibility.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		// Starts null so a recycled row that is no longer current loses its icon; Stopped also
		// shows none.
		Drawable stateIcon = null;
		if (playlist.isCurrentIndex(position)) {
			// Preparing shows the play icon too, as playback is already underway.
			if (playlist.playbackState == AudioService.PlaybackState.Playing || playlist.playbackState == AudioService.PlaybackState.Preparing) {
				stateIcon = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_play_arrow_black_24dp);
			} else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
				stateIcon = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_pause_black_24dp);
			}
		}
		holder.state.setImageDrawable(stateIcon);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is passed unchecked; RecyclerView may report NO_POSITION (-1) for a row
			// being removed.
			if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
