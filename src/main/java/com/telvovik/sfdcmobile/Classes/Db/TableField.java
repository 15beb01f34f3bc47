package com.telvovik.sfdcmobile.Classes.Db;

import java.util.Date;

/**
 * Definition of one column plus its value for the current row. The value is untyped, so the typed
 * getters cast and throw ClassCastException on a mismatch.
 */
public class TableField {

    /**
     * Tipo del campo
     */
    private Class<?> type;

    /**
     * Il Nome del campo
     */
    private String field;

    /**
     * Lunghezza massima della stringa
     */
    private Integer length;

    /**
     * Se il campo deve essere obbligatoriamente presente
     */
    private boolean mandatory;

    /**
     * Valore del campo
     */
    private Object value;

    /**
     * Crea la struttura di un campo
     * @param field Nome del campo
     * @param type Tipo {@link Class<?>}
     * @param length Lunghezza massima della stringa se si specifica tipo {@link String#class}
     * @param mandatory Obbliagteorio
     */
    public TableField(String field, Class<?> type, Integer length, boolean mandatory) {
        this.field = field;
        this.type = type;
        // length is used only for String columns, as CHAR(length). Other columns pass 0.
        this.length = length;
        this.mandatory = mandatory;
    }

    /**
     * Restituisce il nome del campo
     * @return
     */
    public String getField() {
        return this.field;
    }

    /**
     * Restituisce la tipologia
     * @return
     */
    public Class<?> getType() {
        return this.type;
    }

    /**
     * Restituisce la tipologia come Tabella del database
     * @return
     */
    public Class<? extends BaseTable> getTableType() {
        // Unchecked cast, meaningful only when type is a BaseTable subclass. Any other type fails
        // later, where the class is used.
        return (Class<? extends BaseTable>) this.type;
    }

    /**
     * Se {@link #getType()} è {@link String#class} restituisce la lunghezza della stringa
     * @return
     */
    public Integer getLength() { return this.length; }

    /**
     * Restituisce se il campo deve essere obbligatoriamente presente
     * @return
     */
    public boolean isMandatory() { return this.mandatory; }

    /**
     * Imposta il valore di un campo per la modalità {@link String#class}
     * @param value
     */
    public void setValueString(String value) {
        this.value = value;
    }

    /**
     * Restituisce il valore di un campo per la modalità {@link String#class}
     * @return
     */
    public String getValueString() { return (String)this.value; }

    /**
     * Imposta il valore di un campo per la modalità {@link Integer#class}
     * @param value
     */
    public void setValueInt(Integer value) {
        this.value = value;
    }

    /**
     * Restituisce il valore di un campo per la modalità {@link Integer#class}
     * @return
     */
    public Integer getValueIteger() { return (Integer)this.value; }

    /**
     * Imposta il valore di un campo per la modalità {@link Date#class}
     * @param value
     */
    public void setValueDate(Date value) {
        this.value = value;
    }

    /**
     * Imposta il valore di un campo per la modalità {@link Date#class}
     * @param value
     */
    public void setValueDate(Long value) {
        // Value read as milliseconds since the epoch. For example, 0 gives 1970-01-01T00:00:00Z.
        this.value = new Date(value);
    }

    /**
     * Restituisce il valore di un campo per la modalità {@link Date#class}
     * @return DateTime GMT+0
     */
    public Long getValueDate() {
        // Reverse of setValueDate(Long). null stays null, so the column is written as NULL.
        return this.value == null ? null : ((Date)this.value).getTime();
    }

    /**
     * Imposta il valore di un campo per la modalità {@link Boolean#class}
     * @param value
     */
    public void setValueBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Restituisce il valore di un campo per la modalità {@link Boolean#class}
     * @return
     */
    public boolean getValueBoolean() { return (Boolean)this.value; }

    public void setValueFloat(Float value) {
        this.value = value;
    }

    public Float getValueFloat() { return (Float)this.value; }

    /**
     * Restituisce il valore di un campo per la modalità {@link BaseTable#class}
     * @return Istanza del {@link BaseTable}
     */
    public BaseTable getValueTable() {
        // A referenced row counts only once it is stored. An unsaved row reads as null, so an id
        // of -1 or 0 is never written as a reference.
        return this.value == null ? null : (((BaseTable)this.value).isLoadedFromDb() ? (BaseTable)this.value : null);
    }

    /**
     * Imposta il valore di un campo per la modalità {@link BaseTable#class}
     * @param value
     */
    public void setValueTable(BaseTable value) {
        this.value = value;
    }

    /**
     * Imposta il valore del campo
     * @param value
     * @return
     */
    public boolean setValue(Object value) {
        // null is rejected, returning false and keeping the previous value. A value of the
        // declared class is accepted, but an Integer for a Float column returns false.
        if (value != null)
            if (value.getClass().isAssignableFrom(getType())) {
                this.value = value;
                return true;
            }
        
        return false;
    }

    /**
     * Restituisce il valore di un campo se il tipo richiesto è compatibile
     * @param type Tipo della tabella
     * @param def Valore di default da restituire
     * @param <T> Tipo della tabella
     * @return
     */
    public <T> T getValue(Class<T> type, T def) {
        // Class.cast(null) returns null, so an unset field gives null rather than def.
        return type.isAssignableFrom(getType()) ? type.cast(this.value) : def;
    }
}
