/*
 * Names each icon the UI can ask for and ties it to one drawable resource, read through resId.
 * Some names share a drawable, so those pairs show the same image.
 */
package com.dorvovia.starledger.ui

import com.dorvovia.starledger.R

enum class VibeGlyph(val resId: Int) {
    Home(R.drawable.vibe_home),
    /**
     * StarOutline and Star both use vibe_merch, and FavoriteBorder and Favorite both use
     * vibe_show. StarFilled has its own vibe_star.
     */
    StarOutline(R.drawable.vibe_merch),
    Star(R.drawable.vibe_merch),
    FavoriteBorder(R.drawable.vibe_show),
    Favorite(R.drawable.vibe_show),
    Person(R.drawable.vibe_me),
    Search(R.drawable.vibe_search),
    Tune(R.drawable.vibe_tune),
    Add(R.drawable.vibe_add),
    Close(R.drawable.vibe_close),
    Check(R.drawable.vibe_check),
    KeyboardArrowLeft(R.drawable.vibe_back),
    KeyboardArrowRight(R.drawable.vibe_chevron_right),
    MoreHoriz(R.drawable.vibe_more),
    MoreVert(R.drawable.vibe_more_vert),
    Warning(R.drawable.vibe_warning),
    StarFilled(R.drawable.vibe_star),
    Upload(R.drawable.vibe_upload),
    Download(R.drawable.vibe_download),
    Palette(R.drawable.vibe_palette),
    Trash(R.drawable.vibe_trash),
    Image(R.drawable.vibe_image),
    Sparkle(R.drawable.vibe_sparkle),
    Mic(R.drawable.vibe_mic),
    TextDoc(R.drawable.vibe_text),
    ArrowUp(R.drawable.vibe_arrow_up),
    ArrowDown(R.drawable.vibe_arrow_down),
}
