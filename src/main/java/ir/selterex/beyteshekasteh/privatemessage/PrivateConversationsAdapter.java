/*
 * The adapter keeps its own list. setItems replaces it and redraws every row, addItems appends and
 * notifies only the new range, and removeItemAt drops one row after a bounds check. Each listener
 * is optional and may be set at any time, and an event with no listener does nothing. Avatars load
 * through Glide with a circular crop and the same drawable for placeholder and error.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conversation list: the other user's avatar and name and the last message, already
 * decrypted by the screen. Each row reports taps, long presses, delete and avatar taps with its
 * adapter position.
 */
public class PrivateConversationsAdapter extends RecyclerView.Adapter<PrivateConversationsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(PrivateConversationModel conversation);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(PrivateConversationModel conversation, int position);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(PrivateConversationModel conversation, int position);
    }

    public interface OnProfileImageClickListener {
        void onProfileImageClick(PrivateConversationModel conversation, int position);
    }

    private final Context context;
    /**
     * Filled by copying elements in, so later changes to a caller's list are not seen.
     */
    private final List<PrivateConversationModel> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemDeleteListener onItemDeleteListener;
    private OnProfileImageClickListener onProfileImageClickListener;

    public PrivateConversationsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<PrivateConversationModel> newItems) {
        items.clear();
        // A null list throws from addAll.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItems(List<PrivateConversationModel> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // Example: 10 rows plus 5 new ones notifies positions 10 to 14.
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItemAt(int position) {
        // Out-of-range positions are ignored, including the -1 a row reports once it is no longer
        // bound.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.onItemDeleteListener = listener;
    }

    public void setOnProfileImageClickListener(OnProfileImageClickListener listener) {
        this.onProfileImageClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_private_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PrivateConversationModel conversation = items.get(position);
        holder.tvName.setText(conversation.other_user_name);
        holder.tvLastMessage.setText(conversation.last_message);
        Glide.with(context)
                .load(conversation.other_user_avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(holder.imgAvatar);

        // The position is read when the event happens, so a row moved by a removal reports where
        // it is now.
        holder.itemView.setOnClickListener(v -> {
            // Only the item is passed, with no position.
            if (onItemClickListener != null) onItemClickListener.onItemClick(conversation);
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed when nobody listens.
            if (onItemLongClickListener == null) return false;
            // May be RecyclerView.NO_POSITION (-1) while the row is being removed, which
            // removeItemAt ignores.
            onItemLongClickListener.onItemLongClick(conversation, holder.getBindingAdapterPosition());
            return true;
        });
        holder.btnDelete.setOnClickListener(v -> {
            if (onItemDeleteListener != null)
                onItemDeleteListener.onItemDelete(conversation, holder.getBindingAdapterPosition());
        });
        holder.imgAvatar.setOnClickListener(v -> {
            if (onProfileImageClickListener != null)
                onProfileImageClickListener.onProfileImageClick(conversation, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once so binding can reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar;
        TextView tvName;
        TextView tvLastMessage;
        ImageButton btnDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            tvName = itemView.findViewById(R.id.tvName);
            tvLastMessage = itemView.findViewById(R.id.tvLastMessage);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
