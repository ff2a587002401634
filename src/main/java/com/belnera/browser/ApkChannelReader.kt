/*
 * Reads a channel code stored in the running app's own APK signing block, with no network access.
 * read caches Found and NoBlock results and retries after Error, and toMap flattens the result
 * into status, code and detail keys. readFromApk tries each known APK path in turn. scan finds the
 * ZIP end-of-central-directory record, follows its central directory offset back to the signing
 * block footer, and walks the block's ID-value pairs until the channel id appears. parseValue then
 * checks the payload.
 */
package com.belnera.browser

import android.content.Context
import android.util.Log
import java.io.RandomAccessFile

/**
 * 安装包渠道码读取器 —— 直接从自己的 APK 里抠 v2 签名块中渠道码字段显示，零联网。
 *
 * 渠道码的指纹：apk 签名块的 ID_VALUE_PAIR 里有一个专用 id = 0x4D475749，
 * value = "MIGUO1" + 1字节长度 + 1~16位渠道码。
 *
 * 实话：只取"签名块里写进去的渠道"，重签名/重打包会丢。
 */
object ApkChannelReader {

    private const val TAG = "ApkChannel"
    /**
     * Compared against each pair's 32-bit little-endian id during the walk in scan.
     */
    private const val CHANNEL_BLOCK_ID = 0x4D475749L
    private const val CHANNEL_MAGIC = "MIGUO1"

    // 读取结果（两种成功态 + 错误，用来区分“未打渠道”和“根本没读到”）
    sealed class ChannelResult {
        data class Found(val code: String) : ChannelResult()      // 渠道码 1~16 位
        data class NoBlock(val detail: String) : ChannelResult()  // 有签名块但没渠道码（官方包/未打渠道）
        data class Error(val detail: String) : ChannelResult()    // 读取过程出错
    }

    /**
     * These 16 ASCII bytes end the signing block and sit just before the central directory.
     */
    private const val SIG_BLOCK_MAGIC = "APK Sig Block 42"

    /**
     * Volatile so a stored result is seen by other threads; concurrent first calls may each scan
     * the file before one of them stores a result.
     */
    @Volatile private var cached: ChannelResult? = null

    /** 读取安装包渠道码（线程安全；Found/NoBlock 结果缓存，Error 每次重试）。 */
    fun read(context: Context): ChannelResult {
        // Error is never cached, so a failed read is retried on the next call.
        cached?.let { if (it !is ChannelResult.Error) return it }
        val result = runCatching { readFromApk(context) }
            .getOrElse { ChannelResult.Error("${it.javaClass.simpleName}: ${it.message}") }
        Log.i(TAG, "安装包渠道码读取结果 = $result")
        if (result !is ChannelResult.Error) cached = result
        return result
    }

    /** 返回 Map。NoBlock/Error 的 detail 会带上失败原因。 */
    fun toMap(context: Context): Map<String, Any?> = when (val r = read(context)) {
        is ChannelResult.Found -> mapOf("status" to "found", "code" to r.code, "detail" to "")
        is ChannelResult.NoBlock -> mapOf("status" to "none", "code" to null, "detail" to r.detail)
        is ChannelResult.Error -> mapOf("status" to "error", "code" to null, "detail" to r.detail)
    }

