/*
 * Holds one input step built from a semicolon-separated definition: description, field name, fixed
 * width and option text whose keys switch on remote checks (validationsRemote) and local input
 * behaviours (validationsLocal). After construction the step collects either a single value
 * through setValue or a de-duplicated list of values with descriptions through setValueList.
 * getTransactionValue and getTransactionValues then render those values at the fixed width size.
 * needValidation reports whether any remote check applies, and clean empties the collected data so
 * the same step can take another entry.
 */
package com.telvovik.sfdcmobile.SFDC;

import com.telvovik.sfdcmobile.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Step {

    public String descrizione;

    public String field;
    private String value;
    private Function function;

    public int size;

    public EnumSet<ValidationLocal> validationsLocal;
    public EnumSet<ValidationRemote> validationsRemote;

    public Step(String def, Function function) {
        this.function = function;

        validationsLocal = EnumSet.noneOf(ValidationLocal.class);
        validationsRemote = EnumSet.noneOf(ValidationRemote.class);

        // The definition is split on ';' into description, field, size and option text, so
        // "Badge;badge;8;..." gives descrizione "Badge", field "badge" and size 8. Missing
        // trailing parts leave the defaults: null strings, size 0 and empty validation sets. A
        // non-numeric third part makes parseInt throw NumberFormatException.
        String[] s = def.split(";");
        if (s.length > 0) descrizione = s[0];
        if (s.length > 1) field = s[1];
        if (s.length > 2) size = Integer.parseInt(s[2]);
        if (s.length > 3) {
            Parser parser = new Parser();
            // Options are read only when the parser accepts the fourth part; otherwise both
            // validation sets stay empty.
            if (parser.Load(s[3])) {
                if (parser.hasKey("formal")) validationsRemote.add(ValidationRemote.Formal);
                // blocking also adds Formal, so a blocking step is always checked formally as
                // well.
                if (parser.hasKey("blocking"))
                    validationsRemote.addAll(EnumSet.of(ValidationRemote.Formal, ValidationRemote.Blocking));
                if (parser.hasKey("default")) validationsRemote.add(ValidationRemote.Default);
                // Sequence checks are kept only for badge fields or matricola; for any other field
                // the key is ignored. This is the only option that depends on field, which the
                // second part must already have set.
                if (parser.hasKey("sequence_prod") && ((IsBadge() || IsMatricola())))
                    validationsRemote.add(ValidationRemote.SequenceProd);
                if (parser.hasKey("sequence_pres") && ((IsBadge() || IsMatricola())))
                    validationsRemote.add(ValidationRemote.SequencePres);
                if (parser.hasKey("optional")) validationsRemote.add(ValidationRemote.Optional);
                if (parser.hasKey("quantity")) validationsRemote.add(ValidationRemote.Quantity);
                if (parser.hasKey("quantity_first"))
                    validationsRemote.add(ValidationRemote.QuantityFirst);
                if (parser.hasKey("quantity_under"))
                    validationsRemote.add(ValidationRemote.QuantityUnder);
                if (parser.hasKey("quantity_prev"))
                    validationsRemote.add(ValidationRemote.QuantityPrev);
                if (parser.hasKey("cost_center_check")) validationsRemote.add(ValidationRemote.Cenco);
                if (parser.hasKey("work_center_check"))
                    validationsRemote.add(ValidationRemote.CentroLavoro);
                if (parser.hasKey("quantity_multiply"))
                    validationsRemote.add(ValidationRemote.MoltiplicaQuantita);
                if (parser.hasKey("work_center_default"))
                    validationsRemote.add(ValidationRemote.CLDefault);
                if (parser.hasKey("time_calc")) validationsRemote.add(ValidationRemote.TimeCalc);
                if (parser.hasKey("close_operator"))
                    validationsRemote.add(ValidationRemote.CloseOperator);

                // Keys from here on set local flags, which hasLocalValidation queries; they do not
                // count towards needValidation.
                if (parser.hasKey("remember")) validationsLocal.add(ValidationLocal.Remember);
                if (parser.hasKey("no_request")) validationsLocal.add(ValidationLocal.NoRequest);
                if (parser.hasKey("zero_fill")) validationsLocal.add(ValidationLocal.ZeroFill);
                if (parser.hasKey("numeric")) validationsLocal.add(ValidationLocal.Numeric);
                if (parser.hasKey("greater_zero"))
                    validationsLocal.add(ValidationLocal.GreaterZero);
                if (parser.hasKey("greater_equal_zero"))
                    validationsLocal.add(ValidationLocal.GreaterEqualZero);
                if (parser.hasKey("no_list")) validationsLocal.add(ValidationLocal.NoList);
                if (parser.hasKey("list_advanced")) validationsLocal.add(ValidationLocal.List2);
                if (parser.hasKey("list_auto")) validationsLocal.add(ValidationLocal.ListAuto);
                if (parser.hasKey("query_auto")) validationsLocal.add(ValidationLocal.QueryAuto);
                if (parser.hasKey("no_query")) validationsLocal.add(ValidationLocal.NoQuery);
                if (parser.hasKey("no_filter")) validationsLocal.add(ValidationLocal.NoFilter);
                if (parser.hasKey("print_label"))
                    validationsLocal.add(ValidationLocal.StampaEtichetta);
                if (parser.hasKey("no_keyboard"))
                    validationsLocal.add(ValidationLocal.KeyboardDisable);
                if (parser.hasKey("replace")) validationsLocal.add(ValidationLocal.Replace);
                if (parser.hasKey("end_if_empty"))
                    validationsLocal.add(ValidationLocal.EndIfEmpty);
                if (parser.hasKey("no_transaction"))
                    validationsLocal.add(ValidationLocal.NoTransaction);
                if (parser.hasKey("lowercase")) validationsLocal.add(ValidationLocal.Lowercase);
                if (parser.hasKey("uppercase")) validationsLocal.add(ValidationLocal.Uppercase);
                if (parser.hasKey("readonly")) validationsLocal.add(ValidationLocal.Readonly);
                if (parser.hasKey("fixed_length")) validationsLocal.add(ValidationLocal.FixedLength);
                if (parser.hasKey("loop")) validationsLocal.add(ValidationLocal.Loop);
            }
        }
    }

    /**
     * Field names that IsBadge treats as badges. Arrays.asList gives a fixed-size list that all
     * steps share.
     */
    public static List<String> BadgeFields = Arrays.asList("badge", "badge_slave", "badge_master", "badge_man", "badge_machine");

    public boolean IsBadge() {
        return BadgeFields.contains(field);
    }

    public boolean IsMatricola() {
        return field.equals("matricola");
    }

    public boolean hasLocalValidation(Step.ValidationLocal validation) {
        return validationsLocal.contains(validation);
    }

    public boolean hasRemoteValidation(Step.ValidationRemote validation) {
        return validationsRemote.contains(validation);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * setValueList fills values and valuesWithDescriptions together, so the list and the map's
     * keys hold the same entries in the same insertion order.
     */
    private List<String> values = new ArrayList<String>();
    private Map<String, String> valuesWithDescriptions = new LinkedHashMap<String, String>();

    public List<String> getValues() {
        return values;
    }

    public Map<String, String> getValuesWithDescriptions() {
        return valuesWithDescriptions;
    }


    /**
     * A value already present is rejected with false and nothing changes, so the first description
     * given for a value is the one kept.
     */
    public boolean setValueList(String value, String description) {
        if (valuesWithDescriptions.containsKey(value)) {
            return false;
        }
        values.add(value);
        valuesWithDescriptions.put(value, description);
        return true;
    }

    public Function getFunction() {
        return function;
    }

    /**
     * Renders every collected value at the fixed width, in the order the values were added,
     * because the map is a LinkedHashMap.
     */
    public List<String> getTransactionValues() {
        List<String> result = new LinkedList<String>();
        for (String value :
                valuesWithDescriptions.keySet()) {
            result.add(Helper.padRight(value, size, ' ').substring(0, size));
        }
        return result;
    }

    public String getTransactionValue()
    {
        // substring(0, size) cuts the padded text to its first size characters. With size 5, a
        // 7-character value keeps only its first 5 characters, and a size of 0 yields an empty
        // string.
        return Helper.padRight(this.value, size, ' ').substring(0, size);
    }

    /**
     * Any remote validation, including Optional or Default, makes the step need validation.
     */
    public boolean needValidation() {
        return (validationsRemote.size() > 0);
    }

    public void clean() {
        // value becomes the empty string rather than null, so a later getTransactionValue renders
        // an empty value instead of a null one.
        value = "";
        values.clear();
        valuesWithDescriptions.clear();
    }

    /**
     * Remote checks, most of which carry a command string. The command can differ from the
     * definition key: Cenco is switched on by cost_center_check, but its command is cenco.
     */
    public enum ValidationRemote {
        Default,
        Formal("formal"),
        Blocking("blocking"),
        Optional("optional"),
        Cenco("cenco"),
        CentroLavoro("centro"),
        SequenceProd("sequence_prod"),
        SequencePres("sequence_pres"),
        Quantity("quantity"),
        QuantityFirst("quantity_first"),
        QuantityPrev("quantity_prev"),
        QuantityUnder("quantity_under"),
        MoltiplicaQuantita("molqta"),
        LoadValue("loadvalue"),
        TimeCalc("timecalc"),
        CLDefault,
        CloseOperator("close_operator");

        private String command;
        private boolean _hasCommand;

        ValidationRemote(String command)
        {
            this.command = command;
            _hasCommand = true;
        }

        /**
         * Used by Default and CLDefault. For them getCommand returns null and hasCommand returns
         * false, so callers should test hasCommand before using the command.
         */
        ValidationRemote()
        {
            _hasCommand = false;
        }

        public String getCommand() {
            return command;
        }

        public boolean hasCommand() {
            return _hasCommand;
        }
    }

    /**
     * Local flags carry no data; only their membership in validationsLocal matters.
     */
    public enum ValidationLocal {
        Default,
        Remember,
        ZeroFill,
        Numeric,
        GreaterZero,
        NoRequest,
        NoList,
        List2,
        ListAuto,
        QueryAuto,

        StampaEtichetta,
        KeyboardDisable,
        Replace,
        EndIfEmpty,
        NoQuery,
        NoTransaction,
        GreaterEqualZero,
        NoFilter,
        Lowercase,
        Uppercase,
        Readonly,
        FixedLength,
        Loop
    }
}
