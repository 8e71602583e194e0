/*
 * Renders match leaderboard entries as RecyclerView rows with server rank, user name, wins,
 * losses, draws, win rate, a cup for ranks up to 3 and a circle-cropped avatar that opens a bottom
 * sheet on tap. setItems and clear replace the rows and addItems appends a page, each with the
 * matching notification. A premium user's row gets a rotating border driven by an ObjectAnimator
 * kept on its ViewHolder. It is started or cancelled on bind, cancelled on recycle, and paused or
 * resumed as the row leaves or re-enters the window.
 */
package ir.selterex.beyteshekasteh.leaderboard;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.match.MatchLeaderboardResponse;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatchLeaderboardAdapter extends RecyclerView.Adapter<MatchLeaderboardAdapter.ViewHolder> {

    /**
     * Adapter-owned copy of the rows; callers' lists are copied in, never kept.
     */
    private final List<MatchLeaderboardResponse.MatchLeaderboardItem> items = new ArrayList<>();
    private final Context context;

    public MatchLeaderboardAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<MatchLeaderboardResponse.MatchLeaderboardItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Reports only the appended range, so 15 rows plus 5 new items covers positions 15 to 19.
     * newItems must not be null here, unlike setItems.
     */
    public void addItems(List<MatchLeaderboardResponse.MatchLeaderboardItem> newItems) {
        int startPos = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(startPos, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
    private void startPremiumBorderAnimation(ViewHolder holder) {
        // اگر قبلاً در حال اجرا باشد، فقط ویزیبیلیتی را مطمئن می‌کنیم
        if (holder.borderAnimator != null && holder.borderAnimator.isRunning()) {
            // A running animator is kept so that a rebind of the same premium row keeps its
            // current angle.
            holder.imgPremiumBorder.setVisibility(View.VISIBLE);
            return; // ✅ از شروع مجدد جلوگیری کن
        }

        // Each start inflates its own animator, cast to ObjectAnimator, so rows never share one
        // rotation.
        holder.imgPremiumBorder.setVisibility(View.VISIBLE);

        // بارگذاری انیمیشن از XML
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(
                context, R.animator.rotate_border_anim);

        // اتصال به ویو
        animator.setTarget(holder.imgPremiumBorder);
        animator.start();

        // ذخیره مرجع
        holder.borderAnimator = animator;
    }

    /**
     * Cancels and drops the animator so resume and isRunning checks skip it, then hides the border
     * and zeroes its rotation so a reused view does not appear half turned.
     */
    private void stopPremiumBorderAnimation(ViewHolder holder) {
        if (holder.borderAnimator != null) {
            holder.borderAnimator.cancel();
            holder.borderAnimator = null;
        }
        holder.imgPremiumBorder.setVisibility(View.GONE);
        holder.imgPremiumBorder.setRotation(0f); // ریست چرخش
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_leaderboard_match, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MatchLeaderboardResponse.MatchLeaderboardItem item = items.get(position);

        // ✅ تنظیم داده‌های متنی
        holder.tvRank.setText(String.format(Locale.getDefault(), "%d", item.rank));
        // The rank above uses plain "%d" without grouping, while the counts below use "%,d" in the
        // default locale, so 1500 wins shows as 1,500 in an English locale.
        holder.tvUserName.setText(item.user.name);
        holder.tvWins.setText(context.getString(R.string.wins_label,
                String.format(Locale.getDefault(), "%,d", item.wins)));
        holder.tvLosses.setText(context.getString(R.string.losses_label,
                String.format(Locale.getDefault(), "%,d", item.losses)));
        holder.tvDraws.setText(context.getString(R.string.draws_label,
                String.format(Locale.getDefault(), "%,d", item.draws)));
        // win_rate is passed unformatted; the percent layout comes from the win_rate_percent
        // string.
        holder.tvWinRate.setText(context.getString(R.string.win_rate_percent, item.win_rate));

        // ✅ نمایش تروفی
        if (item.rank <= 3) {
            // Ranks 1 and 2 get gold and silver; any other rank of 3 or less gets bronze.
            holder.trophy.setVisibility(View.VISIBLE);
            if (item.rank == 1) {
                holder.trophy.setImageResource(R.drawable.ic_cup_gold);
            } else if (item.rank == 2) {
                holder.trophy.setImageResource(R.drawable.ic_cup_silver);
            } else {
                holder.trophy.setImageResource(R.drawable.ic_cup_bronze);
            }
        } else {
            // Hidden explicitly, since a recycled holder may still show an earlier row's cup.
            holder.trophy.setVisibility(View.GONE);
        }

        // ✅ مدیریت انیمیشن پرمیوم
        if (item.user.is_premium) {
            // Premium status is read from the nested user object, as are the name, avatar and id.
            startPremiumBorderAnimation(holder);

            // ✅ تنظیم پدینگ صفر برای نمایش کامل تصویر
            holder.imgAvatar.setPadding(0, 0, 0, 0);
        } else {
            stopPremiumBorderAnimation(holder);

            // ✅ تنظیم پدینگ 2 پیکسل
            int padding = 2; // در واحد پیکسل
            // setPadding takes pixels, so this is 2 px regardless of screen density.
            holder.imgAvatar.setPadding(padding, padding, padding, padding);
        }

        // ✅ بارگذاری تصویر پروفایل
        Glide.with(context)
                .load(item.user.avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(holder.imgAvatar);

        // ✅ کلیک برای نمایش باتوم شیت
        holder.imgAvatar.setOnClickListener(v -> {
            // Uses the item captured at bind time; the next bind installs a new listener.
            UtilityMethods.showImageBottomSheet(
                    v.getContext(),
                    item.user.avatar,
                    item.user.id,
                    item.user.name
            );
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Holders leave the pool with no animator, so the next bind decides afresh whether to
        // start one.
        stopPremiumBorderAnimation(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Pausing rather than cancelling keeps the angle for onViewAttachedToWindow.
        if (holder.borderAnimator != null) {
            holder.borderAnimator.pause(); // توقف وقتی از صفحه خارج شد
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only a visible border, meaning a premium row is still bound, is resumed.
        if (holder.borderAnimator != null && holder.imgPremiumBorder.getVisibility() == View.VISIBLE) {
            holder.borderAnimator.resume(); // ادامه وقتی دوباره دیده شد
        }
    }

    /**
     * Caches the row views; borderAnimator is set by startPremiumBorderAnimation and cleared by
     * stopPremiumBorderAnimation.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAvatar, trophy;
        TextView tvRank, tvUserName, tvWins, tvLosses, tvDraws, tvWinRate;
        ImageView imgPremiumBorder;
        ObjectAnimator borderAnimator;

        ViewHolder(View itemView) {
            super(itemView);
            imgPremiumBorder = itemView.findViewById(R.id.imgPremiumBorder);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvWins = itemView.findViewById(R.id.tvWins);
            tvLosses = itemView.findViewById(R.id.tvLosses);
            tvWinRate = itemView.findViewById(R.id.tvWinRate);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            trophy = itemView.findViewById(R.id.trophy);
            tvDraws = itemView.findViewById(R.id.tvDraws);
        }
    }
}
