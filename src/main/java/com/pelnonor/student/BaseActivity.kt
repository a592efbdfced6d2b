/*
 * Applies the font scale stored in Prefs to every subclass activity by attaching a copied
 * configuration context.
 */
package com.pelnonor.student

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

/**
 * 按 Prefs.fontScale 调整所有 Activity 的字体缩放；读取失败时按 1 处理。
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val scale = runCatching { Prefs.fontScale }.getOrDefault(1f)
        // A scale of exactly 1 keeps the original context, so no extra configuration context is
        // made.
        if (scale == 1f) {
            super.attachBaseContext(newBase)
            return
        }
        val cfg = Configuration(newBase.resources.configuration)
        cfg.fontScale = scale
        val ctx = newBase.createConfigurationContext(cfg)
        super.attachBaseContext(ctx)
    }
}
