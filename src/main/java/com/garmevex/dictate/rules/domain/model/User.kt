/*
 * Models of the signed-in user as Gson reads them from the user endpoints; the nullable fields may
 * be missing or null in the JSON.
 */
package com.garmevex.dictate.rules.domain.model

data class User(
    val email: String,
    val priority: Int,
    val group: Group?,
    val documentType: DocumentType?,
    val confirmUploadEnabled: Boolean,
    val securityPin: String?,
    val userSettings: UserSettings?
)

data class UserSettings(
    val notifyPendingApproval: Boolean,
    val contactEmailAddress: String?,
    val allowSecurityPin: Boolean,
    val intercomEnabled: Boolean
)

data class Group(val name: String)

data class DocumentType(val title: String)
