/*
 * Applies a list of migrations to a MigrationEnvironment and commits them as one unit. Only the
 * first migration may compile and provision a source bundle. Each migration first registers its
 * transformations in maps keyed by the current prototype id, then runs four passes in fixed order:
 * reads on untouched state, transforming every protocol and rebinding its token contexts, creating
 * new protocols, and checking the protocol references recorded during transformation. Registration
 * maps are cleared between migrations, but `actualProtocols` and `stats` carry over until `run`
 * builds its `MigrationSuccess`. Value transformers are rebuilt from the registration maps when
 * used, so every registration must come before the passes.
 */
package com.valrenia.platform.migration.dsl

import com.google.common.collect.Sets
import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.CompileSuccess
import com.valrenia.npl.lang.ConstProto
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumType
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.IdentifierProto
import com.valrenia.npl.lang.IdentifierType
import com.valrenia.npl.lang.IdentifierValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.ProtocolValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StatesProto
import com.valrenia.npl.lang.StructProto
import com.valrenia.npl.lang.StructType
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.UnionProto
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.getEmptyCompileSuccess
import com.valrenia.npl.lang.hasMultinodeAnnotation
import com.valrenia.npl.lang.runtime.RuntimeErrorException
import com.valrenia.npl.stdlib.StdlibGenericType
import com.valrenia.platform.monitoring.CounterMetric
import com.valrenia.platform.monitoring.TimedOperationMetric
import com.valrenia.platform.multinode.token.TokenContext
import com.valrenia.platform.values.equals.eqProto
import java.time.Instant
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.EntryContainer
import mu.KotlinLogging

/**
 * Drives the registration and pass sequence for one `run` call. It holds mutable state shared by
 * all passes, so a single instance must not run two migrations at the same time.
 */
@OptIn(ExperimentalStdlibApi::class)
class MigrationExecutor(private val env: MigrationEnvironment) {
    /**
     * `description` is both the log text and the label of the `step` timing metric. `sequence`
     * only appears in the log line.
     */
    private enum class PassInfo(val description: String, val sequence: Int) {
        Read("read", 1),
        Transform("transform and rebind token contexts", 2),
        ProtocolCreateTransforms("instantiate protocol creations and apply their transforms", 3),
        ConsistencyCheck("check consistency", 4),
    }

    /**
     * Pairs a read action with the protocol's actual type so that pass 1 can wrap each stored
     * value in a `ProtocolReaderImpl`.
     */
    private class ProtocolRead(val protocolType: ProtocolType, val action: ProtocolReader.() -> Unit)

    /**
     * Keeps `newProtoId` separate from the transformation so the value transformer and the
     * reference checks can learn the target prototype without running the transformation.
     */
    private class ProtocolTransformation(val newProtoId: ProtoId, val transformation: (ProtocolState) -> ProtocolState)
    /**
     * Old and new identity of one protocol after pass 2. Token-context rebinding uses the old id
     * to find existing contexts, and the new id, parties and version to build their replacements.
     */
    internal data class TransformedProtocolState(val oldProtoId: ProtoId, val oldId: ProtocolId, val newProtoId: ProtoId, val newId: ProtocolId, val newParties: Map<String, PartyValue>, val newVersion: Long)
    /**
     * A protocol creation whose running is deferred until pass 3.
     */
    private class ProtocolCreateTransformation(val protoId: ProtoId, val transformation: () -> ProtocolState)

    /**
     * Protocol id mapped to its prototype id after transformation or creation. Pass 4 resolves
     * references against it. It is cleared only by `resetStats`, at the end of `run`.
     */
    private val actualProtocols = mutableMapOf<ProtocolId, ProtoId>()
    /**
     * Outcome lists for the result. `run` turns them into sets, so the same protocol recorded
     * twice is counted once.
     */
    private val stats = object {
        val created = mutableListOf<ProtocolIdAndProtoId>()
        val replaced = mutableListOf<Pair<ProtocolIdAndProtoId, ProtocolIdAndProtoId>>()
        val modified = mutableListOf<ProtocolIdAndProtoId>()

        fun reset() {
            created.clear()
            replaced.clear()
            modified.clear()
        }
    }

    /**
     * One read per prototype id. A later registration for the same id replaces the earlier one.
     */
    private val reads = mutableMapOf<ProtoId, ProtocolRead>()

    /**
     * Current protocol prototype id mapped to its transformation. An id with no entry passes
     * through pass 2 unchanged.
     */
    private val protocolTransformations = mutableMapOf<ProtoId, ProtocolTransformation>()
    /**
     * Create transformations grouped by the prototype they are declared under. They are registered
     * only in pass 3.
     */
    private val protocolCreateTransformations = mutableMapOf<ProtoId, List<ProtocolCreateTransformation>>()
    /**
     * Enum, struct and identifier transforms, keyed by current prototype id. They are handed to
     * every `ValueTransformer` built by `getValueTransformer`.
     */
    private val enumTransformations = mutableMapOf<ProtoId, EnumValue.() -> EnumValue>()
    private val structTransformations = mutableMapOf<ProtoId, StructValue.() -> StructTransformerImpl>()
    private val identifierTransformations = mutableMapOf<ProtoId, IdentifierValue.() -> IdentifierValue>()
    /**
     * References that a transformed protocol holds but did not hold before. Each is paired with
     * the owner's id and prototype. They are checked only in pass 4, because the referenced
     * protocol may not have been transformed or created yet when the owner was.
     */
    private val uncheckedExpectedTypeReferences = mutableListOf<Pair<ProtocolIdAndProtoId, ProtocolReferenceValue>>()

