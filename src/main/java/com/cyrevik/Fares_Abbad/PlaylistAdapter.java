package com.cyrevik.Fares_Abbad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: each row holds the track's title and whether it is the current track,
 * playing or paused. A tap goes to the click listener; a long press builds the row's context menu
 * through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	/** Told when a row is tapped. */
	public interface PlaylistItemClickListener
	{
		void onPlaylistItemClick(int index);
	}

	/** Fills a row's context menu. */
	public interface PlaylistItemMenuListener
	{
		void onPlaylistCreateContextMenu(ContextMenu menu, int itemPosition);
	}

	private final Context context;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistItemMenuListener menuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position)
	{
		holder.title.setText(playlist.getItem(position).title);
		int state = 0;
		if (playlist.isCurrentIndex(position))
		{
			if (playlist.playbackState == AudioService.PlaybackState.Playing)
				state = R.string.state_playing;
			else if (playlist.playbackState == AudioService.PlaybackState.Paused)
				state = R.string.state_paused;
			else
				state = R.string.state_current;
		}
		holder.state.setText(state != 0 ? context.getString(state) : "");
		holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
	}

	/** One row. */
	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, state;

		ViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.item_title);
			state = (TextView) view.findViewById(R.id.item_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View view)
		{
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onPlaylistCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
