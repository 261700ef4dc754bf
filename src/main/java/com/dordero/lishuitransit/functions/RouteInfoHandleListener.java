/*
 * Drives a collapsible route detail panel. Touches on the handle view go to a GestureDetector
 * whose listener turns drags into a tracked Y offset and flings into a velocity. On release, tap
 * or fling, the startAnimation runnable is posted to slide the layout between 0 and contentHeight.
 * A State value shared by the touch handler, gesture listener, runnable and animation listener
 * picks the runnable's path, and a new press is accepted only in READY. initHeight must run after
 * the static handleView is set and before touches arrive, because it reads handleView's layout
 * params and the runnable divides by contentHeight.
 */
package com.dordero.lishuitransit.functions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * 对路线详细面板的事件监听
 *
 */
public class RouteInfoHandleListener implements ViewPager.OnPageChangeListener,View.OnTouchListener{
	/**
	 * 内容面板的高度，初始值为0
	 */
	public int contentHeight = 0;

	/**
	 * 提示栏的高度，初始值为0
	 */
	public int handleHeight = 0;

	/**
	 * 相应事件的View ： 路线提示Paper
	 */
	public static ViewPager handleView;

	private PanelOnGestureListener mGestureListener;
	private GestureDetector mGestureDetector;

	/**
	 * 若出现pager的滚动就不进行缩放面板动画
	 */
	private boolean pageScrolling = false;

	/**
	 * 表示滑动的方向： TRUE ：right or up FALSE ：left or down
	 */
	private boolean mIsShrinking;

	private int mPosition;

	private int initX;

	private int initY;
	/**
	 * 动画执行的时长
	 */
	private int mDuration = 100;
	
	/**
	 * 最后一次滑动速度
	 */
	private float mVelocity;

