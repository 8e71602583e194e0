/*
 * Shows one private conversation as a scrolling list of messages, drawing system messages, the
 * user's own messages and received messages with different backgrounds, avatars and controls. The
 * adapter owns its item list: setItems, addItem and removeItem change it and send the matching
 * RecyclerView notification, while markMessagesAsRead sets flags on the stored models and rebinds
 * those rows. Each row's three-dot button opens a popup, and the choice is passed to the
 * registered OnMessageClickListener. Copy is also handled here by putting the text on the
 * clipboard. The listener is optional, and each call to it is skipped when none is set.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

public class PrivateMessagesAdapter extends RecyclerView.Adapter<PrivateMessagesAdapter.ViewHolder> {

    private final Context context;
    /**
     * Filled only by copying from the lists given to setItems or by addItem, so a caller's list
     * can change without affecting what is shown; the model objects themselves are shared with the
     * caller.
     */
    private final List<PrivateMessageModel> items = new ArrayList<>();
    /**
     * May stay null; popup choices then do nothing beyond copying text.
     */
    private OnMessageClickListener listener;

    public interface OnMessageClickListener {
        void onReplyClick(PrivateMessageModel msg, int position);
        void onReportClick(PrivateMessageModel msg, int position);
        void onCopyClick(PrivateMessageModel msg, int position);
        void onDeleteClick(PrivateMessageModel msg, int position);
    }

    public PrivateMessagesAdapter(Context context) {
        this.context = context;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only asks RecyclerView to rebind the row; positions outside the list are ignored.
     */
    public void highlightItem(int position) {
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Sets is_read on each loaded message whose id is in messageIds and rebinds just those rows;
     * ids that match no loaded message are ignored. contains scans the id list for every item, so
     * the cost grows with items times ids.
     */
    public void markMessagesAsRead(List<Integer> messageIds) {
        for (int i = 0; i < items.size(); i++) {
            if (messageIds.contains(items.get(i).id)) {
                items.get(i).is_read = true;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces everything, and a null list leaves the adapter empty. A full refresh is sent
     * because old and new rows are not matched.
     */
    public void setItems(List<PrivateMessageModel> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItem(PrivateMessageModel msg) {
        if (msg == null) return;
        items.add(msg);
        // The message is always appended, so its position is the last index.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Returns null rather than throwing for a position outside the list.
     */
    public PrivateMessageModel getItemAtPosition(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_private_message, parent, false
        );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PrivateMessageModel msg = items.get(position);
        // The theme's text colour on every bind, which only a system message overrides, so a
        // recycled holder does not keep the grey.
        holder.tvMessage.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        // Each branch sets the sender name, background, avatar and menu-button visibility, and the
        // time visibility, so a holder recycled from another kind of message carries nothing over.
        if (msg.is_system) {
            holder.tvSenderName.setText("");
            holder.imgAvatar.setVisibility(View.GONE);
            holder.btnMore.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.GONE);
            holder.tvSubject.setVisibility(View.GONE);
            // استایل پیام سیستمی
            holder.layoutMessage.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            holder.tvMessage.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray));
        } else if (msg.is_sent_by_me) {
            holder.tvSenderName.setText("من");
            holder.layoutMessage.setBackgroundResource(R.drawable.bg_message_sent);
            holder.imgAvatar.setVisibility(View.GONE);
            holder.btnMore.setVisibility(View.VISIBLE);
            holder.tvTime.setVisibility(View.VISIBLE);
        } else {
            holder.tvSenderName.setText(msg.sender_name);
            holder.layoutMessage.setBackgroundResource(R.drawable.bg_message_received);
            holder.imgAvatar.setVisibility(View.VISIBLE);
            holder.btnMore.setVisibility(View.VISIBLE);
            holder.tvTime.setVisibility(View.VISIBLE);
        }



        // The subject appears only above the first message in the list and only when it is
        // non-empty. This test runs after the branches above, so it also decides the subject's
        // visibility for system messages.
        if (position == 0 && msg.subject != null && !msg.subject.isEmpty()) {
            holder.tvSubject.setVisibility(View.VISIBLE);
            holder.tvSubject.setText(msg.subject);
        } else {
            holder.tvSubject.setVisibility(View.GONE);
        }

        holder.tvMessage.setText(msg.message);
        holder.tvTime.setText(msg.created_at);

        // نمایش آواتر
        if (!msg.is_sent_by_me && !msg.is_system) {
            // Loaded only for received messages, with the fallback drawable shown while loading or
            // when the load fails; visibility is set again here to match the branches above.
            Glide.with(context)
                    .load(msg.sender_avatar)
                    .placeholder(R.drawable.user_svgrepo_com)
                    .error(R.drawable.user_svgrepo_com)
                    .circleCrop()
                    .into(holder.imgAvatar);
            holder.imgAvatar.setVisibility(View.VISIBLE);
        } else {
            holder.imgAvatar.setVisibility(View.GONE);
        }

        // منوی سه‌نقطه
        holder.btnMore.setOnClickListener(v -> showPopupMenu(v, msg, holder.getBindingAdapterPosition()));
    }

    /**
     * position comes from getBindingAdapterPosition at click time, so it reflects moves since
     * binding and is RecyclerView.NO_POSITION (-1) if the row is gone. msg is the model captured
     * when the row was bound.
     */
    private void showPopupMenu(View v, PrivateMessageModel msg, int position) {
        // Wrapping the context applies the MyPopupMenu style to this popup only.
        Context wrapper = new ContextThemeWrapper(context, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.inflate(R.menu.private_message_menu);

        // در پیام فرستاده شده توسط من، گزینه ریپورت غیرفعال می‌شود
        if (msg.is_sent_by_me) {
            popup.getMenu().findItem(R.id.action_report).setVisible(false);
            popup.getMenu().findItem(R.id.action_delete).setVisible(true);
            popup.getMenu().findItem(R.id.action_copy).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_report).setVisible(true);
            popup.getMenu().findItem(R.id.action_delete).setVisible(true);
            popup.getMenu().findItem(R.id.action_copy).setVisible(true);
        }

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_report) {
                if (listener != null) listener.onReportClick(msg, position);
                return true;
            } else if (id == R.id.action_copy) {
                // Copying happens here before the listener is told, so it works even when no
                // listener is set.
                copyToClipboard(msg.message);
                if (listener != null) listener.onCopyClick(msg, position);
                return true;
            } else if (id == R.id.action_delete) {
                if (listener != null) listener.onDeleteClick(msg, position);
                return true;
            }
            // Menu items other than the three handled are not consumed.
            return false;
        });

        popup.show();
    }

    private void copyToClipboard(String text) {
        UtilityMethods.copyText(text,context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse the references.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar;
        TextView tvSenderName;
        TextView tvSubject;
        TextView tvMessage;
        TextView tvTime;
        ImageView btnMore;
        View layoutMessage;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            tvSenderName = itemView.findViewById(R.id.tvSenderName);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            btnMore = itemView.findViewById(R.id.btnMore);
            layoutMessage = itemView.findViewById(R.id.layoutMessage);
        }
    }
}
