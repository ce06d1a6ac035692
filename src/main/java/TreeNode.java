/**
 * Builds a tree from nested Object arrays, where a String is a leaf and an Object[] holds a label
 * followed by its children. Every node but the root is registered in the BoardScreen's node list
 * in depth-first preorder. layout places this node's sprite and its siblings' sprites along one
 * axis chosen by depth parity. It then climbs through the ancestors, steps into the first child,
 * and records each touched sprite id in the screen's active and extra lists. childIndex marks the
 * selected child, which advance and currentChild use for navigation.
 */
public final class TreeNode extends GameUtils {
    private BoardScreen tree;
    int index;
    private int depth;
    String label;
    TreeNode parent;
    TreeNode[] children;
    int childIndex;
    boolean expanded = true;

    public TreeNode(BoardScreen tree, Object[] value) {
        this.tree = tree;
        // spriteCount2 starts at -1 so the root gets index -1 and is not registered; auxValue
        // collects the greatest depth.
        this.tree.spriteCount2 = -1;
        this.tree.auxValue = -1;
        setup(null, value);
        // After setup auxValue holds the deepest depth, and the increment makes it a level count;
        // a maximum depth of 2 gives 3.
        this.tree.auxValue++;
    }

    private TreeNode(BoardScreen tree, TreeNode parent, Object value) {
        this.tree = tree;
        setup(parent, value);
    }

    private void setup(TreeNode parent, Object value) {
        // The post-increment numbers nodes in preorder because children are created later in this
        // method.
        index = tree.spriteCount2++;
        if (index >= 0) {
            tree.nodes.addElement(this);
        }

        this.parent = parent;
        if (this.parent != null) {
            depth = this.parent.depth + 1;
            tree.auxValue = depth > tree.auxValue ? depth : tree.auxValue;
        } else {
            depth = 0;
        }

        // A String value makes a leaf with null children; any other non-array value leaves label
        // and children null.
        if (value instanceof String) {
            label = (String) value;
            children = null;
            return;
        }

        if (value instanceof Object[]) {
            Object[] source = (Object[]) value;
            // source[0] must be a String or the cast throws. An array of length 1 yields an empty
            // children array, not null.
            label = (String) source[0];
            int count = source.length - 1;
            children = new TreeNode[count];

            for (int i = 1; i <= count; i++) {
                children[i - 1] = new TreeNode(tree, this, source[i]);
            }
        }
    }

