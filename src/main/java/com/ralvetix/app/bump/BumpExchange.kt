package com.ralvetix.app.bump

/**
 * One armed exchange: the local invite to hand over and where the peer's (or a refusal) goes.
 * The companion holds the APDU framing both sides speak: SELECT answers the invite length as two
 * big-endian bytes; 0x10 reads a chunk of at most 224 bytes at the offset in P1-P2; 0x20 writes a
 * chunk at that offset; 0x30 commits the total size given in P1-P2.
 */
class BumpExchange(
    val local: BumpInvite,
    val onReject: (Exception) -> Unit,
    val onReceive: (BumpInvite) -> Unit,
) {
    companion object {
        /** AID F0415243485942554D50, as in res/xml/bump_apdu_service.xml. */
        private val AID = byteArrayOf(0xF0.toByte(), 0x41, 0x52, 0x43, 0x48, 0x59, 0x42, 0x55, 0x4D, 0x50)
        val SELECT: ByteArray = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00)
        val OK: ByteArray = byteArrayOf(0x90.toByte(), 0x00)

        /** Checks the 90 00 status word and returns what precedes it; anything else throws. */
        fun payload(response: ByteArray): ByteArray {
            val n = response.size
            check(n >= 2 && response[n - 2] == OK[0] && response[n - 1] == OK[1]) { "NFC peer refused the exchange" }
            return response.copyOfRange(0, n - 2)
        }

        /** CLA 80, INS, offset (or total size) as P1-P2, then Lc and data, or Le 00 when there is none. */
        fun command(ins: Int, offset: Int, data: ByteArray = ByteArray(0)): ByteArray {
            val header = byteArrayOf(0x80.toByte(), ins.toByte(), (offset shr 8).toByte(), offset.toByte())
            return if (data.isEmpty()) header + byteArrayOf(0x00) else header + byteArrayOf(data.size.toByte()) + data
        }
    }
}
