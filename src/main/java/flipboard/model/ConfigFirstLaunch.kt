package flipboard.model

import common.model.BaseModel

/** The first-launch config: the categories offered on the picker and the sections every new user gets. */
class ConfigFirstLaunch : BaseModel() {
    @JvmField var SectionsToChooseFrom: List<FirstRunSection> = emptyList()
    @JvmField var DefaultSections: List<FirstRunSection> = emptyList()
    /** The defaults used instead of [DefaultSections] while the topic picker hasn't been done. */
    @JvmField var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
