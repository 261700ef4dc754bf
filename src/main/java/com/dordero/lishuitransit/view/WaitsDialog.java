/*
 * Runs a Dialog as a wait indicator: when onCreate runs it looks up a circle image, a cancel
 * button and a text view in the dialog's content. It sets each one up only if it is found: the
 * circle spins without end, the stored text is shown, and cancel calls Dialog.cancel(). setText
 * must come before creation for its text to appear.
 */
package com.dordero.lishuitransit.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;

public class WaitsDialog extends Dialog{
	
    /**
     * Read only in initUI during onCreate, so later setText calls do not change a text view
     * already shown.
     */
    private String text;
    
    private ImageView circle;
    
    private LButton cancel;
    
    private TextView textView;
    
	public WaitsDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public WaitsDialog(Context context, int theme) {
		super(context, theme);
	}

	public WaitsDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}
	
	private void initUI() {
		circle = (ImageView)findViewById(R.id.id_warn_circle);
		cancel = (LButton)findViewById(R.id.id_warn_cancel);
		textView = (TextView)findViewById(R.id.id_warn_text);
		if(circle != null) {
			startCircle();
		}
		if(textView != null && text != null) {
			textView.setText(text);
		}
		if(cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Dialog.cancel() runs any OnCancelListener from the first constructor and
					// dismisses the dialog.
					cancel();
				}
			});
		}
	}
	
	private void startCircle() {
		// Unlike WaitingDialog, this one repeats forever with a linear interpolator, one turn
		// every 5000 ms.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5000);
        LinearInterpolator lir = new LinearInterpolator();  
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(lir);
        circle.setAnimation(rotateAnimation);
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
