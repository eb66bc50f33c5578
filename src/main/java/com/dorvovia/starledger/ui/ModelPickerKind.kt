/*
 * Names the two kinds of model picker: language and voice.
 */
package com.dorvovia.starledger.ui

enum class ModelPickerKind { LANGUAGE, VOICE }
