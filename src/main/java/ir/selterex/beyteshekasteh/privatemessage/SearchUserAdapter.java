/*
 * Lists user search results, each row showing the name and a circular avatar loaded with Glide,
 * with a fallback drawable while loading or on failure. A tapped row reports its user to the
 * listener given at construction. setUserList swaps in a new list and redraws every row.
 */
package ir.selterex.beyteshekasteh.privatemessage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.selterex.beyteshekasteh.R;

import java.util.ArrayList;
import java.util.List;

public class SearchUserAdapter extends RecyclerView.Adapter<SearchUserAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so changes made to it elsewhere show only after
     * the adapter is notified.
     */
    private List<UserItem> userList = new ArrayList<>();
    private OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(UserItem user);
    }

    public SearchUserAdapter(OnUserClickListener listener) {
        this.listener = listener;
    }

    public void setUserList(List<UserItem> userList) {
        this.userList = userList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserItem item = userList.get(position);
        holder.tvUserName.setText(item.name);
        // Captures this row's UserItem at bind time and is replaced on each rebind, so a recycled
        // row never reports the previous user.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onUserClick(item);
        });
        // نمایش آواتار با Glide
        Glide.with(holder.itemView.getContext())
                .load(item.avatar)
                .placeholder(R.drawable.user_svgrepo_com)
                .error(R.drawable.user_svgrepo_com)
                .circleCrop()
                .into(holder.imgAvatar);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUserName;

        ImageView imgAvatar;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
        }
    }
}
