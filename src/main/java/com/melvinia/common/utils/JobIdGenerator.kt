/*
 * Turns a job's name and an app name into an integer job id.
 */
package com.melvinia.common.utils

interface JobIdGenerator {
    fun generate(jobName: String, appName: String): Int
}
