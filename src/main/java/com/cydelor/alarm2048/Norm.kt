package com.cydelor.alarm2048

import org.json.JSONObject

/** Result of [Rem.normalize]: [Ok] carries the normalized document, [Bad] the offending field. */
sealed class Norm {
    data class Ok(val def: JSONObject) : Norm()
    data class Bad(val field: String) : Norm()
}
