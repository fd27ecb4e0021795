package com.cydelor.alarm2048

/** Lifecycle of one occurrence. Stored by name; the legacy SCHEDULED reads as PENDING. */
enum class OccState { PENDING, ACTIVE, COMPLETED, CANCELLED, MISSED }
