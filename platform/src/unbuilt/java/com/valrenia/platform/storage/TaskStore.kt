/*
 * Combines task writing, string-keyed Task reading and Closeable in one store type.
 */
package com.valrenia.platform.storage

import com.valrenia.dpl.lang.Task
import java.io.Closeable

interface TaskStore : TaskStoreWriter, StoreReader<String, Task>, Closeable
