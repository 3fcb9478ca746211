/*
 * Requests a detail card for one cognitive node and commits it through
 * GenerateCognitiveNodeCardUpdate, which attaches it under that node.
 */
package cn.fenririx.medu.android.data

internal suspend fun MeduRepository.runGenerateCognitiveNodeCard(
    snapshot: LearningProject?,
    node: CognitiveNode?,
    projectId: String,
    mapId: String,
    nodeId: String,
    language: AppLanguage
) {
    // The request text is the node title and summary on separate lines. If the snapshot or the
    // node is missing, no request is made and the update generates the card through
    // CognitiveMapEditor.
    val remoteCard =
        if (snapshot != null && node != null)
            requestAiLearningCard(
                project = snapshot,
                request = MeduRepository.LearningCardRequest.Detail(
                    "${node.title}\n${node.summary}"
                ),
                preferredFormat = null
            )
        else null
    mutateProject(
        projectId,
        GenerateCognitiveNodeCardUpdate(
            remoteCard,
            mapId,
            nodeId,
            language,
            projectId,
            node
        )
    )
}
