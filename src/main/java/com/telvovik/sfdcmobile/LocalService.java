/*
 * Runs as a bound Android service that owns the socket Client, passes its connection events on to
 * the registered ServiceListener objects, and keeps a keep-alive Timer running while connected.
 * Callers bind through LocalBinder and call Connect, then loadServerData. loadServerData chains
 * four steps: configuration, terminal ID, a once-per-day caching of step lists into SystemDb, and
 * a server-time request. It falls back to the settings cache when offline or when a sync already
 * happened today. Login, step validation, step lists and transactions all go through
 * Client.SendMessage callbacks, and transactions held in the cache are resent on each connection.
 * Toasts from any thread pass through IncomingHandler, and a GPS listener keeps the best recent
 * Location.
 */
package com.telvovik.sfdcmobile;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telvovik.sfdcmobile.Classes.Db.SystemDb;
import com.telvovik.sfdcmobile.Classes.StepList;
import com.telvovik.sfdcmobile.Classes.StepListValue;
import com.telvovik.sfdcmobile.SFDC.Client;
import com.telvovik.sfdcmobile.SFDC.Function;
import com.telvovik.sfdcmobile.SFDC.Parser;
import com.telvovik.sfdcmobile.SFDC.Step;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the Client's connection listener in onCreate and removes itself in
 * onDestroy, so the SFDC callbacks below only arrive between those two calls.
 */
public class LocalService extends Service implements Client.SFDCConnectionListener {
    /**
     * Notified in registration order for every connection event; a listener registered twice is
     * called twice, and unregister removes only one occurrence.
     */
    ArrayList<ServiceListener> listeners = new ArrayList<ServiceListener>();

    private final IBinder mBinder = new LocalBinder();
    private static long UPDATE_INTERVAL = 1 * 60 * 1000; // 1 minuto
    private Client client;
    /**
     * Static, so every instance of the class shares this one reference; startTimer overwrites it,
     * and only the most recent Timer can be reached by cancel.
     */
    private static Timer timer;
    /**
     * Handler's no-argument constructor binds to the Looper of the thread that builds the service,
     * which is the main thread, so Toasts are always shown there even when sendToast is called
     * from Timer or socket callbacks.
     */
    private IncomingHandler handler = new IncomingHandler(this);
    /**
     * Static and assigned in onCreate; every method that reads it, including the SFDC callbacks,
     * depends on onCreate having run first.
     */
    private static SettingsApplication settings;

    /**
     * Index into stepsWithList of the next step to cache; it equals the number of steps already
     * stored during the current cacheNextStep run.
     */
    int stepsChached = 0;
    List<Step> stepsWithList;
    SystemDb cacheDb;
    /**
     * Guard that keeps a second checkSystemSync from starting while a caching run is still going;
     * it is cleared on every exit path of checkSystemSync and of its completion listener.
     */
    boolean duringCaching = false;

    /**
     * Reset to 0 by each sendTransaction and compared with the batch size in
     * updateTransactionCounter.
     */
    private int transactionCounter = 0; //conta quante transazioni sono state inviate al server
    LocationManager locationManager = null;
    private LocationListener locationListener = null;
    /**
     * Only enableGps sets this, so it also tells onDestroy whether locationListener was registered
     * and must be removed.
     */
    private boolean gpsEnabled;
    /**
     * Best fix so far as judged by isBetterLocation; it stays null until a provider reports a
     * location.
     */
    private Location lastLocation = null;

    /**
     * Set to CONNECTING in Connect, to CONNECTED in SFDCConnected, and to DISCONNECTED in
     * onSFDCConnectionFail and SFDCDisconnected; onSFDCConnectionSuccess and SFDCLostConnection
     * leave it unchanged.
     */
    private ServerStatus status = ServerStatus.DISCONNECTED;
    private ServerData serverData = new ServerData();

    private String errorMessage;

    public enum ServerStatus {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    /**
     * Asks the Client directly rather than reading status, so the two can differ, for example
     * during CONNECTING.
     */
    public boolean isConnected() {
        return client.isConnected();
    }

    public ServerStatus getStatus() {
        return status;
    }

    public String ErrorMessage() {
        return errorMessage;
    }

