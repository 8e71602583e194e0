/*
 * Renders leaderboard entries as RecyclerView rows showing list position, name, score, lamp count,
 * rank, challenge count, badge, a cup for ranks up to 3 and a circle-cropped avatar that opens a
 * bottom sheet on tap. Callers replace the rows with setItems or clear, or append a page with
 * addItems. Premium rows get a rotating border whose animator lives on the ViewHolder. Bind starts
 * or cancels it, recycling cancels it, and leaving or re-entering the window pauses or resumes it.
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
import ir.selterex.beyteshekasteh.model.LeaderboardResponse;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {

    /**
     * Owned by the adapter; setItems and addItems copy the given elements in, so later changes to
     * the caller's list are not seen here.
     */
    private final List<LeaderboardResponse.UserScoreItem> items = new ArrayList<>();
    private final Context context;

    public LeaderboardAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<LeaderboardResponse.UserScoreItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies only the appended range, so 20 existing rows plus 10 new items reports an insert at
     * positions 20 to 29. Unlike setItems, newItems must not be null here.
     */
    public void addItems(List<LeaderboardResponse.UserScoreItem> newItems) {
        int startPos = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(startPos, newItems.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The first column is the row's list position plus one, which is separate from the server
        // rank shown in txtRank. The counts below use "%,d" in the default locale, so 12345 gets
        // that locale's grouping, such as 12,345.
        LeaderboardResponse.UserScoreItem item = items.get(position);

        // Set ranking number (position + 1)
        holder.txtIndex.setText(String.valueOf(position + 1));

        // Set user name
        holder.txtName.setText(item.name);

        // Set score with formatting
        holder.txtScore.setText(context.getString(
                R.string.score_label,
                String.format(Locale.getDefault(), "%,d", item.score.score)
        ));

        // Set lamp count with formatting
        holder.txtExtra.setText(context.getString(
                R.string.lamp_label,
                String.format(Locale.getDefault(), "%,d", item.score.lamp_count)
        ));

        // Set rank with formatting
        holder.txtRank.setText(context.getString(
                R.string.rank_label,
                String.format(Locale.getDefault(), "%,d", item.score.rank)
        ));

        holder.txtChallengeCount.setText(context.getString(
                R.string.challenges_label,
                String.format(Locale.getDefault(), "%,d", item.challengeCount)
        ));

        holder.txtBadge.setText(item.score.badge);

        // Trophy rules
        if (item.score.rank <= 3) {
            // Ranks 1 and 2 get gold and silver; any other rank of 3 or less, 3 included, gets
            // bronze.
            holder.imgCup.setVisibility(View.VISIBLE);
            if (item.score.rank == 1) {
                holder.imgCup.setImageResource(R.drawable.ic_cup_gold);       // گلد
            } else if (item.score.rank == 2) {
                holder.imgCup.setImageResource(R.drawable.ic_cup_silver);     // سیلور
            } else {
                holder.imgCup.setImageResource(R.drawable.ic_cup_bronze);     // برنز
            }
        } else {
            // Reset explicitly because a recycled holder may still show the cup of an earlier
            // top-three row.
            holder.imgCup.setVisibility(View.GONE);
        }

        if (item.isPremium) {
            holder.premiumIcon.setVisibility(View.VISIBLE);

            startPremiumBorderAnimation(holder);


            // Premium avatars get zero padding and the others 2 pixels; both branches set it so a
            // reused holder never keeps the previous row's padding.
            holder.imgAvatar.setPadding(0, 0, 0, 0);
        } else {
            holder.premiumIcon.setVisibility(View.GONE);

            stopPremiumBorderAnimation(holder);

            holder.imgAvatar.setPadding(2, 2, 2, 2);
        }
        // Load avatar image with Glide including circle crop
        Glide.with(context)
                .load(item.avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(holder.imgAvatar);

        // Set click listener for avatar to show bottom sheet
        holder.imgAvatar.setOnClickListener(v -> {
            // The listener captures the item bound now; the next bind replaces it.
            UtilityMethods.showImageBottomSheet(
                    v.getContext(),
                    item.avatar,
                    item.id,
                    item.name
            );
        });
    }
    // متد کمکی برای انیمیشن
    private void startPremiumBorderAnimation(ViewHolder holder) {
        // اگر قبلاً در حال اجرا باشد، فقط ویزیبیلیتی را مطمئن می‌کنیم
        if (holder.borderAnimator != null && holder.borderAnimator.isRunning()) {
            // Keeps the running rotation and its current angle instead of inflating a new animator
            // on every rebind of the same premium row.
            holder.imgPremiumBorder.setVisibility(View.VISIBLE);
            return;
        }

        // The inflated animator is cast to ObjectAnimator, so R.animator.rotate_border_anim must
        // define one.
        holder.imgPremiumBorder.setVisibility(View.VISIBLE);

        // بارگذاری انیمیشن از XML
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(
                context, R.animator.rotate_border_anim);

        // اتصال انیمیشن به ویو مخصوص هر آیتم
        animator.setTarget(holder.imgPremiumBorder);
        animator.start();

        // ذخیره انیمیتور برای کنترل بعدی (مثلاً توقف در onViewRecycled)
        holder.borderAnimator = animator;
    }

    /**
     * Returns a holder to the non-premium state. The animator is cancelled and dropped so later
     * isRunning and resume checks skip it, and the border is hidden with its rotation reset so a
     * reused view is not left half turned.
     */
    private void stopPremiumBorderAnimation(ViewHolder holder) {
        if (holder.borderAnimator != null) {
            holder.borderAnimator.cancel();
            holder.borderAnimator = null;
        }
        holder.imgPremiumBorder.setVisibility(View.GONE);
        holder.imgPremiumBorder.setRotation(0f); // ریست زاویه
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // A holder reused for another row starts without an animator; bind creates one again only
        // if that row is premium.
        stopPremiumBorderAnimation(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // وقتی آیتم از صفحه خارج شد، انیمیشن را متوقف کن
        if (holder.borderAnimator != null) {
            // Pausing keeps the animator and its angle for onViewAttachedToWindow to resume.
            holder.borderAnimator.pause();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // وقتی برگشت به صفحه، ادامه بده
        if (holder.borderAnimator != null && holder.imgPremiumBorder.getVisibility() == View.VISIBLE) {
            // A visible border means the holder still shows a premium row.
            holder.borderAnimator.resume();
        }
    }

    /**
     * Looks up the row's views once; borderAnimator is null until startPremiumBorderAnimation sets
     * it and again after stopPremiumBorderAnimation.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtIndex, txtName, txtScore, txtExtra, txtBadge, txtRank, txtChallengeCount;
        ImageView imgAvatar, imgCup, premiumIcon;
        ImageView imgPremiumBorder;
        ObjectAnimator borderAnimator;

        ViewHolder(View itemView) {
            super(itemView);

            // Initialize all views
            txtIndex = itemView.findViewById(R.id.txtIndex);
            txtName = itemView.findViewById(R.id.txtName);
            txtScore = itemView.findViewById(R.id.txtScore);
            // txtExtra holds the lamp count and is bound to R.id.txtLamp.
            txtExtra = itemView.findViewById(R.id.txtLamp);
            txtBadge = itemView.findViewById(R.id.txt_badge);
            txtRank = itemView.findViewById(R.id.txtRank);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            imgCup = itemView.findViewById(R.id.imgCup);
            premiumIcon = itemView.findViewById(R.id.premiumIcon);
            imgPremiumBorder = itemView.findViewById(R.id.imgPremiumBorder);
            txtChallengeCount = itemView.findViewById(R.id.txtChallengeCount);

        }
    }

}
