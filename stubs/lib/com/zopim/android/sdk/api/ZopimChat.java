/*
 * Stand-in for the Zopim chat SDK (a chat service, not rebuilt): it keeps the visitor it is handed
 * and logs the events; ZopimChatActivity opens a plain chat screen. Only the members the app calls.
 */
package com.zopim.android.sdk.api;

import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public class ZopimChat {

    private static VisitorInfo visitorInfo;

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static void trackEvent(String event) {
        Log.i("ZopimChat", "event: " + event);
    }

    /** What a chat session opens with: the pre-chat form a guest fills in. */
    public static class SessionConfig {
        private PreChatForm preChatForm;

        public SessionConfig preChatForm(PreChatForm form) {
            this.preChatForm = form;
            return this;
        }

        public PreChatForm getPreChatForm() {
            return preChatForm;
        }
    }
}
