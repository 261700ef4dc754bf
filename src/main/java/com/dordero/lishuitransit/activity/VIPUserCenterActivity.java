/*
 * Shows the signed-in member's profile and lets them sign out. onCreate reads the saved
 * "useremail" preference and asks UserDataManager.getPersonInfo for that person. When the callback
 * succeeds, it fills the nickname and email fields, picks an avatar by sex and caches the sex
 * under "usersex". The logout button sends the same saved email to UserDataManager.userLogout.
 * Only a result of 0 clears the saved email, sets result code 987 and closes the screen, so the
 * activity that called launch can tell a sign-out from a plain back press.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class VIPUserCenterActivity extends BaseActivity {

    @ViewInject(R.id.id_top_title)
    private TextView topTitle;

    @ViewInject(R.id.usercenter_nick)
    private EditText nickName;

    @ViewInject(R.id.usercenter_email)
    private EditText email;

    @ViewInject(R.id.usercenter_touxiang)
    private TextView touXiang;

    @ViewInject(R.id.id_top_function)
    private Button logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vipusercenter);
        ViewUtils.inject(this); //注意：使用注解初使化必须要

        // These field accesses rely on the injection above having run; moved earlier, the fields
        // would still be null.
        topTitle.setText("个人中心");
        logout.setVisibility(View.VISIBLE);
        logout.setText("登出");

        // When no email has been saved, the empty default is sent and the lookup still goes out.
        String userEmail = PrefsHelper.get().loadString("useremail","");
        UserDataManager.getPersonInfo(userEmail,new LSCXRequestCallBack<UserDataManager.PersonInfo>(){
            @Override
            public void onSuccess(UserDataManager.PersonInfo result){
                // Any sex other than 1, including 0, shows the woman icon and caches "0".
                if ( result.sex == 1 ){
                    touXiang.setBackgroundResource(R.drawable.icon_man);
                    PrefsHelper.get().saveString("usersex","1");
                }
                else {
                    touXiang.setBackgroundResource(R.drawable.icon_woman);
                    PrefsHelper.get().saveString("usersex","0");
                }
                // The literal text "null" is treated as an absent value, so the field keeps its
                // current text instead of showing the word.
                if ( result.nickname.compareTo("null") != 0 )
                    nickName.setText(result.nickname);
                if ( result.email.compareTo("null") != 0 )
                    email.setText(result.email);
            }
            @Override
            public void onFailure(int errCode, String msg){
                alertErr(msg);
            }
        });
    }

    void alertErr(String err){
        Toast.makeText(this,err,Toast.LENGTH_SHORT).show();
    }

    @Override
    @OnClick(R.id.id_top_back)
    public void onBack(View view){
        finish();
    }

    @OnClick((R.id.id_top_function))
    public void onLogout(View view){
        String userEmail = PrefsHelper.get().loadString("useremail","");
        UserDataManager.userLogout(userEmail,new LSCXRequestCallBack<Integer>(){
            @Override
            public void onSuccess(Integer result){
                // Any non-zero result counts as a failed logout, and the saved email stays in
                // place.
                if ( result == 0 )
                {
                    PrefsHelper.get().saveString("useremail","");
                    // The caller started this screen through launch with request code 1, so 987
                    // arrives in its onActivityResult together with that code.
                    VIPUserCenterActivity.this.setResult(987);
                    finish();
                }
                else
                    alertErr("登出失败");
            }
            @Override
            public void onFailure(int errCode, String msg){
                alertErr(msg);
            }
        });
    }

    /**
     * Always uses request code 1, which the result codes set in onLogout are paired with.
     */
    public static final void launch(Activity context) {
        Intent intent = new Intent(context, VIPUserCenterActivity.class);
        context.startActivityForResult(intent, 1);
    }
}
