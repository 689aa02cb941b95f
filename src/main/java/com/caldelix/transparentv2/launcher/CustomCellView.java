/*
 * Shows one launcher grid cell that may be empty, hold one app, or preview several apps as a
 * folder, and handles launching, uninstalling and drag-and-drop for it. A cell inflated from
 * layout works out its page and position after its first layout pass, registers with the
 * activity's cellManager, and then reads its FolderInfo from activity.appPages in refresh(). A
 * cell built in code is filled through bindCell with a single AppItem. A long press starts a drag
 * through the shared DragController and sets the static MainActivity.dragActive and editMode
 * flags, which onDragEvent, refresh, bindCell and updateDeleteVisibility then read. A folder
 * preview is a GridView backed by CellAdapter, and a tap on it opens the folder view.
 */
package com.caldelix.transparentv2.launcher;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelix.transparentv2.R;
import com.caldelix.transparentv2.system.CrashReporter;

/**
 * The cell is its own click, long-click and preview-grid item listener, so every tap path ends in
 * onClick or onLongClick.
 */
public class CustomCellView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener {

    TextView label;

    ImageView icon;
    ImageView deleteIcon;
    GridView folderGrid;
    ProgressBar progressBar;
    /**
     * Contents of the cell: an items list with zero entries (empty), one (a single app) or more (a
     * folder preview); refresh sets it to null when its lookup fails.
     */
    FolderInfo cellInfo;
    /**
     * Set once, when the cell is laid out, from its column number: column 0 marks the first column
     * and column gridColumns - 1 the last.
     */
    boolean isFirstColumn;
    boolean isLastColumn;
    DragController controller;
    /**
     * Position within the page, computed as row * gridColumns + column; with pageIndex it indexes
     * activity.appPages in refresh.
     */
    int cellIndex;
    int pageIndex;
    ObjectAnimator cellAnimator;
    boolean isDragTarget;
    /**
     * True for folder preview tiles; such cells decline drags and never show the delete icon.
     */
    boolean isNotEditable;
    /**
     * True when cellInfo holds zero items; an empty cell has no click listeners and, on a drop,
     * passes its page index to the controller.
     */
    boolean isEmpty;
    /**
     * True while the cell shows a multi-item folder preview instead of one icon; it sends taps to
     * the folder view and changes touch interception.
     */
    boolean isFolderOpen;
    boolean showLabel;

    /**
     * Cell built in code: a cell of an open folder, labelled and editable, or else a tile of a
     * folder preview.
     */
    public CustomCellView(Context context, boolean inFolder) {
        // No attribute set is passed, and setupViews runs instead of initViews, so these cells
        // never compute a grid position.
        super(context, null, R.attr.cellStyle);
        setupViews(context, inFolder);
    }

    /**
     * Used when the cell is inflated from XML; only this path reads the cell's column tag and
     * tracks its position.
     */
    public CustomCellView(Context context, final AttributeSet attrs) {
        super(context, attrs, R.attr.cellStyle);
        initViews(attrs);
    }

