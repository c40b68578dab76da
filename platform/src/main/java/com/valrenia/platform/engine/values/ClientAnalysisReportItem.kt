/*
 * One file's analysis result: its name, UUID and deprecation entries.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

data class ClientAnalysisReportItem(
    val filename: String,
    val fileId: UUID,
    val deprecationReports: List<ClientDeprecation>,
)