    /*
    reads are executed first: in this pass, no transformations have been applied and all protocols have their original prototype
    in the next pass, transformations are applied.
    each transform needs to take into account that values that previously had a reference to the old prototype will now have a value of
    the new prototype. This will be handled by the action of transforming a prototype. Any dependent operations must reference the new
    prototype id when this transformation value is retrieved.
    */
    private val instanceCreator: InstanceCreatorImpl =
        env.createInstanceCreator { protocol ->
            updateActualProtocols(protocol.id, protocol.type.protoId)
            // Runs for each protocol the instance creator makes, so created protocols count in
            // both the consistency map and the `created` stats.
            stats.created.add(ProtocolIdAndProtoId(protocol))
        }

    /**
     * Records the protocol's current prototype and logs progress when the map size is a multiple
     * of 5000. Overwriting an existing id leaves the size unchanged, so the message can repeat at
     * the same count.
     */
    private fun updateActualProtocols(protocolId: ProtocolId, protoId: ProtoId) {
        actualProtocols[protocolId] = protoId
        val chunk = 5_000
        if (actualProtocols.size % chunk == 0) {
            logger.info { "Processed ${actualProtocols.size} protocols ..." }
        }
    }

    /**
     * Builds a new transformer from the current maps on every call, with protocol transformations
     * reduced to their target prototype ids. Lambdas call this when they run, not when they are
     * registered, so they see every registration made before the passes.
     */
    internal fun getValueTransformer() = ValueTransformer(
        protocolTransformations.mapValues { it.value.newProtoId },
        structTransformations,
        identifierTransformations,
        enumTransformations,
    )

    /**
     * Clears state that must survive between migrations of one `run`. It is called only after the
     * result has been built.
     */
    private fun resetStats() {
        instanceCreator.reset()
        stats.reset()
        actualProtocols.clear()
    }

    /**
     * Clears only the registrations. `actualProtocols` and `stats` are left so that results from
     * earlier migrations in the same run are kept.
     */
    private fun reset() {
        reads.clear()
        protocolTransformations.clear()
        protocolCreateTransformations.clear()
        enumTransformations.clear()
        structTransformations.clear()
        identifierTransformations.clear()
        uncheckedExpectedTypeReferences.clear()
    }

    /**
     * Runs every migration in order, commits once, and returns the compile result of the first
     * migration only.
     */
    fun run(
        migrations: List<RunnableMigration>,
        sourceBundle: SourceBundle?,
        nplContribConfiguration: NplContribConfiguration?
    ): MigrationSuccess {
        logger.info("Running migration")
        // An empty list is rejected instead of committing nothing.
        if (migrations.isEmpty()) {
            throw IllegalStateException("Migrations must contain at least one (potentially empty) script.")
        }
        // Only the first migration receives the source bundle and contrib configuration. Its
        // post-transforms are invoked before its registrations and passes.
        val compiled = migrations.first().let { migration ->
            migration.postTransforms.forEach { it.invoke() }
            execute(migration, sourceBundle, nplContribConfiguration)
        }
        // Later migrations start with `reset()` so that no transformation registered by the
        // previous migration is applied again.
        migrations.drop(1).forEach {
            reset()
            it.postTransforms.forEach { it.invoke() }
            execute(it)
        }
        logger.info("Committing migration")
        // The commit happens only after every migration has finished its passes without throwing.
        env.commit()
        // Stats are copied into sets here, before the `also` block clears the underlying lists.
        // `hasUserDefinedEntries` is true only when the compiled bundle defined user prototypes.
        return MigrationSuccess(
            env.commandId,
            MigrationStats(stats.created.toSet(), stats.replaced.toSet(), stats.modified.toSet()),
            compiled.entries,
            compiled.protos.userDefined.isNotEmpty(),
        )
            .also {
                // Leaves the executor empty so that the next `run` starts with no registrations,
                // stats or protocol map.
                reset()
                resetStats()
            }
    }

    /**
     * Used for every migration after the first, which never compiles sources.
     */
    private fun execute(migration: RunnableMigration) = execute(migration, null, null)

