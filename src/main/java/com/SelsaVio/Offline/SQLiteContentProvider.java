/*
 * Abstract content provider base holding a ThreadLocal flag, inTransaction, so each calling thread
 * sees its own value.
 */
package com.SelsaVio.Offline;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
