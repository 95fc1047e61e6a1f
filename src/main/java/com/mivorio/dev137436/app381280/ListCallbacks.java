/*
 * Binds items-cursor rows to list rows through the activity's ItemBindingUtils. A tap on the row,
 * or on its share button, goes to the click or share listener with the cursor moved to that row.
 * The aspect ratio text is split once, in the constructor, and thumbnails are skipped entirely
 * when media is unsupported.
 */
package com.mivorio.dev137436.app381280;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The feed list's adapter: one row per item, with its thumbnail (when media is supported) at the
 * given aspect ratio ("width:height"), title, date and summary, and a share button.
 */
public class ListCallbacks extends FeedItemAdapter<ListCallbacks.ItemHolder> {

    private final MivorioRecyclerActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean mediaSupported;
    private final int widthRatio;
    private final int heightRatio;

    public ListCallbacks(MivorioRecyclerActivity activity, ItemClickListener clickListener, ItemShareListener shareListener,
            boolean mediaSupported, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.mediaSupported = mediaSupported;
        // For example, "16:9" gives 16 and 9. Text without a colon, or with non-numeric parts,
        // throws here.
        String[] ratio = aspectRatio.split(":");
        widthRatio = Integer.parseInt(ratio[0]);
        heightRatio = Integer.parseInt(ratio[1]);
    }

    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;
        final TextView date;
        final TextView summary;

        ItemHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            summary = (TextView) view.findViewById(R.id.summary);
            view.setOnClickListener(this);
            // The holder handles both the row and the share button, and onClick tells them apart
            // by view id.
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Cursor cursor = getCursorAt(position);
            // A removed row gives no cursor, so the tap is dropped.
            if (cursor == null) {
                return;
            }
            if (view.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Positions below getItemCount always move successfully, so the cursor is used without a
        // null check. A missing column throws.
        Cursor cursor = getCursorAt(position);
        // The binding helper is looked up from the activity on every bind.
        ItemBindingUtils binding = activity.getItemBindingUtils();
        // When media is unsupported, a null URL is passed, which hides the thumbnail.
        binding.bindImage(holder.thumb, mediaSupported ? cursor.getString(cursor.getColumnIndexOrThrow("thumb")) : null,
                widthRatio, heightRatio);
        binding.bindText(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        binding.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        binding.bindText(holder.summary, cursor.getString(cursor.getColumnIndexOrThrow("summary")));
    }
}
