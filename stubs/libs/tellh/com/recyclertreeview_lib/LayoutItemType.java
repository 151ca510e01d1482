/*
 * Stand-in for RecyclerTreeView: LayoutItemType, tree content that names the row layout it is
 * shown with (and, for binders, the layout they bind).
 */
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {

    int getLayoutId();
}
