/*
 * Fetches the current weather for one city over HTTP and parses the XML reply into a WeatherData,
 * which getCurrentWeather returns. update only queues the request; the callback runs later,
 * replaces currentWeather with a new object and fills it tag by tag while parsing. Until the first
 * successful reply, getCurrentWeather returns null.
 */
package com.dordero.lishuitransit.functions;

import android.util.Log;
import android.util.Xml;

import com.dordero.lishuitransit.data.WeatherData;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 天气查询接口，采用单例模式
 */
public class WeatherReq {
	private static WeatherReq instance = null;
	private WeatherData currentWeather;
	/**
	 * The base address can be overridden with a system property; the constructor fills the %s slot
	 * with the city name.
	 */
	private static String URL = System.getProperty("lishuitransit.weather", "http://php.weather.sina.com.cn/xml.php") + "?city=%s&password=YOUR_PASSWORD&day=0";
	public WeatherReq() {

		try {
			// The city name is percent-encoded from its GB2312 bytes; if that charset were
			// unsupported, the exception is printed and %s stays in URL.
			URL = String.format(URL, URLEncoder.encode("丽水","gb2312"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取单例对象
	 * @return WeatherReq
	 */
	public static WeatherReq getInstance() {

		if (instance == null) {
			synchronized (WeatherReq.class) {
				if (instance == null) {
					instance = new WeatherReq();
				}
			}
		}
		return instance;
	}

	/**
	 * 更新数据
	 * @return 状态码
	 */
	public int update(){
		HttpUtils request = new HttpUtils();
		// The request is sent asynchronously, so the parsing below runs only once the server
		// replies, after update has returned.
		request.send(HttpRequest.HttpMethod.POST, URL, new RequestCallBack<String>() {
			public void onFailure(HttpException error, String msg) {
				Log.w("lishui post", "HttpException: " + error.toString());
			}
			public void onSuccess(ResponseInfo<String> response) {
				
				Log.w("lishui post", "onSuccess: " + response.result);
				
				XmlPullParser parser = Xml.newPullParser();
				currentWeather = new WeatherData();
				try {
					parser.setInput(new StringReader(response.result));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// 获取事件状态
				int eventType = 0;
				try {
					eventType = parser.getEventType();
					// 文档未结束就继续
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String tagName = parser.getName();
							
							try {
								if (tagName.equals("city")) {
									// Each tag name is checked on its own; nextText reads the
									// element's text and leaves the parser on its end tag.
									currentWeather.city = parser.nextText();
								} 
								if (tagName.equals("status1")) {
									currentWeather.weather = parser.nextText();
								} 
								// status2 is used only while weather is still empty, so a
								// non-empty status1 takes precedence whichever tag comes first.
								if (tagName.equals("status2")&&(currentWeather.weather==null||currentWeather.weather.length()==0)) {
									currentWeather.weather = parser.nextText();
								}
								if (tagName.equals("temperature1")) {
									String tempstr=parser.nextText();
									// An empty temperature stores -100; non-numeric text throws
									// NumberFormatException, which is caught so the field keeps
									// its old value and parsing goes on.
									if(tempstr!=null&&tempstr.length()!=0)
										currentWeather.temp1 = Integer.parseInt(tempstr);
									else
										currentWeather.temp1 = -100;
								} 
								if (tagName.equals("temperature2")) {
									String tempstr=parser.nextText();
									if(tempstr!=null&&tempstr.length()!=0)
										currentWeather.temp2 = Integer.parseInt(tempstr);
									else
										currentWeather.temp2 = -100;
								} 
								if (tagName.equals("savedate_weather")) {
									currentWeather.updateTime = parser.nextText();
								} 
								if (tagName.equals("udatetime")&&(currentWeather.updateTime==null||currentWeather.updateTime.length()==0)) {
									currentWeather.updateTime = parser.nextText();
								} 
							} catch (NumberFormatException e) {
							}
							break;
						}
						// After nextText the parser already sits on the end tag, so next moves
						// past it to the following event.
						eventType = parser.next();

					} 
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		});

		// Returns 0 as soon as the request is queued; the fetched data shows up only later through
		// getCurrentWeather.
		return 0;
	}

	public WeatherData getCurrentWeather() {

		return currentWeather;
	}

}
