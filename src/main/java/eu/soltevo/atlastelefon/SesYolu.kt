/*
 * Readable audio state for the log. ozet gives one line (the audio mode, the communication device,
 * the output devices, whether music or voice-call streams play, speakerphone) that MainActivity
 * logs as "SES …" for the debug extra "ses"; tur names an AudioDeviceInfo type, used there and in
 * SesKipi's "SES YOLU" lines.
 */
package eu.soltevo.atlastelefon

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Ses durumunu günlük için okunur yazar. */
object SesYolu {
    fun ozet(ctx: Context): String {
        val am = ctx.getSystemService(AudioManager::class.java)!!
        val kip = when (am.mode) {
            AudioManager.MODE_NORMAL -> "NORMAL"
            AudioManager.MODE_RINGTONE -> "RINGTONE"
            AudioManager.MODE_IN_CALL -> "IN_CALL"
            AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
            else -> am.mode.toString()
        }
        // The communication device exists from API 31; older versions show "-".
        val iletisim = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.communicationDevice?.let { tur(it.type) } ?: "yok" else "-"
        val cikislar = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString(", ") { tur(it.type) }
        val konusma = am.activePlaybackConfigurations.any { it.audioAttributes.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION }
        return "kip=$kip iletişim=$iletisim çıkışlar=[$cikislar] müzik=${am.isMusicActive} " +
            "konuşma=$konusma hoparlör=${am.isSpeakerphoneOn}"
    }

    /** AudioDeviceInfo türünün okunur adı; bilinmeyen tür sayısıyla. */
    fun tur(t: Int): String = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "ahize"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "hoparlör"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "kablolu kulaklık (mikrofonlu)"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "kablolu kulaklık"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB aygıtı"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB kulaklık"
        AudioDeviceInfo.TYPE_HEARING_AID -> "işitme cihazı"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE kulaklık"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE hoparlör"
        else -> t.toString()
    }
}
