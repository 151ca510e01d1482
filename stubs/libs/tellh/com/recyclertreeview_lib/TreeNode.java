/*
 * Stand-in for RecyclerTreeView: TreeNode, one node of the tree shown by TreeViewAdapter: its
 * content, its parent and children, and whether its children are shown (starts folded).
 */
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends LayoutItemType> {

    private final T content;
    private TreeNode<?> parent;
    private final List<TreeNode<?>> children = new ArrayList<>();
    private boolean expanded = false;

    public TreeNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public TreeNode<?> getParent() {
        return parent;
    }

    /** Appends child under this node (taking it from any earlier parent). */
    public TreeNode<T> addChild(TreeNode<?> child) {
        if (child.parent != null) child.parent.children.remove(child);
        children.add(child);
        child.parent = this;
        return this;
    }

    List<TreeNode<?>> children() {
        return children;
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    boolean isLeaf() {
        return children.isEmpty();
    }
}
