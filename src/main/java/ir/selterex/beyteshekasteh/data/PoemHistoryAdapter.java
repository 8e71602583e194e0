/*
 * Shows pages of PoemHistoryItem rows in a RecyclerView, with an optional trailing loading row.
 * The items list holds the real rows. While isLoadingAdded is set, one extra position at index
 * items.size() maps to the loading layout and gets no binding. Callers append pages with addItems,
 * toggle the trailing row with showLoading and hideLoading, and use getRealItemCount to count only
 * real rows. Each item row shows the verse and poet, a 1-based index, the date, answer status and
 * report status. Its buttons copy the verse, report it through a ReportRepository built at
 * construction, and open the poem's link.
 */
package ir.selterex.beyteshekasteh.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.model.PoemHistoryItem;
import ir.selterex.beyteshekasteh.report.ReportRepository;
import ir.selterex.beyteshekasteh.sync.ApiService;
import ir.selterex.beyteshekasteh.sync.RetrofitClient;
import ir.selterex.beyteshekasteh.utility.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoemHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private final List<PoemHistoryItem> items = new ArrayList<>();
    /**
     * When true, the list has one extra position after the last real item.
     */
    private boolean isLoadingAdded = false;
    private final Context mainContext;
    private final ReportRepository reportRepository;

    public PoemHistoryAdapter(Context context) {
        this.mainContext = context;
        // A single repository is built per adapter and shared by every row's report button.
        ApiService apiService = RetrofitClient.getClient(mainContext)
                                    .create(ApiService.class);
        this.reportRepository = new ReportRepository(apiService);
    }

    public void addItems(List<PoemHistoryItem> newItems) {
        for (PoemHistoryItem item : newItems) {
            // Duplicates are checked with PoemHistoryItem's equals, which is identity unless
            // overridden, so rows already shown are not added again.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        // The whole list is redrawn because the appended positions are not reported one by one.
        notifyDataSetChanged();
    }


    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void showLoading() {
        if (!isLoadingAdded) {
            isLoadingAdded = true;
            // The loading row takes the position equal to the current item count; for example, 20
            // items put it at position 20. The flag prevents a second loading row.
            notifyItemInserted(items.size());
        }
    }

    public int getRealItemCount() {
        return items.size();
    }

    public void hideLoading() {
        if (isLoadingAdded) {
            isLoadingAdded = false;
            // Removes the position just after the last real item, which matches where showLoading
            // put it as long as items has not changed in between.
            notifyItemRemoved(items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (isLoadingAdded ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position, and only while loading is shown, gets the loading type; every
        // other position is an item.
        return (isLoadingAdded && position == items.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poem_history, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A loading holder falls through here with nothing to bind.
        if (holder instanceof ItemViewHolder) {
            PoemHistoryItem item = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            String strPoetName = "«" + item.poet_name + "»";
            String strVerse = item.verse_full_text + "\n" + strPoetName;
            itemHolder.txtVerse.setText(strVerse);
            // The index is position + 1 with locale digit grouping; for example, position 1233
            // shows 1,234.
            itemHolder.txtIndex.setText(String.format(Locale.getDefault(), "%,d", position + 1));
            itemHolder.txtDate.setText(item.used_date);

            // A status of 1 means correct (green) and 0 means incorrect (red). Any other value
            // shows as unknown (grey). Each label is formatted into the corr_status string.
            int status = item.correct_status;
            String statusStr;

            if(status == 1) {
                itemHolder.txtCorrectStatus.setTextColor(Color.parseColor("#4CAF50"));
                statusStr = "✅ " + mainContext.getString(R.string.corr_status,
                        String.format(Locale.getDefault(), "%s", mainContext.getString(R.string.correct)));
            } else if(status == 0) {
                itemHolder.txtCorrectStatus.setTextColor(Color.parseColor("#F44336"));
                statusStr = "❌ " + mainContext.getString(R.string.corr_status,
                        String.format(Locale.getDefault(), "%s", mainContext.getString(R.string.incorrect)));
            } else {
                itemHolder.txtCorrectStatus.setTextColor(Color.parseColor("#6C757D"));
                statusStr = "❓ " + mainContext.getString(R.string.corr_status,
                        String.format(Locale.getDefault(), "%s", mainContext.getString(R.string.unknown)));
            }

            itemHolder.txtCorrectStatus.setText(statusStr);

            // The text is set even when empty, because a recycled holder would otherwise keep the
            // previous row's report text.
            if(item.report_status != null && !item.report_status.isEmpty()) {
                itemHolder.report_status.setText(item.report_status);
            } else {
                itemHolder.report_status.setText("");
            }

            // Copies the same text that is shown, poet line included.
            itemHolder.btnCopy.setOnClickListener(view -> UtilityMethods.copyText(strVerse, view.getContext()));
            itemHolder.reportVerse.setVisibility(View.VISIBLE);

            // is_reported is read when tapped, so an already reported verse shows a toast instead
            // of opening the report dialog.
            itemHolder.reportVerse.setOnClickListener(view -> {
                if (item.is_reported) {
                    Toast.makeText(mainContext, R.string.previously_reported, Toast.LENGTH_SHORT).show();
                } else {
                    UtilityMethods.showVerseReportDialog(mainContext, reportRepository, item.verse_full_text, item.verse_id, item.poem_id);
                }
            });

            // The poem button shows only for a non-null, non-empty URL and is hidden otherwise, so
            // a recycled row never keeps an earlier row's button.
            if (item.poem_url != null) {
                if (!item.poem_url.isEmpty()) {
                    itemHolder.btnViewPoem.setVisibility(View.VISIBLE);
                    itemHolder.btnViewPoem.setOnClickListener(v -> UtilityMethods.openUrl(item.poem_url, v.getContext()));
                } else {
                    itemHolder.btnViewPoem.setVisibility(View.GONE);
                }
            } else {
                itemHolder.btnViewPoem.setVisibility(View.GONE);
            }

        }
    }

    // ---------- ViewHolder کلاس‌ها ----------

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtIndex, txtVerse, txtCorrectStatus, txtDate, report_status;
        ImageButton btnViewPoem;
        ImageButton btnCopy, reportVerse;

        public ItemViewHolder(View itemView) {
            super(itemView);
            txtIndex = itemView.findViewById(R.id.txtIndex);
            txtVerse = itemView.findViewById(R.id.txtVerse);
            txtCorrectStatus = itemView.findViewById(R.id.txtCorrectStatus);
            txtDate = itemView.findViewById(R.id.txtDate);
            btnViewPoem = itemView.findViewById(R.id.btnViewPoem);
            btnCopy = itemView.findViewById(R.id.btnCopy);
            reportVerse = itemView.findViewById(R.id.reportVerse);
            report_status = itemView.findViewById(R.id.report_status);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView loadingText;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.loadingProgressBar);
            loadingText = itemView.findViewById(R.id.loadingText);

            // Both views start GONE, and this adapter never changes their visibility afterwards.
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }
}
