/*
 * Sends the app's account, post-list and version requests to one server as form-encoded POST
 * bodies, and turns each JSON reply into a result for an LSCXRequestCallBack. Each public request
 * method builds its body with encode, then hands it to post along with an anonymous xUtils
 * RequestCallBack. That callback maps outcomes to codes: -1 when the HTTP request fails, -2 when
 * the body is null or empty, -3 when the JSON lacks an expected key or holds a bad value, and -4
 * or -5 when the server reports a nonzero status. Success passes 0 for the status calls, or a
 * parsed PersonInfo, NoteData list or VersionInfo, and no state is kept between calls.
 */
package com.dordero.lishuitransit.request;

import android.util.Log;

import com.dordero.lishuitransit.data.NoteData;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {
    /**
     * Every endpoint below is this host plus a path, so changing the host in TransitDataManager
     * moves all of these requests along with the transit ones.
     */
    private static final String URL_HOST 				= TransitDataManager.URL_HOST;
    private static final String URL_GET_POST 			= URL_HOST + "/getPost";
    private static final String URL_USER_REGISTER		= URL_HOST + "/register";
    private static final String URL_USER_LOGIN			= URL_HOST + "/login";
    private static final String URL_USER_LOGOUT			= URL_HOST + "/logout";
    private static final String URL_FORGET_PASS			= URL_HOST + "/forgetPass"; 
    private static final String URL_GET_PERSONINFO		= URL_HOST + "/getPersonInfo";
    private static final String URL_GET_VERSIONINFO		= URL_HOST + "/getVersionInfo";

    
    /**
     * Holds the profile fields filled by getPersonInfo; the constructor starts the strings as
     * empty rather than null, while age and sex stay at 0 until parsed.
     */
    public static class PersonInfo {
    	public PersonInfo() {
    		this.phone = "";
    		this.nickname = "";
    		this.email = "";
    		this.uid = "";
    	}
    	public String uid;			//用户ID
    	public String phone;		//手机号码
    	public int age;				//年龄
    	public int sex;				//性别
    	public String nickname;		//用户昵称
    	public String email;		//邮箱地址
    }

    /**
     * Filled only by getVersionInfo; all fields stay unset until a reply with version_info is
     * parsed.
     */
    public static class VersionInfo {
    	public String date;
    	public String content;
    	public String url;
    	public boolean bMust;
    	public String newVersion;
    }
    
	/**
	 *
	 * 方法描述：
	 *	用户注册请求的方法，通过http协议向服务器提交注册数据。
	 *			服务器返回注册结果信息
	 *
	 *
	 */
    public static void userRegister( String email, String password, String phone,
    					 String age, String nickname, String sex,
    					 final LSCXRequestCallBack<Integer> callback ) 
    {
		// The device ID from PrefsHelper is written in decimal with %d and sent without encode,
		// since digits and a minus sign need no URL escaping.
		String id = String.format( "%d", PrefsHelper.get().getDevID() );
		// Each user value goes through encode, so an & or = inside a password cannot split the
		// form body; the server key is spelled nikname, and address is always sent empty.
		String req = "id=" + id	//设备ID
				+"&email=" + encode( email )		//邮箱地址
				+"&password=" + encode( password )//用户密码
				+"&phone=" + encode( phone )//手机号码
				+"&age="+ encode( age )			//年龄
				+"&nikname=" + encode( nickname )//昵称
				+"&address="			//住址
				+"&sex="+ encode( sex );			//性别

		post( URL_USER_REGISTER, req, new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					// getInt throws when register_response is missing or not a number, which lands
					// in the catch as -3; any nonzero value, for example 1, gives -4.
					int resmsg 				= json.getInt( "register_response" );
					if( resmsg == 0 ) {	//0:注册成功 非0：注册失败
						callback.onSuccess( 0 );
					} else {
						callback.onFailure( -4, "注册失败，账号可能已注册" );
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
		} );
    }

    /**
	 *
	 * 方法描述：
	 *	用户登陆请求的方法，通过http协议向服务器提交登陆数据。
	 *			服务器返回登陆结果信息
	 *
	 *
	 */
    public static void userLogin( String email, String password, final LSCXRequestCallBack<Integer> callback ) {
    	
        String req = "email="+ encode( email ) 				//邮箱地址
        		+"&password="+ encode( password );	//用户账号密码

        // With no callback the login is still posted, but post receives null, so the reply is
        // never read or reported.
        if( callback == null ) {
	        post( URL_USER_LOGIN, req, null );
        } else {
        	post( URL_USER_LOGIN, req, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String message) {
			    	callback.onFailure( -1, "请求失败" );
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> response) {

					String resonse = response.result;
					if( resonse == null || resonse.length() == 0 ) {
						callback.onFailure( -2, "返回内容未空" );
						return;
					}
					try {
						JSONObject json 		= new JSONObject(resonse);
						// The status picks the code: 0 calls onSuccess, -1 becomes -4 for a wrong
						// password, and any other value, for example 2, becomes -5.
						int resmsg =json.getInt("login_response");
						if( resmsg == 0 ) {			//0:登录成功 -1:密码错误 其他:登录失败
							callback.onSuccess(0);
						} else {				
							if( resmsg == -1 )
								callback.onFailure( -4, "密码错误" );
							else
								callback.onFailure( -5, "登录失败，请确认输入正确的用户名和密码" );
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onFailure( -3, "返回结果内容格式错误" );
					}
				}
			});
        }
    }	
    
    /**
	 *
	 * 方法描述：
	 *	用户登出请求的方法，通过http协议向服务器提交电子邮箱。
	 *			服务器返回登出结果信息
	 *
	 *
	 */
    public static void userLogout( String email,final LSCXRequestCallBack<Integer> callback ) {
    	
        // Logout sends only the encoded email and uses the same -1, -2, -3 and -4 codes as
        // register, reading logout_response instead.
        String req = "email="+ encode( email );
        post( URL_USER_LOGOUT, req, new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {

				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					int resmsg = json.getInt( "logout_response" );
					
					if( resmsg == 0 ) {		//0：退出成功 不等于0：失败退出
						callback.onSuccess(0);
					} else {
						callback.onFailure( -4, "登出失败" );
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
        });
    }
    
    /**
	 *
	 * 方法描述：
	 *	用户重置密码方法，通过http协议向服务器提交电子邮箱。
	 *			服务器返回重置密码结果信息。
	 *
	 *
	 */    
    public static void forgetPass( String email,final LSCXRequestCallBack<Integer> callback ) {
    	
        // Reads forgetPass_response from the reply; 0 passes 0 to onSuccess and any other value
        // gives -4, with the same -1, -2 and -3 cases as the other status calls.
        String req = "email="+ encode( email );

        post( URL_FORGET_PASS, req, new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {

				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					int resmsg = json.getInt( "forgetPass_response" );

					if( resmsg == 0 ) {		//0：成功 不等于0：失败
						callback.onSuccess(0);
					} else {
						callback.onFailure( -4, "密码重置请求失败" );
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
        });
    }
    
    /**
     * Returns the string under key, or null when the key is missing or its value is the text null
     * in any letter case, for example "NULL". org.json's getString turns a JSON null into the text
     * "null", which is why the text is compared rather than tested for a Java null. The
     * JSONException is caught here, so callers only need to check for null.
     */
    public static String getJSONStr( JSONObject jobj, String key )
    {
    	String val = null;
    	try {
			val = jobj.getString( key );
			if( val.compareToIgnoreCase( "null" )  == 0 )
				val = null;
		} catch (JSONException e) {
			e.printStackTrace();
			val = null;
		}
    	return val;
    }
    
    /**
	 *
	 * 方法描述：
	 *	获取个人信息方法，通过http协议向服务器提交电子邮箱。
	 *			服务器返回个人信息。
	 *
	 *
	 */        
    public static void getPersonInfo( String email,final LSCXRequestCallBack<PersonInfo> callback ) {
        String req = "email="+ encode( email );

        post( URL_GET_PERSONINFO, req, new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {

				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					//个人信息
					JSONObject pInfo		= json.getJSONObject( "person_info" );
					if( pInfo != null ) {
						PersonInfo pi = new PersonInfo();
						// USER_ID, USER_PHONE, USER_NIKNAME and USER_EMAIL use getString, so a
						// JSON null in any of them arrives as the text null, not as a Java null.
						pi.uid 		= pInfo.getString( "USER_ID" );
						pi.phone 	= pInfo.getString( "USER_PHONE" );
						// USER_AGE goes through getJSONStr so that a null or empty age leaves pi.age
						// at 0 instead of failing. Other fields are read with getString and getInt, so
						// any missing one fails the whole result with -3.
						String age 	= getJSONStr( pInfo, "USER_AGE" );
						if( age != null && age.length() > 0 ) {
							pi.age = Integer.parseInt( age );
						}
						pi.sex 		= pInfo.getInt( "USER_SEX" );
						pi.nickname 	= pInfo.getString( "USER_NIKNAME" );
						pi.email 	= pInfo.getString( "USER_EMAIL" );
						callback.onSuccess(pi);
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
        });
    }    
    
    /**
	 *
	 * 方法描述：
	 *	获取帖子的方法，通过http协议向服务器提交请求。
	 *			服务器返回帖子信息。
	 *
	 *
	 */        
    public static void getPost(final LSCXRequestCallBack<ArrayList<NoteData>> callback ) {    	

        // An empty entity makes post skip the body, so this request carries only the content type
        // and no form fields.
        post( URL_GET_POST, "", new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					//帖子列表信息
					JSONArray arr			= json.getJSONArray( "post_list" );
					ArrayList<NoteData> posts 	= new ArrayList<NoteData>();
					// Every item must carry all four keys; one missing key aborts the loop, and
					// the whole reply is reported as -3 rather than as a partial list. An empty
					// post_list gives onSuccess with an empty list.
					for( int i = 0; i < arr.length(); i ++ ) {
						JSONObject item = arr.getJSONObject( i );
						NoteData data = new NoteData();
						data.id = item.getString( "POST_ID" );
						data.title = item.getString( "POST_NAME" );
						data.datetime = item.getString( "POST_TIME" );
						data.content = item.getString( "POST_CONTENT" );
						posts.add( data );
					}
					callback.onSuccess( posts );
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
        });
    }
    
    
    /**
	 *
	 * 方法描述：
	 *	获取版本信息方法，通过http协议向服务器提交请求。
	 *			服务器返回版本信息
	 *
	 *
	 */        
    public static void getVersionInfo( final LSCXRequestCallBack<VersionInfo> callback ) {
        
        post( URL_GET_VERSIONINFO, "", new RequestCallBack<String>() {
            @Override
			public void onFailure(HttpException error, String message) {
            	callback.onFailure( -1, "请求失败" );
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {

				String resonse = response.result;
				if( resonse == null || resonse.length() == 0 ) {
					callback.onFailure( -2, "返回内容未空" );
					return;
				}
				try {
					JSONObject json 		= new JSONObject(resonse);
					//版本信息
					JSONObject vInfo	= json.getJSONObject( "version_info" );

					if( vInfo != null ) {
						VersionInfo vi = new VersionInfo();
						vi.date 		= vInfo.getString( "VERSION_DATE" );
						vi.content 	= vInfo.getString( "VERSION_CONTENT" );
						vi.url 		= vInfo.getString( "VERSION_URL" );
						// Any nonzero VERSION_MUST, for example 1 or 2, sets bMust to true; only 0
						// leaves it false.
						vi.bMust		= (vInfo.getInt( "VERSION_MUST" ) != 0);
						vi.newVersion 	= vInfo.getString( "VERSION_NEW" );
						callback.onSuccess(vi);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure( -3, "返回结果内容格式错误" );
				}
			}
        });
    }
    
    //对表单参数值进行URL编码，null仍按字符串"null"提交
    static String encode( String value ) {
    	if( value == null ) {
    		return "null";
    	}
    	// UTF-8 encoding turns a space into + and each non-ASCII character into percent-escaped
    	// bytes, for example one Chinese character into three %XX groups; the catch returns the
    	// value unencoded.
    	try {
			return URLEncoder.encode( value, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return value;
		}
    }
    
    /**
     * Builds a form-encoded POST and passes it to a new HttpUtils with the caller's callback,
     * which may be null as in userLogin. The method is synchronized on the class, so concurrent
     * callers build and send their requests one at a time.
     */
    private synchronized static void post( String url, String entity, RequestCallBack<String> callback ) {

		RequestParams params = new RequestParams();	
		
		try {
			
			// A null or empty entity leaves the body unset, as getPost and getVersionInfo rely on
			// when they pass "".
			if( entity != null && entity.length() > 0 ) {
				params.setBodyEntity(new StringEntity(entity,"UTF-8"));
			}
			
			// The content type is set even when there is no body. If StringEntity throws, the
			// catch skips this line and the log line, and the request is still sent without a
			// body.
			params.setContentType("application/x-www-form-urlencoded");
			Log.w( "lishui post", url );
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpUtils hutils = new HttpUtils();
		hutils.send( HttpRequest.HttpMethod.POST, url, params, callback );

    }
}