    /**
     * Registers the migration, runs the four passes unless it is empty, and returns its compile
     * result.
     */
    private fun execute(
        migration: RunnableMigration,
        sourceBundle: SourceBundle?,
        nplContribConfiguration: NplContribConfiguration?
    ): CompileSuccess {
        val (compiled, isEmptyMigration) = registerTransformationsAndProvisionSources(migration, sourceBundle, nplContribConfiguration)
        // An empty migration skips all passes, but its sources have already been compiled and
        // provisioned.
        if (isEmptyMigration) {
            logger.info { "Processed ${actualProtocols.size} protocols." }
            return compiled
        }

        // Pass 1 runs each registered read over the instances of its prototype, before any
        // protocol has been transformed.
        logPassInfo(PassInfo.Read) {
            reads.forEach { (protoId, read) -> env.executePass(protoId) { read.action(ProtocolReaderImpl(it.value, read.protocolType)) } }
        }
        // Pass 2 visits every protocol. A protocol whose prototype has no transformation is
        // returned as it is, yet its id and prototype are still recorded for pass 4.
        logPassInfo(PassInfo.Transform) {
            env.executePassForAll { state ->
                val oldReference = state.value.toReference()
                val transformedState = protocolTransformations[oldReference.type.protoId]?.transformation?.invoke(state) ?: state
                val newReference = transformedState.value.toReference()
                updateActualProtocols(newReference.id, newReference.type.protoId)
                // Runs for every visited state. `rebindTokenContexts` itself returns early when no
                // protocol transformation applied.
                rebindTokenContexts(
                    TransformedProtocolState(
                        oldReference.type.protoId,
                        oldReference.id,
                        newReference.type.protoId,
                        newReference.id,
                        transformedState.value.parties,
                        transformedState.version,
                    ),
                    migration.tokenContextBindings,
                )
                // The lambda's result is the state handed back to `executePassForAll` for this
                // protocol.
                transformedState
            }
        }
        // Pass 3 loads each create transform's current type as a protocol prototype and registers
        // it at this point. An unknown or non-protocol type id therefore fails only after pass 2
        // has run.
        logPassInfo(PassInfo.ProtocolCreateTransforms) {
            migration.createProtocolTransforms.forEach {
                registerProtocolCreateTransform(
                    loadPrototype(it.key.current, "currentTypeId", Migration.Operation.PROTOCOL_TRANSFORM),
                    it.value,
                )
            }
            // Every deferred creation runs in map order. Each one creates its protocol and records
            // it.
            protocolCreateTransformations.values.flatten().forEach { it.transformation() }
            // Pending creations are flushed with a value transformer that sees all registrations.
            instanceCreator.flushPendingProtocolCreations(env, getValueTransformer())
        }
        // Pass 4 requires every newly added reference to point to a protocol recorded in
        // `actualProtocols` with the same prototype. For example, if A gained a reference to B
        // typed as X but B ended up as Y, the migration fails.
        logPassInfo(PassInfo.ConsistencyCheck) {
            uncheckedExpectedTypeReferences.forEach { (idAndType, protocol) ->
                val actualProtoId = actualProtocols[protocol.id]
                    ?: throw IllegalStateException("Unable to resolve protocol with ID '${protocol.id}'.")
                if (actualProtoId != protocol.type.protoId) {
                    throw InconsistentProtocolMigrationException(
                        idAndType.protoId.toString(),
                        idAndType.protocolId.toString(),
                        protocol.id.toString(),
                        protocol.type.prototypeId,
                        actualProtoId.toString(),
                    )
                }
            }
        }
        logger.info { "Processed ${actualProtocols.size} protocols." }
        return compiled
    }

    /**
     * Returns the compile result and whether the migration is empty. All current prototypes are
     * resolved up front, so unknown or mistyped ids fail before any source is compiled or
     * provisioned.
     */
    private fun registerTransformationsAndProvisionSources(
        migration: RunnableMigration,
        sourceBundle: SourceBundle?,
        nplContribConfiguration: NplContribConfiguration?
    ): Pair<CompileSuccess, Boolean> {
        // Each stdlib generic type that exists as a struct prototype gets an identity struct
        // transform. Values of these types are therefore rebuilt through `StructTransformerImpl`
        // like user structs.
        StdlibGenericType.entries.forEach { registerStdlibTypeTransform(it) }

        val isEmptyMigration = migration.isEmptyMigration()

        // These lookups run before `provisionCompiledSources`, so current type ids resolve against
        // the prototypes the environment held before this migration's sources were provisioned.
        val currentReadTypeIds = migration.reads.keys.associateWith {
            loadPrototype<ProtocolProto>(
                it,
                "typeId",
                Migration.Operation.READ
            )
        }
        val currentIdentifierTypeIds = loadCurrentTypeIds<IdentifierProto>(
            migration.identifierTransforms.keys,
            Migration.Operation.IDENTIFIER_TRANSFORM,
        )
        val currentEnumTypeIds = loadCurrentTypeIds<EnumProto>(
            migration.enumTransforms.keys,
            Migration.Operation.ENUM_TRANSFORM,
        )
        val currentStructTypeIds = loadCurrentTypeIds<StructProto>(
            migration.structTransforms.keys,
            Migration.Operation.STRUCT_TRANSFORM,
        )
        val currentProtocolTypeIds = loadCurrentTypeIds<ProtocolProto>(
            migration.protocolTransforms.keys,
            Migration.Operation.PROTOCOL_TRANSFORM,
        )

        // A bundle is checked for untransformed changed prototypes before provisioning, while the
        // environment still holds the old definitions. Without a bundle, an empty compile result
        // is used.
        val compiled = sourceBundle?.let {
            MigrationSourceLoader.compileBundle(
                it,
                migration.enableCompilerOptimisations,
                nplContribConfiguration ?: NplContribConfiguration()
            ).also {
                checkMissingTransformations(migration, it)
                MigrationSourceProvisioner.provisionCompiledSources(env, it, sourceBundle)
            }
        } ?: getEmptyCompileSuccess()

        if (isEmptyMigration) {
            // No need to process anything if migration is empty
            return compiled to isEmptyMigration
        }

        // Register all transformations. This needs to be done before running the passes
        migration.reads.forEach { (key, action) ->
            registerRead(
                currentReadTypeIds.getValue(key),
                action,
            )
        }
        // Transform maps are keyed by the current type's loaded prototype id, so two pairs with
        // the same current id keep only the last target.
        migration.identifierTransforms.forEach { (pair, _) ->
            registerIdentifierTransform(
                currentIdentifierTypeIds.getValue(pair.current),
                pair.target,
            )
        }
        migration.enumTransforms.forEach { (pair, transform) ->
            registerEnumTransform(
                currentEnumTypeIds.getValue(pair.current),
                pair.target,
                transform,
            )
        }
        migration.structTransforms.forEach { (pair, transform) ->
            registerStructTransform(
                currentStructTypeIds.getValue(pair.current),
                pair.target,
                transform,
            )
        }
        migration.protocolTransforms.forEach { (pair, transform) ->
            registerProtocolTransform(
                currentProtocolTypeIds.getValue(pair.current),
                pair.target,
                transform,
            )
        }
        // Runs after protocol transformations are registered, because it checks bindings only for
        // the registered transformations.
        validateTokenContextBindings(migration)
        return compiled to isEmptyMigration
    }

