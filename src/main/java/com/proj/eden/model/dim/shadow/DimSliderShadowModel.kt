/*
 * Wraps one mutable pin number; DimSliderShadowPublish carries it beside a deviceid.
 */
package com.proj.eden.model.dim.shadow

class DimSliderShadowModel(
        var pin: Int
)
