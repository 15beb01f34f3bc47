/*
 * Home screen that starts LocalService and lets the SFDCActivity base bind it, then drives the
 * connection, the configuration load and the list of function rows. A bound service without a
 * connection is asked to connect. A successful or failed connection both lead to loadServerData,
 * whose callback builds the rows on the UI thread. A tap on a row and an NFC badge read both go
 * through startFunction, which notifies the service and opens StepsActivity. NFC foreground
 * dispatch is active only between onResume and onPause.
 */
package com.telvovik.sfdcmobile;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvovik.sfdcmobile.Components.FunctionRow;
import com.telvovik.sfdcmobile.SFDC.Function;
import com.telvovik.sfdcmobile.Utility.SFDCActivity;

/**
 * Schermata iniziale: avvia il servizio, si connette al server, carica la configurazione e mostra
 * le funzioni.
 */
public class MainActivity extends SFDCActivity {

    /**
     * Holds the function rows; its child count also tells onJPServerConnectionSuccess whether
     * functions are already shown.
     */
    private LinearLayout function_list;
    /**
     * Looked up again in each onResume; it stays null on devices without NFC, which skips enabling
     * and disabling dispatch.
     */
    private NfcAdapter nfcAdapter;
    private SettingsApplication settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        function_list = (LinearLayout) findViewById(R.id.function_list);
        settings = new SettingsApplication(getBaseContext());
        // avviato oltre che legato, così il servizio resta vivo tra una schermata e l'altra
        startService(new Intent(this, LocalService.class));
    }

    @Override
    public void onJPServerConnectionSuccess() {
        // When the service is already connected, data is reloaded only while no row is shown, so
        // repeated calls leave a populated list alone.
        if (!getService().isConnected()) {
            getService().Connect();
        } else if (function_list.getChildCount() == 0) {
            loadServerData();
        }
    }

    @Override
    public void Connected() {
        loadServerData();
    }

    @Override
    public void onConnectionFail(Exception e) {
        // A failed connection still loads data: ConnectionTest shows the cached configuration
        // filling the list, or a toast when no cache exists.
        loadServerData();
    }

    private void loadServerData() {
        getService().loadServerData(new LocalService.LoadingServerDataListener() {
            @Override
            public void onLoadingComplete(final ServerData data) {
                // The listener is called from the service's threads, so the rows are built through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFunctions(data);
                    }
                });
            }

            @Override
            public void onLoadingFail(String error) {
                sendToast(error);
            }
        });
    }

    private void showFunctions(ServerData data) {
        if (data.useGps()) {
            getService().enableGps();
        }
        // Login is asked only when the configuration turns logon on and the settings still need a
        // login. The rows below are built either way, behind the dialog.
        if (data.useLogon() && settings.needLogin()) {
            askLogin();
        }
        // Clearing first makes a reload replace the rows instead of adding to them.
        function_list.removeAllViews();
        // Rows follow data.funzioni, which ServerData sorts by position.
        for (final Function f : data.funzioni) {
            FunctionRow row = new FunctionRow(this);
            row.setAccelerator(f.accelerator);
            row.setDescription(f.descrizione);
            row.setColor(f.getColor(this));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap starts the function with an empty starting value; only a badge read
                    // supplies one.
                    startFunction(f, "");
                }
            });
            function_list.addView(row);
        }
    }

    private void askLogin() {
        final EditText username = new EditText(this);
        username.setHint(R.string.username);
        final EditText password = new EditText(this);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(username);
        layout.addView(password);
        // The dialog cannot be cancelled and stays until OK is pressed. A failed login toasts the
        // error and opens a fresh dialog, so the prompt repeats until a login succeeds. onSuccess
        // does nothing here; LoginTest shows that the badge is then held in the settings.
        new AlertDialog.Builder(this)
                .setTitle(R.string.login)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getService().doLogin(username.getText().toString(), password.getText().toString(), new LocalService.SuccessFailListener() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail(Exception e) {
                                sendToast(e.getMessage());
                                // onFail may arrive off the UI thread, so the new dialog is built
                                // through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        askLogin();
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    private void startFunction(Function f, String default_value) {
        // The service is told first. StepsActivity then opens at index 0, with the function id,
        // accelerator, description and starting value as extras.
        getService().StartFunction(f);
        Intent myIntent = new Intent(getBaseContext(), StepsActivity.class);
        myIntent.putExtra("function", f.getId());
        myIntent.putExtra("accelerator", f.accelerator);
        myIntent.putExtra("description", f.descrizione);
        myIntent.putExtra("default_value", default_value);
        myIntent.putExtra("index", 0);
        startActivity(myIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //NFC
    @Override
    protected void onResume() {
        super.onResume();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers the tag to this same instance through onNewIntent instead of
            // creating a new activity. Null filters and tech lists send every tag here.
            Intent i = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Android requires foreground dispatch to be turned off before the activity leaves the
            // foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Un badge letto dalla schermata iniziale avvia la funzione predefinita con il badge come
     * valore di partenza.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            StringBuilder result = new StringBuilder();
            StringBuilder errorStr = new StringBuilder();
            if (!Helper.readNfc(intent, result, errorStr)) {
                sendToast(errorStr.toString());
            } else if (!isServiceBound() || getService().getDefaultFunction() == null) {
                sendToast(getString(R.string.no_default_function));
            } else {
                String value = result.toString();
                // The badge is cut first by the offset, then by the length, both clamped to its
                // size. For example, ID bytes read as "123456789A" become "3456789A" with offset 2
                // and length 8. A length of 0 keeps the whole rest, and an offset past the end
                // gives an empty value.
                value = value.substring(Math.min(value.length(), getService().getBadgeOffset()));
                if (getService().getBadgeLen() > 0)
                    value = value.substring(0, Math.min(value.length(), getService().getBadgeLen()));
                startFunction(getService().getDefaultFunction(), value);
            }
        }
    }
}
