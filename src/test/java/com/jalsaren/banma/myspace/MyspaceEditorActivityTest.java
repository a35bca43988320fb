/*
 * Tests MyspaceEditorActivity, which shows the profile from the stub server and uploads a new
 * avatar picked from the gallery and cropped. The test first writes a userlogo.jpg file in the
 * public Downloads directory. It checks the profile fields once the coin value arrives, and checks
 * that the title's right button refuses to finish without a picture. It then answers the pick and
 * crop requests through the Robolectric shadow, clicks the button again, and compares the bytes of
 * the activity's tempFile with those served at the avatar URL the server now reports.
 */
package com.jalsaren.banma.myspace;

import static com.jalsaren.banma.ForumServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.jalsaren.banma.ForumServerRule;
import com.jalsaren.banma.R;

@RunWith(RobolectricTestRunner.class)
public class MyspaceEditorActivityTest {
	@Rule
	public ForumServerRule rule = new ForumServerRule();

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProfileAndUploadsTheCroppedAvatar() throws Exception {
		String token = rule.logIn("login", "ann", "123456");
		// Files.write fails when the parent directory is missing, so the directory is created
		// first.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "userlogo.jpg")
				.toPath(), new byte[] {1, 2, 3});	// left by an earlier visit
		MyspaceEditorActivity a = Robolectric.buildActivity(MyspaceEditorActivity.class).setup().get();
		// Waiting for the coin value of 300 shows that the profile answer has been applied before
		// the other fields are read.
		waitFor(() -> "300".equals(text(a, R.id.myinfo_banmabi_value)));
		assertEquals("ann", text(a, R.id.myspace_user_name));
		assertEquals("女", text(a, R.id.myinfo_xingbie_value));
		assertEquals("ann@example.com", text(a, R.id.myinfo_email_value));
		// 完成 before a picture is picked asks for one and uploads nothing
		a.title.getRightButton().performClick();
		assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// pick a picture in the gallery and crop it
		a.findViewById(R.id.myspace_editor_img_btn1).performClick();
		// The shadow records the intent the button launched along with its request code, so
		// receiveResult can deliver the answer to onActivityResult.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked image comes back as a content URI, after which the activity is expected to
		// start a crop request.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop answer carries the 150 by 150 bitmap itself in the "data" extra.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		a.title.getRightButton().performClick();
		waitFor(a::isFinishing);
		String avatar = rule.server.call("home/profile", "token", token).get("avatar").getAsString();
		// Passing avatar as the message shows the URL if it is not under the server's files/up
		// path.
		assertTrue(avatar, avatar.startsWith(rule.server.url() + "files/up"));
		byte[] file = Files.readAllBytes(a.tempFile.toPath());
		assertTrue(file.length > 0);
		// The file fetched from the avatar URL must match tempFile byte for byte, and the check
		// above requires it to be non-empty.
		assertArrayEquals(file, new URL(avatar).openStream().readAllBytes());
	}
}
