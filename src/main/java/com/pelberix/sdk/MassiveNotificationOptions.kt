package com.pelberix.sdk

/**
 * Used only when the service type is Foreground; with Background it is ignored.
 */
data class MassiveNotificationOptions(
    // info: Provide suitable title
    val notificationTitle: String,

    // info: Provide suitable text
    val notificationText: String,

    /**
     * Drawable for notification icon
     *
     * info: Provide drawable id. If you don't have such an icon, you can use system icon
     *
     * ```
     * android.R.drawable.ic_popup_sync
     * ```
     * this one for instance
     *
     */
    val iconDrawable: Int
)
