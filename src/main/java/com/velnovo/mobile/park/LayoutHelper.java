/*
 * On API 35 and above, gives the content view a bottom margin equal to the navigation bar inset,
 * but only when its LinearLayout parent fills the whole root view. The listener runs on every
 * insets dispatch and returns the insets unconsumed.
 */
package com.velnovo.mobile.park;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.function.BiFunction;

public class LayoutHelper {

	/**
	 * 根据系统版本设置导航模式
	 */
	public static void setupNavigationMode(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			final View contentView = activity.findViewById(android.R.id.content);
			BiFunction<View, WindowInsetsCompat, WindowInsetsCompat> listener = (v, insets) -> {
				final Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				int bottomInset = navigationBars.bottom;

				// 检查父容器是否是 LinearLayout
				final ViewParent parent = v.getParent();
				if (parent instanceof LinearLayout) {
					final LinearLayout parentLayout = (LinearLayout) parent;

					// 检查 parent 是否应该延伸到底部（没有应用 window insets）
					// 通过检查父容器的高度是否等于 rootView 的高度来判断
					int parentHeight = parentLayout.getHeight();
					int rootHeight = v.getRootView().getHeight();
					int parentWidth = parentLayout.getWidth();
					int rootWidth = v.getRootView().getWidth();

					// 如果父容器的高度和宽度都等于根视图的高度和宽度，说明 parent 延伸到了底部，应该添加 margin
					boolean shouldAddMargin = parentWidth > 0 && parentHeight > 0
						&& parentWidth == rootWidth && parentHeight == rootHeight
						&& bottomInset > 0;

					if (shouldAddMargin) {
						final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
						if (layoutParams instanceof LinearLayout.LayoutParams) {
							final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
							lp.bottomMargin = bottomInset;
							v.setLayoutParams(lp);
						}
					}
				}

				return insets;
			};
			ViewCompat.setOnApplyWindowInsetsListener(contentView, listener::apply);
			final WindowInsetsCompat initialInsets = ViewCompat.getRootWindowInsets(contentView);
			if (initialInsets != null) {
				// Applied at once with the current root insets, because the listener alone would
				// wait for the next dispatch.
				listener.apply(contentView, initialInsets);
			}
		}
	}
}
