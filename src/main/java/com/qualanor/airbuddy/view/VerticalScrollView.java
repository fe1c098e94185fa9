package com.qualanor.airbuddy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/*
 * A vertical ScrollView that never intercepts touch events but always consumes them.
 */
public class VerticalScrollView extends ScrollView {

	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalScrollView(Context context) {
		super(context);
	}

	/**
	 * Always returns false, so child views get every event. DOWN and CANCEL still go to the scroll
	 * logic so it can start or reset a gesture without stealing it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) { //per il javadoc: Don’t return true from onInterceptTouchEvent() when you receive a MotionEvent.ACTION_DOWN. If you return true from onTouchEvent() when you receive an ACTION_DOWN, then the ViewGroup’s onInterceptTouchEvent() is never called with ACTION_MOVE events.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_DOWN:
			super.onTouchEvent(ev);
			break;
		default:
		}
		return false;
	}

	/**
	 * Returning true keeps the rest of the gesture, including ACTION_MOVE, coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		return true;
	}
}