    /**
     * Holds the service through a WeakReference, so queued messages do not keep a destroyed
     * service alive; messages that arrive after it is collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<LocalService> mService;

        IncomingHandler(LocalService service) {
            mService = new WeakReference<LocalService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            LocalService service = mService.get();
            if (service != null) {
                // Reads the "message" key that sendToast puts into the Bundle.
                String message = msg.getData().getString("message");
                Toast toast = Toast.makeText(service, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Each call creates a new Timer whose task sends a keep-alive command through the shared
     * client.
     */
    private void startTimer() {
        timer = new Timer();
        // Fixed-rate scheduling: the first tick comes 1000 ms after start and the next ones every
        // UPDATE_INTERVAL, which is 60000 ms. The task runs on the Timer's own thread, which is
        // why failures are reported through sendToast.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.i("sfdcMobile/LocalService", "Tick");
                // A successful reply is only logged, while a send failure only shows a toast;
                // neither outcome changes status or stops the timer.
                client.SendMessage(Client.Commands.getKeepAlive(), new Client.ResponseInterface() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("sfdcMobile/LocalService", "Risposta server : " + response);
                    }

                    @Override
                    public void onFail() {
                        sendToast(getString(R.string.keep_alive_fail));
                    }
                });

            }
        }, 1000, UPDATE_INTERVAL);
        Log.i("sfdcMobile/LocalService", "Timer avviato");
    }

    @Override
    public void onSFDCConnectionSuccess() {
        // Only notifies; the move to CONNECTED and the timer start happen in SFDCConnected.
        sendToast("Connessione stabilita con successo");
        Log.i("sfdcMobile/LocalService", "Connesso");
        for (ServiceListener l : listeners) {
            l.onConnectionSuccess();
        }
    }

    @Override
    public void onSFDCConnectionFail(Exception e) {
        // If the exception has no message, Java string concatenation appends the text "null".
        sendToast("Errore nella connessione con il server\n" + e.getMessage());
        status = ServerStatus.DISCONNECTED;
        for (ServiceListener l : listeners) {
            l.onConnectionFail(e);
        }
    }

    @Override
    public void SFDCConnected() {
        // Replays transactions saved in the settings cache before listeners learn of the
        // connection; the sends are asynchronous, so listeners may be told before any reply
        // arrives.
        if (settings.getTransactionsToSend() > 0) {
            Set<String> transactionsFromCache = settings.getTransactionsFromCache();
            for (final String transaction : transactionsFromCache) {
                client.SendMessage(transaction, new Client.ResponseInterface() {
                    @Override
                    public void onResponse(String response) {
                        // A cached transaction leaves the cache and counts as sent only on an OK
                        // reply; on any other reply or on a send failure it stays cached for the
                        // next connection.
                        if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                            settings.removeTransactionFromCache(transaction);
                            settings.addTransactionsSent(1);
                        } else {
                            String error = Client.getResponse(response);
                            sendToast("Errore nell'invio di una transazione salvata in cache.\n" + error);
                        }
                    }

                    @Override
                    public void onFail() {
                        sendToast("Errore nell'invio di una transazione salvata in cache");
                    }
                });
            }
        }

        // Set after the cached sends are queued, so listeners see CONNECTED both through getStatus
        // and through the Connected callback.
        status = ServerStatus.CONNECTED;
        for (ServiceListener l : listeners) {
            l.Connected();
        }
        // A new keep-alive timer is created on each connection. SFDCDisconnected and onDestroy
        // cancel it.
        startTimer();
    }

    @Override
    public void SFDCDisconnected() {
        // Listeners are told before the timer is cancelled and before the toast is queued.
        status = ServerStatus.DISCONNECTED;
        for (ServiceListener l : listeners) {
            l.Disconnected();
        }

        // se il timer per il KEEP ALIVE è in attività lo fermo
        if (timer != null) {
            Log.i("sfdcMobile/LocalService", "Timer stopped");
            timer.cancel();
        }
        sendToast("Connessione interrotta");
    }

    @Override
    public void SFDCLostConnection() {
        // Shows a toast only; status, listeners and the timer are left as they were.
        sendToast(getString(R.string.SFDC_lost_connection));
    }

    /**
     * Hands bound clients the running service instance itself, so they call its public methods
     * directly on the same process.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            Log.i("sfdcMobile/LocalService", "Binded");
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("sfdcMobile/LocalService", "Servizio creato");
        // carico i settings
        settings = new SettingsApplication(getApplicationContext());
        // One Client lives for the whole life of the service; Connect and Disconnect reuse it.
        client = new Client();
        client.registerSFDCListener(this);

        // Only the manager is fetched here; no location updates are requested until enableGps
        // runs.
        locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.i("sfdcMobile/LocalService", "Servizio stoppato");
        // Unregistering before Disconnect stops the disconnect event from reaching this service
        // while it is being destroyed.
        client.unregisterSFDCListener(this);
        if (client.isConnected()) {
            client.Disconnect();
        }
        // SFDCDisconnected no longer reaches this service, so its keep-alive timer stops here.
        if (timer != null) {
            timer.cancel();
        }
        // locationListener exists only once enableGps has run, which is what the gpsEnabled check
        // makes sure of.
        if (isGpsEnabled()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("sfdcMobile/LocalService", "onStartCommand");
        // START_STICKY asks Android to recreate the service after its process is killed; the
        // intent is not used.
        return START_STICKY;
    }

    /**
     * Does nothing when already connected; otherwise listeners hear Connecting before the Client
     * starts connecting to the host and port from settings, and the outcome arrives later through
     * the SFDC callbacks.
     */
    public void Connect() {
        if (!isConnected()) {
            status = ServerStatus.CONNECTING;
            for (ServiceListener l : listeners) {
                l.Connecting();
            }
            client.Connect(settings.getHost(), settings.getPort());
        }
    }

    /**
     * Calls the Client only when a connection exists; status changes later when SFDCDisconnected
     * arrives.
     */
    public void Disconnect() {
        if (isConnected()) {
            client.Disconnect();
        }
    }

    /**
     * No duplicate check, so the same listener can be added more than once.
     */
    public void registerServiceListener(ServiceListener l) {
        listeners.add(l);
    }

    public void unregisterServiceListener(ServiceListener l) {
        listeners.remove(l);
    }

    /**
     * Wraps the text in a Message so that it can be called from any thread; the actual Toast is
     * made on the handler's thread.
     */
    private void sendToast(String message) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("message", message);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Recursive caching of one step per call. Each call starts the step's function on the server,
     * then loads its list and stores it, then moves on to the next index until stepsWithList is
     * exhausted. The database transaction opened here is committed or rolled back by the listener
     * that checkSystemSync passes in.
     */
    private void cacheNextStep(final SuccessFailListener listener) {
        if (cacheDb == null) {
            cacheDb = new SystemDb(this);
        }

        // Only the first call of a run finds the database closed; it opens it, begins one
        // transaction and empties both list tables, so old cached lists are replaced as a whole.
        if (!cacheDb.isConnected()) {
            try {
                cacheDb.open();
                cacheDb.BeginTransaction();
                cacheDb.DeleteAll(StepList.INSTANCE);
                cacheDb.DeleteAll(StepListValue.INSTANCE);

            } catch (Exception e) {
                // The database is closed and the failure is reported at once, so no step is loaded
                // when the cache cannot be prepared.
                e.printStackTrace();
                cacheDb.close();
                listener.onFail(e);
                return;
            }
        }

        // Reads the step at the current index; checkSystemSync only calls this when the list holds
        // at least one step.
        final Step s = stepsWithList.get(stepsChached);
        // The function is started on the server before its list is requested, so a failed start
        // skips getStepList and fails the whole run.
        StartFunction(s.getFunction(), new SuccessFailListener() {
            @Override
            public void onSuccess() {
                getStepList(s, new LoadingListListener() {
                    @Override
                    public void onLoadingComplete(List<StepListValue> listValues, String descriptionKey, String descriptionValue) {
                        if (cacheDb.isConnected()) {
                            // The StepList row is inserted before its values so that each value
                            // can be linked to it through setStepList.
                            StepList stepList = new StepList(s.getFunction().getId(), s.field, descriptionKey, descriptionValue);
                            cacheDb.insert(stepList);
                            for (StepListValue item : listValues) {
                                item.setStepList(stepList);
                                cacheDb.insert(item);
                            }
                            // With three steps the counter goes 1, 2, 3; at 3 it equals the size
                            // and success is reported, while after 1 and 2 the next step is cached
                            // by recursion.
                            stepsChached++;
                            if (stepsChached == stepsWithList.size()) {
                                listener.onSuccess();
                            } else {
                                cacheNextStep(listener);
                            }

                        } else {
                            // Fails when the database was closed while the asynchronous list
                            // request was still pending.
                            listener.onFail(new Exception("No db connection for store data"));
                        }
                    }

                    @Override
                    public void onLoadingFail(String error) {
                        listener.onFail(new Exception(error));
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                listener.onFail(e);
            }
        });
    }

    /**
     * Returns true only when caching has started, in which case listener.onComplete runs later,
     * after success or failure. It returns false when a run is already going, when no sync is due,
     * or when no step has a list, and then the listener is never called.
     */
    private boolean checkSystemSync(final WaitEndListener listener) {

        if (!duringCaching) {
            duringCaching = true;
            boolean need_waiting = false;
            stepsWithList = new LinkedList<Step>();
            stepsChached = 0;

            // controllo se occore una nuova sync nel DB
            final Calendar now = Calendar.getInstance();
            // now is captured before the asynchronous caching starts, so the stored sync time is
            // the moment the run began.
            if (needNewSync()) {

                for (Function f : serverData.funzioni) {
                    Set<Map.Entry<String, Step>> set = f.steps.entrySet();
                    Iterator<Map.Entry<String, Step>> iterator = set.iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Step> s = iterator.next();
                        // Collects every step, across all functions, whose local validation does
                        // not include NoList; only those steps have a list worth caching.
                        if (!s.getValue().hasLocalValidation(Step.ValidationLocal.NoList)) {
                            stepsWithList.add(s.getValue());
                        }
                    }
                }
                if (stepsWithList.size() > 0) {
                    need_waiting = true;
                    // se ci sono degli step da cachare chiamo la funzione ricorsiva
                    cacheNextStep(new SuccessFailListener() {
                        @Override
                        public void onSuccess() {
                            // The sync date is stored only after every step has been cached, so a
                            // failed run leaves needNewSync true and the next load tries again.
                            settings.setSystemSync(now.getTime());
                            duringCaching = false;
                            cacheDb.Commit();
                            cacheDb.close();
                            listener.onComplete();
                        }

                        @Override
                        public void onFail(Exception e) {
                            // On failure the whole transaction is rolled back, dropping any lists
                            // stored during this run and undoing the table deletes, and onComplete
                            // is still called so that loading goes on.
                            duringCaching = false;
                            cacheDb.RollBack();
                            cacheDb.close();
                            listener.onComplete();
                        }
                    });
                } // end if(stepsWithList.size()>0)
                else {
                    duringCaching = false;
                }
            } else
                duringCaching = false;
            // false here tells loadServerData to report completion itself, since no listener call
            // will follow.
            return need_waiting;
        } else
            return false;
    }

    /**
     * Compares calendar days in the default time zone, not elapsed time. A sync on 31 December and
     * a check on 1 January differ in YEAR, so it returns true; a sync at 08:00 and a check at
     * 23:00 on the same day return false.
     */
    public boolean needNewSync() {
        Calendar now = Calendar.getInstance();
        Date dateSync = settings.getSystemSync();
        Calendar sync = Calendar.getInstance();
        sync.setTime(dateSync);

        return now.get(Calendar.YEAR) != sync.get(Calendar.YEAR) || now.get(Calendar.DAY_OF_YEAR) != sync.get(Calendar.DAY_OF_YEAR);
    }

    /*
    Carica i dati dal server (dati del sistema, dati del terminale) e li salva in cache;
    se non occorre una nuova sincronizzazione o non c'è connessione li carica dalla cache
    */

    public void loadServerData(final LoadingServerDataListener listener) {
        // se connesso e occorre una nuova sincronizzazione carico i dati dal server
        if (isConnected() && needNewSync()) {
            // costruisco la stringa di comando da inviare via socket
            String command = Client.Commands.getConfig(settings.getClientName(), null);
            // invio la stringa tramite il client socket al server
            client.SendMessage(command, new Client.ResponseInterface() {
                // Starts the online chain: config, then terminal ID, then step-list caching, then
                // server time. It runs only when connected and no sync has happened today;
                // otherwise the data comes from the settings cache.
                @Override
                public void onResponse(String response) {
                    // viene passata la stringa di risposta
                    if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                        // carico la configurazione ricevuta dal server
                        String configText = Client.getResponse(response);
                        // loadFromConfig fills serverData with the server's configuration,
                        // including the functions and steps that checkSystemSync walks.
                        if (serverData.loadFromConfig(configText, LocalService.this)) {

                            // The terminal ID is requested only after the configuration parsed; it
                            // is saved in settings for use in transaction commands.
                            client.SendMessage(Client.Commands.getTerminalID(settings.getClientName()), new Client.ResponseInterface() {
                                @Override
                                public void onResponse(String response) {
                                    if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                                        String terminal_id = Client.getResponse(response);
                                        settings.setTerminalID(terminal_id);

                                        // When checkSystemSync starts caching, completion is
                                        // reported from inside its listener after the server time
                                        // is read; when it returns false, completion is reported
                                        // below without asking the server for the time.
                                        if (!checkSystemSync(new WaitEndListener() {
                                            @Override
                                            public void onComplete() {
                                                client.SendMessage(Client.Commands.getTime(), new Client.ResponseInterface() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // The reply is expected as "TIME " followed by a
                                                        // date in dd-MM-yyyy HH:mm:ss form; any other prefix
                                                        // fails the time read.
                                                        String time_str = response.trim();
                                                        if (!time_str.startsWith("TIME ")) {
                                                            listener.onLoadingFail("Lettura orario server fallita");
                                                        } else {
                                                            // Removes the five characters of "TIME " to leave
                                                            // only the date text.
                                                            time_str = time_str.substring(5);
                                                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                                            Date time = null;
                                                            try {
                                                                time = sdf.parse(time_str);
                                                            } catch (ParseException e) {
                                                                listener.onLoadingFail("Lettura orario server fallita");
                                                            }
                                                            // Passes both the parsed server time and the
                                                            // device's current time to serverData.
                                                            serverData.setServerTime(time, new Date());
                                                        }
                                                        listener.onLoadingComplete(serverData);
                                                    } // end onReponse

                                                    @Override
                                                    public void onFail() {
                                                        listener.onLoadingFail("Lettura orario server fallita");
                                                    }
                                                });
                                            }
                                        })) {
                                            // Reached when no caching was started, so serverData
                                            // is returned as loaded from the config.
                                            listener.onLoadingComplete(serverData);
                                        }

                                    } else {
                                        String error = Client.getResponse(response);
                                        listener.onLoadingFail(error);
                                    }
                                }

                                @Override
                                public void onFail() {
                                    listener.onLoadingFail("Risposta non completa");
                                }
                            });

                        } else {
                            listener.onLoadingFail(getString(R.string.need_connection_to_load_config));
                        }
                        // Runs as soon as the reply is OK, for both outcomes of loadFromConfig,
                        // and before the terminal-ID reply comes back.
                        serverData.storeToCache(settings);
                    } else {
                        listener.onLoadingFail("Risposta non completa");
                    }
                }

                @Override
                public void onFail() {
                    listener.onLoadingFail("Errore nell'invio del comando");
                }
            });
        } else {
            // carico da cache
            if (serverData.loadFromCache(settings, this)) {
                // Offline, or already synced today: succeeds only when earlier data can be
                // restored from settings.
                listener.onLoadingComplete(serverData);
            } else {
                listener.onLoadingFail(getString(R.string.need_connection_to_load_config));
            }
        }
    }

    /**
     * When not connected, nothing is sent and the listener is never called.
     */
    public void doLogin(String username, String password, final SuccessFailListener listener) {
        if (isConnected()) {
            client.SendMessage(Client.Commands.getLogin(username, password), new Client.ResponseInterface() {
                @Override
                public void onResponse(String response) {
                    if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                        // On OK the response body is the login badge, and it is kept in settings.
                        String badge = Client.getResponse(response);
                        settings.setLoginBadge(badge);
                        listener.onSuccess();
                    } else {
                        String message = Client.getResponse(response);
                        listener.onFail(new Exception(message));
                    }
                }

                @Override
                public void onFail() {
                    listener.onFail(new Exception(getResources().getString(R.string.error_cant_send_message)));
                }
            });
        }
    }

    /**
     * Linear search by id; returns null both when no data is loaded and when no function matches.
     */
    public Function getFunction(String id) {
        if (!serverData.isLoaded()) {
            return null;
        }

        for (Function f : serverData.funzioni) {
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the first function whose def flag is set, or null when none is set or nothing is
     * loaded.
     */
    public Function getDefaultFunction() {
        if (!serverData.isLoaded()) {
            return null;
        }

        for (Function f : serverData.funzioni) {
            if (f.def) {
                return f;
            }
        }
        return null;
    }

    public int getBadgeOffset() {
        return serverData.getBadgeOffset();
    }

    public int getBadgeLen() {
        return serverData.getBadgeLen();
    }

    /*
    Avvia la funzione e invia al server il comando di inizio funzione
    */
    public void StartFunction(Function f) {
        // The function is marked as started locally before the start command is sent, whatever the
        // server answers.
        f.start();
        client.SendMessage(Client.Commands.getStartFunction(f), new Client.ResponseInterface() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onFail() {
                // The reply is ignored; only a failure to send has an effect, and that is to drop
                // the connection.
                Disconnect();
            }
        });
    }

    /**
     * Same as the other overload but reports the result: OK gives onSuccess, any other reply gives
     * onFail with the server text, and a send failure disconnects and then fails with an exception
     * that has no message.
     */
    public void StartFunction(Function f, final SuccessFailListener listener) {
        f.start();
        client.SendMessage(Client.Commands.getStartFunction(f), new Client.ResponseInterface() {
            @Override
            public void onResponse(String response) {
                if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                    listener.onSuccess();
                } else {
                    listener.onFail(new Exception(Client.getResponse(response)));
                }
            }

            @Override
            public void onFail() {
                Disconnect();
                listener.onFail(new Exception());
            }
        });
    }

    /*
     controllo della validità del valore inserito per uno step; se lo step richiede validazione
     il valore viene inviato al server
    */
    public void validateStep(final Step step, final String value, final StepsActivity.ValidationListenerRemote validationListener) {
        // Steps that need no validation succeed at once, with an empty validated value, and
        // without contacting the server.
        if (!step.needValidation()) {
            validationListener.onSuccessValidation(value, "");
            return;
        }

        // When validation is needed and there is no connection, nothing is sent and neither
        // listener method is called.
        if (isConnected()) {
            client.SendMessage(Client.Commands.getValidation(step, value), new Client.ResponseInterface() {
                @Override
                public void onResponse(String response) {
                    if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                        String validatedValue = Client.getResponse(response);
                        validationListener.onSuccessValidation(value, validatedValue);
                    } else {
                        String error = Client.getResponse(response);
                        validationListener.onValidationFail(new Exception(error));
                    }
                }

                @Override
                public void onFail() {
                    validationListener.onValidationFail(new Exception("Error on step validation"));
                }
            });
        }
    }

    /**
     * Builds the same command list that sendTransaction sends, but only returns it; the date is
     * adjusted by serverData.getFixedDate first.
     */
    public List<String> getTransactionCommand(Function function, Date date, boolean needGPS, Location location) {

        return Client.Commands.getTransactions(function, settings.getTerminalID(), serverData.getFixedDate(date), needGPS, location);
    }

    /**
     * Success is signalled once, when the OK count reaches the batch size; for a batch of 3 it
     * fires on the third OK reply.
     */
    private void updateTransactionCounter(int transactionNumber, StepsActivity.TransactionListener t) {
        if (transactionCounter == transactionNumber) {
            t.onSuccessValidation(transactionNumber);
        }
    }

    /**
     * Sends every command of the batch at once and counts the OK replies. FAIL replies and send
     * failures each call onValidationFail, and replies with any other code are ignored. When not
     * connected, nothing happens.
     */
    public void sendTransaction(Function function, Date date, boolean needGPS, Location location, final StepsActivity.TransactionListener t) {
        if (isConnected()) {
            final List<String> transactions = Client.Commands.getTransactions(function, settings.getTerminalID(), serverData.getFixedDate(date), needGPS, location);

            // Reset per batch, so the count starts again from 0 for each call.
            transactionCounter = 0;
            for (String transaction : transactions) {
                client.SendMessage(transaction, new Client.ResponseInterface() {
                    @Override
                    public void onResponse(String response) {
                        // Counts only OK replies; the batch succeeds only when every command of
                        // the batch has been accepted.
                        if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                            transactionCounter++;
                            updateTransactionCounter(transactions.size(), t);
                        } else if (Client.hasResponseCode(response, Client.Commands.Status.FAIL)) {
                            String error = Client.getResponse(response);
                            t.onValidationFail(new Exception(error));
                        }
                    }

                    @Override
                    public void onFail() {
                        t.onValidationFail(new Exception("Can't send transaction"));
                    }
                });
            }
        }
    }

    /**
     * Single outcome callback used by login, function start and list caching.
     */
    public static interface SuccessFailListener {
        public void onSuccess();

        public void onFail(Exception e);
    }

    /**
     * Result of loadServerData; the success case returns the shared serverData instance.
     */
    public static interface LoadingServerDataListener {
        public void onLoadingComplete(ServerData data);

        public void onLoadingFail(String error);
    }

    /**
     * Result of getStepList; the two description strings come from the list's header line, or from
     * the cached StepList when offline.
     */
    public static interface LoadingListListener {
        public void onLoadingComplete(List<StepListValue> listValues, String descriptionKey, String descriptionValue);

        public void onLoadingFail(String error);
    }

    /**
     * Connection events that LocalService forwards to registered listeners.
     */
    public static interface ServiceListener {
        public void onConnectionSuccess();

        public void onConnectionFail(Exception e);

        public void Connected();

        public void Connecting();

        public void Disconnected();
    }

    /**
     * Signals the end of a caching run, whether it succeeded or failed.
     */
    public static interface WaitEndListener {
        public void onComplete();
    }

    public ServerData getServerData() {
        return serverData;
    }

    /**
     * Online, this asks the server for the step's list and parses it. Offline, it reads the list
     * that cacheNextStep stored, matched by function id and step field. When neither source has
     * the list, it reports failure.
     */
    public void getStepList(final Step step, final LoadingListListener listener) {
        if (isConnected()) {
            // invio il comando per recuperare la lista della funzione dato in input l'ID del passo (step.field)

            client.SendMessage(Client.Commands.getList(step), new Client.ResponseInterface() {
                @Override
                public void onResponse(String response) {
                    if (Client.hasResponseCode(response, Client.Commands.Status.OK)) {
                        String text = Client.getResponse(response);

                        // Splits on either \n or \r\n, so both line endings give the same rows.
                        String[] lines = text.split("\r?\n"); // per rilevare sia \r\n che \n
                        ArrayList<StepListValue> listValues = new ArrayList<StepListValue>();

                        boolean header = false;
                        String descriptionKey = "";
                        String descriptionValue = "";
                        // The first line is the header and every later line is one list row, with
                        // columns separated by "|".
                        for (String line : lines) {
                            String[] cols = line.split("\\|");
                            // carico la prima riga come header, le altre come righe di dati
                            if (!header) {
                                // riga di header
                                header = true;
                                // A header with fewer than two columns leaves both descriptions as
                                // empty strings.
                                if (cols.length > 1) {
                                    descriptionKey = cols[0];
                                    descriptionValue = cols[1];
                                }
                            } else {
                                // riga di valori
                                StepListValue value = new StepListValue();
                                // String.split drops trailing empty fields, so a row "A1|Apple"
                                // gives a key and a description but no third column and no color.
                                if (cols.length > 0) {
                                    value.setKey(cols[0]);
                                }
                                if (cols.length > 1) {
                                    value.setDescription(cols[1]);
                                }
                                if (cols.length > 2) {
                                    // il terzo campo contiene il colore con cui visualizzare la riga
                                    Parser parser = new Parser();
                                    // The third column goes through Parser, and only its "color"
                                    // value is used; when Load fails, the row keeps no color.
                                    if (parser.Load(cols[2])) {
                                        value.setColor(parser.getValue("color", ""));
                                    }
                                }
                                listValues.add(value);
                            }
                        }
                        listener.onLoadingComplete(listValues, descriptionKey, descriptionValue);
                    } else if (Client.hasResponseCode(response, Client.Commands.Status.FAIL)) {
                        listener.onLoadingFail(Client.getResponse(response));
                    }
                }

                @Override
                public void onFail() {
                    listener.onLoadingFail("Can't load list");
                }
            });
        } else {
            // instanzio un nuovo SystemDb per leggere la cache
            SystemDb cacheDb = new SystemDb(this);
            // provo a leggere dalla cache la lista relativa allo step
            try {
                // A separate local SystemDb is opened here, so the field used by cacheNextStep is
                // not touched.
                cacheDb.open();
                // controllo se la lista esiste nella memoria cache
                StepList stepList = cacheDb.Load(StepList.class, StepList.INSTANCE, "function = ? AND field = ?", new String[]{step.getFunction().getId(), step.field});
                // When no list was cached for this function and field, control falls through to
                // the failure after the finally block has closed the database.
                if (stepList != null) {
                    // se esiste leggo dalla cache
                    List<StepListValue> stepListValues = cacheDb.LoadAll(StepListValue.class, StepListValue.INSTANCE, "step_list = ?", new String[]{Long.toString(stepList.getId())});
                    listener.onLoadingComplete(stepListValues, stepList.getDescriptionKey(), stepList.getDescriptionValue());
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Runs on both the early return and the exception path, so the database is always
                // closed.
                cacheDb.close();
            }
            // non c'è connessione e non ci sono dati in cache
            listener.onLoadingFail("Connessione mancante e nessun dato presente in cache");
        }
    }

    /**
     * Registers for GPS fixes with a minimum time of 0 ms and a minimum distance of 1 m, then
     * seeds lastLocation with the last known GPS fix, which may be null.
     */
    public void enableGps() {
        if (!isGpsEnabled()) {
            gpsEnabled = true;
            locationListener = new MyLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, locationListener);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Turns GPS on if needed, then, when no fix is held yet, compares the last known GPS and
     * network fixes and keeps the better one. It shows a toast either way and may return null.
     */
    public Location getLastBestLocation() {
        if (!isGpsEnabled()) {
            enableGps();
        }

        // Only runs when no fix has been kept yet; once lastLocation is set, newer fixes arrive
        // through MyLocationListener.
        if (lastLocation == null) {
            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            makeUseOfNewLocation(locationGPS);
            makeUseOfNewLocation(locationNet);
        }
        if (lastLocation != null) {
            sendToast("Has gps location");
        } else {
            sendToast("Hasn't location");
        }
        return lastLocation;
    }

    /**
     * Feeds each new fix, and the last known fix of a provider that has just been enabled, through
     * makeUseOfNewLocation; status changes and disabled providers are ignored.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            sendToast("new Location:" + location.getLatitude() + " - " + location.getLongitude());
            makeUseOfNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // getLastKnownLocation may return null here, and makeUseOfNewLocation ignores null
            // values.
            makeUseOfNewLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Replaces lastLocation only with a non-null fix that isBetterLocation prefers.
     */
    private void makeUseOfNewLocation(Location location) {
        // getLastKnownLocation può restituire null
        if (location != null && isBetterLocation(location, lastLocation)) {
            lastLocation = location;
        }
    }

    /**
     * Two minutes in milliseconds (120000); fixes further apart in time than this are judged by
     * age alone.
     */
    static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * First compares age: a fix more than two minutes newer wins and one more than two minutes
     * older loses. Within that window it compares accuracy, where a larger getAccuracy value means
     * less accurate, and provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // Un nuovo posto è sempre migliore del nessun posto
            return true;
        }

        // Controllo se il vecchio posto è un obsoleto o nuovo
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // Se sono passati più di due minuti è molto probabile che sia migliore, vale a dire, se è attualmente in uso il GPS dopo
        // all'allontanarsi dagli edifici
        if (isSignificantlyNewer) {
            return true;
            // Se è passato molto tempo allora probabilmente non è migliore
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Confronto la precisione dei due posti, poichè la precisione può trarre in inganno controllo se gli elementi sono stati rilevati da nuovi
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The float difference is cast to int, so a difference of 0.6 m truncates to 0 and counts
        // as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Controllo se i nuovi elementi sono dello stesso provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determino se il nuovo posto è migliore del precedente
        if (isMoreAccurate) {
            // Example: a new fix 30 s newer with accuracy 50 against a current 20 gives a delta of
            // 30, which is less accurate but not by more than 200. It wins only if both fixes come
            // from the same provider; from different providers it returns false.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Controllo se sono stati definiti due fornitori di posti uguali */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers count as the same, and one null provider against
        // a non-null one counts as different.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Delegates to the loaded server configuration, which decides whether GPS data is needed.
     */
    public boolean useGps() {
        return serverData.useGps();
    }
}
