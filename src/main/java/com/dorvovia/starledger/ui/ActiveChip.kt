package com.dorvovia.starledger.ui

/** 一个活跃的胶囊 —— dim 是维度标签，text 是简述文本。 */
private data class ActiveChip(val dim: String, val text: String)
