// Stands in for the maker's NPL engine: where contrib NPL libraries would be found (the stand-in loads none).
package com.valrenia.npl.contrib

data class NplContribConfiguration(val nplContribPath: String = "/npl-contrib", val platformVersion: String = "")
