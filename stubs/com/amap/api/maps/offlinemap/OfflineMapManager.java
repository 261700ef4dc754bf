// Stand-in for the AMap SDK: offline map manager; a simulated download (0 downloading, 1 installing, 4 done) reported on the main thread, cities kept in a file under MapsInitializer.sdcardDir or in memory.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.MapsInitializer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OfflineMapManager {
	private static final Set<String> CITIES = new LinkedHashSet<String>();
	private final OfflineMapDownloadListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile int stops;

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String downName);
	}

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		this.listener = listener;
	}

	public boolean downloadByCityName(final String city) {
		final int run = stops;
		new Thread(() -> {
			for (int status = 0; status <= 1; status++) {
				for (int percent = 0; percent <= 100; percent += 25) {
					if (run != stops) return;
					report(status, percent, city);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			synchronized (CITIES) {
				load().add(city);
				save();
			}
			report(4, 100, city);
		}).start();
		return true;
	}

	private void report(final int status, final int percent, final String city) {
		main.post(() -> listener.onDownload(status, percent, city));
	}

	public boolean remove(String city) {
		synchronized (CITIES) {
			boolean had = load().remove(city);
			save();
			return had;
		}
	}

	public List<OfflineMapCity> getDownloadOfflineMapCityList() {
		List<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
		synchronized (CITIES) {
			for (String c : load()) list.add(new OfflineMapCity(c));
		}
		return list;
	}

	// 模拟数据不会过期，已下载的城市无需更新
	public void updateOfflineCityByName(String city) {
	}

	// 停止正在进行的下载，不再回报
	public void stop() {
		stops++;
	}

	// 销毁：同样停止下载，不再回报
	public void destroy() {
		stop();
	}

	private static File file() {
		String dir = MapsInitializer.sdcardDir;
		return dir == null || dir.length() == 0 ? null : new File(dir, "offline_cities.txt");
	}

	private static Set<String> load() {
		File f = file();
		if (f != null) {
			CITIES.clear();
			try {
				CITIES.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			} catch (IOException e) {
			}
		}
		return CITIES;
	}

	private static void save() {
		File f = file();
		if (f != null) try {
			Files.write(f.toPath(), CITIES, StandardCharsets.UTF_8);
		} catch (IOException e) {
		}
	}
}
