/*
 * Commits a proposal within a transaction, and the agents default to a list holding only
 * Agent.SYSTEM.
 */
package com.valrenia.platform.storage

import com.valrenia.npl.lang.Agent

interface WriteKernel {
    fun commit(
        tx: Transaction,
        proposal: Proposal,
        agents: List<Agent> = listOf(Agent.SYSTEM),
    ): CommitResult
}
