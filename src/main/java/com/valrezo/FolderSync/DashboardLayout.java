/*
 * Lays out the visible children in a grid of equal cells. onMeasure measures every visible child
 * against the available width, then measures them all again at exactly the largest width and
 * height found. onLayout uses those maxima to pick the column count whose horizontal and vertical
 * gaps are most nearly equal, stretches the cells to fill the space and places children row by
 * row. onLayout relies on the maxima that onMeasure stores in the two fields, so measuring must
 * come first.
 */
package com.valrezo.FolderSync;

import java.util.ArrayList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {

	/**
	 * The largest width and height among visible children, set by onMeasure and read by onLayout.
	 */
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;

	public DashboardLayout(Context context) {
		super(context, null);
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		maxChildWidth = 0;
		maxChildHeight = 0;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize,
				MeasureSpec.AT_MOST);
		// The child height bound is taken from the width spec, not the height spec, so a child may
		// be at most as tall as the layout is wide.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);

		final int count = getChildCount();

		ArrayList<View> visibleChildren = new ArrayList<View>();

		for (int i = 0; i < count; i++) {

			final View child = getChildAt(i);

			if (child.getVisibility() == View.GONE) {
				continue;
			}

			visibleChildren.add(child);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}

		// The second pass measures every visible child at exactly the largest width and height, so
		// all cells start out the same size.
		childWidthSpec = MeasureSpec.makeMeasureSpec(maxChildWidth,
				MeasureSpec.EXACTLY);

		childHeightSpec = MeasureSpec.makeMeasureSpec(maxChildHeight,
				MeasureSpec.EXACTLY);

		for (View child : visibleChildren) {
			child.measure(childWidthSpec, childHeightSpec);
		}

		// resolveSize fits the largest child size to the parent's constraint, for example by
		// capping it at an AT_MOST limit.
		final int measuredWidth = resolveSize(maxChildWidth, widthMeasureSpec);
		final int measuredHeight = resolveSize(maxChildHeight, heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int width = r - l;
		int height = b - t;

		final int count = getChildCount();

		int visibleCount = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				++visibleCount;
			}
		}

		// With no visible children there is nothing to place, and cols would stay 0 and cause
		// division by zero below.
		if (visibleCount == 0) {
			return;
		}

		// Pick the column count whose horizontal and vertical margins are closest
		int cols = 0, rows = 0, childOffset = 0;
		int weight = Integer.MAX_VALUE;

		// Tries 1 to visibleCount columns, with rows computed as a ceiling. For example, with 4
		// children of 100x100 in a 600x400 area: c=1 gives a gap difference of 250; c=2 gives 2
		// rows, gaps of 133 and 66 and a difference of 67, which is kept; c=3 gives a difference
		// of 9, penalised to 90, so the loop stops with a 2x2 grid.
		for (int c = 1; c <= visibleCount; c++) {
			int rowCount = (visibleCount - 1) / c + 1;
			int horizontalMargin = (width - maxChildWidth * c) / (c + 1);
			int verticalMargin = (height - maxChildHeight * rowCount) / (rowCount + 1);
			int weightDiff = Math.abs(verticalMargin - horizontalMargin);
			// A grid with empty cells has its gap difference multiplied by 10, so full grids are
			// preferred.
			if (rowCount * c != visibleCount) {
				weightDiff *= 10;
			}
			// The search stops at the first column count that is no better than the previous one;
			// larger counts are never tried.
			if (weightDiff >= weight) {
				break;
			}
			weight = weightDiff;
			cols = c;
			rows = rowCount;
		}

		int childWidth = maxChildWidth;
		int childHeight = maxChildHeight;
		// Gaps are clamped at 0 when the cells do not fit, since a negative gap would overlap
		// children.
		int horizontalMargin = Math.max(0, (width - childWidth * cols)
				/ (cols + 1));
		int verticalMargin = Math.max(0, (height - childHeight * rows)
				/ (rows + 1));

		// The cells are stretched into the space left after the gaps. In the 600x400 example, gaps
		// of 133 and 66 give cells of (600-399)/2=100 by (400-198)/2=101.
		childWidth = (width - horizontalMargin * (cols + 1)) / cols;
		childHeight = (height - verticalMargin * (rows + 1)) / rows;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// childOffset counts only visible children, so hidden ones leave no hole in the
				// row-major order.
				int row = childOffset / cols;
				int col = childOffset % cols;
				int cl = horizontalMargin * (col + 1) + childWidth * col;
				int ct = verticalMargin * (row + 1) + childHeight * row;
				// With zero gaps, the last column and last row extend to the edge, which takes up
				// the rounding remainder of the integer division.
				int cr = (horizontalMargin == 0 && col == cols - 1) ? width
						: (cl + childWidth);
				int cb = (verticalMargin == 0 && row == rows - 1) ? height
						: (ct + childHeight);
				child.layout(cl, ct, cr, cb);
				++childOffset;
			}
		}
	}
}
