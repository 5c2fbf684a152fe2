/*
 * Hands a list of docs to the data source to be stored as loaded in fullscreen; Params only wraps
 * that list.
 */
package ru.brivavia.group

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.files.Doc

class SaveLoadedDocsInFullscreen(
        private val groupsDataSource: GroupsDataSource
) : CompletableUseCase<SaveLoadedDocsInFullscreen.Params>() {
    override fun execute(params: Params): Completable {
        return groupsDataSource.saveLoadedDocsInFullscreen(params.docs)
    }

    class Params(val docs: List<Doc>)
}
