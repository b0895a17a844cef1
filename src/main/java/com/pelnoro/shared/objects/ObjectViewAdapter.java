/*
 * ListView-style adapter that shows a list of O through views of class V. Each view is created by
 * reflection from V's public constructor taking a Context and is cast to IObjectView<O>. A null
 * list counts as empty, and setItems swaps in a new list.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import org.chromium.ui.R;

public class ObjectViewAdapter <O, V> extends BaseAdapter
{
    private List<O> items;
    private Constructor<V> viewconstructor = null;
    
	public ObjectViewAdapter(List<O> items, Class<V> viewclass)
	{
        this.items = items;
        
    	if(viewclass != null)
    		try {
                // If V has no public Context constructor, the error is printed and the constructor
                // stays null.
                this.viewconstructor = viewclass.getConstructor(Context.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so getView's getItem(getItemId(position)) is simply
		// getItem(position).
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as it is and only gets its object replaced.
		IObjectView<O> view = (IObjectView<O>) convertView;
        
        if(view == null) {
            try {
                view = (IObjectView<O>) this.viewconstructor.newInstance(parent.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        view.setObject(this.getItem((int)this.getItemId(position)));
        ((View)view).setBackgroundResource(R.dimen.color_picker_gradient_margin);

        return (View)view;		
	}
	
	@Override
	public int getCount() {
		if(items == null) 
			return 0;
		
		return items.size();
	}

	@Override
	public O getItem(int position) {
		if(items == null) 
			return null;
		
		return items.get(position);
	}

	/**
	 * Returns false and skips the refresh when ListsEx.equals matches the lists. Otherwise the
	 * list is swapped and notified at once on the UI thread; from another thread both are posted
	 * there together.
	 */
	public boolean setItems(List<O> items) {
		if(ListsEx.equals(this.items, items)) {
			return false;
		}
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			this.items = items;
			notifyDataSetChanged();
		} else {
			ThreadEx.runOnUIThread(() -> {
				this.items = items;
				notifyDataSetChanged();
			});
		}

		return true;
	}
	
}
