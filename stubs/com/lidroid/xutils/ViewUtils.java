// Stand-in for xUtils 2 (ViewUtils): annotation-driven content view, view field and click injection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;

public class ViewUtils {

	public static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); own(c); c = c.getSuperclass()) {
			ContentView cv = c.getAnnotation(ContentView.class);
			if (cv != null) {
				activity.setContentView(cv.value());
				break;
			}
		}
		inject(activity, activity::findViewById);
	}

	public static void inject(View view) {
		inject(view, view::findViewById);
	}

	/** Classes below the framework ones; only these carry the annotations. */
	private static boolean own(Class<?> c) {
		return c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java.");
	}

	private static void inject(final Object target, IntFunction<View> finder) {
		Set<String> wired = new HashSet<String>();
		for (Class<?> c = target.getClass(); own(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				View v = vi == null ? null : finder.apply(vi.value());
				if (v == null)
					continue; // not found (yet): leave the field as it is
				try {
					f.setAccessible(true);
					f.set(target, v);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				// A subclass method comes first and hides the one it overrides.
				if (oc == null || !wired.add(m.getName()))
					continue;
				m.setAccessible(true);
				for (int id : oc.value()) {
					View v = finder.apply(id);
					if (v != null)
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View clicked) {
								try {
									m.invoke(target, clicked);
								} catch (InvocationTargetException e) {
									throw new RuntimeException(e.getCause());
								} catch (IllegalAccessException e) {
									throw new RuntimeException(e);
								}
							}
						});
				}
			}
		}
	}
}