    // 在所有候选路径里找渠道码，得到 Found 或 NoBlock 就停，否则返回最后一个错误
    private fun readFromApk(context: Context): ChannelResult {
        val candidates = mutableListOf<String>()
        // Each lookup is wrapped so one failing accessor does not stop the others; the order sets
        // which file is scanned first.
        runCatching { context.applicationInfo?.sourceDir }.getOrNull()?.let { candidates.add(it) }
        runCatching { context.packageCodePath }.getOrNull()?.let { candidates.add(it) }
        runCatching { context.applicationInfo?.publicSourceDir }.getOrNull()?.let { candidates.add(it) }

        // distinct stops the same file from being scanned twice when these paths coincide.
        val paths = candidates.distinct().filter { it.isNotBlank() }
        if (paths.isEmpty()) return ChannelResult.Error("拿不到安装包路径")

        var lastError: String? = null
        for (path in paths) {
            try {
                val r = scan(path)
                if (r is ChannelResult.Found) return r
                if (r is ChannelResult.NoBlock) return r  // 明确没渠道码，不必再试别的路径
                if (r is ChannelResult.Error) lastError = r.detail
            } catch (t: Throwable) {
                lastError = "scan($path) ${t.javaClass.simpleName}: ${t.message}"
            }
        }
        // Reached only when every path gave an Error or threw; the last failure's detail is
        // reported.
        return ChannelResult.Error(lastError ?: "未知原因")
    }

    private fun scan(apkPath: String): ChannelResult {
        RandomAccessFile(apkPath, "r").use {
            val fileLen = it.length()
            // 22 bytes is an end-of-central-directory record with an empty comment, the smallest
            // possible tail.
            if (fileLen < 22) return ChannelResult.Error("文件太小 len=$fileLen")

            // 读取文件尾部（EOCD 22 字节 + 最长 65535 字节注释）
            val tailLen = minOf(fileLen, 65_557L).toInt()
            // At most 65557 bytes: the 22-byte record plus the largest 16-bit comment length;
            // shorter files are read whole.
            val tail = ByteArray(tailLen)
            it.seek(fileLen - tailLen)
            it.readFully(tail)

            val eocd = findEocd(tail) ?: return ChannelResult.Error("未找到 EOCD（len=$fileLen）")
            val cdOffset = readUInt32LE(tail, eocd + 16)  // 中央目录起始偏移

            // cdOffset 已是绝对偏移（EOCD 里 cdOffset 是相对文件开始的）
            if (cdOffset <= 0 || cdOffset > fileLen || cdOffset < 24) {
                return ChannelResult.Error("中央目录偏移异常 cdOffset=$cdOffset fileLen=$fileLen")
            }

            // 中央目录前 16 字节应是 v2 签名块末尾 magic
            val magicBuf = ByteArray(16)
            it.seek(cdOffset - 16)
            it.readFully(magicBuf)
            if (!magicBuf.contentEquals(SIG_BLOCK_MAGIC.toByteArray(Charsets.US_ASCII)))
                return ChannelResult.NoBlock("签名块 magic 不匹配（可能被重签名/重打包）")

            // 签名块头：[后续长度8][...块][尾长度8][magic16]；块总大小 = 尾长度字段值(blockSize) + 8（尾长度自身8字节）
            val blockSizeBuf = ByteArray(8)
            // This size field is the 8 bytes before the magic; its value counts the pairs, this
            // field and the magic, but not the leading size field.
            it.seek(cdOffset - 24)
            it.readFully(blockSizeBuf)
            val blockSize = readUInt64LE(blockSizeBuf, 0)
            // Example: cdOffset 100000 and blockSize 4096 give blockStart 95896, so pairs run from
            // 95904 up to the footer size field at 99976.
            val blockStart = cdOffset - (blockSize + 8)
            if (blockStart < 0 || blockStart >= cdOffset)
                return ChannelResult.Error("签名块尺寸异常 blockSize=$blockSize")

            // 遍历 ID_VALUE_PAIR（紧挨块头，到尾长度字段之前）
            val kvBuf = ByteArray(12)
            var pos = blockStart + 8
            val idsFound = StringBuilder()
            // A pair needs 12 readable bytes, an 8-byte length plus a 4-byte id, before the footer
            // size field.
            while (pos + 12 <= cdOffset - 24) {
                it.seek(pos)
                it.readFully(kvBuf)
                val pairLen = readUInt64LE(kvBuf, 0)
                // pairLen counts the id and value but not its own 8 bytes, so it must be at least
                // 4.
                if (pairLen < 4 || pos + 8 + pairLen > cdOffset - 24) // 长度超出块剩余区域 → 格式越界
                    return ChannelResult.Error("对长度越界 pairLen=$pairLen pos=$pos end=${cdOffset - 24}")
                val id = readUInt32LE(kvBuf, 8)
                idsFound.append("%08x,".format(id))
                if (id == CHANNEL_BLOCK_ID) {
                    val valueLen = (pairLen - 4).toInt()
                    if (valueLen < 1 + CHANNEL_MAGIC.length) return ChannelResult.Error("渠道块 value 过短 len=$valueLen")
                    val value = ByteArray(valueLen)
                    // The file pointer already sits at pos + 12 after the length and id were read,
                    // so this reads the value bytes.
                    it.readFully(value)
                    val code = parseValue(value)
                    return if (code != null) ChannelResult.Found(code)
                    else ChannelResult.Error("渠道块内容无法解析 len=$valueLen")
                }
                // A pair with pairLen 20 advances pos by 28.
                pos += 8 + pairLen
            }
            return ChannelResult.NoBlock("块内无渠道码，已有块 id=[$idsFound]")
        }
    }

