package flipboard.model;

import java.util.List;

import common.model.BaseModel;

/** The content guide: its folders of sections. */
public class ConfigContentGuide extends BaseModel {
    public List<ConfigFolder> sections;
}
