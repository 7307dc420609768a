package flipboard.model;

import java.util.List;

import common.model.BaseModel;

/** The services the app knows (services.json). */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
}
