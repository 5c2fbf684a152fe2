/*
 * Shows the documents of a group or of a folder as a paged list, with pull-to-refresh, downloads
 * that wait for storage permission, and a fullscreen viewer for images. GroupDocsPresenter loads
 * data and calls back through the View methods here, such as showMoreDocs, showError, openFolder,
 * openWiki, downloadFile and openDocsFullscreen. onCreate builds the adapter and the attachment
 * router. onViewCreated rebuilds the adapter with the docs already loaded, and creates and starts
 * a presenter only when that list is empty. The adapter items and the presenter's loadMoreUrl and
 * isNoMoreData make up the paging state that the list, refresh and fullscreen flows all share.
 */
package ru.brivavia.group.docs

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.fragment_group_docs.*
import org.jetbrains.anko.toast
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.fullscreenimage.docs.FullscreenDocsActivity
import ru.brivavia.group.docs.delegates.GroupFileDelegate
import ru.brivavia.group.docs.delegates.GroupFolderDelegate
import ru.brivavia.group.docs.delegates.GroupWikiDelegate
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.utils.ThemeManager
import ru.team.R
import java.io.File

/**
 * PermissionsDispatcher generates needsDownloadFileWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from the annotated methods in this class.
 */
@RuntimePermissions
class GroupDocsFragment : BaseFragment(), LoadState, GroupDocsPresenter.View {

	companion object {
		private const val EXTRA_GROUP_ID = "ru.team.extra.EXTRA_GROUP_ID"
		private const val EXTRA_FOLDER_ID = "ru.team.extra.EXTRA_FOLDER_ID"
		private const val REQUEST_OPEN_FULLSCREEN = 99
		private const val VIEW_STATE_IS_PRIVATE_GROUP = "state_is_private_group"
		private const val EXTRA_NEED_HIDE = "ru.team.extra.EXTRA_NEED_HIDE"

		/**
		 * When hideFragment is true, the private-group state is shown and nothing is loaded.
		 */
		fun ofGroup(groupId: Long, hideFragment: Boolean): GroupDocsFragment {
			return GroupDocsFragment().apply {
				arguments = Bundle().apply {
					putLong(EXTRA_GROUP_ID, groupId)
					putBoolean(EXTRA_NEED_HIDE, hideFragment)
				}
			}
		}

		/**
		 * Has no EXTRA_NEED_HIDE or EXTRA_GROUP_ID, so onViewCreated reads needHide as false and
		 * groupId as null.
		 */
		fun ofFolder(folderId: Long): GroupDocsFragment {
			return GroupDocsFragment().apply {
				arguments = Bundle().apply { putLong(EXTRA_FOLDER_ID, folderId) }
			}
		}
	}

	override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
	override val mainView: View
		get() = vgRoot

	private lateinit var paginationListener: InfiniteScrollListener
	private lateinit var presenter: GroupDocsPresenter
	private lateinit var adapter: DelegationAdapter
	private lateinit var attachmentRouter: AttachmentRouter
	private var progressDialog: ProgressDialog? = null

	override lateinit var tvErrorMessage: TextView

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? = inflater.inflate(R.layout.fragment_group_docs, container, false)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The instance survives configuration changes, so the loaded docs are kept and carried
		// into the adapter rebuilt for each view; onViewCreated relies on this to skip reloading.
		retainInstance = true
		initRVOnCreate()
		Amplitude.getInstance().logEvent("Opened GroupDocs")

		// Every attachment the router hands over goes through the storage permission check before
		// download; the first lambda argument is ignored.
		attachmentRouter = AttachmentRouter { _, attachment -> needsDownloadFileWithPermissionCheck(attachment) }
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		srlDocs.setColorSchemeResources(ThemeManager.accentColor)
		initCrossFadeAnimator()
		addLoadAndErrorViews(this, requireActivity())
		viewCrossFadeAnimator.addState(VIEW_STATE_IS_PRIVATE_GROUP, vgPrivateState)

		initRVOnViewCreated()

		// A missing key falls back to false or null, so the presenter receives only the id set by
		// the factory used.
		val needHide = if (requireArguments().containsKey(EXTRA_NEED_HIDE)) {
			requireArguments().getBoolean(EXTRA_NEED_HIDE)
		} else {
			false
		}

