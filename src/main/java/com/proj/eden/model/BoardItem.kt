/*
 * Pairs a mutable Board reference with a mutable isSelected flag.
 */
package com.proj.eden.model

import com.proj.eden.model.db.Board

data class BoardItem(
    var isSelected: Boolean,
    var board: Board
)
