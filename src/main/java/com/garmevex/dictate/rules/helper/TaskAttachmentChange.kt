/*
 * Kinds of change to one row of the attachments list, reported with its position so the view can
 * redraw just that row.
 */
package com.garmevex.dictate.rules.helper

enum class TaskAttachmentChange {
    INSERTED, REMOVED, UPDATED
}
