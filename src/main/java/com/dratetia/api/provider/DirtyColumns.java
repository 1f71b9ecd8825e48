/*
 * Names the dirty-flag column that several tables in the schema share.
 */
package com.dratetia.api.provider;

public interface DirtyColumns {
    String DIRTY = "dirty";
}
