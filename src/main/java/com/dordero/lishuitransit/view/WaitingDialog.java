/*
 * Shows a full-screen, transparent popup overlay with a spinning circle and a cancel button. The
 * constructor inflates the content once. show creates the PopupWindow on first use at the screen
 * size from DevAttribute, sets the content panel to 160 dp tall, shows it centered over parentView
 * and starts the spin. A click on cancel posts WAITING_CANCEL to the caller's Handler, and dismiss
 * hides the popup.
 */
package com.dordero.lishuitransit.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.DevAttribute;

public class WaitingDialog {
	
	/**
	 * Sent as the message's what value; the handler passed to the constructor must check for it to
	 * react to cancel.
	 */
	public static int WAITING_CANCEL = 1001;
	
	private Context context = null;
	
	private LayoutInflater inflate = null;
	
	private RelativeLayout contentView = null;
	
	private View mainView;
	
	private WindowManager windowManager = null;
	
	private PopupWindow dialog = null;
	
	private ImageView waitingCircle;
	
	private LButton waitingCancel;
	
	/**
	 * Set by every show call, even when parentView is null and nothing appears; it is cleared only
	 * when dismiss closes a popup that is showing.
	 */
	private boolean isShowing = false;
	
	private View parentView;
	
	private Handler handler;
	
	/**
	 * handler may be null, in which case cancel clicks do nothing.
	 */
	public WaitingDialog(Context context,View parentView,Handler handler) {
		this.context = context;
		this.parentView = parentView;
		this.handler = handler;
		inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inIntDialogContentView(); 
	} 
	
	
	private void inIntDialogContentView(){
		mainView = inflate.inflate(R.layout.layout_warning, null);
		waitingCircle = (ImageView) mainView.findViewById(R.id.id_warn_circle);
		waitingCancel = (LButton) mainView.findViewById(R.id.id_warn_cancel);
		contentView = (RelativeLayout) mainView.findViewById(R.id.waitscreen_content);
	} 
	
	private void startCircle(){
		AnimationSet animationSet = new AnimationSet(true);
		// One turn about the image centre over 5000 ms, with no repeat count set.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5000);
        animationSet.addAnimation(rotateAnimation);
        waitingCircle.startAnimation(animationSet);
        
        // Set again on each show, so only the latest listener stays attached.
        waitingCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(handler != null) {
					handler.sendEmptyMessage(WAITING_CANCEL);
				}
			}
		});
	}
	
	public boolean isShowing(){
		return isShowing;
	}
	
	public void show(){
		// Created once and reused by later show calls.
		if(dialog == null){
			dialog = new PopupWindow(mainView, DevAttribute.getInstance().getScreenWidth(), DevAttribute.getInstance().getScreenHeight());
			ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);  
			dialog.setBackgroundDrawable(dw);  
		}
		setDialogLayoutHeight();
		// The isShowing check keeps a second show from opening the window again. The focus change
		// is made after showAtLocation and applied by update().
		if (dialog != null && !dialog.isShowing() && parentView != null) {
			dialog.showAtLocation(parentView, Gravity.CENTER, 0,
					0); 
			dialog.setFocusable(true);
			dialog.update();
		}
		startCircle();
		isShowing = true;
	}
	
	private void setDialogLayoutHeight(){
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		// 160 dp in pixels, so a density of 2.0 gives 320 px. The cast requires contentView's
		// parent to be a RelativeLayout.
		layoutParams.height = (int) (160 * DevAttribute.getInstance().getDensity());
		contentView.setLayoutParams(layoutParams);
	}
	
	public void dismiss(){
		// Does nothing if the popup was never created or is already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			isShowing = false;
		}
	}
}
