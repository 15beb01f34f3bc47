package com.telvovik.sfdcmobile.Utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Permette l'utilizzo del toast da un altro thread
 */
public class ToastableActivity extends ActionBarActivity {

    /**
     * Safe to call from any thread. The handler is created while the activity is constructed, so
     * the toast shows on that thread. status must not be null.
     */
    public void sendToast(String status)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", status.trim()); // trim() rimuove spazi e #0$ dall'inizio e dalla fine della stringa
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private Handler handler = new IncomingHandler(this);

    /**
     * A static class holding a weak reference keeps queued messages from holding a finished
     * activity in memory. If the activity has been collected, the message is dropped.
     */
    static class IncomingHandler extends Handler
    {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<ToastableActivity> mActivity;

        IncomingHandler(ToastableActivity activity)
        {
            mActivity = new WeakReference<ToastableActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ToastableActivity activity = mActivity.get();
            if (activity != null)
            {
                String message = msg.getData().getString("message");
                // Puoi toccare la Activity!
                Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
