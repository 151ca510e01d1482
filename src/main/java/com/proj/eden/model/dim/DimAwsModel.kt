/*
 * Mutable holder that pairs a pin number with its integer state.
 */
package com.proj.eden.model.dim

class DimAwsModel(
    var pin: Int,
    var state: Int
)
