/*
 * Renders match history rows: opponent name and avatar, both scores, a result badge and the
 * completion time. setItems replaces the backing list, addItems appends a page and notifies only
 * the inserted range, and clear empties the list. Each row's bind picks win, draw or loss from the
 * item's flags and resets the avatar click on every bind. Any item passed in must have a non-null
 * opponent, because bind reads its fields directly.
 */
package ir.selterex.beyteshekasteh.match;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.MatchModels;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatchHistoryAdapter extends RecyclerView.Adapter<MatchHistoryAdapter.ViewHolder> {

    /**
     * After setItems this field is the caller's list itself, not a copy, so addItems and clear
     * change that same list.
     */
    private List<MatchModels.MatchHistoryItem> items = new ArrayList<>();
    private boolean isLoading = false;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) { holder.bind(items.get(position)); }

    @Override
    public int getItemCount() { return items.size(); }

    public void setItems(List<MatchModels.MatchHistoryItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    public void addItems(List<MatchModels.MatchHistoryItem> newItems) {
        // start is the size before appending; with 20 rows and 20 new ones, positions 20 to 39 are
        // reported as inserted.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void showLoading() {
        isLoading = true;
    }

    public void hideLoading() {
        isLoading = false;
    }

    /**
     * Views are found once per holder and kept in final fields for every later bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivOpponentAvatar;
        private final TextView tvOpponentName, tvDate, tvResult, tvYourScore, tvOpponentScore, tvMark;

        public ViewHolder(View v) {
            super(v);
            ivOpponentAvatar = v.findViewById(R.id.ivOpponentAvatar);
            tvOpponentName = v.findViewById(R.id.tvOpponentName);
            tvDate = v.findViewById(R.id.tvDate);
            tvResult = v.findViewById(R.id.tvResult);
            tvYourScore = v.findViewById(R.id.tvYourScore);
            tvOpponentScore = v.findViewById(R.id.tvOpponentScore);
            tvMark = v.findViewById(R.id.tvMark);
        }

        public void bind(MatchModels.MatchHistoryItem item) {
            tvOpponentName.setText(item.opponent.name);
            // Scores get locale grouping separators before going into the string resource, for
            // example 12345 becomes "12,345" in an English locale.
            String yourScoreText = itemView.getContext().getString(R.string.your_score, String.format(Locale.getDefault(), "%,d", item.your_score));
            tvYourScore.setText(yourScoreText);
            String opponentScoreText = itemView.getContext().getString(R.string.opponent_score, String.format(Locale.getDefault(), "%,d", item.opponent_score));
            tvOpponentScore.setText(opponentScoreText);

            // Order decides the label: is_winner is checked first, so a winning item is a win even
            // if winner_id is null; a non-winning item with a null winner_id is a draw, and any
            // other is a loss.
            if (item.is_winner) {
                tvResult.setText(itemView.getContext().getString(R.string.win));
                tvResult.setTextColor(itemView.getContext().getColor(R.color.correctGreen));
                tvResult.setBackgroundResource(R.drawable.bg_result_win);
            } else if (item.winner_id == null) {
                tvResult.setText(itemView.getContext().getString(R.string.draw));
                tvResult.setTextColor(itemView.getContext().getColor(R.color.text_color_secondary));
                tvResult.setBackgroundResource(R.drawable.bg_result_draw);
            } else {
                tvResult.setText(itemView.getContext().getString(R.string.loss));
                tvResult.setTextColor(itemView.getContext().getColor(R.color.errorColor));
                tvResult.setBackgroundResource(R.drawable.bg_result_loss);
            }

            // completed_at is shown as the raw string from the item.
            tvDate.setText(item.completed_at);

            // An avatar is loaded only for a non-null, non-empty URL; tapping it opens the image
            // sheet with the URL, opponent id and name.
            if (item.opponent.avatar != null && !item.opponent.avatar.isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(item.opponent.avatar)
                        .placeholder(R.drawable.user_svgrepo_com).error(R.drawable.user_svgrepo_com)
                        .circleCrop()
                        .into(ivOpponentAvatar);
                ivOpponentAvatar.setOnClickListener(v -> UtilityMethods.showImageBottomSheet(v.getContext(), item.opponent.avatar, item.opponent.id, item.opponent.name));
            } else {
                // The click listener is cleared too, so a recycled view does not keep the previous
                // opponent's.
                ivOpponentAvatar.setImageResource(R.drawable.user);
                ivOpponentAvatar.setOnClickListener(null);
            }
        }

        /**
         * Converts "yyyy-MM-dd HH:mm:ss" text to "yyyy/MM/dd", dropping the time; null gives an
         * empty string and text that fails to parse is returned unchanged.
         */
        private String formatDate(String iso) {
            if (iso == null) return "";
            try {
                // The formatters are created per call, so no SimpleDateFormat instance is shared
                // between calls.
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat out = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                return out.format(in.parse(iso));
            } catch (ParseException e) {
                return iso;
            }
        }
    }
}
