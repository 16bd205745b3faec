/*
 * Dialog that edits the address and file name of a target HTTP script. The address field is
 * prefilled with a scheme chosen by the stored http_server_secure flag, followed by the stored
 * address. On OK, parseMethod strips a leading http or https prefix again and records which one it
 * found in mSecure. The callback then receives the bare address, the secure flag and the name.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.me.constant.Constant;
import org.me.filters.Input;
import org.me.preference.PreferenceLoader;
import org.alvivel.detector.R;

/**
 * Dialog for adding target server script and address
 * */
public class PostSelector extends Dialog implements Constant, View.OnClickListener
{
    /**
     * Schemes include only the colon. The slashes after them are checked in startsWithMethod().
     */
    private final static String HTTP = "http:";
    private final static String HTTPS = "https:";
    
    private final View mView;
    
    private final EditText mAdress;
    private final EditText mName;
    private final PostSelectorCallback mCallback;
    
    /**
     * Only parseMethod sets this; when the address has no recognised prefix it keeps its previous
     * value, false at first.
     */
    private boolean mSecure = false;
    
    /**
     * Interface for receive input dialog data
     * */
    public interface PostSelectorCallback
    {
        void onOk(PostSelector dialog, String target, boolean secure, String script);
        void onCancel(PostSelector dialog);
    }
    
    /**
     * @param context {@link Activity} android context
     * */
    public PostSelector(Context context)
    {
        this(context, null);
    }
    
    /**
     * @param context {@link Activity} android context
     * @param callback callback listener
     * */
    public PostSelector(Context context, PostSelectorCallback callback)
    {
        super(context, R.style.DialogLagre);
        
        mCallback = callback;
        final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(context);
        
        this.setTitle(R.string.script_server_title);
        mView = LayoutInflater.from(context).inflate(R.layout.post_input_layout, null);
        
        final Button ok = (Button)mView.findViewById(R.id.post_input_button_ok);
        ok.setOnClickListener(this);
        final Button cancel = (Button)mView.findViewById(R.id.post_input_button_cancel);
        cancel.setOnClickListener(this);
        
        mAdress = (EditText)mView.findViewById(R.id.script_input_text);
        mAdress.setFilters(Input.ASCII_FILTER);
        // The stored address has no scheme, so the prefix added here is the one parseMethod
        // removes later.
        if(preference.getBoolean("http_server_secure", false))
        {
            mAdress.setText("https://".concat(preference.getString("http_server_adress", "")));
        }
        else
        {
            mAdress.setText("http://".concat(preference.getString("http_server_adress", "")));
        }
        
        mName = (EditText)mView.findViewById(R.id.name_input_text);
        mName.setFilters(Input.ASCII_FILTER);
        mName.setText(preference.getString("http_server_file_name",
                                           ""));
        
        setContentView(mView);
    }
    
    public void onClick(View view)
    {
        if(view.getId() == R.id.post_input_button_ok)
        {
            if(mCallback != null)
            {
                // parseMethod must run before mSecure is passed to the callback, because it is
                // what sets mSecure.
                String adress = parseMethod(mAdress.getText().toString());
                
                mCallback.onOk(this, adress, mSecure,
                               mName.getText().toString());
            }
        }
        else if(view.getId() == R.id.post_input_button_cancel)
        {
            if(mCallback != null)
            {
                mCallback.onCancel(this);
            }
        }

        dismiss();
    }
    
    private String parseMethod(final String adress)
    {
        String newAdress = adress;
        
        // At least 8 characters keeps startsWithMethod() in range, since "https:" plus two
        // characters is 8.
        if(newAdress.length() >= 8)
        {
            if(startsWithMethod(newAdress, HTTP))
            {
                mSecure = false;
                // Each accepted separator is two characters, so the prefixes are 7 and 8 long:
                // scheme, colon, then two separator characters.
                newAdress = newAdress.substring(7);
            }
            else if(startsWithMethod(newAdress, HTTPS))
            {
                mSecure = true;
                newAdress = newAdress.substring(8);
            }
        }
        
        return newAdress;
    }
    
    private boolean startsWithMethod(final String adress, final String method)
    {
        // Takes the scheme plus the next two characters and compares them, ignoring case, with the
        // scheme followed by two backslashes or two slashes; "HTTP:\\" therefore matches as well.
        final String sub = adress.substring(0, method.length() + 2);
        return sub.equalsIgnoreCase(method.concat("\\\\")) ||
               sub.equalsIgnoreCase(method.concat("//"));
    }
}