	/**
	 * 对动画事件处理
	 */
	private Animation.AnimationListener animationListener =  new  Animation.AnimationListener(){
		public void onAnimationEnd(Animation animation) {
			mState = State.READY;
			postProcess();
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {
			mState = State.ANIMATING;
		}
	};

	/**
	 * 路线详情控件
	 */
	private LinearLayout layout;
	/**
	 * 内容
	 */
	private View content;
	/**
	 * 提示
	 */
	private View handle;
	private Context context;

	/**
	 * 当{@link #mState}为{@link State#TRACKING}时使用，表示最新的Y
	 */
	private float mTrackY;
	/**
	 * 当前面板状态
	 */
	private State mState;

	/**
	 * 初始化并开始监听
	 * @param handle
	 * @param content
	 * @param context
	 */
	public RouteInfoHandleListener(LinearLayout layout, View handle, View content,Context context){
		this.layout = layout;
		this.content=content;
		this.context=context;
		this.handle=handle;

		mGestureListener = new PanelOnGestureListener();
		// Every event forwarded from onTouch reaches mGestureListener through this detector; long
		// press is disabled so onLongPress is never delivered.
		mGestureDetector = new GestureDetector(mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		handle.setOnTouchListener(this);

	}

	public void onPageScrollStateChanged(int state) {
		if(state == ViewPager.SCROLL_STATE_DRAGGING){
			pageScrolling = true;
		}else{
			pageScrolling = false;
		}
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	public void onPageSelected(int arg0) {}

	public void initHeight(int rpHeight,int pagerHeight){
		// Each height is taken only while it is still 0, so later calls keep the first values
		// passed in.
		if(handleHeight == 0){
			handleHeight = rpHeight;
		}
		if(contentHeight == 0){
			contentHeight = pagerHeight;
		}
		
		content.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) handleView
				.getLayoutParams();
		// A negative top margin equal to the handle height pulls handleView up by that amount,
		// e.g. handleHeight 120 gives topMargin -120.
		params.topMargin = -handleHeight;
		handleView.setLayoutParams(params);
	}
	/**
	 * 具体按照什么宽高展示，应该由属性动画来决定
	 */
	public boolean onTouch (View v, MotionEvent event) {
		// Multi-touch events are passed over by returning false before any gesture processing.
		if (event.getPointerCount() != 1) {
			return false;
		}
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			// 我们知道，当我们对内容区进行拖动的时候
			// 我们希望的是它是随着手指移动的
			// 若是仅仅的最后放手时根据速度或者大小来回弹衡量点决定，等待时间过长
			// 所以在按下时重置偏移量，在后续事件里先把偏移量加上
			initX = 0;
			initY = 0;
			setInitialPosition = true;
		} else {
			// On the first event after a down, initY scaled by contentHeight seeds the listener's
			// scroll, then both offsets are negated and added to this and every later event; with
			// both reset to 0 on ACTION_DOWN, the seed and the offset are 0.
			if (setInitialPosition) {
				initY *= contentHeight;
				mGestureListener.setScroll(initX, initY);
				setInitialPosition = false;
				initX = -initX;
				initY = -initY;
			}
			event.offsetLocation(initX, initY);
		}

		// 要在onTouch事件里面让事件交给手势处理和自己处理
		// 这样才能使手势识别到按下的事件,就先让手势处理，不行就自己处理
		boolean handled = mGestureDetector.onTouchEvent(event);

		// An UP that ends a drag with neither fling nor tap leaves handled false, so the runnable
		// is posted here to settle the panel from mTrackY.
		if (!handled) {
			// 手势未处理时，松手即开始动画
			if (action == MotionEvent.ACTION_UP) {
				layout.post(startAnimation);
			}
		}

		// Returns false so the view's own touch handling still runs after this listener.
		return false;
	}

	/**
	 * for some interface
	 */
	private void postProcess() {
	}

	private boolean setInitialPosition;

	private enum State {
		/**
		 * 即将播放动画时的状态 ： 当按下或者松手时候的状态 {@link android.view.MotionEvent#ACTION_DOWN}&{@link android.view.MotionEvent#ACTION_UP}
		 */
		ABOUT_TO_ANIMATE,
		/**
		 * 动画正在执行的转态 ： ps：此状态下是不响应最外层的滚动事件的~
		 */
		ANIMATING,
		/**
		 * 打开、关闭或者非手势操作的瞬间区域（其实就是当前到底表示打开态还是关闭态）
		 */
		READY,
		/**
		 * 跟踪手势，此时为刚好手指离开前的转态，走到它至少发生过一次{@link android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)}
		 */
		TRACKING,
		/**
		 * 刷屏手势
		 */
		FLYING,
	}

	/**
	 * 将value限制在[min, max]范围内
	 */
	private float ensureRange (float value, int min, int max) {
		// Clamps from both sides: 250 with range 0..200 gives 200, and -30 gives 0.
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * 仅仅用来配合开始动画
	 */

	Runnable startAnimation = new Runnable(){

		public void run() {
			
			// 动画起点
			int fromXDelta = 0;
			int fromYDelta = 0;

			// 动画终点
			int toXDelta = 0;
			int toYDelta = 0;

			// fling只需要根据初速度就可以确定方向了
			if (mState == State.FLYING) {
				// A positive Y velocity (finger moving down) marks shrinking; other states keep
				// the direction already in mIsShrinking.
				mIsShrinking = mVelocity > 0;
			}

			// Not shrinking animates from contentHeight to 0, shrinking from 0 to contentHeight;
			// with contentHeight 300 that is 300 to 0 or 0 to 300.
			int sY = contentHeight;

			// 根据收缩方向确定起止位置
			if (!mIsShrinking) {
				fromYDelta = sY;
			} else {
				toYDelta = sY;
			}

			// The panel snaps to whichever end is nearer the release point: going 300 to 0,
			// mTrackY 250 is nearer 300, so it flips and animates 250 to 300, while mTrackY 100
			// animates 100 to 0.
			if (mState == State.TRACKING) {
				// 由于用户的原因，不能简单的直接给出他想要的位置
				// 我们认为哪边接近他想要的位置就为哪边
				if (Math.abs(mTrackY - fromYDelta) < Math.abs(mTrackY - toYDelta)) {
					toYDelta = fromYDelta;
					// mIsShrinking 取反
					mIsShrinking = !mIsShrinking;
				}

				fromYDelta = (int)mTrackY;

			} else if (mState == State.FLYING) {
				fromYDelta = (int)mTrackY;
			}

			// 计算时间
			int duration;
			// A fling's time is distance over speed in ms, floored at 20, so 300 px at 1500 px/s
			// gives 200 ms; otherwise mDuration is scaled by the share of contentHeight travelled
			// in integer math, so 150 of 300 px gives 50 ms.
			if (mState == State.FLYING) {
				// 按速度计算时长，最短20ms
				duration = Math
						.max((int) (1000 * Math.abs((toYDelta - fromYDelta)
								/ mVelocity)), 20);

			} else {
				// 按移动距离占内容高度的比例计算时长
				duration = mDuration * Math.abs(toYDelta - fromYDelta)
						/ contentHeight;

			}

			// The tracked offset is cleared so the next drag starts from 0.
			mTrackY = 0;

			// Zero comes from equal ends or from integer rounding (2 px of 300 gives 0), and the
			// panel then goes straight to its final state without an animation.
			if (duration == 0) {
				mState = State.READY;

				if (mIsShrinking) {
					// 无需动画，直接收起内容
					content.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
	                params.height = handleHeight;
	                layout.setLayoutParams(params);
				}

				postProcess();
			} else {
				TranslateAnimation animation = new TranslateAnimation(
						fromXDelta, toXDelta, fromYDelta, toYDelta);
				animation.setDuration(duration);
				animation.setAnimationListener(animationListener);
				if (mState == State.FLYING) {
					// Linear timing keeps the slide at constant speed, so it covers the distance
					// in the velocity-based duration.
					animation.setInterpolator(new LinearInterpolator());
				}

				layout.startAnimation(animation);

			}
			
		}
	};
	/**
	 * Manually set open or closed.
	 *
	 * @param open
	 *            : if true, open content will be visible; if false, close
	 *            content will be visible.
	 */
	public void setOpen(boolean open) {
		// XOR lets this run only when the requested state differs from the current visibility, so
		// repeating a call does nothing.
		if (isOpen() ^ open) {
			mIsShrinking = !open;
			mState = State.ABOUT_TO_ANIMATE;

			// Opening shows content and sets layout to contentHeight before the slide, so the
			// panel already has its full size while it moves.
			if (!mIsShrinking) {
				// open pre-process
				content.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.height = contentHeight;
                layout.setLayoutParams(params);
			} 
			
			// The state is ABOUT_TO_ANIMATE here, so the runnable takes neither the tracking nor
			// the fling branch and times the move by distance.
			content.post(startAnimation);
		}
	}

	public boolean isOpen() {
		return content.getVisibility()==View.VISIBLE;
	}
	/**
	 * 来监听手势能够带来的结果
	 */
	class PanelOnGestureListener implements GestureDetector.OnGestureListener {

		float scrollX = 0;

		float scrollY = 0;

		public void setScroll(int initialX, int initialY) {
			scrollX = initialX;
			scrollY = initialY;
		}

		/**
		 * Offsets reset on every press; READY is only set when an animation ends or a
		 * zero-duration settle completes, and before that onDown returns false.
		 */
		public boolean onDown(MotionEvent motionevent) {
			// 用来点击重置
			scrollX = 0;
			scrollY = 0;

			if (mState != State.READY) {
				// 一切等到点击态的时候才是有效的~
				return false;
			}
			
			mState = State.ABOUT_TO_ANIMATE;
			return true;
		}

		public void onShowPress(MotionEvent motionevent) {
			return;
		}

		public boolean onSingleTapUp(MotionEvent motionevent) {
			layout.post(startAnimation);
			return true;
		}

		public boolean onScroll(MotionEvent downEvent,
				MotionEvent currentEvent, float distanceX, float distanceY) {
			// 开始拖动了～
			mState = State.TRACKING;

			// distanceY is the previous Y minus the current Y, so subtracting it turns a downward
			// drag into a growing positive scrollY, then clamped to 0..contentHeight.
			scrollY -= distanceY;

			float trackY = ensureRange(scrollY, 0, contentHeight);

			if (trackY != mTrackY) {
				mTrackY = trackY;

				layout.invalidate();

			}
			return true;
		}

		public void onLongPress(MotionEvent motionevent) {
			return;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// 只使用Y方向的速度
			mState = State.FLYING;

			// The velocity is stored before posting, because the runnable reads it in FLYING to
			// choose the direction and the duration.
			mVelocity = velocityY;
			layout.post(startAnimation);

			return true;
		}
	}
}