    /**
     * Times the pass under its description as the metric step label and logs its number first.
     */
    private fun logPassInfo(passInfo: PassInfo, run: () -> Unit) {
        migrationStepTimed.invoke(passInfo.description) {
            logger.info { "Pass ${passInfo.sequence}: ${passInfo.description}" }
            run()
        }
    }

    /**
     * Maps each current type id string to its loaded prototype. Repeated ids collapse into one
     * entry.
     */
    private inline fun <reified T : Proto<*>> loadCurrentTypeIds(
        ids: Collection<IdPair>,
        operation: Migration.Operation
    ): Map<String, T> =
        ids.map { it.current }.associateWith { currentTypeId ->
            loadPrototype(currentTypeId, "currentTypeId", operation)
        }

    /**
     * Resolves a prototype id in the environment. It throws `UnknownTypeErrorException` when the
     * id is unknown and `WrongTypeErrorException` when the prototype is not the reified kind `P`.
     */
    private inline fun <reified P : Proto<*>> loadPrototype(
        prototypeId: String,
        argumentDescriptor: String,
        operation: Migration.Operation
    ): P {
        val proto = env.getProto(ProtoId.parse(prototypeId))
            ?: throw UnknownTypeErrorException(
                prototypeId,
                argumentDescriptor,
                operation,
            )
        if (proto !is P) {
            throw WrongTypeErrorException(P::class, proto::class, argumentDescriptor)
        }
        return proto
    }

    /**
     * Registers a transform from the type to itself with an empty action.
     */
    private fun registerStdlibTypeTransform(type: StdlibGenericType) {
        // The transform is skipped if the proto doesn't exist or isn't a struct
        (env.getProto(type.protoId) as? StructProto)
            ?.let {
                registerStructTransform(
                    currentProto = it,
                    targetTypeId = type.protoId.toString(),
                    action = {}
                )
            }
    }

    /**
     * Stores the read under the prototype's id together with its actual type cast to
     * `ProtocolType`.
     */
    private fun registerRead(
        proto: ProtocolProto,
        action: ProtocolReader.() -> Unit
    ) {
        reads[proto.protoId] =
            ProtocolRead(proto.actualType as ProtocolType, action)
    }

    /**
     * Validates the target struct type, then stores a factory that builds one
     * `StructTransformerImpl` for each struct value and applies the user action to it. The caller
     * reads the transformed result from that object.
     */
    private fun registerStructTransform(
        currentProto: StructProto,
        targetTypeId: String,
        action: StructTransformer.() -> Unit
    ) {
        val targetProto = env.getProto(ProtoId.parse(targetTypeId))
            ?: throw UnknownTypeErrorException(
                targetTypeId,
                "targetTypeId",
                Migration.Operation.STRUCT_TRANSFORM,
            )
        if (targetProto !is StructProto) {
            throw WrongTypeErrorException(StructProto::class, targetProto::class, "targetTypeId")
        }
        // Lets the struct transformer resolve other type ids from the environment while a value is
        // being transformed.
        val getProto: (String) -> Type? = { env.getProto(ProtoId.parse(it))?.actualType }
        structTransformations[currentProto.protoId] = {
            StructTransformerImpl(
                this,
                currentProto.actualType as StructType,
                targetProto.actualType as StructType,
                getValueTransformer(),
                instanceCreator,
                getProto,
            ).also(action)
        }
    }

