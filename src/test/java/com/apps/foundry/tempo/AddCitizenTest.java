package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.foundry.tempo.component.Global;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Sending a citizen report: the form, a photo from the gallery or the camera, and the post. The
 * photos are decoded by native graphics, as the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCitizenTest {
	/** A real 120x90 PNG; decoded with a sample size of 5 it shows as 24x18. */
	private static final String PNG = System.getProperty("stubs.dir") + "/images/photo-blue.png";
	/**
	 * The title is 27 characters long, and reportAt also uses it to pick the report's row out of
	 * the list.
	 */
	private static final String TITLE = "Jembatan Retak di Manggarai";

	@BeforeClass
	public static void servers() {
		Stand.startServers();
	}

	/**
	 * The media provider: answers the DATA column of a picked image with the file's path, and
	 * leaves the camera's output file as it is when Android asks it to scan it.
	 */
	private static class Media extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * The Uri, selection and order are ignored, so every query gets one row holding the PNG
		 * path. The row has a single value, so a query must ask for exactly one column, or
		 * MatrixCursor rejects the row.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {PNG});
			return cursor;
		}
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			// Whatever the method name, the path comes back as a file: Uri, and the file itself is
			// left untouched.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void signIn() {
		// Registering under MediaStore.AUTHORITY sends the app's gallery and scan calls to Media.
		// The signed-out test never calls this, so it has neither the provider nor an account.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// commit writes the account synchronously, so it is in place before the activity under
		// test reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Tempo", Context.MODE_PRIVATE).edit().putString("preferredAccount", "fb")
				.putString("facebook_username", "Budi Warga").commit();
	}

	private static AddCitizenActivity form() {
		// Opens the form without going through the citizen list, passing Global's default
		// coordinates and the citizen_news referer as extras.
		return Robolectric.buildActivity(AddCitizenActivity.class, new Intent().putExtra("latitude", Global.DEFAULT_LATITUDE)
				.putExtra("longitude", Global.DEFAULT_LONGITUDE).putExtra("referer", "citizen_news")).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(AddCitizenActivity form) {
		// After a delete or a successful send, the view still holds a BitmapDrawable whose bitmap
		// is null, and the assertNull checks rely on that. A null drawable would make this cast
		// throw instead.
		return ((BitmapDrawable) ((ImageView) form.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	/** Taps the photo area and one of the two choices, and gives back what the app started. */
	private static ShadowActivity.IntentForResult choosePhoto(AddCitizenActivity form, int choice) {
		form.findViewById(R.id.take_photo_layout).performClick();
		// dialog_button_1 starts the camera and dialog_button_2 the gallery, as the action checks
		// in the two tests show.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return Shadows.shadowOf(form).getNextStartedActivityForResult();
	}

	/** The row of the sent report, or -1 while the list does not show it yet. */
	private static int reportAt(Adapter rows) throws Exception {
		// Checks every row, skips items that are not JSONObjects, and returns the first row whose
		// title matches.
		for (int at = 0; at < rows.getCount(); at++)
			if (rows.getItem(at) instanceof JSONObject && TITLE.equals(((JSONObject) rows.getItem(at)).optString("title")))
				return at;
		return -1;
	}

	@Test
	public void signedInSendsReportWithPhoto() throws Exception {
		signIn();
		CitizenActivity citizen = Robolectric.buildActivity(CitizenActivity.class, new Intent()).setup().get();
		citizen.findViewById(R.id.add_button).performClick();
		// The form is built from the intent the add button started, so it gets exactly the extras
		// the list supplies.
		Intent next = Shadows.shadowOf(citizen).getNextStartedActivity();
		AddCitizenActivity form = Robolectric.buildActivity(AddCitizenActivity.class, next).setup().get();

		// Send needs both title and content; the counters show what is left of 200.
		View send = form.findViewById(R.id.button);
		assertFalse(send.isEnabled());
		((EditText) form.findViewById(R.id.txtCommentTitle)).setText(TITLE);
		// TITLE is 27 characters, so the counter reads 200 - 27 = 173.
		assertEquals(String.valueOf(200 - TITLE.length()), text(form, R.id.txtTitleCount));
		assertFalse(send.isEnabled());
		((EditText) form.findViewById(R.id.txtCommentContent)).setText("Retakan memanjang di jembatan Manggarai.");
		assertTrue(send.isEnabled());

		ShadowActivity.IntentForResult pick = choosePhoto(form, R.id.dialog_button_2);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Media serves this content Uri with the path of the 120x90 PNG, which decoded at sample
		// size 5 is 24 wide.
		Shadows.shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(24, shown(form).getWidth());
		assertEquals(View.VISIBLE, form.findViewById(R.id.delete_image).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.rotate_image).getVisibility());
		((EditText) form.findViewById(R.id.txtCommentImageCaption)).setText("Dari trotoar");
		// "Dari trotoar" is 12 characters long, so the counter reads 200 - 12 = 188.
		assertEquals("188", text(form, R.id.txtCaptionCount));

		send.performClick();
		Stand.waitFor(() -> form.getString(R.string.success_posting_citizen).equals(ShadowToast.getTextOfLatestToast()));
		// A successful post empties the form: both fields are cleared, the counter is back at 200,
		// the photo is gone and Send is disabled again.
		assertEquals("", text(form, R.id.txtCommentTitle));
		assertEquals("", text(form, R.id.txtCommentContent));
		assertEquals("200", text(form, R.id.txtTitleCount));
		assertNull(shown(form));
		assertFalse(send.isEnabled());

		// A reply lacking its code is a failure, not the code of the post before: the form stays.
		((EditText) form.findViewById(R.id.txtCommentTitle)).setText(TITLE);
		((EditText) form.findViewById(R.id.txtCommentContent)).setText("Retakan kedua.");
		ShadowToast.reset();
		// The override is cleared in the finally block even if the click or the wait throws, so it
		// cannot reach the later steps or other tests.
		StandInServer.answer("/postCitizenNews/", "{}");
		try {
			send.performClick();
			Stand.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			StandInServer.answer("/postCitizenNews/", null);
		}
		assertEquals(form.getString(R.string.error_posting_citizen), ShadowToast.getTextOfLatestToast());
		assertEquals(TITLE, text(form, R.id.txtCommentTitle));

		// The recent list now shows the report, with the photo the service keeps for it.
		citizen = Robolectric.buildActivity(CitizenActivity.class, new Intent()).setup().get();
		ListView list = (ListView) citizen.findViewById(R.id.list);
		// A new list is built because the first one was created before the post; the wait allows
		// for its fetch.
		Stand.waitFor(() -> reportAt(list.getAdapter()) >= 0);
		Adapter rows = list.getAdapter();
		int at = reportAt(rows);
		JSONObject report = (JSONObject) rows.getItem(at);
		// The report carries the coordinates the form was given, compared within a tolerance of
		// 1e-9.
		assertEquals(Global.DEFAULT_LATITUDE, report.getDouble("latitude"), 1e-9);
		assertEquals(Global.DEFAULT_LONGITUDE, report.getDouble("longitude"), 1e-9);
		ImageView thumb = (ImageView) rows.getView(at, null, list).findViewById(R.id.image);
		// The row first shows an empty bitmap (setImageBitmap(null)) until the download is set.
		Stand.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
		assertEquals(24, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		list.performItemClick(rows.getView(at, null, list), at, rows.getItemId(at));
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, Shadows.shadowOf(citizen).getNextStartedActivity()).setup().get();
		Adapter sections = detail.getListView().getAdapter();
		// Section 0 is polled until it carries imageCaption, because reading it sooner could find
		// the field absent.
		Stand.waitFor(() -> ((JSONObject) sections.getItem(0)).has("imageCaption"));
		assertEquals("Dari trotoar", ((JSONObject) sections.getItem(0)).getString("imageCaption"));
	}

	@Test
	public void cameraPhotoRotatesAndDeletes() throws Exception {
		signIn();
		AddCitizenActivity form = form();
		ShadowActivity.IntentForResult camera = choosePhoto(form, R.id.dialog_button_1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes its picture to the file the app named.
		File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The output file comes from the app's EXTRA_OUTPUT Uri, so its folder may not exist yet;
		// mkdirs creates it before the copy.
		taken.getParentFile().mkdirs();
		Files.copy(Paths.get(PNG), taken.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result intent is empty, because the app reads the picture from the file it named and
		// not from the result's data.
		Shadows.shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(24, shown(form).getWidth());
		// The 120x90 source decoded at sample size 5 gives 24x18.
		assertEquals(18, shown(form).getHeight());
		// The app removes the camera file once it has decoded it.
		assertFalse(taken.exists());

		form.findViewById(R.id.rotate_image).performClick();
		// A quarter-turn rotation swaps the sides, so 24x18 becomes 18x24.
		assertEquals(18, shown(form).getWidth());
		assertEquals(24, shown(form).getHeight());

		((EditText) form.findViewById(R.id.txtCommentImageCaption)).setText("Dari trotoar");
		form.findViewById(R.id.delete_image).performClick();
		assertNull(shown(form));
		assertEquals(View.GONE, form.findViewById(R.id.delete_image).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.rotate_image).getVisibility());
		// Deleting the photo also clears the caption typed before it, so the counter returns to
		// 200.
		assertEquals("200", text(form, R.id.txtCaptionCount));
		assertTrue(form.findViewById(R.id.take_photo_layout).isEnabled());
	}

	@Test
	public void signedOutSendAsksToSignIn() throws Exception {
		AddCitizenActivity form = form();
		// signIn is not called here, so the form opens with the sign-in dialog already showing.
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertEquals(form.getString(R.string.menu_title_citizen_connect), ((TextView) login.findViewById(R.id.dialog_text)).getText().toString());
		login.dismiss();

		((EditText) form.findViewById(R.id.txtCommentTitle)).setText(TITLE);
		((EditText) form.findViewById(R.id.txtCommentContent)).setText("Tanpa akun.");
		form.findViewById(R.id.button).performClick();
		// Stand.settle runs before the checks so that pending work has finished; the absent toast
		// then shows that no post was made.
		Stand.settle();
		assertTrue(login.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Giving up the sign-in while signed out leaves the form.
		login.cancel();
		Stand.settle();
		// The dismiss at the start left the form open; only cancel ends it.
		assertTrue(form.isFinishing());
	}
}
