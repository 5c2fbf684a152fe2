/*
 * Checks and uploads the parts of a text message before it is sent. Validation returns a
 * Completable that fails when there is neither text nor a file id. Upload sends all of the
 * message's file paths as one batch. If the upload fails, the path list is pruned in place and the
 * original error is passed on.
 */
package ru.brivavia.chat.chats.single.future

import android.text.TextUtils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function

import java.io.File

import ru.brivavia.chat.chats.single.future.message.InvalidFutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.files.FileInfo
import ru.brivavia.files.UploadFiles
import ru.brivavia.messenger.message.MessageFiles

import timber.log.Timber

class SendMessageHelper(private val uploadFiles: UploadFiles) {

  fun validateMessage(futureMessage: TextFutureMessage, fileIds: List<String> = emptyList()) : Completable {
    return Completable.fromAction {
      // For example, empty text with no file ids fails with InvalidFutureMessage, while empty text
      // with one file id completes.
      if (TextUtils.isEmpty(futureMessage.text) && fileIds.isEmpty()) throw InvalidFutureMessage()
    }
  }

  fun uploadFiles(message: TextFutureMessage): Single<List<FileInfo>> {
    Timber.i("Uploading messages: ${message.filePaths}")

    return uploadFiles.execute(UploadFiles.Params(getAttachedFiles(message), true))
            .onErrorResumeNext(Function { error ->
              removeIncorrectPaths(message)
              // Because the error is re-emitted unchanged, a retry sees only the remaining paths.
              Single.error<List<FileInfo>>(error)
            })
  }

  private fun getAttachedFiles(message: TextFutureMessage): MessageFiles = message.filePaths.toMessageFiles()

  // Drops paths that point to missing or empty files
  private fun removeIncorrectPaths(message: TextFutureMessage) = run {
    // This edits the message's own list, so filePaths must really be an ArrayList or the cast
    // throws.
    val iterator = (message.filePaths as ArrayList<String>).iterator()
    while (iterator.hasNext()) {
      val path = iterator.next()
      val file = File(path)
      if(!file.exists() or (file.length() == 0L)) iterator.remove()
    }
  }

}
