/*
 * Holds every field as a string; t2 and the fields after c1 have defaults, so callers may omit
 * them.
 */
package com.proj.eden.model

data class Rgb(
        val id: String,
        val i: String,
        val no: String,
        val t1: String,
        val t2: String = "0",
        val c1: String,
        val c2: String = "",
        val c3: String = "",
        val c4: String = "",
        val c5: String = "",
        val n: String = ""
)