    /**
     * Finds the child views of the inflated cell layout. Inside MainActivity it also adds a
     * one-shot layout listener that works out the cell's page and index from the tags of its row
     * and page parents.
     */
    private void initViews(AttributeSet attrs) {
        setHapticFeedbackEnabled(false);
        final Context context = getContext();

        // Attaches the children of the cell layout to this view, so the findViewById calls below
        // can find them.
        inflate(context, R.layout.cell, this);

        // Populate the label
        String cellIndices = null;
        if (attrs != null) {
            // The view's own tag holds its column number as a string.
            cellIndices = (String) getTag();
        }
        label = (TextView) this.findViewById(R.id.text);

        // Populate icon
        icon = (ImageView) this.findViewById(R.id.icon);

        // Set up grid layout used for folders
        folderGrid = (GridView) findViewById(R.id.grid_in_cell);

        // Progress bar
        progressBar = (ProgressBar) this.findViewById(R.id.progress);

        // Set up the x for removal
        deleteIcon = (ImageView) this.findViewById(R.id.icon_x);
        // Tapping the delete icon opens the system uninstall screen for the cell's first item.
        deleteIcon.setOnClickListener(deleteClickListener);

        // With any other context no controller is set and no position is computed, so refresh and
        // drag handling need a MainActivity context.
        if (context instanceof MainActivity) {
            controller = ((MainActivity) context).gridController;

            // Work out the cell's position once it has been laid out
            final String finalCellIndices = cellIndices;
            final CustomCellView cell = this;
            // The listener runs after a layout pass, when getParent() returns the row whose tag
            // holds the row number.
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (finalCellIndices != null) {
                                ViewGroup parent = (ViewGroup) getParent();
                                if (parent != null) {
                                    String rowIndices = (String) parent.getTag();
                                    if (rowIndices != null) {
                                        if (MainActivity.cellWidth == 0)
                                            LauncherHelper.registerCell((MainActivity) context, controller, cell);
                                        // Example: row 2, column 1 in a 4-column grid gives 2 * 4
                                        // + 1 = 9.
                                        cellIndex = Integer
                                                .valueOf(rowIndices)
                                                * MainActivity.gridColumns
                                                + Integer
                                                .valueOf(finalCellIndices);
                                        // With one column only the first branch matches, so the
                                        // single column counts as first and never as last.
                                        if (Integer.valueOf(finalCellIndices) == 0)
                                            isFirstColumn = true;
                                        else if (Integer.valueOf(finalCellIndices) == MainActivity.gridColumns - 1)
                                            isLastColumn = true;
                                        // The row's parent carries the page number as an Integer
                                        // tag; the cell then registers under that page and loads
                                        // its contents.
                                        pageIndex = (Integer) ((View) parent
                                                .getParent()).getTag();
                                        ((MainActivity) context).cellManager.addCell(pageIndex, cell);
                                        refresh();
                                    }
                                }
                            }
                            // Removing the listener here makes the setup run once, even when a tag
                            // was missing.
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
        }

        // Lets children and animations draw past the cell's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Sets up a cell built in code: it looks up only the label, icon and delete icon, and bindCell
     * fills in the contents later.
     */
    private void setupViews(Context context, boolean inFolder) {
        setHapticFeedbackEnabled(false);

        inflate(context, R.layout.cell, this);

        // Progress bar is not used by these cells
        findViewById(R.id.progress).setVisibility(View.GONE);

        label = (TextView) this.findViewById(R.id.text);
        icon = (ImageView) this.findViewById(R.id.icon);
        deleteIcon = (ImageView) this.findViewById(R.id.icon_x);

        // A preview tile shows only its icon, while a cell in an open folder also shows its label.
        if (inFolder) {
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }

        // The cast is unchecked, so these cells must be built with a MainActivity context.
        controller = ((MainActivity) context).gridController;
        // Of the cells built in code, only an open folder's can be edited.
        this.isNotEditable = !inFolder;
        showLabel = inFolder;
    }

    /**
     * Fills the cell with one app. With restoreAll the icon is loaded again and the edit state
     * (wiggle and delete icon) is restored; without it the cached icon is used and the delete icon
     * stays hidden. A null item hides the cell.
     */
    public void bindCell(Context context, AppItem item, boolean restoreAll) {
        if (item != null) {
            // Stores the loaded icon on the item the first time, so later binds without restoreAll
            // can reuse it.
            if (item.icon == null)
                item.icon = LauncherHelper.loadIcon((MainActivity) context, item);
            if (restoreAll)
                icon.setImageDrawable(LauncherHelper.loadIcon((MainActivity) context, item));
            else
                icon.setImageDrawable(item.icon);
            label.setText(item.className);

            // During a drag, a rebound cell holding the dragged item stays invisible.
            if (restoreAll && MainActivity.dragActive && item.equals(controller.draggedItem)) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }
            setOnLongClickListener(this);
            setOnClickListener(this);
            // Wraps the single item so onClick and the delete listener can read it as
            // items.get(0).
            cellInfo = new FolderInfo(item);

            if (restoreAll) {
                if (MainActivity.editMode) {
                    LauncherHelper.startWiggle(this);
                    updateDeleteVisibility();
                } else {
                    LauncherHelper.stopWiggle(this);
                    deleteIcon.setVisibility(View.GONE);
                }
            } else {
                deleteIcon.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE keeps the cell's slot in the layout.
            setVisibility(View.INVISIBLE);
            setOnLongClickListener(null);
        }
    }

    /**
     * Reads the cell's FolderInfo again from activity.appPages[pageIndex][cellIndex] and updates
     * the view by item count: zero items give a blank slot with no listeners, one shows that app's
     * icon and name, and more show the folder preview.
     */
    public void refresh() {
        // The cell the controller is dragging from stays invisible while it refreshes.
        if (this.equals(controller.dragCell)) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }

        MainActivity activity = (MainActivity) getContext();
        // An out-of-range position triggers reloadApps and leaves cellInfo null, so nothing below
        // updates.
        try {
            cellInfo = activity.appPages.get(pageIndex).get(cellIndex);
        } catch (IndexOutOfBoundsException e) {
            activity.reloadApps();
            CrashReporter.logException(e);
            cellInfo = null;
        }

        // If items is null, the view is left as it was.
        if (cellInfo != null && cellInfo.items != null) {
            if (cellInfo.items.size() == 0) {
                folderGrid.setVisibility(View.INVISIBLE);
                isEmpty = true;
                icon.setImageDrawable(null);
                progressBar.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                label.setText(" ");
                setOnLongClickListener(null);
                setOnClickListener(null);
            } else {
                setOnLongClickListener(this);
                setOnClickListener(this);
                isEmpty = false;
                // Outside edit mode the delete icon is hidden; in edit mode refresh does not
                // change it.
                if (!MainActivity.editMode)
                    deleteIcon.setVisibility(View.GONE);
                if (cellInfo.items.size() > 1) {
                    progressBar.setVisibility(View.GONE);
                    showFolder();
                } else {
                    folderGrid.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                    isFolderOpen = false;
                    AppItem appItem = cellInfo.items.get(0);
                    label.setText(appItem.className);
                    // Until the app's icon has loaded, the old image and the progress bar are left
                    // as they are.
                    if (appItem.icon != null) {
                        progressBar.setVisibility(View.GONE);
                        icon.setImageDrawable(appItem.icon);
                    }
                }
            }
        }
    }

