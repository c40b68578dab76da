package com.valrenia.platform.engine.api.values

import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.naming.TypeIdUtils
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

internal fun Instant.atUtc(): ZonedDateTime = atZone(ZoneOffset.UTC)

/**
 * Uses the resolved name, and each type argument contributes its resolved id too.
 */
internal fun TypeRef.resolvedTypeId(): String =
    TypeIdUtils.buildTypeId(resolved.name, resolved.typeArguments.map { it.resolved.typeId })

/**
 * Returns null when no generic type with original arguments is available.
 */
internal fun StructValue.typeIdWithOriginalTypeArguments(): String? = genericTypeWithOriginalTypeArguments()?.typeId
