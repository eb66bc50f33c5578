/*
 * Names three stages of a flow, visible only inside this file.
 */
package com.dorvovia.starledger.ui

private enum class Stage { CHOOSE, INPUT, RESULT }
