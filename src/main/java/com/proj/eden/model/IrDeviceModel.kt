/*
 * Pairs one IR room with one IR remote device as a single immutable value.
 */
package com.proj.eden.model

import com.proj.eden.model.ir.DeviceIR
import com.proj.eden.model.ir.RoomIR

data class IrDeviceModel(
    val roomIR: RoomIR,
    val remote: DeviceIR)
