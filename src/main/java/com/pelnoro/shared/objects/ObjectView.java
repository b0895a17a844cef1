/*
 * Base frame view that shows one object of type T and moves through EventStateConstants states,
 * calling the matching hook (onShow, onActivate, onDeactivate, onHide, onUnload) for each state it
 * enters. setEventState is the entry point. It takes direct jumps for a few reopening transitions
 * and otherwise walks forward one state at a time through advanceNextEventState and
 * advanceToEventState. setObject stores the object and calls the subclass's reloadData when the
 * object changed or the call is forced; the inner Holder lets a RecyclerView adapter bind items
 * through that same path.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnoro.media_unit.controls.FrameLayoutEx;
import com.pelnoro.media_unit.enums.EventStateConstants;

public abstract class ObjectView<T> extends FrameLayoutEx implements IObjectView<T> {
    private static final String TAG = "ObjectView";
    /**
     * Debouncer over the reloadData method; setObject calls the method itself, not this field.
     */
    protected Debouncer reloadData = new Debouncer(100, this::reloadData);
    private EventStateConstants eventState;
    protected T object;
    
    /**
     * Only moves to a later state by ordinal, plus the two reopenings SHOW after HIDE and ACTIVATE
     * after DEACTIVATE; any other lower or equal state is ignored.
     */
    public void setEventStateUp(EventStateConstants state)
    {
        if(EventStateConstants.getOrdinal(state) > EventStateConstants.getOrdinal(eventState))
            this.setEventState(state);
        else if(state == EventStateConstants.SHOW && eventState == EventStateConstants.HIDE)
        	this.setEventState(state);
        else if(state == EventStateConstants.ACTIVATE && eventState == EventStateConstants.DEACTIVATE)
        	this.setEventState(state);
    }

    public void advanceNextEventState(boolean hasNext)
    {
        // When next yields null, a caller that still has a target restarts from first(); otherwise
        // the state becomes null.
        EventStateConstants state = EventStateConstants.next(eventState);
        if(state == null && hasNext == true)
            state = EventStateConstants.first();
        this.advanceToEventState(state);
    }
    public void advanceToEventState(EventStateConstants state)
    { 
    	// The state is stored before the hook runs, so a hook that reads getEventState already
    	// sees the new value.
    	eventState = state;
    	if(eventState != null) 
    		switch(eventState)
            {
				case SHOW: {
					this.onShow();
				} break;
				case ACTIVATE: {
					this.onActivate();
				} break;
				case DEACTIVATE: {
					this.onDeactivate();
				} break;
				case HIDE: {
					this.onHide();
				} break;
				case UNLOAD: {
					this.onUnload();
				} break;
	            default:
	                break;
            }
    }
    public EventStateConstants getEventState()
    {
    	return eventState;
    }
    public void setEventState(EventStateConstants state)
    { 
    	EventStateConstants previous = eventState;
    	if(previous == state) return;
    	
    	if(state != null) {
        	if(EventStateConstants.isValid(eventState, state) == false)
        		Log.d(TAG, String.format("Invalid view state (set %s at %s)", state, eventState));
        	 	        	
        	if(EventStateConstants.isValidNext(eventState, state) == false)
        		Log.d(TAG, String.format("Mismatching view state (set %s at %s)", state, eventState));    
    	}
    	
    	if(eventState == EventStateConstants.HIDE && state == EventStateConstants.SHOW)
        	this.advanceToEventState(state);   
    	else if(eventState == EventStateConstants.DEACTIVATE && state == EventStateConstants.ACTIVATE)
        	this.advanceToEventState(state);   
    	else if(eventState == EventStateConstants.HIDE && state == EventStateConstants.ACTIVATE) {
    		// Going from HIDE straight to ACTIVATE passes through SHOW, so onShow runs before
    		// onActivate.
    		this.advanceToEventState(EventStateConstants.SHOW);
    		this.advanceToEventState(EventStateConstants.ACTIVATE);
    	}
    	else { 
    		int x = 0;
    		// With a null target hasNext is false, so the walk ends once next returns null; with a
    		// non-null target it wraps to the first state and keeps going until it arrives or hits
    		// the cap.
    		boolean hasNext = state != null;
	    	// step through the states in order, giving up after 20 steps
	    	while(eventState != state) {
	    		if(++x > 20) { 
	    			Log.d(TAG, "Abort");
	    			break;
	    		}
	    		this.advanceNextEventState(hasNext);
	    	}
    	}
    	
    	try {
    		Log.d(TAG, String.format("View state changed %s -> %s", previous, state));
    	}
    	catch (Exception e) { }
    }

    public ObjectView(Context context) {
        super(context);
    }

    public ObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObjectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setObject(T object, boolean forced) {
        boolean update = forced;

        // A forced call skips the ObjectEx.equals check; the new object is stored in either case.
        if (!update && !ObjectEx.equals(object, this.object)) {
            update = true;
        }

        this.object = object;

        if (update)
            reloadData();
    }

    @Override
    public void setObject(T object) {
        setObject(object, true);
    }

    @Override
    public T getObject() {
        return object;
    }

    /**
     * ObjectViewRecyclerAdapter.onCreateViewHolder returns this value as its holder.
     */
    public ObjectView<T>.Holder getHolder() {
        return null;
    }

    protected abstract void reloadData();

    public void onUnload() {

    }
    public void onDeactivate() {

    }
    public void onHide() {

    }

    public void onActivate() {

    }

    public void onShow() {

    }

    public void onPause() {

    }

    public void onResume() {

    }


    public class Holder extends RecyclerView.ViewHolder {
        public ObjectView<T> parent;

        public Holder(ObjectView<T> itemView) {
            super(itemView);
            this.parent = itemView;
        }

        public void bind(T object) {
            parent.setObject(object);
        }
    }
}
