package com.syleren.enginecarsound;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in item order, one row each: title, description and a mark on the
 * current track. Row positions are the playlist's item indexes.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int layoutId;
    private Playlist playlist;

    /** @param layoutId a row layout with the views row_title, row_description and row_current */
    public PlaylistAdapter(Context context, Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /** The AudioItem at this position, or null. */
    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
        AudioItem item = (AudioItem) getItem(position);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        View current = row.findViewById(R.id.row_current);
        String descriptionText = item == null ? "" : item.getDescription();
        title.setText(item == null ? "" : item.getTitle());
        description.setText(descriptionText);
        description.setVisibility(descriptionText.length() == 0 ? View.GONE : View.VISIBLE);
        current.setVisibility(playlist != null && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
