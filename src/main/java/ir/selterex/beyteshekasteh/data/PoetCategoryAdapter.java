/*
 * Shows one RecyclerView list that mixes poet rows and selectable category rows, choosing the
 * layout from each item's runtime type. A checkbox tap writes the new state into the Cat object
 * and then tells the optional listener, so getSelectedCategories only has to scan the same list.
 * The list passed in is kept by reference, so changes to it show only after the caller notifies
 * the adapter.
 */
package ir.selterex.beyteshekasteh.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.selterex.beyteshekasteh.R;

import java.util.ArrayList;
import java.util.List;

public class PoetCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_POET = 0;
    private static final int TYPE_CATEGORY = 1;

    /**
     * Holds Poet and Cat objects in display order; an item of any other type falls to the category
     * row type.
     */
    private final List<Object> items;
    /**
     * May stay null; a tap then only updates the model.
     */
    private OnCategorySelectionChangedListener selectionListener;

    public interface OnCategorySelectionChangedListener {
        void onSelectionChanged(Cat cat);
    }

    public void setOnSelectionChangedListener(OnCategorySelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public PoetCategoryAdapter(List<Object> items) {
        this.items = items;
    }

    /**
     * Any item that is not a Poet, including null, gets TYPE_CATEGORY.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Poet) {
            return TYPE_POET;
        } else {
            return TYPE_CATEGORY;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_POET) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poet, parent, false);
            return new PoetViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            return new CategoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Binds only when holder and item types agree; a category-type row whose item is not a Cat
        // keeps whatever it showed last.
        if (holder instanceof PoetViewHolder && item instanceof Poet) {
            ((PoetViewHolder) holder).bind((Poet) item);
        } else if (holder instanceof CategoryViewHolder && item instanceof Cat) {
            ((CategoryViewHolder) holder).bind((Cat) item, selectionListener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // ViewHolder برای شاعران
    static class PoetViewHolder extends RecyclerView.ViewHolder {
        TextView poetName;

        PoetViewHolder(View itemView) {
            super(itemView);
            poetName = itemView.findViewById(R.id.poetName);
        }

        void bind(Poet poet) {
            poetName.setText(poet.name);
        }
    }

    // ViewHolder برای دسته‌بندی‌ها
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView parentPath;
        CheckBox checkBox;

        CategoryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.categoryTitle);
            parentPath = itemView.findViewById(R.id.parentPath);
            checkBox = itemView.findViewById(R.id.categoryCheckBox);
        }

        /**
         * A recycled row still carries the listener of the category it showed before, so detaching
         * it before setChecked stops that old listener from firing and overwriting the other
         * category's isSelected.
         */
        void bind(Cat category, OnCategorySelectionChangedListener listener) {
            title.setText(category.text);
            parentPath.setText(category.parentPath);
            checkBox.setOnCheckedChangeListener(null); // حذف listener قبلی
            checkBox.setChecked(category.isSelected);

            // تنظیم listener جدید
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Storing the choice on the model keeps it across scrolling and rebinding.
                category.isSelected = isChecked;
                if (listener != null) {
                    listener.onSelectionChanged(category);
                }
            });
        }
    }

    // متد برای دریافت دسته‌بندی‌های انتخاب شده
    public List<Cat> getSelectedCategories() {
        // Walks items in order and keeps only selected Cat entries, so the result follows display
        // order and is empty when nothing is checked.
        List<Cat> selectedCategories = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Cat) {
                Cat category = (Cat) item;
                if (category.isSelected) {
                    selectedCategories.add(category);
                }
            }
        }
        return selectedCategories;
    }
}