    /**
     * The root has index -1 and no sprite, so only descendants are laid out.
     */
    protected final void layout(float x, float y, float inset, float topY, boolean right, boolean center) {
        if (parent == null) {
            return;
        }

        // The tile size scaled by inset gives this node's half extents.
        short tile = tree.tileSet.indices[tree.tileTypes2[index]];
        float halfWidth = tree.tileSet.widths[tile] * inset / 2.0F;
        float halfHeight = tree.tileSet.heights[tile] * inset / 2.0F;

        TreeNode[] siblings = parent.children;
        int count = siblings.length;
        // Shadows the index field: layout treats this node as the parent's selected child. Later
        // siblings are placed forward from it and earlier ones backward, 52 apart, after a gap of
        // 34.84 plus the half extent.
        int index = parent.childIndex;
        // Half of topY, at least 8, is passed to ancestors and the first child; topY 30 gives 15,
        // topY 10 gives 8.
        float siblingSpacing = Math.max(topY / 2.0F, 8.0F);

        // Nodes on the path from the current node up to the root are emphasized.
        boolean highlighted = false;
        TreeNode node = tree.currentNode;
        while (!highlighted && node != null) {
            if (node == this) {
                highlighted = true;
            } else {
                node = node.parent;
            }
        }

        // Highlighted nodes get double topY capped at 255; topY 100 gives 200, topY 200 gives 255.
        float nodeTopY = highlighted ? Math.min(topY + topY, 255.0F) : topY;
        placeChild(this, x, y, inset, nodeTopY);

        boolean selected = false;
        // Depth parity against tree.boardMode picks the sibling axis. On a match siblings stack
        // vertically 52 apart; otherwise they run horizontally.
        boolean branchVisible = parent.hasMatchingParity();
        float siblingX;
        float siblingY;
        float headX;
        float headY;

        if (branchVisible) {
            siblingX = x;
            headX = x;
            int i = index + 1;
            if (i < count) {
                float current = y + halfHeight + 34.84F;

                // When the parent is the current node, the forward siblings move 21 further, and
                // selected later clips the trail to that gap.
                if (tree.currentNode == parent) {
                    current += 21.0F;
                    selected = true;
                }

                while (i < count) {
                    placeChild(siblings[i], x, current, tree.timing, topY);
                    i++;
                    current += 52.0F;
                }

                // The last placed sibling's y, used as the trail's end point.
                siblingY = current - 52.0F;
            } else {
                siblingY = y;
            }

            float parentY = y - halfHeight - 34.84F;
            for (int ix = index - 1; ix >= 0; ix--) {
                placeChild(siblings[ix], x, parentY, tree.timing, topY);
                parentY -= 52.0F;
            }

            // Ancestors are laid out only when right is set. The recursive call passes right true
            // and center false, so it climbs toward the root without descending.
            if (parent.parent != null) {
                if (right) {
                    if (!center && children != null && parent.childIndex == 0) {
                        parentY -= halfHeight;
                    }

                    parent.layout(x, parentY, tree.timing, siblingSpacing, true, false);
                }
                headY = parentY;
            } else {
                // Adding 52 undoes the last loop step, so headY lands on the farthest earlier
                // sibling, or on this node's own gap when there are none.
                headY = parentY + 52.0F;
            }

            // Only a call with center true descends, placing the first child beside this node on
            // the other axis. The child's call passes false for both flags, so it places only the
            // child level.
            if (center && children != null) {
                children[0].layout(x + halfWidth + 34.84F, y, tree.timing, siblingSpacing, false, false);
            }
        } else {
            siblingY = y;
            headY = y;
            int i = index + 1;
            if (i < count) {
                float spacing = x + halfWidth + 34.84F;
                while (i < count) {
                    placeChild(siblings[i], spacing, y, tree.timing, topY);
                    i++;
                    spacing += 52.0F;
                }

                siblingX = spacing - 52.0F;
            } else {
                siblingX = x;
            }

            float parentX = x - halfWidth - 34.84F;
            for (int ix = index - 1; ix >= 0; ix--) {
                placeChild(siblings[ix], parentX, y, tree.timing, topY);
                parentX -= 52.0F;
            }

            if (parent.parent != null) {
                if (right) {
                    if (!center && children != null && parent.childIndex == 0) {
                        parentX -= halfWidth;
                    }

                    parent.layout(parentX, y, tree.timing, siblingSpacing, true, false);
                }
                headX = parentX;
            } else {
                headX = parentX + 52.0F;
            }

            if (center && children != null) {
                float childY = y + halfHeight + 34.84F;
                if (tree.currentNode == parent) {
                    childY += 21.0F;
                }

                children[0].layout(x, childY, tree.timing, siblingSpacing, false, false);
            }
        }

        // Each parent's trail lives at extraSprites[parent.index + 1], so the root's trail is slot
        // 0. It runs from headX/headY to siblingX/siblingY. A finished trail restarts from the
        // parent sprite or the origin with mode 0.
        if (tree.dualLayer) {
            int target = parent.index + 1;
            TrailEffect trail = tree.extraSprites[target];
            byte initialMode = trail.finished ? (byte) 0 : (byte) 1;

            if (trail.finished) {
                if (parent.index >= 0) {
                    MovingPanel parentSprite = tree.sprites[parent.index];
                    trail.setPosition(parentSprite.x, parentSprite.y, parentSprite.x, parentSprite.y);
                } else {
                    trail.setPosition(tree.originX, tree.originY, tree.originX, tree.originY);
                }
            }

            trail.startMove(initialMode, headX, headY, siblingX, siblingY, topY);
            // The trail is marked active only on parity-matching branches.
            trail.active = branchVisible;
            tree.extraIds[tree.extraCount++] = target;

            if (selected) {
                // The clip band starts at 1.1 times the half height below this node's centre and
                // spans the 21-unit gap.
                float rangeTop = y + halfHeight * 1.1F;
                trail.setClip(rangeTop, rangeTop + 21.0F);
            } else {
                trail.clearClip();
            }
        }
    }

    /**
     * Finished sprites restart from the parent sprite, or from the origin for children of the
     * root, with mode 0; running sprites continue with mode 1. Collapsed targets get half of topY,
     * at least 8. Each call appends the id to activeIds.
     */
    private void placeChild(TreeNode target, float x, float y, float inset, float topY) {
        int mode = 1;
        int index = target.index;
        MovingPanel sprite = tree.sprites[index];

        if (sprite.finished) {
            mode = 0;

            if (target.parent != null && target.parent.index >= 0) {
                MovingPanel parentSprite = tree.sprites[target.parent.index];
                sprite.setPosition(parentSprite.x, parentSprite.y, 0.5F);
            } else {
                sprite.setPosition(tree.originX, tree.originY, 0.5F);
            }
        }

        float finalTopY = topY;
        if (!target.expanded) {
            finalTopY = Math.max(topY / 2.0F, 8.0F);
        }

        sprite.setTarget(mode, x, y, inset, finalTopY);
        tree.activeIds[tree.activeCount++] = index;
    }

    /**
     * Descends into the selected child only when that child has children, resetting its selection
     * to 0; a leaf returns null. Throws if this node itself has null children.
     */
    public final TreeNode advance() {
        if (children[childIndex].children != null) {
            TreeNode child = children[childIndex];
            child.childIndex = 0;
            return child;
        }
        return null;
    }

    public final TreeNode getParent() {
        return parent != null ? parent : null;
    }

    public final TreeNode currentChild() {
        return children[childIndex];
    }

    public final boolean hasMatchingParity() {
        // Example: boardMode 1 matches odd depths; a boardMode other than 0 or 1 never matches.
        if ((depth & 1) == tree.boardMode) {
            return true;
        }
        return false;
    }
}
