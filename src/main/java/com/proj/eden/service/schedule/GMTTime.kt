package com.proj.eden.service.schedule

/**
 * An hour and minute in GMT, as LambdaFunctionUtility's time conversion returns them.
 */
class GMTTime {
    var hour: Int = 0
    var minute: Int = 0
}
