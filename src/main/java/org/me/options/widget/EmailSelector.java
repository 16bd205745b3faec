/*
 * Dialog that edits a mail server host, port and secure-connection flag. The fields are prefilled
 * from the default shared preferences, falling back to a preset host, port 465 and secure on. OK
 * hands the current texts to the callback without saving them, and either button closes the
 * dialog.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.me.constant.Constant;
import org.me.filters.Input;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

/**
 * Dialog selector for input mail server address
 * */
public class EmailSelector extends Dialog implements Constant, View.OnClickListener
{
    private final View mView;
    
    private final EditText mAdress;
    private final EditText mPort;
    private final CheckBox mSecure;
    
    private final EmailSelectorCallback mCallback;
    
    /**
     * The caller implements this to receive the result; the port arrives as the raw field text,
     * not as a number.
     */
    public interface EmailSelectorCallback
    {
        /**
         * Callback when user input selector settings
         * 
         * @param dialog callback dialog
         * @param host target mail server hostname
         * @param port target mail server port
         * @param secure use secure connection - value <b>true</b> if so
         * */
        void onOk(EmailSelector dialog, String host, String port, boolean secure);
        /**
         * Callback when user cancel selector
         * 
         * @param dialog callback dialog
         * */
        void onCancel(EmailSelector dialog);
    }
    
    /**
     * @param context {@link Activity} android context
     * */
    public EmailSelector(Context context)
    {
        // Without a callback the dialog still shows and closes, but its input is discarded.
        this(context, null);
    }
    
    /**
     * @param context {@link Activity} android context
     * @param callback callback listener
     * */
    public EmailSelector(Context context, EmailSelectorCallback callback)
    {
        super(context, R.style.DialogLagre);
        
        mCallback = callback;
        final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(context);
        
        this.setTitle(R.string.email_server_title);
        
        mView = LayoutInflater.from(context).inflate(R.layout.mail_input_layout, null);
        
        final Button ok = (Button)mView.findViewById(R.id.mail_input_button_ok);
        ok.setOnClickListener(this);
        final Button cancel = (Button)mView.findViewById(R.id.mail_input_button_cancel);
        cancel.setOnClickListener(this);
        
        mAdress = (EditText)mView.findViewById(R.id.mail_server_input_text);
        // The host input goes through Input.ASCII_FILTER; the port field uses Input.PORT_FILTER
        // and a numeric keyboard.
        mAdress.setFilters(Input.ASCII_FILTER);
        mAdress.setText(preference.getString("mail_server_host", "smtp.gmail.com"));
        
        mPort = (EditText)mView.findViewById(R.id.mail_port_input_text);
        mPort.setFilters(Input.PORT_FILTER);
        mPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPort.setText(preference.getString("mail_server_port", "465"));
        
        mSecure = (CheckBox)mView.findViewById(R.id.mail_secure_input_text);
        mSecure.setChecked(preference.getBoolean("mail_target_secure",
                                                 true));

        setContentView(mView);
    }
    
    public void onClick(View view)
    {
        if(view.getId() == R.id.mail_input_button_ok)
        {
            // Host and port pass through with no checks beyond the input filters, so an empty
            // field reaches the callback as an empty string.
            if(mCallback != null)
            {
                mCallback.onOk(this, mAdress.getText().toString(),
                               mPort.getText().toString(), mSecure.isChecked());
            }
        }
        else if(view.getId() == R.id.mail_input_button_cancel)
        {
            if(mCallback != null)
            {
                mCallback.onCancel(this);
            }
        }
        
        // Runs after either button, also when mCallback is null.
        dismiss();
    }
}
