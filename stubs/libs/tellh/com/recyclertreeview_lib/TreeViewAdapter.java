/*
 * Stand-in for RecyclerTreeView: TreeViewAdapter, a RecyclerView adapter that shows a tree as a
 * flat list: every root, and under each unfolded node its children. A row's layout is its
 * content's getLayoutId(); the binder with that layout id makes and fills the row. Tapping a row
 * asks the listener first (onClick returning true keeps the tap for itself); otherwise a node
 * with children folds or unfolds and the listener hears onToggle.
 */
package tellh.com.recyclertreeview_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTreeNodeListener {

        /** Return true to keep the tap from folding or unfolding the node. */
        boolean onClick(TreeNode<?> node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private final List<? extends TreeViewBinder<?>> binders;
    private final List<TreeNode<?>> shown = new ArrayList<>();
    private OnTreeNodeListener listener;

    public TreeViewAdapter(List<? extends TreeNode<?>> nodes, List<? extends TreeViewBinder<?>> binders) {
        this.binders = binders == null ? new ArrayList<TreeViewBinder<?>>() : binders;
        flatten(nodes);
    }

    public void setOnTreeNodeListener(OnTreeNodeListener listener) {
        this.listener = listener;
    }

    /** Shows the given roots afresh (keeping which nodes are unfolded). */
    public void refresh(List<? extends TreeNode<?>> nodes) {
        flatten(nodes);
        notifyDataSetChanged();
    }

    private void flatten(List<? extends TreeNode<?>> roots) {
        shown.clear();
        if (roots == null) return;
        for (TreeNode<?> root : roots) {
            shown.add(root);
            if (root.isExpanded()) addVisibleDescendants(root, shown);
        }
    }

    private static void addVisibleDescendants(TreeNode<?> node, List<TreeNode<?>> out) {
        for (TreeNode<?> child : node.children()) {
            out.add(child);
            if (child.isExpanded()) addVisibleDescendants(child, out);
        }
    }

    private TreeViewBinder<?> binderFor(int layoutId) {
        for (TreeViewBinder<?> b : binders) {
            if (b.getLayoutId() == layoutId) return b;
        }
        throw new IllegalStateException("no TreeViewBinder for layout 0x" + Integer.toHexString(layoutId));
    }

    @Override
    public int getItemViewType(int position) {
        return shown.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode<?> node = shown.get(position);
        TreeViewBinder<TreeViewBinder.ViewHolder> binder =
                (TreeViewBinder<TreeViewBinder.ViewHolder>) binderFor(node.getContent().getLayoutId());
        binder.bindView((TreeViewBinder.ViewHolder) holder, position, node);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                TreeNode<?> tapped = shown.get(pos);
                if (listener != null && listener.onClick(tapped, holder)) return;
                if (tapped.isLeaf()) return;
                boolean expand = !tapped.isExpanded();
                toggle(tapped, pos);
                if (listener != null) listener.onToggle(expand, holder);
            }
        });
    }

    private void toggle(TreeNode<?> node, int position) {
        if (node.isExpanded()) {
            List<TreeNode<?>> gone = new ArrayList<>();
            addVisibleDescendants(node, gone);
            node.setExpanded(false);
            shown.subList(position + 1, position + 1 + gone.size()).clear();
            notifyItemRangeRemoved(position + 1, gone.size());
        } else {
            node.setExpanded(true);
            List<TreeNode<?>> added = new ArrayList<>();
            addVisibleDescendants(node, added);
            shown.addAll(position + 1, added);
            notifyItemRangeInserted(position + 1, added.size());
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