    /**
     * Keeps the identifier's underlying value and only retypes it to the target identifier type.
     */
    private fun registerIdentifierTransform(currentProto: IdentifierProto, targetTypeId: String) {
        val targetProto = env.getProto(ProtoId.parse(targetTypeId))
            ?: throw UnknownTypeErrorException(
                targetTypeId,
                "targetTypeId",
                Migration.Operation.IDENTIFIER_TRANSFORM,
            )
        if (targetProto !is IdentifierProto) {
            throw WrongTypeErrorException(IdentifierProto::class, targetProto::class, "targetTypeId")
        }
        identifierTransformations[currentProto.protoId] = {
            IdentifierValue(this.value, targetProto.actualType as IdentifierType)
        }
    }

    /**
     * Shared variant names map to themselves, and explicit mappings override them because the
     * right-hand map wins in `+`. Example: current {A,B,C}, target {A,C,D}, mappings {B→D} give
     * {A→A, C→C, B→D}.
     */
    private fun registerEnumTransform(
        currentProto: EnumProto,
        targetTypeId: String,
        mappings: Map<String, String>?
    ) {
        val targetProto = env.getProto(ProtoId.parse(targetTypeId))
            ?: throw UnknownTypeErrorException(
                targetTypeId,
                "targetTypeId",
                Migration.Operation.ENUM_TRANSFORM,
            )
        if (targetProto !is EnumProto) {
            throw WrongTypeErrorException(EnumProto::class, targetProto::class, "targetTypeId")
        }

        val identityMappings = Sets.intersection(
            (currentProto.actualType as EnumType).variants.toHashSet(),
            (targetProto.actualType as EnumType).variants.toHashSet(),
        ).associateWith { it }
        val map = identityMappings + (mappings ?: mapOf())
        checkEnumVariantMappings(currentProto, targetProto, map)
        // `getValue` cannot miss for a variant of the current enum, because the check above
        // required every current variant to have a mapping.
        enumTransformations[currentProto.protoId] = {
            EnumValue(env.getProto(ProtoId.parse(targetTypeId))?.actualType as EnumType, map.getValue(this.variant))
        }
    }

    /**
     * Runs three checks in order: mapping keys that are not current variants, current variants
     * without a mapping, and mapped values that are not target variants. Example: current {A,B},
     * target {A}, with no explicit mappings: only A→A is derived, so B is reported as unhandled.
     */
    private fun checkEnumVariantMappings(
        currentProto: EnumProto,
        targetProto: EnumProto,
        mappings: Map<String, String>
    ) {
        val currentTypeId = (currentProto.actualType as EnumType).typeId
        val targetTypeId = (targetProto.actualType as EnumType).typeId
        val unknownCurrentTypeVariants = Sets.difference(
            mappings.keys.toHashSet(),
            (currentProto.actualType as EnumType).variants.toHashSet(),
        )
        if (unknownCurrentTypeVariants.isNotEmpty()) {
            throw UnknownEnumVariantErrorException(
                currentTypeId,
                targetTypeId,
                currentTypeId,
                unknownCurrentTypeVariants,
            )
        }
        val unhandledCurrentTypeVariants = Sets.difference(
            (currentProto.actualType as EnumType).variants.toHashSet(),
            mappings.keys.toHashSet(),
        )
        if (unhandledCurrentTypeVariants.isNotEmpty()) {
            throw UnhandledEnumVariantErrorException(
                currentTypeId,
                targetTypeId,
                unhandledCurrentTypeVariants,
            )
        }
        val unknownTargetTypeVariants = Sets.difference(
            mappings.values.toHashSet(),
            (targetProto.actualType as EnumType).variants.toHashSet(),
        )
        if (unknownTargetTypeVariants.isNotEmpty()) {
            throw UnknownEnumVariantErrorException(
                currentTypeId,
                targetTypeId,
                targetTypeId,
                unknownTargetTypeVariants,
            )
        }
    }

    /**
     * Validates the target protocol type and stores the target id together with a transformation
     * that rebuilds each state through `replaceProtocol`.
     */
    private fun registerProtocolTransform(
        currentProto: ProtocolProto,
        targetTypeId: String,
        transform: ProtocolTransformer.() -> Unit
    ) {
        val targetProto = env.getProto(ProtoId.parse(targetTypeId))
            ?: throw UnknownTypeErrorException(
                targetTypeId,
                "targetTypeId",
                Migration.Operation.PROTOCOL_TRANSFORM,
            )
        if (targetProto !is ProtocolProto) {
            throw WrongTypeErrorException(ProtocolProto::class, targetProto::class, "targetTypeId")
        }
        val targetProtoId = targetProto.protoId

        protocolTransformations[currentProto.protoId] = ProtocolTransformation(targetProtoId) { state ->
            replaceProtocol(state.value, currentProto.actualType as ProtocolType, targetProto, transform)
        }
    }

