/*
 * Binds the tracks of a Playlist to recycled rows of a RecyclerView. getItemCount and getItem read
 * the current playlist, onCreateViewHolder inflates a row and attaches its tap and long-press
 * listeners once, and onBindViewHolder fills the title, description and state icon for each
 * position. The playlist is the only state that changes: setPlaylist swaps it and has every row
 * rebound. The listeners look up the row's position through the holder when the event happens, so
 * a reused or moved row still reports its current track. A null listener or a missing view is
 * skipped rather than used.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. A tap on a row selects its track, a long press
 * opens a context menu that the screen fills, and the playlist's current track is marked with the
 * player's state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface ItemSelectionListener {
        /**
         * @param index the position of the tapped track in the playlist
         */
        void onPlaylistItemSelected(int index);
    }

    /**
     * Fills the context menu of a long-pressed row. The choice goes to the activity's
     * onContextItemSelected.
     */
    public interface ContextMenuListener {
        /**
         * @param menu the menu to fill; an empty menu is not shown
         * @param index the position of the pressed track in the playlist
         */
        void onCreatePlaylistContextMenu(ContextMenu menu, int index);
    }

    /**
     * The views of one row: the layout's @id/row_title, @id/row_description and @id/row_state.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Any of these is null when the row layout lacks that id, so onBindViewHolder checks each
         * before use.
         */
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemSelectionListener selectionListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row, and the three ids of RowHolder are looked up in it.
     */
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist replaces it; null means an empty list.
     */
    private Playlist playlist;

    /**
     * @param context the screen showing the list
     * @param selectionListener told about taps
     * @param contextMenuListener fills the context menus
     * @param playlist the tracks to show; null shows none
     * @param rowLayoutId layout of a row
     */
    public PlaylistAdapter(Context context, ItemSelectionListener selectionListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, or none for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the new playlist may differ in size and in every position.
        notifyDataSetChanged();
    }

    /**
     * @param index a position in the playlist
     * @return the track at that position, or null if there is no playlist or no such position
     */
    public AudioItem getItem(int index) {
        // Checking both null and range lets onBindViewHolder pass any position and treat null as a
        // missing track.
        if (playlist == null || !playlist.isValidIndex(index))
            return null;
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        final RowHolder holder = new RowHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, not at bind time, because the holder is reused for other
                // positions; NO_POSITION means the row's data changed and is not yet laid out
                // again, so the tap is dropped.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && selectionListener != null)
                    selectionListener.onPlaylistItemSelected(index);
            }
        });

        // Setting this listener also makes the row long-clickable, and a long press then opens
        // the context menu.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as for taps; with NO_POSITION or no listener the menu stays empty
                // and is not shown.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && contextMenuListener != null)
                    contextMenuListener.onCreatePlaylistContextMenu(menu, index);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);

        // A missing item or an empty title shows the track_has_no_title string, so the view never
        // keeps a recycled row's title.
        String title = (item != null) ? item.title : null;
        if (holder.titleView != null) {
            if (title != null && title.length() > 0)
                holder.titleView.setText(title);
            else
                holder.titleView.setText(R.string.track_has_no_title);
        }

        String description = (item != null) ? item.description : null;
        if (holder.descriptionView != null) {
            // Both branches set text and visibility, because a recycled holder may still carry the
            // previous track's description.
            if (description != null && description.length() > 0) {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setText(null);
                holder.descriptionView.setVisibility(View.GONE);
            }
        }

        if (holder.stateView != null) {
            // Null hides the icon, Paused shows ic_pause, and any other state shows ic_play. For
            // example, current index 3 with state Paused puts ic_pause on row 3 and hides the icon
            // on every other row.
            AudioService.PlayerState state = getCurrentState(position);
            if (state == null) {
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.stateView.setImageResource((state == AudioService.PlayerState.Paused) ? R.drawable.ic_pause : R.drawable.ic_play);
                holder.stateView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @return the player's state if the track at this position is the playlist's current one and
     *         the player is not stopped; otherwise null
     */
    private AudioService.PlayerState getCurrentState(int position) {
        // Adapter positions equal playlist indices, because getItem maps them one to one, so only
        // the current track's row passes this check.
        if (playlist == null || playlist.getCurrentIndex() != position)
            return null;

        // Read from the playlist on each bind, so a change of the player's state shows only after
        // the row is bound again.
        AudioService.PlayerState state = playlist.playerState;
        if (state == null || state == AudioService.PlayerState.Stopped)
            return null;
        return state;
    }
}
