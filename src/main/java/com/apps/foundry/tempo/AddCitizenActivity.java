/*
 * Lets a user who has signed in compose a citizen-journalism post and send it: a title, body text,
 * an optional photo and a caption. onCreate wires up the tabbed form, the two choice dialogs and
 * the text counters, then restores any saved photo and reads the caller's location. The photo
 * comes from the camera or the gallery through onActivityResult and is kept as PNG bytes in
 * _imageData, which is shared by rotate, delete, state saving and posting. The send button or a
 * cancelled sign-in starts a login check when no user name is stored; posting runs on a worker
 * thread and reports back on the UI thread through processResult.
 */
package com.apps.foundry.tempo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.foundry.tempo.component.Base64;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.CustomDialogView;
import com.apps.foundry.tempo.element.LoginDialogCheck;
import com.apps.foundry.tempo.element.LoginDialogCheckListener;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.element.TitleView;
import com.apps.foundry.tempo.model.JsonModel;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for taps, the navigation bar's send button, login outcomes and both
 * dialogs, and tells those sources apart by the tags set in onCreate.
 */
public class AddCitizenActivity extends TrackedActivity implements
		View.OnClickListener, NavigationView.NavigationViewListener,
		LoginDialogCheckListener, CustomDialogView.CustomDialogViewListener {

	private NavigationView _navigationView;
	private TitleView _titleView;

	/**
	 * Tags for the tappable views; onClick compares them as strings, and values 1 to 4 are also
	 * passed to loadCitizenForm to pick a tab.
	 */
	private static final Integer COMMENT_TITLE_TAG = 1;
	private static final Integer COMMENT_CONTENT_TAG = 2;
	private static final Integer COMMENT_IMAGE_TAG = 3;
	private static final Integer COMMENT_IMAGE_CAPTION_TAG = 4;
	private static final Integer TAKE_PHOTO_TAG = 5;
	private static final Integer DELETE_IMAGE_TAG = 6;
	private static final Integer ROTATE_IMAGE_TAG = 7;

	/**
	 * Tags for the two CustomDialogView instances, read in dialogButtonDidTap and dialogDidCancel;
	 * they share values with the view tags but are only compared against dialog tags.
	 */
	private static final Integer LOGIN_DIALOG = 1;
	private static final Integer PHOTO_DIALOG = 2;

	private static final Integer COMMENT_TITLE_EDITTEXT_TAG = 8;
	private static final Integer IMAGE_CAPTION_EDITTEXT_TAG = 9;

	/**
	 * Set on the title and photo sections only; the tab logic itself switches on the view tags 1
	 * to 4.
	 */
	private static final Integer LAYOUT_COMMENT_TITLE = 10;
	private static final Integer LAYOUT_COMMENT_IMAGE = 11;

	/**
	 * Request codes matched in onActivityResult; the Twitter code is handled there although no
	 * request with it is started in this class.
	 */
	private static final Integer REQUEST_CODE_GET_IMAGE = 3;
	private static final Integer REQUEST_CODE_TAKE_PICTURE = 2;
	private static final Integer REQUEST_CODE_TWITTER_CONNECT = 1;

	/**
	 * Subsampling factor passed to BitmapFactory when photos are decoded, so each side keeps
	 * roughly one pixel in five.
	 */
	private static final Integer BITMAP_SAMPLE_SIZE = 5;
	/**
	 * Limit behind the remaining-character counters; each counter shows this minus the field's
	 * current length.
	 */
	private static final Integer MAX_TEXT_COUNT = 200;

	/**
	 * Camera output path in the root of external storage; the file is deleted after each capture
	 * result is read.
	 */
	private static final String SD_CARD_TEMP_FILE = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "tmp.jpg";

	private FrameLayout _tabCommentTitle;
	private FrameLayout _tabCommentContent;
	private FrameLayout _tabCommentImage;
	private FrameLayout _tabCommentImageCaption;

	private TextView _tapToAddText;
	private ImageButton _deleteButtonView;
	private ImageButton _rotateButtonView;
	private ImageView _imageView;
	private CustomDialogView _loginDialog;
	private LoginDialogCheck _loginDialogCheck;

	private LinearLayout _layoutCommentTitle;
	private LinearLayout _layoutCommentContent;
	private LinearLayout _layoutCommentImage;
	private LinearLayout _layoutCommentImageCaption;
	private LinearLayout _layoutForm;

	private RelativeLayout _takePhotoLayout;
	private RelativeLayout _rLayout;

	private EditText _commentTitle;
	private EditText _commentContent;
	private EditText _commentImageCaption;

	private TextView _titleCount;
	private TextView _imageCaptionCount;

	private CustomDialogView _takePhotoDialog;

	/**
	 * Written by the posting thread and read by processResult on the UI thread; 200 means success,
	 * and any other code shows _status as the error text.
	 */
	private String _status;
	private int _code;
	private ProgressDialog _progressDialog;
	private double _latitude;
	private double _longitude;

	/**
	 * PNG bytes of the current photo, or null when none is attached; it drives the delete and
	 * rotate buttons, the saved state and the "photo" field of the post.
	 */
	private byte[] _imageData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_citizen_journalism);

		// First button (tag 0) starts Facebook login and the other starts Twitter login;
		// cancelling this dialog with no user name closes the activity.
		_loginDialog = new CustomDialogView(this);
		_loginDialog.setCancelable(true);
		_loginDialog.setDialogText(getString(R.string.menu_title_citizen_connect));
		_loginDialog.setButton1Title(getString(R.string.menu_connect_facebook));
		_loginDialog.setButton2Title(getString(R.string.menu_connect_twitter));
		_loginDialog.setTag(LOGIN_DIALOG);
		_loginDialog.addCustomDialogViewListener(this);

		// First button (tag 0) opens the camera and the other opens the gallery.
		_takePhotoDialog = new CustomDialogView(this);
		_takePhotoDialog.setCancelable(true);
		_takePhotoDialog.setTitle(R.string.alert_take_photo_title);
		_takePhotoDialog
				.setButton1Title(getString(R.string.alert_take_photo_directly_message));
		_takePhotoDialog
				.setButton2Title(getString(R.string.alert_take_photo_from_library_message));
		_takePhotoDialog.setTag(PHOTO_DIALOG);
		_takePhotoDialog.addCustomDialogViewListener(this);

		_navigationView = (NavigationView) findViewById(R.id.navigation_view);
		_navigationView
				.setShowRightButton(Global.NAVIGATION_RIGHT_BUTTON_TYPE.SEND);
		_navigationView.addNavigationViewListener(this);
		_navigationView.setNavigationImageResource(R.drawable.bar_categories_citizen);

		_titleView = (TitleView) findViewById(R.id.title_view);
		_titleView.setTitleText(getString(R.string.citizen_journalism));

		_rLayout = (RelativeLayout) findViewById(R.id.rLayout);

		_imageView = (ImageView) findViewById(R.id.image);

		// Delete and rotate start hidden and are shown only by showImageRelatedComponent(true),
		// which runs only after _imageData holds a photo.
		_deleteButtonView = (ImageButton) findViewById(R.id.delete_image);
		_deleteButtonView.setTag(DELETE_IMAGE_TAG);
		_deleteButtonView.setVisibility(View.GONE);
		_deleteButtonView.setOnClickListener(this);

		_rotateButtonView = (ImageButton)findViewById(R.id.rotate_image);
		_rotateButtonView.setTag(ROTATE_IMAGE_TAG);
		_rotateButtonView.setVisibility(View.GONE);
		_rotateButtonView.setOnClickListener(this);
		
		_tapToAddText = (TextView) findViewById(R.id.tap_to_add_text);

		// Tapping the photo area opens the source dialog; the area is disabled while a photo is
		// attached.
		_takePhotoLayout = (RelativeLayout) findViewById(R.id.take_photo_layout);
		_takePhotoLayout.setOnClickListener(this);
		_takePhotoLayout.setTag(TAKE_PHOTO_TAG);

		_layoutForm = (LinearLayout) findViewById(R.id.layoutForm);

		_layoutCommentTitle = (LinearLayout) findViewById(R.id.layoutCommentTitle);
		_layoutCommentTitle.setTag(LAYOUT_COMMENT_TITLE);

		_layoutCommentContent = (LinearLayout) findViewById(R.id.layoutCommentContent);

		_layoutCommentImage = (LinearLayout) findViewById(R.id.layoutCommentPhoto);
		_layoutCommentImage.setTag(LAYOUT_COMMENT_IMAGE);

		_layoutCommentImageCaption = (LinearLayout) findViewById(R.id.layoutCommentImageCaption);

		_tabCommentTitle = (FrameLayout) findViewById(R.id.tabCommentTitle);
		_tabCommentTitle.setTag(COMMENT_TITLE_TAG);
		_tabCommentTitle.setOnClickListener(this);

		_tabCommentContent = (FrameLayout) findViewById(R.id.tabCommentContent);
		_tabCommentContent.setTag(COMMENT_CONTENT_TAG);
		_tabCommentContent.setOnClickListener(this);

		_tabCommentImage = (FrameLayout) findViewById(R.id.tabCommentImage);
		_tabCommentImage.setTag(COMMENT_IMAGE_TAG);
		_tabCommentImage.setOnClickListener(this);

		_tabCommentImageCaption = (FrameLayout) findViewById(R.id.tabCommentImageCaption);
		_tabCommentImageCaption.setTag(COMMENT_IMAGE_CAPTION_TAG);
		_tabCommentImageCaption.setOnClickListener(this);

		_titleCount = (TextView) findViewById(R.id.txtTitleCount);
		_imageCaptionCount = (TextView) findViewById(R.id.txtCaptionCount);

		_commentContent = (EditText) findViewById(R.id.txtCommentContent);
		// Only the send button's state depends on the body text, so this watcher just rechecks it.
		_commentContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				enableSendButton();
			}

		});

		_commentTitle = (EditText) findViewById(R.id.txtCommentTitle);
		_commentTitle.setTag(COMMENT_TITLE_EDITTEXT_TAG);
		_commentTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A title of 15 characters shows 185 remaining.
				Integer textCount = MAX_TEXT_COUNT
						- _commentTitle.getText().toString().length();
				_titleCount.setText(String.valueOf(textCount));
				enableSendButton();
			}

		});

		_commentImageCaption = (EditText)findViewById(R.id.txtCommentImageCaption);
		_commentImageCaption.setTag(IMAGE_CAPTION_EDITTEXT_TAG);
		// Caption stays disabled until a photo is attached, since a caption without a photo has
		// nothing to describe.
		_commentImageCaption.setEnabled(false);
		_commentImageCaption.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Integer textCount = MAX_TEXT_COUNT
						- _commentImageCaption.getText().toString().length();
				_imageCaptionCount.setText(String.valueOf(textCount));
			}

		});

		// Opens on the title tab with send disabled; restoreActivity runs afterwards so a restored
		// photo can switch to the photo tab.
		loadCitizenForm(COMMENT_TITLE_TAG);
		enableSendButton();

		restoreActivity(savedInstanceState);

	
		// Read the location passed by the caller
		Bundle extras = getIntent().getExtras();
		// With extras present but no coordinates, Bundle.getDouble returns 0.0; with no extras at
		// all the fields keep their default 0.0.
		if (extras != null) {
			
			try {
				_latitude = extras.getDouble("latitude");
				_longitude = extras.getDouble("longitude");
			}
			catch (Exception e) {
				// Falls back to the shared default location when the extras cannot be read as
				// doubles.
				_latitude = Global.DEFAULT_LATITUDE;
				_longitude = Global.DEFAULT_LONGITUDE;
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each return to the screen without a stored user name restarts the login check.
		if (Util.getUserName(this).equals("")) {
			checkLoginData();
		}

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the photo is saved by hand; an empty or missing photo is not stored, so
		// restoreActivity finds no bytes and shows the empty state.
		if (_imageData != null && _imageData.length >= 1) {
			savedInstanceState.putByteArray("imageData", _imageData);
		}
	}

	@Override
	public void onClick(View v) {
		// Tags are compared by their string form, so the same value works whatever object type the
		// view's tag holds.
		if (v.getTag().toString().equals(TAKE_PHOTO_TAG.toString())) {
			showPhotoSelectionAlert();
		} else if (v.getTag().toString().equals(DELETE_IMAGE_TAG.toString())) {
			_imageView.setImageBitmap(null);
			_imageData = null;
			
			_commentImageCaption.setText("");
			_imageCaptionCount.setText(String.valueOf(MAX_TEXT_COUNT));
			
			showImageRelatedComponent(false);
		} else if (v.getTag().toString().equals(ROTATE_IMAGE_TAG.toString())) {

			// Decodes the stored PNG, turns it 90 degrees and re-encodes it, so rotations add up
			// in _imageData and the rotated photo is what gets saved and posted.
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(_imageData, 0, _imageData.length);
			Bitmap bm = Util.rotateImage(this, imageBitmap, 90);
			
			_imageData = bitmapToByteArray(bm);
			_imageView.setImageBitmap(bm);
		} else {
			// Any other tag belongs to one of the four tabs and is parsed back to its integer to
			// select that tab.
			loadCitizenForm(Integer.valueOf(v.getTag().toString()));
		}
	}

	@Override
	public void navigationButtonDidTap(View v) {
		// Sending needs a stored user name; without one the tap starts the login flow instead of
		// posting.
		if (Util.getUserName(this).equals("")) {
			checkLoginData();
		} else {
			postNews();
		}
	}

	/**
	 * Builds the request map from the stored account details, the form fields, the Base64 photo
	 * and the location, then posts it if the device is online.
	 */
	private void postNews() {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userName", Util.getUserName(this));
		
		// An email is added only when one is stored; an empty one is left out of the request.
		if(!Util.getUserEmail(this).equals("")) {
			map.put("userEmail", Util.getUserEmail(this));
		}
		
		map.put("userType", Util.getLoginType(this));
		map.put("title", _commentTitle.getText().toString());
		map.put("content", _commentContent.getText().toString());

		if (_imageData != null && _imageData.length > 0) {
			map.put("photo", Base64.encodeBytes(_imageData));
		}

		// Caption is sent only when non-empty, and a caption cannot be entered while no photo is
		// attached.
		if (!_commentImageCaption.getText().toString().equals("")) {
			map.put("photoCaption", _commentImageCaption.getText());
		}

		map.put("latitude", _latitude);
		map.put("longitude", _longitude);

		// Offline, nothing is posted and the form keeps its content so the user can try again.
		if (Util.isHasConnection(this)) {
			postDataInThread(map);
		} else {
			Toast.makeText(this, getString(R.string.error_no_internet_2),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void OnLoginSucceed(String userName) {
	}

	@Override
	public void onRequestLogin() {
		_loginDialog.show();
	}

	@Override
	public void onCancel() {
		// Cancelling login or a Facebook error with still no user name runs the check again, which
		// keeps the user in the login flow.
		if (Util.getUserName(this).equals("")) {
			checkLoginData();
		}
	}

	@Override
	public void onFacebookError() {
		if (Util.getUserName(this).equals("")) {
			checkLoginData();
		}
	}

	@Override
	public void dialogButtonDidTap(CustomDialogView dialog, View v) {
		// Both dialogs report here; the dialog tag picks the action set and the button tag 0 picks
		// the first choice in each.
		if (dialog.getTag() == LOGIN_DIALOG) {
			if ((Integer) v.getTag() == 0) {
				_loginDialogCheck.facebookLogin();
			} else {
				_loginDialogCheck.twitterLogin();
			}
		} else {
			if ((Integer) v.getTag() == 0) {
				loadCamera();
			} else {
				loadGallery();
			}
		}

		// Dismissed after either choice, so the camera or gallery opens with the dialog already
		// closed.
		dialog.dismiss();
	}

	@Override
	public void dialogDidCancel(CustomDialogView dialog) {
		// Leaving the login dialog without a user name ends the screen, since posting needs one.
		if (dialog.getTag() == LOGIN_DIALOG) {
			if (Util.getUserName(this).equals("")) {
				finish();
			}
		}
	}

	@Override
	public void dialogDidDismiss(CustomDialogView dialog) {
	}

	/**
	 * Reloads the saved photo bytes, shows the decoded bitmap, switches to the photo tab and
	 * enables delete, rotate and caption to match.
	 */
	private void restoreActivity(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			byte[] imageData = savedInstanceState.getByteArray("imageData");

			if (imageData != null) {
				_imageData = imageData;

				Bitmap imageBitmap = BitmapFactory.decodeByteArray(_imageData,
						0, _imageData.length);
				_imageView.setImageBitmap(imageBitmap);

				loadCitizenForm(COMMENT_IMAGE_TAG);
				showImageRelatedComponent(true);
			}
		}
	}

	/**
	 * Hides the keyboard and shows a progress dialog before the network call, so the form cannot
	 * be edited while the request runs.
	 */
	private void postDataInThread(final HashMap<String, Object> data) {
		hideKeyboard();

		_progressDialog = ProgressDialog.show(this, "",
				getString(R.string.sending_news), true);
		new Thread(new Runnable() {
			public void run() {
				// Runs off the UI thread; the result is stored in _code and _status and only read
				// after runOnUiThread hands control back.
				JsonModel model = new JsonModel(AddCitizenActivity.this);
				JSONObject response = null;

				try {
					response = model.loadResponse("/postCitizenNews/", data);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// A missing response counts as failure with code 300 and the generic posting error
				// as its message.
				if (response != null) {
					try {
						_code = response.getInt("code");
						_status = response.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply lacking its code or status is a failure too, never the code of an
						// earlier post.
						_code = 300;
						_status = getString(R.string.error_posting_citizen);
					}
				} else {
					_code = 300;
					_status = getString(R.string.error_posting_citizen);
				}

				// processResult touches views and the progress dialog, so it must run on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						processResult();
					}
				});
			}
		}).start();
	}

	/**
	 * Closes the progress dialog opened in postDataInThread; on code 200 the form is cleared,
	 * otherwise the server's status text is shown and the form kept.
	 */
	private void processResult() {
		_progressDialog.dismiss();

		if (_code == 200) {
			Toast.makeText(this, getString(R.string.success_posting_citizen),
					Toast.LENGTH_LONG).show();
			resetData();
		} else {
			Toast.makeText(this, _status, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the form to its starting state after a successful post: empty fields, full counters,
	 * no photo, send disabled and the title tab shown.
	 */
	private void resetData() {
		_commentTitle.setText("");
		_commentContent.setText("");
		_commentImageCaption.setText("");

		_titleCount.setText(String.valueOf(MAX_TEXT_COUNT));
		_imageCaptionCount.setText(String.valueOf(MAX_TEXT_COUNT));

		_imageView.setImageBitmap(null);
		_imageData = null;

		enableSendButton();
		loadCitizenForm(COMMENT_TITLE_TAG);
		showImageRelatedComponent(false);
	}

	/**
	 * The first call creates the LoginDialogCheck with this activity as both context and listener;
	 * later calls reuse it and call checkUserName.
	 */
	private void checkLoginData() {
		if (_loginDialogCheck == null) {
			_loginDialogCheck = new LoginDialogCheck(this, this);
		} else {
			_loginDialogCheck.checkUserName();
		}
	}

	private void showPhotoSelectionAlert() {
		_takePhotoDialog.show();
	}

	/**
	 * Hides all four sections, then shows the one for the given tab; a tag outside 1 to 4 leaves
	 * every section hidden.
	 */
	private void loadCitizenForm(Integer tag) {
		_layoutCommentContent.setVisibility(View.GONE);
		_layoutCommentTitle.setVisibility(View.GONE);
		_layoutCommentImage.setVisibility(View.GONE);
		_layoutCommentImageCaption.setVisibility(View.GONE);

		// Tags are compared by reference; Integer.valueOf caches small values, so this matches
		// only while the tag constants stay small integers.
		if (tag == COMMENT_TITLE_TAG) {
			_layoutCommentTitle.setVisibility(View.VISIBLE);
			_commentTitle.requestFocus();

			// Moves the form and then the chosen tab to the front, so the active tab draws above
			// the form and the other tabs.
			_rLayout.bringChildToFront(_layoutForm);
			_rLayout.bringChildToFront(_tabCommentTitle);
			_rLayout.invalidate();
		} else if (tag == COMMENT_CONTENT_TAG) {
			_layoutCommentContent.setVisibility(View.VISIBLE);
			_commentContent.requestFocus();

			_rLayout.bringChildToFront(_layoutForm);
			_rLayout.bringChildToFront(_tabCommentContent);
			_rLayout.invalidate();
		} else if (tag == COMMENT_IMAGE_TAG) {
			// The photo tab has no text field, so the keyboard is hidden instead of focusing one.
			hideKeyboard();
			_layoutCommentImage.setVisibility(View.VISIBLE);

			_rLayout.bringChildToFront(_layoutForm);
			_rLayout.bringChildToFront(_tabCommentImage);
			_rLayout.invalidate();
		} else if (tag == COMMENT_IMAGE_CAPTION_TAG) {
			_layoutCommentImageCaption.setVisibility(View.VISIBLE);
			
			// Caption is focused only with a photo attached, since the field is disabled
			// otherwise.
			if(_imageData != null && _imageData.length > 0) {			
				_commentImageCaption.requestFocus();
			}

			_rLayout.bringChildToFront(_layoutForm);
			_rLayout.bringChildToFront(_tabCommentImageCaption);
			_rLayout.invalidate();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_commentTitle.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_commentContent.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_commentImageCaption.getWindowToken(), 0);
	}

	/**
	 * Send is enabled only when both title and body are non-empty; the caption plays no part.
	 */
	private void enableSendButton() {
		if (!_commentTitle.getText().toString().equals("")
				&& !_commentContent.getText().toString().equals("")) {
			_navigationView.setEnableRightButton(true);
		} else {
			_navigationView.setEnableRightButton(false);
		}
	}

	private void loadGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GET_IMAGE);
	}

	private void loadCamera() {
		// The camera writes the full-size photo to SD_CARD_TEMP_FILE, which onActivityResult then
		// reads back subsampled.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(SD_CARD_TEMP_FILE)));
		startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
	}

	/**
	 * Decodes the file subsampled by BITMAP_SAMPLE_SIZE to keep memory low; the result is null if
	 * the file cannot be decoded.
	 */
	public Bitmap getScaledBitmapFromFile(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = BITMAP_SAMPLE_SIZE;

		Bitmap bMap = BitmapFactory.decodeFile(imagePath, options);

		return bMap;
	}

	/**
	 * Resolves the gallery URI to a file path through the media DATA column, then decodes that
	 * file subsampled; any failure along the way returns null.
	 */
	public Bitmap getScaledBitmapFromURI(Uri imageUri) {
		Bitmap bitmap = null;

		try {

			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(imageUri,
					filePathColumn, null, null, null);
			String filePath;
			try {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			} finally {
				// Closed in a finally block so the cursor is released even when reading the path
				// fails.
				cursor.close();
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = BITMAP_SAMPLE_SIZE;

			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
		}

		return bitmap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Gallery result: a null bitmap makes bitmapToByteArray throw, which lands in the catch
		// and shows the generic error.
		if (requestCode == REQUEST_CODE_GET_IMAGE) {
		
			if (resultCode == RESULT_OK) {
				Uri photoUri = data.getData();
				if (photoUri != null) {
					try {
						
						// Load image and resize it
						Bitmap bMap = getScaledBitmapFromURI(photoUri);
						_imageData = bitmapToByteArray(bMap);

						_imageView.setImageBitmap(bMap);

						showImageRelatedComponent(true);

					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.error_999), Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				// Camera result: the temporary file is deleted on both the success and the failure
				// path.
				File f = new File(SD_CARD_TEMP_FILE);

				try {
					// Load image and resize it
					Bitmap bMap = getScaledBitmapFromFile(SD_CARD_TEMP_FILE);
					_imageData = bitmapToByteArray(bMap);
					
					_imageView.setImageBitmap(bMap);

					showImageRelatedComponent(true);
					f.delete();
				} catch (Exception e) {
					f.delete();
					Toast.makeText(this, getString(R.string.error_999), Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == REQUEST_CODE_TWITTER_CONNECT) {
			if (resultCode == RESULT_OK) {
				// Twitter sign-in result hands the returned url extra to the login check, which
				// must already have been created by checkLoginData.
				String url = data.getExtras().getString("url");

				_loginDialogCheck.onTwitterLogin(url);
			}
		}
	}
	
	/**
	 * Encodes the bitmap as PNG; PNG is lossless, so the quality value has no effect and the byte
	 * count may exceed the source JPEG.
	 */
	private byte[] bitmapToByteArray(Bitmap bMap) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
	}

	/**
	 * Switches the photo area between its empty and attached states; while a photo is attached the
	 * pick area is disabled, so a new photo requires deleting the current one first.
	 */
	private void showImageRelatedComponent(boolean isShow) {
		if (isShow) {
			_tapToAddText.setVisibility(View.GONE);

			_deleteButtonView.setVisibility(View.VISIBLE);
			_rotateButtonView.setVisibility(View.VISIBLE);
			
			_takePhotoLayout.setEnabled(false);

			_commentImageCaption.setEnabled(true);

		} else {
			_tapToAddText.setVisibility(View.VISIBLE);

			_deleteButtonView.setVisibility(View.GONE);
			_rotateButtonView.setVisibility(View.GONE);
			
			_takePhotoLayout.setEnabled(true);

			_commentImageCaption.setEnabled(false);

		}
	}
}
