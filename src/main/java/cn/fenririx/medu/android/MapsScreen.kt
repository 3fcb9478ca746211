/*
 * Shows the selected project's cognitive maps as a list, or one map's detail once it is opened,
 * along with the dialogs for creating, editing and deleting maps. Four state holders drive the
 * screen: openMapId chooses between list and detail, a Boolean flag shows the create dialog, and
 * two nullable map ids choose the map whose editor or delete confirm is shown. Each dialog looks
 * its map up in the project again on every composition, so a dialog whose map has left the project
 * stops showing. Changes go through MeduRootViewModel, and the screen clears its own state only
 * after making that call.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cn.fenririx.medu.android.data.AppLanguage
import cn.fenririx.medu.android.data.AppPersistedState
import cn.fenririx.medu.android.data.CognitiveMap
import cn.fenririx.medu.android.data.KnowledgeMapKind
import cn.fenririx.medu.android.data.LearningProject
import cn.fenririx.medu.android.ui.MeduRootViewModel

/**
 * A map id shows the editor dialog for that map; null closes it.
 */
internal fun setEditingMapId(state: MutableState<String?>, mapId: String?) {
    state.value = mapId
}

/**
 * A map id shows the delete confirm for that map; null closes it.
 */
internal fun setDeletingMapId(state: MutableState<String?>, mapId: String?) {
    state.value = mapId
}

/** The Maps tab: the selected project's maps, or the open map's detail. */
@Composable
internal fun MapsScreen(
    appState: AppPersistedState,
    selectedProject: LearningProject?,
    language: AppLanguage,
    viewModel: MeduRootViewModel,
) {
    // These three dialog targets use plain remember and reset when the activity is recreated,
    // while openMapId uses rememberSaveable and survives.
    val showCreateMap = remember { MapsScreenShowCreateMapInit() }
    val editingMapId = remember { MapsScreenEditingMapIdInit() }
    val deletingMapId = remember { MapsScreenDeletingMapIdInit() }
    var openMapId by rememberSaveable { mutableStateOf<String?>(null) }

    // Returning here also skips the dialogs below, so no editor or confirm shows without a
    // project, even if its state is still set.
    if (selectedProject == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(language.text("先创建或选择一个学习项目。", "Create or select a learning project first."), color = MutedText)
        }
        return
    }
    val project = selectedProject
    // Null when openMapId names no map of this project, for example after switching projects or
    // deleting the map; the list then shows instead of the detail.
    val openMap = project.cognitiveMaps.firstOrNull { it.id == openMapId }
    if (openMap != null) {
        MapDetail(
            project = project,
            map = openMap,
            language = language,
            viewModel = viewModel,
            onBack = { openMapId = null },
            onEditMap = MapsScreenEditMapAction(openMap, editingMapId),
            onDeleteMap = MapsScreenDeleteMapAction(openMap, deletingMapId),
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The create button is always the first item, above the empty hint.
            item {
                Button(onClick = { showCreateMap.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(language.text("新建图谱", "New Map"))
                }
            }
            if (project.cognitiveMaps.isEmpty()) {
                item {
                    Text(language.text("还没有认知图谱。", "No cognitive maps yet."), color = MutedText)
                }
            }
            // Lazy list keys must be unique; keying by map id keeps each card's state attached to
            // its map when the list changes.
            items(project.cognitiveMaps, key = { it.id }) { map ->
                val nodeCount = project.cognitiveNodes.count { it.mapId == map.id }
                // The node count scans all of the project's nodes for each card: with 5 nodes
                // whose mapId equals this map's id, the subtitle reads "5 nodes" in English.
                SectionCard(title = map.title) {
                    Text(
                        "${map.kind.localized(language)} · ${language.text("$nodeCount 个节点", "$nodeCount nodes")}",
                        color = MutedText,
                    )
                    // Open only sets openMapId, so the next composition takes the detail branch
                    // above.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { openMapId = map.id }) { Text(language.text("打开", "Open")) }
                        TextButton(onClick = MapsScreenEditMapAction(map, editingMapId)) { MapDetailEditMapLabel(language)() }
                        TextButton(onClick = MapsScreenDeleteMapAction(map, deletingMapId)) { DeleteMapLabel(language) }
                    }
                }
            }
        }
    }

    // Placed after the list so the dialog draws over it; saving creates the map first and then
    // closes the dialog.
    if (showCreateMap.value) {
        MapEditorDialog(
            map = null,
            language = language,
            onDismiss = { showCreateMap.value = false },
            onSave = { title, kind ->
                viewModel.createMap(project.id, title, kind)
                showCreateMap.value = false
            },
        )
    }
    // The edit dialog shows only while editingMapId matches a map in this project.
    project.cognitiveMaps.firstOrNull { it.id == editingMapId.value }?.let { map ->
        MapEditorDialog(
            map = map,
            language = language,
            onDismiss = { setEditingMapId(editingMapId, null) },
            onSave = { title, kind ->
                viewModel.renameMap(project.id, map.id, title, kind)
                setEditingMapId(editingMapId, null)
            },
        )
    }
    // After the delete call, openMapId is cleared if it pointed at this map, so the saved state
    // does not keep the id of a removed map.
    project.cognitiveMaps.firstOrNull { it.id == deletingMapId.value }?.let { map ->
        AlertDialog(
            onDismissRequest = { setDeletingMapId(deletingMapId, null) },
            title = { DeleteMapLabel(language) },
            text = { Text(language.text("删除“${map.title}”及其所有节点？", "Delete \"${map.title}\" and all its nodes?")) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteMap(project.id, map.id)
                    if (openMapId == map.id) openMapId = null
                    setDeletingMapId(deletingMapId, null)
                }, content = MapDetailDeleteLabel(language))
            },
            dismissButton = {
                TextButton(onClick = { setDeletingMapId(deletingMapId, null) }, content = MapDetailCancelLabel(language))
            },
        )
    }
}

/** Create (map == null) or edit a map's title and kind. */
@Composable
private fun MapEditorDialog(
    map: CognitiveMap?,
    language: AppLanguage,
    onDismiss: () -> Unit,
    onSave: (String, KnowledgeMapKind) -> Unit,
) {
    // Seeded once from the edited map's title, or empty for a new map; later changes to map do not
    // reset it, and rememberSaveable keeps typed text across recreation.
    var title by rememberSaveable { mutableStateOf(map?.title.orEmpty()) }
    // A new map starts as Tree.
    var kind by rememberSaveable { mutableStateOf(map?.kind ?: KnowledgeMapKind.Tree) }
    // Full-width dialog. Save stays disabled while the title is blank (for example "   "), so
    // onSave never gets a blank title, though the title it gets is not trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(if (map == null) language.text("新建图谱", "New Map") else language.text("编辑图谱", "Edit Map")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(language.text("标题", "Title")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // One radio row per KnowledgeMapKind entry, in declaration order; exactly one is
                // selected, since kind always holds an entry.
                KnowledgeMapKind.entries.forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = kind == entry, onClick = { kind = entry })
                        Text(entry.localized(language))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, kind) }, enabled = title.isNotBlank()) {
                Text(language.text("保存", "Save"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = MapDetailCancelLabel(language)) },
    )
}
