/*
 * Thrown with the formatted set of prototype ids when changed prototypes have no registered
 * migration.
 */
package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.format

class UnhandledPrototypesException(prototypeIds: Set<String>) :
    RuntimeException(
        "Prototypes ${prototypeIds.format()} have been changed, but no corresponding migration has been registered.",
    )
