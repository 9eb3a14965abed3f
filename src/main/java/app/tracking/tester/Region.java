/*
 * One detection result: label, id, score and box, with the area cached by setBox. scale resizes
 * the box horizontally around its center and leaves height and area unchanged.
 */
package app.tracking.tester;

import android.graphics.RectF;

public class Region {
    public String label;
    public int id;
    public float score;
    public float area;
    public RectF box = new RectF();

    /**
     * Example: left 0.2, right 0.6, factor 0.5 gives left 0.3, right 0.5.
     */
    public void scale(float factor) {
        float hw = (box.right - box.left) / 2;
        float cx = box.centerX();
        float newhw = hw * factor;
        box.left = cx - newhw;
        box.right = cx + newhw;
    }

    public void setBox(RectF box) {
        this.box = box;
        if (box != null) {
            area = (box.right - box.left) * (box.bottom - box.top);
        }
    }
}
