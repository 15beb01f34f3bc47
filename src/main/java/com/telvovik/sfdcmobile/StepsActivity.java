/*
 * Runs one step of a multi-step function as a screen and collects, validates and stores that
 * step's value. onCreate reads the extras, then onJPServerConnectionSuccess loads the function and
 * the step at position index and hands it to SetViewsForStep. SetViewsForStep shows a free text
 * field, a searchable list of values, an NFC badge reader or a loop list that gathers several
 * values. The Next and End buttons run validate, which chains localValidateInput and
 * remoteValidateInput, and then store the key on the step. Next starts a fresh instance for index
 * + 1, while End sends or caches the transaction and returns a result to the caller.
 */
package com.telvovik.sfdcmobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovik.sfdcmobile.Classes.StepListValue;
import com.telvovik.sfdcmobile.Components.LoopListAdapter;
import com.telvovik.sfdcmobile.Components.StepListAdapter;
import com.telvovik.sfdcmobile.Components.StepListView;
import com.telvovik.sfdcmobile.LocalService.LoadingListListener;
import com.telvovik.sfdcmobile.SFDC.Function;
import com.telvovik.sfdcmobile.SFDC.Step;
import com.telvovik.sfdcmobile.SFDC.Step.ValidationLocal;
import com.telvovik.sfdcmobile.SettingsApplication.BehaviorType;
import com.telvovik.sfdcmobile.Utility.SFDCActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StepsActivity extends SFDCActivity {

    /**
     * All of these except mapFilter and the two description fields come from the launching
     * intent's extras. mapFilter holds the lowercased search text, and empty means every row is
     * shown. descriptionKey and descriptionValue are the column captions that arrive with the
     * loaded list.
     */
    private String functionID, accelerator, description, mapFilter = "", descriptionKey, descriptionValue, default_value;
    private EditText step_value;
    private TextView step_value_label;
    private RelativeLayout list_container, loop_container, nfc_logo_container;
    private EditText list_search_box;
    private StepListView step_list, loop_list;
    private Button step_next, step_end, loop_add;
    private NfcAdapter nfcAdapter;
    private Step step;
    private Function function;
    /**
     * Zero-based position of this screen's step in the key order of function.steps. goToNextStep
     * increments it for each new screen.
     */
    private int index;
    /**
     * Full, unfiltered list of values for the step. It stays null until getStepList completes, and
     * populateList does nothing while it is null.
     */
    private List<StepListValue> stepMap;
    private StepListAdapter step_list_adapter;
    private LoopListAdapter loop_list_adapter;
    private SettingsApplication settings;


    /**
     * Runs once the service connection exists. function and step are first assigned here, and
     * every button handler reads them.
     */
    @Override
    public void onJPServerConnectionSuccess() {
        function = getService().getFunction(this.functionID);
        // Takes the index-th key of the steps map in its iteration order and looks up that step.
        // For example, index 2 selects the third key.
        step = function.steps.get(function.steps.keySet().toArray()[index]);
        SetViewsForStep(step);
        // default_value is forwarded unchanged by goToNextStep, so the same value pre-fills the
        // field on every later step.
        if (!default_value.isEmpty()) {
            setValue(default_value);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps);
        functionID = getIntent().getStringExtra("function");
        accelerator = getIntent().getStringExtra("accelerator");
        description = getIntent().getStringExtra("description");
        default_value = getIntent().getStringExtra("default_value");
        // Defaults to 0 when the extra is missing, so a first launch shows the first step.
        index = getIntent().getIntExtra("index", 0);
        settings = new SettingsApplication(getBaseContext());
        init();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_steps, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //NFC
    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch routes any tag scanned while this screen is visible to this
        // activity, because the null filter arrays accept every tag. FLAG_ACTIVITY_SINGLE_TOP
        // makes the tag intent reach the running instance through onNewIntent instead of creating
        // a new one.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // If the adapter is null, then NFC isn't supported by this device
        if (nfcAdapter != null) {
            Intent i = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dispatch is turned off on pause, which pairs it with the enable in onResume.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            // The field is cleared first, so a failed read leaves it empty rather than holding a
            // stale value.
            step_value.setText("");
            StringBuilder result = new StringBuilder();
            StringBuilder errorStr = new StringBuilder();
            // Helper.readNfc writes the tag text into result on success or a message into errorStr
            // on failure. The boolean it returns selects which one is used.
            if (Helper.readNfc(intent, result, errorStr)) {
                String value = result.toString();
                // Badge trimming uses the offset and length from the service, so it is skipped
                // when the service is not bound.
                if (step.IsBadge() && isServiceBound()) {
                    // The code drops the first badgeOffset characters and then keeps at most
                    // badgeLen characters. For example, "ABCDEFGHIJ" with offset 2 and length 4
                    // gives "CDEF". Math.min keeps both substrings in range, so an offset past the
                    // end yields "". A length of 0 or less means no truncation.
                    value = value.substring(Math.min(value.length(), getService().getBadgeOffset()));
                    if (getService().getBadgeLen() > 0)
                        value = value.substring(0, Math.min(value.length(), getService().getBadgeLen()));
                }
                step_value.setText(value);
            } else {
                sendToast(errorStr.toString());
            }
        }
    }

    /**
     * Binds the views and hides the loop, NFC and list containers. SetViewsForStep later shows
     * only the ones the current step needs.
     */
    private void init() {
        setTitle(this.description);
        step_value = (EditText) findViewById(R.id.step_value);
        loop_add = (Button) findViewById(R.id.loop_add);
        step_value_label = (TextView) findViewById(R.id.step_value_label);
        nfc_logo_container = (RelativeLayout) findViewById(R.id.nfc_logo_container);
        list_container = (RelativeLayout) findViewById(R.id.list_container);
        loop_container = (RelativeLayout) findViewById(R.id.loop_container);
        list_search_box = (EditText) findViewById(R.id.list_search_box);
        step_list = (StepListView) findViewById(R.id.step_list);
        loop_list = (StepListView) findViewById(R.id.loop_list);
        step_next = (Button) findViewById(R.id.step_next);
        step_end = (Button) findViewById(R.id.step_end);
        loop_add.setVisibility(View.GONE);
        nfc_logo_container.setVisibility(View.GONE);
        list_container.setVisibility(View.GONE);
        loop_container.setVisibility(View.GONE);

        loop_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled to stop double submission. Both callbacks in
                // addValueToField turn it back on.
                loop_add.setEnabled(false);
                addValueToField(step_value.getText().toString(), true);
            }
        });

        step_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Next is re-enabled only on the failure paths. On success goToNextStep finishes
                // this activity, so the button is never needed again.
                step_next.setEnabled(false);
                // Each loop value was already validated when it was added, so Next only checks
                // that at least one value exists.
                if (step.hasLocalValidation(ValidationLocal.Loop)) {
                    if (step.getValuesWithDescriptions().size() > 0) {
                        goToNextStep();
                    } else {
                        sendToast("Nessun valore inserito");
                        // The re-enable is posted to the UI thread so it also works when this code
                        // runs from a callback on another thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                step_next.setEnabled(true);
                            }
                        });
                    }
                } else {
                    validate(getValue(), new ValidationListenerRemote() {
                        public void onSuccessValidation(String key, String description) {
                            // The stored key is the one returned by validation. It can differ from
                            // the typed text after zero-filling or case changes, or if the server
                            // maps it to a different key.
                            step.setValue(key);
                            goToNextStep();
                        }

                        @Override
                        public void onValidationFail(Exception ex) {
                            sendToast(ex.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    step_next.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            }
        });

        step_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step_end.setEnabled(false);
                // This follows the same two paths as Next, but on success it sends the transaction
                // and returns RESULT_OK instead of opening another step.
                if (step.hasLocalValidation(ValidationLocal.Loop)) {
                    if (step.getValuesWithDescriptions().size() > 0) {
                        sendTransaction(new SuccessFailListener() {
                            public void onSuccess() {
                                backToMain(RESULT_OK);
                            }

                            @Override
                            public void onFail(Exception ex) {
                                sendToast(ex.getMessage());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        step_end.setEnabled(true);
                                    }
                                });
                            }
                        });
                    } else {
                        sendToast("Nessun valore inserito");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                step_end.setEnabled(true);
                            }
                        });
                    }

                } else {
                    validate(getValue(), new ValidationListenerRemote() {
                        public void onSuccessValidation(String key, String description) {
                            step.setValue(key);
                            sendTransaction(new SuccessFailListener() {
                                public void onSuccess() {
                                    backToMain(RESULT_OK);
                                }

                                @Override
                                public void onFail(Exception ex) {
                                    sendToast(ex.getMessage());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            step_end.setEnabled(true);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onValidationFail(Exception ex) {
                            sendToast(ex.getMessage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    step_end.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Configures the screen for one step from its local validations and flags. It builds the input
     * filters, chooses the loop, list or plain input layout, switches between Next and End, and
     * can auto-submit badge steps.
     */
    public void SetViewsForStep(Step step) {
        this.step_value_label.setText(step.descrizione);
        this.setTitle(this.description + " > " + step.descrizione);

        List<InputFilter> filters = new ArrayList<InputFilter>();
        // This caps typed input at step.size characters. The filter only takes effect when
        // setFilters runs further down.
        filters.add(new InputFilter.LengthFilter(step.size));

        // With KeyboardDisable the field can be filled only by an NFC read or a list tap.
        if (step.hasLocalValidation(ValidationLocal.KeyboardDisable)) {
            step_value.setEnabled(false);
        }

        if (step.hasLocalValidation(ValidationLocal.Numeric)) {
            step_value.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (step.IsBadge()) {
            nfc_logo_container.setVisibility(View.VISIBLE);
            // nfcAdapter is the value assigned in onResume, and a null adapter means the device
            // has no NFC support.
            if (nfcAdapter == null) {
                this.sendToast("NFC non presente sul dispositivo");
            } else if (!nfcAdapter.isEnabled()) {
                this.sendToast("NFC non attivo sul dispositivo");
            }
        }
        if (step.hasLocalValidation(ValidationLocal.Loop)) {
            loop_container.setVisibility(View.VISIBLE);

            // The loop adapter is built over step.getValuesWithDescriptions(). addValueToField
            // calls notifyDataSetChanged after setValueList to redraw it.
            loop_list_adapter = new LoopListAdapter(this, step.getValuesWithDescriptions(), true);
            loop_list.getList().setAdapter(loop_list_adapter);
            loop_list.setColumnOneCaption(step.descrizione);
            loop_list.setColumnTwoCaption("Descrizione");

            if (!step.hasLocalValidation(ValidationLocal.KeyboardDisable)) {
                loop_add.setVisibility(View.VISIBLE);
                // Enter adds the typed value to the loop list. Returning false still lets the
                // EditText handle the key itself.
                step_value.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event != null) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                                addValueToField(step_value.getText().toString(), true);
                            }
                        }
                        return false;
                    }
                });
            }
        } else if (!step.hasLocalValidation(ValidationLocal.NoList)) {
            // A list step loads its values asynchronously. The callback stores the rows and
            // captions and then calls populateList.
            list_container.setVisibility(View.VISIBLE);
            //Prepare list of values
            getService().getStepList(step, new LoadingListListener() {

                @Override
                public void onLoadingComplete(List<StepListValue> values, String descriptionKey, String descriptionValue) {
                    stepMap = values;
                    StepsActivity.this.descriptionKey = descriptionKey;
                    StepsActivity.this.descriptionValue = descriptionValue;
                    populateList();
                }

                @Override
                public void onLoadingFail(String error) {
                    sendToast(error);
                }
            });

            list_search_box.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The filter is lowercased here, and populateList lowercases key and
                    // description, so matching ignores case.
                    mapFilter = s.toString().toLowerCase();
                    populateList();
                }
            });
        }

        InputFilter[] filtersArray = new InputFilter[filters.size()];
        filtersArray = filters.toArray(filtersArray);
        step_value.setFilters(filtersArray);

        // isLastStep decides whether the screen ends with End (send the transaction) or Next (open
        // another step).
        if (isLastStep()) {
            step_next.setVisibility(View.GONE);
            step_end.setVisibility(View.VISIBLE);
        } else {
            step_next.setVisibility(View.VISIBLE);
            step_end.setVisibility(View.GONE);
        }

        //Special case if step is a badge
        if (step.IsBadge() && getService().getServerData().useLogon()) {
            // When the server data enables logon, a badge step is filled with the saved login
            // badge and submitted at once through the visible button. The user only stays on this
            // step if validation fails.
            step_value.setText(settings.getLoginBadge());
            if (isLastStep()) {
                step_end.performClick();
            } else {
                step_next.performClick();
            }
        }
    }

    /**
     * Rebuilds the list adapter from stepMap using the current filter. It runs on the UI thread
     * because it is called from the load callback as well as from the search box watcher.
     */
    public void populateList() {
        if (stepMap != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    List<StepListValue> resultMap = new ArrayList<StepListValue>();
                    // A row is kept when the filter is empty or when its key or description
                    // contains the filter, with null treated as "". For example, the filter "ro"
                    // keeps a row keyed "ROMA" because "roma" contains it.
                    for (StepListValue row : stepMap) {
                        // Keep rows whose key or description contains the filter, or all rows if no filter
                        if (!mapFilter.isEmpty() &&
                                ((row.getKey() == null ? "" : row.getKey().toLowerCase()).contains(mapFilter) ||
                                        (row.getDescription() == null ? "" : row.getDescription().toLowerCase()).contains(mapFilter))
                                || mapFilter.isEmpty())
                            resultMap.add(row);
                    }
                    step_list_adapter = new StepListAdapter(StepsActivity.this, resultMap, false);
                    step_list.getList().setAdapter(step_list_adapter);
                    step_list.setColumnOneCaption(descriptionKey);
                    step_list.setColumnTwoCaption(descriptionValue);
                    step_list.getList().setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position,
                                                long id) {
                            // A tap only copies the row's key into the field. The value is still
                            // validated when Next or End is pressed.
                            step_value.setText(((StepListValue) a.getItemAtPosition(position)).getKey());
                        }
                    });
                }
            });
        }
    }

    /**
     * Chains the two validations. The value returned by local validation is passed to remote
     * validation, a failure at either stage goes to onValidationFail, and a remote success returns
     * the final key and description.
     */
    private void validate(String value, final ValidationListenerRemote listener) {
        localValidateInput(value, new ValidationListener() {
            @Override
            public void onSuccessValidation(String fixedValue) {
                remoteValidateInput(fixedValue, new ValidationListenerRemote() {

                    @Override
                    public void onSuccessValidation(String key, String description) {
                        listener.onSuccessValidation(key, description);
                    }

                    @Override
                    public void onValidationFail(Exception ex) {
                        listener.onValidationFail(ex);
                    }
                });
            }

            @Override
            public void onValidationFail(Exception ex) {
                listener.onValidationFail(ex);
            }
        });
    }

    private void setValue(String value) {
        this.step_value.setText(value);
    }

    private String getValue() {
        return this.step_value.getText().toString();
    }

    /**
     * Trims the value and applies each local validation in the order of step.validationsLocal, so
     * a case change or zero-fill affects every check after it. Cases not listed in the switch,
     * such as Loop, are ignored here.
     */
    private void localValidateInput(String value, ValidationListener listener) {
        String fvalue = value.trim();
        for (ValidationLocal validation : this.step.validationsLocal) {
            switch (validation) {
                case ZeroFill:
                    // Pads with '0' on the left using step.size as the width, which is the same
                    // limit the input length filter uses.
                    fvalue = Helper.padLeft(fvalue, this.step.size, '0');
                    break;
                case Numeric:
                    try {
                        // The regex strips leading zeros but keeps a final digit, so "007" becomes
                        // "7" and "000" becomes "0". parseInt then rejects empty text, letters and
                        // numbers outside int range. A leading minus sign still parses, so "-5"
                        // passes this check.
                        Integer.parseInt(fvalue.replaceFirst("^0+(?!$)", ""));
                    } catch (Exception nfe) {
                        listener.onValidationFail(new Exception("Filed isn't numeric"));
                        return;
                    }
                    break;
                case GreaterZero:
                    try {
                        // For example, "0005" parses to 5 and passes, while "000" parses to 0 and
                        // fails.
                        if (!(Integer.parseInt(fvalue.replaceFirst("^0+(?!$)", "")) > 0)) {
                            listener.onValidationFail(new Exception("Number isn't greater than zero"));
                            return;
                        }
                    } catch (Exception nfe) {
                        listener.onValidationFail(new Exception("Filed isn't numeric"));
                        return;
                    }
                    break;
                case GreaterEqualZero:
                    try {
                        // A negative value such as "-3" fails this check, while "0" passes.
                        if (!(Integer.parseInt(fvalue.replaceFirst("^0+(?!$)", "")) >= 0)) {
                            listener.onValidationFail(new Exception("Number isn't greater or equal than zero"));
                            return;
                        }
                    } catch (Exception nfe) {
                        listener.onValidationFail(new Exception("Filed isn't numeric"));
                        return;
                    }
                    break;
                case Lowercase:
                    fvalue = fvalue.toLowerCase();
                    break;
                case Uppercase:
                    fvalue = fvalue.toUpperCase();
                    break;
            }
        }

        // This is reached only when no case returned early, so the listener is called exactly once
        // per call.
        listener.onSuccessValidation(fvalue);
    }

    /**
     * When connected, the service validates the value and may return a different key and
     * description. When offline, the behavior setting decides what happens next.
     */
    private void remoteValidateInput(String value, ValidationListenerRemote listener) {
        if (getService().isConnected()) {
            getService().validateStep(step, value, new ValidationListenerRemote() {
                @Override
                public void onSuccessValidation(String key, String description) {
                    listener.onSuccessValidation(key, description);
                }

                @Override
                public void onValidationFail(Exception ex) {
                    listener.onValidationFail(ex);
                }
            });
        } else {
            //If use settings and connection lost then exit
            if (settings.getBehavior() == BehaviorType.ONLINE) {
                // With ONLINE behavior an offline step cannot be validated, so the activity
                // finishes with RESULT_CANCELED and the listener is never called.
                sendToast("Can't validate with online behavior whitout connection");
                backToMain(RESULT_CANCELED);
            } else {
                // In other behaviors the locally validated value is accepted as its own key, with
                // an empty description.
                listener.onSuccessValidation(value, "");
            }
        }
    }

    /**
     * Step values are not put in the extras. The next instance fetches the same function from the
     * service by ID, so values already set on its steps carry over. This instance finishes so
     * earlier steps do not stay on the back stack.
     */
    private void goToNextStep() {
        Intent myIntent = new Intent(getBaseContext(), StepsActivity.class);
        myIntent.setFlags(myIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("function", function.getId());
        myIntent.putExtra("accelerator", function.accelerator);
        myIntent.putExtra("description", function.descrizione);
        myIntent.putExtra("default_value", default_value);
        myIntent.putExtra("index", this.index + 1);
        startActivity(myIntent);
        finish();
    }

    /**
     * Sets the result the caller receives and then closes this step.
     */
    private void backToMain(int result_code) {
        setResult(result_code);
        finish();
    }

    /**
     * When connected, the function is sent with the current time and the GPS flag. A location is
     * attached only when GPS is both used and enabled, otherwise null. On success the sent count
     * is added to the saved totals.
     */
    private void sendTransaction(final SuccessFailListener listener) {
        if (getService().isConnected()) {
            getService().sendTransaction(function, new Date(), getService().useGps(), (getService().isGpsEnabled() && getService().useGps()) ? getService().getLastBestLocation() : null, new TransactionListener() {
                public void onSuccessValidation(int nTransactions) {
                    listener.onSuccess();
                    settings.addTransactionsSent(nTransactions);
                }

                @Override
                public void onValidationFail(Exception ex) {
                    listener.onFail(ex);
                }
            });
        } else {
            //If use settings and connection lost then exit
            if (settings.getBehavior() == BehaviorType.ONLINE) {
                // As in remoteValidateInput, ONLINE behavior without a connection cancels the
                // function instead of keeping it.
                sendToast("Can't send transaction with online behavior whitout connection");
                backToMain(RESULT_CANCELED);
            } else {
                // Otherwise the transaction is built as command strings, each one is cached in
                // settings, and the step reports success without any network call.
                List<String> transactions = getService().getTransactionCommand(function, new Date(), getService().useGps(), (getService().isGpsEnabled() && getService().useGps()) ? getService().getLastBestLocation() : null);
                for (String transaction : transactions) {
                    settings.addTransactionToCache(transaction);
                }
                listener.onSuccess();
            }
        }
    }

    /**
     * Validates one value and appends it to a loop step's list, clearing the field if asked. It
     * does nothing for other steps, which never show the loop add button.
     */
    private void addValueToField(final String val, final boolean clearStepValue) {
        if (step.hasLocalValidation(ValidationLocal.Loop)) {
            validate(val, new ValidationListenerRemote() {
                @Override
                public void onSuccessValidation(final String key, final String description) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is refreshed only when setValueList reports a change.
                            if (step.setValueList(key, description)) {
                                loop_list_adapter.notifyDataSetChanged();
                            }

                            if (clearStepValue) {
                                step_value.setText("");
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The add button is enabled again after both success and
                                    // failure, pairing with its disable in the click handler.
                                    loop_add.setEnabled(true);
                                }
                            });

                        }
                    });
                }

                @Override
                public void onValidationFail(Exception ex) {
                    sendToast(ex.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loop_add.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Result of local validation. fixedValue is the trimmed value with zero-fill and case changes
     * applied.
     */
    public interface ValidationListener {
        void onSuccessValidation(String fixedValue);

        void onValidationFail(Exception ex);
    }

    /**
     * Result of remote validation, which gives the key to store on the step and its description.
     */
    public interface ValidationListenerRemote {
        void onSuccessValidation(String key, String description);

        void onValidationFail(Exception ex);
    }


    /**
     * Outcome of sendTransaction. It also reports success when the transaction is cached offline
     * instead of sent.
     */
    public interface SuccessFailListener {
        void onSuccess();

        void onFail(Exception ex);
    }

    /**
     * Service callback for a sent transaction. nTransactions is added to the count of transactions
     * sent.
     */
    public interface TransactionListener {
        void onSuccessValidation(int nTransactions);

        void onValidationFail(Exception ex);
    }

    /**
     * index is zero-based, so with 3 steps the screen at index 2 is the last.
     */
    private boolean isLastStep() {
        return this.function.steps.size() == this.index + 1;
    }
}