    /**
     * Switches the cell to the folder preview: it hides the single icon, shows the folder title
     * and lays out the items in the small grid. The adapter is made once and, on later refreshes,
     * pointed at the new FolderInfo.
     */
    private void showFolder() {
        folderGrid.setVisibility(VISIBLE);
        icon.setVisibility(View.GONE);

        label.setText(cellInfo.title);
        isFolderOpen = true;

        CellAdapter adapter = (CellAdapter) folderGrid.getAdapter();
        if (adapter == null) {
            // Each preview tile is a quarter of the icon's width on both sides; for example, a 192
            // px icon gives 48 by 48 tiles.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    icon.getWidth() / 4, icon.getWidth() / 4);
            folderGrid.setAdapter(new CellAdapter((MainActivity) getContext(), params, cellInfo, false));
            folderGrid.setOnItemClickListener(this);
        } else {
            adapter.folder = cellInfo;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Over a folder preview the cell handles the event itself and intercepts it when that returns
     * true, so a click or long press on the cell still works over the inner grid.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isFolderOpen) {
            return onTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * While the help animation runs, touches are used up and do nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (HelpAnimationController.helpActive)
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * A tap on any preview tile acts as a tap on the whole cell.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        onClick(this);
    }

    /**
     * For a single-app cell outside edit mode this launches the app, and for a folder preview it
     * opens the folder view. Nothing happens when LauncherHelper.isInvalid rejects cellInfo, or on
     * a single-app tap in edit mode.
     */
    @Override
    public void onClick(View v) {
        if (!LauncherHelper.isInvalid(cellInfo)) {
            MainActivity activity = (MainActivity) getContext();
            if (!isFolderOpen) {
                if (!MainActivity.editMode) {
                    AppItem appItem = cellInfo.items.get(0);

                    Intent intent = null;
                    // If index is not -1, LauncherHelper resolves an intent from className; if
                    // index is -1, an explicit intent is built from packageName and the item's
                    // label field.
                    if (appItem.index != -1) {
                        intent = LauncherHelper.intentForCategory(activity,
                                activity.packageManager, appItem.className);
                    } else {
                        intent = new Intent();
                        intent.setClassName(appItem.packageName, appItem.label);
                    }

                    if (intent != null) {
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            if (appItem.className.equals("Photos")) {
                                intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e1) {
                                    LauncherHelper.showInterstitialAd(activity);
                                    e1.printStackTrace();
                                }
                            } else {
                                LauncherHelper.showInterstitialAd(activity);
                            }
                            // The first failure is logged whether or not the fallback worked.
                            CrashReporter.logException(e);
                        }
                    } else {
                        LauncherHelper.showInterstitialAd(activity);
                    }
                }
            } else {
                CustomFolderView.openFolder(activity, this);
            }
        }
    }

    /**
     * Starts dragging this cell: puts any open folder view into edit mode, hides the cell, and
     * gives Android a drag whose clip is the label text and whose shadow is an enlarged snapshot.
     */
    @Override
    public boolean onLongClick(final View v) {
        if (controller.folderView != null) {
            controller.folderView.enableEditMode();
        }
        controller.beginDrag(this);
        // All cells share these static flags: onDragEvent tracks hovering only while dragActive is
        // set, and refresh and bindCell decide delete icons by editMode.
        MainActivity.dragActive = true;
        MainActivity.editMode = true;
        updateDeleteVisibility();

        LauncherHelper.scaleAnimator(this, 1.2f, 1.0f, 0).start();

        // INVISIBLE rather than GONE, so the grid keeps the cell's slot during the drag.
        this.setVisibility(INVISIBLE);

        // The cast requires v to be a CustomCellView.
        CharSequence dragData = ((CustomCellView) v).label.getText();
        final ClipData.Item item = new ClipData.Item(dragData);
        final ClipData dragDataClip = new ClipData(dragData, new String[]{"text/plain"}, item);

        // Returning true uses up the long press, so no click follows it.
        startDrag(dragDataClip, new CellDragShadowBuilder(v), null, 0);
        return true;
    }

    /**
     * Each cell gets the system drag events. Editable cells pass pointer positions to the
     * controller, and drops and exits clear the controller's hold timers. A NullPointerException
     * in any branch is logged and the event is reported as handled.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        try {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Page cells and an open folder's cells take part. A preview tile returns
                    // false, so Android sends it no more events for the current drag.
                    if (!isNotEditable) {
                        updateDeleteVisibility();
                        return true;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Hover tracking runs only while the controller accepts drops, no folder view
                    // is open, and a long press has set dragActive.
                    if (controller.getAcceptingDrops() && controller.folderView == null && MainActivity.dragActive) {
                        controller.hoverCell((int) event.getX(), (int) event.getY(), this);
                    }
                    return true;
                // A drop on an empty cell passes its page to hoverIndex, and every drop clears all
                // three hold timers; returning false reports the drop as not taken by this view.
                case DragEvent.ACTION_DROP:
                    if (isEmpty && MainActivity.dragActive)
                        controller.hoverIndex(pageIndex);
                    controller.folderHoldStart = 0L;
                    controller.swapHoldStart = 0L;
                    controller.reorderHoldStart = 0L;
                    return false;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Refresh the folder preview once the drag is over
                    if (isFolderOpen && controller.folderView == null) {
                        // Posting runs the adapter refresh after the current drag event has been
                        // handled.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                ((CellAdapter) folderGrid.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;

                // Leaving an empty cell clears only the reorder timer, and leaving a filled cell
                // clears the folder and swap timers.
                case DragEvent.ACTION_DRAG_EXITED:
                    isDragTarget = false;
                    if (isEmpty) {
                        controller.reorderHoldStart = 0L;
                    } else {
                        controller.folderHoldStart = 0L;
                        controller.swapHoldStart = 0L;
                    }
                    return true;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            CrashReporter.logException(e);
        }
        return true;
    }

    /**
     * Builds the drag shadow from a snapshot of the view, 1.2 times its size and centred under the
     * finger. The snapshot is kept in a static field, so the newest builder's image is drawn.
     */
    private static class CellDragShadowBuilder extends View.DragShadowBuilder {
        private static Drawable sDragDrawable;
        int height;
        int width;

        public CellDragShadowBuilder(View v) {
            super(v);
            // Example: a 100 by 120 view gives a 120 by 144 shadow, with fractions cut off.
            width = (int) (v.getWidth() * 1.2f);
            height = (int) (v.getHeight() * 1.2f);
            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
            try {
                // Takes a bitmap from the drawing cache before the finally block turns the cache
                // off.
                Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
                sDragDrawable = new BitmapDrawable(b);
            } finally {
                v.setDrawingCacheEnabled(false);
            }
            v.setDrawingCacheEnabled(false);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            // Stretching the snapshot to the larger bounds is what produces the 1.2x shadow.
            sDragDrawable.setBounds(0, 0, width, height);
            shadowSize.set(width, height);
            shadowTouchPoint.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            sDragDrawable.draw(canvas);
        }
    }

    /**
     * Opens the system uninstall screen for the first item's package; if no activity handles
     * ACTION_DELETE, the failure is only logged.
     */
    OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + cellInfo.items.get(0).packageName));
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CrashReporter.logException(e);
            }
        }
    };

    /**
     * Shows the delete icon only for a non-empty, editable single-app cell whose first item has
     * visible set to false; an empty cell, a folder preview or a visible item hides it. An
     * IndexOutOfBoundsException is logged and leaves the icon unchanged.
     */
    public void updateDeleteVisibility() {
        try {
            if (isEmpty || isFolderOpen || cellInfo.items.get(0).visible || isNotEditable) {
                deleteIcon.setVisibility(View.GONE);
            } else {
                deleteIcon.setVisibility(View.VISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            CrashReporter.logException(e);
        }
    }
}
