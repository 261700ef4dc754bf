/*
 * Asks the server to send a password reset email for an address, prefilled from the "email" extra
 * given to launch. onReset checks the address with StringUtils.isEmail, shows a progress dialog
 * and calls UserDataManager.forgetPass. Both callbacks dismiss the dialog and report the outcome
 * in a Toast.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;
import com.dordero.lishuitransit.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ResetPasswordActivity extends BaseActivity {
	
	@ViewInject(R.id.viplogin_id) EditText mEditId;
	@ViewInject(R.id.id_top_title) private TextView topTitle;
	
	ProgressDialog mPB;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword);
		ViewUtils.inject(this);
		topTitle.setText(R.string.resetpassword_title);
		
		// get email
		Bundle bd = getIntent().getExtras();
		// Without extras the field stays empty, and the user types the address.
		if(bd!=null) {
			String email = bd.getString("email");
			mEditId.setText(email);
		}
	}
	
    public static void launch(Activity context,String email)
    {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra("email", email);
        // Started for a result with request code 1.
        context.startActivityForResult(intent, 1);
    }
	
	@Override
    @OnClick(R.id.id_top_back)
	public void onBack(View v){
		finish();
	}
    
    void alertErr(String err) {
    	Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
    }
	
	public void onReset(View v) {
		String email = mEditId.getText().toString();
		if(!StringUtils.isEmail(email)) {
			alertErr("电子邮箱不正确");
		} else {
			// A dialog left from an earlier tap is cancelled first, so mPB tracks only the current
			// request.
			if(mPB!=null) { mPB.cancel(); mPB = null; }
			mPB = ProgressDialog.show(this,"正在重置密码","重置中...");
			UserDataManager.forgetPass(email, new LSCXRequestCallBack<Integer>(){
				@Override
				public void onSuccess(Integer result) {
					if(mPB!=null) { mPB.cancel(); mPB = null; }
					// Only 0 counts as sent; any other value shows the failure message.
					if(result == 0) {
						alertErr("重置密码邮件已发送，请登录您的邮箱进行确认操作");
					} else {
						alertErr("密码重置失败，请确认邮箱地址填写正确");
					}
				}

				@Override
				public void onFailure(int errCode, String msg) {
					if(mPB!=null) { mPB.cancel(); mPB = null; }
					// The failure text from the request layer is shown as it is.
					alertErr(msg);
				}});
		}
	}
	
}
