// Stands in for the maker's NPL engine: the migration log store of one system under audit, with its lock.
package com.valrenia.npl.migration.log

import com.valrenia.platform.storage.NPLMigrationLogStorage

class NPLMigrationSessionHandler(val systemUnderAudit: String, val store: NPLMigrationLogStorage) {
    /** Takes the migration lock; the store's commit or rollback releases it. */
    fun lock() = store.startMigrationLock()
}
