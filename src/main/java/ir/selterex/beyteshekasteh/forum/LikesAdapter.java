/*
 * Shows the users who liked a message, each with name, like time and a round avatar loaded by
 * Glide, and reports row taps to an optional listener. The adapter owns its list, so callers
 * change it only through setItems, addItems and clear, which each notify the view.
 */
package ir.selterex.beyteshekasteh.forum;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;

import java.util.ArrayList;
import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {
    private final List<LikeUser> items = new ArrayList<>();

    public void setOnUserClickListener(OnUserClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the owned list, so later changes to newItems do not show; null leaves the list
     * empty.
     */
    public void setItems(List<LikeUser> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Notifies only the appended range, so rows already shown keep their state; more is used
     * without a null check.
     */
    public void addItems(List<LikeUser> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_like_user, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int position) {
        LikeUser u = items.get(position);
        h.txtName.setText(u.name != null ? "\u202B" + u.name +"\u202C" : "-"); // right-to-left embedding around the name
        h.txtLikedAt.setText(u.liked_at);
        // The same drawable serves as placeholder and error image, so a missing or failed avatar
        // shows the default icon.
        Glide.with(h.itemView.getContext())
                .load(u.avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(h.imgAvatar);
        // Set on every bind so a recycled row reports the user it now shows; the listener is read
        // at tap time, so setting it later still applies.
        h.itemView.setOnClickListener(view -> {
            if (listener != null)
                listener.onUserClick(u.user_id, u.name, u.avatar);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnUserClickListener {
        void onUserClick(int userId, String name, String avatar);
    }

    private OnUserClickListener listener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar;
        TextView txtName;
        TextView txtLikedAt;
        ViewHolder(View v) {
            super(v);
            imgAvatar = v.findViewById(R.id.imgAvatar);
            txtName = v.findViewById(R.id.txtName);
            txtLikedAt = v.findViewById(R.id.txtLikedAt);
        }
    }
}
