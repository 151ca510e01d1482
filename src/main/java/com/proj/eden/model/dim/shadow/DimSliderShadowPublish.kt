/*
 * Pairs a deviceid string with a DimSliderShadowModel that holds its pin.
 */
package com.proj.eden.model.dim.shadow

class DimSliderShadowPublish(
        var deviceid: String,
        var dimSliderShadowModel: DimSliderShadowModel
)
