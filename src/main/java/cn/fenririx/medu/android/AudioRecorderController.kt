/*
 * Records microphone audio into a temporary AAC file in the cache directory and returns it as
 * Base64 text. start() sets the shared recorder, file and start time. stop() reads them, clears
 * them and deletes the file. release() discards a recording that is still in progress.
 */
package cn.fenririx.medu.android

import android.content.Context
import android.media.MediaRecorder
import android.util.Base64
import java.io.File

internal class AudioRecorderController {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAt: Long = 0L

    fun start(context: Context): Boolean {
        // Dropping any earlier recording first means a repeated start never leaves a recorder or a
        // file behind.
        release()
        val file = runCatching {
            File.createTempFile("medu-recording-", ".m4a", context.cacheDir)
        }.getOrNull() ?: return false
        val mediaRecorder = MediaRecorder()
        val didStart = runCatching {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setAudioEncodingBitRate(128_000)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
            // The fields are set only once start() succeeds, so a failure leaves the controller
            // idle.
            recorder = mediaRecorder
            outputFile = file
            startedAt = System.currentTimeMillis()
            true
        }.getOrDefault(false)
        if (!didStart) {
            runCatching { mediaRecorder.release() }
            file.delete()
            return false
        }
        return true
    }

    fun stop(): RecordedAudio? {
        val currentRecorder = recorder ?: return null
        val currentFile = outputFile ?: return null
        // This is wall-clock time clamped at zero: a start at 1000 and a stop at 4500 gives 3500
        // ms.
        val durationMillis = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        val stopped = runCatching {
            currentRecorder.stop()
            true
        }.getOrDefault(false)
        runCatching { currentRecorder.release() }
        // The state is cleared before the checks below, so the controller is idle even when null
        // is returned.
        recorder = null
        outputFile = null
        startedAt = 0L
        if (!stopped || !currentFile.exists() || currentFile.length() == 0L) {
            currentFile.delete()
            return null
        }
        // NO_WRAP yields one unbroken line, and the file is deleted whether or not reading it
        // succeeds.
        val base64 = runCatching { Base64.encodeToString(currentFile.readBytes(), Base64.NO_WRAP) }.getOrNull()
        currentFile.delete()
        return base64?.let { RecordedAudio(it, "m4a", durationMillis) }
    }

    fun release() {
        runCatching { recorder?.release() }
        recorder = null
        outputFile?.delete()
        outputFile = null
        startedAt = 0L
    }
}
