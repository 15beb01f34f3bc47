package com.telvovik.sfdcmobile.Classes.Db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of all tables. Each subclass lists its columns as TableField objects, which generate the
 * CREATE TABLE and hold the current row's values. The _id column is kept in id, not in fields.
 */
public abstract class BaseTable {

    /**
     * Lista dei campi della tabella
     */
    public List<TableField> fields;

    /**
     * ID della tabella
     */
    protected long id;

    /**
     * Restituisce l'ID della tabella
     * @return ID della tabella
     */
    public long getId() {
        return id;
    }

    // Datbase di riferimento
    private SystemDb db;

    // true se l'oggetto è stato associato al database
    private boolean loadedFromDb;

    /**
     * Restituisce la chiave della condizione SQL in base all'ID
     * @return Condizione SQL sull'ID
     */
    public String getConditionKey() {
        // For example "_id=42". Used as the WHERE clause of update.
        return idName() + "=" + getId();
    }

    /**
     * Nome del campo ID
     * @return Nome del campo ID
     */
    public String idName() {
        return "_id";
    }


    /**
     * Inizializza la classe per creare l'oggeto da inserire sul database successivamente con {@link #Save()} o {@link #setDb(SystemDb)}
     * @param fields Campi della tabella del database
     */
    public BaseTable(List<TableField> fields) {
        // The list is stored as given. Each instance needs its own list because the TableField
        // objects hold the values.
        this.fields = fields;
        this.loadedFromDb = false;
    }

    /**
     * Costruttore con database di riferimento
     * @internal
     * @param fields Tabella dei field del database
     * @param db Database
     */
    public BaseTable(List<TableField> fields, SystemDb db) {
        this(fields);
        this.db = db;
        // Rows built with a database count as already stored, so Save() updates them instead of
        // inserting.
        this.loadedFromDb = true;
    }
    
    /**
     * Nome della tabella nel database
     * @return Nome della tabella
     */
    abstract public String table();
    
    /**
     * Restituisce l'istanza di un campo
     * @param fieldName Nome del campo
     * @return Istanza del campo richiesto
     */
    public TableField getField(String fieldName) {
        // Returns null for an unknown name, so callers that chain on the result must pass a
        // declared name.
        for (TableField filed : this.fields)
            if (filed.getField().equals(fieldName))
                return filed;
        
        return null;
    }
    
    /**
     * Imposta il valore di un campo
     * @param fieldName Nome del campo
     * @param value Valore
     * @return true se il valore è stato impostato
     */
    public boolean setValue(String fieldName, Object value) {
        for (TableField filed : fields)
            if (filed.getField().equals(fieldName))
                return filed.setValue(value);
        
        return false;
    }

    /**
     * Restituisce il valore di un campo
     * @param fieldName Nome del campo
     * @param type Tipo di ritorno
     * @param def Valore di ritorno di default
     * @param <T> Tipo di ritorno
     * @return Valore del campo
     */
    public <T> T getValue(String fieldName, Class<T> type, T def) {
        // def is kept when no field has this name or when type cannot hold the declared type. An
        // unset field yields null, not def.
        for (TableField filed : this.fields)
            if (filed.getField().equals(fieldName)) {
                def = filed.getValue(type, def);
                break;
            }
        
        return def;
    }

    /**
     * Restituisce la creazione della struttura della tabella del database
     * @return Query SQL che genera la tabella
     */
    public String getCreate() {
        // _id always comes first. For step_list this gives "CREATE TABLE step_list ( _id INTEGER
        // PRIMARY KEY AUTOINCREMENT, function CHAR(255) NOT NULL, field CHAR(255) NOT NULL,
        // description_key CHAR(255), description_value CHAR(255));".
        String create = "CREATE TABLE " + this.table() + " ( " + this.idName() + " INTEGER PRIMARY KEY AUTOINCREMENT";
        for (TableField filed : this.fields) {
            create += ", " + filed.getField();
            Class<?> type = filed.getType();
            // SQLite uses CHAR(n) only for type affinity and does not truncate longer strings. A
            // type outside those listed gets no declared type.
            if (type == String.class) {
                create += " CHAR(";
                create += filed.getLength().toString();
                create += ")";
            } else if (type == Integer.class)
                create += " INTEGER";
            else if (type == Float.class)
                create += " REAL";
            else if (type == Date.class)
                create += " INTEGER";
            else if (type == boolean.class)
                create += " INTEGER";
            else if (BaseTable.class.isAssignableFrom(type))
                create += " INTEGER";
            
            if (filed.isMandatory())
                create += " NOT NULL";
        }
        create += ");";
        
        return create;
    }
    
