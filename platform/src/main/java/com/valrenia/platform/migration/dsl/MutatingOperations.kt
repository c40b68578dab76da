/*
 * Declares the chainable migration steps that change data. Each transform and rebind returns
 * MutatingOperations, so further steps can follow. Retag returns NoOperations, which ends the
 * chain at the type level. Protocol creation is inherited from MigrationProtocolCreateOperation.
 */
package com.valrenia.platform.migration.dsl

interface MutatingOperations : MigrationProtocolCreateOperation {
    fun transformProtocol(
        currentTypeId: String,
        targetTypeId: String,
        transformation: ProtocolTransformer.() -> Unit = {},
    ): MutatingOperations

    fun transformStruct(
        currentTypeId: String,
        targetTypeId: String,
        transformation: StructTransformer.() -> Unit = {},
    ): MutatingOperations

    fun transformIdentifier(
        currentTypeId: String,
        targetTypeId: String,
    ): MutatingOperations

    fun rebindTokenContext(
        targetTypeId: String,
        currentActionName: String,
        targetActionName: String,
        targetPartyCallerName: String,
    ): MutatingOperations

    fun transformEnum(
        currentTypeId: String,
        targetTypeId: String,
        mappings: Map<String, String>? = null,
    ): MutatingOperations

    /**
     * Overload that takes StatesEnumTypeId values instead of plain type id strings, with the same
     * optional mappings.
     */
    fun transformEnum(
        currentDerivedTypeId: StatesEnumTypeId,
        targetDerivedTypeId: StatesEnumTypeId,
        mappings: Map<String, String>? = null,
    ): MutatingOperations

    /**
     * Because the return type is NoOperations, the compiler rejects any mutating call chained
     * after retag.
     */
    fun retag(prototypes: PrototypeIdPairs): NoOperations
}
