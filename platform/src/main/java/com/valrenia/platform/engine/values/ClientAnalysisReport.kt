/*
 * Wraps the per-file analysis items as a single report.
 */
package com.valrenia.platform.engine.values

data class ClientAnalysisReport(
    val analysisReports: List<ClientAnalysisReportItem>,
)
