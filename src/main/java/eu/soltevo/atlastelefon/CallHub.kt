/*
 * The InCallService that the system binds while the phone has calls (as the call companion that
 * Eslikci obtains, or as the default dialer). It keeps the calls known now in cagrilar, in the
 * order they came, registers a Call.Callback on each, and after every change (a call added or
 * removed, a state change of a known call) runs the functions given to dinle: Gorusme uses them to
 * tell the user's call from Atlas's, and Kopru to move its bridge on. Every change is written to
 * the log with Numara's labels and masked numbers; an ended call also with its cause, and an
 * audio-route change with Numara.rota. All of it runs on the main thread, where the system calls
 * an InCallService.
 */
package eu.soltevo.atlastelefon

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/** Telefondaki çağrıların merkezi: sistemin bağladığı InCallService. */
class CallHub : InCallService() {

    companion object {
        /** Şu an bilinen çağrılar, geliş sırasıyla (ana iş parçacığında okunur). */
        val cagrilar = ArrayList<Call>()
        private val dinleyiciler = ArrayList<() -> Unit>()

        /** f her değişiklikten sonra çalışır: çağrı eklendi, kalktı ya da durumu değişti. */
        fun dinle(f: () -> Unit) { dinleyiciler += f }

        // Over a copy, so a listener may register another while the list is walked.
        private fun haber() = dinleyiciler.toList().forEach { it() }

        private fun yaz(c: Call, olay: String) = Gunluk.yaz(
            "ÇAĞRI ${Numara.maske(Numara.cagriNumarasi(c))} $olay: ${Numara.durumAdi(Numara.durum(c))}" +
                if (Numara.durum(c) == Call.STATE_DISCONNECTED) " (${Numara.kapanmaNedeni(c)})" else "")
    }

    private val geriCagri = object : Call.Callback() {
        override fun onStateChanged(c: Call, durum: Int) { yaz(c, "durum"); haber() }
    }

    override fun onCallAdded(c: Call) {
        cagrilar += c
        c.registerCallback(geriCagri)
        yaz(c, "eklendi " + Numara.yetenekler(c))
        haber()
    }

    override fun onCallRemoved(c: Call) {
        c.unregisterCallback(geriCagri)
        cagrilar -= c
        yaz(c, "kalktı")
        haber()
    }

    @Deprecated("InCallService API")
    override fun onCallAudioStateChanged(s: CallAudioState) {
        Gunluk.yaz("ÇAĞRI ses yolu: ${Numara.rota(s.route)}")
    }
}
