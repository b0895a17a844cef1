package com.pelnoro.shared.objects;

import android.widget.AbsListView;

public class SimpleOnScrollListener implements AbsListView.OnScrollListener {

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing to do here
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Nothing to do here
	}

}
