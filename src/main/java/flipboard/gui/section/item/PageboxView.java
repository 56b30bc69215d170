/*
 * Section view holder that can also be filled from a sidebar group pagebox.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxView extends SectionViewHolder {

    void setPagebox(SidebarGroup pagebox);
}
