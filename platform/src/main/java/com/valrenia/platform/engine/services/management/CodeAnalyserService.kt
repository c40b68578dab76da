/*
 * Finds the deprecation warnings in the NPL code stored for the current tag and keeps the latest
 * result as a per-file report. analyse loads the tag's sources and the contrib sources, compiles
 * them together, and files each deprecation warning under the source whose path it names. It then
 * replaces the report and adds the total warning count to the usage gauge. deprecations returns a
 * copy of that report and can run analyse first. Both take the lock on the service instance, so
 * the report is never read while it is being replaced.
 */
package com.valrenia.platform.engine.services.management

import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.DeprecationWarningException
import com.valrenia.npl.lang.SourceFile
import com.valrenia.npl.lang.SourceFileDetails
import com.valrenia.npl.naming.Tag
import com.valrenia.platform.monitoring.GaugeMetric
import com.valrenia.platform.monitoring.TimedOperationMetric
import com.valrenia.platform.storage.Transaction

import java.net.URLDecoder
import java.nio.charset.Charset

import mu.KotlinLogging

class CodeAnalyserService(
    private val tagService: TagService,
    private val codeStoreService: CodeStoreService,
    private val nplContribConfiguration: NplContribConfiguration,
) {
    /**
     * Holds the result of the last successful analysis. It keeps its old contents when an analysis
     * fails or finds no current tag.
     */
    private val deprecationsReport: MutableMap<SourceFileDetails, List<DeprecationWarningException>> =
        mutableMapOf()

    fun deprecations(
        tx: Transaction,
        forceAnalysis: Boolean = false,
    ): Map<SourceFileDetails, List<DeprecationWarningException>> {
        if (forceAnalysis) analyse(tx)
        // The copy is made under the lock, so callers get a snapshot that later analyses do not
        // change.
        return synchronized(this) { deprecationsReport.toMap() }
    }

    fun analyse(tx: Transaction) {
        synchronized(this) {
            deprecationTransformationTimed {
                val what = "Code deprecations analysis"
                try {
                    logger.debug { "$what: starting..." }
                    val currentTag = tagService.getCurrentTag(tx)
                    if (currentTag == null) {
                        logger.info("$what: exiting, no current tag found")
                        // Returning from the lambda here leaves the earlier report untouched.
                        return@deprecationTransformationTimed
                    }
                    val sources = codeStoreService.getSources(tx, currentTag)
                    val nplContribSources = codeStoreService.getNplContribListSources(tx)
                    // Only the tag's own sources are checked, not the contrib ones. The thrown
                    // exception is caught below and only logged, so the report stays as it was.
                    check(sources.isNotEmpty()) { "$what: no NPL sources found for tag '$currentTag'" }
                    val deprecations = analyseSources(sources + nplContribSources, currentTag, nplContribConfiguration)
                    updateReportAndMetrics(deprecations)
                } catch (e: Throwable) {
                    logger.error(e) { "$what: something went wrong" }
                } finally {
                    logger.debug { "$what: finished" }
                }
            }
        }
    }

    private fun updateReportAndMetrics(deprecations: Map<SourceFileDetails, List<DeprecationWarningException>>) {
        deprecationUsagesGauge.clear()
        // The amount added is the total number of warnings across all files: for example, files
        // with 3 and 2 warnings add 5.
        deprecationUsagesGauge.get().inc(deprecations.values.sumOf { it.size }.toDouble())
        // The report is replaced as a whole, so files that no longer have warnings drop out of it.
        deprecationsReport.clear()
        deprecationsReport.putAll(deprecations)
    }

    companion object {
        private val charset = Charset.forName("UTF-8")

        private fun analyseSources(
            sourceFiles: List<SourceFileDetails>,
            tag: Tag,
            nplContribConfiguration: NplContribConfiguration,
        ): Map<SourceFileDetails, MutableList<DeprecationWarningException>> {
            // Regular and contrib sources are converted separately and then compiled as one set
            // under the given tag.
            val compiled =
                AnalyserSourceLoader.compileSources(
                    SourceFile.toSources(sourceFiles.filter { !it.isNplContribSource }.map { it.sourceFile }) +
                        SourceFile.toContribSources(sourceFiles.filter { it.isNplContribSource }.map { it.sourceFile }),
                    tag,
                    nplContribConfiguration,
                )
            // If two sources share a path, the later one wins the map entry.
            val sourcesByPath =
                sourceFiles.associateBy {
                    it.sourceFile.path
                }
            // Only deprecation warnings are kept. Any warning whose decoded path matches no loaded
            // source is dropped, and files without warnings get no entry.
            return compiled.warnings
                .filterIsInstance<DeprecationWarningException>()
                .mapNotNull { w ->
                    sourcesByPath[warningSourcePath(w)]?.let { it to w }
                }.toMapWithListValues()
                .toMutableMap()
        }

        /**
         * Groups pairs by key and keeps their order: for example, (a,w1),(b,w2),(a,w3) become a to
         * [w1,w3] and b to [w2].
         */
        private fun <K, V> List<Pair<K, V>>.toMapWithListValues(): Map<K, MutableList<V>> =
            fold(mutableMapOf()) { acc, (k, v) ->
                acc.getOrPut(k) { mutableListOf() }.add(v)
                acc
            }

        /**
         * The location path is URL-decoded before lookup so that it can match the source paths
         * used as keys in analyseSources.
         */
        private fun warningSourcePath(w: DeprecationWarningException) = w.sourceInfo.location.path.urlDecode()

        private fun String.urlDecode() = URLDecoder.decode(this, charset)
    }
}

internal val deprecationTransformationTimed =
    TimedOperationMetric(
        "deprecations_transformation_duration_seconds",
        "Time taken to analyse deprecation analyser's scheduled call",
    )

/**
 * Updated only by updateReportAndMetrics, after each successful analysis.
 */
internal val deprecationUsagesGauge =
    GaugeMetric(
        "deprecations_usages_count",
        "Number of deprecated NPL feature usages",
    )

internal val logger = KotlinLogging.logger {}
