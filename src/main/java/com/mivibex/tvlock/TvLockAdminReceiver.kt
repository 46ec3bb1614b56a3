package com.mivibex.tvlock

import android.app.admin.DeviceAdminReceiver

/** مستقبِل مسؤول الجهاز الذي تسمّيه أدوات المالك (Kiosk.admin). */
class TvLockAdminReceiver : DeviceAdminReceiver()
