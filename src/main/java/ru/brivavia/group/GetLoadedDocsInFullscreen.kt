/*
 * Exposes the data source's list of docs loaded in fullscreen as a single-result use case whose
 * params argument is ignored, so null is accepted.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.files.Doc

class GetLoadedDocsInFullscreen constructor(private val groupsDataSource: GroupsDataSource) : SingleUseCase<List<Doc>, Void?>() {
    override fun execute(params: Void?): Single<List<Doc>> =
            groupsDataSource.getLoadedDocsInFullscreen()
}
