/*
 * RecyclerView adapter that shows one row per LampPackage, filling the title, lamp count, price
 * and description through string resources. A buy tap forwards the package's SKU and lamp count to
 * the PurchaseHandler. The list is kept by reference, so the adapter reflects later changes to it
 * only after it is notified.
 */
package ir.selterex.beyteshekasteh.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.R;
import ir.selterex.beyteshekasteh.billing.PurchaseHandler;
import ir.selterex.beyteshekasteh.model.LampPackage;

import java.util.List;
import java.util.Locale;

public class LampPackageAdapter extends RecyclerView.Adapter<LampPackageAdapter.ViewHolder> {

    private List<LampPackage> packages;
    private Context context;
    private final PurchaseHandler handler;

    public LampPackageAdapter(List<LampPackage> packages, Context context, PurchaseHandler handler) {
        this.packages = packages;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lamp_package, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LampPackage lp = packages.get(position);
        holder.title.setText(lp.title);
        // package_life_count must hold a format spec that accepts the lamp count, such as %d.
        holder.lampCount.setText(String.format(context.getString(R.string.package_life_count), lp.lamp_count));
        // The price is first grouped using the device locale and then inserted as a string into
        // package_price. For example, 1500000 becomes 1,500,000 in an English locale.
        holder.price.setText(String.format(context.getString(R.string.package_price), String.format(Locale.getDefault(), "%,d", lp.price)));
        holder.description.setText(lp.description);

        // The listener captures this row's package, so a recycled holder gets a new listener on
        // every bind and never buys the wrong package.
        holder.buyButton.setOnClickListener(v -> handler.purchase(lp.sku, lp.lamp_count));
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    // ViewHolder nested class
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, lampCount, price, description;
        Button buyButton;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            lampCount = itemView.findViewById(R.id.lampCount);
            price = itemView.findViewById(R.id.price);
            buyButton = itemView.findViewById(R.id.buyButton);
            description = itemView.findViewById(R.id.description);
        }
    }
}
