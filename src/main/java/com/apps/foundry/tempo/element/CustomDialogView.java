/*
 * A dialog with a fixed notification title, optional message text and up to two buttons, each
 * hidden until its setter gives it content. Button taps, cancel and dismiss are forwarded to one
 * listener together with the dialog itself. A caller-set tag lets that listener tell dialogs
 * apart. The buttons carry Integer tags 0 and 1, so the listener can tell which one was pressed
 * from the View it receives.
 */
package com.apps.foundry.tempo.element;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class CustomDialogView extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener{

    public interface CustomDialogViewListener
    {
        void dialogButtonDidTap(CustomDialogView dialog, View v);
        void dialogDidCancel(CustomDialogView dialog);
        void dialogDidDismiss(CustomDialogView dialog);
    }

    private TextView _dialogText;
    private Button _button1;
    private Button _button2;

    /**
     * Caller-defined payload, separate from the Integer tags set on the two buttons.
     */
    private Object _tag;

    private CustomDialogViewListener _listener = null;

    public CustomDialogView(Context context)
    {
        super(context);
        initialize();
    }

    public void setTag(Object tag){
        _tag = tag;
    }

    public Object getTag(){
        return _tag;
    }

    private void initialize()
    {
        setTitle(getContext().getString(R.string.menu_title_notification));
        setContentView(R.layout.dialog_custom_alert);
        // The dialog registers itself for both events. Android dismisses a dialog after cancelling
        // it, so a cancel reaches the listener as dialogDidCancel and then as dialogDidDismiss.
        setOnCancelListener(this);
        setOnDismissListener(this);

        _dialogText = (TextView) findViewById(R.id.dialog_text);
        _dialogText.setVisibility(View.GONE);

        _button1 = (Button) findViewById(R.id.dialog_button_1);
        _button1.setTag(new Integer(0));
        _button1.setVisibility(View.GONE);
        _button1.setOnClickListener(this);

        _button2 = (Button) findViewById(R.id.dialog_button_2);
        _button2.setTag(new Integer(1));
        _button2.setVisibility(View.GONE);
        _button2.setOnClickListener(this);
    }

    public void setDialogText(String text)
    {
        _dialogText.setVisibility(View.VISIBLE);
        _dialogText.setText(text);
    }

    public void setButton1Title(String title)
    {
        _button1.setVisibility(View.VISIBLE);
        _button1.setText(title);
    }

    public void setButton2Title(String title)
    {
        _button2.setVisibility(View.VISIBLE);
        _button2.setText(title);
    }

    /**
     * A button tap does not close the dialog; the listener decides whether to call dismiss.
     */
    @Override
    public void onClick(View v) {
        if(_listener != null)
            _listener.dialogButtonDidTap(this, v);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(_listener != null)
            _listener.dialogDidCancel(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(_listener != null)
            _listener.dialogDidDismiss(this);
    }

    public void addCustomDialogViewListener(CustomDialogViewListener listener)
    {
        _listener = listener;
    }
}
