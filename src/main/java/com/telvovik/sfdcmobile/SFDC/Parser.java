/*
 * Parses a brace-enclosed, comma-separated list of key=value pairs and looks values up by key
 * ignoring case. Load replaces any earlier pairs; getValue returns the first matching key's value,
 * optionally converted through the target type's String constructor, or the given default.
 */
package com.telvovik.sfdcmobile.SFDC;

import java.util.ArrayList;
import java.util.List;

public class Parser {
    public class KeyValue {
        private String key;
        private String value;

        public KeyValue(String value_set) {
            // Limit 2 keeps later equals signs in the value; a part without one gets a key and a
            // null value. Example: "a=b=c" gives key a, value "b=c".
            String[] val = value_set.split("=", 2);
            if (val.length == 1) {
                key = val[0].trim();
            } else {
                if (val.length == 2) {
                    key = val[0].trim();
                    value = val[1].trim();
                }
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /*
        Constructors & members
     */
    private List<KeyValue> keyValues;

    public Parser() {
        keyValues = new ArrayList<KeyValue>();
    }

    public class ParserException extends Exception {
        public ParserException(String message) {
            super(message);
        }
    }

    public Parser(String value) throws ParserException {
        keyValues = new ArrayList<KeyValue>();
        if (!Load(value)) throw new ParserException("Can't parse string");
    }

    /*
    Methods
     */
    public boolean Load(String value) {
        value = value.trim();
        keyValues.clear();
        // Pairs are cleared before this check, so a rejected string also empties earlier results.
        if (!value.startsWith("{") || !value.endsWith("}")) return false;
        // A comma always starts a new pair; "{}" yields one pair with an empty key.
        String[] k_v = value.substring(1, value.length() - 1).split(",");

        for (String val_set : k_v) {
            keyValues.add(new KeyValue(val_set));
        }

        return true;
    }

    public List<KeyValue> getKeyValues() {
        return keyValues;
    }

    public <T> T getValue(String key, Class<T> type, T def) {
        for (KeyValue p : keyValues) {
            // The first key equal to the requested one, ignoring case, is used.
            if (!p.getKey().toLowerCase().equals(key.toLowerCase())) continue;
            try {
                // Converts through the type's String constructor, e.g. Integer("5") gives 5; a
                // failed conversion, such as Integer on "abc" or a null value, moves on to later
                // pairs with the same key and then to the default.
                return type.getConstructor(String.class).newInstance(p.getValue());
            }
            catch (Exception e){
                continue;
            }
        }
        return def;
    }

    public String getValue(String key, String def) {
        for (KeyValue p : keyValues) {
            if (!p.getKey().toLowerCase().equals(key.toLowerCase())) continue;
            // Unlike the typed form, a matching key with no value returns null, not the default.
            return p.getValue();
        }
        return def;
    }

    public boolean hasKey(String key) {
        for (KeyValue p : keyValues) {
            if (!p.getKey().toLowerCase().equals(key.toLowerCase())) continue;
            return true;
        }
        return false;
    }
}
