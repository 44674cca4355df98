// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose first child is the
// content and whose children with a start/left/end/right layout_gravity are drawers, hidden until
// opened.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	/** Told when a drawer opens or closes. */
	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}

	private DrawerListener listener;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (drawerSide(child) != 0) {
			child.setVisibility(View.GONE);
		}
	}

	/** Opens the drawer on the given side (Gravity.LEFT, RIGHT, START or END). */
	public void openDrawer(int gravity) {
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK;
		// Here a side with no drawer changes nothing; the support library's DrawerLayout throws
		// IllegalArgumentException.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (drawerSide(child) == side && child.getVisibility() != View.VISIBLE) {
				child.setVisibility(View.VISIBLE);
				child.bringToFront();
				if (listener != null) {
					listener.onDrawerOpened(child);
				}
			}
		}
	}

	public void closeDrawer(View drawerView) {
		// Ignores non-drawer views; the library throws.
		if (drawerSide(drawerView) != 0 && drawerView.getVisibility() == View.VISIBLE) {
			drawerView.setVisibility(View.GONE);
			if (listener != null) {
				listener.onDrawerClosed(drawerView);
			}
		}
	}

	public void closeDrawers() {
		for (int i = 0; i < getChildCount(); i++) {
			closeDrawer(getChildAt(i));
		}
	}

	/** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content. */
	private int drawerSide(View child) {
		if (child.getParent() != this || !(child.getLayoutParams() instanceof LayoutParams)) {
			return 0;
		}
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
			return 0;
		}
		int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
				& Gravity.HORIZONTAL_GRAVITY_MASK;
		return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
	}
}
