/*
 * Keeps an in-memory contacts table that Robolectric registers under the ContactsContract
 * authority. Names are keyed by raw contact id, and each phone row is held as {data id, raw
 * contact id, number}. The add and insert methods draw ids from one shared counter and fill both
 * collections. A query turns every phone row into a cursor row with the requested columns.
 */
package com.solvora;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts as ContactsContract serves them to ContactUtils, and takes AddContact's inserts. */
public class PhoneContacts extends ContentProvider {
    /**
     * Shared id counter. Each add call takes two ids (raw contact id and data row id), and each
     * insert call takes one.
     */
    private long nextId = 1;
    final Map<Long, String> names = new HashMap<>();
    /**
     * Each entry is {data row id, raw contact id, number}, and query reads the entries by those
     * indexes.
     */
    final List<Object[]> phones = new ArrayList<>();

/** Serves a new, empty list of the phone's contacts to the app. */
public static PhoneContacts install() {
    return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
}

/**
 * With nextId at 1, the name goes under key 1, the phone row becomes {2, 1, number} and nextId
 * moves to 3. It returns this so calls can be chained.
 */
public PhoneContacts add(String name, String number) {
        names.put(nextId, name);
        phones.add(new Object[]{nextId + 1, nextId, number});
        nextId += 2;
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The uri, selection, args and sort order are ignored, so every phone row is returned. A
        // column that is not matched by name gets the raw contact id, and TYPE is always mobile.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] phone : phones) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(column.equals(Data._ID) ? phone[0] : column.equals(Data.DISPLAY_NAME) ? names.get(phone[1])
                        : column.equals(Phone.NUMBER) ? phone[2] : column.equals(Data.MIMETYPE) ? Phone.CONTENT_ITEM_TYPE
                        : column.equals(Phone.TYPE) ? Phone.TYPE_MOBILE : phone[1]);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An id is taken even when the values store nothing. Rows with the phone mimetype are
        // added to the phones, any other mimetype stores DATA1 as that raw contact's name, and
        // rows with no mimetype are dropped.
        long id = nextId++;
        if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
            phones.add(new Object[]{id, values.getAsLong(Data.RAW_CONTACT_ID), values.getAsString(Phone.NUMBER)});
        } else if (values.containsKey(Data.MIMETYPE)) {
            names.put(values.getAsLong(Data.RAW_CONTACT_ID), values.getAsString(Data.DATA1));
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
