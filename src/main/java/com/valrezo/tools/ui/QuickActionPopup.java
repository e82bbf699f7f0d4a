/*
 * Shows a list of actions in a PopupWindow, placed beside an anchor view or centered in the
 * activity. The constructor inflates a root layout and the menu view, through an optional
 * QuickActionViewFactory or the LayoutInflater. It then binds a ListView to an adapter over the
 * same items list that addItem appends to. Callers add at least one item and then call show, which
 * reconfigures the window, installs dismiss handlers and computes the position. A row click passes
 * its item to the listener and dismisses; the back key, outside touches and touches on the bare
 * root also dismiss.
 */
package com.valrezo.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrezo.tools.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class QuickActionPopup {
    private Context context;
    private List<QuickActionItem> items;
    private LayoutInflater inflater;
    private QuickActionViewFactory viewFactory;

    private PopupWindow popupWindow;
    private OnActionSelectedListener listener;

    private WindowManager windowManager;

    private FixedRelativeLayout rootLayout;
    private ListView listView;
    private QuickActionAdapter adapter;
    private TextView headerTitle;

    private int popupWidth;

    private Typeface typeface;

    public QuickActionPopup(Context context, QuickActionViewFactory viewFactory) {
        // The width is given in scale-independent units. With scaledDensity 1.5, 200 becomes a 300
        // px popup.
        init(context, viewFactory, 200);
    }

    /**
     * Sets up initial widget state and loads resources.
     * 
     * @param context Activity context
     */
    private void init(Context context, QuickActionViewFactory viewFactory, int width) {
        this.context = context;
        this.viewFactory = viewFactory;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // scaledDensity includes the user's font scale, so larger text widens the popup; the cast
        // truncates, so 200 * 1.33 gives 266 px.
        popupWidth = (int) (width * metrics.scaledDensity);

        items = new ArrayList<QuickActionItem>();

        popupWindow = new PopupWindow(this.context);
        // With no background drawable, dismissal is handled here by the touch interceptor and by
        // the handlers from setupDismissHandlers.
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                boolean handled = false;
                // ACTION_OUTSIDE only arrives because prepareWindow makes the window
                // outside-touchable. Other touches return false and reach the content normally.
                if (e.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    QuickActionPopup.this.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        // The quickaction_root layout must have a FixedRelativeLayout at its root, or this cast
        // throws a ClassCastException.
        rootLayout = (FixedRelativeLayout) inflater.inflate(ResourceIds.LayoutIds.quickaction_root, null);

        View root;

        // The factory gets both the layout name and the resource id, and decides how to produce
        // the menu view.
        if (this.viewFactory != null)
            root = this.viewFactory.inflateRoot(this.context, "quickaction_menu", ResourceIds.LayoutIds.quickaction_menu);
        else
            root = inflater.inflate(ResourceIds.LayoutIds.quickaction_menu, null);

        rootLayout.addView(root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        // This must run after the menu view is attached, because the child lookups search inside
        // rootLayout.
        setupViews();
    }

    /**
     * Prepare popup view for later use.
     */
    private void setupViews() {
        if (viewFactory != null) {
            listView = (ListView) viewFactory.inflateChild(context, rootLayout, "items", ResourceIds.ViewIds.items);
            headerTitle = (TextView) viewFactory.inflateChild(context, rootLayout, "header_title", ResourceIds.ViewIds.header_title);
        }

        // If the factory gave no list view, both views are looked up by id, replacing any header
        // the factory returned.
        if (listView == null) {
            listView = (ListView) rootLayout.findViewById(ResourceIds.ViewIds.items); // quick action list view
            headerTitle = (TextView) rootLayout.findViewById(ResourceIds.ViewIds.header_title);
        }

        popupWindow.setContentView(rootLayout);

        // The adapter wraps the items list itself, not a copy, so items added after construction
        // show in the list.
        adapter = new QuickActionAdapter(context, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes items directly, because the adapter shows the list in its
                    // own order.
                    listener.onActionSelected(items.get(position));
                }

                // Every click dismisses the popup, even when no listener is set.
                QuickActionPopup.this.dismiss();
            }
        });
    }

    /**
     * Add an item to the menu
     * 
     * This needs to be called prior to <code>show()</code>.
     * 
     * @param id The action id
     * @param title The item title
     */
    public QuickActionItem addItem(int id, String title) {
        // The new item has no icon. Callers can set one on the returned item before show.
        QuickActionItem item = new QuickActionItem();
        item.setId(id);
        item.setTitle(title);

        items.add(item);

        return item;
    }

    /**
     * Show the popup menu
     * 
     * @param anchorView the anchor view to center the content view on, null will display in the center of the content view
     */
    public void show(View anchorView) {
        // Make sure we have items to add
        if (items.size() == 0) {
            throw new IllegalStateException("PopupMenu#add was not called with a menu item to display.");
        }

        // Refresh the menu
        prepareWindow();

        if (anchorView == null) {
            // Without an anchor, the context must be an Activity, or the cast throws; the popup is
            // centered over the window's decor view.
            View top = ((Activity) context).getWindow().getDecorView();
            popupWindow.showAtLocation(top, Gravity.CENTER, 0, 0);

            return;
        }

        // These are display dimensions in pixels, the same space as getLocationOnScreen, so the
        // anchor and the screen bounds can be compared directly.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Determine anchor view's center position on screen
        int xPos, yPos = 0;

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());

        // Set height so we can measure correctly
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // rootLayout has no parent, so it gets layout params here so that measure can resolve
        // WRAP_CONTENT.
        rootLayout.setLayoutParams(params);

        // AT_MOST lets the content come out narrower than popupWidth or shorter than the limit,
        // and the measured sizes then drive the placement below.
        int screenWidthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int popupWidthSpec = View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.AT_MOST);

        // The popup width limits the measured width and the screen width limits the height.
        rootLayout.measure(popupWidthSpec, screenWidthSpec);

        // These measured sizes are what place the popup; the window's own width stays popupWidth
        // from prepareWindow.
        int rootHeight = rootLayout.getMeasuredHeight();
        int rootWidth = rootLayout.getMeasuredWidth();

        // Anchor center
        xPos = Math.min(Math.max(anchorRect.centerX() - rootWidth / 2, 0), screenWidth - rootWidth);

        // Below the anchor in the upper half of the screen, above it otherwise
        if (anchorRect.top < screenHeight / 2)
            yPos = anchorRect.bottom;
        else
            yPos = anchorRect.top - rootHeight;

        // x centers the popup on the anchor and clamps it to the screen. On a 720 px screen with a
        // 300 px popup, an anchor center of 100 gives max(-50, 0) = 0, and a center of 650 gives
        // min(500, 420) = 420. For y, on a 1280 px screen an anchor top of 400 is below 640, so
        // the popup starts at the anchor's bottom; a top of 900 gives 900 - rootHeight.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Prepare menu view
     */
    private void prepareWindow() {
        setupDismissHandlers();

        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Focus lets the popup receive key events, so the back key reaches rootLayout's
        // dispatchKeyEvent and the listener set below.
        popupWindow.setFocusable(true);
        // This makes touches outside the window arrive as ACTION_OUTSIDE at the touch interceptor
        // from init.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    /**
     * Ensures menu is dismissed on key back
     */
    protected void setupDismissHandlers() {
        if (rootLayout != null) {
            if (rootLayout instanceof FixedRelativeLayout) {
                rootLayout.setKeyListener(new FixedRelativeLayout.KeyListener() {
                    public void onKeyEvent(KeyEvent event) {
                        // A back press sends both a down and an up event. The first event
                        // dismisses, and the second finds the window no longer showing; held-key
                        // repeats are ignored.
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (0 == event.getRepeatCount()) && popupWindow.isShowing()) {
                            QuickActionPopup.this.dismiss();
                        }
                    }
                });
            }
            // This handles only touches the list does not consume, such as taps on the root's
            // empty area; a down there dismisses while showing.
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if ((event.getAction() == MotionEvent.ACTION_DOWN) && popupWindow.isShowing()) {
                        QuickActionPopup.this.dismiss();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Close the popup
     */
    public void dismiss() {
        // Calling this while hidden or before init does nothing. An IllegalStateException from the
        // window, for example once its host is gone, is ignored.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                try {
                    popupWindow.dismiss();
                } catch (IllegalStateException ex) {
                    ;
                }
            }

        }
    }

    /**
     * Set listener for item click.
     * 
     * @param listener OnActionSelectedListener
     */
    public void setListener(OnActionSelectedListener listener) {
        // A null listener is allowed; clicks then only dismiss.
        this.listener = listener;
    }

    /**
     * Listener when an item on the quick action popup is selected
     */
    public interface OnActionSelectedListener {
        void onActionSelected(QuickActionItem action);
    }

    /**
     * List adapter for quick action items
     */
    private class QuickActionAdapter extends ArrayAdapter<QuickActionItem> {
        public QuickActionAdapter(Context context, List<QuickActionItem> objects) {
            // Resource id 0 is never used, because getView builds every row itself.
            super(context, 0, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                View rowView;

                // A row is only inflated when there is no recycled view; recycled rows reuse the
                // holder stored in their tag.
                if (viewFactory != null)
                    rowView = viewFactory.inflateRoot(context, "list_item_quick_action", ResourceIds.LayoutIds.list_item_quick_action);
                else
                    rowView = inflater.inflate(ResourceIds.LayoutIds.list_item_quick_action, null);

                holder = new ViewHolder();

                if (viewFactory != null) {
                    holder.icon = (ImageView) viewFactory.inflateChild(context, rowView, "icon", ResourceIds.ViewIds.icon);
                    holder.title = (TextView) viewFactory.inflateChild(context, rowView, "title", ResourceIds.ViewIds.title);
                }

                // The fallback is chosen by the icon alone. If the factory gave no icon, both
                // views are found by id and any title it returned is replaced.
                if (holder.icon == null) {
                    holder.icon = (ImageView) rowView.findViewById(ResourceIds.ViewIds.icon);
                    holder.title = (TextView) rowView.findViewById(ResourceIds.ViewIds.title);
                }

                // The typeface is set only when a row is created; recycled rows keep what they
                // were given.
                if (typeface != null) {
                    holder.title.setTypeface(typeface);
                }

                rowView.setTag(holder);
                convertView = rowView;
            } else {
                // recycle existing views
                holder = (ViewHolder) convertView.getTag();
            }

            // set contents for view
            QuickActionItem item = getItem(position);
            // The visibility is set both ways because a recycled row may have had its icon hidden
            // for an earlier item; GONE lets the title take the icon's space.
            if (item.getIcon() != null) {
                holder.icon.setImageDrawable(item.getIcon());
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            holder.title.setText(item.getTitle());

            return convertView;
        }
    }

    /**
     * View holder for perf
     */
    static class ViewHolder {
        ImageView icon; // quick action item icon
        TextView title; // quick action item title
    }
}
