/*
 * Feeds a list view of comments kept sorted by Comment's natural order and drives paging. When the
 * row at position 4 is drawn and no load is running or pending, it appends a placeholder "loading"
 * comment and asks the callback for more. No further request fires until
 * setLoadMoreRequested(false) is called, and the placeholder stays until removeLoadingItem. Rows
 * reuse views through a ViewHolder. Each row shows either the loading layout or the creator, date,
 * decoded text and a delete button that switches to a progress bar and reports the ID to the
 * callback.
 */
package com.vellevio.workplace.core.preview.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.vellevio.android.httplibrary.request.comments.Comment;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {

    private final String TAG = GenericUtils.getClassSimpleName(CommentsAdapter.class);

    private final LayoutInflater inflater;

    // CCSCallback for buttons in the comments view
    private final CommentOperationCallback callback;

    // Comment list
    private List<Comment> comments = new ArrayList<>();

    // Comment item to retrieve more messages
    private final Comment loadingItem;

    // Indicate if loading comments is running
    private boolean loading = false;

    // Indicate if more comments have been requested
    private boolean loadMoreRequested = false;
    /**
     * Seconds since the epoch, refreshed on every setComments or appendComments call, including
     * calls with a null list.
     */
    private long lastUpdateTime;

    /**
     * Zero-based row position whose drawing triggers loading more.
     */
    private static final int LOAD_MORE_THRESHOLD = 4;

    public CommentsAdapter(Context context, List<Comment> comments, CommentOperationCallback callback) {
        setComments(comments);
        this.callback = callback;
        this.deleteIconHeight = context.getResources().getDrawable(R.drawable.delete_comment)
                .getIntrinsicHeight();

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The placeholder is marked by ID "-1", which getCommentIds skips; contains and equals
        // checks against it rely on Comment's equals.
        loadingItem = new Comment();
        loadingItem.setCommentId("-1");
        loadingItem.setCreated(-1);
    }

    private void updateTimestamp() {
        this.lastUpdateTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Adds to the current list and re-sorts it in place, so the placeholder ends up wherever
     * Comment's ordering puts it.
     */
    public void appendComments(List<Comment> comments) {
        updateTimestamp();
        if (comments != null) {
            this.comments.addAll(comments);
            if (this.comments != null) {
                Collections.sort(this.comments);
            }
        }
    }

    /**
     * Keeps the given list object itself and sorts it in place, so the caller's list changes order
     * too; a null argument leaves the old list but still updates the timestamp.
     */
    public void setComments(List<Comment> comments) {
        updateTimestamp();
        if(comments != null) {
            this.comments = comments;
            if (this.comments != null) {
                Collections.sort(this.comments);
            }
        }
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Collects IDs of all real comments, leaving out the placeholder's "-1".
     */
    public ArrayList<String> getCommentIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Comment c : comments) {
            if (!(c.getCommentId().equals("-1"))) {
                ids.add(c.getCommentId());
            }
        }
        return ids;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isLoadMoreRequested() {
        return loadMoreRequested;
    }

    /**
     * Only removes the placeholder; it does not call notifyDataSetChanged, so the caller must
     * refresh the view.
     */
    public void removeLoadingItem() {
        if(comments.contains(loadingItem)) {
            comments.remove(loadingItem);
        }
    }

    @Override
    public int getCount() {
        if (comments != null) {
            return comments.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private final int deleteIconHeight;

    static class ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView date;
        TextView commentText;
        ImageView deleteIcon;
        ProgressBar deleteProgress;
        ViewSwitcher viewSwitcher;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Check if we have to load more comments
        checkLoadMore(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cmt_list_item, parent, false);
            holder = new ViewHolder();
            holder.viewSwitcher = (ViewSwitcher) convertView.findViewById(R.id.vs_comment_item);
            holder.userImage = (ImageView) convertView.findViewById(R.id.iv_user_image);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete_cmt);
            holder.deleteProgress = (ProgressBar) convertView.findViewById(R.id.cmt_pb_delete_comment);
            convertView.setTag(holder);
        } else {
            // Reset layout info
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may still show the loading view, an earlier avatar or a
            // pending-delete state from its previous item, so these are reset before binding.
            holder.viewSwitcher.setDisplayedChild(0);
            holder.userImage.setImageResource(R.drawable.tmd_default_icon);
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setClickable(true);
            holder.deleteProgress.setVisibility(View.INVISIBLE);
        }

        Comment item = (Comment) getItem(position);

        // Set Data: a loading item?
        if(item.equals(loadingItem)) {
            // Child 1 of the switcher is the loading layout, and child 0 the normal comment row.
            holder.viewSwitcher.setDisplayedChild(1);
        } else {
            holder.userName.setText(item.getCreator());
            holder.date.setText(formatDate(item.getCreated()));
            holder.commentText.setText(item.getCommentBase64Decoded());

            final String commentId = item.getCommentId();
            final ViewHolder rowHolder = holder;
            // Restores the progress state on recycled or redrawn rows while the callback still
            // reports a delete for this ID as pending.
            if (callback.isCommentDeletePending(commentId)) {
                holder.deleteIcon.setVisibility(View.INVISIBLE);
                holder.deleteProgress.setVisibility(View.VISIBLE);
            }
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows progress at once; the row returns to normal only when it is redrawn
                    // after the callback stops reporting the delete as pending.
                    rowHolder.deleteIcon.setVisibility(View.INVISIBLE);
                    rowHolder.deleteProgress.setVisibility(View.VISIBLE);
                    callback.onCommentDeleted(commentId);
                }
            });
        }

        return convertView;
    }

    /**
     * Check if more comments have to be loaded
     */
    private void checkLoadMore(int position) {
        Logz.logDebug(TAG, "Position: " + position);

        // Fires only at exactly position 4, and only once until loadMoreRequested is reset, so
        // scrolling back and forth does not repeat the request.
        if (position == LOAD_MORE_THRESHOLD && !loading && !loadMoreRequested) {
            addLoadingItem();
            this.loadMoreRequested = true;
            callback.onLoadMore();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoadMoreRequested(boolean loadMoreRequested) {
        this.loadMoreRequested = loadMoreRequested;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void addLoadingItem() {
        // Add loading comment if not already present
        if(!comments.contains(loadingItem)) {
            List<Comment> loadingComment = new ArrayList<>();
            loadingComment.add(loadingItem);
            appendComments(loadingComment);

            // Update the view
            notifyDataSetChanged();
        }
    }

    /**
     * Takes seconds and multiplies by 1000 for Date's milliseconds, so 1,000 s becomes 1,000,000
     * ms; the formatter uses the default locale and time zone.
     */
    private String formatDate(long timestampInSeconds) {
        Date date = new Date(timestampInSeconds * 1000);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");
        return dateFormatter.format(date);
    }
}
