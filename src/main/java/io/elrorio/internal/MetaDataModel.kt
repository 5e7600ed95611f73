/*
 * Sealed lookup result; ChannelMetaData embeds its parent EventModel, so a when over MetaDataModel
 * covers just these two cases.
 */
package io.elrorio.internal

/**
 * What a join code refers to: an event, or one channel of an event.
 */
sealed interface MetaDataModel

data class EventModel(
    val joinCode: JoinCode,
    val name: String,
    val headerUrl: String?,
    val distance: Int?,
) : MetaDataModel

data class ChannelMetaData(
    val joinCode: JoinCode,
    val name: String,
    val event: EventModel,
) : MetaDataModel
