// Stands in for the maker's NPL engine: the kernel that in-memory test runs use, the project's in-memory kernel.
package com.valrenia.npl.lang.runtime.plugin

typealias PluginKernel = com.valrenia.platform.storage.nonpersistent.MemoryKernel