    /**
     * Creates one deferred creation for each entry and appends it to the list under the current
     * prototype id. The id is generated only when the creation runs in pass 3.
     */
    private fun registerProtocolCreateTransform(
        currentProto: ProtocolProto,
        protocolCreateTransforms: List<ProtocolCreateTransform>
    ) {
        protocolCreateTransforms.forEach { entry ->
            ProtocolCreateTransformation(
                currentProto.protoId,
            ) {
                try {
                    createAndTransformProtocol(
                        instanceCreator.idGenerator(),
                        currentProto, entry, env, getValueTransformer(), instanceCreator,
                    ) { updateActualProtocols(it.id, it.type.protoId); stats.created.add(ProtocolIdAndProtoId(it)) }
                } catch (e: RuntimeErrorException) {
                    logger.error(e) { "Failed to create and transform protocol" }
                    // A runtime error in the user code is logged and rethrown as
                    // `ProtocolInstantiationTransformationException`, naming the prototype.
                    throw ProtocolInstantiationTransformationException(
                        e.description,
                        "protocol",
                        currentProto.type.prototypeId,
                    )
                }
            }.also {
                protocolCreateTransformations.merge(currentProto.protoId, mutableListOf(it)) { a, b -> a + b }
            }
        }
    }

    /**
     * Rebuilds one protocol value under the target prototype. It runs the transformer DSL, creates
     * the new state through the environment, updates the stats and validates the protocol
     * references held before and after.
     */
    private fun replaceProtocol(
        currentValue: ProtocolValue,
        currentType: ProtocolType,
        targetProto: ProtocolProto,
        transform: ProtocolTransformer.() -> Unit = {}
    ): ProtocolState {
        // Captured before transforming, to find later which references were kept and which were
        // added.
        val oldProtocolReferences = findProtocolReferences(currentValue)
        val transformer = ProtocolTransformerImpl(
            currentValue,
            currentType,
            targetProto.actualType as ProtocolType,
            getValueTransformer(),
            instanceCreator,
        ).also(transform)
        // The new parties, observers, arguments, locals and state are read from the transformer
        // after the user block has run.
        val newParties = transformer.protocolParties()
        val newObservers = transformer.protocolObservers
        val (newArgs, newLocals) = transformer.values
        val newState = transformer.state

        // A runtime error while creating the new state is logged and rethrown as
        // `TransformationException` with the current and target type ids.
        val transformedState = try {
            env.createProtocol(
                currentValue,
                targetProto,
                newParties,
                newObservers,
                newArgs,
                newLocals,
                newState,
            )
        } catch (e: RuntimeErrorException) {
            logger.error(e) { "Failed to transform protocol" }
            throw TransformationException(
                e.description,
                "protocol",
                currentType.typeId,
                (targetProto.actualType as ProtocolType).typeId,
            )
        }

        val reference = transformedState.value.toReference()

        // Counted as modified only when the transformer reports a mutation.
        if (transformer.mutating) {
            stats.modified.add(ProtocolIdAndProtoId(reference))
        }

        val newProtocolReferences = findProtocolReferences(transformedState.value)
        // A reference kept across the transformation must now carry its old prototype mapped
        // through the registered transformations. Example: an old reference to P1 typed X, with
        // X→Y registered, must read Y afterwards.
        oldProtocolReferences.forEach { (protocolId, oldProtoRef) ->
            newProtocolReferences.filter { it.id == protocolId }.forEach {
                val actualProtoId = protocolTransformations[oldProtoRef.protoId]?.newProtoId ?: oldProtoRef.protoId
                if (actualProtoId != it.type.protoId) {
                    // Validate that the types of actual id and the type of the reference are matching
                    throw InconsistentProtocolMigrationException(
                        transformedState.value.type.prototypeId,
                        transformedState.id.toString(),
                        protocolId.toString(),
                        it.type.protoId.toString(),
                        actualProtoId.toString(),
                    )
                }
            }
        }
        // Items which are in the updated state but not in the old state might be referenced by other protocols
        // but come from the transformedProtocol.
        // We cache these transformedProtocol so that we can check later whether the referenced IDs made it to the actualProtocols map
        // and if the prototype for these are matching
        val addedProtocolReferences = newProtocolReferences.filter { n -> oldProtocolReferences.none { it.id == n.id } }
        // Each added reference is queued with the owning protocol's id and prototype, which pass 4
        // uses in its error.
        uncheckedExpectedTypeReferences.addAll(addedProtocolReferences.map { ProtocolIdAndProtoId(transformedState.protocolValueId, transformedState.value.type.protoId) to it })

        // Counted as replaced only when the type id changes. A transform to the same type can
        // count only as modified.
        if (currentValue.type.prototypeId != (targetProto.actualType as ProtocolType).typeId) {
            stats.replaced.add(ProtocolIdAndProtoId(currentValue.toReference()) to ProtocolIdAndProtoId(reference))
        }
        return transformedState
    }

    /**
     * Collects the protocol references in the protocol's local frame values. It recurses through
     * list and set elements, map keys and values, and struct slots, skipping null elements.
     * Returning a set merges equal references.
     */
    private fun findProtocolReferences(value: ProtocolValue): Set<ProtocolReferenceValue> {
        fun find(actualValue: Value): Set<ProtocolReferenceValue> =
            when (actualValue) {
                is ListValue -> actualValue.value.flatMapTo(mutableSetOf()) { it?.let { find(it) } ?: emptySet() }
                is SetValue -> actualValue.value.flatMapTo(mutableSetOf()) { it?.let { find(it) } ?: emptySet() }
                is MapValue -> actualValue.value.entries.flatMapTo(mutableSetOf()) { (k, v) ->
                    (find(k) + (v?.let { find(it) } ?: emptySet()))
                }
                is StructValue -> actualValue.slots.values.flatMapTo(mutableSetOf()) { it?.let { find(it) } ?: emptySet() }
                is ProtocolReferenceValue -> setOf(actualValue)
                else -> setOf()
            }

        return value.frame.local().values.flatMapTo(mutableSetOf()) { find(it) }
    }

