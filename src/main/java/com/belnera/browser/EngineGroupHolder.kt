/*
 * Shared, volatile holder for one FlutterEngineGroup; it is null until some code assigns it.
 */
package com.belnera.browser

import io.flutter.embedding.engine.FlutterEngineGroup

object EngineGroupHolder {
    @Volatile
    var group: FlutterEngineGroup? = null
}
