/*
 * Extends ScrollView only to pass scroll offsets on. The framework calls onScrollChanged on every
 * move, and the override keeps the base behaviour before handing the new x and y to the listener.
 */
package com.dalraria.mersa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that hands each change of its scroll position on to a listener.
 */
public class ObservableScrollView extends ScrollView
{
	public interface OnScrollChangedListener
	{
		void onScrollChanged(int x, int y);
	}

	/**
	 * Holds at most one listener; setting another replaces it, and null turns forwarding off.
	 */
	private OnScrollChangedListener listener = null;

	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int old_x, int old_y)
	{
		super.onScrollChanged(x, y, old_x, old_y);
		if (listener != null)
			listener.onScrollChanged(x, y);
	}
}
