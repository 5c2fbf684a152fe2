/*
 * Screen that lists recent log files and lets the user share one. onCreate registers a subtitle
 * delegate and a file delegate on the adapter, then creates and starts the presenter, which later
 * calls setLastFiles with the files. Tapping a file shares it through a FileProvider content URI.
 * The delegate's remove callback drops the item from the adapter.
 */
package ru.brivavia.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import java.io.File
import java.net.URLConnection

import kotlinx.android.synthetic.main.activity_debug.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.team.R

class DebugActivity : BaseActivity(), DebugPresenter.View {

    companion object {
        /**
         * The intent carries no extras because the screen loads its own data on start.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, DebugActivity::class.java)
        }
    }

    private lateinit var presenter: DebugPresenter
    private val adapterFiles = DelegationAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        // The list and its delegates are set up before the presenter starts, so they are ready
        // when setLastFiles arrives.
        setupAttachmentFilesRecyclerView()
        presenter = DebugPresenter(this)
        presenter.start()
    }

    override fun setLastFiles(files: ArrayList<Attachment>) {
        // The header and the files go into one adapter list, and the delegates tell them apart.
        adapterFiles.add(SubtitleDelegate.Item("Последние 10 логов"))
        adapterFiles.addAll(files)
        adapterFiles.notifyDataSetChanged()
    }

    private fun setupAttachmentFilesRecyclerView() {
        rvFiles.layoutManager = LinearLayoutManager(this)
        rvFiles.adapter = adapterFiles
        rvFiles.isNestedScrollingEnabled = false
        adapterFiles.delegatesManager
            .addDelegate(SubtitleDelegate(this))
            .addDelegate(
                FileAttachmentDelegate(
                    rvFiles.context,
                    { position: Int ->
                        val attachment = adapterFiles.items[position] as Attachment
                        onFileAttachmentClick(attachment)
                    },
                    false,
                    { position: Int -> adapterFiles.remove(position) }
                )
            )
    }

    private fun onFileAttacehmentClick(file: Attachment) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = URLConnection.guessContentTypeFromName(file.name)
            putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + file.url))
        }
        startActivity(Intent.createChooser(shareIntent, "Share File"))
    }

    private fun onFileAttachmentClick(file: Attachment) {
        val sharedFile =  File(file.url)
        // The attachment url is used as a local path and turned into a content URI by the provider
        // registered under the package name plus ".provider". The read-permission flag lets the
        // receiving app open it.
        val photoURI = FileProvider.getUriForFile(this, this.packageName+".provider", sharedFile)
        val shareIntent = ShareCompat.IntentBuilder
            .from(this)
            .setStream(photoURI)
            .setType("text/html")
            .intent
            .setAction(Intent.ACTION_SEND)
            .setDataAndType(photoURI, "text/html")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(shareIntent)
    }
}
