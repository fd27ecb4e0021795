package com.cydelor.alarm2048

// 자유 2048 모드 상태: 보드 스냅샷, 점수, 이동 수
data class Free(val snapshot: String?, val score: Long, val moves: Int)
