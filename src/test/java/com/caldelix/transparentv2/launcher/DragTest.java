package com.caldelix.transparentv2.launcher;

import static android.view.DragEvent.ACTION_DRAG_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DragTest {
    MainActivity a;
    DragController g;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < 30; i++)
            Start.installApp("com.example.app" + i, "App" + i, Intent.CATEGORY_LAUNCHER);
        a = Home.start(false).get();
        g = a.gridController;
    }

    CustomCellView cell(int page, int index) {
        return a.cellManager.pages.get(page)[index];
    }

    FolderInfo slot(int page, int index) {
        return a.appPages.get(page).get(index);
    }

    static DragEvent ev(int action, float x) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(x).build();
    }

    /** Delivers a drag event to the window's view tree at the window point (x, y), as Android does. */
    void drag(int action, float x, float y) {
        a.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
    }

    /** A long press on the cell, and the drag it starts. */
    void press(CustomCellView c) {
        assertTrue(c.performLongClick());
        drag(DragEvent.ACTION_DRAG_STARTED, 0, 0);
    }

    /** The finger is lifted at the window point: the drop, then the end of the drag. */
    void drop(float[] p) {
        drag(DragEvent.ACTION_DROP, p[0], p[1]);
        drag(DragEvent.ACTION_DRAG_ENDED, p[0], p[1]);
    }

    /** The window point at the cell's centre, or at an eighth of its width. */
    static float[] point(CustomCellView c, boolean centre) {
        int[] xy = new int[2];
        ((View) c.getParent()).getLocationInWindow(xy);
        return new float[]{xy[0] + c.getLeft() + c.getWidth() / (centre ? 2 : 8), xy[1] + c.getTop() + c.getHeight() / 2};
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void hold(CustomCellView t, boolean centre, long ms) {
        float[] p = point(t, centre);
        drag(ACTION_DRAG_LOCATION, p[0], p[1]);
        if (g.swapHoldStart > 0) g.swapHoldStart -= ms;
        if (g.folderHoldStart > 0) g.folderHoldStart -= ms;
        if (g.reorderHoldStart > 0) g.reorderHoldStart -= ms;
        drag(ACTION_DRAG_LOCATION, p[0], p[1]);
    }

    /** The finger held at x beside the grid's first row; the pager scrolls to its new page. */
    void edge(float x) {
        drag(ACTION_DRAG_LOCATION, x, point(cell(0, 0), true)[1]);
        Start.frames(a.getWindow().getDecorView(), 700);
    }

    /** A long press drags in edit mode; hovers move, swap across pages at the screen's edge and fill another page's empty slot; the drop saves. */
    @Test
    public void rearrangeByDrag() throws Exception {
        int empty = LauncherHelper.indexOfEmptyCell(a.appPages.get(2));
        FolderInfo dragged = slot(0, 3), fourth = slot(0, 4), other = slot(1, empty - 1);
        press(cell(0, 3));
        assertTrue(MainActivity.dragActive && MainActivity.editMode);
        assertTrue(cell(1, 7).cellAnimator.isRunning());
        assertEquals(View.VISIBLE, cell(0, 5).deleteIcon.getVisibility());
        assertEquals(View.INVISIBLE, cell(0, 3).getVisibility());
        hold(cell(0, 5), false, 400);
        assertSame(dragged, slot(0, 5));
        assertSame(fourth, slot(0, 3));
        edge(710);
        assertEquals(1, a.pager.getCurrentItem());
        hold(cell(1, empty - 1), false, 400);
        assertSame(dragged, slot(1, empty - 1));
        assertSame(other, slot(0, 5));
        edge(710);
        hold(cell(2, 12), false, 250);
        assertSame(dragged, slot(2, empty));
        assertTrue(slot(1, empty - 1).items.isEmpty());
        drop(point(cell(2, 12), true));
        assertFalse(MainActivity.dragActive);
        idle(300);
        assertEquals(dragged.items.get(0).className,
                LauncherHelper.loadLayout(a).get(2).get(empty).items.get(0).className);
    }

    /** A hold on a cell's centre makes and opens a folder, and a drop on it ends the drag and saves it; back closes it, a tap opens it, it is renamed, and an item dragged out lands on the page. */
    @Test
    public void folders() throws Exception {
        FolderInfo folder = slot(0, 3);
        AppItem moved = slot(0, 4).items.get(0);
        press(cell(0, 4));
        hold(cell(0, 3), true, 600);
        assertEquals(2, folder.items.size());
        assertTrue(slot(0, 4).items.isEmpty());
        CustomFolderView view = g.folderView;
        assertSame(a.findViewById(R.id.pager_container), view.getParent());
        idle(700);
        drop(point(cell(0, 3), true));
        assertFalse(MainActivity.dragActive);
        idle(300);
        assertEquals(View.VISIBLE, view.grid.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, view.grid.getChildAt(1).getVisibility());
        assertEquals(2, LauncherHelper.loadLayout(a).get(0).get(3).items.size());
        a.onBackPressed();
        assertNull(g.folderView);
        idle(700);
        assertNull(view.getParent());

        cell(0, 3).performClick();
        view = g.folderView;
        idle(700);
        view.editWrapper.performClick();
        view.editText.setText("Games");
        view.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Games", folder.title);
        assertEquals(View.VISIBLE, view.title.getVisibility());
        view.grid.getChildAt(1).performLongClick();
        view.onDragEvent(ev(DragEvent.ACTION_DRAG_EXITED, 0));
        assertNull(g.folderView);
        assertEquals(1, folder.items.size());
        assertSame(moved, slot(0, 4).items.get(0));
    }

    /** DragController's hold timers: none fires early, each fires after its hold, starting one or hovering the own slot resets the others. */
    @Test
    public void holdTimers() {
        FolderInfo first = slot(2, 0), second = slot(2, 1);
        a.pager.setCurrentItem(2, false);
        press(cell(2, 0));
        hold(cell(2, 1), false, 300);
        assertTrue(g.swapHoldStart > 0);
        g.hoverCell(0, 0, cell(2, 0));
        assertEquals(0, g.swapHoldStart);
        hold(cell(2, 1), false, 300);
        hold(cell(2, 1), true, 450);
        assertTrue(g.folderHoldStart > 0);
        assertEquals(0, g.swapHoldStart);
        hold(cell(2, 14), false, 150);
        assertTrue(g.reorderHoldStart > 0);
        assertEquals(0, g.folderHoldStart + g.swapHoldStart);
        assertSame(first, slot(2, 0));
        assertEquals(1, second.items.size());
        g.hoverCell(0, 0, cell(2, 1));
        assertEquals(0, g.folderHoldStart + g.reorderHoldStart);

        int last = LauncherHelper.indexOfEmptyCell(a.appPages.get(2)) - 1;
        hold(cell(2, 14), false, 250);
        assertSame(first, slot(2, last));
        hold(cell(2, 1), false, 400);
        assertSame(first, slot(2, 1));
        assertSame(second, slot(2, 0));
        hold(cell(2, 0), true, 600);
        assertEquals(2, second.items.size());
        assertNotNull(g.folderView);
    }

    /** Hot ranges: the middle half of a cell merges, outside it swaps; a folder of 9 items takes no more. */
    @Test
    public void hotRangesAndFolderLimit() {
        CustomCellView target = cell(0, 1);
        int w = target.getWidth(), h = target.getHeight();
        press(cell(0, 0));
        g.hoverCell(w / 4 - 1, h / 2, target);
        assertTrue(g.swapHoldStart > 0);
        g.hoverCell(w / 4, h / 4, target);
        assertTrue(g.folderHoldStart > 0);
        g.hoverCell(w * 3 / 4 + 1, h * 3 / 4, target);
        assertTrue(g.swapHoldStart > 0);
        g.hoverCell(w * 3 / 4, h * 3 / 4, target);
        assertTrue(g.folderHoldStart > 0);

        FolderInfo full = slot(0, 1);
        for (int i = 2; i < 10; i++)
            full.items.add(slot(1, i).items.get(0));
        a.cellManager.refresh();
        hold(target, true, 600);
        assertEquals(9, full.items.size());
        assertEquals(0, g.folderHoldStart);
        assertNull(g.folderView);
    }

    /** Edge scrolling: the outer 5% beside the grid turns the page, wrapping 0 to 2 backwards and 2 to 0 forwards, once per 600 ms. */
    @Test
    public void edgeScrollWraps() {
        press(cell(0, 3));
        float y = point(cell(0, 3), true)[1];
        drag(ACTION_DRAG_LOCATION, 30, y);
        assertEquals(2, a.pager.getCurrentItem());
        drag(ACTION_DRAG_LOCATION, 700, y);
        assertEquals(2, a.pager.getCurrentItem());
        idle(600);
        drag(ACTION_DRAG_LOCATION, 700, y);
        assertEquals(0, a.pager.getCurrentItem());
        idle(600);
        drag(ACTION_DRAG_LOCATION, 360, y);
        assertEquals(0, a.pager.getCurrentItem());
    }

    /** CellAdapter: nine slots whatever the items; slots past the items are bound with null and hidden, recycled cells are rebound. */
    @Test
    public void cellAdapterNineSlots() {
        FolderInfo f = new FolderInfo(slot(0, 4).items.get(0));
        CellAdapter adapter = new CellAdapter(a, new AbsListView.LayoutParams(50, 50), f, true);
        assertEquals(9, adapter.getCount());
        View hidden = adapter.getView(1, null, null);
        assertEquals(View.INVISIBLE, hidden.getVisibility());
        assertSame(hidden, adapter.getView(0, hidden, null));
        assertEquals(View.VISIBLE, hidden.getVisibility());
        assertEquals(f.items.get(0).className, ((CustomCellView) hidden).label.getText().toString());
    }
}
