/*
 * Declares a three-valued outcome type with the values OK, ALREADY and REJECTED.
 */
package com.cydelor.alarm2048

enum class Solve { OK, ALREADY, REJECTED }
