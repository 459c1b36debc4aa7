/*
 * Binds each playlist entry to a row of three text views: the title, a playback label shown only
 * on the current entry, and a cache label read from the audio cache map registered under
 * AudioService.CACHE_FILE. The playlist is swapped through setPlaylist, which redraws every row,
 * and a null playlist shows no rows. Rows pass taps and context-menu requests, with their adapter
 * position, to the two listeners given at construction.
 */
package com.cyrevik.Fares_Abbad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: each row holds the track's title, whether it is the current track,
 * playing or paused, and its state in the shared audio cache (downloads and plays). A tap goes to
 * the click listener; a long press builds the row's context menu through the menu listener.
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
	/**
	 * Package-visible and replaced by setPlaylist; the playback state of its current entry decides
	 * the label bound below.
	 */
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
		// Marks every row stale, so the item count and all labels are read again from the new
		// playlist.
		notifyDataSetChanged();
	}

	@Override public int getItemCount()
	{
		// With a null playlist the count is 0, so onBindViewHolder is not reached without a
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflates against the parent to get its layout parameters, but leaves attaching the row
		// to RecyclerView.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position)
	{
		holder.title.setText(playlist.getItem(position).title);
		// 0 stands for no label. For example, the current entry while Paused gets state_paused,
		// while any other entry stays 0 and its view is hidden.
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
		// Looked up on every bind, so a row shows the cache state as of its latest redraw; a
		// missing map counts as NONE.
		AudioCacheMap cache = AudioCacheService.findCacheMap(AudioService.CACHE_FILE);
		int cacheState = 0;
		switch (cache != null ? cache.getStatus(playlist.getItem(position).uri) : CacheItem.Status.NONE)
		{
			case QUEUED: cacheState = R.string.cache_queued; break;
			case DOWNLOADING: cacheState = R.string.cache_downloading; break;
			case DOWNLOADED: cacheState = R.string.cache_downloaded; break;
			case CANCELLED: cacheState = R.string.cache_cancelled; break;
			case ERROR: cacheState = R.string.cache_error; break;
			case PLAYING: cacheState = R.string.cache_playing; break;
			case STREAMING: cacheState = R.string.cache_streaming; break;
			case PAUSED: cacheState = R.string.cache_paused; break;
			case STOPPED: cacheState = R.string.cache_stopped; break;
			// NONE and any status not listed fall here and leave the cache label hidden.
			default: break;
		}
		holder.cacheState.setText(cacheState != 0 ? context.getString(cacheState) : "");
		holder.cacheState.setVisibility(cacheState != 0 ? View.VISIBLE : View.GONE);
	}

	/** One row. */
	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, state, cacheState;

		ViewHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.item_title);
			state = (TextView) view.findViewById(R.id.item_state);
			cacheState = (TextView) view.findViewById(R.id.item_cache_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row has left the
			// adapter, and it is passed on as is.
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onPlaylistCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
