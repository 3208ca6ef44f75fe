package com.garmevex.dictate.common.list.item

/** A row of the settings list; [id] is its index within its section. */
abstract class SettingsItem(val id: Int, val title: String)

class SettingsHeaderItem(id: Int, title: String) : SettingsItem(id, title)

/** Shows [value], or [placeholder] while none is chosen. */
class SettingsSelectItem(id: Int, title: String, val value: String?, val placeholder: String) : SettingsItem(id, title)

/** A text row; the rows that are not [readOnly] open their screen when tapped. */
class SettingsTextItem(id: Int, title: String, val value: String = "", val readOnly: Boolean = true) : SettingsItem(id, title)

class SettingsToggleItem(id: Int, title: String, val checked: Boolean) : SettingsItem(id, title)

class SettingsButtonItem(id: Int, title: String) : SettingsItem(id, title)
