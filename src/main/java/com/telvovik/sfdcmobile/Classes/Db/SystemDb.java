package com.telvovik.sfdcmobile.Classes.Db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Access to the SQLite database opened through SystemDbHelper. Rows that are inserted or loaded
 * are cached per class, so references resolve to shared instances.
 */
public class SystemDb {

    // Database fields
    private SQLiteDatabase database;
    private SystemDbHelper dbHelper;
    /**
     * One list per row class. Entries are never removed, so the cache grows with every row
     * inserted or loaded while this object lives.
     */
    protected Map<Class<? extends BaseTable>, List<BaseTable>> cacheTables;

    private boolean connected;

    /**
     * Inizializza il database
     * @param context Context
     */
    public SystemDb(Context context) {
        dbHelper = new SystemDbHelper(context);
        cacheTables = new HashMap<>();
        connected = false;
    }

    /**
     * Inizia una transazione nel database utilizzare {@link #Commit()} per salvare i dati e {@link #RollBack()} per eliminare i dati.
      */
    public void BeginTransaction() {
        // Without open() first, BeginTransaction, Commit and RollBack do nothing. Each begin must
        // be matched by exactly one Commit or RollBack.
        if (isConnected())
            database.beginTransaction();
    }

    /**
     * Salva la transazione del database aperta con {@link #BeginTransaction()}
     */
    public void Commit() {
        if (isConnected()) {
            // setTransactionSuccessful is what makes endTransaction commit. RollBack skips it, so
            // its changes are discarded.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Annulla la transazione aperta con {@link #BeginTransaction()}
     */
    public void RollBack() {
        if (isConnected()) {
            database.endTransaction();
        }
    }

    /**
     * Restituisce l'istanza del BaseTable dalla cache
     * @param type Tipo di BaseTable
     * @param id ID del BaseTable
     * @return istanza del BaseTable
     */
    public BaseTable GetRowFromCache(Class<? extends BaseTable> type, long id) {
        if (cacheTables.containsKey(type)) {
            // Linear scan. If a row was loaded more than once, the first cached instance with that
            // id is returned.
            for (BaseTable row : cacheTables.get(type))
                if (row.getId() == id) return row;
        }

        return null;
    }

    /**
     * Elimina tutte le righe della tabella
     * @param table Tabella da cancellare
     */
    public void DeleteAll(BaseTable table) {
        // The condition "1" matches every row. The table and its schema remain.
        database.delete(table.table(), "1", null);
    }

    /**
     * Apre il database
     * @throws SQLException
     */
    public void open() throws SQLException {
        // The first call creates or upgrades the database file through SystemDbHelper.
        database = dbHelper.getWritableDatabase();
        connected = true;
    }

    /**
     * Verifica se il database è stato aperto
     * @return true se il database è stato aperto
     */
    public boolean isConnected() { return this.connected; }
    
    /**
     * Chiude il datbase
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();
        
        connected = false;
    }
    
    /**
     * Inserisce un tabella nel database
     * @param table Tabella da inserire
     * @return true se {@link SQLiteDatabase#insert(String, String, ContentValues)} non ha restituito un errore
     */
    public boolean insert(BaseTable table) {
        try {
            // SQLiteDatabase.insert returns -1 on failure, for example a NOT NULL column left
            // NULL. id then stays -1.
            table.id = database.insert(table.table(), null, table.getValues());
            if (table.id != -1) {
                // Marking the row stored and caching it makes a later Save() update it, and lets
                // loads that reference it reuse this instance.
                table.setDb(this);
                AddToCache(table.getClass(), table);
                return true;
            }
        } catch (Exception ignore) {}

        return false;
    }
    
    /**
     * Aggiorna un tabella nel database
     * @param table Tabella da aggiornare
     * @return true se {@link SQLiteDatabase#update(String, ContentValues, String, String[])} non ha restituito un errore
     */
    public boolean update(BaseTable table) {
        if (table.isLoadedFromDb()) {
            try {
                // Returns true only if at least one row matched the _id. A row deleted meanwhile
                // gives false.
                if (database.update(table.table(), table.getValues(), table.getConditionKey(), null) > 0) {
                    return true;
                }
            } catch (Exception ignore) {}
        }

        return false;
    }

    private void AddToCache(Class<? extends BaseTable> type, BaseTable table) {
        if ( !cacheTables.containsKey(type) )
            cacheTables.put(type, new LinkedList<BaseTable>());

        List<BaseTable> cache = cacheTables.get(type);
        // contains compares with equals, which these row classes do not override, so the same
        // object is never added twice.
        if (!cache.contains(table))
            cache.add(table);
    }

    /**
     * Carica una tabella dal database
     * @param type Tipo del campo da cercare
     * @param table
     * @param whereClause
     * @param whereArgs
     * @param <T> Tipo Base
     * @return Lista della tabella
     */
    public <T extends BaseTable> List<T> LoadAll(Class<T> type, BaseTable table, String whereClause, String[] whereArgs) {
        List<T> list = new LinkedList<T>();
        
        // table supplies only the table name and columns, so a class INSTANCE works here.
        Cursor cursor = database.query(table.table(), table.allColumns(), whereClause, whereArgs,
                null, null, null);
        
        if (cursor.moveToFirst()) {
            do {
                try {
                    // Each record becomes a fresh instance through the public no-argument
                    // constructor, is filled from the cursor, and is cached.
                    T istance = type.newInstance();
                    istance.Load(cursor, this);
                    list.add(istance);
                    AddToCache(type, istance);
                    
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();
        
        return list;
    }

    /**
     * Carica tutti i valori dal database di una tabella
     * @param type Tipo del campo da cercare
     * @param table
     * @param <T>
     * @return
     */
    public <T extends BaseTable> List<T> LoadAll(Class<T> type, T table) {
        return LoadAll(type, table, null, null);
    }
    
    /**
     * Carica un valore dal database da una tabella, se ci sono più record della chiave impostata ne verrà preso solo uno
     * @param type Tipo della classe
     * @param table
     * @param whereClause
     * @param whereArgs
     * @param <T>
     * @return
     */
    public <T extends BaseTable> T Load(Class<T> type, BaseTable table, String whereClause, String[] whereArgs) {
        // Returns null when nothing matches. With several matches only the first cursor row is
        // used.
        T instance = null;
        Cursor cursor = database.query(table.table(), table.allColumns(), whereClause, whereArgs,
                null, null, null);
        if (cursor.moveToFirst()) {
            try {
                instance = type.newInstance();
                instance.Load(cursor, this);
                AddToCache(type, instance);

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (cursor != null && !cursor.isClosed()) cursor.close();

        return instance;
    }

    /**
     * Carica l'oggetto dal database, {@link #Load(Class, BaseTable, String, String[])}
     * @param type
     * @param table
     * @param id
     * @param <T>
     * @return
     */
    public <T extends BaseTable> T Load(Class<T> type, BaseTable table, long id) {
        // The id is passed as a bound argument: "_id = ?" with "42".
        return Load(type, table, table.idName() + " = ?", new String[]{Long.toString(id)});
    }
}
