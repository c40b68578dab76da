/*
 * Rebuilds the API layer's history records as client-side values. The public methods each take one
 * API object and delegate to private extension functions. Converting a protocol state descends
 * into its command, that command's type and its agents, so one call rebuilds the whole nested
 * record. Free-form data payloads become JsonNode trees. No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.valrenia.platform.client.history.values

import com.fasterxml.jackson.databind.JsonNode
import com.valrenia.platform.api.models.ApiHistoryAgent
import com.valrenia.platform.api.models.ApiHistoryCommand
import com.valrenia.platform.api.models.ApiHistoryDeleteResult
import com.valrenia.platform.api.models.ApiHistoryProtocolState
import com.valrenia.platform.api.models.ApiHistorySchedulerStatus
import com.valrenia.platform.json.mapper.Marshal

/**
 * Maps generated API history models to client models; only the scheduler status is also mapped
 * back to the API form.
 */
object HistoryClientValuesConverter {
    /**
     * Only the enabled flag is carried over, so an API status with enabled true yields
     * ClientHistorySchedulerStatus(enabled = true).
     */
    fun fromApiHistorySchedulerStatus(status: ApiHistorySchedulerStatus): ClientHistorySchedulerStatus {
        return ClientHistorySchedulerStatus(
            enabled = status.enabled,
        )
    }

    fun toApiHistorySchedulerStatus(status: ClientHistorySchedulerStatus): ApiHistorySchedulerStatus {
        // The API model is built with its no-arg constructor and then mutated, so any field other
        // than enabled keeps whatever that constructor set.
        return ApiHistorySchedulerStatus().apply {
            enabled = status.enabled
        }
    }

    fun fromApiHistoryProtocolState(state: ApiHistoryProtocolState): ClientHistoryProtocolState {
        // The private extension does the work, including converting the nested command, its agents
        // and the payload.
        return state.toClient()
    }

    fun fromApiHistoryDeleteResult(result: ApiHistoryDeleteResult): ClientHistoryDeleteResult {
        return result.toClient()
    }

    private fun ApiHistoryDeleteResult.toClient(): ClientHistoryDeleteResult {
        // Each deleted count passes through toInt(), so the client result holds the three counts
        // as Int values.
        return ClientHistoryDeleteResult(
            deletedCommands = this.deletedCommands.toInt(),
            deletedStates = this.deletedStates.toInt(),
            deletedNotifications = this.deletedNotifications.toInt(),
        )
    }

    private fun ApiHistoryProtocolState.toClient(): ClientHistoryProtocolState {
        // The version is widened with toLong(), and the command is converted recursively rather
        // than copied.
        return ClientHistoryProtocolState(
            id = this.id,
            version = this.version.toLong(),
            protoId = this.protoId,
            modified = this.modified,
            created = this.created,
            commandId = this.commandId,
            command = this.command.toClient(),
            data = this.data.toJsonNode()
        )
    }

    private fun ApiHistoryCommand.toClient(): ClientHistoryCommand {
        // Agents are converted one at a time and keep their order; an empty agent list yields an
        // empty list.
        return ClientHistoryCommand(
            id = this.id,
            created = this.created,
            commandType = this.commandType.toClient(),
            agents = this.agents.map { it.toClient() },
            data = this.data.toJsonNode(),
        )
    }

    /**
     * A when expression with no else branch, so a constant added to CommandTypeEnum stops this
     * compiling until it is mapped here.
     */
    private fun ApiHistoryCommand.CommandTypeEnum.toClient() = when (this) {
        ApiHistoryCommand.CommandTypeEnum.MIGRATE -> ClientHistoryCommandType.MIGRATE
        ApiHistoryCommand.CommandTypeEnum.CREATE -> ClientHistoryCommandType.CREATE
        ApiHistoryCommand.CommandTypeEnum.SELECT -> ClientHistoryCommandType.SELECT
        ApiHistoryCommand.CommandTypeEnum.EXECUTETASKS -> ClientHistoryCommandType.EXECUTETASKS
        ApiHistoryCommand.CommandTypeEnum.EXTERNALOPERATION -> ClientHistoryCommandType.EXTERNALOPERATION
        ApiHistoryCommand.CommandTypeEnum.ANONYMIZE -> ClientHistoryCommandType.ANONYMIZE
    }

    private fun ApiHistoryAgent.toClient(): ClientHistoryAgent {
        // Both fields are copied unchanged.
        return ClientHistoryAgent(
            id = this.id,
            party = this.party
        )
    }

    /**
     * Runs any payload through the shared Marshal mapper, so command and state data always reach
     * the client as a JsonNode tree.
     */
    private fun Any.toJsonNode(): JsonNode {
        return Marshal.mapper.valueToTree(this)
    }
}
