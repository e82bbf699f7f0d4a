/*
 * A ListView whose rows can be dragged to a new position by grabbing them near their icon, while a
 * bitmap copy of the row floats in its own window under the finger. onInterceptTouchEvent starts
 * the drag on ACTION_DOWN. onTouchEvent then moves the floating image, recomputes the insert
 * position, opens a gap there with expandGapItem and scrolls automatically near the edges. On
 * release the drag listener gets the start and final positions. Depending on the stored delete
 * mode, the row can instead be removed by a fling or by releasing it near the right edge. stopDrag
 * tears down the floating view and its bitmap, and each exit path calls it.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrezo.SyncFolders.R;

public class TouchInterceptor extends ListView {
	private ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;
	private Bitmap dragBitmap;
	private int dragPos; // which item is being dragged
	private int dragOffsetY; // at what offset inside the item did the user grab
	// it
	private int dragRawOffsetY; // offset between the list's coordinates and the
	// screen

	private int dropPos; // the current drop position in the list

	private final int touchSlop;

	private int upScrollBound;
	private int downScrollBound;

	private int listHeight;

	private int normalHeight;
	private int expandedHeight;
	private int normalHalfHeight;

	private Rect tempRect = new Rect();

	private DropListener dropListener;
	private DragListener dragListener;
	private RemoveListener removeListener;

	private int deleteMode = -1;

	private GestureDetector flingDetector;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = getResources();

		SharedPreferences prefs = context.getSharedPreferences("Music",
				Context.MODE_PRIVATE);
		// Mode 0 turns on fling removal and lets the floating image follow the finger sideways.
		// Mode 1 turns on fading and removal on release at the right edge. Other values turn on
		// neither.
		deleteMode = prefs.getInt("deletemode", -1);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		normalHeight = res.getDimensionPixelSize(R.dimen.normal_height);
		// Half a row is used by getInsertPosition so that the insert point changes around the
		// middle of a row rather than at its edge.
		normalHalfHeight = normalHeight / 2;
		expandedHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// The fling detector is built lazily on the first intercept, at most once, and only when a
		// remove listener exists in mode 0.
		if (removeListener != null && flingDetector == null && deleteMode == 0) {
			flingDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX,
						float velocityY) {
					if (dragView != null) {
						// A rightward fling faster than 1000 that ends past two thirds of the
						// floating image's width removes the dragged row. Any fling during a drag
						// is consumed.
						if (velocityX > 1000) {
							Rect r = tempRect;
							dragView.getDrawingRect(r);
							if ((moveEvent.getX() > r.right * 2 / 3)) {
								stopDrag();
								removeListener.remove(dragPos);
								resetItemHeights(true);
							}
						}
						return true;
					}
					return false;
				}
			});
		}

		if (dropListener != null || this.dragListener != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					int item = pointToPosition(x, y);
					if (item == ListView.INVALID_POSITION)
						break;

					ViewGroup rowView = (ViewGroup) getChildAt(item
							- getFirstVisiblePosition());

					// there's no need to drag if we have a finger-touch
					// that we don't care about
					dragOffsetY = y
							- rowView.getTop();
					// This is the gap between list and screen coordinates, so the floating window
					// can be placed in screen space.
					dragRawOffsetY = (int) ev.getRawY() - y;
					View dragHandle = rowView.findViewById(R.id.icon);
					if (dragHandle != null) {
						Rect r = tempRect;
						dragHandle.getDrawingRect(r);
						// Only a touch within twice the icon's drawing-rect right edge starts a
						// drag. For example, an unscrolled 48px icon gives a grab zone of x below
						// 96.
						if (x < r.right * 2) {
							rowView.setDrawingCacheEnabled(true);
							// Create a copy of the drawing cache
							Bitmap bitmap = Bitmap.createBitmap(rowView
									.getDrawingCache());
							startDrag(bitmap, y);
							dropPos = item;
							dragPos = dropPos;
							listHeight = getHeight();
							// Bounds start at the touch point plus or minus touchSlop, capped by
							// the outer thirds. With listHeight 900, y 100 and a slop of 16,
							// upScrollBound becomes 84, so a drag begun near the top does not
							// scroll at once.
							upScrollBound = Math.min(y - touchSlop, listHeight / 3);
							downScrollBound = Math.max(y + touchSlop,
									listHeight * 2 / 3);
							// With dragView now set, onTouchEvent takes over the move and release
							// handling.
							return false;
						}
						stopDrag();
					}
					break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Returns the adapter position whose child hit rect holds the point. For a y above the list it
	 * retries one normal row lower and steps back a position, so a point just above the top maps
	 * to the row before the first visible one.
	 */
	private int findItemAt(int x, int y) {
		if (y < 0) {
			int ret = findItemAt(x, y + normalHeight);
			if (ret > 0)
				return ret - 1;
		}
		Rect r = tempRect;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).getHitRect(r);
			if (r.contains(x, y)) {
				return i + getFirstVisiblePosition();
			}
		}
		return ListView.INVALID_POSITION;
	}

	/**
	 * Looks up the row half a row above the floating image's top edge, and the insert goes just
	 * after that row. Rows at or before dragPos get one added because the dragged row is still
	 * counted above them. For example, with dragPos 5 and row 2 found, the result is 3. With no
	 * row found, the result is 0 above the list and otherwise stays negative.
	 */
	private int getInsertPosition(int bottomY) {
		int topY = bottomY - dragOffsetY - normalHalfHeight;

		int pos = findItemAt(0, topY);
		if (pos >= 0) {
			if (pos <= dragPos) {
				pos++;
			}
		} else {
			if (topY < 0) {
				pos = 0;
			}
		}
		return pos;
	}

	// Update scroll bounds: rather than a magic boundary in the middle of the
	// list,
	// we keep a sliding bucket of scroll bounds.
	private void updateScrollBounds(int y) {
		// Once the finger moves past a third of the list, each bound snaps to its third line, so
		// the starting slop zone no longer applies.
		if (y >= listHeight / 3) {
			upScrollBound = listHeight / 3;
		}
		if (y <= listHeight * 2 / 3) {
			downScrollBound = listHeight * 2 / 3;
		}
	}

	// Reset all the item heights to normal. If the 'restore' parameter is set,
	// it will restore the previous scroll pos
	private void resetItemHeights(boolean restore) {
		// Walks children by index. When it runs out, it rebuilds rows with layoutChildren and
		// stops only when there are still no more. With restore set, the adapter is set again to
		// rebuild the rows, keeping the first visible position and its offset.
		int i = 0;
		for (;;) {
			View v = getChildAt(i);
			if (v == null) {
				if (restore) {
					int firstChild = getFirstVisiblePosition();
					int topY = getChildAt(0).getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(firstChild, topY);
				}
				// force children to be recreated where needed
				layoutChildren();
				v = getChildAt(i);
				if (v == null) {
					break;
				}
			}
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = normalHeight;
			v.setLayoutParams(params);
			v.setVisibility(View.VISIBLE);
			i++;
		}
	}

	// Hide or shrink the dragged item, set the others to normal height, and
	// expand the one at the
	// insert point
	private void expandGapItem() {
		// pos is the child index given the gap. Below the dragged row it moves one lower, because
		// the dragged row still takes a slot.
		int pos = dropPos - getFirstVisiblePosition();
		if (dropPos > dragPos) {
			pos++;
		}
		View insertView = getChildAt(dragPos - getFirstVisiblePosition());
		for (int i = 0;; i++) {
			View item = getChildAt(i);
			if (item == null) {
				break;
			}

			int height = normalHeight;
			int visibility = View.VISIBLE;
			if (item.equals(insertView)) {
				// Over its own slot the dragged row keeps its height but turns invisible.
				// Elsewhere it shrinks to 1px so the gap replaces it.
				if (dropPos == dragPos) {
					visibility = View.INVISIBLE;
				} else {
					height = 1;
				}
			} else {
				// No gap is opened when the drop target is the last row.
				if (i == pos && dropPos < (this.getCount() - 1)) {
					height = expandedHeight;
				}
			}
			ViewGroup.LayoutParams params = item.getLayoutParams();
			params.height = height;
			item.setLayoutParams(params);
			item.setVisibility(visibility);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The fling detector sees every event first, whether or not a drag is active.
		if (flingDetector != null) {
			flingDetector.onTouchEvent(ev);
		}
		if ((dropListener != null || this.dragListener != null)
				&& dragView != null) {
			int action = ev.getAction();
			switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Rect r = tempRect;
					dragView.getDrawingRect(r);
					stopDrag();

					// In mode 1, releasing past three quarters of the floating image's width
					// removes the row. Otherwise the drag listener gets the move only if dropPos
					// is a valid position.
					if (deleteMode == 1 && removeListener != null
							&& ev.getX() > r.right * 3 / 4) {
						removeListener.remove(dragPos);
						resetItemHeights(true);
					} else {
						if (this.dragListener != null) {
							if (dropPos >= 0 && dropPos < this.getCount()) {
								this.dragListener.drag(dragPos, dropPos);
							}
						}
						resetItemHeights(false);
					}
					break;

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					updateDragView(x, y);
					int insertPos = getInsertPosition(y);
					// A negative insert position skips updating the gap and also skips
					// auto-scrolling for this event.
					if (insertPos >= 0) {
						if (action == MotionEvent.ACTION_DOWN
								|| insertPos != dropPos) {
							if (dropListener != null) {
								// The drop listener hears each step between positions, not only
								// the final one.
								dropListener.drop(dropPos, insertPos);
							}
							dropPos = insertPos;
							expandGapItem();
						}
						updateScrollBounds(y);
						// With listHeight 900 and downScrollBound 600, y above 750 scrolls 16px
						// per event and y between 601 and 750 scrolls 4px. The up direction
						// mirrors this below upScrollBound.
						int speed = 0;
						if (y > downScrollBound) {
							if (y > (listHeight + downScrollBound) / 2) {
								speed = 16;
							} else {
								speed = 4;
							}
						} else if (y < upScrollBound) {
							if (y < upScrollBound / 2) {
								speed = -16;
							} else {
								speed = -4;
							}
						}
						if (speed != 0) {
							// Scrolling anchors on the row at the list's middle, trying 64px plus
							// a divider lower if the middle misses a row. Lowering its top by
							// speed moves the content.
							int ref = pointToPosition(0, listHeight / 2);
							if (ref == ListView.INVALID_POSITION) {
								ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
							}
							View v = getChildAt(ref - getFirstVisiblePosition());
							if (v != null) {
								int top = v.getTop();
								setSelectionFromTop(ref, top - speed);
							}
						}
					}
					break;

				default:
					break;
			}
			// All events are consumed during a drag, so the list does not scroll or click on its
			// own.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(Bitmap bitmap, int y) {
		// Clearing any earlier drag first ensures only one floating window exists.
		stopDrag();

		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.gravity = Gravity.TOP;
		dragLayoutParams.x = 0;
		dragLayoutParams.y = y - dragOffsetY + dragRawOffsetY;

		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window is not touchable, so touch events keep reaching the list while the image
		// floats above it.
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.windowAnimations = 0;

		Context context = getContext();
		ImageView v = new ImageView(context);
		v.setBackgroundResource(R.drawable.task_title_drag);
		v.setPadding(0, 0, 0, 0);
		v.setImageBitmap(bitmap);
		dragBitmap = bitmap;

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, dragLayoutParams);
		dragView = v;
	}

	private void updateDragView(int x, int y) {

		// Alpha stays 1 over the left half and falls linearly to 0 at the right edge. For example,
		// width 400 and x 300 give 100 / 200 = 0.5.
		if (deleteMode == 1) {
			int width = dragView.getWidth();

			float val = 1.0f;

			if (x > width / 2) {
				val = (float) (width - x) / (width / 2);
			}

			dragLayoutParams.alpha = val;
		}
		if (deleteMode == 0) {
			// In mode 0 the image follows the finger sideways as well as vertically.
			dragLayoutParams.x = x;
		}
		dragLayoutParams.y = y - dragOffsetY + dragRawOffsetY;
		windowManager.updateViewLayout(dragView, dragLayoutParams);
	}

	/**
	 * Safe to call with no active drag. The drawable is cleared before the bitmap is recycled so
	 * the ImageView no longer refers to it.
	 */
	private void stopDrag() {
		if (dragView != null) {
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
