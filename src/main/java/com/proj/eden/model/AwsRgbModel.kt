/*
 * Holds a single mutable rgb value of type Rgb.
 */
package com.proj.eden.model

class AwsRgbModel(var rgb: Rgb)
