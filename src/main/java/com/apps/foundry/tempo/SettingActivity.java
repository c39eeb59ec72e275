/*
 * Signs in and out of Facebook and Twitter through LoginDialogCheck and keeps all account state in
 * the private "Tempo" preferences. An account counts as signed in only while its token is stored.
 * Every click first changes the preferences and then calls showAccounts, which reads them again,
 * so the buttons and bullets always mirror what is stored. Facebook reports back through
 * OnLoginSucceed, and Twitter through onActivityResult with TWITTER_CONNECT.
 */
package com.apps.foundry.tempo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.apps.foundry.tempo.element.BulletView;
import com.apps.foundry.tempo.element.FBButtonView;
import com.apps.foundry.tempo.element.LoginDialogCheck;
import com.apps.foundry.tempo.element.LoginDialogCheckListener;
import com.apps.foundry.tempo.element.NavigationView;
import com.apps.foundry.tempo.facebook.android.SessionStore;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

/**
 * Signs in and out of Facebook and Twitter, and chooses the account (preferredAccount) whose name
 * is used for comments and citizen news.
 */
public class SettingActivity extends TrackedActivity implements View.OnClickListener, LoginDialogCheckListener {
	/**
	 * Request code whose RESULT_OK carries the callback URL in the "url" extra, as TempoWebView
	 * returns it.
	 */
	private static final int TWITTER_CONNECT = 1;
	private static final String LOGIN = "Login";

	private FBButtonView _buttonFB, _buttonTwit;
	private BulletView _bulletFB, _bulletTwit;
	private LoginDialogCheck _loginDialogCheck;
	private SharedPreferences _prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationImageResource(R.drawable.bar_categories_setting);
		navigationView.setHideRightButton();

		_prefs = getSharedPreferences("Tempo", MODE_PRIVATE);
		_buttonFB = (FBButtonView) findViewById(R.id.buttonFB);
		_buttonTwit = (FBButtonView) findViewById(R.id.buttonTwit);
		_bulletFB = (BulletView) findViewById(R.id.bulletFB);
		_bulletTwit = (BulletView) findViewById(R.id.bulletTwit);
		_buttonFB.getButtonView().setOnClickListener(this);
		_buttonTwit.getButtonView().setOnClickListener(this);
		_bulletFB.setOnClickListener(this);
		_bulletTwit.setOnClickListener(this);

		_loginDialogCheck = new LoginDialogCheck(this, this);
		showAccounts();
	}

	/**
	 * A signed-in account shows its user name, a signed-out one "Login".
	 */
	private void showAccounts() {
		// A signed-in account with no stored user name shows empty text.
		String fbName = isSignedIn("fb") ? _prefs.getString("facebook_username", "") : LOGIN;
		String twitName = isSignedIn("twitter") ? _prefs.getString("twitter_username", "") : LOGIN;
		_buttonFB.setText(fbName);
		_buttonFB.setButtonView("fb");
		_buttonTwit.setText(twitName);
		_buttonTwit.setButtonView("twit");

		// An empty or unknown preferredAccount selects neither bullet.
		String preferredAccount = _prefs.getString("preferredAccount", "");
		_bulletFB.setSelect(preferredAccount.equals("fb"));
		_bulletTwit.setSelect(preferredAccount.equals("twitter"));
	}

	@Override
	public void onClick(View v) {
		// The listeners sit on the inner button views, so the click is matched against those, not
		// against the FBButtonView itself.
		if (v == _buttonFB.getButtonView()) {
			if (!isSignedIn("fb")) {
				_loginDialogCheck.facebookLogin();
			} else {
				SessionStore.clear(this);
				// Passing "twitter" as the other account lets it become preferred; only a Facebook
				// sign-out removes userEmail.
				signOut("fb", "twitter", "facebook_token", "facebook_username", "userEmail");
			}
		} else if (v == _buttonTwit.getButtonView()) {
			if (!isSignedIn("twitter")) {
				_loginDialogCheck.twitterLogin();
			} else {
				signOut("twitter", "fb", "Prefs.Token", "Prefs.Secret", "Prefs.Verifier", "twitter_username");
			}
		} else if (v == _bulletFB && isSignedIn("fb")) {
			_prefs.edit().putString("preferredAccount", "fb").commit();
		} else if (v == _bulletTwit && isSignedIn("twitter")) {
			_prefs.edit().putString("preferredAccount", "twitter").commit();
		}
		// Runs after every click, including one that has only opened a login dialog, which changes
		// nothing until the login finishes.
		showAccounts();
	}

	/**
	 * Whether the account ("fb" or "twitter") has a stored token.
	 */
	private boolean isSignedIn(String account) {
		// A missing key and an empty stored token both count as signed out.
		return !_prefs.getString(account.equals("fb") ? "facebook_token" : "Prefs.Token", "").equals("");
	}

	/**
	 * Removes the account's keys. When it was the preferred account, the other account becomes
	 * preferred, or none.
	 */
	private void signOut(String account, String otherAccount, String... keys) {
		SharedPreferences.Editor editor = _prefs.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		// Example: preferredAccount "fb", Facebook signs out while a Twitter token is stored, so
		// preferredAccount becomes "twitter"; with no Twitter token the key is simply removed.
		// isSignedIn reads the committed preferences, and the other account's keys are not among
		// those being removed.
		if (_prefs.getString("preferredAccount", "").equals(account)) {
			editor.remove("preferredAccount");
			if (isSignedIn(otherAccount)) {
				editor.putString("preferredAccount", otherAccount);
			}
		}
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and other request codes are ignored.
		if (requestCode == TWITTER_CONNECT && resultCode == RESULT_OK) {
			_loginDialogCheck.onTwitterLogin(data.getExtras().getString("url"));
			showAccounts();
		}
	}

	@Override
	public void OnLoginSucceed(String userName) {
		showAccounts();
	}

	@Override
	public void onRequestLogin() {
	}

	@Override
	public void onFacebookError() {
	}

	@Override
	public void onCancel() {
	}
}
