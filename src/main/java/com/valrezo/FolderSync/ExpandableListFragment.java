/*
 * A fragment that shows an ExpandableListView, building its layout in code and binding to it
 * lazily. onCreateView builds a FrameLayout holding a centred TextView and the list.
 * onActivityCreated then calls ensureList, which finds those views and wires the item click
 * listener. It applies any adapter already set; otherwise it hides the list until setListAdapter
 * supplies one. The listView field is the shared state: onDestroyView clears it, so the next
 * ensureList binds to the new view hierarchy.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ExpandableListFragment extends BaseFragment implements
		View.OnCreateContextMenuListener,
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener {
	ExpandableListAdapter adapter;
	ExpandableListView listView;
	View emptyView;
	TextView emptyText;
	View listContainer;
	boolean listShown;
	private final Handler handler = new Handler();

	/**
	 * Posted from ensureList so the list is offered focus after the current pass. It is removed in
	 * onDestroyView before listView is nulled, since run dereferences listView.
	 */
	private final Runnable focusRunnable = new Runnable() {
		public void run() {
			listView.focusableViewAvailable(listView);
		}
	};

	@Override
		public void onGroupExpand(int groupPosition) {
	}

	@Override
		public void onGroupCollapse(int groupPosition) {
	}

	/**
	 * Returns false to report the child click as not handled.
	 */
	@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
						    int childPosition, long id) {
		return false;
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			// ExpandableListView is a ListView subclass, so the cast holds for the list that
			// ensureList attaches this listener to.
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
	}
	public void onListItemClick(ListView l, View v, int position, long id) {

	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());

		TextView tv = new TextView(getActivity());
		// ensureList looks this id up to find the text view, so both places must use the same
		// value.
		tv.setId(0x00ff0001);
		tv.setGravity(Gravity.CENTER);
		root.addView(tv, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		ExpandableListView lv = new ExpandableListView(getActivity());
		// ensureList requires a view with this id that is an ExpandableListView, and throws
		// otherwise.
		lv.setId(android.R.id.list);
		lv.setDrawSelectorOnTop(false);
		root.addView(lv, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		root.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(focusRunnable);
		listView = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		boolean hadAdapter = this.adapter != null;
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
			// Only the first adapter reveals a hidden list. It fades in only when the view is
			// attached to a window, that is, when it has a window token.
			if (!listShown && !hadAdapter) {
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}

	private void setListShown(boolean shown, boolean animate) {
		ensureList();
		// A call asking for the state already in place returns early, so no animation restarts.
		if (listShown == shown) {
			return;
		}
		listShown = shown;
		if (shown) {
			if (animate) {
				listContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			listContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				listContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			listContainer.setVisibility(View.GONE);
		}
	}

	private void ensureList() {
		if (listView != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		if (root instanceof ExpandableListView) {
			listView = (ExpandableListView) root;
		} else {
			emptyText = (TextView) root.findViewById(0x00ff0001);
			// The android.R.id.empty view is looked up, and so attached as the list's empty view,
			// only when no text view with the id above exists. The layout built in onCreateView
			// has one.
			if (emptyText == null) {
				emptyView = root.findViewById(android.R.id.empty);
			}

			View rawListView = root.findViewById(android.R.id.list);
			if (!(rawListView instanceof ExpandableListView)) {
				if (rawListView == null) {
					throw new RuntimeException(
							"Your content must have a ExpandableListView whose id attribute is "
									+ "'android.R.id.list'");
				}
				throw new RuntimeException(
						"Content has view with id attribute 'android.R.id.list' "
								+ "that is not a ExpandableListView class");
			}
			listView = (ExpandableListView) rawListView;

			if (emptyView != null) {
				listView.setEmptyView(emptyView);
			}
		}
		// No separate container is built, so setListShown shows and hides the list itself.
		listContainer = listView;
		// Set to true first so the setListShown(false, false) call below is not skipped by its
		// early return. Its own ensureList call returns at once because listView is already set.
		listShown = true;
		listView.setOnItemClickListener(itemClickListener);
		if (adapter != null) {
			setListAdapter(adapter);
		} else {
			// No adapter yet, so start with the list hidden.
			setListShown(false, false);
		}
		handler.post(focusRunnable);
	}
}
