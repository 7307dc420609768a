package flipboard.model;

import java.util.List;

import common.model.BaseModel;

/** The first-launch config: the sections a new user gets, and those they can choose from. */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> DefaultSections;
    /** Used instead of [DefaultSections] once the user went through the topic picker. */
    public List<FirstRunSection> TopicPickerDefaultSections;
    public List<FirstRunSection> SectionsToChooseFrom;
}
