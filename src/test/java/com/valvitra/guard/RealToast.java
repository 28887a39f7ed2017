package com.valvitra.guard;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** A toast with a view, as on a device when the app targets SDK 22 (Robolectric's has none). */
@Implements(Toast.class)
public class RealToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = new Toast(context);
		LinearLayout v = new LinearLayout(context);
		TextView tv = new TextView(context);
		tv.setText(text);
		v.addView(tv);
		toast.setView(v);
		toast.setDuration(duration);
		toast.setText(text);
		return toast;
	}
}
