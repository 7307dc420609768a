/*
 * Shows a list of magazines in a grid limited to two rows; `bind` passes only the list to the grid
 * and ignores the section and item arguments.
 */
package flipboard.gui.comments.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import flipboard.gui.StaticMagazineGrid;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Section;

import java.util.List;

public class RelatedMagazinesHolder extends RecyclerView.ViewHolder {
    private StaticMagazineGrid magazinesGrid;

    public RelatedMagazinesHolder(View itemView) {
        super(itemView);

        magazinesGrid = (StaticMagazineGrid) itemView.findViewById(ResourceIds.related_magazines_grid);
    }

    public void bind(List<Magazine> magazines, Section sectionTarget, FeedItem item) {
        // Reapplied on every bind, so a recycled grid always keeps the two-row limit.
        magazinesGrid.setMaxRows(2);
        magazinesGrid.setMagazines(magazines);
    }
}
