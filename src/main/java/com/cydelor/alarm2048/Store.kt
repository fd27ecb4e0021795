/*
 * Holds the app's persisted data as an immutable value: reminder entries, the next slot number,
 * free-game progress, a capped history list, prefs and diagnostics. Every change (replace,
 * addHistory, copy) returns a new Store. toJson writes the text that fromJson reads back. migrate
 * builds a Store from an older State.
 */
package com.cydelor.alarm2048

import org.json.JSONArray
import org.json.JSONObject

data class Store(val entries:List<Entry>, val nextSlot:Int, val free:Free,
                 val history:List<JSONObject>, val prefs:JSONObject, val diag:JSONObject) {
  fun find(id:String)=entries.firstOrNull{it.id==id}
  /**
   * A null occurrence id returns null without scanning, so entries whose occurrence is absent
   * never match.
   */
  fun byOcc(occ:String?)=if(occ==null)null else entries.firstOrNull{it.st.occ?.id==occ}
  fun replace(e:Entry)=copy(entries=entries.map{if(it.id==e.id)e else it})
  fun occs()=entries.map{it.st.occ}
  companion object {
    const val MAX_HISTORY=500
    /**
     * Returns null for null text or any parse failure. Every key except "diag" is required; a
     * missing "diag" becomes an empty object.
     */
    fun fromJson(text:String?):Store? = try{
      if(text==null)null else {
        val j=JSONObject(text); val f=j.getJSONObject("free")
        Store(
          ArrayList<Entry>().also{l->val a=j.getJSONArray("rem");for(i in 0 until a.length())l.add(Entry.fromJson(a.getJSONObject(i)))},
          j.getInt("slot"),
          Free(if(f.isNull("snap"))null else f.getString("snap"),f.getLong("score"),f.getInt("moves")),
          ArrayList<JSONObject>().also{l->val a=j.getJSONArray("hist");for(i in 0 until a.length())l.add(a.getJSONObject(i))},
          j.getJSONObject("prefs"), j.optJSONObject("diag")?:JSONObject())
      }
    }catch(e:Exception){null}
    fun migrate(old:State):Store {
      // With no schedule, the result is EMPTY carrying the old free progress. Otherwise it holds
      // one entry in slot 1 and sets nextSlot to 2.
      val sc=old.sched?:return EMPTY.copy(free=old.free)
      val cfg=sc.cfg.copy(intensity=3,tandem=false)
      // The migrated config gets intensity 3 and tandem off, as Rem.config projects it. Its state copy gets a reset free game,
      // because free progress stays on the store.
      val st=old.copy(sched=sc.copy(cfg=cfg),free=Free(null,0L,0))
      val def=Rem.fromLegacy(sc.copy(cfg=cfg)); val live=Rem.copy(def)
      // The entry gets an occurrence, the live copy, only when the old state was active.
      val occ=if(old.active)live else null
      return EMPTY.copy(entries=listOf(Entry(1,def,live,occ,st)),nextSlot=2,free=old.free)
    }
    val EMPTY=Store(emptyList(),1,Free(null,0L,0),emptyList(),
      JSONObject("""{"reducedMotion":false,"highContrast":false}"""),JSONObject())
  }
  fun toJson():String{
    val f=JSONObject().put("snap",free.snapshot?:JSONObject.NULL)
      .put("score",free.score).put("moves",free.moves)
    return JSONObject().put("v",4).put("slot",nextSlot)
      .put("rem",JSONArray(entries.map{it.toJson()})).put("free",f)
      .put("hist",JSONArray(history)).put("prefs",prefs).put("diag",diag).toString()
  }
  /**
   * Keeps the newest MAX_HISTORY records: adding to a full list of 500 drops the oldest and leaves
   * 500.
   */
  fun addHistory(h:JSONObject)=copy(history=(history+h).takeLast(MAX_HISTORY))
}
