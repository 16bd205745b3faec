/*
 * Dialog that collects a name and value pair. OK passes both texts to the callback only when
 * neither is empty. Every button click closes the dialog, including OK with an empty field. Only
 * the name field is limited to ASCII input.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.me.constant.Constant;
import org.me.filters.Input;
import org.alvivel.detector.R;

/**
 * Selector dialog name + value key pair
 * */
public class PostItemSelector extends Dialog implements Constant, View.OnClickListener
{
    private final View mView;
    
    private final PostItemSelectorCallback mCallback;
    
    /**
     * Name/value pair interface callback
     * */
    public interface PostItemSelectorCallback
    {
        /**
         * Called only with a non-empty name and value.
         */
        void onOk(PostItemSelector dialog, String name, String value);
        void onCancel(PostItemSelector dialog);
    }
    
    /**
     * @param context {@link Activity} android context
     * @param callback callback listener
     * */
    public PostItemSelector(Context context, PostItemSelectorCallback callback)
    {
        super(context, R.style.DialogLagre);
        
        mCallback = callback;
        
        this.setTitle(R.string.add_menu);
        mView = LayoutInflater.from(context).inflate(R.layout.post_item_input_layout, null);
        
        final Button ok = (Button)mView.findViewById(R.id.post_item_input_button_ok);
        ok.setOnClickListener(this);
        final Button cancel = (Button)mView.findViewById(R.id.post_item_input_button_cancel);
        cancel.setOnClickListener(this);
        
        final EditText name = (EditText)mView.findViewById(R.id.post_item_name_input_text);
        // The value field gets no filter, so it accepts any characters.
        name.setFilters(Input.ASCII_FILTER);
        
        setContentView(mView);
    }
    
    public void onClick(View view)
    {
        if(view.getId() == R.id.post_item_input_button_ok)
        {
            if(mCallback != null)
            {
                final EditText name = (EditText)mView.findViewById(R.id.post_item_name_input_text);
                final EditText value = (EditText)mView.findViewById(R.id.post_item_value_input_text);
                
                // For example, name "id" with an empty value skips onOk, and the dialog still
                // closes below, so that input is dropped without notice.
                if(name.length() > 0 && value.length() > 0)
                {
                    mCallback.onOk(this, name.getText().toString(), value.getText().toString());
                }
            }
        }
        else if(view.getId() == R.id.post_item_input_button_cancel)
        {
            if(mCallback != null)
            {
                mCallback.onCancel(this);
            }
        }
        
        // Also reached when no callback was set.
        dismiss();
    }
}