    /**
     * Rejects compiled user prototypes that already exist in the environment, are of a kind that
     * needs transforming, have no transform registered for their current id, and differ from the
     * existing definition according to `eqProto`. All offending ids are reported together.
     */
    private fun checkMissingTransformations(migration: RunnableMigration, compiled: CompileSuccess) {
        val newProtos = compiled.protos.userDefined.associateBy { it.protoId }
        // Keys use the current type id, because the compiled prototype replaces the one of that
        // id.
        val registeredTransformations = (migration.enumTransforms.keys + migration.protocolTransforms.keys + migration.structTransforms.keys + migration.identifierTransforms.keys).map { ProtoId.parse(it.current) }
        val existingProtoIds = env.protoIds()
        val overwrittenUntransformedDifferentProtos =
            newProtos.filter { (protoId, proto) ->
                !registeredTransformations.contains(protoId) && existingProtoIds.contains(protoId) && shouldBeTransformed(proto) &&
                    !eqProto(
                        env.getProto(protoId) ?: throw IllegalStateException("Unknown prototype '$protoId'"),
                        proto,
                    )
            }
        if (overwrittenUntransformedDifferentProtos.isNotEmpty()) {
            throw UnhandledPrototypesException(overwrittenUntransformedDifferentProtos.keys.map { it.toString() }.toSet())
        }
    }

    /**
     * True only for enum, identifier, protocol and struct prototypes. Changes to the other listed
     * kinds never require a registered transform.
     */
    private fun shouldBeTransformed(proto: Proto<*>): Boolean {
        return when (proto) {
            is EnumProto, is IdentifierProto, is ProtocolProto, is StructProto -> {
                true
            }
            is ActionProto, is ConstProto, is FunctionProto, is NotificationProto, is StatesProto, is UnionProto ->
                false
        }
    }

    /**
     * Rebinding happens only for protocols whose prototype had a registered transformation.
     * Bindings are selected by the new prototype's id: a non-null binding rebinds manually, a null
     * binding rebinds automatically, and no bindings at all also rebinds automatically.
     */
    private fun rebindTokenContexts(transformedState: TransformedProtocolState, bindings: Map<TargetTypeAndCurrentAction, TokenContextBinding?>) {
        // bail early, if no transformation was performed
        if (protocolTransformations[transformedState.oldProtoId] == null) return

        val allBindings = bindings.filter { (key, _) -> key.targetTypeId == transformedState.newProtoId.toString() }
        allBindings.forEach { (_, tokenContextBinding) ->
            tokenContextBinding?.let { manuallyUpdateTokenContexts(transformedState, it) } ?: run { automaticallyUpdateTokenContexts(transformedState) }
        }

        if (allBindings.isEmpty()) {
            automaticallyUpdateTokenContexts(transformedState)
        }
    }

    /**
     * Moves each token context of the old protocol to the new one, keeping the token, action and
     * party name. The party is taken from the new parties under the same name, with the current
     * time and the new version. Errors are logged and not thrown, so the migration continues.
     */
    private fun automaticallyUpdateTokenContexts(transformedState: TransformedProtocolState) {
        val errorMsg = "Could not automatically rebind token context(s) protocol[${transformedState.oldId.uuid}] to protocol[${transformedState.newId.uuid}]"
        try {
            env.getTokenContexts(transformedState.oldId)
                .forEach { tokenContext ->
                    TokenContext(
                        token = tokenContext.token,
                        protocolId = transformedState.newId,
                        actionName = tokenContext.actionName,
                        issued = Instant.now(),
                        issuingProtocolVersion = transformedState.newVersion,
                        partyName = tokenContext.partyName,
                        party = transformedState.newParties[tokenContext.partyName] as PartyValue,
                    ).also {
                        // A rejected update is logged, and the remaining contexts are still
                        // processed.
                        if (!env.updateTokenContext(it))
                            logger.error { "$errorMsg for action ${tokenContext.actionName} and party ${tokenContext.partyName}" }
                    }
                }
        } catch (t: Throwable) {
            logger.error(t) { errorMsg }
        }
    }

