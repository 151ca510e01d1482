/*
 * Immutable data class wrapping a single state value of type State1.
 */
package com.proj.eden.model

data class Base(
        val state: State1
)
