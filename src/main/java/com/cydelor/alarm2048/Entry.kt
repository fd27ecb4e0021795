/*
 * Holds one scheduled item and converts it to and from JSON. The id always comes from def. toJson
 * writes live and occ as JSON null when absent, and fromJson reads them back with optJSONObject,
 * so they return as null. A missing snz becomes 0.
 */
package com.cydelor.alarm2048

import org.json.JSONObject

// 1건: def(정의) + live(현재 동작값) + occDef + 런타임 상태(st) + 스누즈 종료 시각
data class Entry(val slot: Int, val def: JSONObject, val live: JSONObject?, val occDef: JSONObject?, val st: State, val snoozeUntil: Long = 0) {
    val id: String get() = def.getString("id")
    fun toJson() = JSONObject().put("slot", slot).put("def", def)
        .put("live", live ?: JSONObject.NULL).put("occ", occDef ?: JSONObject.NULL).put("snz", snoozeUntil).put("st", st.toJson())

    companion object {
        fun fromJson(j: JSONObject) = Entry(j.getInt("slot"), j.getJSONObject("def"),
            j.optJSONObject("live"), j.optJSONObject("occ"),
            State.fromJson(j.getString("st")), j.optLong("snz"))
    }
}
