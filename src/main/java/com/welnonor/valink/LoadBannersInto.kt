package com.welnonor.valink

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Download the banners into the caller-owned card. A failure or an empty set
 *  hides the whole card. Several banners rotate automatically. */
private suspend fun MainActivity.loadBannersInto(container: View, flipper: ViewFlipper) {
    // A failed or empty download counts as no banners, which hides the card.
    val banners = withContext(Dispatchers.IO) {
        runCatching { CentralApi(this@loadBannersInto).banners() }.getOrNull()
    } ?: emptyList()
    if (banners.isEmpty()) {
        container.isVisible = false
        return
    }
    // Already loaded recently and nothing new: reveal without re-downloading.
    if (flipper.childCount == banners.size &&
        System.currentTimeMillis() - bannerLoadedAt <= 600_000L) {
        container.isVisible = true
        return
    }
    // 600_000 ms is ten minutes, and the stamp is set before any image is fetched.
    bannerLoadedAt = System.currentTimeMillis()

    // Slides and dots are rebuilt from scratch on every full load.
    flipper.stopFlipping()
    flipper.removeAllViews()
    val dots = findViewById<LinearLayout>(R.id.bannerDots)
    dots.removeAllViews()
    val density = resources.displayMetrics.density
    var sized = false
    banners.forEachIndexed { index, banner ->
        val image = withContext(Dispatchers.IO) {
            runCatching { CentralApi(this@loadBannersInto).bannerImage(banner.id) }.getOrNull()
        } ?: return@forEachIndexed
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
            ?: return@forEachIndexed
        // Sizing uses the first image that decodes, not necessarily the first banner.
        if (!sized) {
            sized = true
            // The card takes the first image's aspect ratio, clamped to a band,
            // and every later image is shown in the same frame.
            val card = findViewById<MaterialCardView>(R.id.bannerCard)
            // With a 1080 px screen at density 2, width is 1016 and a 2:1 image gives 508, clamped
            // to 360.
            val width = resources.displayMetrics.widthPixels - (32 * density).toInt()
            val height = (width.toFloat() * bitmap.height / bitmap.width).toInt()
                .coerceIn((96 * density).toInt(), (180 * density).toInt())
            card.updateLayoutParams<ViewGroup.LayoutParams> { this.height = height }
            card.requestLayout()
        }
        // The label follows the app language, falling back to the device language.
        val lang = AppCompatDelegate.getApplicationLocales().get(0)?.language
            ?: resources.configuration.locales[0].language
        // Every language other than English uses title.
        val label = (if (lang == "en") banner.titleEn else banner.title)
        flipper.addView(ImageView(this).apply {
            setImageBitmap(bitmap)
            // Fill the frame edge to edge; a mismatched aspect ratio is cropped.
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = label.ifBlank { getString(R.string.banner_cd) }
            setOnClickListener { if (banner.link.isNotBlank()) openBannerLink(banner.link) }
            setOnTouchListener(MainActivity.BannerSwipeListener(flipper))
        })
        dots.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams((6 * density).toInt(), (6 * density).toInt())
                .apply { marginEnd = (5 * density).toInt() }
            setBackgroundResource(R.drawable.banner_dot)
            // Only banner index 0 gets a full dot, so if it was skipped every dot starts dim.
            alpha = if (index == 0) 1f else 0.4f
        })
    }
    // Fades and rotation apply only when more than one slide loaded.
    if (flipper.childCount > 1) {
        flipper.setInAnimation(this, android.R.anim.fade_in)
        flipper.setOutAnimation(this, android.R.anim.fade_out)
        flipper.startFlipping()
    }
    container.isVisible = true
}
