/*
 * Open holder for a mutable map from strings to nested string lists.
 */
package com.proj.eden.service.track

import java.util.HashMap

open class TrackDataSubsClass(
    var map: HashMap<String, HashMap<String, List<String>>>
)
