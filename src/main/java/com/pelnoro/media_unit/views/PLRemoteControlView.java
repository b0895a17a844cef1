/*
 * Drives an on-screen remote-control menu that walks a hierarchy from the response root to its
 * views, then a view's layers, then a layer's items. It lists the selectable children of the
 * current object and masks everything outside the highlighted layer. Remote keys arrive through
 * onKey once onInflate has registered the view with the PLRemoteControl singleton. Each key is
 * checked by isKeyAvailable and then run from a lazily built key map. Navigation changes either
 * the current object or the adapter's selection; a change rebuilds the list in reloadData and
 * repositions the four overlay panels in reloadLayers. Choosing an item pushes it to the matching
 * PLLayerView on the PLScreenView singleton.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLPlaybackState;
import com.pelnoro.media_unit.enums.PLProductTypeConstants;
import com.pelnoro.media_unit.enums.PLRemoteConstants;
import com.pelnoro.media_unit.interfaces.OnRemoteListener;
import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLLayer;
import com.pelnoro.media_unit.objects.PLListState;
import com.pelnoro.media_unit.objects.PLRemoteControl;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLView;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.Reloader;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.Predicate;
import com.pelnoro.shared.objects.Scale;
import com.pelnoro.shared.objects.SizeEx;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PLRemoteControlView extends ObjectView<Object> implements OnRemoteListener {
    private static final String TAG = PLRemoteControlView.class.getSimpleName();
    /**
     * Set to true by onKeyToggle; isKeyAvailable uses it to gate the play and fast-skip keys.
     */
    private boolean active;
    /**
     * Built on first use by getKeyMap; onKey still consumes an available key that has no entry
     * here.
     */
    private Map<PLRemoteConstants, Runnable> keyMap;
    private LinearLayout vwListContainer;
    private ListView vwList;
    private TextView lblTitle;
    /**
     * Null whenever the current object has no options, which disables the up and down keys and
     * makes onKeyRight fall back to parent navigation.
     */
    private ListAdapter adapter;
    /**
     * Four panels that together cover the view except the rectangle of the highlighted layer.
     */
    private AbsoluteLayout vwOverlayLeft;
    private AbsoluteLayout vwOverlayRight;
    private AbsoluteLayout vwOverlayTop;
    private AbsoluteLayout vwOverlayBottom;

    public PLRemoteControlView(Context context) {
        super(context);
    }

    public PLRemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLRemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Items are offered only when they are both not hidden and active.
     */
    private final static Predicate<PLItemBase> isItemOptionAvailable = list_item -> !list_item.hidden && list_item.active;

    public static List<PLItemBase> getOptionsForObject(PLLayer object) {
        return ListsEx.filter(object.list.getActiveItems(), isItemOptionAvailable);
    }

    private final static Predicate<PLLayer> isLayerOptionAvailable = layer -> !layer.hidden && layer.active;

    public static List<PLLayer> getOptionsForObject(PLView object) {
        // Layers are ordered top to bottom, then left to right, then by height and then width.
        // Each comparison uses an accuracy of 30, and only a result of 0 moves on to the next key.
        return ListsEx.sorted(ListsEx.filter(object.layers, isLayerOptionAvailable), (lhs, rhs) -> {
            int result = NumberUtils.compareWithAccuracy(lhs.ypos, rhs.ypos, 30);
            if (result == 0) {
                result = NumberUtils.compareWithAccuracy(lhs.xpos, rhs.xpos, 30);
                if (result == 0) {
                    result = NumberUtils.compareWithAccuracy(lhs.yres, rhs.yres, 30);
                    if (result == 0) {
                        result = NumberUtils.compareWithAccuracy(lhs.xres, rhs.xres, 30);
                    }
                }
            }
            return result;
        });
    }

    /**
     * Every view of the response is listed.
     */
    private final static Predicate<PLView> isViewOptionAvailable = view -> true;

    public static Collection<PLView> getOptionsForObject(PLResponse object) {
        return ListsEx.filter(object.views, isViewOptionAvailable);
    }

    /**
     * Dispatches on the runtime type and widens the typed lists to List<Object> for the adapter.
     * Any other type, including an item, yields null, so items have no child options.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getOptionsForObject(Object object) {
        if (object instanceof PLResponse) {
            return ListsEx.transform(getOptionsForObject((PLResponse) object), it -> (Object) it);
        } else if (object instanceof PLView) {
            return ListsEx.transform(getOptionsForObject((PLView) object), it -> (Object) it);
        } else if (object instanceof PLLayer) {
            return ListsEx.transform(getOptionsForObject((PLLayer) object), it -> (Object) it);
        } else {
            return null;
        }
    }

    /**
     * Prompt shown above the list for each level of the hierarchy.
     */
    public String getTitleForObject(Object object) {
        if (object instanceof PLResponse) {
            return "Select layout";
        } else if (object instanceof PLView) {
            return "Select layer to control";
        } else if (object instanceof PLLayer) {
            return "Select item to show";
        } else {
            return "Select";
        }
    }

    @Override
    protected void reloadData() {
        // The views are looked up in onInflate, so a reload that comes before inflation is
        // skipped.
        if (lblTitle == null) return;

        // An item or a layer outlines its layer. A response or a view passes null, which leaves
        // the whole screen covered by the left panel.
        reloadLayers(getLayerForObject(getObject()));

        lblTitle.setText(getTitleForObject(getObject()));
        final List<Object> items = getOptionsForObject(getObject());
        // A new adapter is created on every reload, which resets its selection and active index to
        // 0.
        if (!ListsEx.isEmpty(items)) {
            adapter = new ListAdapter(getContext(), 0, items);
            vwList.setAdapter(adapter);
            vwListContainer.setVisibility(View.VISIBLE);
        } else {
            adapter = null;
            vwList.setAdapter(null);
            vwListContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Reloading before the visibility change makes the list match the current object when it
        // appears.
        if (visibility == View.VISIBLE) reloadData();
        super.setVisibility(visibility);
    }

    /**
     * An item resolves to its parent layer and a layer to itself; anything else gives null.
     */
    private PLLayer getLayerForObject(Object object) {
        if (object instanceof PLItemBase) return ((PLItemBase) object).parent.get();

        if (object instanceof PLLayer) return (PLLayer) object;

        return null;
    }

    @Override
    public void onInflate(Context context) {
        super.onInflate(context);

        setContentView(R.layout.view_remote_layout);

        lblTitle = findViewById(R.id.lblTitle);

        vwList = findViewById(R.id.vwList);
        vwListContainer = findViewById(R.id.vwListContainer);

        vwOverlayLeft = findViewById(R.id.vwOverlayLeft);
        vwOverlayRight = findViewById(R.id.vwOverlayRight);
        vwOverlayTop = findViewById(R.id.vwOverlayTop);
        vwOverlayBottom = findViewById(R.id.vwOverlayBottom);

        // This registration is what routes remote keys into onKey.
        PLRemoteControl.getInstance().OnRemoteListeners.add(this);
    }

    /**
     * Returns the factor that maps view coordinates to display pixels. It returns null when the
     * view has no size or already matches the display. The display size is first oriented to match
     * the view's aspect. For a 1920x1080 view on a 1280x720 display, x = 1280/1920 and y =
     * 720/1080, both about 0.667.
     */
    public static Scale getScale(PLView object) {
        final SizeEx size = new SizeEx(object.xres, object.yres);
        if (SizeEx.isEmpty(size)) return null;

        SizeEx dimensions = new SizeEx(DisplayEx.getDefaultDisplaySize().toOrientation(object.xres > object.yres ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT));
        dimensions = size.isPortrait() ? dimensions.getPortrait() : dimensions.getLandscape();
        if (SizeEx.isEqual(size, dimensions)) return null;

        final double x = (double) dimensions.w / size.w;
        final double y = (double) dimensions.h / size.h;

        Log.d(TAG, "Found scale " + x + "," + y);

        return new Scale(x, y);
    }

    /**
     * Places four panels around the layer rectangle, in view coordinates multiplied by the scale.
     * For a 1920x1080 view and an 800x600 layer at (100,200), unscaled: left is 100x1080 at (0,0),
     * right is 1020x1080 at (900,0), top is 800x200 at (100,0) and bottom is 800x280 at (100,800).
     * A side with no space is hidden.
     */
    public void reloadLayers(PLLayer layer) {
        if (layer == null) {
            // With no layer, the left panel is stretched to fill the view and the other three are
            // hidden.
            vwOverlayLeft.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            vwOverlayLeft.setVisibility(View.VISIBLE);
            vwOverlayBottom.setVisibility(View.GONE);
            vwOverlayRight.setVisibility(View.GONE);
            vwOverlayTop.setVisibility(View.GONE);

            return;
        }

        final Scale scale = Scale.trimToScale(getScale(layer.parent.get()), new Scale(1.0, 1.0));

        if (layer.xpos > 0) {
            vwOverlayLeft.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (layer.xpos * scale.x), (int) (layer.parent.get().yres * scale.y), 0, 0));
            vwOverlayLeft.setVisibility(View.VISIBLE);
        } else vwOverlayLeft.setVisibility(View.GONE);

        if (layer.parent.get().xres - layer.xpos - layer.xres > 0) {
            vwOverlayRight.setLayoutParams(new AbsoluteLayout.LayoutParams((int) ((layer.parent.get().xres - layer.xpos - layer.xres) * scale.x), (int) (layer.parent.get().yres * scale.y), (int) ((layer.xpos + layer.xres) * scale.x), 0));
            vwOverlayRight.setVisibility(View.VISIBLE);
        } else vwOverlayRight.setVisibility(View.GONE);

        if (layer.ypos > 0) {
            vwOverlayTop.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (layer.xres * scale.x), (int) (layer.ypos * scale.y), (int) (layer.xpos * scale.x), 0));
            vwOverlayTop.setVisibility(View.VISIBLE);
        } else vwOverlayTop.setVisibility(View.GONE);

        if (layer.parent.get().yres - layer.ypos - layer.yres > 0) {
            vwOverlayBottom.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (layer.xres * scale.x), (int) ((layer.parent.get().yres - layer.ypos - layer.yres) * scale.y), (int) (layer.xpos * scale.x), (int) ((layer.ypos + layer.yres) * scale.y)));
            vwOverlayBottom.setVisibility(View.VISIBLE);
        } else vwOverlayBottom.setVisibility(View.GONE);
    }

    /**
     * Maps each handled key to its action; the map is created once per view.
     */
    private Map<PLRemoteConstants, Runnable> getKeyMap() {
        if (keyMap == null) {
            keyMap = new HashMap<>();
            keyMap.put(PLRemoteConstants.KEY_CLOSE, this::onKeyClose);
            keyMap.put(PLRemoteConstants.KEY_LAYER, this::onKeyToggle);
            keyMap.put(PLRemoteConstants.KEY_UP, this::onKeyUp);
            keyMap.put(PLRemoteConstants.KEY_DOWN, this::onKeyDown);
            keyMap.put(PLRemoteConstants.KEY_LEFT, this::onKeyLeft);
            keyMap.put(PLRemoteConstants.KEY_RIGHT, this::onKeyRight);
            keyMap.put(PLRemoteConstants.KEY_HOME, this::onKeyHome);
            keyMap.put(PLRemoteConstants.KEY_FAST_BACK, this::onKeyFastBack);
            keyMap.put(PLRemoteConstants.KEY_FAST_FORWARD, this::onKeyFastForward);
            keyMap.put(PLRemoteConstants.KEY_OK, this::onKeyOk);
            keyMap.put(PLRemoteConstants.KEY_PLAY, this::onKeyPlay);
        }

        return keyMap;
    }

    /**
     * Calls playPrev on the current item view of the selected entry's layer, if there is one.
     */
    public void onKeyFastBack() {
        final PLItemViewBase<?> activeItem = getActiveItemView();
        if (activeItem != null) activeItem.playPrev();
    }

    public void onKeyFastForward() {
        final PLItemViewBase<?> activeItem = getActiveItemView();
        if (activeItem != null) activeItem.playNext();
    }

    /**
     * Keeps one PLRemoteControlCell per position in a SparseArray and returns it from getView
     * whatever convertView is, so highlight state set through setSelection and setActive stays on
     * that cell. An index of -1 means none.
     */
    public static class ListAdapter extends ArrayAdapter<Object> {
        private final Context mContext;
        private final SparseArray<PLRemoteControlCell> views = new SparseArray<>();
        private int selection = 0;
        private int active = 0;

        public ListAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);

            mContext = context;
        }

        public int getSelection() {
            return selection;
        }

        public int getActive() {
            return active;
        }

        /**
         * Matches by identity; when the object is not in the list, nothing changes.
         */
        public void setActive(Object object) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) == object) {
                    setActive(i);
                    return;
                }
            }
        }

        public void setSelection(Object object) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) == object) {
                    setSelection(i);
                    return;
                }
            }
        }

        /**
         * Clears the flag on the previously active cell before setting the new one, creating cells
         * as needed.
         */
        public void setActive(int active) {
            if (this.active != -1) getViewAtPosition(this.active).setActive(false);

            this.active = active;

            if (this.active != -1) getViewAtPosition(this.active).setActive(true);
        }

        public void setSelection(int selection) {
            if (this.selection != -1) getViewAtPosition(this.selection).setHoover(false);

            this.selection = selection;

            if (this.selection != -1) getViewAtPosition(this.selection).setHoover(true);
        }

        /**
         * A new cell takes the current selection and active flags, so positions built later still
         * show the right highlight.
         */
        private PLRemoteControlCell getViewAtPosition(int position) {
            if (views.get(position) == null) {
                PLRemoteControlCell view = new PLRemoteControlCell(mContext);
                view.setHoover(selection == position);
                view.setActive(active == position);
                views.put(position, view);
            }
            return views.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PLRemoteControlCell view = getViewAtPosition(position);

            view.setObject(getItem(position));

            return view;
        }
    }

    /**
     * Moves the highlight up one entry and outlines the layer of the new entry; at index 0 nothing
     * happens.
     */
    public void onKeyUp() {
        if (!isKeyAvailable(PLRemoteConstants.KEY_UP)) return;

        final int selection = adapter.getSelection();
        if (selection > 0) {
            adapter.setSelection(selection - 1);
            reloadLayers(getLayerForObject(adapter.getItem(adapter.getSelection())));
        }
    }

    /**
     * Up and down need a list and then fall through to the close rule, which requires visibility.
     * The layer toggle is always allowed. Play needs the active flag, and fast back and forward
     * also need a current item view. Any other key is allowed only while the view is visible.
     */
    public boolean isKeyAvailable(PLRemoteConstants key) {
        switch (key) {
            case KEY_UP:
            case KEY_DOWN:
                if (adapter == null) return false;
            case KEY_CLOSE:
                if (getVisibility() == VISIBLE) return true;
                break;
            case KEY_LAYER:
                return true;
            case KEY_FAST_BACK:
            case KEY_FAST_FORWARD:
                return isActive() && getActiveItemView() != null;
            case KEY_PLAY:
                return isActive();
        }

        return getVisibility() == VISIBLE;
    }

    /**
     * Moves the highlight down one entry, stopping at the last.
     */
    public void onKeyDown() {
        if (!isKeyAvailable(PLRemoteConstants.KEY_DOWN)) return;

        final int selection = adapter.getSelection();
        if (selection < adapter.getCount() - 1) {
            adapter.setSelection(selection + 1);
            reloadLayers(getLayerForObject(adapter.getItem(adapter.getSelection())));
        }
    }

    /**
     * getObjectForObject returns its argument, so home jumps to the response root.
     */
    public void onKeyHome() {
        setObject(getObjectForObject(PLResponse.getInstance()));
    }

    /**
     * Moves up one level by setting the field directly. reloadObject then highlights the child
     * just left in the parent's list. From the root the parent is null, and the getObject call
     * inside reloadData restores the response.
     */
    public void onKeyLeft() {
        final Object oldObject = object;

        final Object parent = getParentForObject(object);
        if (parent != object) {
            object = parent;

            reloadObject(oldObject);
        }
    }

    private Object getParentForObject(Object object) {
        if (object instanceof PLItemBase) {
            return ((PLItemBase) object).parent.get();
        } else if (object instanceof PLLayer) {
            return ((PLLayer) object).parent.get();
        } else if (object instanceof PLView) {
            return ((PLView) object).parent.get();
        }

        return null;
    }

    /**
     * OK acts like right only while a list is shown.
     */
    public void onKeyOk() {
        if (adapter != null) onKeyRight();
    }

    public void onKeyPlay() {
        Reloader.go("Remote control");
    }

    /**
     * With a list, the selected entry is the target. Without one, a layer or item steps to its
     * parent, and any other object stays as it is.
     */
    public void onKeyRight() {
        Object object;
        if (adapter != null) {
            object = adapter.getItem(adapter.getSelection());
        } else {
            if (getObject() instanceof PLLayer) {
                object = ((PLLayer) getObject()).parent.get();
            } else if (getObject() instanceof PLItemBase) {
                object = ((PLItemBase) getObject()).parent.get();
            } else {
                object = getObject();
            }
        }

        if (object != null) {
            // Choosing an item builds a list state from it, copies the layer view's statics into
            // it and feeds it to onTick of the item's layer view. It then marks the item active
            // and selected while the current object stays the layer.
            if (object instanceof PLItemBase) {
                final PLItemBase item = (PLItemBase) object;

                final PLListState state = PLListState.createFrom(item);

                final PLLayerView layerView = PLScreenView.getInstance().getLayerView(item.parent.get());
                state.statics = layerView.getStatics();

                layerView.onTick(state);

                reloadObject(object);
            } else {
                // Any other target becomes the current object, so the menu descends one level.
                setObject(object);
            }
        }
    }

    /**
     * Returns true whenever the key is available, even if no action is mapped to it, and false
     * otherwise so the key stays unhandled.
     */
    @Override
    public boolean onKey(PLRemoteConstants key) {
        if (isKeyAvailable(key)) {
            Log.d(TAG, "Key : " + key.getCode());

            final Runnable action = getKeyMap().get(key);
            if (action != null) action.run();
            return true;
        }

        return false;
    }

    /**
     * Flips visibility and stops playback on the screen view on every toggle.
     */
    public void onKeyToggle() {
        active = true;
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        PLScreenView.getInstance().setPlaybackState(PLPlaybackState.STOPPED);
    }

    public void onKeyClose() {
        setVisibility(View.GONE);
    }

    /**
     * Returns false for the ROOMS product type or when there is no response. Otherwise it returns
     * true only if the experimental options contain "remotecontrol". Any exception counts as
     * unsupported.
     */
    public static boolean isSupported() {
        try {
            final PLResponse response = PLResponse.getInstance();
            if (response != null) {
                if (response.getProductType() == PLProductTypeConstants.ROOMS) return false;

                return response.getExperimentalOptions().has("remotecontrol");
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    @Override
    public Object getObject() {
        // Defaults to the response root the first time it is read.
        if (object == null) object = getObjectForObject(PLResponse.getInstance());

        return object;
    }

    /**
     * Expects reloadData to leave an adapter. The given object is found by identity and becomes
     * both active and selected, and the overlays follow the selected entry.
     */
    public void reloadObject(Object object) {
        reloadData();

        adapter.setActive(object);
        adapter.setSelection(object);

        reloadLayers(getLayerForObject(adapter.getItem(adapter.getSelection())));
    }

    public static Object getObjectForObject(Object object) {
        return object;
    }

    /**
     * Resolves the layer of the selected entry, or of the current object when there is no list, to
     * its PLLayerView on the screen.
     */
    private PLLayerView getActiveLayerView() {
        final Object item = getActiveItem();

        final PLLayer layer = getLayerForObject(item);

        if (layer != null) {
            return PLScreenView.getInstance().getLayerView(layer);
        }

        return null;
    }

    private Object getActiveItem() {
        if (adapter != null) return adapter.getItem(adapter.getSelection());

        return getObject();
    }

    /**
     * Null when there is no layer or the layer view has no current view.
     */
    private PLItemViewBase<?> getActiveItemView() {
        final PLLayerView layerView = getActiveLayerView();
        if (layerView != null) return layerView.getCurrentView();

        return null;
    }

    public boolean isActive() {
        return active;
    }
}
