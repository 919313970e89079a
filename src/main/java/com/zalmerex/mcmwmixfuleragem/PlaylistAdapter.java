/*
 * Feeds a RecyclerView from a Playlist that can be replaced at any time, and reads a missing
 * playlist as empty. Each row is inflated from the layout id given at construction and bound with
 * its track's title and description. Taps and context-menu requests go to the two listeners with
 * the row's position at the moment the user acts.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per track in the screen's row layout (title and
 * description, the current track marked); a tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the two text views once per inflated row, so rebinding a recycled row needs no view
     * search.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            description = (TextView)itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItemCount reads as zero
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is redrawn, since nothing tells which tracks changed between the old and new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or when the playlist rejects the index.
     */
    public AudioItem getItem(int index) {
        return ((playlist != null) && (playlist.isValidIndex(index))) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row its layout params.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set both ways on each bind because holders are reused; otherwise a recycled row would
        // keep an old current-track mark.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        // The position is read when the tap happens, not captured from this bind, so a row that
        // has moved since binding reports where it is now.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
    }
}
