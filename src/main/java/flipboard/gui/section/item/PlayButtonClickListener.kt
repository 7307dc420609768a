/*
 * Play-button click handler for a StoryboardVideoItemView: it hides the button, gives the video
 * view the item's customizer video URL, and only then starts playback.
 */
package flipboard.gui.section.item

import android.view.View

internal class PlayButtonClickListener(vg:StoryboardVideoItemView) : View.OnClickListener {
    private val videoItemView: StoryboardVideoItemView = vg
    override fun onClick(view: View) {
        videoItemView.playButton.visibility = View.GONE
        videoItemView.getVideoViewOf().setVideoUrl(videoItemView.getItem().customizerVideoUrl)
        videoItemView.getVideoViewOf().play()
    }

}
