/*
 * Pairs a partition index with a boolean state that may be null.
 */
package com.garvibex.elapilibrary.models

data class ELPartitions(val index: Int? = 0, val value: Boolean? = null)
