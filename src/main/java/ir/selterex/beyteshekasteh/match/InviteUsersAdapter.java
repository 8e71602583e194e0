/*
 * Shows a list of users who can be invited, each row with name, rank, online state and a round
 * avatar, and reports row taps to a single listener. setItems replaces the whole list and
 * setEnabled switches every row between clickable and dimmed; both redraw all rows with
 * notifyDataSetChanged. onBindViewHolder reads the enabled flag each time a row is bound, and the
 * click lambda reads it again when the tap happens.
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

import java.util.ArrayList;
import java.util.List;

public class InviteUsersAdapter extends RecyclerView.Adapter<InviteUsersAdapter.VH> {

    /**
     * setItems copies the given entries into this list, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    private final List<MatchModels.InviteUser> items = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    private OnItemClickListener listener;
    /**
     * Because the click lambda rechecks this field, a tap on a row bound before a disable is still
     * dropped.
     */
    private boolean isEnabled = true;

    public interface OnItemClickListener {
        void onItemClick(MatchModels.InviteUser user);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // کنترل فعال/غیرفعال بودن آیتم‌ها
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        notifyDataSetChanged(); // آپدیت همه آیتم‌ها
    }

    public void setItems(List<MatchModels.InviteUser> list) {
        items.clear();
        // A null list leaves the adapter empty.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_invite_user, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        MatchModels.InviteUser item = items.get(position);

        // نام — همیشه نمایش + پشتیبانی RTL
        holder.txtName.setText(item.name != null ? "\u202B" + item.name + "\u202C" : "-");

        // رتبه — همیشه نمایش
        holder.txtRank.setText(String.format(holder.itemView.getContext().getString(R.string.your_rank), item.rank));

        // وضعیت آنلاین — همیشه نمایش
        if (item.is_online) {
            holder.txtOnline.setText(R.string.online);
            holder.txtOnline.setTextColor(holder.txtOnline.getContext().getColor(R.color.colorAccent));
        } else {
            holder.txtOnline.setText(R.string.offline);
            holder.txtOnline.setTextColor(holder.txtOnline.getContext().getColor(R.color.text_color_leader1));
        }

        // آواتار — همیشه لود کن
        Glide.with(holder.itemView.getContext())
                .load(item.avatar)
                .placeholder(R.drawable.user_svgrepo_com).error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(holder.imgAvatar);

        // کلیک‌ها — کنترل اصلی اینجاست
        holder.itemView.setClickable(isEnabled);
        holder.itemView.setEnabled(isEnabled);
        holder.itemView.setAlpha(isEnabled ? 1f : 0.5f); // محو شدن وقتی غیرفعال

        // The listener is set on every bind, replacing the one a recycled view held, so each
        // lambda sends the item of its own row.
        holder.itemView.setOnClickListener(v -> {
            if (isEnabled && listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Views are looked up once per holder, so binding does not repeat findViewById.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView imgAvatar;
        TextView txtName, txtRank, txtOnline;

        VH(View v) {
            super(v);
            imgAvatar = v.findViewById(R.id.imgAvatar);
            txtName = v.findViewById(R.id.txtName);
            txtRank = v.findViewById(R.id.txtRank);
            txtOnline = v.findViewById(R.id.txtOnline);
        }
    }
}
