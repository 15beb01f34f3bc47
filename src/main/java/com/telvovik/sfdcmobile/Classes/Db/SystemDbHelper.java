/*
 * SQLite helper that builds the schema from table prototypes: onCreate runs each prototype's
 * generated CREATE TABLE statement, and onUpgrade drops every listed table and rebuilds them, so
 * any version change discards all stored rows.
 */
package com.telvovik.sfdcmobile.Classes.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvovik.sfdcmobile.Classes.StepList;
import com.telvovik.sfdcmobile.Classes.StepListValue;
import com.telvovik.sfdcmobile.Classes.Transaction;
import com.telvovik.sfdcmobile.Classes.TransactionField;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SystemDbHelper extends SQLiteOpenHelper {

    /**
     * List order is the order of creation; a table missing from this list is neither created nor
     * dropped.
     */
    public List<BaseTable> tables;
    
    private static final String DATABASE_NAME = "sfdcdb";
    // Numero di verisione del database
    private static final int DATABASE_VERSION = 7;
    
    public SystemDbHelper(Context context) {
        // Raising the version passed here makes the platform call onUpgrade on an existing
        // database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        // Aggiungere nuove tabelle per creare automaticamente il database
        tables = new LinkedList<>(Arrays.asList(
                    Transaction.INSTANCE,
                    TransactionField.INSTANCE,
                    StepList.INSTANCE,
                    StepListValue.INSTANCE
                ));
    }
    
    @Override
    public void onCreate(SQLiteDatabase database) {
        for (BaseTable table : tables)
            database.execSQL(table.getCreate());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        for (BaseTable table : tables)
            database.execSQL("DROP TABLE IF EXISTS " + table.table());
        // Recreates the just-dropped tables; without it the database would be left with no tables.
        onCreate(database);
    }
    
}
