package com.apps.foundry.tempo.element;

/**
 * Callbacks LoginDialogCheck uses to report a login request, success, Facebook error or cancel.
 */
public interface LoginDialogCheckListener{
	abstract public void OnLoginSucceed(String userName);
	abstract public void onRequestLogin();
	abstract public void onFacebookError();
	abstract public void onCancel();
}
