/*
 * Carries the service type and optional notification settings used when the client initializes.
 */
package com.pelberix.sdk

/**
 * Notification options take effect only when serviceType is Foreground; the defaults give a
 * background service with no notification.
 */
data class MassiveOptions(
    val serviceType: MassiveServiceType = MassiveServiceType.Background,
    val notificationOptions: MassiveNotificationOptions? = null
)
