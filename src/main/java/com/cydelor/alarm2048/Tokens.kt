package com.cydelor.alarm2048

import java.security.SecureRandom

/** Random tokens bound to an occurrence and a board; issuing a new token revokes earlier ones for the same occurrence. */
class Tokens(private val rnd: SecureRandom = SecureRandom()) {
  private val live = HashMap<String,String>()  // token -> "occId|boardId" it is valid for
  @Synchronized fun issue(occId: String?, boardId: String?): String {
    val b = ByteArray(16).also { rnd.nextBytes(it) }
    // 16 random bytes give 32 lowercase hex characters.
    val t = b.joinToString("") { "%02x".format(it) }
    // Keeps one live token per occurrence, with null counted as "free", by dropping older ones
    // first.
    live.values.removeAll { it.startsWith((occId ?: "free") + "|") }
    live[t] = (occId ?: "free") + "|" + (boardId ?: "free"); return t
  }
  @Synchronized fun valid(token: String?, occId: String?, boardId: String?): Boolean =
    token != null && live[token] == ((occId ?: "free") + "|" + (boardId ?: "free"))
}
