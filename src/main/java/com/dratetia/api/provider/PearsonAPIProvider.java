/*
 * Exposes a per-account SQLite database through Android's ContentProvider interface. Each call
 * resolves its URI to a table id and table name through UriUtil before touching the database.
 * Writes notify observers through the ContentResolver; unless the URI carries dontFetch=true, they
 * also request a network sync and pass the URI to UriUtil for follow-up work. Reads build the
 * local cursor first and then call UriUtil.fetchQuery. The database helper is created lazily by
 * getDBHelper, keyed by the current account name, and is dropped by deleteDatabase or replaced by
 * reset; the data methods are synchronized, so they share that helper one at a time.
 */
package com.dratetia.api.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dratetia.api.account.PearsonAccountManager;
import com.dratetia.api.util.LogUtils;
import com.dratetia.api.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PearsonAPIProvider extends ContentProvider {
    private static final String TAG = LogUtils.makeLogTag(PearsonAPIProvider.class);

    // DB setup
    private PearsonAPIDatabase mDBHelper;
    
    @Override
    public boolean onCreate() {
        // Load up our db 
        mDBHelper = getDBHelper();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return UriUtil.getType(uri);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return UriUtil.getStreamType(uri, mimeTypeFilter);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // UriUtil picks the file behind the URI. The mode string is then scanned for w, r and +,
        // and the flags are OR-ed together: "rw" sets write-only plus read-only, which equals
        // read-write, and "w+" also adds append.
        File f = UriUtil.getUriFile(uri, getContext());
        // get file path
        int imode = 0;
        if (mode.contains("w")) {
            imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            if (!f.exists()) {
                try {
                    // Creates an empty file so a write open has a target; if creation throws, the
                    // stack trace is printed and the open still goes ahead.
                    f.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } 
        if (mode.contains("r")) {
            imode |= ParcelFileDescriptor.MODE_READ_ONLY;
            // Read access also asks UriUtil to fetch the URI's content before the descriptor is
            // opened.
            UriUtil.fetchQuery(getContext(), uri);
        }
        
        if (mode.contains("+")) {
            imode |= ParcelFileDescriptor.MODE_APPEND;
        }
        return ParcelFileDescriptor.open(f, imode);
    }

    // This is wrapped in a transaction so that it's both faster and safer for saving data to the DB.
    @Override
    public synchronized ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // If the database cannot be opened, no operation runs and an empty array is returned.
        // Otherwise cpr is handed to each operation so back-references can read earlier results in
        // the same batch. If any operation throws, setTransactionSuccessful is skipped, so
        // endTransaction rolls back the whole batch.
        ContentProviderResult[] cpr = null;
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        if (db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                int numOperations = operations.size();
                cpr = new ContentProviderResult[numOperations];
                for (int i = 0; i < numOperations; i++) {
                    cpr[i] = operations.get(i).apply(this, cpr, i);
                }
                db.setTransactionSuccessful();
            } finally {
                if (db != null && db.isOpen()) {
                    db.endTransaction();
                }
            }
        } else {
            cpr = new ContentProviderResult[] {};
        }
        return cpr;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int uriId = UriUtil.matchUri(uri);
        String table = UriUtil.matchUriIdToTable(uriId);
        long id = UriUtil.performInsert(db, uriId, table, values);
        // dontFetch=true marks the caller as a sync adapter: observers are still notified, but no
        // network sync is requested and requestInsert is skipped.
        boolean callerIsSyncAdapter = "true".equals(uri.getQueryParameter("dontFetch"));
        
        // performInsert gives -1 on failure; then nothing is notified and the returned URI ends in
        // -1.
        if (id > -1) {
            // Notify
            notifyChange(uri, !callerIsSyncAdapter);
            if (!callerIsSyncAdapter) {
                // dont auto request if we are syncing
                UriUtil.requestInsert(getContext(), uri, uriId);
            }
        }
        return ContentUris.withAppendedId(uri, id);

    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int uriId = UriUtil.matchUri(uri);
        String table = UriUtil.matchUriIdToTable(uriId);

        int rows = 0;
        db.beginTransaction();
        try {
            // All rows go in one transaction. rows counts only inserts that returned an id above
            // -1, so 5 values with one failure gives 4.
            for (ContentValues v : values) {
                if (UriUtil.performInsert(db, uriId, table, v) > -1)
                    rows++;

            }
            db.setTransactionSuccessful();
            boolean callerIsSyncAdapter = "true".equals(uri.getQueryParameter("dontFetch"));
            // Observers get a single notification for the whole batch, and only if at least one
            // row went in.
            if (rows > 0) {
                notifyChange(uri, !callerIsSyncAdapter);
            }
            // no need to fetch, they are all inserting. Save bandwidth!
        } finally {
            db.endTransaction();
        } 

        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        int uriId = UriUtil.matchUri(uri);
        // Observers are registered on the URI without its force-sync marker, so notifications on
        // the plain URI reach this cursor.
        Uri cleanUri = UriUtil.removeForceSync(uri);
        Cursor c = null;
        
        String table = UriUtil.matchUriIdToTable(uriId);
        // When the URI maps to no table, c stays null and null is returned, but the fetch below
        // still runs.
        if (!TextUtils.isEmpty(table)) {
            c = UriUtil.performQuery(db, uri, table, projection, selection, selectionArgs, sortOrder, getContext());
            c.setNotificationUri(getContext().getContentResolver(), cleanUri);
        }
        UriUtil.fetchQuery(getContext(), uri, uriId);

        return c;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int uriId = UriUtil.matchUri(uri);
        String table = UriUtil.matchUriIdToTable(uriId);
        // The table comes from the URI, while the row filter comes only from the caller's
        // selection and arguments.
        int updated = db.update(table, values, selection, selectionArgs);
        boolean callerIsSyncAdapter = "true".equals(uri.getQueryParameter("dontFetch"));
        notifyChange(uri, !callerIsSyncAdapter);
        
        if (!callerIsSyncAdapter) {
            UriUtil.syncUpdate(getContext(), uri);
        }
        return updated;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // deleted starts at 1, so a full reset reports one deletion.
        int deleted = 1;
        //check if base row for the db is called. this is hard rest
        if (PearsonContracts.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            notifyChange(uri, false);
        } else {
            SQLiteDatabase db = getDBHelper().getWritableDatabase();
            int uriId = UriUtil.matchUri(uri);
            String table = UriUtil.matchUriIdToTable(uriId);
            deleted = db.delete(table, selection, selectionArgs);
            boolean callerIsSyncAdapter = "true".equals(uri.getQueryParameter("dontFetch"));
            notifyChange(uri, !callerIsSyncAdapter);
        }
        return deleted;
    }
    
    /**
     * Creates a new DB, and will check if we have a current account to load in
     * @return the pearsonApiDatabase Helper
     */
    protected synchronized PearsonAPIDatabase getDBHelper() {
        // The account is read on every call but used only when no helper is cached. A null account
        // or empty name gives the default database; otherwise the database is named by the
        // account.
        Account account = PearsonAccountManager.get().getCurrentAccount(getContext());
        if (mDBHelper == null) {
            if (account == null || TextUtils.isEmpty(account.name)) {
                mDBHelper = new PearsonAPIDatabase(getContext());
            } else {
                // Load up the account
                mDBHelper = new PearsonAPIDatabase(getContext(), account.name);
            }
        }
        return mDBHelper;
    }
    
    private void notifyChange(Uri path, boolean syncToNetwork) {
        Context c = getContext();
        // Passing a null observer means every registered observer is notified, the caller
        // included.
        c.getContentResolver().notifyChange(path, null, syncToNetwork);
    }
    
    public synchronized void deleteDatabase() {
        if (mDBHelper != null) {
            try {
                mDBHelper.close();
                Context c = getContext();
                PearsonAPIDatabase.deleteDatabase(c);
            } finally {
                // Clearing the field in finally makes the next getDBHelper build a new helper,
                // even if close or delete threw.
                mDBHelper = null;
            }
        }
    }
    
    public synchronized void reset(String uniqueId) {
        deleteDatabase();
        // Load up our db 
        mDBHelper = new PearsonAPIDatabase(getContext(), uniqueId);
    }
}
