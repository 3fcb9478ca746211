/*
 * Links a source node to a target node in a knowledge map by relation type, with optional weight,
 * label and linked card ids; id defaults to a random UUID.
 */
package cn.fenririx.medu.android.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class KnowledgeEdge(
    val id: String = UUID.randomUUID().toString(),
    @SerializedName("mapID", alternate = ["mapId"]) val mapId: String = "",
    @SerializedName("sourceID", alternate = ["sourceId"]) val sourceId: String,
    @SerializedName("targetID", alternate = ["targetId"]) val targetId: String,
    val relation: EdgeRelationType,
    val weight: Double? = null,
    val label: String? = null,
    @SerializedName("linkedCardIDs", alternate = ["linkedCardIds"]) val linkedCardIds: List<String> = emptyList()
)
