/*
 * Moves a shape out of its parent group into an invisible group that sits as the parent's last
 * child, so the shape keeps its presentable but is no longer drawn. Calls on several siblings
 * share one hidden group, because the parent's last child is reused when it already has the right
 * kind. ShapeFactory.isHiddenGroup chooses between the 3D hidden group and the plain one. The two
 * nested classes differ only in their base type, and both start invisible.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeGroup;

final class ShapeGroupUtils {
    private ShapeGroupUtils() {
        throw new UnsupportedOperationException();
    }

    static void moveToHiddenGroup(Shape shape) {
        ShapeGroup parent;
        // A shape with no group, or one already inside a hidden group, stays where it is, so
        // repeating the call changes nothing.
        if ((parent = shape.getGroup()) == null || parent instanceof HiddenShapeGroup || parent instanceof HiddenShape3DGroup) {
            return;
        }
        parent.remove(shape);
        if (ShapeFactory.isHiddenGroup(shape)) {
            HiddenShape3DGroup hiddenShape3DGroup;
            // Only the last child is checked, so a hidden group anywhere else in the parent is not
            // reused and a new one is appended.
            if (parent.size() > 0 && parent.get(parent.size() - 1) instanceof HiddenShape3DGroup) {
                hiddenShape3DGroup = (HiddenShape3DGroup) parent.get(parent.size() - 1);
            } else {
                // With no presentable to own a new group, the method returns after the removal
                // above and the shape is left in no group.
                if (parent.getPresentable() == null) {
                    return;
                }
                hiddenShape3DGroup = new HiddenShape3DGroup(parent.getPresentable());
                parent.add(hiddenShape3DGroup);
            }
            hiddenShape3DGroup.add(shape);
            return;
        }
        HiddenShapeGroup hiddenShapeGroup;
        if (parent.size() > 0 && parent.get(parent.size() - 1) instanceof HiddenShapeGroup) {
            hiddenShapeGroup = (HiddenShapeGroup) parent.get(parent.size() - 1);
        } else {
            if (parent.getPresentable() == null) {
                return;
            }
            hiddenShapeGroup = new HiddenShapeGroup(parent.getPresentable());
            parent.add(hiddenShapeGroup);
        }
        hiddenShapeGroup.add(shape);
    }

    static final class HiddenShapeGroup extends ShapeGroup {
        private static final long serialVersionUID = 1L;

        public HiddenShapeGroup(Presentable presentable) {
            super(presentable);
            this.setVisible(false);
        }
    }

    static final class HiddenShape3DGroup extends Shape3DGroup {
        private static final long serialVersionUID = 1L;

        public HiddenShape3DGroup(Presentable presentable) {
            super(presentable);
            this.setVisible(false);
        }
    }
}
