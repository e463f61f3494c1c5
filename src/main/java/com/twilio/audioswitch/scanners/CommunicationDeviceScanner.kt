/*
 * Maps a platform AudioDeviceInfo to the library's AudioDevice kind by its type. Bluetooth SCO,
 * A2DP, BLE headset and BLE speaker become a named Bluetooth headset. Wired, wired-headset and USB
 * headsets become a wired headset. The built-in earpiece and speaker map to their own kinds. Any
 * other type gives null.
 */
package com.twilio.audioswitch.scanners

import android.media.AudioDeviceInfo
import android.os.Build
import com.twilio.audioswitch.AudioDevice

internal fun AudioDeviceInfo.toTwilioAudioDevice(): AudioDevice? {
    return when {
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
            AudioDevice.BluetoothHeadset(productName.toString())
        }

        // The BLE type constants exist only from API 31 (S), so the SDK check comes first and
        // short-circuits on older releases.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (
                type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                ) -> {
            AudioDevice.BluetoothHeadset(productName.toString())
        }

        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET -> {
            AudioDevice.WiredHeadset()
        }

        type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> {
            AudioDevice.Earpiece()
        }

        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
            AudioDevice.Speakerphone()
        }

        else -> {
            null
        }
    }
}
