package flipboard.gui.board

import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import j.a.a0.f_2
import j.a.m_2

internal object CustomizeGroupsMapper : f_2<CustomizeBoardResponse, m_2<TopicGroup>> {
    override fun apply(customizeBoardResponse: CustomizeBoardResponse): m_2<TopicGroup> {
        return m_2.b(customizeBoardResponse.groups)
    }
}