    /**
     * Restituisce una lista di tutti i campi della tabella
     * @return Campi della tabella
     */
    public String[] allColumns() {
        List<String> list = new LinkedList<>();
        // _id comes first, then the fields in declaration order, so the step_list row gives _id,
        // function, field, description_key, description_value.
        list.add(this.idName());
        for (TableField filed : this.fields)
            list.add(filed.getField());
        
        String[] ret = new String[list.size()];
        ret = list.toArray(ret);
        
        return ret;
    }
    
    /**
     * Restituisce i valori della tabella da passare in {@see SQLiteDatabase.insert}
     * @return Campi della query SQL
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        for (TableField filed : this.fields) {
            Class<?> type = filed.getType();
            // Each column is read with the getter for its declared type, so the stored value must
            // match that type. Dates become milliseconds.
            if (type == String.class)
                values.put(filed.getField(), filed.getValueString());
            else if (type == Integer.class)
                values.put(filed.getField(), filed.getValueIteger());
            else if (type == Float.class)
                values.put(filed.getField(), filed.getValueFloat());
            else if (type == Date.class)
                values.put(filed.getField(), filed.getValueDate());
            else if (type == boolean.class)
                values.put(filed.getField(), filed.getValueBoolean());
            else if (BaseTable.class.isAssignableFrom(type)) {
                // getValueTable returns null for a row not yet inserted, so the reference is
                // written as NULL.
                BaseTable valueTable = filed.getValueTable();
                values.put(filed.getField(), valueTable == null ? null : valueTable.getId());
            }
            else
                values.putNull(filed.getField());
        }
        
        return values;
    }

    /**
     * Verifica se è associato a un database
     * @return true se l'oggetto ha un database di riferimento
     */
    public boolean HasDb() { return db != null; }

    /**
     * Salva/Aggiorna la tabella nel database, {@link #isLoadedFromDb()} deve restituire true se si desidera aggiornare, altrimenti prova ad inserirlo.
     * @return true se l'inserimento/aggiornamento e andato a buon fine
     */
    public boolean Save() {
        // A row not yet stored is inserted only if a database is set. A successful insert calls
        // setDb, so the next Save() updates by _id.
        return !isLoadedFromDb() ? (this.db == null ? false : this.db.insert(this)) : this.db.update(this);
    }

    public boolean isLoadedFromDb() { return loadedFromDb; }

    /**
     * Imposta il database per questo oggetto in modo da poter eseguire {@link #Save()}
     * @internal
     * @param db Database
     */
    public void setDb(SystemDb db) {
        // From here on, Save() issues an UPDATE keyed on id instead of an INSERT.
        this.loadedFromDb = true;
        this.db = db;
    }
    
    /**
     * Inizializza la tabella
     * @internal
     * @param cursor Record del database
     * @param db Database
     */
    public void Load(Cursor cursor, SystemDb db) {
        // A loaded row is stored already, so Save() updates it.
        setDb(db);
        
        String[] columns = cursor.getColumnNames();
        
        // ii stays in step with columns as the cursor column index.
        Integer ii = 0;
        for (String column : columns) {
            TableField filed = getField(column);
            if (filed != null) {
                Class<?> type = filed.getType();
                if (type == String.class)
                    filed.setValue(cursor.getString(ii));
                else if (type == Integer.class)
                    filed.setValueInt(cursor.getInt(ii));
                else if (type == Float.class)
                    filed.setValueFloat(cursor.getFloat(ii));
                else if (type == Date.class)
                    filed.setValueDate(cursor.getLong(ii));
                else if (type == boolean.class)
                    filed.setValueBoolean(cursor.getInt(ii) > 0 ? true : false);
                else if (BaseTable.class.isAssignableFrom(type)) {
                    Class<? extends BaseTable> typeTable = filed.getTableType();
                    // The cache is checked first, so a row referenced by several records loads
                    // once and is shared. Otherwise it is loaded by id, which can recurse into its
                    // own references.
                    BaseTable row = db.GetRowFromCache(typeTable, cursor.getLong(ii));
                    if (row != null) {
                        filed.setValueTable(row);
                    }
                    else {
                        try {
                            // If no row has that id, Load returns null and the reference stays
                            // null.
                            filed.setValueTable( db.Load(typeTable, typeTable.newInstance(), cursor.getLong(ii)) );
                        } catch (InstantiationException e) {
                            // On a reflection failure the reference stays unset and the remaining
                            // columns still load.
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (column.equals(this.idName())) {
                this.id = cursor.getLong(ii);
            }
            ii++;
        }
    }
    
}
