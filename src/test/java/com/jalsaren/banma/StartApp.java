package com.jalsaren.banma;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app on its host (Robolectric) against the server that SystemSetting.BANMA_URL names:
 * the launcher activity first, then each activity that gets started. For each one it prints the
 * class and the visible texts and saves a screenshot under target/screens/. Run by the README's
 * start command; surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/** How long an activity may stay without starting another before the run ends. */
	static final long QUIET_MILLIS = Long.getLong("quiet.millis", 8000);
	static final long STEP_MILLIS = 50;

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		int count = 0;
		while (intent != null) {
			String name = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0).activityInfo.name;
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
					.setup().get();
			intent = null;
			for (long quiet = 0; intent == null && quiet < QUIET_MILLIS; quiet += STEP_MILLIS) {
				Thread.sleep(STEP_MILLIS);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
				intent = shadowOf(activity).getNextStartedActivity();
			}
			count++;
			System.out.println("== " + count + ". " + name);
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			save(root, new File("target/screens", count + "-" + activity.getClass().getSimpleName() + ".png"));
		}
	}

	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	static void save(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + file);
	}
}
