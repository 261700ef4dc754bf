/*
 * Email/password login screen. onLogin checks the network, checks the email format and that the
 * password is 6–16 characters, shows a progress dialog and calls UserDataManager.userLogin. A
 * reply of 0 saves the email under "useremail" and closes the screen; any other value, or a
 * failure, shows a toast. Register and find-password open other screens, and a child that returns
 * result code 995 closes this one too. MobclickAgent is told about every resume and pause.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;
import com.dordero.lishuitransit.util.StringUtils;
import com.dordero.lishuitransit.util.Utils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

public class VIPLoginActivity extends BaseActivity {
	
	@ViewInject(R.id.id_top_title)
    private TextView topTitle;
	@ViewInject(R.id.viplogin_id)
	EditText mEditId;
	@ViewInject(R.id.viplogin_pw)
	EditText mEditPw;
	@ViewInject(R.id.viplogin_to_vip)
	TextView mRegister;
	@ViewInject(R.id.viplogin_findpw)
	TextView mFindpw;

	ProgressDialog mPB;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viplogin);
        ViewUtils.inject(this);
        
        topTitle.setText("登录");
        
        mRegister.setVisibility(View.VISIBLE);
        // Both link labels are underlined through an HTML <u> tag.
        String register = String.format("<u>%s</u>", getString(R.string.viplogin_register));
        mRegister.setText(Html.fromHtml(register));
        
        String forgotpw = String.format("<u>%s</u>", getString(R.string.viplogin_forgotpw));
        mFindpw.setText(Html.fromHtml(forgotpw));
        
    }
    
    /***
     * Activity.startActivityForResult的简易重载函数
     */
    public static void launch(Activity context)
    {
    	Intent intent = new Intent(context,VIPLoginActivity.class);
    	// No result code is set on a successful login, so the caller receives the platform's
    	// default result when this finishes.
    	context.startActivityForResult(intent,123);
    }
    
    /**
     * 重载标题返回按钮的响应函数
     */
    @Override
    @OnClick(R.id.id_top_back)
    public void onBack(View v)
    {
    	this.finish();
    }
    
    /**
     * 显示提示
     */
    void alertErr(String err)
    {
    	Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 注册
     */
    public void onRegister(View v)
    {
    	VIPUserRegisterActivity.launch(this);
    }
    
    /***
     * 登录
     */
    public void onLogin(View v)
    {
    	if ( !Utils.isNetConnected(VIPLoginActivity.this))
    	{
    		alertErr("您的网络未开启，请先开启网络");
    		return;
    	}
    	
    	final String uid = mEditId.getText().toString();
    	// Checks run in order (empty, not an email, then password length), and only the first one
    	// that fails shows its message.
    	if ( uid.length()==0 )
    	{
    		alertErr("电子邮箱不能为空");
    	}
    	else if ( !StringUtils.isEmail(uid) )
    	{
    		alertErr("请输入电子邮箱");
    	}
    	else
    	{
    		final String pw = mEditPw.getText().toString();
        	// Length is counted in chars: a 5-char "abc12" is rejected, and 16 chars are accepted.
        	if ( pw.length()<6 || pw.length()>16 )
        	{
        		alertErr("密码长度不正确");
        		return;
        	}

        	if ( mPB!=null )
        	{
        		mPB.cancel();
        		mPB = null;
        	}
        	mPB = ProgressDialog.show(this, "正在登录", "登录中...");        	
        	UserDataManager.userLogin(uid, pw, new LSCXRequestCallBack<Integer>(){
				@Override
				public void onSuccess(Integer data) {
					if ( mPB!=null )
					{
						mPB.cancel();
						mPB = null;
					}
					// Only a result of 0 counts as success.
					if ( data!=0 )
					{
						alertErr("登录失败");
					}
					else
					{
						// The email is stored only after a successful login.
						PrefsHelper.get().saveString("useremail", uid);
						
						VIPLoginActivity.this.finish();
					}
				}
				@Override
				public void onFailure(int errCode, String err) {
					if ( mPB!=null )
					{
						mPB.cancel();
						mPB = null;
					}
					alertErr(err);
				}    		
        	});		
    	}
    }
    
    /**
     * 找回密码
     */
    public void onFindPW(View v)
    {
    	ResetPasswordActivity.launch(this, "");
    }
    
    public void goToUserCenter()
    {
    }
    
    /**
     * 返回onActivityResult响应
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child returning 995 ends the login screen as well.
		if ( resultCode==995 )
		{
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	public void onResume() {
	    super.onResume();
		// Paired with onPause below, so every visible period is reported to MobclickAgent.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
