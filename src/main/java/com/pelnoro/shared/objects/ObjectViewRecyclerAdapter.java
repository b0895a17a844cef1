/*
 * RecyclerView adapter that builds each row as an ObjectView subclass V by reflection and binds
 * list items through that view's own holder. Changes go straight to the list with a per-item
 * notification. Between beginUpdates and endUpdates they go instead to a working copy, which is
 * diffed against the current list and dispatched in one go; cancelUpdates drops the copy.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ObjectViewRecyclerAdapter<O, V extends ObjectView<O>, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String TAG = "ObjectViewRecyclerAdapter";
    private List<O> items;
    private List<O> newItems;
    private Constructor<V> viewconstructor = null;

    public ObjectViewRecyclerAdapter(List<O> items, Class<V> viewclass) {
        this.items = items;

        if (viewclass != null)
            try {
                this.viewconstructor = viewclass.getConstructor(Context.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Ids are positions, which shift when items move, so stable ids are not used.
        setHasStableIds(false);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        V view = null;

        try {

            view = this.viewconstructor.newInstance(parent.getContext());
            // Rows fill the parent's width and size their height to their content.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onBindViewHolder casts this holder to ObjectView.Holder, so V's getHolder has to supply
        // one.
        return (VH) view.getHolder();
    }

    @Override
    public boolean onFailedToRecycleView(VH holder) {
        // Returning true tells RecyclerView to recycle the view even if it still has transient
        // state.
        return true;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        O item = this.items.get(position);

        // Null items are not bound, so the holder keeps whatever it showed before.
        if (item != null) {
            ((ObjectView.Holder) holder).bind(item);
        }
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means all holders share one recycling pool.
        return 1;
    }

    public void setItems(List<O> items) {
        // Replaces the list with no notification, leaving the caller to notify RecyclerView.
        this.items = items;
    }

    public void add(O item) {
        if (hasUpdates()) {
            newItems.add(item);
            return;
        }

        // The size is taken before adding, so the notified index is the new last position.
        int i = this.items.size();
        this.items.add(item);

        this.notifyItemInserted(i);

    }

    public void remove(O object) {
        if (hasUpdates()) {
            int n = this.newItems.indexOf(object);

            if (n == -1) return;

            this.newItems.remove(n);
            return;
        }

        // indexOf finds only the first equal item, so only that one is removed.
        int n = this.items.indexOf(object);

        if (n == -1) return;

        this.items.remove(n);
        this.notifyItemRemoved(n);
    }

    public void beginUpdates() {
        this.newItems = new ArrayList<>(items);
    }

    public void endUpdates() {
        if (hasUpdates()) {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallbackObject(items, newItems));
            // The list is swapped before dispatching, so the adapter already reports the new
            // contents when RecyclerView handles the notifications.
            this.items = newItems;
            diffResult.dispatchUpdatesTo(this);

            this.newItems = null;
        }
    }

    public void cancelUpdates() {
        this.newItems = null;
    }

    public boolean hasUpdates() {
        return this.newItems != null;
    }
}
