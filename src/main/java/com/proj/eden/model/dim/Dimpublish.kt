/*
 * Pairs a device id string with one DimAwsModel instance.
 */
package com.proj.eden.model.dim

class Dimpublish (
        var deviceid : String,
        var dimAwsModel: DimAwsModel
)