    /**
     * Moves only the contexts issued for the binding's current action. They are rewritten to the
     * binding's target action and party caller, and that party is resolved once before the loop.
     */
    private fun manuallyUpdateTokenContexts(transformedState: TransformedProtocolState, binding: TokenContextBinding) {
        val errorMsg = "Could not manually rebind token context(s) from protocol[${transformedState.oldId.uuid}] to protocol[${transformedState.newId.uuid}]"
        try {
            // A missing party name makes this cast throw. The catch below logs it, and no contexts
            // of this protocol are rebound.
            val partyValue = transformedState.newParties[binding.targetPartyCallerName] as PartyValue
            env.getTokenContexts(transformedState.oldId).filter { tContext ->
                tContext.actionName == binding.currentActionName
            }
                .forEach { tokenContext ->
                    TokenContext(
                        token = tokenContext.token,
                        protocolId = transformedState.newId,
                        actionName = binding.targetActionName,
                        issued = Instant.now(),
                        issuingProtocolVersion = transformedState.newVersion,
                        partyName = binding.targetPartyCallerName,
                        party = partyValue,
                    ).also {
                        if (!env.updateTokenContext(it))
                            logger.error { "$errorMsg for action ${tokenContext.actionName} with binding $binding" }
                    }
                }
        } catch (t: Throwable) {
            logger.error(t) { "$errorMsg with binding $binding" }
        }
    }

    /**
     * For each registered protocol transformation, checks the bindings aimed at its target
     * prototype. Named actions must exist on the current and target protocols, and the party
     * caller must be a party of the target action. Null bindings and an absent binding fall back
     * to `validateTokenContexts`.
     */
    private fun validateTokenContextBindings(migration: RunnableMigration) {
        protocolTransformations.forEach { (currentProtoId, transform) ->
            val currentProto = loadPrototype<ProtocolProto>(
                currentProtoId.toString(),
                "currentTypeId",
                Migration.Operation.TOKEN_CONTEXT_REBIND,
            )
            val targetProto = loadPrototype<ProtocolProto>(
                transform.newProtoId.toString(),
                "targetTypeId",
                Migration.Operation.TOKEN_CONTEXT_REBIND,
            )

            val allBindings = migration.tokenContextBindings.filter { (key, _) -> key.targetTypeId == transform.newProtoId.toString() }
            allBindings.forEach { (_, tokenContextBinding) ->
                tokenContextBinding?.let {
                    if (!currentProto.actions.contains(it.currentActionName))
                        throw InvalidTokenContextBinding("Current action name: ${it.currentActionName}")
                    if (!targetProto.actions.contains(it.targetActionName))
                        throw InvalidTokenContextBinding("Target action name: ${it.targetActionName}")
                    if (!containsPartyCaller(targetProto, it.targetActionName, it.targetPartyCallerName))
                        throw InvalidTokenContextBinding("Target party caller name: ${it.targetPartyCallerName}")
                } ?: run {
                    validateTokenContexts(currentProto, targetProto)
                }
            }
            if (allBindings.isEmpty()) {
                validateTokenContexts(currentProto, targetProto)
            }
        }
    }

    /**
     * Every multinode-annotated action of the current protocol needs a multinode action of the
     * same name on the target with the same parties. Example: `pay` with [buyer, seller] against a
     * target `pay` with [buyer] throws. A missing target action counts as having no parties.
     */
    private fun validateTokenContexts(currentProto: ProtocolProto, targetProto: ProtocolProto) {
        val currentActions = (currentProto.actualType as ProtocolType).actions
            .filter { hasMultinodeAnnotation(it) }
        val targetActions = (targetProto.actualType as ProtocolType).actions
            .filter { hasMultinodeAnnotation(it) }

        currentActions.forEach { currentAction ->
            val currentActionType = currentAction.type.actualType as ActionType
            val targetActionType = targetActions.find { it.name == currentAction.name }?.type?.actualType as? ActionType
            val currentParties = currentActionType.parties
            val targetParties = targetActionType?.parties ?: emptyList()
            // Compares size and containment, so order does not matter.
            val unchanged = targetParties.size == currentParties.size &&
                targetParties.containsAll(currentParties)
            if (!unchanged)
                throw InvalidTokenContextBinding("Parties and/or actions have changed for ${IdPair(currentProto.type.prototypeId, targetProto.type.prototypeId)} action `${currentAction.name}`")
        }
    }

    /**
     * False when the action is missing, is not an `ActionType`, or lacks the party.
     */
    private fun containsPartyCaller(proto: ProtocolProto, actionName: String, partyName: String): Boolean {
        return (proto.actualType as ProtocolType).actions
            .find { it.name == actionName }?.let { (it.type.actualType as? ActionType)?.parties?.contains(partyName) }
            ?: false
    }

    companion object {
        private val migrationNoopStatesCounter = CounterMetric(
            "migration_noop_states_total",
            "Number of protocols that were not transformed in the NPL migration",
        )

        /**
         * Its single label, `step`, receives the pass description from `logPassInfo`.
         */
        private val migrationStepTimed = TimedOperationMetric(
            "migration_step_duration_seconds",
            "Time taken to process an NPL migration step",
            "step",
        )
    }
}

/**
 * File-level logger shared by the executor and its passes.
 */
private val logger = KotlinLogging.logger {}

/**
 * Created once when the file is loaded, so every use shares the same random command id, empty
 * stats and empty entries.
 */
val emptyMigrationSuccess =
    MigrationSuccess(
        commandId = CommandId.randomUUID(),
        stats = MigrationStats(),
        entries = EntryContainer(),
        hasUserDefinedEntries = false,
    )
