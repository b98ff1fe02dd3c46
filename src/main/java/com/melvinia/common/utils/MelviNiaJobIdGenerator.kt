/*
 * Derives a job id from the String hash of jobName followed by appName.
 */
package com.melvinia.common.utils

class MelviNiaJobIdGenerator : JobIdGenerator {
    override fun generate(jobName: String, appName: String): Int {
        return "$jobName$appName".hashCode()
    }
}
