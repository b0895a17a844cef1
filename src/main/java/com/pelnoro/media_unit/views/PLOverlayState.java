/*
 * Plain data holder for an overlay's state: an id, the view and item it belongs to, state and key
 * strings, and a list of hidden views.
 */
package com.pelnoro.media_unit.views;

import android.view.View;

import com.pelnoro.media_unit.objects.PLItemBase;
import com.pelnoro.media_unit.objects.PLView;

import java.util.List;

public class PLOverlayState {
    public int id;
    public PLView view;
    public PLItemBase item;
    public String state;
    public String key;
    public List<View> hiddenViews;

}
