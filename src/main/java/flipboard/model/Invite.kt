package flipboard.model

import common.model.BaseModel

/** An invitation to contribute to a magazine. */
class Invite : BaseModel() {
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var title: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
}
