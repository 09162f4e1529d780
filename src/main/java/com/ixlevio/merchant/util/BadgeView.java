/*
 * White-on-red rounded label placed above another view. setTargetView first detaches the badge
 * from any earlier parent. If the target already sits in a FrameLayout, the badge joins it.
 * Otherwise the target is wrapped in a new FrameLayout at its old position, and the badge stacks
 * over it. The gravity and margin setters cast the layout params to FrameLayout.LayoutParams,
 * which the constructor installs.
 */
package com.ixlevio.merchant.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 叠在目标画面部品上的小角标
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		// Defaults to the top-right corner of the shared FrameLayout.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.TOP));
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		setPadding(dip(5), dip(1), dip(5), dip(1));
		// 9 dp corner radius in red.
		setBackground(9, Color.RED);
	}

	public void setBackground(int dipRadius, int badgeColor) {
		float radius = dip(dipRadius);
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
				new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
		drawable.getPaint().setColor(badgeColor);
		setBackground(drawable);
	}

	/**
	 * 把目标放进一个FrameLayout（原位置），角标叠在其上
	 */
	public void setTargetView(View target) {
		// A view can have only one parent, so the old one is released before adding the badge
		// elsewhere.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		// With a null target the badge is only detached.
		if (target == null) {
			return;
		}
		// Added last, the badge draws above the target.
		if (target.getParent() instanceof FrameLayout) {
			((FrameLayout) target.getParent()).addView(this);
		} else if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			// The wrapper takes the target's index, so sibling order in the parent is unchanged.
			int index = parent.indexOfChild(target);
			parent.removeView(target);
			FrameLayout container = new FrameLayout(getContext());
			// The wrapper inherits the target's layout params, so the parent places it exactly
			// where the target was, while the target now fills the wrapper.
			container.setLayoutParams(target.getLayoutParams());
			target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			parent.addView(container, index);
			container.addView(target);
			container.addView(this);
		}
	}

	public void setBadgeGravity(int gravity) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = gravity;
		setLayoutParams(params);
	}

	public void setBadgeMargin(int leftDip, int topDip, int rightDip, int bottomDip) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.setMargins(dip(leftDip), dip(topDip), dip(rightDip), dip(bottomDip));
		setLayoutParams(params);
	}

	private int dip(float value) {
		// Converts dp to pixels and truncates, e.g. 5 dp at density 2.0 gives 10 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
