/*
 * Shows a Playlist in a RecyclerView, one row per track with its title and description, and marks
 * the row whose index equals playlist.currentIndex() with the current_row color and a visible play
 * icon. Taps and context-menu creation are passed on, with the row's bound position, to the two
 * listeners the constructor receives. setPlaylist swaps the data and redraws every row; a null
 * playlist counts as zero rows.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** The track list: one row a track, the current one marked; taps and long presses go to the screen. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the owner fill the menu of a long-pressed row; the position tells which track it is.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItemCount reports as an
     * empty list.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist (or the same one after it changed). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds all rows, which also moves the highlight when only the
        // current index changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // currentIndex is -1 when no row is current, so no row matches and none is highlighted.
        boolean current = position == playlist.currentIndex();
        // Both branches set a color because holders are recycled: a reused row that was current
        // must lose its highlight.
        holder.itemView.setBackgroundColor(current
                ? context.getResources().getColor(R.color.current_row) : Color.TRANSPARENT);
        holder.icon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        // INVISIBLE rather than GONE keeps the icon's space in the row's layout.
        holder.icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the position captured when this row was bound.
                clickListener.onTrackClick(position);
            }
        });
        // A long press opens this menu; the activity's onContextItemSelected gets the choice.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Looks up the three child views once per inflated row, so binding only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
        }
    }
}
