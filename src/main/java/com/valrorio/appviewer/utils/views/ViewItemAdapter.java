/*
 * A RecyclerView adapter that keeps its items in a SortedList ordered by compare, from a subclass.
 * The SortedListAdapterCallback tells the adapter about inserts, moves and removals, so add and
 * clear update the list on screen without explicit notify calls. Each row is inflated from one
 * layout and filled by bindView.
 */
package com.valrorio.appviewer.utils.views;

import android.support.annotation.LayoutRes;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter with one row layout, its items kept sorted by {@link #compare}.
 */
public abstract class ViewItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int layoutRes;
    private final SortedList<T> items;

    public ViewItemAdapter(Class<T> itemClass, @LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
        // The item class is needed by SortedList to create its backing array.
        this.items = new SortedList<>(itemClass, new SortedListAdapterCallback<T>(this) {
            @Override
            public int compare(T o1, T o2) {
                return ViewItemAdapter.this.compare(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(T o1, T o2) {
                // Items that are equal count as unchanged, so their rows are not bound again.
                return o1.equals(o2);
            }

            @Override
            public boolean areItemsTheSame(T o1, T o2) {
                // Identity, not equals, decides whether two entries are the same item, so an equal
                // but different object is a separate item.
                return o1 == o2;
            }
        });
    }

    public abstract int compare(T o1, T o2);

    protected abstract void bindView(View view, T item);

    /**
     * The item goes to its sorted position; adding an instance that is already in the list and
     * compares equal replaces it instead of adding a copy.
     */
    public void add(T item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached to parent here, because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // ViewHolder is abstract, so an empty subclass is made.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView(holder.itemView, items.get(position));
    }
}
