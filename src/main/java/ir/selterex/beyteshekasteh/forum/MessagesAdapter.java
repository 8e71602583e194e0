/*
 * Feeds a RecyclerView with forum messages and one placeholder row. With no messages, that row
 * shows either an empty notice or a loading indicator. During paging, a loading row trails the
 * messages. Callers fill the list with setItems, addItems and clear, and toggle the loading row
 * with showLoading and hideLoading; getItemCount and getItemViewType work out the rows from the
 * list size and the isLoadingAdded flag. Binding picks a reply or plain layout, tints nested
 * replies by depth and passes taps to an OnMessageClickListener. Premium avatars get a rotating
 * border animator kept on each ItemViewHolder, which is paused, resumed and cancelled along with
 * the view's attach and recycle callbacks.
 */
package ir.selterex.beyteshekasteh.forum;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and used by onCreateViewHolder; the loading and
     * empty types fill the trailing row or the only row.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_EMPTY = 2;

    // Used when the message is a reply to another message
    private static final int VIEW_TYPE_ITEM_REPLY = 3;

    /**
     * Message rows in display order; adapter position n maps to items.get(n) for every n below
     * items.size().
     */
    private final List<MessageModel> items = new ArrayList<>();
    /**
     * True while a loading row is shown; it adds one row after the messages, or takes the empty
     * row's place when there are none.
     */
    private boolean isLoadingAdded = false;

    /**
     * May be null; every click handler checks it before calling.
     */
    private OnMessageClickListener listener;

    public interface OnMessageClickListener {
        void onReportClick(MessageModel item, int position);
        void onCopyClick(MessageModel item, int position);
        void onLikeClick(MessageModel item, int position);
        void onLikesClick(MessageModel item, int position);
        void onOpenUrlClick(MessageModel item, int position);
        void onReplyClick(MessageModel item, int position);
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the new like state into the stored model and rebinds only that row; out-of-range
     * positions, such as the loading row's index, are ignored without error.
     */
    public void updateLikeStatus(int position, boolean isLiked, int newLikesCount) {
        if (position >= 0 && position < items.size()) {
            items.get(position).is_liked = isLiked;
            items.get(position).likes_count = newLikesCount;
            notifyItemChanged(position);
        }
    }

    /**
     * Appends only items that contains (equals) does not already find, so a repeated item is
     * skipped; each check scans the whole list. Unlike setItems, a null argument is not accepted.
     */
    public void addItems(List<MessageModel> newItems) {
        for (MessageModel item : newItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        // Rebinds every row, including the loading row if one is shown.
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list; null counts as empty, which leaves only the empty or loading row.
     * isLoadingAdded is left unchanged.
     */
    public void setItems(List<MessageModel> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves isLoadingAdded as it is, so the single remaining row is the loading row if one was
     * shown, otherwise the empty row.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void showLoading() {
        if (!isLoadingAdded) {
            isLoadingAdded = true;
            // The loading row sits just past the last message, so its position equals items.size()
            // at the moment it is added. With no messages it takes the place of the empty row.
            if (items.isEmpty()) notifyItemChanged(0);
            else notifyItemInserted(items.size());
        }
    }

    public void hideLoading() {
        if (isLoadingAdded) {
            isLoadingAdded = false;
            // Uses the same index as showLoading, so items must not change size between
            // showLoading and hideLoading or the removal notice points at the wrong row. With no
            // messages the empty row comes back in its place.
            if (items.isEmpty()) notifyItemChanged(0);
            else notifyItemRemoved(items.size());
        }
    }

    /**
     * Counts messages only, unlike getItemCount, which always reports at least one row for the
     * placeholder.
     */
    public int getRealItemCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        // Example: no messages gives 1 row (empty or loading); 20 messages with loading gives 21;
        // without loading, 20.
        if (items.isEmpty()) return 1;
        return items.size() + (isLoadingAdded ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With no messages, position 0 is the only row, so the flag alone decides its type.
        if (items.isEmpty()) {
            return isLoadingAdded ? VIEW_TYPE_LOADING : VIEW_TYPE_EMPTY;
        }

        // The loading row sits at index items.size(), one past the last message.
        if (isLoadingAdded && position == items.size()) {
            return VIEW_TYPE_LOADING;
        }

        // Check if the item is a reply
        if (items.get(position).reply_to_message_id != null &&
                items.get(position).reply_to_message_id > 0) {
            // Reached only when reply_to_message_id is a positive id; a null, zero or negative id
            // falls through to the plain type.
            return VIEW_TYPE_ITEM_REPLY;
        }

        // Default to normal item
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both message types build an ItemViewHolder and differ only in the inflated layout; the
        // null check on txtTitle during binding allows a layout that lacks that view.
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false));
        } else if (viewType == VIEW_TYPE_EMPTY) {
            return new EmptyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty_message, parent, false));
        }

        // Replies use their own layout
        else if (viewType == VIEW_TYPE_ITEM_REPLY) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_reply, parent, false));
        }

        // Default to normal item ViewHolder
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false));
    }
    /**
     * Maps reply depth to a card drawable: 2 and 4 share one drawable, 3 and 5 share another, and
     * every other depth, including 0, 1 and anything above 5, gets the base reply card. Example:
     * depth 6 returns bg_card_msg_reply.
     */
    public Drawable getDepthBackground(int depth, Context ctx){
        if (depth == 2)
            return ctx.getDrawable(R.drawable.bg_card_msg_reply2);
        if (depth == 3)
            return ctx.getDrawable(R.drawable.bg_card_msg_reply3);
        if (depth == 4)
            return ctx.getDrawable(R.drawable.bg_card_msg_reply2);
        if (depth == 5)
            return ctx.getDrawable(R.drawable.bg_card_msg_reply3);
        return ctx.getDrawable(R.drawable.bg_card_msg_reply);

    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only message and empty rows are bound; loading holders stay as created.
        if (holder instanceof ItemViewHolder) {
            // The click lambdas below capture this bind-time position, not a live lookup, so
            // callbacks receive the index the row had when it was last bound.
            final MessageModel item = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Set depth based on reply status
            int depth = Math.max(0, item.depth);
            if (depth == 0 && item.reply_to_message_id != null && item.reply_to_message_id > 0) {
                depth = 1; // Replies count as at least depth 1
            }

            // Example: item.depth 3 picks bg_card_msg_reply3; depth 1 or 0 falls to the else
            // branch.
            if (depth > 1) {
                holder.itemView.setBackground(getDepthBackground(item.depth, holder.itemView.getContext()));
            } else {
                // A shallower row takes its layout's own card, so a recycled view does not keep a
                // deeper row's.
                holder.itemView.setBackgroundResource(holder.getItemViewType() == VIEW_TYPE_ITEM_REPLY ? R.drawable.bg_card_msg_reply : R.drawable.profile_field_bg);
            }

            // Any reply row, depth 1 or more, is drawn slightly translucent; top-level rows are
            // reset to full opacity so a recycled view does not keep a reply's alpha.
            holder.itemView.setAlpha(depth > 0 ? 0.98f : 1.0f);

            // The header names both people only when the replied-to author has a non-empty name,
            // and the format string receives item.name first, then reply_to.name; otherwise only
            // the author's name is shown.
            if (item.reply_to != null && item.reply_to.name != null && !item.reply_to.name.isEmpty()) {
                String header = String.format(Locale.getDefault(),
                        holder.itemView.getContext().getString(R.string.response_to), item.name, item.reply_to.name);
                // Wrap in RLE/PDF for correct RTL rendering
                String rtl = "\u202B" + header + "\u202C";
                itemHolder.txtUsername.setText(rtl);
            } else {
                itemHolder.txtUsername.setText(item.name);
            }

            // Listeners are replaced on every bind, so a recycled view never fires for the message
            // it showed before.
            itemHolder.moreAction.setOnClickListener(v -> {
                showPopupMenu(v, item, position);
            });

            itemHolder.replyAction.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onReplyClick(item, position);
                }
            });

            // replyInfo is always hidden and emptied here; nothing in this adapter makes it
            // visible.
            itemHolder.txtCreatedAt.setText(item.created_at);
            itemHolder.txtReplyInfo.setVisibility(View.GONE);
            itemHolder.txtReplyInfo.setText("");

            // Only show the main title if it's NOT a reply.
            if (itemHolder.txtTitle != null) {
                if (item.reply_to_message_id == null || item.reply_to_message_id == 0) {
                    // A blank or whitespace-only title hides the view instead of leaving an empty
                    // gap.
                    if (item.title == null || item.title.trim().isEmpty()) {
                        itemHolder.txtTitle.setVisibility(View.GONE);
                    } else {
                        itemHolder.txtTitle.setText(item.title);
                        itemHolder.txtTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    // It IS a reply, so hide the main title
                    itemHolder.txtTitle.setVisibility(View.GONE);
                }
            }

            itemHolder.txtContent.setText(item.content);
            itemHolder.txtLikesCount.setText(String.valueOf(item.likes_count));

            // The icon follows is_liked only; the tap handler does not flip it, since
            // updateLikeStatus changes the model and rebinds the row.
            if (item.is_liked) {
                itemHolder.imgLikeIcon.setImageResource(R.drawable.ic_heart_filled);
            } else {
                itemHolder.imgLikeIcon.setImageResource(R.drawable.ic_heart_outline);
            }

            itemHolder.imgLikeIcon.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLikeClick(item, position);
                }
            });
            itemHolder.replyCount.setText(String.valueOf(item.replies_count));
            // Premium rows start or keep the border animation and drop the avatar padding; other
            // rows stop it and restore a padding of 2, which setPadding takes in pixels, not dp.
            // Both branches run on every bind, so a recycled holder never keeps the other state.
            if (item.isPremiumUser) {
                startPremiumBorderAnimation(itemHolder);
                itemHolder.imgAvatar.setPadding(0, 0, 0, 0);
            } else {
                stopPremiumBorderAnimation(itemHolder);
                itemHolder.imgAvatar.setPadding(2, 2, 2, 2);
            }
            // Glide binds the load to the avatar view, and a failed load shows the same generic
            // user icon as the placeholder.
            Glide.with(holder.itemView.getContext())
                    .load(item.avatar)
                    .placeholder(R.drawable.user_svgrepo_com)
                    .error(R.drawable.user_svgrepo_com)
                    .circleCrop()
                    .into(itemHolder.imgAvatar);
            itemHolder.imgAvatar.setOnClickListener(v -> {
                // Tapping the avatar opens the image bottom sheet with the avatar URL, user id and
                // name.
                UtilityMethods.showImageBottomSheet(v.getContext(), item.avatar,item.user_id, item.name);
            });
            itemHolder.txtLikesCount.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLikesClick(item, position);
                }
            });

        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).txtEmptyMessage.setText(R.string.no_messages);
        }
        // LoadingViewHolder doesn't need binding
    }

    /**
     * Builds a fresh themed menu on each tap. Copy is always shown, report is hidden for the
     * user's own messages, and open_url appears only on top-level messages whose show_in_mahfel is
     * true.
     */
    private void showPopupMenu(View v, MessageModel item, int position) {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(v.getContext(), R.style.MyPopupMenu);
        PopupMenu popupMenu = new PopupMenu(contextWrapper, v);
        popupMenu.inflate(R.menu.mahfel_item_menu);

        popupMenu.getMenu().findItem(R.id.copy).setVisible(true);
        popupMenu.getMenu().findItem(R.id.report).setVisible(true);
        popupMenu.getMenu().findItem(R.id.open_url).setVisible(false); // Default to hidden

        // Own messages can't be reported
        if (item.is_sent_by_me)
            popupMenu.getMenu().findItem(R.id.report).setVisible(false);
        if (item.reply_to_message_id != null && item.reply_to_message_id != 0) {
            // It IS a reply, hide the "Open in Mahfel" option
            popupMenu.getMenu().findItem(R.id.open_url).setVisible(false);
        } else {
            // It is a parent, show the option only if show_in_mahfel is true
            popupMenu.getMenu().findItem(R.id.open_url).setVisible(item.show_in_mahfel);
        }

        // Each handled item returns true to consume the click. Copy and open_url do their work
        // here before telling the listener, while report is left entirely to the listener.
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.report) {
                if (listener != null) {
                    listener.onReportClick(item, position);
                }
                return true;
            } else if (id == R.id.copy) {
                UtilityMethods.copyText(item.content, v.getContext());
                if (listener != null) {
                    listener.onCopyClick(item, position);
                }
                return true;
            } else if (id == R.id.open_url) {
                // Example: a message with id 42 opens BASE_URL followed by "/mahfel/42".
                UtilityMethods.openUrl(RetrofitClient.BASE_URL + "/mahfel/" + item.id, v.getContext());
                if (listener != null) {
                    listener.onOpenUrlClick(item, position);
                }
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.625 gives 7.875 + 0.5 = 8.375, truncated to
     * 8.
     */
    private int dpToPx(View view, int dp) {
        float density = view.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void startPremiumBorderAnimation(ItemViewHolder holder) {
        // Reuses an animator that is already running and only makes the border visible, so
        // rebinding a premium row does not stack animators.
        if (holder.borderAnimator != null && holder.borderAnimator.isRunning()) {
            holder.imgPremiumBorder.setVisibility(View.VISIBLE);
            return;
        }
        holder.imgPremiumBorder.setVisibility(View.VISIBLE);
        Animator animator = AnimatorInflater.loadAnimator(holder.imgAvatar.getContext(), R.animator.rotate_border_anim);
        animator.setTarget(holder.imgPremiumBorder);
        animator.start();
        // The cast throws ClassCastException unless the animator resource inflates to an
        // ObjectAnimator. The animator is kept on the holder so the recycle and attach callbacks
        // can stop, pause or resume it.
        holder.borderAnimator = (ObjectAnimator) animator;
    }

    /**
     * Cancels and drops the animator, then hides the border and resets its rotation, so a reused
     * holder starts from 0 degrees.
     */
    private void stopPremiumBorderAnimation(ItemViewHolder holder) {
        if (holder.borderAnimator != null) {
            holder.borderAnimator.cancel();
            holder.borderAnimator = null;
        }
        holder.imgPremiumBorder.setVisibility(View.GONE);
        holder.imgPremiumBorder.setRotation(0f);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (itemHolder.borderAnimator != null) {
                stopPremiumBorderAnimation(itemHolder);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (itemHolder.borderAnimator != null) {
                itemHolder.borderAnimator.pause();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Resumes only while the border is visible, meaning the holder was last bound as a
            // premium row.
            if (itemHolder.borderAnimator != null && itemHolder.imgPremiumBorder.getVisibility() == View.VISIBLE) {
                itemHolder.borderAnimator.resume();
            }
        }
    }

    /**
     * Both loading views are hidden on creation, so the loading row shows only whatever else its
     * layout holds.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView loadingText;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.loadingProgressBar);
            progressBar.setVisibility(View.GONE);
            loadingText = itemView.findViewById(R.id.loadingText);
            loadingText.setVisibility(View.GONE);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled on each bind from R.string.no_messages.
         */
        TextView txtEmptyMessage;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            txtEmptyMessage = itemView.findViewById(R.id.txtEmptyMessage);
        }
    }

    /**
     * One holder serves both message layouts; a field whose id is absent from the inflated layout
     * stays null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtUsername, txtTitle, txtCreatedAt, txtContent,
                txtLikesCount, txtReplyInfo, replyCount;

        ImageView imgAvatar, imgLikeIcon, imgPremiumBorder,
                moreAction, replyAction;

        /**
         * Owned by this holder; null whenever no premium animation has been started since the last
         * stop.
         */
        ObjectAnimator borderAnimator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            txtUsername = itemView.findViewById(R.id.username);
            txtTitle = itemView.findViewById(R.id.messageTitle);
            txtCreatedAt = itemView.findViewById(R.id.createdAt);
            txtContent = itemView.findViewById(R.id.content);
            txtLikesCount = itemView.findViewById(R.id.likesCount);
            txtReplyInfo = itemView.findViewById(R.id.replyInfo);
            replyAction = itemView.findViewById(R.id.replyAction);
            replyCount = itemView.findViewById(R.id.replyCount);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            imgLikeIcon = itemView.findViewById(R.id.likeIcon);
            moreAction = itemView.findViewById(R.id.moreAction);
            imgPremiumBorder = itemView.findViewById(R.id.imgPremiumBorder);
        }
    }

}