    // value = "MIGUO1" + 1字节长度 + ASCII 负载
    private fun parseValue(v: ByteArray): String? {
        val magic = CHANNEL_MAGIC.toByteArray(Charsets.US_ASCII)
        if (v.size < magic.size + 1) return null
        for (i in magic.indices) if (v[i] != magic[i]) return null
        // Masked to 0..255 so a length byte above 127 is not read as negative.
        val payloadLen = v[magic.size].toInt() and 0xFF
        // Example: for a 10-byte value with length byte 3, the payload is bytes 7 to 9; a length
        // byte of 4 would overrun, so the result is null.
        if (payloadLen <= 0 || magic.size + 1 + payloadLen > v.size) return null
        val payload = String(v, magic.size + 1, payloadLen, Charsets.US_ASCII).trim()
        // After trimming, only 1 to 16 letters or digits are accepted; otherwise null, which scan
        // reports as Error.
        return if (payload.isNotEmpty() && payload.length <= 16 && payload.all { c -> c.isLetterOrDigit() }) payload else null
    }

    // 从后向前找 EOCD（[50 4B 05 06]），返回其在 tail 中的偏移
    private fun findEocd(buf: ByteArray): Int? {
        // EOCD 固定部分 22 字节，评论长度 ≤ 65535；从后往前扫
        val limit = buf.size - 22
        // Scans backwards so the record nearest the file end is tried first; limit keeps i + 21
        // inside the buffer.
        for (i in limit downTo 0) {
            if (buf[i].toInt() == 0x50 && buf[i + 1].toInt() == 0x4B &&
                buf[i + 2].toInt() == 0x05 && buf[i + 3].toInt() == 0x06
            ) {
                // 评论长度校验
                val commentLen = (buf[i + 20].toInt() and 0xFF) or
                    ((buf[i + 21].toInt() and 0xFF) shl 8)
                // A match counts only if its comment length ends the record exactly at the buffer
                // end, which rejects the signature bytes when they appear inside comment data.
                // Example: a 100-byte tail with no comment accepts i = 78.
                if (i + 22 + commentLen == buf.size) return i // 初步校验通过
            }
        }
        return null
    }

    /**
     * Joins four bytes low byte first, masking each byte so the value stays unsigned in a Long.
     */
    private fun readUInt32LE(b: ByteArray, off: Int): Long =
        (b[off].toLong() and 0xFF) or
            ((b[off + 1].toLong() and 0xFF) shl 8) or
            ((b[off + 2].toLong() and 0xFF) shl 16) or
            ((b[off + 3].toLong() and 0xFF) shl 24)

    private fun readUInt64LE(b: ByteArray, off: Int): Long {
        var r = 0L
        // Starts at the highest byte and shifts left each step, so byte off+7 becomes the most
        // significant.
        for (i in 7 downTo 0) r = (r shl 8) or (b[off + i].toLong() and 0xFF)
        return r
    }
}
