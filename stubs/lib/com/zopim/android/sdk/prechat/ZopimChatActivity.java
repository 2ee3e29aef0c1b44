/*
 * Stand-in for the Zopim chat SDK's chat screen (a chat service, not rebuilt): a plain screen that
 * shows who the chat is with (the visitor set by ZopimChat.setVisitorInfo) or, when started with a
 * pre-chat form, one field per form entry.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import java.util.Map;

public class ZopimChatActivity extends Activity {

    private static ZopimChat.SessionConfig pendingConfig;

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        pendingConfig = config;
        context.startActivity(new Intent(context, ZopimChatActivity.class).putExtra("prechat", true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Chat");
        root.addView(title);
        if (getIntent().getBooleanExtra("prechat", false) && pendingConfig != null
                && pendingConfig.getPreChatForm() != null) {
            for (Map.Entry<String, PreChatForm.Field> field : pendingConfig.getPreChatForm().getFields().entrySet()) {
                EditText input = new EditText(this);
                input.setHint(field.getKey());
                root.addView(input);
            }
        } else {
            VisitorInfo visitor = ZopimChat.getVisitorInfo();
            TextView who = new TextView(this);
            who.setText(visitor == null ? "" : visitor.getName() + " " + visitor.getPhoneNumber());
            root.addView(who);
        }
        setContentView(root);
    }
}
