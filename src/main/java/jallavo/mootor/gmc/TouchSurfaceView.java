package jallavo.mootor.gmc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * GL view shown by JavaBase: it holds the renderer, passes pause, resume and window focus on to
 * it, and hands every touch to the native library.
 */
public class TouchSurfaceView extends GLSurfaceView {

	public RenderWrapper _renderer;

	public TouchSurfaceView(Context context) {
		super(context);
		_renderer = new RenderWrapper(false, context);
		setRenderer(_renderer);
	}

	@Override
	public void onPause() {
		super.onPause();
		_renderer.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_renderer.onResume();
	}

	public void changedFocus(boolean hasFocus) {
		if(hasFocus)
			_renderer.unpauseMusic();
		else
			_renderer.pauseMusic();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so a second finger's down or up still matches
		// ACTION_POINTER_DOWN or falls through to 2.
		int action = event.getActionMasked();
		// 0 down, 1 moved, 2 up; a move reports every pointer, a down or up only its own.
		int state = action == MotionEvent.ACTION_MOVE ? 1
				: action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 0 : 2;
		// Cancel and any other action also map to 2, and only the pointer at the action index is
		// sent for it.
		for(int i = 0;i < event.getPointerCount();i++)
			if(state == 1 || i == event.getActionIndex())
				mootorTouch(event.getPointerId(i), event.getX(i), event.getY(i), state);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private native void mootorTouch(int pointerId, float x, float y, int state);
}
