/*
 * Dumps the current logcat buffer into a new text file in the app's Logs folder, after deleting
 * every file already there. The companion holds the shared writer and a list of the last ten
 * messages, which createLog and FileLoggingTree both check to decide whether a line is new.
 * createLog must run before addToList or writeMessage, because fileWriter is lateinit and stays
 * unset until then.
 */
package ru.brivavia.utils

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Date
import ru.brivavia.MainApp
import timber.log.Timber

class DeviceLogsManager {

    companion object {

        const val timberPrefix = "Timber logged: "

        lateinit var fileWriter: BufferedWriter

        private var lastEntriesList = arrayListOf<String>()

        private fun shiftArray() {
            // Keeps only the newest ten entries, so adding an eleventh drops the oldest.
            lastEntriesList = lastEntriesList.takeLast(10).toCollection(ArrayList())
        }

        fun isMessageInList(line: String): Boolean = lastEntriesList.contains(line)

        fun addToList(message: String) {
            lastEntriesList.add(message)
            shiftArray()
            writeMessage(message)
        }

        fun writeMessage(line: String) {
            fileWriter.write(line + "\n")
        }
    }

    fun createLog() {
        try {
            val dir = File(MainApp.instance.filesDir, "Logs")
            dir.mkdirs()

            removePreviousLogs(dir)

            val outputFile = File(dir, "logcat__" + Date() + ".txt")
            outputFile.createNewFile()
            Log.i("Logging to file", outputFile.absolutePath)

            // With -d, logcat prints the buffer and exits, so readLine eventually returns null and
            // the loop ends.
            val process = Runtime.getRuntime().exec("logcat -d")
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )

            fileWriter = BufferedWriter(FileWriter(outputFile))

            var line = bufferedReader.readLine()
            var shouldLoop = true
            while (shouldLoop)
                if (line != null) {
                    // A line not among the recent messages is also sent through Timber, so planted
                    // trees receive it too.
                    if (!isMessageInList(line)) {
                        Timber.i(line)
                    }
                    writeMessage(line)
                    line = bufferedReader.readLine()
                } else
                    shouldLoop = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removePreviousLogs(dir: File) {
        dir.list().forEach {
            File(dir, it).delete()
        }
    }
}
