/*
 * Base activity that binds to LocalService while it is started and registers itself as that
 * service's listener. Binding starts in onStart. When the connection arrives, the service is
 * stored, the listener is registered and the abstract onJPServerConnectionSuccess is called, so
 * subclasses should use getService only after that callback. onStop unregisters and unbinds. The
 * listener callbacks here are empty, so subclasses override only the ones they need.
 */
package com.telvovik.sfdcmobile.Utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telvovik.sfdcmobile.LocalService;

/**
 * ToastableActivity + Service
 */
public abstract class SFDCActivity extends ToastableActivity implements LocalService.ServiceListener  {

    public boolean isServiceBound() {
        return mBound;
    }

    private boolean mBound = false;
    public LocalService getService() {
        return mService;
    }

    private LocalService mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            mService = binder.getService();
            mService.registerServiceListener(SFDCActivity.this);
            mBound = true;
            onJPServerConnectionSuccess();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so that isServiceBound and getService report no service until the next
            // connection.
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, LocalService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            if (getService() != null)
                getService().unregisterServiceListener(SFDCActivity.this);
            mBound = false;
        }
        // unbindService runs even if the connection never arrived, matching the bindService call
        // made in each onStart.
        unbindService(mConnection);
    }

    public abstract void onJPServerConnectionSuccess();

    @Override
    public void onConnectionSuccess() {

    }

    @Override
    public void onConnectionFail(Exception e) {

    }

    @Override
    public void Connected() {

    }

    @Override
    public void Connecting() {

    }

    @Override
    public void Disconnected() {

    }
}
