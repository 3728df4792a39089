/*
 * Every getView call rebuilds the whole row from the playlist. A change to the current index, the
 * player state or the cache therefore needs a redraw, and setPlaylist triggers one itself.
 * Positions are places in play order and go straight to Playlist.getItem and isCurrentIndex. Cache
 * marks come from whichever of four screen types the adapter's context is; any other context shows
 * no mark.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// The rows of a player screen: the playlist's items in play order, the current one marked with
// the player state, and a mark on tracks whose file is cached.
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutResId;
    /**
     * May be null: getCount then reports no rows, so getView is not asked for any.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the list keeps drawing the old playlist's rows and count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow play order and change after a shuffle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps the previous item's text, icon and visibility, so each view below is
        // set on every call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        TextView title = (TextView) row.findViewById(R.id.row_title);
        title.setText(TextUtils.isEmpty(item.getTitle())
                ? context.getString(R.string.track_has_no_title) : item.getTitle());
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        ImageView state = (ImageView) row.findViewById(R.id.row_state);
        PlayerState playerState = playlist.getPlayerState();
        // Preparing shows the same play icon as Playing; Stopped and non-current rows get no icon.
        if (current && (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)) {
            state.setImageResource(android.R.drawable.ic_media_play);
        } else if (current && playerState == PlayerState.Paused) {
            state.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            state.setImageDrawable(null);
        }

        row.findViewById(R.id.row_cached).setVisibility(
                isCached(item.getLocation()) ? View.VISIBLE : View.GONE);
        return row;
    }

    // Asks the screen showing the rows whether the track's file is in the cache.
    private boolean isCached(String location) {
        // Each screen type exposes its own cache check; Audio68055 names it isTrackCached.
        if (context instanceof Audio68050) return ((Audio68050) context).isCached(location);
        if (context instanceof Audio68055) return ((Audio68055) context).isTrackCached(location);
        if (context instanceof Audio71711) return ((Audio71711) context).isCached(location);
        if (context instanceof Audio68052) return ((Audio68052) context).isCached(location);
        return false;
    }
}
