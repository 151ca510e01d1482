/*
 * Pairs a device id string with one DimSliderAwsModel instance.
 */
package com.proj.eden.model.dim

class DimSliderPublish (
        var deviceid : String,
        var dimSliderAwsModel: DimSliderAwsModel
)
