/*
 * Binds each playlist entry to an episode row. The row shows the title, the date (reformatted when
 * DateParser can read it) and the duration, plus a state label and saved position from the cache
 * manager. setPlaylist and setCacheManager refresh every row. With no playlist the list is empty,
 * and with no cache manager the label and position stay blank. Row taps and context-menu creation
 * go to the listeners along with the adapter position.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast's episodes: title, date, duration and, from the cache manager, the download or
 * play state and the saved position. A tap and a long press report the row index to the
 * listeners. The playlist and the cache manager may each be null.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

  public interface OnEpisodeClickListener {
    void onEpisodeClick(int index);
  }

  public interface OnEpisodeMenuClickListener {
    void onCreateEpisodeContextMenu(ContextMenu menu, int index);
  }

  private final Context context;
  private final OnEpisodeClickListener clickListener;
  private final OnEpisodeMenuClickListener menuListener;
  private Playlist playlist;
  private CacheManager cacheManager;

  public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeMenuClickListener menuListener,
      Playlist playlist, CacheManager cacheManager) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cacheManager = cacheManager;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public void setCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int index) {
    // Returns null when there is no playlist, and onBindViewHolder then leaves the row unbound.
    return playlist != null ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view is inflated with the adapter's context and not attached, because RecyclerView adds
    // it itself.
    return new EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(EpisodeViewHolder holder, int position) {
    AudioItem item = getItem(position);
    // An absent item returns early, so a recycled holder keeps whatever it last showed.
    if (item == null) {
      return;
    }
    holder.title.setText(item.title);
    String dateText = item.date != null ? item.date : "";
    // Empty text skips parsing. Text that DateParser cannot read is shown raw instead of as a
    // formatted date.
    Date date = dateText.length() > 0 ? DateParser.parse(dateText) : null;
    if (date != null) {
      dateText = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
    holder.date.setText(dateText);
    // The duration is in seconds; zero or a negative value shows nothing.
    holder.duration.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");

    // As on the episode screen, STOPPED and READY show no label.
    CharSequence status = "";
    String positionText = "";
    if (cacheManager != null) {
      CacheItem.CacheState state = cacheManager.getStatus(item.uri);
      // A null state also leaves the label empty.
      if (state != null && state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
        status = state.getLabel(context);
      }
      int progress = cacheManager.getProgress(item.uri);
      // Only positive positions are shown; 0 or a negative value leaves the field blank.
      if (progress > 0) {
        positionText = TimeFormatter.formatMillis(progress);
      }
    }
    // Both fields are always set, even to empty text, so a recycled row drops the previous
    // episode's text.
    holder.status.setText(status);
    holder.position.setText(positionText);
  }

  class EpisodeViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView date;
    final TextView position;
    final TextView duration;
    final TextView status;

    EpisodeViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.episode_title);
      date = (TextView) view.findViewById(R.id.episode_date);
      position = (TextView) view.findViewById(R.id.episode_position);
      duration = (TextView) view.findViewById(R.id.episode_duration);
      status = (TextView) view.findViewById(R.id.episode_status);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      if (clickListener != null) {
        // getAdapterPosition can return NO_POSITION (-1) while the row is being removed, and the
        // listener receives that value unchanged.
        clickListener.onEpisodeClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      if (menuListener != null) {
        // The listener gets the same position as for a tap, so it can add menu entries for that
        // episode.
        menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
      }
    }
  }
}