		val groupId = if (requireArguments().containsKey(EXTRA_GROUP_ID)) {
			requireArguments().getLong(EXTRA_GROUP_ID)
		} else {
			null
		}

		val folderId = if (requireArguments().containsKey(EXTRA_FOLDER_ID)) {
			requireArguments().getLong(EXTRA_FOLDER_ID)
		} else {
			null
		}

		// A non-empty adapter means the instance was retained with loaded docs, so the existing
		// presenter is kept and no reload happens.
		if (adapter.isEmpty()) {
			presenter = GroupDocsPresenter(
				view = this,
				getLoadedDocsInFullscreen = Injection.provideGetLoadedDocsInFullscreen(requireActivity()),
				getGroupDocs = Injection.provideGetDocs(requireActivity()),
				uiScheduler = Injection.uiScheduler,
				downloadFile = Injection.provideDownloadFile(requireActivity()),
				groupId = groupId
				, folderId = folderId
			)
			if (needHide) {
				switchTo(VIEW_STATE_IS_PRIVATE_GROUP)
			} else {

				switchToLoad(true)
				presenter.start()
			}
		}
		// The refresh listener is attached in both branches, including the private-group state.
		setListeners()
	}

	private fun initRVOnCreate() {
		adapter = DelegationAdapter().apply {
			delegatesManager
				.addDelegate(GroupFolderDelegate(requireActivity()) {
					// The click index is an adapter position, and folder, file and wiki rows are
					// expected to hold a Doc there.
					presenter.onDocClick(adapter.items[it] as Doc)
				})
				.addDelegate(GroupFileDelegate(requireActivity()) {
					presenter.onDocClick(adapter.items[it] as Doc)
				})
				.addDelegate(GroupWikiDelegate(requireActivity()) {
					presenter.onDocClick(adapter.items[it] as Doc)
				})
				.addDelegate(LoadMoreDelegate())
		}
	}

	private fun initRVOnViewCreated() {
		// Delegates hold the current activity, so the adapter is rebuilt for each view with the loaded docs.
		val docs = getDocsFromAdapter()
		initRVOnCreate()
		adapter.addAll(docs)
		with(rvDocs) {
			layoutManager = LinearLayoutManager(requireActivity())
			(itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
		}
		rvDocs.adapter = adapter

		paginationListener = InfiniteScrollListener(rvDocs, adapter) {
			// findLast returns the last Doc or null, so the test passes only once at least one Doc
			// is loaded, which keeps paging from firing before the first page.
			if (adapter.items.findLast { it is Doc } is Doc) {
				paginationListener.hideProgressIndicator()
				paginationListener.showProgressIndicator()
				presenter.loadDocs()
			}
		}

		rvDocs.addOnScrollListener(paginationListener)
	}

	private fun setListeners() {
		srlDocs.setOnRefreshListener { presenter.reloadDocs() }
	}

	override fun openFolder(folderId: Long, title: String) {
		startActivity(GroupFolderActivity.createIntent(requireActivity(), folderId, title))
	}

	/**
	 * Runs only after the generated wrapper confirms the permission; an attachment without a url
	 * is dropped silently.
	 */
	@NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun needsDownloadFile(file: Attachment) {
		val url = file.url ?: return

		requireActivity().toast(getString(R.string.file_download_added_queue, file.name))

		presenter.downloadFile(url, file.name)
	}

	@OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun onDeniedForFileRead() {
		requireActivity().toast(R.string.group_docs_alert_permission_explanation_storage)
	}

	/**
	 * Runs when the user has blocked the prompt, so the dialog offers the app settings screen
	 * instead of asking again.
	 */
	@OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	fun onNeverForFileRead() {
		AlertDialog.Builder(requireActivity())
			.setMessage(getString(R.string.group_docs_alert_permission_explanation_storage))
			.setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
				ContextUtils.openAppSettings(requireContext())
			}
			.setCancelable(true)
			.show()
	}

	/**
	 * Goes through attachmentRouter, which sends the file into the permission-checked download.
	 */
	override fun downloadFile(file: Attachment) {
		Amplitude.getInstance().logEvent("GroupDocs: clicked on download")

		attachmentRouter.process(requireContext(), file)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Passes the result to the generated dispatcher, which calls needsDownloadFile,
		// onDeniedForFileRead or onNeverForFileRead.
		onRequestPermissionsResult(requestCode, grantResults)
	}

	override fun openWiki(wiki: AttachedWikiesShort) {
		Amplitude.getInstance().logEvent("GroupDocs: clicked on wiki")
		startActivity(WikiActivity.createIntent(requireActivity(), wiki.id, wiki.name))
	}

	override fun openDocsFullscreen(openedImage: Attachment) {
		// Keeps only FILE docs that carry an image. Such docs are expected to have a non-null
		// file, and each image a urlLarge.
		val images = adapter.items.filterIsInstance<Doc>().filter { it.documentType == DocumentType.FILE }.mapNotNull {
			val file = it.file!!
			val image = file.image
			if (image != null) {
				FullscreenData(image.urlLarge!!, image.urlSmall, file.id, file.name)
			} else {
				null
			}
		}

		// For docs [A with image, B without, C with image], opening C gives images [A, C] and
		// index 1; an id with no match gives -1.
		val currentIndex = images.indexOf(images.firstOrNull { it.fileId == openedImage.id })


		// loadMoreUrl is passed so the viewer can page further; what it loaded comes back in
		// onActivityResult.
		startActivityForResult(
			FullscreenDocsActivity.createIntent(requireContext(), images, currentIndex, presenter.loadMoreUrl),
			REQUEST_OPEN_FULLSCREEN
		)
	}

	/**
	 * The content URI uses the authority packageName + ".provider", and an empty string is passed
	 * as the share text.
	 */
	override fun onFileFromBitmapCreated(file: File) {
		SharingUtils.sharingTextAndImage(
			requireActivity(),
			"",
			FileProvider.getUriForFile(requireActivity(), requireActivity().packageName + ".provider", file)
		)
	}

	/**
	 * Serves the first page, later pages and refreshes. While the refresh spinner is on, the list
	 * and paging state are cleared first, so the new page replaces the old docs instead of being
	 * appended to them.
	 */
	override fun showMoreDocs(docs: List<Doc>) {
		Amplitude.getInstance().logEvent("GroupDocs: more docs")


		paginationListener.hideProgressIndicator()
		if (srlDocs.isRefreshing) {
			srlDocs.isRefreshing = false
			paginationListener.resetState()
			adapter.clear()
		}
		adapter.addAll(docs)
		switchToMain()
	}

	override fun onDestroyView() {
		// The presenter is stopped before its view goes away; a retained instance with docs reuses
		// it in the next onViewCreated.
		presenter.stop()
		super.onDestroyView()
	}

	/**
	 * Clears the list and paging state so the reloaded first page starts from an empty adapter.
	 */
	override fun reloadAction() {
		switchToLoad()
		paginationListener.resetState()
		adapter.clear()
		presenter.reloadDocs()
	}

	override fun showError(message: String?) {
		tvErrorMessage.text = message
		switchToError()
	}

	/**
	 * Indeterminate, and cannot be cancelled by the user.
	 */
	override fun showLoadingDialog() {
		progressDialog = ProgressDialog.show(
			activity, null, getString(ru.brivavia.R.string.data_loading_message),
			true, false
		)
	}

	override fun dismissLoadingDialog() {
		progressDialog?.dismiss()
		// Cleared so a later dismiss does nothing.
		progressDialog = null
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Any result other than RESULT_OK is ignored.
		if (resultCode == Activity.RESULT_OK) {
			// The checks compare with true so that a missing extra or null data counts as false.
			if (requestCode == REQUEST_OPEN_FULLSCREEN && adapter.items.isNotEmpty() &&
				FullscreenDocsActivity.unpackNewDocsLoaded(data) == true
			) {
				// Copying the paging state from the viewer lets list scrolling continue from where
				// fullscreen paging stopped.
				presenter.isNoMoreData = FullscreenDocsActivity.unpackIsNoMoreData(data) == true
				presenter.loadMoreUrl = FullscreenDocsActivity.unpackLoadMoreUrl(data)
				paginationListener.resetState()
				presenter.getLoadedDocsInFullscreen(getDocsFromAdapter())
			}
		} else {
			return
		}
	}

	/**
	 * Leaves out the load-more row, so only real docs are reused or sent to the presenter.
	 */
	private fun getDocsFromAdapter(): List<Doc> {
		return adapter.items.filterIsInstance<Doc>()
	}
}
