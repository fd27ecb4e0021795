package com.cydelor.alarm2048

import org.json.JSONObject

/** Result of a save. [Ok] carries the new definition, [Locked] the remaining lock time, [Bad] the invalid field. */
sealed class SaveRes {
    data class Ok(val def: JSONObject) : SaveRes()
    data class Locked(val remainingMs: Long) : SaveRes()
    data class Bad(val field: String) : SaveRes()
}
