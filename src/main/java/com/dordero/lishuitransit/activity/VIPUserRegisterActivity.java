/*
 * Collects registration details and submits them through UserDataManager.userRegister. onRegister
 * checks the network, email format, password length and password confirmation in that order, and
 * stops with a toast at the first failure. Only after every check passes does it show a progress
 * dialog and send the request. The sex value defaults to 1 and is switched by the onMan and
 * onWomen handlers. On a 0 result the email and sex are saved to preferences, where
 * VIPUserCenterActivity later reads the email, and the screen closes with result code 995.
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
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;
import com.dordero.lishuitransit.util.StringUtils;
import com.dordero.lishuitransit.util.Utils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class VIPUserRegisterActivity extends BaseActivity {

    @ViewInject(R.id.id_top_title)
    private TextView topTitle;

    @ViewInject(R.id.registeruser_id_title)
    TextView mTitleId;

    @ViewInject(R.id.registeruser_id)
    EditText mEditId;

    @ViewInject(R.id.registeruser_pw_title)
    TextView mTitlePW;

    @ViewInject(R.id.registeruser_pw)
    EditText mEditPw;

    @ViewInject(R.id.registeruser_confirm_pw_title)
    TextView mTitleConfirmPW;

    @ViewInject(R.id.registeruser_confirm_pw)
    EditText mEditConfirmPw;

    @ViewInject(R.id.getsmscode_title)
    TextView mGetSMSCodeTitle;

    @ViewInject(R.id.registeruser_phone)
    EditText mEditPhone;

    @ViewInject(R.id.registeruser_nickname)
    EditText mEditNickName;

    /**
     * Created only once validation passes; set to null after cancel so either callback can check
     * it before dismissing.
     */
    ProgressDialog mPB;

    /**
     * Sent as the string "1" or "0" and saved under "usersex"; it stays 1 unless onWomen is
     * tapped.
     */
    int sex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_register);
        ViewUtils.inject(this); //注意：使用注解初使化必须要

        topTitle.setText("用户注册");
    }

    public static void launch(Activity context) {
        Intent intent = new Intent(context, VIPUserRegisterActivity.class);
        context.startActivityForResult(intent, 1);
    }

    @Override
    @OnClick(R.id.id_top_back)
    public void onBack(View view){
        finish();
    }

    void alertErr(String err){
        Toast.makeText(this,err,Toast.LENGTH_SHORT).show();
    }

    /**
     * All checks run before any dialog or request exists, so an early return has nothing to clean
     * up.
     */
    public void onRegister(View view){
        //这里确认注册
        if ( !Utils.isNetConnected(this) ){
            alertErr("您的网络未开启，请先开启网络");
            return;
        }
        String uid = mEditId.getText().toString();
        if ( !StringUtils.isEmail(uid) ) {
            alertErr("邮箱格式不正确");
            return;
        }
        String pw = mEditPw.getText().toString();
        // Length is counted in chars and both bounds are inclusive: 6 and 16 pass, while 5 and 17
        // are rejected.
        if ( pw.length()<6 || pw.length()>16 ){
            alertErr("密码长度不正确");
            return;
        }
        String cPw = mEditConfirmPw.getText().toString();
        // compareTo gives an exact, case-sensitive match, so "abc123" against "ABC123" is
        // rejected.
        if ( pw.compareTo(cPw) != 0 ){
            alertErr("密码确认不正确");
            return;
        }

        mPB = ProgressDialog.show(this, "正在注册", "注册中...");

        String phone = mEditPhone.getText().toString();
        String nickname = mEditNickName.getText().toString();
        // Age is always sent as an empty string, because the form has no age input.
        String age = "";
        // Made final so the callback saves the same sex string that was sent, even if the user
        // taps onMan or onWomen while the request is running.
        final String strSex = Integer.toString(sex);
        UserDataManager.userRegister(uid,pw,phone,age,nickname,strSex,new LSCXRequestCallBack<Integer>(){
            @Override
            public void onSuccess(Integer result){
                if ( mPB != null ) {
                    mPB.cancel();
                    mPB = null;
                }
                // A non-zero result only closes the dialog; no message is shown and the form stays
                // open.
                if ( result==0 ) {
                    // The email is read again from the input field at callback time rather than
                    // taken from the submitted uid.
                    String uid = mEditId.getText().toString();
                    PrefsHelper.get().saveString("useremail",uid);
                    PrefsHelper.get().saveString("usersex",strSex);
                    goToUserCenter();
                    alertErr("注册已成功");
                }
            }
            @Override
            public void onFailure(int errCode, String msg){
                if ( mPB != null ) {
                    mPB.cancel();
                    mPB = null;
                }
                alertErr(msg);
            }
        });
    }

    public void onMan(View view){
        sex = 1;
    }

    public void onWomen(View view){
        sex = 0;
    }

    /**
     * Result code 995 goes back to the caller of launch, paired with request code 1, and tells it
     * that preferences now hold the new email.
     */
    public void goToUserCenter(){
        this.setResult(995);
        finish();
    }
}
